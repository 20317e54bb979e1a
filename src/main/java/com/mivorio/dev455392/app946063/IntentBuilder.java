/*
 * Maps page links to the URIs handed to other apps. prepareUri returns its link unchanged, while
 * toExternalUri unwraps an intent: link into the data URI it carries and leaves every other scheme
 * alone.
 */
package com.mivorio.dev455392.app946063;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Turns the links of a page into the URIs that other apps are started with. */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    /** The URI for the intent of a fixed-scheme link; the link is handed on as it is, whatever the code. */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The URI to open outside the WebView: an intent: link gives the data it names
     * (intent://host/path#Intent;scheme=https;end opens https://host/path), any other link stays as it is.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        // Intent.parseUri reads the intent: syntax and throws URISyntaxException on a malformed
        // link, which reaches the caller unchanged.
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null) {
            // An intent: link that carries no data cannot be opened as a URI, so it fails the same
            // way a malformed one does.
            throw new URISyntaxException(uri.toString(), "names no data to open");
        }
        return data;
    }
}
