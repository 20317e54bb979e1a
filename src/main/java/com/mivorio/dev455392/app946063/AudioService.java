package com.mivorio.dev455392.app946063;

/**
 * Placeholder for the playback service, written by the AudioService work, which replaces this file:
 * only what the playlist managers and Playlist call.
 */
public class AudioService {

    public enum PlaybackState { Stopped, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
