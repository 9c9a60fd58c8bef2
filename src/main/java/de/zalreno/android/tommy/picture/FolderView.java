package de.zalreno.android.tommy.picture;

import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureOutputBuilder;

/**
 * One view of the device's picture folders ({@link FolderViewType}), reading folders and pictures from the media store.
 */
public interface FolderView {

    /**
     * Hands every folder of this view to the output builder.
     * @param out The output builder receiving the folders.
     * @throws TommyException if the folders cannot be loaded.
     */
    void getFolders(FolderListOutputBuilder<?> out) throws TommyException;

    /**
     * Hands every picture of one folder to the output builder.
     * @param folderId The folder id (the part of the id given by {@link PictureServiceApi1#createFolderId}).
     * @param out The output builder receiving the pictures.
     * @throws TommyException if the pictures cannot be loaded.
     */
    void getPictures(String folderId, PictureListOutputBuilder<?> out) throws TommyException;

    /**
     * Hands one picture to the output builder.
     * @param id The media store id of the picture.
     * @param type The mime type the picture must still have.
     * @param size The file size the picture must still have.
     * @param out The output builder receiving the picture.
     * @throws TommyException if the picture is missing, has changed or cannot be loaded.
     */
    void getPicture(long id, String type, long size, PictureOutputBuilder<?> out) throws TommyException;
}
