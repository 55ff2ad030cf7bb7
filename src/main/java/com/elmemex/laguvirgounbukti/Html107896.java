/*
 * Hosts a WebView that shows a bundled asset page, a page picked by navigation, or saved state,
 * and routes links with special schemes to other apps. PageChromeClient grants database quota and
 * answers geolocation prompts; when runtime permission is missing, it parks the prompt in
 * geoCallback/geoOrigin until onRequestPermissionsResult answers it for request code 1.
 * PageWebViewClient sets the shared loading flag, which works with refreshItem so the refresh
 * spinner shows even if the menu is built after loading has begun. Its handleUrl keeps lastUrl so
 * that a later about:blank can replay the last special link or reload the last page.
 */
package com.elmemex.laguvirgounbukti;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html107896 extends AndromoActivity {
	WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means no navigation id yet; onCreate looks it up only in that case, so a value set
     * earlier is kept.
     */
    int navigationId = -1;

    /**
     * When true, sms links and every non-local URL not caught by an earlier scheme branch are sent
     * out of the WebView; when false they go through the in-view checks at the end of handleUrl.
     */
    private boolean useExternalHandler = false;
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * PageChromeClient.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * A pending geolocation prompt held across the async permission request; set by the chrome
     * client, answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Fine and coarse are always requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();

    protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html107896_activity_title);
    }

    protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

	@SuppressLint("SetJavaScriptEnabled")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (navigationId == -1)
            navigationId = AppConfig.getNavigationId(this);

        setToolbarTitle(R.string.Html107896_activity_title);
		
        // Start up the CookieSyncManager
		CookieSyncManager.createInstance(this);
		
		// Setup the WebView
		webView = findViewById(R.id.webView1);
		
		// Handle database quota and geolocation prompts
		webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

		// Decide which links load within this WebView and which open elsewhere
		webView.setWebViewClient(new PageWebViewClient());
		
		// Turn on Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
				
		// Enable database, local DOM storage, and set the database path
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // The mixed content mode and third-party cookie calls exist only from Lollipop on; older
        // versions keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Turn on plugin support
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Turn on zoom and wide viewport if zoom is enabled
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app through ACTION_VIEW with the URL and its mime type; if no
        // app matches, IntentUtils.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starting from an empty string means a null intent falls through to the saved-state and
        // default branches.
        String page = "";

        // Check if there's a page name to load
        // This is used if the activity was launched from a navigation item
        Intent intent = getIntent();

        if (intent != null)
            page = intent.getStringExtra("com.elmemex.laguvirgounbukti.NAVIGATION_PAGE");

        // Order is navigation page, then saved state, then the default content URL. The extra is
        // appended as-is, so "/a.html" loads the Html107896 asset folder's a.html and must carry
        // its own leading slash.
        if (page != null && !page.equals(""))
            webView.loadUrl("file:///android_asset/Html107896" + page);
        else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html107896_webview_content));

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdType.AdPlacement.CONTENT);
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no navigation page was
		// given.
		webView.saveState(outState);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any other request code, or a result with no pending prompt, goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;

            // Access counts as granted only if the array is non-empty and every entry is granted;
            // an empty array, as from an interrupted request, counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED)
                        granted = false;
            } else
                granted = false;

            // The last argument false means the WebView does not keep the answer, so the page is
            // asked again next time.
            geoCallback.invoke(geoOrigin, granted, false);

            // Clearing makes a later code-1 result go to the superclass instead of reusing a spent
            // callback.
            geoCallback = null;
            geoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; onPageFinished puts the normal
     * icon back.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
    }

    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first; only on the first page does the activity get the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
	}

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page load has begun; the loading flag lets the spinner be
        // shown then.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // reload fires onPageStarted, which starts the spinner.
            if (webView != null)
                webView.reload();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override protected void onPause() {
		super.onPause();
		
		// Looked up by name through reflection; any failure is swallowed so the pause goes on.
		invokeWebViewMethod("onPause");
		// Cookie syncing stops here and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
    }
	
	@Override protected void onDestroy() {
		super.onDestroy();
    }
	
	@Override protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the content ad load done in onCreate.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdType.AdPlacement.CONTENT);
    }

    /**
     * Invokes onPause() or onResume() on the WebView via Java reflection, if available.
     */
    private void invokeWebViewMethod(String methodName) {
        // If the method is missing or the call fails, the WebView is simply left as it was.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimate, for example 5 MB estimated becomes 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied and the answer is not kept.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

            // Location is allowed at once only when both fine and coarse are already granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html107896.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html107896.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

            // Stored before any request so that onRequestPermissionsResult can answer this prompt.
            geoCallback = callback;
            geoOrigin = origin;

            // If neither permission needs a rationale, ask the system directly; otherwise explain
            // first in a dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html107896.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html107896.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html107896.this, locationPermissions, 1);

                return;
            }

            String requestMessage = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK leads to the system request, answered later in
                    // onRequestPermissionsResult; Cancel denies at once.
                    switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html107896.this, locationPermissions, 1);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        geoCallback.invoke(geoOrigin, false, false);
                        break;
                    default:
                        break;
                    }
                }
            };

            // Dismissing the dialog by back or an outside tap also denies the prompt.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Html107896.this).setMessage(requestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
		}
	}

    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL handled or let through, kept so an about:blank load can replay it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Sets the shared flag that onCreateOptionsMenu reads, then shows the spinner if the menu
         * exists.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

            startRefreshAnimation();
        }

        public void onPageFinished(WebView view, String url) {
            // Clears the flag, restores the refresh icon and flushes cookies to storage.
            loading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            CookieSyncManager.getInstance().sync();
		}

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the load, so a null or empty URL does nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;

                return true;
            }

            return handleUrl(view, Uri.parse(url));
		}

        /**
         * API 24 and later use this overload; both overloads route through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records the URI and starts an intent; on any failure it shows messageId unless that is 0
         * and returns false. The handleUrl callers ignore the result and still report the URL as
         * consumed.
         */
        private boolean startActivityForAction(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
            } catch (Exception e) {
                if (messageId != 0)
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();

                return false;
            }

            return true;
        }

        /**
         * Like startActivityForAction but builds the intent with IntentUtils.createSmsIntent and
         * always shows the same toast on failure.
         */
        private boolean startCustomIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);

                startActivity(intent);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);

                toast.show();

                return false;
            }

            return true;
        }

        /**
         * Returns true when the URL is consumed and the WebView must not load it, false to let it
         * load. App links are checked first, then fixed schemes, then the external handler, then
         * special pages.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed, even when opening fails; the toast then names the
            // link in display form.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html107896.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);

                    toast.show();
                }

                lastUrl = uri.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                // The number is rewritten by UrlUtils.toTelUri and opened with ACTION_DIAL, which
                // opens the dialer without placing the call.
                uri = UriBuilderUtils.normalize(UrlUtils.toTelUri(uri), 5432);

                startActivityForAction(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriBuilderUtils.normalize(uri, 5432);

                startCustomIntent(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriBuilderUtils.normalize(uri, 5418);

                startActivityForAction(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriBuilderUtils.normalize(uri, 5418);

                startActivityForAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriBuilderUtils.normalize(uri, 5432);

                startActivityForAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilderUtils.normalize(uri, 5383);

                startActivityForAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                String intentUrl = null;
                Uri intentUri = null;

                // Local links stay in the WebView; others are opened outside, with an error toast on failure
                try {
                    // Local URIs return false so the WebView loads them itself.
                    if (UrlUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = UriBuilderUtils.toIntentUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        // With no app to open it, only a toast is shown and the URL still counts
                        // as handled.
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                }

                // After any other failure the toast names the most specific form known: the
                // shortened local URI, the converted intent URI, or the original.
                if (UrlUtils.isLocalUri(uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenDisplayString(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
                    toast.show();
                    lastUrl = url;
                } else if (intentUri != null) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT);
                    toast.show();
                    lastUrl = intentUrl;
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
                    toast.show();
                    lastUrl = url;
                }

                return true;
            }

            // This exact asset URL is always let through to the WebView.
            if ("file:///android_asset/webkit/".equals(url))
                return false;

            // A blank page after a special link: handle that link again or reload the last URL
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean handled = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme))
                        handled = true;
                }

                if (handled)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            }

            // An ordinary URL is recorded and the WebView loads it.
            lastUrl = url;

            return false;
        }
    }
}
