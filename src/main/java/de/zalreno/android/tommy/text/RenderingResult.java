package de.zalreno.android.tommy.text;

import de.zalreno.android.tommy.core.TommyException;

import java.io.Serializable;

/**
 * Intermediary representation of a rendering result.
 */
public final class RenderingResult implements Serializable {

    /**
     * Keep this value fixed as long as the serialized form stays compatible. The stored exception
     * is serialized along with the rest of the result.
     */
    private static final long serialVersionUID = 7525355055823816858L;

    private final String mStyledText;
    private final float mWidth, mHeight, mDpi;
    private final boolean mProduction;
    private final String mTextId, mUrl;
    private final TommyException mEx;

    /**
     * Creates a new rendering result.
     */
    RenderingResult(String styledText, float width, float height, float dpi, boolean production,
            String textId, String url, TommyException exception) throws IllegalArgumentException {
        if (styledText == null) {
            throw new IllegalArgumentException("The text is null.");
        }
        // Zero is rejected as well, so width, height and dpi are always strictly positive.
        if (width <= 0) {
            throw new IllegalArgumentException("The width is lower than 0.");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("The height is lower than 0.");
        }
        if (dpi <= 0) {
            throw new IllegalArgumentException("The dpi is lower than 0.");
        }
        // The text ID and the URL are either both set or both null.
        if ((textId != null && url == null) || (textId == null && url != null)) {
            throw new IllegalArgumentException("The text id and URL are invalid.");
        }
        // Exactly one of the exception and the text ID is set: a failed result carries only the
        // exception, a successful one only the ID, so a non-null ID marks success.
        if ((exception == null && textId == null) || (exception != null
                && textId != null)) {
            throw new IllegalArgumentException("The error status is invalid.");
        }
        this.mStyledText = styledText;
        this.mWidth = width;
        this.mHeight = height;
        this.mDpi = dpi;
        this.mProduction = production;
        this.mTextId = textId;
        this.mUrl = url;
        this.mEx = exception;
    }

    /**
     * Returns the text to be rendered.
     *
     * @return The text to be rendered.
     */
    public String getStyledText() {
        return this.mStyledText;
    }

    /**
     * Returns the width in millimeters.
     *
     * @return The width in millimeters.
     */
    public float getWidth() {
        return this.mWidth;
    }

    /**
     * Returns the height in millimeters.
     *
     * @return The height in millimeters.
     */
    public float getHeight() {
        return this.mHeight;
    }

    /**
     * Returns the DPI value of the image.
     *
     * @return The DPI value of the image.
     */
    public float getDpi() {
        return this.mDpi;
    }

    /**
     * Returns whether the card is production or not.
     *
     * @return {@code true} if the card is production.
     */
    public boolean isProduction() {
        return this.mProduction;
    }

    /**
     * Returns the ID of the rendered text.
     *
     * @return The ID of the rendered text.
     */
    public String getTextId() {
        return this.mTextId;
    }

    /**
     * Returns the URL of the rendered text.
     *
     * @return The URL of the rendered text.
     */
    public String getUrl() {
        return this.mUrl;
    }

    /**
     * Returns the error status of the result, or {@code null}.
     *
     * @return the error status of the result, or {@code null}.
     */
    public TommyException getException() {
        return this.mEx;
    }

    /**
     * Checks whether the rendering completed successfully or not.
     *
     * @throws TommyException if the rendering completed with an error.
     */
    public void checkRenderingError() throws TommyException {
        // The stored exception instance is rethrown as is, so its stack trace points to where it
        // was created, not to this call.
        if (this.mEx != null) {
            throw this.mEx;
        }
    }

}
