package de.zalreno.android.tommy.core.concurrent;

/**
 * Processes the messages queued for it at the {@link ASyncManager} on a background thread.
 */
public interface ASyncProcessor {

    /**
     * Processes the message.
     *
     * @param message the message obtained from and queued at the {@link ASyncManager}.
     */
    void run(ProcessMessage message);
}
