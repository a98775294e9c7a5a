package com.elsaria.mashup.Nunavut_Culture;

/**
 * One track in the audio cache, keyed by its address (fileName). Status is what last happened to
 * it; state is where it stands, DOWNLOADED once its file is complete.
 */
public class CacheItem {

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public enum State {NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * empty() always returns this one shared instance.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String fileName;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    volatile State state = State.NONE;
    volatile boolean bundled;
    volatile boolean merged;
    volatile String path = "";
    /**
     * The download progress of the track.
     */
    volatile int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
