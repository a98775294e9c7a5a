package com.elsaria.mashup.Nunavut_Culture;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Looks up what a track tells of itself in the background, for the track info dialog. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {

    /** The track as its own metadata describes it: title, then artist, album and year. */
    static AudioItem readItem(MediaMetadataRetriever retriever, String fileName) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.fileName = fileName;
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.title = title != null ? title : "";
        StringBuilder description = new StringBuilder();
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR}) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                description.append(description.length() > 0 ? "\n" : "").append(value);
            }
        }
        builder.description = description.toString();
        return builder.build();
    }
}
