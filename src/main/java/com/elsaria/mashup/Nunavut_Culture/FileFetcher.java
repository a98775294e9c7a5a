/*
 * Downloads one address to a local file. It sends an optional Accept header and rejects error
 * codes and unwanted content types before any file is opened. It then copies the body through a
 * buffer whose size the listener picks. The listener learns the total length first, then a running
 * byte count, and can stop the copy at each report. The connection is disconnected in every case,
 * including when an error is thrown.
 */
package com.elsaria.mashup.Nunavut_Culture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file with HTTP GET, telling a listener of the progress. */
public final class FileFetcher {

    public interface DownloadListener {
        int getBufferSize();

        /** Called after each buffer-full and at the end; true stops the download. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Fails on an HTTP error and on a reply of one of the unacceptable MIME types. A stopped
     * download leaves no file behind.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Codes of 400 and above throw here, before the output file is created.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped and case is folded, so "Text/HTML;
                // charset=UTF-8" is matched as "text/html".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + ": " + uri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long done = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int filled = 0;
                int count;
                // Bytes are written only when the buffer is full. With a buffer of 4 and a 10-byte
                // body, the reports are 4 and 8 in the loop, then 10 after it.
                while (!stopped && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += count;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        done += filled;
                        filled = 0;
                        stopped = listener.reportProgress(done);
                    }
                }
                // The tail, possibly empty, is written and reported once more; a true answer here
                // still leads to the file being deleted below, even though every byte arrived.
                if (!stopped) {
                    out.write(buffer, 0, filled);
                    done += filled;
                    stopped = listener.reportProgress(done);
                }
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
