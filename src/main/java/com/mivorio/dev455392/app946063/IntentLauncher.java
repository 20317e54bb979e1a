/*
 * Builds and starts the intents for links that leave the WebView. Messaging links get a SENDTO
 * intent and ordinary URLs get a VIEW intent. A screen link gets an explicit intent whose class
 * name is built from the link's host inside the app's package.
 */
package com.mivorio.dev455392.app946063;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts the screens of this app and the other apps that a page's links lead to. */
public final class IntentLauncher {
    /** The asset page that Custompage839775 shows in place of its configured URL. */
    static final String NAVIGATION_PAGE = "com.mivorio.dev455392.app946063.NAVIGATION_PAGE";

    private IntentLauncher() {
    }

    /** The intent for a messaging link: its only caller passes sms: and smsto: links. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the app screen that a mivorio: link names: mivorio://Class/page opens the screen Class
     * with /page as its NAVIGATION_PAGE. Returns false when the app has no such screen.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        // The host is taken as a simple class name, so a link with host Audio505245 targets the
        // class Audio505245 in the app's package.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        // Resolving first means a link to a screen the manifest does not declare returns false,
        // instead of reaching startActivity.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        String page = uri.getPath();
        // A path that is empty or just "/" names no page, so the opened screen keeps its
        // configured URL.
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** Opens a link in the app that views it, usually the browser. */
    public static void openUrl(Context context, String url) {
        // startActivity throws ActivityNotFoundException when no app handles the URL, and this
        // method does not catch it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
