/*
 * Collects one font's name, display names, style flags and path into a JSONObject that build
 * returns. Each setFont call replaces the whole object, so build returns only the last font set,
 * or null if setFont was never called.
 */
package de.zalreno.android.tommy.text.output;

import de.zalreno.android.tommy.core.TommyRuntimeException;

import java.util.Map;

import org.json.JSONObject;

public class JsonFontOutputBuilder implements FontOutputBuilder<JSONObject> {

	private JSONObject mData;

	@Override
	public JSONObject build() {
		return mData;
	}

	@Override
	public void setFont(final String name, final boolean bold, final boolean italic, final Map<String, String> displayNames, final String path) {
		try {
			mData = new JSONObject();
			mData.put("name", name);
			final JSONObject displayJson = new JSONObject();
			mData.put("displayNames", displayJson);
			for(final Map.Entry<String,String> e : displayNames.entrySet()) {
				displayJson.put(e.getKey(), e.getValue());
			}
			mData.put("bold", bold);
			mData.put("italic", italic);
			mData.put("path", path);
		} catch(final Exception e) {
			throw new TommyRuntimeException(e);
		}
	}
}
