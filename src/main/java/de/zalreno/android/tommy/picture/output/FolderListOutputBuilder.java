package de.zalreno.android.tommy.picture.output;

/**
 * Receives the picture folders and builds the caller's representation of them.
 *
 * @param <T> The type built.
 */
public interface FolderListOutputBuilder<T> {

    /**
     * @return The representation built from the folders added.
     */
    T build();

    /**
     * Adds one folder.
     * @param id The folder id.
     * @param name The folder name.
     * @param count The number of pictures in the folder.
     */
    void addFolder(String id, String name, int count);
}
