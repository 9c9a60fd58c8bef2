package de.zalreno.android.tommy.file;

/**
 * The storages a {@link FileService} manages.
 */
public enum FileStorageType {
    /** The files shipped in the application's assets (read only). */
    APPLICATION,
    /** The resource database written by the incremental update (read only, written by an editor). */
    RESOURCES,
    /** The application's internal files folder. */
    PROTECTED,
    /** The application's external files folder. */
    UNPROTECTED
}
