/*
 * Holds the placement enum whose names are sent to the ad service.
 */
package com.mivorio.dev455392.app946063;

/** The ad placements of the screens. */
public final class Ads {
    private Ads() {
    }

    /** Where on a screen an ad is shown. */
    public enum AdPosition {
        CONTENT
    }
}
