package com.elsaria.mashup.Nunavut_Culture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page. When the page can't be read, the
 * stream's address comes back as the bad page, so it is not asked again.
 */
public class ShoutcastLoadTask extends TrackInfoTask<String> {

    private final AudioUtilities.StreamMetadataTaskEvents events;
    private String streamUrl;
    private StreamMetadata metadata = StreamMetadata.empty();

    public ShoutcastLoadTask(AudioUtilities.StreamMetadataTaskEvents events) {
        this.events = events;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            metadata = StreamMetadata.parse(bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
        } catch (IOException | RuntimeException e) {
            metadata = StreamMetadata.empty();
        }
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.fileName = streamUrl;
        builder.title = streamUrl;
        builder.type = AudioItem.Type.LIVE_STREAM;
        return builder.build();
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        events.onSuccess(item, metadata, metadata == StreamMetadata.empty() ? streamUrl : null);
    }
}
