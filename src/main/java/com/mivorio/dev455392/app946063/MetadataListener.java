/*
 * Callback through which a tag lookup delivers its TrackDetails, or null, to a screen.
 */
package com.mivorio.dev455392.app946063;

/** Told, on the main thread, the tags a file or asset lookup read; null when it could not read them. */
public interface MetadataListener {
    void onMetadataLoaded(TrackDetails details);
}
