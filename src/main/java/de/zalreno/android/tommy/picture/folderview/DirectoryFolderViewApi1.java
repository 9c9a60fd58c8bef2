/*
 * Presents the device's MediaStore images as folders keyed by bucket display name, limited to the
 * picture service's mime types. getFolders scans the bucket column once and reports each name with
 * its picture count in name order. The inherited getPictures and getPicture query the
 * PICTURE_FIELDS columns and hand each row to addPictureToOut. That method reads pixel size from
 * the file header, may replace the stored taken date with the EXIF date, and writes one picture
 * into the output builder.
 */
package de.zalreno.android.tommy.picture.folderview;

import android.app.Application;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.ExifHandler;
import de.zalreno.android.tommy.picture.FolderView;
import de.zalreno.android.tommy.picture.FolderViewType;
import de.zalreno.android.tommy.picture.PictureServiceApi1;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Component(FolderView.class)
@Singleton
@Named("DIRECTORY")
@ApiVersion(1)
public class DirectoryFolderViewApi1 extends DefaultFolderView<PictureServiceApi1> implements FolderView {

    protected static final String TAG = "DirectoryFolderView";

    private static final String[] FOLDER_FIELDS = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
    /**
     * Column order is fixed by the index reads in addPictureToOut and by the parent's getPicture,
     * which reads index 1 as mime type and index 2 as size, so reordering breaks both.
     */
    private static final String[] PICTURE_FIELDS = { MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.DATA };

    private final String mFolderSelection;
    private final String mPicturesSelection;

    @Inject
    DirectoryFolderViewApi1(final Application app, final PictureServiceApi1 pictureService, final @Named("DefaultAndroid") ExifHandler exifHandler) {
        super(app, pictureService, exifHandler);
        final var placeholders = StringUtils.createPlaceHolderString(pictureService.getPictureMimeTypes().size());
        mFolderSelection = MediaStore.Images.Media.MIME_TYPE + " IN (" + placeholders  + ")";
        // The mime-type placeholders come first and the bucket name last, so arguments must list
        // the mime types first and then the folder name, as getPicturesSelectionArgs does.
        mPicturesSelection = mFolderSelection + " AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
    }

    @Override
    public void getFolders(final FolderListOutputBuilder<?> out) throws TommyException {
        final var service = getPictureService();
        // TreeMap keeps the folders sorted by name for the output; the AtomicInteger serves only
        // as a mutable counter.
        final Map<String, AtomicInteger> foundFolders = new TreeMap<>();

        try {
            final var mimeTypes = service.getPictureMimeTypes();
            try (Cursor cursor = getCheckedApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    FOLDER_FIELDS,
                    mFolderSelection,
                    mimeTypes.toArray(new String[0]),
                    null)) {

                while (cursor != null && cursor.moveToNext()) {
                    final String name = cursor.getString(0);

                    // The first row of a bucket starts its count at 1 and later rows increment it,
                    // so a bucket with three matching images reports 3.
                    if (foundFolders.containsKey(name)) {
                        foundFolders.get(name).incrementAndGet();
                    } else {
                        foundFolders.put(name, new AtomicInteger(1));
                    }
                }
            }

            for (final var e : foundFolders.entrySet()) {
                final var name = e.getKey();
                final var count = e.getValue().get();
                out.addFolder(PictureServiceApi1.createFolderId(FolderViewType.DIRECTORY, name), name, count);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Found folder (view: " + FolderViewType.DIRECTORY + "): name=" + name + "; pictures=" + count);
                }
            }
        } catch (Exception e) {
            // Any failure from the query, the map or the builder is rethrown wrapped as
            // TommyException.
            throw new TommyException("Error while loading folders.", e );
        }
    }

    @Override
    protected String[] getPicturesSelectionArgs(String folderName) {
        final List<String> list = new ArrayList<>(getPictureService().getPictureMimeTypes());
        // The order matches mPicturesSelection: one argument per mime-type placeholder, then the
        // bucket name, with the folder id used directly as that name.
        list.add(folderName);
        return list.toArray(new String[0]);
    }

    @Override
    protected String getPicturesSelectionQuery(String folderName) {
        // The query text is the same for every folder; the name reaches the query only through the
        // selection arguments.
        return mPicturesSelection;
    }

    @Override
    protected String[] getPictureSelectionFields() {
        return PICTURE_FIELDS;
    }

    @Override
    protected void addPictureToOut(Cursor cursor, PictureOutputBuilder<?> out) {
        final String path = cursor.getString(7);
        final int[] dimensions = getPictureDimensions(path);

        final long _id = cursor.getLong(0);
        final String contentType = cursor.getString(1);
        final long size = cursor.getLong(2);
        final String displayName = cursor.getString(3);
        // DATE_MODIFIED is in seconds and is multiplied by 1000 when passed to the builder, so
        // both dates leave in milliseconds.
        final long fileTime = cursor.getLong(4);
        long timeTaken = cursor.getLong(5);
        final int orientation = cursor.getInt(6);

        // Integer division puts both dates in 100-second units, because DATE_TAKEN is in
        // milliseconds and DATE_MODIFIED in seconds. For example, timeTaken 1000050000 and
        // fileTime 1000020 both give 10000, so the EXIF date is used if the handler returns one.
        if (Math.round(timeTaken / 100000) == Math.round(fileTime / 100)) {
            final Long exifDate = getExifHandler().getExifDate(path);
            if (exifDate != null) {
                timeTaken = exifDate;
            }
        }

        // Include timeTaken via DATE_TAKEN in milliseconds!
        out.setPicture(
                PictureServiceApi1.createPictureId(FolderViewType.DIRECTORY, String.valueOf(_id), contentType, size),
                displayName, fileTime * 1000, size, contentType, true, dimensions[0], dimensions[1], timeTaken, orientation);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Found picture (view: " + FolderViewType.DIRECTORY + "): id=" + _id + "; name=" + displayName + "; mimeType=" + contentType);
        }
    }

    protected int[] getPictureDimensions(String path) {
        // Get width and height directly
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so no bitmap is allocated; if the file cannot be decoded,
        // outWidth and outHeight are -1 and are passed on as the dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return new int[] { options.outWidth, options.outHeight };
    }
}
