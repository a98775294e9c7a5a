/*
 * An immutable track record, built from a Builder and passed between components as a Parcelable.
 * The type and the shape of the file name decide how a track is handled: remote, asset or
 * downloadable. isSame compares addresses loosely, while equals compares the record's fields.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A file name that is an http(s) URL is remote; any other name is an
 * asset in the playlist's folder.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field at the Builder defaults: empty strings and FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    final String fileName;
    final String title;
    final String description;
    final String album;
    final String year;
    final String originalTitle;
    final Type type;

    AudioItem(Builder builder) {
        fileName = builder.fileName;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        year = builder.year;
        originalTitle = builder.originalTitle;
        type = builder.type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return fileName != null && (fileName.startsWith("http://") || fileName.startsWith("https://"));
    }

    /**
     * A zero-length name counts as neither remote nor asset.
     */
    public boolean isAsset() {
        return fileName != null && fileName.length() > 0 && !isRemote();
    }

    /**
     * Live streams are remote but excluded, so only finite remote files qualify.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** The name without a query or fragment, so two addresses of one file compare equal. */
    public static String normalizeFileName(String fileName) {
        int end = fileName.length();
        int query = fileName.indexOf('?');
        int fragment = fileName.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return fileName.substring(0, end);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.fileName != null && b.fileName != null
                && normalizeFileName(a.fileName).equalsIgnoreCase(normalizeFileName(b.fileName));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // album, year and originalTitle are left out of equality.
        return EqualityHelper.areEqual(fileName, item.fileName) && EqualityHelper.areEqual(title, item.title)
                && EqualityHelper.areEqual(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Uses only fileName, which equals also compares, so equal items always share a hash.
        return fileName != null ? fileName.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order field for field.
        out.writeString(fileName);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(year);
        out.writeString(originalTitle);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.fileName = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            builder.originalTitle = in.readString();
            // valueOf throws on a name that isn't a Type constant.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * With these defaults, an item built without changes has no null fields.
         */
        String fileName = "";
        String title = "";
        String description = "";
        String album = "";
        String year = "";
        String originalTitle = "";
        Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
