/*
 * Reads the title, artist, album and year tags of one track on AsyncTask's worker thread. It
 * passes them, or null on failure, to the MetadataListener on the main thread. readTags and
 * release are static, so other lookups can run them on their own MediaMetadataRetriever. tag turns
 * a missing tag into an empty string.
 */
package com.mivorio.dev455392.app946063;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a file track (a path, or the URL of a remote file). */
public class FileInfoTask extends InfoTask<String, TrackDetails> {
    private final MetadataListener listener;

    public FileInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after success and failure alike, so each lookup frees its retriever exactly
            // once.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onMetadataLoaded(details);
    }

    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }
}
