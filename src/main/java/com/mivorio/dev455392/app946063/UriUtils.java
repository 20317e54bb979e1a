/*
 * Sorts links by scheme into app links, WebView links and others, and prepares them for display or
 * for dialing.
 */
package com.mivorio.dev455392.app946063;

import android.net.Uri;

/** Tells the kinds of links apart and formats them for messages. */
public final class UriUtils {
    /** The scheme of links that open a screen of this app. */
    static final String APP_SCHEME = "mivorio";

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** True for a link to a screen of this app (mivorio:). */
    public static boolean isAppUri(Uri uri) {
        // Comparing on the constant makes a link with no scheme simply false.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** True for a link the WebView loads itself: web pages, files, data and about: pages. */
    public static boolean isWebViewUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The link as a reader sees it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long link for a message. */
    public static String formatForDisplay(String text) {
        // Text of up to 60 characters is kept; longer text keeps its first 59 characters and gains
        // an ellipsis, so a 100-character link shows as exactly 60.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel: link in the form the dialer takes: tel://123 becomes tel:123. */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // A plain tel:123 has no slashes and passes through unchanged; fromParts encodes the
        // number again as needed.
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }
}
