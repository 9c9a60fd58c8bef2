package de.zalreno.android.tommy.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file's content as stream together with its mime type and length in bytes. Closing it closes
 * the stream.
 */
public class LocalFile implements Closeable {

    private final InputStream mInputStream;
    private final String mMimeType;
    private final long mLength;

    public LocalFile(final InputStream inputStream, final String mimeType, final long length) {
        mInputStream = inputStream;
        mMimeType = mimeType;
        mLength = length;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getLength() {
        return mLength;
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }
}
