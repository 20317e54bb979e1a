/*
 * Stand-in for the ad service behind AdHelper. No ad network is part of this build: it fills the
 * content-ad container with a plain label and loads nothing over the network.
 */
package com.mivorio.dev455392.app946063.ads;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContentAdService {
    private ContentAdService() {
    }

    /** Shows the ad of the given unit and position in the container, in place of any earlier one. */
    public static void show(LinearLayout container, String adUnit, String position) {
        container.removeAllViews();
        TextView ad = new TextView(container.getContext());
        ad.setText("Ad: " + adUnit + " (" + position + ")");
        container.addView(ad);
    }

    /** The label shown stays in its container, so there is nothing to load again. */
    public static void refresh() {
    }
}
