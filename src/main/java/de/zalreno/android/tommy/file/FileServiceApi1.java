/*
 * Serves files from four storages searched in a fixed order: the resource database, the internal
 * files folder, the external files folder and the assets. Reads, absolute paths and type checks
 * use the first storage whose isFile is true. Listings merge all storages, writes go to the
 * storage of the requested type, and deletes reach every writable storage. The resource storage is
 * also kept in its own field so that editors can be created from it.
 */
package de.zalreno.android.tommy.file;

import android.app.Application;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.core.LocalFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * {@link FileService} over the resource database, the application's internal and external folders and its
 * assets, looked up in that order.
 */
@ApiVersion(1)
@Component(FileService.class)
@Singleton
public class FileServiceApi1 implements FileService {

    /** The resource storage, which also creates the editors. */
    private final ResourceFileStorage mResourceStorage;

    /** All storages in lookup order. */
    private final FileStorage[] mStorages;


    @Inject
    FileServiceApi1(final Application application, @Named("JSON") final FileMapIO fileMapIO) {
        mResourceStorage = new ResourceFileStorage(application, fileMapIO);
        // The array order is the lookup order, so a path held by several storages is served from
        // the earliest one; a resource at the same path as an asset hides the asset.
        mStorages = new FileStorage[] {
                mResourceStorage,
                new AppFolderFileStorage(FileStorageType.PROTECTED, application.getFilesDir()),
                new AppFolderFileStorage(FileStorageType.UNPROTECTED, application.getExternalFilesDir(null)),
                new AssetsFileStorage(application) };
    }


    /**
     * @return The first storage holding the file.
     * @throws FileNotFoundException
     *             No storage holds the file.
     */
    private FileStorage getCheckedStorage(final String path) throws FileNotFoundException {
        for (final FileStorage storage : mStorages) {
            if (storage.isFile(path)) {
                return storage;
            }
        }
        // Both read and getAbsolutePath pass this exception on to their callers.
        throw new FileNotFoundException("File not found: " + path);
    }


    @Override
    public LocalFile read(final String path) throws FileNotFoundException, IOException {
        final FileStorage storage = getCheckedStorage(path);
        // The mime type is guessed from the path alone, not from the content.
        return new LocalFile(storage.read(path), FileUtils.guessMimeType(path), storage.getFilesize(path));
    }


    @Override
    public Collection<String> listFiles(final String dir, final String regex) {
        // An invalid regex fails here with PatternSyntaxException, before any storage is asked.
        final Pattern pattern = Pattern.compile(regex);
        // The LinkedHashSet drops names listed by more than one storage and keeps first-seen
        // order, so names from earlier storages come first.
        final Collection<String> files = new LinkedHashSet<>();
        for (final FileStorage storage : mStorages) {
            files.addAll(storage.listFiles(dir, pattern));
        }
        return files;
    }


    @Override
    public FileStorageType isFile(final String path) {
        for (final FileStorage storage : mStorages) {
            if (storage.isFile(path)) {
                return storage.getType();
            }
        }
        // Null means that no storage holds the path.
        return null;
    }


    @Override
    public OutputStream write(final String path, final FileStorageType type) throws IOException {
        for (final FileStorage storage : mStorages) {
            if (storage.getType() == type) {
                return storage.write(path);
            }
        }
        // This is unchecked, unlike the declared IOException.
        throw new IllegalArgumentException("Unknown storage type: " + type);
    }


    @Override
    public void delete(final String path) throws IOException {
        for (final FileStorage storage : mStorages) {
            // The path is deleted from every writable storage, not just the first that holds it.
            // Read-only storages are skipped, and an exception stops the loop before later
            // storages are reached.
            if (storage.isWritable()) {
                storage.delete(path);
            }
        }
    }


    @Override
    public String getAbsolutePath(final String path) throws FileNotFoundException {
        return getCheckedStorage(path).getAbsolutePath(path);
    }


    @Override
    public ResourceStorageEditor createResourceStorageEditor() {
        return mResourceStorage.createEditor();
    }
}
