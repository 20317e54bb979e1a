/*
 * Routes content-ad requests from screens to ContentAdService. The ad unit id is resolved to its
 * string, and the placement travels as its enum name, so "CONTENT" is what the service sees.
 */
package com.mivorio.dev455392.app946063;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.dev455392.app946063.ads.ContentAdService;

/** Fills a screen's content-ad container through the ad service. */
public final class AdHelper {
    private AdHelper() {
    }

    /** Loads the content ad into the container; a second call replaces the first ad. */
    public static void loadContentAd(Activity activity, LinearLayout container, Ads.AdPosition position) {
        ContentAdService.show(container, activity.getString(AdConfig.getAdCode(activity)), position.name());
    }

    /**
     * Shorthand for the CONTENT placement, which is how the screens call it from onCreate and
     * onDelayedAdLoad.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        loadContentAd(activity, container, Ads.AdPosition.CONTENT);
    }

    /** Asks the ad service to load its ads again, as when a screen restarts. */
    public static void refresh() {
        ContentAdService.refresh();
    }
}
