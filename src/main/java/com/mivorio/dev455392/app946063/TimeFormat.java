/*
 * Turns milliseconds into minutes and seconds with no hour part: 75500 gives "1:15", 5000 gives
 * "0:05" and an hour gives "60:00".
 */
package com.mivorio.dev455392.app946063;

/** Playback times as m:ss. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and two-digit seconds; negative (unknown) times show as 0:00. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
