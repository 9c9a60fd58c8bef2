package de.zalreno.android.tommy.file;

/**
 * Told by the {@link UpdateHandler} when an incremental update has been applied.
 */
public interface UpdateFinishedListener {

    /**
     * Called after the updated resources have been committed.
     */
    void onUpdateFinished();
}
