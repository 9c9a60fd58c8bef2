package de.zalreno.android.tommy.picture.folderview;

import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.ExifHandler;
import de.zalreno.android.tommy.picture.FolderView;
import de.zalreno.android.tommy.picture.PictureService;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains methods which are common for all {@link FolderView}s.
 *
 * @param <T> The required {@link PictureService} implementation.
 */
public abstract class DefaultFolderView<T extends PictureService> implements FolderView {

    private static final String TAG = "FolderView";

    private final T mService;
    /**
     * Held weakly, so this view never keeps the Application alive. Once it is collected, every
     * query fails through getCheckedApplication.
     */
    private final WeakReference<Application> mApp;
    private final ExifHandler mExifHandler;
    private final String mPictureSelection;

    protected DefaultFolderView(final Application app, final T service, final ExifHandler exifHandler) {
        mApp = new WeakReference<>(app);
        mService = service;
        mExifHandler = exifHandler;
        // The mime type placeholders come first and the id placeholder last. With two mime types,
        // getPicture must pass three arguments: both types, then the id.
        mPictureSelection = "mime_type IN (" + StringUtils.createPlaceHolderString(service.getPictureMimeTypes().size()) + ") AND _id = ?";
    }

    /**
     * The application available through this folder view.
     *
     * @return the application
     * @throws IllegalStateException in case the application is no longer available.
     */
    protected final Application getCheckedApplication() throws IllegalStateException {
        final Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }

        return app;
    }

    protected T getPictureService() {
        return mService;
    }

    protected ExifHandler getExifHandler() {
        return mExifHandler;
    }

    @Override
    public void getPictures(final String folderId, final PictureListOutputBuilder<?> out) throws TommyException {
        try (Cursor cursor = getCheckedApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                getPictureSelectionFields(),
                getPicturesSelectionQuery(folderId),
                getPicturesSelectionArgs(folderId),
                null)) {

            // A null cursor gives an empty list. A failing row is only logged, so one unreadable
            // picture does not drop the rest of the folder.
            while (cursor != null && cursor.moveToNext()) {
                try {
                    addPictureToOut(cursor, out);
                } catch (Exception e) {
                    Log.e(TAG, "Error while loading picture data for folder (name: " + folderId + ").", e);
                }
            }

        } catch (Exception e) {
            // This also catches the IllegalStateException from getCheckedApplication.
            throw new TommyException("Error while loading picture data for folder (name: " + folderId + ").", e);
        }
    }

    @Override
    public void getPicture(final long id, final String type, final long size, final PictureOutputBuilder<?> out) throws TommyException {
        try {
            // The order must follow mPictureSelection: all mime types, then the id.
            final List<String> selectionArgs = new ArrayList<>(mService.getPictureMimeTypes());
            selectionArgs.add(String.valueOf(id));

            try (Cursor cursor = getCheckedApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    getPictureSelectionFields(),
                    mPictureSelection,
                    selectionArgs.toArray(new String[0]),
                    null)) {

                if (cursor == null || !cursor.moveToNext()) {
                    throw new TommyException(200, "Picture not found.");
                }

                // Indexes 1 and 2 assume getPictureSelectionFields lists MIME_TYPE second and SIZE
                // third. Size and type must both equal the values the caller passed, otherwise
                // code 210 is thrown.
                if (size != cursor.getLong(2)) {
                    throw new TommyException(210, "Picture has changed (file size has changed).");
                }

                if (!type.equals(cursor.getString(1))) {
                    throw new TommyException(210, "Picture has changed (mime type has changed).");
                }

                addPictureToOut(cursor, out);
            }

        } catch (Exception e) {
            // This also wraps the 200 and 210 exceptions above, so their codes reach the caller
            // only as the cause.
            throw new TommyException("Error while loading picture data (id: " + id + ").", e);
        }
    }

    /**
     * Selection parameters to loading pictures of a folder.
     * <p>
     * This must match with the result of {@link #getPicturesSelectionQuery(String)}.
     *
     * @param folderId The folder id of the folder contains the pictures to load.
     * @return The selection arguments.
     * @see #getPicturesSelectionQuery(String)
     */
    protected abstract String[] getPicturesSelectionArgs(String folderId);

    /**
     * SQL like selection query used to load data for all pictures of a folder.
     * <p>
     * This must match with the result of {@link #getPicturesSelectionArgs(String)}.
     *
     * @param folderId The folder id of the folder contains the pictures to load.
     * @return The selection query.
     * @see #getPicturesSelectionArgs(String)
     */
    protected abstract String getPicturesSelectionQuery(String folderId);

    /**
     * Column order is a contract: getPicture reads MIME_TYPE at index 1 and SIZE at index 2.
     */
    protected abstract String[] getPictureSelectionFields();

    /**
     * Called once per row, with the cursor already on that row. Moving the cursor here would skip
     * rows in getPictures.
     */
    protected abstract void addPictureToOut(Cursor cursor, PictureOutputBuilder<?> out);
}
