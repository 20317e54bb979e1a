/*
 * download handles the whole exchange in one blocking call. It opens the connection, checks the
 * HTTP status and content type, copies the body to the part file in buffer-sized chunks and
 * reports each chunk to the callback. At the end it renames the part file onto the target. The
 * done flag is the only success signal for the finally block, which deletes the part file on every
 * other exit and always disconnects an HTTP connection.
 */
package com.mivorio.dev455392.app946063;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URL into a file for FileDownloader, blocking its worker thread. The body goes to a
 * ".part" file beside the target, which takes the target's name only once the whole body is in, so
 * a failed or cancelled download leaves no partial file behind.
 */
final class DownloadManager {

    interface ProgressCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is to stop. */
        boolean reportProgress(long bytesDownloaded);
    }

    private DownloadManager() {
    }

    /**
     * Returns normally when done or stopped by the callback; throws IOException on an error status,
     * a MIME type in unacceptableMimeTypes, or any failure to fetch or write.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        URLConnection connection;
        try {
            // A runtime failure while parsing or opening the URL is rethrown as IOException, so
            // callers handle a single exception type.
            connection = new URL(fromUri).openConnection();
        } catch (RuntimeException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(file.getPath() + ".part");
        boolean done = false;
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int status = http.getResponseCode();
                // Only 2xx is accepted; e.g. 304 or 404 throws with the status, the message and
                // the URL. Connections that are not HTTP skip this check.
                if (status < 200 || status > 299) {
                    throw new IOException("HTTP " + status + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are cut off before comparing; e.g. "text/html;
                // charset=utf-8" is compared as "text/html", ignoring case.
                int parameters = mimeType.indexOf(';');
                mimeType = (parameters >= 0 ? mimeType.substring(0, parameters) : mimeType).trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = connection.getContentLength();
            // getContentLength returns -1 when the size is unknown, and that is reported as 0.
            callback.setTotalBytes(Math.max(totalBytes, 0));
            // The callback's buffer size decides how often progress is reported.
            byte[] buffer = new byte[callback.getBufferSize()];
            long bytesDownloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                while (true) {
                    // Each chunk fills the buffer, or ends with the body.
                    int length = 0;
                    int read = 0;
                    // Reads until the buffer is full or the stream ends, so every report but the
                    // last is one full buffer further on. E.g. a 4096-byte buffer and a 10000-byte
                    // body report 4096, 8192 and 10000. A body of exactly 8192 bytes gets one more
                    // empty chunk that repeats 8192.
                    while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) >= 0) {
                        length += read;
                    }
                    out.write(buffer, 0, length);
                    bytesDownloaded += length;
                    // A true from the callback returns at once. The streams close, done stays
                    // false, so the part file is deleted and the target is left untouched.
                    if (callback.reportProgress(bytesDownloaded)) {
                        return;
                    }
                    // The end of the stream is checked only after the last chunk has been written
                    // and reported, so its bytes are never dropped.
                    if (read < 0) {
                        break;
                    }
                }
            }
            // The rename runs after try-with-resources has closed both streams. If it fails, the
            // target is not written and the finally block deletes the part file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to save " + file.getPath());
            }
            done = true;
        } finally {
            if (!done) {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
