/*
 * Holds one picture as a JSONObject. Each setPicture call builds a fresh object and replaces any
 * earlier one, and build returns it, or null if setPicture was never called.
 */
package de.zalreno.android.tommy.picture.output;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import org.json.JSONObject;

public class JsonPictureOutputBuilder implements PictureOutputBuilder<JSONObject> {

    private JSONObject mData;

    @Override
    public JSONObject build() {
        return mData;
    }

    @Override
    public void setPicture(final String id, final String name, final long lastModified, final long size,
            final String mimeType, final boolean inMediaStore, final int width, final int height,
            final long dateTaken, final int orientation) {

        mData = new JSONObject();
        try {
            mData.put("id", id);
            mData.put("name", name);
            mData.put("lastModified", lastModified);
            mData.put("size", size);
            mData.put("mimeType", mimeType);
            // isPicture and isLocal are written as constants, while exifDate and exifOrientation
            // take the dateTaken and orientation arguments.
            mData.put("isPicture", true);
            mData.put("isLocal", true);
            mData.put("width", width);
            mData.put("height", height);
            mData.put("exifDate", dateTaken);
            mData.put("exifOrientation", orientation);
        } catch (Exception e) {
            // JSON put failures become an unchecked TommyRuntimeException, so callers of
            // setPicture need no checked handling.
            throw new TommyRuntimeException(e);
        }
    }
}
