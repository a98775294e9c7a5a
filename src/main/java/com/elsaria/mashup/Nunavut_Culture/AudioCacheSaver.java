/*
 * Runs as a foreground service while it writes, because onCreate posts the notification before any
 * request is handled. For each request it looks the file name up in AudioCacheService's registry,
 * serializes that map with AudioCacheMap.write into the private file of the same name, and
 * broadcasts the outcome with the request's extras.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the map that AudioCacheService registered under a file name into that file: SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.elsaria.mashup.Nunavut_Culture.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, so it shows the cache's notification while it works. */
    static void startForeground(android.app.Service service) {
        // The notification id and the audio_cache channel are shared with AudioCacheUpdater, which
        // calls this too.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name, and nothing is written then.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
