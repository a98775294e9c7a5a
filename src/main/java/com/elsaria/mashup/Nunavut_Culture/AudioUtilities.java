package com.elsaria.mashup.Nunavut_Culture;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public final class AudioUtilities {

    private AudioUtilities() {
    }

    /** currentHtml names a stream whose status page could not be read, or is null. */
    public interface StreamMetadataTaskEvents {
        void onSuccess(AudioItem item, StreamMetadata metadata, String currentHtml);
    }

    /**
     * Both callbacks take an item and metadata, so a failure still tells which track it was.
     */
    public interface MetadataTaskEvents {
        void onSuccess(AudioItem item, StreamMetadata metadata);

        void onFailure(AudioItem item, StreamMetadata metadata);
    }
}
