package de.zalreno.android.tommy.picture.output;

/**
 * A {@link PictureOutputBuilder} receiving the pictures of a folder, one {@link #setPicture} call each.
 *
 * @param <T> The type built.
 */
public interface PictureListOutputBuilder<T> extends PictureOutputBuilder<T> {
}
