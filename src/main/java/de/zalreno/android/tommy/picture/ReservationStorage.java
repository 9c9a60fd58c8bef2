package de.zalreno.android.tommy.picture;

import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Component
@Singleton
final class ReservationStorage {

    private static final String INDEX_FILE = "reservations/.index";

    private static final String RESERVATION_FOLDER = "reservations/";

    private static final String TAG = "ReservationStorage";

    private final FileService mFileService;

    private SoftReference<Properties> mReservations;

    private final WeakHashMap<String, WeakReference<String>> mSyncMutexes;

    @Inject
    ReservationStorage(FileService fileService) {
        mFileService = fileService;
        mReservations = new SoftReference<Properties>(null);
        mSyncMutexes = new WeakHashMap<String, WeakReference<String>>();
    }

    public void reservePicture(String id, String sourceFileLocation, String context) throws TommyException {
        try (InputStream in = new FileInputStream(sourceFileLocation)) {
            reservePicture(id, in, context);
        } catch (IOException e) {
            throw new TommyException(231, "Error while reserving picture (id: " + id + ").", e);
        }
    }

    public void reservePicture(String id, InputStream in, String context) throws TommyException {
        synchronized (getSyncMutex(context)) {
            Collection<String> reservedPictureIds = getReservations(context);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Reserve picture (id: " + id + ") for context: " + context);
            }

            // The same id twice in one context is rejected with code 230.
            if (reservedPictureIds.contains(id)) {
                throw new TommyException(230, "Picture (id: " + id + ") already reserved for context: " + context);
            }

            synchronized (getSyncMutex(id)) {
                String targetFile = getReservationPath(id);
                // One file per id is shared by all contexts. If it already exists, the stream is
                // not read and the stored content is kept.
                if (mFileService.isFile(targetFile) == null) {
                    try (OutputStream out = mFileService.write(targetFile, FileStorageType.UNPROTECTED)) {
                        StreamUtils.copy(in, out);
                    } catch (Exception e) {
                        // a partial copy must not pass for the stored content of later reservations
                        checkRemoveUnreferencedPicture(id);
                        throw new TommyException(231, "Error while reserving picture (id: " + id + ").", e);
                    }
                }

                // add to reservation index while the id is locked, so a release in another
                // context counts this reservation before it deletes the file
                addReservationToIndex(context, id);
            }
        }
    }

    /**
     * Reads the index again under this object's lock and rewrites the whole index file.
     */
    private synchronized void addReservationToIndex(String context, String id) throws TommyException {
        Collection<String> reservedPictureIds = getReservations(context);
        reservedPictureIds.add(id);
        updateReservations(context, reservedPictureIds);
    }

    public void releasePicture(String id, String context) throws TommyException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Release picture (id: " + id + ") for context: " + context);
        }

        synchronized (getSyncMutex(context)) {
            // remove from context
            Collection<String> reservedPictureIds = getReservations(context);
            // The index is updated before the reference check, so this context no longer counts
            // toward the file's references.
            reservedPictureIds.remove(id);
            updateReservations(context, reservedPictureIds);

            // delete orphaned file
            checkRemoveUnreferencedPicture(id);
        }
    }

    public void releasePictures(String context) throws TommyException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Release all pictures for context: " + context);
        }

        synchronized (getSyncMutex(context)) {
            // remove from context
            Collection<String> reservedPictureIds = getReservations(context);
            updateReservations(context, new HashSet<String>());

            // delete orphaned files
            for (String id : reservedPictureIds) {
                checkRemoveUnreferencedPicture(id);
            }
        }
    }

    public Collection<String> getReservedPictureIds(String context) throws TommyException {
        synchronized (getSyncMutex(context)) {
            // The view wraps a copy, so later reservations do not show up in it.
            return Collections.unmodifiableCollection(getReservations(context));
        }
    }

    public String findPictureFile(String id) {
        synchronized (getSyncMutex(id)) {
            String path = getReservationPath(id);
            try {
                return mFileService.getAbsolutePath(path);
            } catch (FileNotFoundException e) {
                // Null means no file is stored for this id.
                return null;
            }
        }
    }

    private void checkRemoveUnreferencedPicture(String id) throws TommyException {
        synchronized (getSyncMutex(id)) {
            if (getRefCount(id) <= 0) {
                // delete file
                String targetFile = getReservationPath(id);
                try {
                    mFileService.delete(targetFile);
                } catch (IOException e) {
                    Log.e(TAG, "Error while removing unreferenced picture (id: " + id + "; path: " + targetFile + ") from reservation storage.", e);
                }
            }
        }
    }

    /**
     * Hands out one lock object per key, so callers asking for the same context or id string
     * synchronize on the same object. The lock is the map's key itself, so the entry exists as
     * long as a thread holds the lock. Synchronized on this so two threads cannot create separate
     * locks for one key.
     */
    private synchronized Object getSyncMutex(String id) {
        WeakReference<String> mutexRef = mSyncMutexes.get(id);
        String mutex = mutexRef == null ? null : mutexRef.get();
        if (mutex == null) {
            mutex = id;
            mSyncMutexes.put(id, new WeakReference<String>(id));
        }
        return mutex;
    }

    private String getReservationPath(String id) {
        return RESERVATION_FOLDER + id;
    }

    /**
     * Counts the contexts whose set holds the id. With no other reservation this is 0 and the file
     * is deleted. Synchronized on this, as the index changes only under this lock.
     */
    private synchronized int getRefCount(String id) throws TommyException {
        int refCount = 0;
        for (Object reservation : getReservations().keySet()) {
            Collection<String> contextReservations = getReservations(String.valueOf(reservation));
            if (contextReservations.contains(id)) {
                refCount++;
            }
        }
        return refCount;
    }

    /**
     * Returns a fresh copy parsed from the context's CSV entry, never a live view. Callers change
     * the copy and must write it back through updateReservations. A missing or blank entry gives
     * an empty set.
     */
    private synchronized Collection<String> getReservations(String context) throws TommyException {
        String contextIdsCsv = getReservations().getProperty(context, null);
        if (StringUtils.isBlank(contextIdsCsv)) {
            return new HashSet<String>();
        } else {
            return new HashSet<String>(StringUtils.fromCsvString((contextIdsCsv)));
        }
    }

    /**
     * An empty set removes the context key, so getReservationContexts lists only contexts that
     * still hold ids. Every call rewrites the whole index file.
     */
    private synchronized void updateReservations(String context, Collection<String> pictureIds) throws TommyException {
        Properties allContexts = getReservations();
        if (pictureIds.isEmpty()) {
            allContexts.remove(context);
        } else {
            allContexts.put(context, StringUtils.toCsvString(pictureIds.toArray(new String[pictureIds.size()])));
        }
        try (OutputStream out = mFileService.write(INDEX_FILE, FileStorageType.UNPROTECTED)) {
            allContexts.store(out, "picture reservations: " + new Date());
        } catch (IOException e) {
            throw new TommyException(231, "Error while saving reservation index.", e);
        }
    }

    /**
     * The index lives in a SoftReference, so the garbage collector may drop it and it is then
     * reloaded from INDEX_FILE. A missing index file counts as no reservations; an index that
     * fails to load is not kept, so the next call reads the file again.
     */
    private Properties getReservations() throws TommyException {
        Properties allContexts = mReservations.get();
        if (allContexts == null) {
            allContexts = new Properties();
            try (LocalFile lf = mFileService.read(INDEX_FILE); InputStream in = lf.getInputStream()) {
                allContexts.load(in);
            } catch (FileNotFoundException e) {
                // no index file: keep the empty reservations
            } catch (IOException e) {
                throw new TommyException(231, "Error while loading reservation index.", e);
            }
            mReservations = new SoftReference<Properties>(allContexts);
        }
        return allContexts;
    }

    @SuppressWarnings("unchecked")
    public synchronized Collection<String> getReservationContexts() throws TommyException {
        // A copy of the cached index keys, taken under the lock the index changes under. The raw
        // cast assumes every key is a String.
        return new HashSet<String>((Collection<String>) (Collection) getReservations().keySet());
    }
}
