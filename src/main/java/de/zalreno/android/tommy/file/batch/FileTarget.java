package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.tommy.file.FileStorageType;

import java.util.Locale;

/**
 * Where an updated file goes: font files to the protected folder (a Typeface needs a real file), every other
 * file to the resources.
 */
public enum FileTarget {

    /** A file of the resource storage. */
    RESOURCE(FileStorageType.RESOURCES),

    /** A font file. */
    FONT(FileStorageType.PROTECTED);

    private final FileStorageType mFileStorageType;


    FileTarget(FileStorageType fileStorageType) {
        mFileStorageType = fileStorageType;
    }


    /**
     * @return The target of the file with the relative path.
     */
    public static FileTarget getTarget(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        return name.endsWith(".ttf") || name.endsWith(".otf") ? FONT : RESOURCE;
    }


    public FileStorageType getFileStorageType() {
        return mFileStorageType;
    }
}
