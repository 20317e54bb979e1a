/*
 * Hosts one web page in a WebView that onCreate configures, with navigation routed through
 * PageClient and location prompts through ChromeClient. PageClient decides for each URL whether
 * the WebView loads it or another app is launched. It records that target in lastUrl so a later
 * about:blank navigation can return to it, and it tracks currentUrl and the loading flag that
 * drive the refresh menu item. A location request is parked in geoCallback and geoOrigin until the
 * rationale dialog or onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume
 * the WebView and cookie syncing, and keep the resumed flag that gates the error dialog.
 */
package com.mivorio.dev455392.app946063;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage839775 extends MivorioActivity {
	
	/**
	 * One checker is shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page"; 
	}

	/**
	 * Answers the WebView's storage-quota and geolocation requests on behalf of the page.
	 */
	final class ChromeClient extends WebChromeClient     {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimates it needs, so an estimated 5 MB raises the
			// quota to 10 MB; currentQuota and totalUsedQuota are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the origin is refused without asking the user. Because
            // the retain argument is false, the WebView asks again on the next request.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage839775.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Custompage839775.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Both location permissions are already held, so the origin is allowed at
                        // once and no dialog appears.
                        callback.invoke(origin, true, false);
                } else {
                    // The answer arrives later, in the dialog listeners or in
                    // onRequestPermissionsResult, so the callback and origin are kept in fields. A
                    // second prompt before then overwrites them.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale dialog comes first when the system reports that the user
                    // declined either permission before; otherwise the system request is made
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage839775.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage839775.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request code 1 is what onRequestPermissionsResult
                                        // matches to finish this prompt, so the callback is
                                        // answered there and not here.
                                        ActivityCompat.requestPermissions(Custompage839775.this, locationPermissions, 1);
                                        return;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // Declining the rationale refuses the origin without
                                        // making a system request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                                return;
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap counts as a
                                // refusal, so the pending WebView callback is still answered.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage839775.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage839775.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
	}
	
	/**
	 * Tracks page loads for the refresh indicator, turns load errors into a retry dialog and
	 * decides which URLs stay in the WebView.
	 */
	final class PageClient extends WebViewClient {
		
		/**
		 * Holds the URL this client last handled or tried to launch; an about:blank navigation
		 * falls back to it.
		 */
		String lastUrl = "";


        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
		public void onPageFinished(WebView view, String url) {
			// Set in onPageStarted and cleared here; onCreateOptionsMenu reads it to restart the
			// animation when the menu is built during a load.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// showErrorDialog loads about:blank in place of a failed page. Clearing history here
			// removes every entry, so the back key falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is never stored in currentUrl, so Retry and the refresh item reload the
			// page that failed instead of the blank replacement.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

        private void showErrorDialog(final WebView view, final String url) {
            // Subresource failures, whose URL differs from currentUrl, are ignored, and so is any
            // error before the first page has started.
            if (currentUrl == null || !currentUrl.equals(url)) {
                // only react to errors of the current page
                return;
            }

            // The failed page is replaced by a blank one even when the dialog below is not shown.
            view.loadUrl("about:blank");

            // resumed is set in onResume and cleared in onPause.
            if (!resumed || isFinishing()) {
                // only show the dialog while in the foreground
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage839775.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // currentUrl still names the failed page, because onPageStarted skipped the
                    // about:blank load.
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
            // Both onReceivedError overloads feed showErrorDialog, which compares the failing URL
            // with currentUrl.
            showErrorDialog(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On newer platforms this callback also fires for subresources; the URL comparison in
            // showErrorDialog filters those out.
            showErrorDialog(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the WebView the renderer crash was handled, so the app process
			// is not killed. The dead view is destroyed and the field is set to null.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The default result is null, so the WebView fetches every resource itself.
			return super.shouldInterceptRequest(view, url);
		}

        /**
         * lastUrl is recorded before the attempt, so returning to about:blank can relaunch it.
         * Returns false when no activity accepts the intent. A zero messageId suppresses the
         * toast.
         */
        private boolean launchIntent(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                // Any exception from the launch, not only a missing handler, becomes a false
                // result.
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Works like launchIntent, but builds the intent with IntentLauncher.createIntent from the
         * scheme, and its failure toast is always shown.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentLauncher.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL was dealt with here (launched elsewhere or redirected) and
         * false to let the WebView load it. Checks run in order: app URIs, tel, sms/smsto, mailto,
         * geo, market, vnd.youtube, the external-link branch, then the asset and about:blank
         * cases.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // A failure to open an app URI only shows a toast; the WebView load is cancelled
            // either way.
            if (UriUtils.isAppUri(uri)) {
                boolean success = IntentLauncher.openUri(Custompage839775.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The dialer is opened with the number rather than placing a call. The launch
                // result is ignored because the WebView must not load a tel: URL in any case.
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms links take this branch only when handleExternalLinks is false; while it is true,
            // its starting value, they reach the external-link branch below.
            if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentBuilder.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Every path in this block returns, so the asset and about:blank checks below run only
            // when handleExternalLinks is false. Web URLs stay in the WebView, and others are
            // converted by IntentBuilder.toExternalUri and passed to IntentLauncher.openUrl.
            if (handleExternalLinks) {
                Uri oldUri = uri;
                // uri is set to null so the catch can tell how far the code got: a non-null uri
                // means the conversion succeeded and only the opening failed.
                uri = null;
                try {
                    if (UriUtils.isWebViewUri(oldUri)) {
                        // let the webview handle these normally
                        lastUrl = uriString;
                        return false;
                    } else {
                        uri = IntentBuilder.toExternalUri(oldUri);
                        uriString = uri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), uriString);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = uriString;
                        return true;
                    }
                } catch (Exception ex) {
                    // opening the link failed, tell the user which url could not be opened
                    if (UriUtils.isWebViewUri(oldUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(oldUri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (uri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(oldUri)), Toast.LENGTH_SHORT).show();
                    }
                    // uriString holds the converted URL if the conversion finished, otherwise the
                    // original one.
                    lastUrl = uriString;
                    return true;
                }
            }

            // let the webkit asset folder load normally
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // on about:blank, go back to the last url or relaunch it if it was an intent link
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // If lastUrl uses one of the schemes routed to other apps, that link is launched
                // again through recursion; otherwise lastUrl is loaded back into the WebView.
                Uri last = Uri.parse(lastUrl);
                boolean isIntentUri = false;
                if (last != null) {
                    String lastScheme = last.getScheme();
                    // This list matches the scheme branches above plus mivorio; keep it in step
                    // when a scheme branch is added or removed.
                    isIntentUri = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isIntentUri) {
                    // The recursion ends because last has one of the listed schemes and so is
                    // never about:blank.
                    handleUrlLoading(view, last);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary pages are recorded before the WebView loads them.
            lastUrl = uriString;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and above, the request already carries a parsed Uri.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String uriString) {
			// Null or empty URLs are cancelled without reaching handleUrlLoading.
			if (uriString == null || uriString.equals("")) {
                lastUrl = uriString;
                return true;
			}

            return handleUrlLoading(view, Uri.parse(uriString));
        }

	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, read on each call.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back presses reach here only after onKeyDown has found no WebView history to step back
		// through.
		super.onBackPressed();
	}

	/**
	 * The page most recently started, never about:blank; used by refresh, Retry and the error
	 * filter.
	 */
	private String currentUrl;
	/**
	 * The pending geolocation answer, held until the user or the system decides; only
	 * onRequestPermissionsResult clears it.
	 */
	private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * True between onResume and onPause; the error dialog appears only while it is true.
     */
    private boolean resumed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// adCode starts at -1, so the lookup runs once for each instance.
		if (adCode == -1) {
            adCode = AdConfig.getAdCode(this);
		}

		setToolbarTitle(R.string.Custompage839775_activity_title);

		// CookieSyncManager.getInstance, used in onPageFinished, onPause and onResume, needs this
		// instance to exist first.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false, so the WebView setting is left untouched unless that
        // field changes.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name under the app's data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some HTTP content, and third-party
			// cookies are accepted for this view; both calls need API 21.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}

        // One flag drives all the zoom settings. Display controls stay off, so pinch zoom works
        // without on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to an app registered for its URL and MIME type; with none, the URL is
        // passed to IntentLauncher.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent; the check below treats that
			// like an empty string.
			navigationPage = intent.getStringExtra("com.mivorio.dev455392.app946063.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Custompage839775" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
            webView.loadUrl(getString(R.string.Custompage839775_webview_content));
		}

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout), Ads.AdPosition.CONTENT);
	}

    /**
     * Set in onCreate and set to null when the renderer process dies.
     */
    WebView webView;
	
	/**
	 * Null until the options menu is created; both animation paths check it.
	 */
	MenuItem refreshItem;

	/**
	 * The expanded action view of the refresh item serves as the loading indicator; onPageFinished
	 * collapses it.
	 */
	final protected void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after onPageStarted, so the indicator catches up here.
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Repeats the content-ad load from onCreate when the base activity signals a delayed load.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout), Ads.AdPosition.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back steps through the WebView history before the activity handles it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
			return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl recovers from the about:blank error page, where reload would
				// only reload the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false; 
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared checker with the key "material".
		return checker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage839775_activity_title);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView method is called by name through reflection, and a failure is ignored.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is in the background and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	/**
	 * Calls a public no-argument WebView method by name. A missing, inaccessible or throwing
	 * method is silently ignored, so pause and resume do nothing where the call fails.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved history is restored in onCreate only when no navigation extra is present.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
			
	int adCode = -1;

	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
	}

    private int pendingValue = -1;

	/**
	 * Requested together under request code 1.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * While true, non-web links go to other apps through the external-link branch of
	 * handleUrlLoading.
	 */
	private boolean handleExternalLinks = true;
	private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;

            // Granted only when the results are non-empty and every entry is PERMISSION_GRANTED.
            // For example, {GRANTED, DENIED} gives false, and an empty array from an interrupted
            // request also counts as refusal.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing both fields keeps a later result from answering the same callback a second
            // time.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
