/*
 * An IntentService that downloads one file per queued request intent on its worker thread and
 * reports each stage through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR. onHandleIntent reads the request extras and calls downloadFile, which resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to DownloadManager.download with a
 * ProgressReporter. Cancel intents are handled in onStartCommand on the main thread before they
 * are queued, by setting volatile flags that the worker thread reads. fromUri and timestamp record
 * the running request so that a cancel can be matched to it. onCreate sets broadcastManager, which
 * every broadcast needs.
 */
package com.mivorio.dev455392.app946063;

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

public class FileDownloader extends IntentService {

    /**
     * Reporter of the current download, replaced for each one by the worker thread; onStartCommand
     * and onDestroy flag it from the main thread, hence volatile.
     */
    volatile ProgressReporter downloadCallback;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy and cleared when each request starts; read after
     * downloadFile returns to send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * TIMESTAMP extra of the running request, 0 when the request has none; used to ignore cancels
     * older than the request.
     */
    private volatile long timestamp;

    final class ProgressReporter implements DownloadManager.ProgressCallback {
        /**
         * Separate cancel flag, set together with the service's flag, so that the running transfer
         * learns of a cancel through reportProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size but at least 2 MiB: a total of 100,000,000 bytes
            // gives 5,000,000, while a total of 0 (never set) gives 2,097,152. The product is a
            // double and the cast truncates it.
            return (int) Math.max(2 * 1024 * 1024, totalBytes * 0.05);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long bytesDownloaded) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and the flag is returned so
            // the transfer can tell it was cancelled.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        // Returns null with no broadcast; onHandleIntent checks the same case first and sends
        // ERROR itself.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // A directory target gets a file name guessed from the URI alone, with no content
            // disposition or MIME type to help.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // An existing file is returned without downloading, so onHandleIntent still broadcasts
        // DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }
        File downloadedFile = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download proceeds without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String filePath = file.getAbsolutePath();
            // Broadcast the fact that download of this file is about to start
            Intent downloadBroadcastIntent = new Intent();
            downloadBroadcastIntent.setAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.DOWNLOADING");
            downloadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                // The request extras go in first so receivers can match the broadcast to their
                // request; the FROM_URI and TO_PATH put afterwards override copies of those keys,
                // TO_PATH becoming the resolved absolute path.
                downloadBroadcastIntent.putExtras(originalIntent.getExtras());
            }
            downloadBroadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
            downloadBroadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadBroadcastIntent);
            // A new reporter for each download, given a copy of the request intent whose extras it
            // adds to every PROGRESS broadcast.
            downloadCallback = new ProgressReporter(fromUri, new Intent(originalIntent));
            DownloadManager.download(fromUri, file, acceptHeader, unacceptableMimeTypes, downloadCallback);
            // Set only when download returns without throwing; an IOException leaves the result
            // null after an ERROR broadcast.
            downloadedFile = file;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), originalIntent);

        } finally {
            // Runs on every way out of the try, including runtime exceptions that propagate to the
            // caller.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return downloadedFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent downloadBroadcastIntent = new Intent();
        downloadBroadcastIntent.setAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.CANCELLED");
        downloadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The whole extras of the given intent are copied: the cancel intent when called from
            // onStartCommand, the request when called from onHandleIntent.
            downloadBroadcastIntent.putExtras(originalIntent);
        }
        downloadBroadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(downloadBroadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent downloadBroadcastIntent = new Intent();
        downloadBroadcastIntent.setAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.ERROR");
        downloadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadBroadcastIntent.putExtras(originalIntent);
        }
        downloadBroadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        downloadBroadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(downloadBroadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a download still running stops at its next progress report.
        cancelled = true;
        if (downloadCallback != null) {
            downloadCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued, it is no download request.
        if ("com.mivorio.dev455392.app946063.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the download running then; the service goes on to the next request.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
        // Stored before the download starts so that a cancel arriving meanwhile can be compared
        // with it.
        timestamp = intent.getLongExtra("com.mivorio.dev455392.app946063.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev455392.app946063.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE counts as true, so an existing file is downloaded again unless the
        // request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app946063.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            this.broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel check comes first, so a download cancelled part-way sends CANCELLED and
            // not DOWNLOADED even when a file was returned. A null result sends nothing more here;
            // an IOException has already sent ERROR.
            if (cancelled) {
                this.broadcastCancelled(fromUri, intent);
            } else if (savedFile != null) {
                // Broadcast the filename and original URI
                this.broadcastMessage("com.mivorio.dev455392.app946063.FileDownloader.broadcast.DOWNLOADED", fromUri, savedFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Handles a cancel request right away, then queues the intent as usual.
     *
     * @param intent  The intent for the action
     * @param flags   Additional data about this request
     * @param startId A unique integer representing this specific request
     * @return an integer indicating the desired behavior if this service is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev455392.app946063.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev455392.app946063.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev455392.app946063.extra.TIMESTAMP", 0);
                    // A timestamp of 0 on either side skips the age check; otherwise the cancel
                    // must be no older than the request, e.g. a cancel at 1500 against a request
                    // at 1000 matches, one at 900 does not.
                    boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel without FROM_URI stops whatever is running; one with a URI must
                    // equal the current request's URI and pass the timestamp check, and an empty
                    // URI matches nothing.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                        cancelled = true;
                        if (downloadCallback != null) {
                            downloadCallback.cancelled = true;
                        }
                        // The broadcast carries the running request's URI, which overrides any
                        // FROM_URI copied from the cancel intent's extras.
                        this.broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastProgress(String fromUri, long writtenBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev455392.app946063.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // TOTAL_BYTES is whatever setTotalBytes last stored, 0 if it was never called.
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.PROGRESS_BYTES", writtenBytes);
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastMessage(String action, String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev455392.app946063.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
