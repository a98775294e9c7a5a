package com.elsaria.mashup.Nunavut_Culture;

/**
 * What a Shoutcast server's status page (7.html) tells of a live stream: its line holds current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Reads a status line; the song title may itself hold commas. */
    static StreamMetadata parse(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a stream status line: " + line);
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
