/*
 * Robolectric tests of the launcher dashboard. Each test starts a fresh Dashboard_000 through the
 * launcher intent, reads the grid's view holders through item(), taps them, and checks the intents
 * the shadow activity records as started. The tests expect five items: four that start the screens
 * named in the classes array, and a fifth that opens the store listing, falling back to a web page
 * and then to a toast. The Glide teardown after each test matters to the first test, which waits
 * for an image that Glide loads.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elmemex.laguvirgounbukti.databinding.DashboardItemBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The web store page that the fifth item is expected to fall back to, and that the share text
     * is expected to end with.
     */
    private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.elmemex.laguvirgounbukti";

    private Dashboard_000 dashboard;
    private RecyclerView grid;

    @Before
    public void startDashboard() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and visible, so the grid has been laid out and its
        // view holders exist when the tests look them up.
        dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
        grid = dashboard.findViewById(R.id.dashboard_grid);
    }

    /**
     * Glide is one per process, but each test drops the main looper's messages at its end, so
     * loads still in flight would never finish for the next test: start it with a new Glide.
     */
    @After
    public void forgetGlide() throws Exception {
        // tearDown is not public, so it is reached by reflection; invoke(null) works only because
        // it is static.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    private DashboardItemBinding item(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // works only for items on screen; the holder's binding is cast to the dashboard item
        // binding.
        return (DashboardItemBinding) ((BindingViewHolder) grid.findViewHolderForAdapterPosition(position)).binding;
    }

    @Test
    public void showsItsTitleAndOneTitledItemPerClassWithAGlideImage() throws Exception {
        ActionBar bar = dashboard.getSupportActionBar();
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), bar.getTitle().toString());
        // Masking the display options with DISPLAY_HOME_AS_UP gives 0 only when Up is off.
        assertEquals("no Up on the root dashboard", 0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The grid must hold exactly five items, while the title loop below checks only as many as
        // the titles array holds.
        assertEquals(5, grid.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], item(i).itemTitle.getText().toString());
        }
        // Glide decodes on its own threads; GlideConfiguration asks for ARGB_8888 (Glide's own
        // default would decode these opaque images as RGB_565).
        for (int i = 0; i < 100 && !(item(4).itemImage.getDrawable() instanceof GlideBitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // If the polling ran out, this cast fails with a ClassCastException rather than an
        // assertion message.
        GlideBitmapDrawable image = (GlideBitmapDrawable) item(4).itemImage.getDrawable();
        assertEquals(Bitmap.Config.ARGB_8888, image.getBitmap().getConfig());
    }

    @Test
    public void aTapOpensTheItemsScreenAndTheStoreItemItsMarketLink() {
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // Only the first four items start screens; each started intent is taken off the shadow's
        // queue, so every pass reads its own tap's intent.
        for (int i = 0; i < 4; i++) {
            item(i).itemRoot.performClick();
            assertEquals(classes[i], shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
        // animateItems is a static flag, read after the taps and expected to be false.
        assertFalse("a tap ends the item animation", DashboardAnimationState.animateItems);
        item(4).itemRoot.performClick();
        Intent market = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.elmemex.laguvirgounbukti", market.getDataString());
    }

    @Test
    public void theStoreItemFallsBackToTheWebPageThenToAToast() {
        // With checkActivities on, startActivity throws for an intent that nothing resolves, so
        // the market link fails here and the dashboard has to fall back.
        shadowOf(dashboard.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A fake browser is registered for exactly the web store intent, so only that fallback
        // resolves.
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(web, browser);
        item(4).itemRoot.performClick();
        assertEquals(STORE_PAGE, shadowOf(dashboard).getNextStartedActivity().getDataString());

        // Once the browser is removed, neither link resolves; the tap should then start nothing
        // and show the toast instead.
        shadowOf(dashboard.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        item(4).itemRoot.performClick();
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        assertEquals(dashboard.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareActionSendsTheAppNameAndStoreLink() {
        // performClick returns true only when the view has a click listener, so this also checks
        // that the share view is wired.
        assertTrue(dashboard.findViewById(R.id.share_app).performClick());
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        // The send intent is expected inside the chooser, under EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The expected text is the app name, one space, then the store page.
        assertEquals(dashboard.getString(R.string.app_name) + " " + STORE_PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
