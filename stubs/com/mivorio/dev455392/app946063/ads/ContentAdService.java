/*
 * Stand-in for the ad service behind AdHelper. No ad network is part of this build: it fills the
 * content-ad container with a plain label and loads nothing over the network.
 */
package com.mivorio.dev455392.app946063.ads;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class ContentAdService {
    private static WeakReference<LinearLayout> lastContainer = new WeakReference<>(null);
    private static String lastAdUnit;
    private static String lastPosition;

    private ContentAdService() {
    }

    /** Shows the ad of the given unit and position in the container, in place of any earlier one. */
    public static void show(LinearLayout container, String adUnit, String position) {
        container.removeAllViews();
        TextView ad = new TextView(container.getContext());
        ad.setText("Ad: " + adUnit + " (" + position + ")");
        container.addView(ad);
        lastContainer = new WeakReference<>(container);
        lastAdUnit = adUnit;
        lastPosition = position;
    }

    /** Shows the last ad again in its container, if that container still exists. */
    public static void refresh() {
        LinearLayout container = lastContainer.get();
        if (container != null) {
            show(container, lastAdUnit, lastPosition);
        }
    }
}
