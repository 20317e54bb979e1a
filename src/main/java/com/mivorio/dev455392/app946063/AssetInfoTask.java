/*
 * Background task that reads the tags of an asset track and hands them, or null on failure, to a
 * listener on the UI thread. The caller opens the descriptor and passes it in; the finally block
 * always releases the retriever and closes the descriptor, whether reading worked or not.
 */
package com.mivorio.dev455392.app946063;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from the descriptor the screen opened; closes it after. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackDetails> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out this asset's bytes within the larger file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onMetadataLoaded(details);
    }
}
