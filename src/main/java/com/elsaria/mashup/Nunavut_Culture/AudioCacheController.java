package com.elsaria.mashup.Nunavut_Culture;

import android.app.PendingIntent;

/** What the audio cache offers: downloads of remote tracks and the state of each cached track. */
public interface AudioCacheController {
    boolean download(String id, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    boolean downloadDefault(String id);

    boolean deleteCache(String id);

    CacheItem getCacheItem(String id);

    boolean hasEntry(String id);

    boolean isComplete(String id);

    String getFilePath(String id);

    /**
     * The merged flag decides whether AudioCacheMap.setStatus lets a READY entry keep its file.
     */
    void setMerged(String id, boolean merged);
}
