/*
 * Takes the map for the file name from AudioCacheService's registry, else reads it from disk, else
 * starts an empty one. It then marks the KEY entry downloaded at PATH and rewrites the whole file.
 * A registered map is changed in place, so the running cache sees the change too.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with the
 * cache's file name, KEY and PATH), saves that file and answers SAVED or ERROR with the extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.elsaria.mashup.Nunavut_Culture.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.elsaria.mashup.Nunavut_Culture.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same foreground notification as AudioCacheSaver.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            File file = getFileStreamPath(filename);
            if (map == null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    map = AudioCacheMap.read(in);
                }
            } else if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            // Merged is set so that a later READY status keeps this entry DOWNLOADED instead of
            // resetting it; the DOWNLOADED status then sets progress to 100.
            map.setMerged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
