/*
 * Every setter creates its entry on demand through entry(), so setters never fail on an unknown
 * id, while getters fall back to CacheItem.empty() and never return null. setStatus turns download
 * statuses into stored states and tells itemListener. merge folds another map in and deletes
 * superseded files through listener. write and read turn the whole map into one JSON object and
 * back.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by id, with where their files are kept; read and written as JSON by
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    /**
     * Told of each file that merge tries to delete, with the result of File.delete.
     */
    public interface MapListener {
        void onFileDeleted(String id, String path, boolean result);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    MapListener listener;
    /**
     * Hears every setStatus call, after the entry has changed.
     */
    StatusListener itemListener;
    /**
     * Concurrent because the map is used both by the cache services' worker threads and by the
     * main thread; a ConcurrentHashMap refuses null ids, which is why the getters check for null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Get-or-create; the new entry is stored before it is returned, so setters always write into
     * the map.
     */
    private CacheItem entry(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem(id);
            items.put(id, item);
        }
        return item;
    }

    public CacheItem getItem(String id) {
        CacheItem item = id != null ? items.get(id) : null;
        // Unknown or null ids read as CacheItem.empty(), so callers need no null checks.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasEntry(String id) {
        return id != null && items.containsKey(id);
    }

    public CacheItem.State getState(String id) {
        return getItem(id).state;
    }

    public boolean isComplete(String id) {
        CacheItem item = getItem(id);
        // A bundled entry counts as complete whatever its state.
        return item.bundled || item.state == CacheItem.State.DOWNLOADED;
    }

    public String getFilePath(String id) {
        return getItem(id).path;
    }

    public void setPath(String id, String path) {
        entry(id).path = path;
    }

    public void setMerged(String id, boolean merged) {
        entry(id).merged = merged;
    }

    public void setBundled(String id, boolean bundled) {
        entry(id).bundled = bundled;
    }

    public void setState(String id, CacheItem.State state) {
        entry(id).state = state;
    }

    public void updateProgress(String id, int progress) {
        entry(id).progress = progress;
    }

    /**
     * READY keeps a file that the cache has merged and otherwise, like CANCELLED and ERROR, leaves
     * the entry with no file; the listener hears of each change.
     */
    public void setStatus(String id, CacheItem.Status status) {
        // Worked through: DOWNLOADED sets state DOWNLOADED and progress 100; READY on a merged
        // entry gives DOWNLOADED with progress unchanged; READY on an unmerged entry, or any other
        // status, gives NONE, bundled false and progress 0.
        CacheItem item = entry(id);
        switch (status) {
            case QUEUED:
                item.state = CacheItem.State.QUEUED;
                break;
            case DOWNLOADING:
                item.state = CacheItem.State.DOWNLOADING;
                break;
            case DOWNLOADED:
                item.state = CacheItem.State.DOWNLOADED;
                item.progress = 100;
                break;
            case READY:
                if (item.merged) {
                    item.state = CacheItem.State.DOWNLOADED;
                    break;
                }
            // An unmerged READY reaches here through the missing break above.
            default:
                item.state = CacheItem.State.NONE;
                item.bundled = false;
                item.progress = 0;
                break;
        }
        if (itemListener != null) {
            itemListener.onStatusChanged(id, status);
        }
    }

    public String getDirectory() {
        // Needs the Application to have run onCreate, since getInstance is null before that.
        AndromoApplication app = AndromoApplication.getInstance();
        File base = app.getExternalFilesDir(null);
        // External app storage when available, else internal files; both paths end in audio_cache.
        return new File(base != null ? base : app.getFilesDir(), "audio_cache").getPath();
    }

    /** A file in the cache directory named after the address, unique among the entries. */
    public String createTempPath(String id) {
        // For example, two ids ending in /a/song.mp3 and /b/song.mp3 share the guessed name but
        // differ in their hash prefix.
        String name = URLUtil.guessFileName(id, null, null);
        return new File(getDirectory(), Integer.toHexString(id.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes in the other map's entries. Where both hold a complete file for one id, the other's
     * file is kept and this map's copy is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String id = entry.getKey();
            CacheItem mine = items.get(id);
            // Trace: this map has id X complete and the other has X queued, so this entry is kept
            // and the loop moves on.
            if (mine != null && isComplete(id) && !other.isComplete(id)) {
                continue;
            }
            // Both complete at different paths: this map's file is deleted and the other's entry
            // replaces it; with equal paths nothing is deleted.
            if (mine != null && isComplete(id) && !mine.path.equals(entry.getValue().path)) {
                boolean deleted = new File(mine.path).delete();
                if (listener != null) {
                    listener.onFileDeleted(id, mine.path, deleted);
                }
            }
            // The other map's CacheItem object itself goes in, so the two maps then share it.
            items.put(id, entry.getValue());
        }
    }

    void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (CacheItem item : items.values()) {
                // Each entry becomes one member keyed by the item's fileName, holding the state by
                // name, path, bundled, merged and progress.
                json.put(item.fileName, new JSONObject().put("state", item.state.name()).put("path", item.path)
                        .put("bundled", item.bundled).put("merged", item.merged).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON failures are rethrown as IOException so callers catch one type.
            throw new IOException(e);
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads to the end of the stream in 8 KB steps; the stream is left for the caller to
        // close.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A map read from disk has no listeners until one is set.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject values = json.getJSONObject(id);
                CacheItem item = map.entry(id);
                // An unknown state name throws IllegalArgumentException and a missing field throws
                // JSONException; both become IOException below.
                item.state = CacheItem.State.valueOf(values.getString("state"));
                item.path = values.getString("path");
                item.bundled = values.getBoolean("bundled");
                item.merged = values.getBoolean("merged");
                item.progress = values.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
