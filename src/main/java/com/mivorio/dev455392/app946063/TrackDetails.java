/*
 * An immutable holder of four tag strings, stored exactly as given; keeping the never-null rule is
 * up to whoever builds one.
 */
package com.mivorio.dev455392.app946063;

/** The tags of a file or asset track; a tag the file lacks is empty, never null. */
public class TrackDetails {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
