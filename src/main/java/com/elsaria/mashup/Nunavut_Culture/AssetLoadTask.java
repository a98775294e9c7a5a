/*
 * Opens a retriever on the asset's byte range in doInBackground, builds the item from it, and
 * reports the outcome to the events object with empty stream metadata either way.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's own metadata; a track that can't be read fails with an empty item. */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {

    private final AudioUtilities.MetadataTaskEvents events;

    public AssetLoadTask(AudioUtilities.MetadataTaskEvents events) {
        this.events = events;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor descriptor = descriptors[0];
            // The offset and length matter because a bundled asset can sit inside the package file
            // at a start offset rather than at 0.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readItem(retriever, "");
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both paths, so the retriever and the descriptor are freed even after a
            // failure; errors while closing are dropped.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        if (item != null) {
            events.onSuccess(item, StreamMetadata.empty());
        } else {
            events.onFailure(AudioItem.empty(), StreamMetadata.empty());
        }
    }
}
