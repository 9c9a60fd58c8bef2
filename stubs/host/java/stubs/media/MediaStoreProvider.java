/*
 * Stand-in for the device's media store (the ContentProvider of authority "media" behind
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI): one images table in an in-memory SQLite database.
 * Register it in tests with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media store stand-in: every URI of the authority addresses the one images table. Queries answer the caller's
 * projection, selection and arguments; {@link #insert} adds a picture row (the columns of
 * {@link MediaStore.Images.Media}, the file in {@code _data}).
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MediaStore.Images.Media.DATA + " TEXT, "
                        + MediaStore.Images.Media.DISPLAY_NAME + " TEXT, "
                        + MediaStore.Images.Media.MIME_TYPE + " TEXT, "
                        + MediaStore.Images.Media.SIZE + " INTEGER, "
                        + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT, "
                        + MediaStore.Images.Media.DATE_MODIFIED + " INTEGER, "
                        + MediaStore.Images.Media.DATE_TAKEN + " INTEGER, "
                        + MediaStore.Images.Media.ORIENTATION + " INTEGER)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
