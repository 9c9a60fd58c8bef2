package de.zalreno.android.tommy.core.concurrent;

import android.util.Log;

import de.zalreno.android.commons.component.Component;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Singleton;

/**
 * Runs queued {@link ProcessMessage}s on background threads, each on the {@link ASyncProcessor}
 * registered under the message's name. Waiting messages run by priority, {@code HIGH} before
 * {@code NORMAL} before {@code LOW}, and in queue order within one priority.
 */
@Component
@Singleton
public class ASyncManager {

    private static final String TAG = "ASyncManager";

    /**
     * The number of background threads.
     */
    static final int THREADS = 2;

    /**
     * Priority of a queued message.
     */
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    private final ConcurrentHashMap<String, ASyncProcessor> mProcessors = new ConcurrentHashMap<>();
    private final AtomicLong mSequence = new AtomicLong();
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(THREADS, THREADS, 0,
            TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), runnable -> {
                final Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Registers the processor for the messages of the given name.
     *
     * @param name the name.
     * @param processor the processor.
     */
    public void addProcessor(final String name, final ASyncProcessor processor) {
        mProcessors.put(name, processor);
    }

    /**
     * @param name the name of the processor to run the message.
     * @return a new message for that processor.
     */
    public ProcessMessage obtainMessage(final String name) {
        return new ProcessMessage(name);
    }

    /**
     * Queues the message to run on its processor in the background.
     *
     * @param message the message.
     * @param priority the priority.
     */
    public void queue(final ProcessMessage message, final Priority priority) {
        mExecutor.execute(new Task(message, priority, mSequence.getAndIncrement()));
    }

    private final class Task implements Runnable, Comparable<Task> {

        private final ProcessMessage mMessage;
        private final Priority mPriority;
        private final long mSequenceNo;

        Task(final ProcessMessage message, final Priority priority, final long sequenceNo) {
            mMessage = message;
            mPriority = priority;
            mSequenceNo = sequenceNo;
        }

        @Override
        public void run() {
            try {
                mProcessors.get(mMessage.getProcessorName()).run(mMessage);
            } catch (RuntimeException e) {
                Log.e(TAG, "Error while processing message for '" + mMessage.getProcessorName() + "'.", e);
            }
        }

        @Override
        public int compareTo(final Task other) {
            final int byPriority = other.mPriority.compareTo(mPriority);
            return byPriority != 0 ? byPriority : Long.compare(mSequenceNo, other.mSequenceNo);
        }
    }
}
