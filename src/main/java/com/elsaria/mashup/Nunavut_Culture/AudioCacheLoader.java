/*
 * Runs on the IntentService worker thread, one request at a time. It looks up the named file in
 * the app's private files directory, parses it with AudioCacheMap.read and hands the map to
 * AudioCacheService's registry. The outcome goes out as a local broadcast whose action is the
 * prefix plus the result word.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's into a map, registers it with AudioCacheService under the file's
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.elsaria.mashup.Nunavut_Culture.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elsaria.mashup.Nunavut_Culture.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        // A missing file is reported without touching the registry.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver tell which request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
