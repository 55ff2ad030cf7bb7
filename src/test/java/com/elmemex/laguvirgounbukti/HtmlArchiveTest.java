/*
 * Robolectric tests of the Html107896 archive screen, a WebView of bundled pages, opened the way a
 * user opens it from the dashboard's item at position 3. Most tests hand URLs straight to the
 * screen's WebViewClient through open() and take the next started intent through started(), so
 * each check sees only the intent, or its absence, that this single URL caused. Special schemes
 * are expected to leave the WebView for an app or a toast, local pages to stay in the WebView, and
 * app links to start the screen they name. The other tests drive the refresh item, the back key,
 * the download listener and the geolocation prompt.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.elmemex.laguvirgounbukti.databinding.DashboardItemBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HtmlArchiveTest {

    /**
     * The base URL of the bundled pages in the APK assets; the tests append page names to it.
     */
    private static final String PAGES = "file:///android_asset/Html107896/";

    private Html107896 archive;
    private ShadowWebView web;
    private WebViewClient client;

    /** Opens the archive as a user does: a tap on its dashboard item, then the activity that tap started. */
    @Before
    public void openFromTheDashboard() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        ((DashboardItemBinding) ((BindingViewHolder) grid.findViewHolderForAdapterPosition(3)).binding).itemRoot.performClick();
        archive = Robolectric.buildActivity(Html107896.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // The shadow records the loads, reloads and history, and the clients and listeners the
        // activity installs on its WebView.
        web = shadowOf(archive.webView);
        client = web.getWebViewClient();
    }

    /** As in DashboardTest: the dashboard's images load through Glide, one per process. */
    @After
    public void forgetGlide() throws Exception {
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @SuppressWarnings("deprecation")
    private boolean open(String url) {
        // The String form of shouldOverrideUrlLoading is deprecated, hence the suppression; true
        // means the client dealt with the URL itself and the WebView must not load it.
        return client.shouldOverrideUrlLoading(archive.webView, url);
    }

    private Intent started() {
        // getNextStartedActivity removes what it returns, so each call reads the next intent, and
        // null means nothing was started since the last read.
        return shadowOf(archive).getNextStartedActivity();
    }

    @Test
    public void opensFromTheDashboardWithItsTitleAndLoadsTheBundledPage() throws Exception {
        ActionBar bar = archive.getSupportActionBar();
        assertEquals("Archive", bar.getTitle().toString());
        assertTrue("Up leads back to the dashboard", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // index.html is expected as the first page loaded, and navigationId is expected to carry
        // the item's dashboard position.
        assertEquals(PAGES + "index.html", web.getLastLoadedUrl());
        assertEquals("its item's position on the dashboard", 3, archive.navigationId);
        try (InputStream page = archive.getAssets().open("Html107896/index.html")) {
            // With the \A delimiter, Scanner returns the whole stream as one token.
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            // The bundled index page must contain a link for each scheme that the later tests
            // exercise, so the URLs they feed in match what a user can tap.
            for (String link : new String[] {"page2.html", "tel:", "mailto:", "sms:", "geo:", "market:", "vnd.youtube:"}) {
                assertTrue(link, html.contains("href=\"" + link));
            }
        }
    }

    @Test
    public void eachSpecialLinkGoesToItsIntentCleanedAndALocalLinkStaysInTheWebView() {
        // As the WebView hands them over: escaped, and as a page may write them.
        String[][] links = {
                {"tel://+1%20555%200100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:%20Archive@Example.com?subject=Old%20pages", Intent.ACTION_VIEW, "mailto:Archive@Example.com?subject=Old%20pages"},
                {"geo:0,%200?q=Jakarta%20Selatan", Intent.ACTION_VIEW, "geo:0,0?q=Jakarta%20Selatan"},
                {"market://Details?id=com.elmemex.laguvirgounbukti", Intent.ACTION_VIEW, "market://details?id=com.elmemex.laguvirgounbukti"},
                {"vnd.youtube://A1b2C3d4E5f", Intent.ACTION_VIEW, "vnd.youtube://A1b2C3d4E5f"},
                {"sms:+1%20555%200100?body=Hello%20there", Intent.ACTION_SENDTO, "sms:+15550100"},
        };
        // Each row holds the URL as given, the expected action and the expected data after
        // cleaning: tel and sms numbers lose their spaces and the slashes after the scheme, the
        // leading space after mailto and the space inside the geo coordinates go, the market host
        // is lower-cased, and the last link stays as it is.
        for (String[] link : links) {
            // true means the link was taken out of the WebView; each failure message names the
            // URL.
            assertTrue(link[0], open(link[0]));
            Intent intent = started();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], link[2], intent.getDataString());
        }
        // smsto is checked apart: the body moves, decoded, into the sms_body extra, and the data
        // keeps only the number.
        assertTrue(open("smsto:555?body=Hi%20again"));
        Intent sms = started();
        assertEquals("smsto:555", sms.getDataString());
        assertEquals("Hi again", sms.getStringExtra("sms_body"));

        // A page of the archive's own must be left to the WebView: false, and no intent started.
        assertFalse(open(PAGES + "page2.html"));
        assertNull(started());
    }

    @Test
    public void aToastTellsWhenNoAppTakesASpecialLink() {
        // With activity checks on and nothing registered, no special link can start, so only the
        // toast text tells the cases apart.
        shadowOf(archive.getApplication()).checkActivities(true);
        // The sms link and the last special link share the generic message, and an app link that
        // names no known screen shows its URL decoded.
        String[][] links = {
                {"tel:555", "No phone dialer available"},
                {"sms:555", "No app found to open this link"},
                {"mailto:a@example.com", "No email app is set up"},
                {"geo:0,0", "No app found to show this place on a map"},
                {"market://details?id=x", "No app found to open this store link"},
                {"vnd.youtube:A1b2C3d4E5f", "No app found to open this link"},
                {"andromo://Nowhere/a%20page.html", "Unable to open andromo://Nowhere/a page.html"},
        };
        for (String[] link : links) {
            // reset drops the previous link's toast, so getTextOfLatestToast reads only this
            // one's.
            ShadowToast.reset();
            // The URL still counts as handled, so the WebView does not try to load it either.
            assertTrue("handled all the same: " + link[0], open(link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
            assertNull(started());
        }
    }

    @Test
    public void anAppLinkOpensTheScreenItNamesAtItsPage() {
        // The host names the screen class and the path names a page in it; the intent is expected
        // to target Html107896 itself.
        assertTrue(open("andromo://Html107896/page2.html"));
        Intent intent = started();
        assertEquals(Html107896.class.getName(), intent.getComponent().getClassName());
        // Building a second archive from that intent checks that the path reaches the new screen's
        // first load.
        Html107896 second = Robolectric.buildActivity(Html107896.class, intent).setup().get();
        assertEquals(PAGES + "page2.html", shadowOf(second.webView).getLastLoadedUrl());
    }

    @Test
    public void aBlankPageAfterASpecialLinkDispatchesItAgainAndAfterAPageReloadsIt() {
        // This dial intent is read and dropped, so what follows is only what the blank page
        // causes.
        open("tel:555");
        started();
        // about:blank right after a special link is expected to send that link out again instead
        // of loading a blank page.
        assertTrue(open("about:blank"));
        assertEquals("tel:555", started().getDataString());

        // After a page load instead, about:blank is expected to start nothing and load the last
        // page again; the result of this open is not checked.
        open(PAGES + "page2.html");
        assertTrue(open("about:blank"));
        assertNull(started());
        assertEquals(PAGES + "page2.html", web.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndSpinsWhileAPageLoads() {
        // Work posted during setup runs first, before the refresh view is looked up and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(archive.findViewById(R.id.refresh).performClick());
        assertEquals(1, web.getReloadInvocations());

        // The client's page callbacks are called directly, as the WebView would: a ProgressBar
        // action view is expected while the page loads, and none once it has finished.
        client.onPageStarted(archive.webView, PAGES + "index.html", null);
        assertTrue(MenuItemCompat.getActionView(archive.refreshItem) instanceof ProgressBar);
        client.onPageFinished(archive.webView, PAGES + "index.html");
        assertNull(MenuItemCompat.getActionView(archive.refreshItem));
    }

    @Test
    public void backStepsThroughTheHistoryThenLeaves() {
        // Two history entries leave exactly one step back.
        web.pushEntryToHistory(PAGES + "index.html");
        web.pushEntryToHistory(PAGES + "page2.html");
        // Two full back presses: the first is expected to go back once in the WebView, and the
        // second, with no earlier page, to finish the activity.
        for (int i = 0; i < 2; i++) {
            archive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            archive.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(archive.isFinishing());
    }

    @Test
    public void aDownloadGoesToAViewerOfItsTypeElseToAnyViewerOfItsUrl() throws Exception {
        String url = "http://127.0.0.1/archive.pdf";
        // The arguments are URL, user agent, content disposition, MIME type and length; with the
        // two empty strings, only the MIME type can pick a viewer.
        web.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent typed = started();
        // Without activity checks the typed intent starts whether or not anything views PDFs.
        assertEquals("application/pdf", typed.getType());
        assertEquals(url, typed.getDataString());

        // From here nothing resolves an intent typed application/pdf, so the screen is expected to
        // fall back to an untyped view of the URL.
        shadowOf(archive.getApplication()).checkActivities(true);
        // A browser views http links of any type it is not told.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        // The filter names the http scheme and no MIME type, so it matches the untyped intent but
        // not the typed one.
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(archive.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(archive.getPackageManager()).addIntentFilterForActivity(browser, http);
        web.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent plain = started();
        assertNull(plain.getType());
        assertEquals(url, plain.getDataString());
    }

    @Test
    public void aLocationPromptIsDeniedAtOnceWithGeolocationOff() {
        // Slots for origin, allow and retain; the assertions follow with no looper idle, so the
        // answer must come during the prompt call itself.
        final Object[] answer = new Object[3];
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGES, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = origin;
                answer[1] = allow;
                answer[2] = retain;
            }
        });
        // The same origin is expected back, denied and not remembered.
        assertEquals(PAGES, answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
        // Neither a runtime permission request nor a dialog is expected, so the denial comes
        // without asking the user.
        assertNull("no permission asked", shadowOf(archive).getLastRequestedPermission());
        assertNull("no dialog", ShadowAlertDialog.getLatestAlertDialog());
    }
}
