/*
 * Downloads files one request at a time on the IntentService worker thread and reports each step
 * as a local broadcast. Cancel intents are matched at once on the main thread in onStartCommand
 * against the running download's fromUri and timestamp, and are also held in queuedCancels until
 * their own queue turn, so that downloads dequeued before then are checked against them. A match
 * raises the service's cancelled flag and the current listener's. downloadFile resolves the
 * target, holds a Wi-Fi lock, sends DOWNLOADING and copies through DownloadUtils while the
 * listener sends PROGRESS; onHandleIntent then sends DOWNLOADED, CANCELLED or ERROR, each carrying
 * the request's extras.
 */
package com.mivorio.dev230101.app216861;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so receivers are registered in this
     * process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile, like timestamp and cancelled.
     */
    private volatile String fromUri;
    private volatile long   timestamp;
    private volatile boolean cancelled;
    /**
     * Cancel requests not yet reached in the queue, so a download queued before one of them can
     * still be ended when its turn comes.
     */
    private final List<Intent> queuedCancels = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Replaced for each fetch in downloadFile, so a cancel always reaches the listener of the
     * latest fetch.
     */
    volatile DownloadProgressListener downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also stops a copy still running on the worker thread at its next progress call, through
        // the listener flag.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev230101.app216861.FileDownloader.action.CANCEL")) {
                // Kept before the running download is checked, so a download that starts meanwhile
                // still finds it.
                queuedCancels.add(intent);
                // A null URI cancels whatever is running.
                if (intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI") == null
                        || cancels(intent, fromUri, timestamp)) {
                    // Both flags are set: this one decides the final broadcast, the listener's one
                    // stops the copy loop at its next progress call. The queue behind it goes on.
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents still go through to the queue, so their start id is released there, and
        // onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach here in queue order, after any download queued ahead of them has
        // been handled.
        if ("com.mivorio.dev230101.app216861.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has had its turn.
            queuedCancels.remove(intent);
            return;
        }
        // Cleared before fromUri names the new download, so a cancel of it is never lost
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app216861.extra.TIMESTAMP", 0);
        // Iterating a synchronized list needs its lock held by hand, because onStartCommand may
        // add to it from the main thread meanwhile.
        synchronized (queuedCancels) {
            for (Intent cancel : queuedCancels) {
                // E.g. a download with timestamp 100 is cancelled by a queued cancel of the same
                // URI with timestamp 120, but not by one with timestamp 90.
                if (cancels(cancel, fromUri, timestamp)) {
                    cancelled = true;
                }
            }
        }
        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app216861.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes
                = intent.getStringArrayListExtra("com.mivorio.dev230101.app216861.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing file is fetched again and replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app216861.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            // A download cancelled while it waited is not fetched at all.
            final File result = cancelled ? null
                    : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // A null result that was not cancelled means downloadFile has already sent ERROR
                // from its IOException path.
                if (result != null) {
                    broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
                }
            }
        } else {
            // Reached for any intent lacking FROM_URI or TO_PATH.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /** Whether a cancel request names the download of this URI and TIMESTAMP. */
    private static boolean cancels(Intent cancel, String fromUri, long timestamp) {
        String extraFromUri = cancel.getStringExtra("com.mivorio.dev230101.app216861.extra.FROM_URI");
        long extraTimestamp = cancel.getLongExtra("com.mivorio.dev230101.app216861.extra.TIMESTAMP", 0);
        // A zero timestamp on either side always matches; otherwise the cancel must be at
        // least as new as the download, so a stale cancel is ignored.
        boolean timestampValid = (extraTimestamp == 0 || timestamp == 0) || (extraTimestamp >= timestamp);
        // An empty URI never matches anything.
        return extraFromUri != null && extraFromUri.length() > 0 && extraFromUri.equals(fromUri) && timestampValid;
    }

    /**
     * Returns the resolved file, or null after broadcasting ERROR on an IOException; throws
     * IllegalArgumentException when a directory target yields no file name.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite,
                              Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a name guessed from the URI, e.g. a URI ending in report.pdf
        // into a download directory gives that directory's report.pdf.
        if (file.isDirectory()) {
            final String actualFileName = URLUtil.guessFileName(fromUri, null, null);
            if (actualFileName != null) {
                file = new File(file, actualFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // The existing file is returned unfetched, so the caller still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi fully up during the copy; without reference counting, one release
        // frees it however often it was acquired.
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A device that refuses the lock still downloads, just without it.
                    e.printStackTrace();
                }
            }
            String actualFileName = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The caller's extras are copied first so receivers can match the request;
                // FROM_URI and TO_PATH then overwrite them, TO_PATH becoming the resolved file
                // rather than a given directory.
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", actualFileName);
            broadcastManager.sendBroadcast(intent);
            // Built with a copy of the request so progress broadcasts carry its extras.
            downloadListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadUtils.download(fromUri, file, acceptHeader, unacceptableMimeTypes, downloadListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Released on every exit from the try; the isHeld check skips a lock whose acquire
            // failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Sent only by onHandleIntent, for a fetch that finished uncancelled or a file kept because
     * overwrite was false.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app216861.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app216861.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Feeds DownloadUtils with progress broadcasts and the cancel flag; one instance serves one
     * fetch.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long   totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long copiedBytes) {
            // No PROGRESS is sent once cancelled, and returning true reports the cancel back to
            // the copy.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, copiedBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until this is called, which still gives the 2 MB interval below.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // The interval is 5 percent of the total, at least 2097152 bytes: 104857600 total
            // bytes give 5242880, while 10485760 give 524288, raised to 2097152.
            double percentage = 5;
            percentage = totalBytes * (percentage / 100);
            return Math.max((int) percentage, 2097152); // download progress chunk, 2mb at least
        }
    }

    /**
     * Like the other broadcasts: request extras first, then FROM_URI and both byte counts written
     * over them.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app216861.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev230101.app216861.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app216861.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev230101.app216861.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }
}
