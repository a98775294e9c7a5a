/*
 * Downloads files on an IntentService worker thread, one request at a time, and reports each stage
 * through local broadcasts. Each stage broadcast carries all extras of the request. onHandleIntent
 * reads the request extras and calls downloadFile, which resolves the target file and holds a WiFi
 * lock. It then broadcasts DOWNLOADING and runs FileFetcher.download with a DownloadCallback that
 * sends PROGRESS broadcasts. onHandleIntent then sends DOWNLOADED, CANCELLED or ERROR. Cancel
 * requests are handled in onStartCommand on the main thread, matched against the volatile fromUri
 * and timestamp fields the worker publishes. They are passed on through the cancelled flags read
 * by the worker.
 */
package com.elsaria.mashup.Nunavut_Culture;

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
     * Set by a matching cancel or by onDestroy and never cleared within one service instance; it
     * is read by the worker after the download returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled by the worker; onStartCommand compares cancel requests
     * against it.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current request, where 0 means none was given; used to ignore cancels older
     * than it.
     */
    private volatile long timestamp;
    /**
     * Callback of the latest download; setting its cancelled flag is how a running transfer learns
     * of a cancel.
     */
    DownloadCallback callback;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.elsaria.mashup.Nunavut_Culture.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.elsaria.mashup.Nunavut_Culture.extra.TIMESTAMP", 0);
                    // A cancel request older than the current download does not apply to it
                    boolean notStale = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null FROM_URI cancels whatever is running. Otherwise the URI must be
                    // non-empty, equal the current one and not be stale. For example, if the
                    // current timestamp is 1000, a cancel stamped 900 is ignored, while one
                    // stamped 0 or 1000 applies.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notStale)) {
                        cancelled = true;
                        if (callback != null) {
                            callback.cancelled = true;
                        }
                        // Reports the current download's URI rather than the request's, so a
                        // cancel without a URI still names what was cancelled.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents still go on to the queue, so the service stops only after the work
        // queued before them; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests reach this queue too and have no work to do here.
        if ("com.elsaria.mashup.Nunavut_Culture.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Published before downloading so that cancels arriving meanwhile can be matched.
        fromUri = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.elsaria.mashup.Nunavut_Culture.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.ACCEPT_HEADER");
        ArrayList<String> unAcceptableMimeTypes = intent.getStringArrayListExtra("com.elsaria.mashup.Nunavut_Culture.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unAcceptableMimeTypes, overwrite, intent);
            // Checked after the fetch returns, so a cancelled download never sends DOWNLOADED even
            // if a file was written.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // A null file means an IOException occurred, and downloadFile has already broadcast it
            // as ERROR.
            if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Sent when FROM_URI or TO_PATH is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Request extras are copied first, so receivers can match the result to their request;
     * FROM_URI and TO_PATH are then overwritten with the resolved values.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", fromUri);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", fromUri);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If toPath is a directory, a file name is guessed from the URL; for example, directory
     * /sdcard/dl and a URL ending in photo.jpg give /sdcard/dl/photo.jpg. When overwrite is false
     * and the target exists, it is returned without fetching or sending a DOWNLOADING broadcast.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unAcceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (uri != null && toPath != null) {
            File downloadToFile = new File(toPath);
            if (downloadToFile.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                downloadToFile = new File(downloadToFile, filename);
            }
            if (overwrite || !downloadToFile.exists()) {
                WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full-mode lock keeps WiFi active during the transfer; because it is not
                // reference-counted, a single release frees it.
                WifiManager.WifiLock wifiLock = wifiService.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String localFileName = downloadToFile.getAbsolutePath();
                    String toPath2 = localFileName;
                    Intent intent = new Intent();
                    intent.setAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", uri);
                    intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH", toPath2);
                    localBroadcastManager.sendBroadcast(intent);
                    // A fresh callback is created for each download, holding a copy of the request
                    // so progress broadcasts carry its extras.
                    callback = new DownloadCallback(uri, new Intent(originalIntent));
                    FileFetcher.download(uri, downloadToFile, acceptHeader, unAcceptableMimeTypes, callback);
                    // Reached only when download returns without an IOException.
                    result = downloadToFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(uri, e.getMessage(), originalIntent);
                } finally {
                    // Runs on success and failure alike; isHeld avoids releasing a lock that was
                    // never acquired.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // The existing file counts as the result, and DOWNLOADED is still broadcast for
                // it.
                result = downloadToFile;
            }
        }
        return result;
    }

    /**
     * Listener given to FileFetcher: it receives the total size, chooses the buffer size,
     * broadcasts progress and reports whether the download was cancelled.
     */
    private final class DownloadCallback implements FileFetcher.DownloadListener {

        private String fromUri;
        /**
         * Written from the main thread by onStartCommand or onDestroy and read during the
         * transfer.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        DownloadCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a 2 MiB floor. For example, 100,000,000 bytes give
            // 5,000,000, while 10,000,000 bytes give 500,000 and so get 2,097,152. Before
            // setTotalBytes is called, the total is 0 and the floor applies.
            return Math.max((int) (totalBytes * .05d), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // No progress is broadcast once cancelled; the flag itself is returned to the fetcher.
            if (!cancelled) {

                String uri = fromUri;
                // Fields are read into locals once, so the broadcast uses one consistent set of
                // values.
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent intent = new Intent();
                intent.setAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", uri);
                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
