/*
 * Reads one remote track's tags in the background through the media retriever. On the main thread
 * it reports either the item read or a bare item that carries only the address.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote track's own metadata from its address. */
public class MetadataLoadTask extends TrackInfoTask<String> {

    private final AudioUtilities.MetadataTaskEvents events;
    private String fileName = "";

    public MetadataLoadTask(AudioUtilities.MetadataTaskEvents events) {
        this.events = events;
    }

    @Override
    protected AudioItem doInBackground(String... fileNames) {
        // Kept in a field so onPostExecute can still name the track when reading fails.
        fileName = fileNames[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileName, new HashMap<String, String>());
            return readItem(retriever, fileName);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is guarded so an error while freeing the retriever cannot replace the
            // result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        if (item != null) {
            events.onSuccess(item, StreamMetadata.empty());
        } else {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.fileName = fileName;
            events.onFailure(builder.build(), StreamMetadata.empty());
        }
    }
}
