/*
 * Keeps an in-memory map of audio cache items for one current cache file and drives separate
 * loader, saver, downloader and updater components by starting them with intents and reacting to
 * their local broadcasts. Requests arrive as start-command actions or through the
 * AudioCacheController methods. Four inner receivers are registered in onCreate and unregistered
 * in onDestroy, and they turn replies into map updates and outgoing AudioCache broadcasts. A
 * static registry keyed by filename holds maps between a request and its reply. loadingFilename,
 * savingFilename and pendingFilename keep a load of a file from starting while that file is being
 * saved. Each item status change stamps lastChangeTime, and when the active download count falls
 * to zero the service saves any pending changes and leaves the foreground.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements
        AudioCacheController {

    // FIELDS
    String currentFilename = "";
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped by itemListener and by loader replies that bring in new content. It is compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save the saver confirmed, not the time the confirmation
     * arrived.
     */
    private long lastSaveTime;
    /**
     * Set when a save is started and copied into lastSaveTime on SAVED. For example, a save starts
     * at 1000, a status change comes at 1500 and SAVED arrives at 2000: lastSaveTime becomes 1000,
     * and because 1500 > 1000 the change made during the save still counts as pending.
     */
    private long saveStartTime;
    /**
     * Non-empty while a save of this file waits for the saver's reply. It blocks a second save of
     * the same file and defers loads of that file.
     */
    private String savingFilename;
    /**
     * Non-empty while the loader works on this file. Loader replies for any other name are
     * ignored, apart from merge-and-delete replies.
     */
    private String loadingFilename;
    private String pendingFilename; // filename for a loading request blocked
    // by a save request

    private StatusListener externalListener;
    /**
     * Counts downloads started by download() minus finished, cancelled or failed ones. It is
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Ids handed to the downloader whose outcome has not yet arrived. It is created lazily and
     * reset to null when it empties, so null means there is no pending download.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it is shared by every instance of the service in the process. Maps are parked
     * here by filename before a helper is started and are looked up again when its reply arrives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null filename is ignored. A null map removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(final String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // The registry is created on the first put. Until then, getCacheMap returns null for every
        // name.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Receives the outcome of file deletions that the map performs itself. Success is reported as
     * DELETED with the id and path, and failure as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public void onFileDeleted(String id, String path, boolean result) {
            if (result) {
                broadcastDeleted(id, path);
            }
            else {
                broadcastErrorMessage(id, getString(
                        R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * Initial map for the service. onCreate keeps it and attaches itemListener, unless it is null
     * or the shared emptyMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status change on the map attached to this listener marks the map as changed, so the
     * next saveIfChanged writes it. The change is rebroadcast as STATUS_CHANGE with the status
     * enum name and the item id.
     */
    private StatusListener itemListener = new StatusListener() {

        @Override
        public void onStatusChanged(String id, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast
                    .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast
                    .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.STATUS", newStatus.name());
            broadcast
                    .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILE", id);
            broadcastManager.sendBroadcast(broadcast);

            if (externalListener != null) {
                externalListener.onStatusChanged(id, newStatus);
            }
        }

    };

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" + id in the
     * "AudioCacheService" preferences. An empty id, or an id that was never marked, gives false.
     */
    static boolean isNotFound(Context context, String id) {
        if (id.length() <= 0) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + id, false);
        }
        return false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isNotFound sees the flag right away.
     */
    private static void markNotFound(Context context, String id) {
        if (id == null || id.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + id, true);
                editor.apply();
            }
        }
    }

    // PRIVATE METHODS
    private void saveIfChanged() {
        // Starts a save of the current file only when a status change is newer than the last
        // confirmed save. It is called when the download count drains to zero and from onDestroy.
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Changes count as pending while the last status change is newer than the last confirmed save.
     * lastSaveTime is set only when the saver reports SAVED, to the time that save started.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ignores an empty filename, a null map, and a save of the file already being saved; that last
     * request is dropped, not queued. A save for a different file replaces savingFilename, so
     * replies for the earlier file no longer match it.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The intent carries only the filename, so the map is registered under that name before
        // the saver is started.
        putCacheMap(filename, map);

        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME", filename);
        savingFilename = filename;
        // saveStartTime is taken before the saver starts, so any change that comes while the save
        // runs is newer than the time that SAVED later records.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service through ContextCompat, which uses startForegroundService
        // on Android O and later and startService on older versions.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the foreground notification in download() and for progress
        // updates, so every download shares one ongoing, alert-once notification on the
        // "audio_cache" channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache").setContentTitle(
                    getString(R.string.status_downloading)).setCategory(
                    Notification.CATEGORY_SERVICE).setSmallIcon(
                    android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(
                    true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(final String id) {
        // ArraySet keeps each id once, so adding an id again from the DOWNLOADING broadcast after
        // download() does not duplicate it.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    // Broadcasting
    final void broadcastCancelled(final String file) {
        // Sent when the loader or saver reports that it cancelled the file this service was
        // waiting on.
        Intent intent = new Intent();
        intent.setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String file) {
        // Sent after a loaded file has become the current map or has been merged into it.
        Intent intent = new Intent();
        intent.setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String from, final String to) {
        // FROM_URI carries the item id and TO_PATH carries the deleted file's path. It is used by
        // both mapListener and deleteCache.
        Intent intent = new Intent();
        intent.setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", from);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH", to);
        broadcastManager
                .sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from, final String to) {
        // Uses the same FROM_URI and TO_PATH extras as the DOWNLOADING and ALREADY_IN_CACHE
        // broadcasts, so listeners can read all of them the same way.
        Intent intent = new Intent();
        intent
                .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", from);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH", to);
        broadcastManager
                .sendBroadcast(intent);
    }

    final void broadcastError() {
        // Generic error: FILE is empty, so receivers cannot tie it to any item.
        Intent broadcast = new Intent();
        broadcast
                .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast
                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILE", "");
        broadcastManager
                .sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(final String id, final String message) {
        // Error tied to one item, carrying a readable message under ERROR_MESSAGE.
        Intent broadcast = new Intent();
        broadcast
                .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast
                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.ERROR_MESSAGE", message);
        broadcast
                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILE", id);
        broadcastManager
                .sendBroadcast(broadcast);
    }

    final boolean isPendingDownload(final String id) {
        // A null id, or a null set after the last pending download finished, gives false.
        return pendingDownloads != null && id != null
                && pendingDownloads.contains(id);
    }

    // Actions

    final void loadCache(final String filename) {
        // An empty or null name is ignored. onStartCommand can pass one when neither the intent
        // nor currentFilename supplies a name.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A load already in flight for the same file is not started again.
        if (filename.equals(loadingFilename)) {
            return;
        }
        // A load of the file now being saved waits in pendingFilename until the saver replies.
        if (filename.equals(savingFilename)) {
            pendingFilename = filename;
            return;
        }

        // Load the specified cache
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME", filename);
        // Set before the loader starts so that its reply, which echoes FILENAME, matches this
        // load.
        loadingFilename = filename;
        startService(intent);

        // A deferred load that has now been issued is cleared. When the saver's reply triggers
        // this call, savingFilename has already been cleared, so the check above no longer defers
        // it.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    final void setCurrentFile(final String filename, boolean merge) {
        // When no map is registered for the name, an empty map becomes current at once and a load
        // is started; the loader's LOADED reply for this name then calls back here with merge set.
        // When a map is registered, it is adopted and the listeners are moved onto it.
        boolean found = false;

        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The placeholder is registered before loadCache, so the LOADED handler finds a map
            // for the name even if the loader leaves the registry unchanged.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            putCacheMap(filename, cacheMap);

            loadCache(filename);
            found = true;

        } else if (map != null) {
            // Both listeners are moved onto the adopted map so that status changes and deletion
            // results keep reaching this service.
            map.listener = mapListener;
            map.itemListener = itemListener;
            // With merge set, map.merge is called with the previous current map before the switch,
            // so its entries are combined into the adopted map. A map is never merged with itself.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
            found = true;
        }

        if (found) {
            currentFilename = filename;
        }
    }

    /**
     * Saves the current map under whatever name is given, not necessarily under currentFilename.
     */
    final void saveCache(String file) {
        startSave(file, cacheMap);
    }

    // CLASSES
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles LOADED, CANCELLED, FILE_NOT_FOUND and ERROR from the loader. Replies
            // carrying MERGE_AND_DELETE are processed without regard to loadingFilename.
            String action = intent.getAction();

            if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean notify = false;
                // Merge-and-delete: the loaded file's registered map absorbs the current map and
                // becomes current under currentFilename. The loaded file is then deleted, flagged
                // as not found and removed from the registry.
                if (intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.MERGE_AND_DELETE",
                        false)) {
                    // Only a file other than the current one is folded in, so the current cache
                    // file is never deleted on this path.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {

                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.listener = mapListener;
                            map.itemListener = itemListener;
                            if (map != cacheMap && cacheMap != null) {
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            // The combined map now stands under the current name, so later lookups
                            // of currentFilename return it and not the older map.
                            putCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is expected to be.
                            File oldFile = getFileStreamPath(filename);
                            String path = oldFile.getAbsolutePath();

                            if (oldFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {

                                            @Override
                                            public void onResult(boolean result) {
                                                // The merged file is no longer needed
                                            }
                                        });
                                deleteTask.execute(path);
                            }

                            // Flagging the merged file makes isNotFound report it as gone from now
                            // on.
                            AudioCacheService.markNotFound(AudioCacheService.this,
                                    filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            notify = true;
                        }
                    }

                    if (notify) {
                        // The merge stamps a change, so the next saveIfChanged writes the combined
                        // map under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                } else if (filename.equals(currentFilename)) {
                    // The loaded map for the current file is adopted, merging in any items
                    // gathered in the placeholder while the load ran.
                    setCurrentFile(filename, true);

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // Stamped as a change, so loaded content counts as unsaved until a later save
                    // of the current file is confirmed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    // Another file's map is now registered, where setCurrentFile finds it.
                    loadingFilename = "";
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");

                // Only a cancellation of the load this service is waiting on is reported and
                // clears the in-flight name.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");

                // For a merge-and-delete request the missing file is only flagged as not found. No
                // error is broadcast, and any in-flight load is left as it was.
                if (intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.MERGE_AND_DELETE",
                        false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored. Other errors are reported only
                // when they match the in-flight load.
                if (!intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.MERGE_AND_DELETE",
                        false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles SAVED, CANCELLED and ERROR from the saver. Replies for a name other than
            // savingFilename are ignored.
            if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Records when the confirmed save started, not when it finished, so changes
                    // made during the save stay pending (see saveStartTime).
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast
                            .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // savingFilename must be cleared before the deferred load is issued; otherwise
                    // loadCache would see the same name still being saved and defer it again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so its changes still count as
                // pending for the next saveIfChanged.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
                // A failed save leaves lastSaveTime unchanged as well. The generic error is
                // broadcast and any deferred load is released.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles replies from AudioCacheUpdater, which records downloads for cache files
            // other than the current one. Replies carry the item id under KEY.
            final String action = intent.getAction();

            if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.KEY");
                if (from == null || from.length() <= 0) {
                    return;
                }

                String path = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.PATH");

                // The autoplay PendingIntent is fired when the reply asks for it. If its creator
                // has cancelled it, send throws CanceledException, which is swallowed.
                if (intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent = intent
                            .getParcelableExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // No action necessary
                        }
                    }
                }

                // Only an id still pending lowers the download count. A reply for an id already
                // cleared by FileDownloaderReceiver only rebroadcasts DOWNLOADED.
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from, path);

                    // When this was the last active download, pending changes are saved and
                    // stopForeground(true) removes the shared download notification.
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {
                    broadcastDownloaded(from, path);
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {

                String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.KEY");
                if (from == null || from.length() <= 0) {
                    return;
                }

                // A cancelled update only clears the bookkeeping; no CANCELLED broadcast is sent
                // here.
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.KEY");
                if (from == null || from.length() <= 0) {
                    return;
                }

                // A failed update likewise only clears the bookkeeping; no ERROR broadcast is sent
                // here.
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();
            // download() stamped currentFilename into this extra when the download started, so
            // isCurrent is false if the current file changed since then or if the extra is
            // missing.
            String filename = intent.getStringExtra(
                    "com.elsaria.mashup.Nunavut_Culture.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename
                    .equals(currentFilename));

            // The action checks are separate ifs and each one compares a different action, so at
            // most one of them matches. A reply is handled if it belongs to the current file or if
            // the current map already has the id.
            if ("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(from)) {
                        final String path = intent
                                .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH");

                        cacheMap.setStatus(from,
                                CacheItem.Status.DOWNLOADING);
                        // Downloads the downloader reports on its own are also tracked as pending.
                        // addPendingDownload does not raise activeDownloadCount, though.
                        addPendingDownload(from);

                        Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast
                                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", from);
                        broadcast.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH", path);
                        broadcastManager
                                .sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                final String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }

                if (isCurrent || cacheMap.hasEntry(from)) {
                    final String path = intent
                            .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH");

                    // The item is marked merged and then DOWNLOADED. The status change goes
                    // through itemListener, which stamps lastChangeTime and broadcasts
                    // STATUS_CHANGE.
                    cacheMap.setMerged(from, true);
                    cacheMap.setStatus(from,
                            CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent
                                .getParcelableExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // No action necessary
                            }
                        }
                    }

                    // Remove downloads from the pending list and update the
                    // total download count
                    boolean found = false;
                    // A reply for the current file lowers the count even if the id is no longer
                    // pending. For example, with one download active and isCurrent true, the count
                    // goes from 1 to 0, the map is saved and the notification is removed.
                    boolean active = isCurrent || isPendingDownload(from);
                    if (active) {
                        found = active;
                    }
                    // The id leaves the pending set whether or not it was counted, so a later
                    // updater reply for it takes the non-pending branch.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from, path);

                    // Decrement the total active download count, but only for
                    // active/pending downloads
                    if (found) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is handed to AudioCacheUpdater to record it
                // there. When the current map also has the id, both blocks run, and the updater's
                // SAVED reply then only rebroadcasts DOWNLOADED.
                if (!isCurrent) {

                    final String path = intent
                            .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH");
                    // The updater needs the owning filename, the id and the saved path; without
                    // all three, nothing is forwarded.
                    if (filename == null || filename.length() <= 0 ||
                            from == null || from.length() <= 0 ||
                            path == null || path.length() <= 0) {
                        return;
                    }

                    // Perform additional processing via a different service
                    Intent service = new Intent(
                            "com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // All original extras are copied first, so the three puts below override any
                    // extras with the same names.
                    service.putExtras(intent.getExtras());
                    service.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUDIO_CACHE_FILENAME", filename);
                    service.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.KEY", from);
                    service.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.PATH", path);
                    ContextCompat
                            .startForegroundService(AudioCacheService.this, service);
                }
            }

            if ("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }

                // Progress updates the shared foreground notification and not the map, so no
                // status broadcast is sent.
                if (isCurrent || cacheMap.hasEntry(from)) {
                    long downloaded = intent.getLongExtra(
                            "com.elsaria.mashup.Nunavut_Culture.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.elsaria.mashup.Nunavut_Culture.extra.TOTAL_BYTES", 0);
                    String path = intent
                            .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH");
                    // Only the last path segment is shown. For example, "/x/y/song.mp3" shows
                    // "song.mp3". A path with no '/' falls back to '\\', and a path with neither
                    // separator is shown whole.
                    String filePart = "";
                    if (path != null) {
                        filePart = path;
                        int index = filePart.lastIndexOf('/');
                        if (index < 0) {
                            index = filePart.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filePart = filePart.substring(index + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart).setProgress(
                                    (int) total, (int) downloaded, false).build();
                    // Using the same id as startForeground replaces the foreground notification,
                    // so no second notification appears.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            }

            if ("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {

                String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }

                if (isCurrent || cacheMap.hasEntry(from)) {
                    // The CANCELLED status reaches listeners through itemListener, and the count
                    // bookkeeping below matches the DOWNLOADED case.
                    cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                    boolean found = false;
                    boolean active = isCurrent || isPendingDownload(from);
                    if (active) {
                        found = active;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the total active download count, but only for
                    // active/pending downloads
                    if (found) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.ERROR"
                    .equals(action)) {

                String from = intent
                        .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
                if (from == null || from.length() <= 0) {
                    return;
                }

                if (isCurrent || cacheMap.hasEntry(from)) {
                    // The item is marked ERROR before reporting, so its STATUS_CHANGE broadcast
                    // goes out ahead of the ERROR broadcast.
                    cacheMap.setStatus(from, CacheItem.Status.ERROR);

                    String message = intent
                            .getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // A non-empty message is sent under ERROR_MESSAGE with the id as FILE. An
                        // empty or missing message falls back to the generic error with an empty
                        // FILE.
                        broadcast
                                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILE", from);
                        broadcast
                                .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.ERROR_MESSAGE", message);
                        broadcastManager
                                .sendBroadcast(broadcast);

                    } else {
                        broadcastError();
                    }

                    // Same count bookkeeping as for DOWNLOADED and CANCELLED, so a failed download
                    // also releases the foreground state once none remain active.
                    boolean found = false;
                    boolean active = isCurrent || isPendingDownload(from);
                    if (active) {
                        found = active;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Decrement the total active download count, but only for
                    // active/pending downloads
                    if (found) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // SERVICE
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a LocalBinder that wraps this instance and use the
        // AudioCacheController methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The "audio_cache" id must match the one
        // used by getNotificationBuilder, and the channel is silent, has no badge and is hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The shared emptyMap is replaced with a map of this service's own before the listener is
        // attached, so status changes are never recorded on emptyMap.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        // Each receiver is created and registered only once per instance. The null checks also
        // pair with onDestroy, which nulls each one after unregistering it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Any stale save name is cleared, so saves are not blocked by a request whose
                // reply this instance will never receive.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, a stale load name is cleared so that the first loadCache is not
                // dropped as a duplicate.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the saveIfChanged call below start even if a save was
            // in flight. The saver receiver is already unregistered, so this instance will not
            // hear that save's reply.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if necessary
        saveIfChanged();

        // Detach the listeners from the cache map
        if (cacheMap != null) {
            // The listeners are detached so that later changes to a map still held in the static
            // registry no longer call into this destroyed service.
            cacheMap.itemListener = null;
            cacheMap.listener = null;
        }
        // With cacheMap null, every controller method below returns its default value or does
        // nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command is expected to carry an action. Unrecognized actions fall through to the
        // return.
        String action = intent.getAction();

        if (action.equals("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.START")) {
            // Nothing to do

        } else if (action.equals("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra, the current file is saved. If there is no current file
            // either, the empty name makes startSave return without doing anything.
            String filename = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only while a status change is newer than
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.LOAD_CACHE")) {
            // Without a FILENAME extra, the current file is loaded again.
            String filename = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);

        } else if (action.equals("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.SET_ITEM")) {
            // Nothing to do

        } else if (action.equals("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.DOWNLOAD")) {
            // Perform the download
            String id = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back to the caller of startService. Outcomes
            // arrive only as broadcasts.
            download(id, overwrite, autoplay, playIntent);

        } else if (action.equals("com.elsaria.mashup.Nunavut_Culture.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI");
            deleteCache(file);

        }

        // The service is not restarted with a null intent after the process is killed. Only new
        // start commands bring it back.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    public void updateStatus(final String id, final CacheItem.Status status) {
        // All three forwarding methods do nothing once onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setStatus(id, status);
        }
    }

    public void setState(final String id, final CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(id, state);
        }
    }

    public void updateProgress(final String id, final int progress) {
        if (cacheMap != null) {
            cacheMap.updateProgress(id, progress);
        }
    }

    @Override
    public boolean download(final String id, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A download already pending is reported as started, and no second request is sent.
        if (isPendingDownload(id)) {
            return true;
        }

        // Returns false when the service has been destroyed or the id is empty.
        if (cacheMap == null || id == null || id.length() <= 0) {
            return false;
        }

        // Without overwrite, a complete item whose file still exists is marked READY and announced
        // as ALREADY_IN_CACHE. If the file is missing, the item is downloaded again.
        if (!overwrite) {
            if (cacheMap.isComplete(id)) {
                String path = cacheMap.getFilePath(id);
                if (new File(path).exists()) {
                    cacheMap.setStatus(id, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent
                            .setAction("com.elsaria.mashup.Nunavut_Culture.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent
                            .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", id);
                    intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(
                            intent);
                    return true;
                }
            }
        }

        // Offline, false is returned before any status, count or notification change.
        if (ConnectivityChecker.isConnected()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("").build();
            // The count goes up only for a download that is started, since only the downloader's
            // broadcasts bring it back down.
            activeDownloadCount++;
            // Every started download brings the service to the foreground under the shared
            // download notification id, and stopForeground is only called once the active count
            // drops to zero.
            startForeground(R.id.audio_download_notification, notification);

            // The item is queued and given a temporary path before the downloader starts. The
            // directory is created first, and mkdirs does nothing if it already exists.
            cacheMap.setStatus(id, CacheItem.Status.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            String path = cacheMap.createTempPath(id);
            cacheMap.setPath(id, path);

            Intent intent = new Intent(AudioCacheService.this,
                    FileDownloader.class);
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.FROM_URI", id);
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TO_PATH",
                    cacheMap.getFilePath(id));
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.ACCEPT_HEADER", "audio/*");
            intent
                    .putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY", autoplay);
            // Stamps the current file so that the downloader's replies can be routed by comparing
            // this name with currentFilename.
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.AUTOPLAY_INTENT",
                        playIntent);
            }
            // The downloader always receives OVERWRITE false. The overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.elsaria.mashup.Nunavut_Culture.extra.OVERWRITE", false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra(
                    "com.elsaria.mashup.Nunavut_Culture.extra.UNACCEPTABLE_MIME_TYPES", mimes);

            AudioCacheService.this.startService(intent);
            // The id is marked pending, so a repeated request returns early at the top of this
            // method.
            addPendingDownload(id);
            return true;
        }

        return false;
    }

    @Override
    public boolean downloadDefault(String file) {
        // Downloads without overwrite or autoplay, so an item already cached and present on disk
        // is only marked READY.
        return download(file, false, false, null);
    }

    @Override
    public boolean deleteCache(String file) {
        // Deletion requires a live map, a non-empty id, a network connection and a complete item;
        // otherwise false is returned and nothing changes.
        if (cacheMap == null || file == null || file.length() <= 0 ||
                !ConnectivityChecker.isConnected() ||
                !cacheMap.isComplete(file)) {
            return false;
        }

        final String filename = file;
        final String path = cacheMap.getFilePath(file);
        // A complete item with no stored path counts as deleted, and its state is left unchanged.
        if (path == null || path.length() <= 0) {
            return true;
        }

        File fileObj = new File(path);
        if (fileObj.exists()) {
            // The file is deleted on FileDeleteTask. Only a successful delete resets the item to
            // unmerged and READY and broadcasts DELETED; a failure broadcasts an error naming the
            // path.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cacheMap.setMerged(filename, false);
                        cacheMap.setStatus(filename, CacheItem.Status.READY);
                        broadcastDeleted(filename, path);

                    } else {
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);

        } else {
            // If the file is already gone, the item is reset right away and no DELETED broadcast
            // is sent.
            cacheMap.setMerged(file, false);
            cacheMap.setStatus(file, CacheItem.Status.READY);
        }

        return true;
    }

    @Override
    public CacheItem getCacheItem(final String id) {
        // Once onDestroy has cleared the map, the query methods return neutral values: an empty
        // item, false, or an empty path.
        return cacheMap != null ? cacheMap.getItem(id) : CacheItem.empty();
    }

    @Override
    public boolean hasEntry(final String id) {
        return cacheMap != null ? cacheMap.hasEntry(id) : false;
    }

    @Override
    public boolean isComplete(final String id) {
        return cacheMap != null ? cacheMap.isComplete(id) : false;
    }

    @Override
    public String getFilePath(final String id) {
        return cacheMap != null ? cacheMap.getFilePath(id) : "";
    }

    @Override
    public void setMerged(final String id, final boolean merged) {
        if (cacheMap != null) {
            cacheMap.setMerged(id, merged);
        }
    }

    public void setBundled(final String id, final boolean bundled) {
        if (cacheMap != null) {
            cacheMap.setBundled(id, bundled);
        }
    }
}
