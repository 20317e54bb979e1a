/*
 * An immutable value that the status page parser builds from its seven fields; one shared
 * zero-valued instance stands for no information.
 */
package com.mivorio.dev455392.app946063;

/**
 * A live stream's figures, as its server's SHOUTcast v1 status page (7.html) gives them. The
 * screens compare with {@link #empty()} by reference: that one object means "no stream info".
 */
public class TrackInfo {
    /**
     * All figures are zero and the title is empty; identity, not field values, marks it, so a
     * parsed page of all zeros is still a different object.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** The stream status: non-zero while the stream is up. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    /**
     * The parameters follow the status page's field order, current listeners and then status,
     * which differs from the order of the fields above.
     */
    public TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song the stream is playing; never null, empty when the server names none. */
    public String getTitle() {
        return title;
    }
}
