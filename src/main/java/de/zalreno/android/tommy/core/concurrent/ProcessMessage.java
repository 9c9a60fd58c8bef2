package de.zalreno.android.tommy.core.concurrent;

import android.os.Bundle;

/**
 * A job for the {@link ASyncProcessor} registered under the message's processor name: a bundle of
 * parameters and any data object (e.g. the callback).
 */
public class ProcessMessage {

    private final String mProcessorName;
    private Bundle mBundle;
    private Object mData;

    ProcessMessage(final String processorName) {
        mProcessorName = processorName;
    }

    String getProcessorName() {
        return mProcessorName;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(final Bundle bundle) {
        mBundle = bundle;
    }

    public Object getData() {
        return mData;
    }

    public void setData(final Object data) {
        mData = data;
    }
}
