/*
 * Resolves ad and naming values from resources. getAdCode returns a fixed string id that callers
 * turn into text themselves, while getAppNameRes reads the label id from the application info and
 * getAppName resolves it, so the two name calls are used in that order.
 */
package com.mivorio.dev455392.app946063;

import android.content.Context;

/** The app's ad unit and its name, as resources. */
public final class AdConfig {
    private AdConfig() {
    }

    /** The string resource id of the ad unit that the content ads are loaded for. */
    public static int getAdCode(Context context) {
        return R.string.ad_unit_id;
    }

    /** The string resource id of the app's name: the label of the application. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the resource id that getAppNameRes gave. */
    public static String getAppName(Context context, int appNameRes) {
        return context.getString(appNameRes);
    }
}
