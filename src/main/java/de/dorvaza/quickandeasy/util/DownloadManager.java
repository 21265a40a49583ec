/*
 * Keeps a single queue of downloads, keyed by URL, and works it off with one AsyncTask at a time.
 * enqueue adds new URLs or resets failed or overwritten entries to waiting; start launches a
 * DownloadWorker on the thread-pool executor unless one is already running. The worker polls
 * entries one by one, starts each waiting download on its background thread and removes every
 * polled entry from the queue, then clears running and restarts itself if waiting entries remain.
 * Downloads report their status changes back through the worker's publishDownload.
 */
package de.dorvaza.quickandeasy.util;

import android.os.AsyncTask;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * Created lazily on the first getInstance call; the worker also fetches it through
     * getInstance, so both work on the same queue.
     */
    private static DownloadManager instance;
    // Warteschlange in der die Download gespeichert werden
    private ConcurrentLinkedQueue<Download> queue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<Object> progressQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by start and cleared by the worker at the end of runQueue; volatile so the worker
     * thread's write is seen by later start calls.
     */
    private volatile boolean running = false;
    // Hintergrund-Task, der die Warteschlange abarbeitet
    DownloadWorker worker;

    private DownloadManager() {
    }

    /**
     * Matches the URL string exactly and returns the first entry still in the queue, so downloads
     * the worker has already polled are not found.
     */
    private Download findDownload(String url) {
        for (Download download : queue) {
            if (download.url.equals(url)) {
                return download;
            }
        }
        return null;
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * For a URL already queued, destination is ignored; the entry is reset to waiting only if it
     * failed or overwrite is set, and left alone while downloading. Example: enqueue(u, f, false)
     * called twice keeps one entry and changes nothing. A new entry starts waiting but only runs
     * once start() is called.
     */
    public final void enqueue(String url, File destination, boolean overwrite) {
        final Download download = findDownload(url);
        if (download != null) {
            if (download.status == Download.STATUS_EXCEPTION || overwrite) {
                // Download muss nicht abgebrochen werden, wenn dieser gerade durchgeführt wird
                if (download.status == Download.STATUS_DOWNLOADING) {
                    return;
                }
                download.setStatus(Download.STATUS_WAITING);
                download.setStatus(Download.STATUS_WAITING);
            }
        } else {
            queue.add(new Download(url, destination));
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both see running as false and create two
     * workers.
     */
    public final synchronized void start() {
        if (running) {
            String msg = "DownloadManager wurde bereits gestartet, Dateien in der Warteschlange=" + countWaiting();
            return;
        }
        running = true;
        String msg = "DownloadManager wurde gestartet, Dateien in der Warteschlange=" + countWaiting();
        worker = new DownloadWorker();
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes queued entries without touching their status; a download the worker has already
     * polled keeps running.
     */
    public static void clearQueue() {
        getInstance().queue.clear();
    }

    /**
     * Counts only waiting entries; entries the worker has already polled are no longer in the
     * queue and are not counted.
     */
    public final int countWaiting() {
        int result = 0;
        for (Download download : queue) {
            if (download.status == Download.STATUS_WAITING) {
                result++;
            }
        }
        return result;
    }

    public final class DownloadWorker extends AsyncTask {
        private DownloadManager manager = DownloadManager.getInstance();

        /**
         * Downloads run one after another on this background thread, because Download.start()
         * blocks until the file has been copied or the download has failed.
         */
        private Void runQueue() {
            while (!manager.queue.isEmpty()) {

                // aus der Warteschlange entnommener Element kann im schlimmsten Fall NULL sein,
                // dann wird die Schleife verlassen
                final Download current = manager.queue.poll();
                if (current == null) {
                    break;
                }

                // A polled entry that is not waiting is dropped from the queue without being
                // started.
                if (current.status == Download.STATUS_WAITING) {
                    String msg = "Starte n\u00e4chsten Download, Downloads in der Warteschlange=" + manager.countWaiting();

                    current.start();
                } else {
                    String msg1 =
                        "Download wurde \u00fcberprungen, da dieser nicht den Wartestatus hat, status=" +
                        (current.status == Download.STATUS_WAITING ? "STATUS_WAITING" : (
                        current.status == Download.STATUS_DOWNLOADING ?
                            "STATUS_DOWNLOADING" :
                            (current.status == Download.STATUS_FINISHED ?
                                "STATUS_FINISHED" :
                                (current.status == Download.STATUS_EXCEPTION ?
                                    "STATUS_EXCEPTION" :
                                    "UNKNOWN(=" + current.status + ")")))) + ", url=" + current.url;

                }
            }
            // Cleared before the final count, so a later start() creates a new worker for
            // downloads added after the loop ended. A start() that came before this still saw
            // running set, so downloads waiting now are started here.
            manager.running = false;
            if (manager.countWaiting() > 0) {
                String msg =
                    "DownloadManager wird beendet, obwohl noch nicht alle Downloads abgeschlossen sind, " +
                    "anscheinend sind nachtr\u00e4glich Downloads hinzugekommen, Verbleibende Downloads in Warteschlange=" +
                    manager.countWaiting();
                manager.start();
            }
            return null;
        }

        /**
         * Download.setStatus calls this from the worker thread; publishProgress hands the download
         * on to onProgressUpdate on the UI thread.
         */
        public final void publishDownload(Download download) {
            publishProgress(new Download[]{download});
        }

        /**
         * Runs on the executor thread chosen in start(); the arguments are not used.
         */
        protected final Object doInBackground(Object[] args) {
            return runQueue();
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Passing a Download[] as the varargs array makes values that same array, so this cast
            // holds.
            super.onProgressUpdate((Download[]) values);
            for (Object o : manager.progressQueue) {
            }
        }
    }
}
