/*
 * Fetches and parses a stream server's status page off the main thread, then reports the result to
 * a LoadCallback. doInBackground builds the status page URL from the stream URL, reads at most
 * about 64 KB and hands the text to parse. It records the stream URL and an error code in fields.
 * onPostExecute reads those fields afterwards to decide whether to call onError before
 * onTrackInfoLoaded.
 */
package com.mivorio.dev455392.app946063;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's SHOUTcast v1 status page, /7.html at the
 * stream's host and port, whose body is "current listeners,stream status,peak listeners,
 * max listeners,unique listeners,bitrate,song title".
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {
    /** The server could not be reached or read. */
    public static final int ERROR_IO = -1;
    /** The server answered with an HTTP error status (busy or full, for instance). */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The answer is not a status page. */
    public static final int ERROR_BAD_HTML = -3;

    /**
     * Told on the main thread. A failed lookup first gets onError with the stream URL that was
     * looked up and the error code, then onTrackInfoLoaded with null.
     */
    public interface LoadCallback {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        void onError(String streamUrl, int errorCode);
    }

    private final LoadCallback callback;
    private String streamUrl;
    /**
     * Stays 0 after a successful lookup; it is set to one of the ERROR_ constants only when the
     * result is null.
     */
    private int errorCode;

    public RemoteInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        streamUrl = uris[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast v1 server sends the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode may itself throw IOException, which lands in ERROR_IO; the
                // finally also disconnects on this early return.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        TrackInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_BAD_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            callback.onError(streamUrl, errorCode);
        }
        callback.onTrackInfoLoaded(info);
    }

    /** Null unless the page's text is the seven figures of a status page. */
    static TrackInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the title:
        // "<body>12,1,40,100,30,128,Song, Part 2</body>" gives current 12, status 1, peak 40, max
        // 100, unique 30, bitrate 128 and the title "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6].trim());
    }

    /** The page, up to 64 KB: a status page is a few dozen bytes, a stream never ends. */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            // The size check runs before each read, so the page can end up to one buffer short of
            // full, 4095 bytes, past 64 KB.
            while (page.size() < 65536 && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // ISO-8859-1 maps every byte to one character, so decoding never fails whatever the body
        // holds.
        return page.toString("ISO-8859-1");
    }
}
