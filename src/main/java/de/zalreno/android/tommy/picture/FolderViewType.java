package de.zalreno.android.tommy.picture;

/**
 * The views of the picture folders. Each name is the qualifier of the {@link FolderView} component serving it.
 */
public enum FolderViewType {

    /**
     * Folders are the directories (media store buckets) holding the pictures.
     */
    DIRECTORY
}
