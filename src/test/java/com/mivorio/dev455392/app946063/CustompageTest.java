/*
 * Tests the Custompage839775 web screen. open builds the activity from an intent, idles the looper
 * and picks up the WebView and its WebViewClient. route passes a URL to shouldOverrideUrlLoading,
 * asserts whether it was consumed, and returns the next started activity, or null. The tests cover
 * launching from Launcher, asset pages from a navigation extra, link schemes routed to intents or
 * toasts, main-page errors with a retry dialog, and Back walking the history.
 */
package com.mivorio.dev455392.app946063;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustompageTest {
    /**
     * Main page used by the error tests; only an error reported for this exact URL counts as a
     * main-page failure.
     */
    private static final String PAGE = "http://localhost/page.html";

    private Custompage839775 page;
    private WebView webView;
    private WebViewClient client;

    private void open(Intent intent) {
        // setup() runs the lifecycle up to resume; idling afterwards lets posted work run before
        // the fields are read.
        page = Robolectric.buildActivity(Custompage839775.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = page.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent route(String url, boolean consumed) {
        // The URL is the assertion message, so a failing link is named in the report.
        assertEquals(url, consumed, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void opensFromLauncherWithTitleConfiguredPageAdAndUp() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The row is this screen's index in Launcher.SCREENS, so clicking it starts this activity.
        int row = java.util.Arrays.asList(Launcher.SCREENS).indexOf(Custompage839775.class);
        shadowOf(launcher.getListView()).performItemClick(row);
        open(shadowOf(launcher).getNextStartedActivity());

        assertEquals("Web page", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        String url = page.getString(R.string.Custompage839775_webview_content);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if the configured URL names no existing asset; the stream is
        // closed at once.
        page.getAssets().open(url.replace("file:///android_asset/", "")).close();
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.contentAdLayout)).getChildCount());

        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void navigationPageLoadsTheAssetPage() {
        open(new Intent().putExtra(IntentLauncher.NAVIGATION_PAGE, "/index.html"));
        assertEquals("file:///android_asset/Custompage839775/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void routesLinksToTheIntentsTheyName() {
        open(new Intent());
        String[][] views = {{"mailto:a@example.com"}, {"geo:0,0?q=Berlin"}, {"market://details?id=x"},
                {"vnd.youtube:abc"}, {"sms:123"}, {"intent://example.com/a#Intent;scheme=https;end", "https://example.com/a"}};
        for (String[] link : views) {
            Intent started = route(link[0], true);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[link.length - 1], started.getDataString());
        }
        Intent dial = route("tel://5550100", true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // Links with the app's own scheme open a screen by name and pass the rest of the path as
        // NAVIGATION_PAGE; an unknown screen starts nothing and shows a toast.
        Intent screen = route("mivorio://Custompage839775/index.html", true);
        assertEquals(Custompage839775.class.getName(), screen.getComponent().getClassName());
        assertEquals("/index.html", screen.getStringExtra(IntentLauncher.NAVIGATION_PAGE));
        assertNull(route("mivorio://NoSuchScreen", true));
        assertEquals("Could not open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());

        // http and asset URLs are not consumed, so the WebView loads them itself.
        assertNull(route(PAGE, false));
        assertNull(route("file:///android_asset/Custompage839775/index.html", false));

        // checkActivities(true) makes a start fail when no activity resolves the intent, so the
        // next links reach their fallback toasts.
        shadowOf(page.getApplication()).checkActivities(true);
        assertNull(route("tel:5550100", true));
        assertEquals("No dialer is available.", ShadowToast.getTextOfLatestToast());
        assertNull(route("spotify:track:1", true));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
        assertNull(route("intent:#Intent;end", true));
        assertEquals("Could not open intent:#Intent;end", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorShowsBlankPageAndRetryRefreshSpins() {
        open(new Intent());
        ShadowWebView web = shadowOf(webView);
        webView.loadUrl(PAGE);
        client.onPageStarted(webView, PAGE, null);
        // refreshItem's action view is expanded while a page loads and collapsed when it finishes,
        // so it works as a spinner.
        assertTrue(page.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, PAGE);
        assertFalse(page.refreshItem.isActionViewExpanded());

        // A failed subresource leaves the loaded page in place and shows no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", "http://localhost/style.css");
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // A failed main page loads about:blank; once that blank page finishes, the history is
        // cleared and a retry dialog appears whose positive button reloads PAGE.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", PAGE);
        assertEquals("about:blank", web.getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        assertTrue(web.wasClearHistoryCalled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web.getLastLoadedUrl());

        // Refresh while about:blank is showing reloads the last real page, not the blank one.
        webView.loadUrl("about:blank");
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistory() {
        open(new Intent());
        shadowOf(webView).pushEntryToHistory("http://localhost/a.html");
        shadowOf(webView).pushEntryToHistory("http://localhost/b.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history behind it, Back calls goBack and is consumed; after that one step the
        // second Back makes no further goBack call.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // Once the page's render process is gone, Back is the activity's own.
        client.onRenderProcessGone(webView, null);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }
}
