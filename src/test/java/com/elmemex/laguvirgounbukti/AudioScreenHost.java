/*
 * Base for Robolectric tests of an audio screen. Before each test it creates AudioService with a
 * START intent, gives every media source a length of DURATION, clears the LocalBroadcastManager
 * singleton and registers the service's binder so that the screen's bindService reaches it. After
 * each test it destroys the service and clears that shared state and Glide. Subclasses open a
 * screen with open or openFromDashboard, then drive it with tap, choose and the row helpers. Every
 * step that may start services ends in runServices. Time moves only when idle, pass or until run
 * the main looper.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elmemex.laguvirgounbukti.databinding.DashboardItemBinding;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the audio screen tests: AudioService is bound the way the host binds it,
 * every service the screen starts is handed to its service, every track lasts DURATION, and each
 * test has its own LocalBroadcastManager and Glide. Also the user's steps on the screen.
 */
public abstract class AudioScreenHost<A extends AndromoActivity> {

    /**
     * Length in milliseconds of every track, so tests can work out positions and where a track
     * ends.
     */
    static final int DURATION = 5000;

    private final Class<A> screenClass;
    Application app;
    ServiceController<AudioService> serviceController;
    AudioService service;
    A screen;
    RecyclerView list;

    AudioScreenHost(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void bindAudioService() {
        // MediaInfo takes a duration and a preparation delay; a delay of 0 lets prepare finish
        // without the clock moving.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
        // One LocalBroadcastManager per test: screens left started stay out of other tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // This START intent creates the service and is also the key for the bind registration
        // below, so a screen's bind intent must match it to get the binder.
        Intent start = new Intent("com.elmemex.laguvirgounbukti.audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
    }

    @After
    public void unbindAudioService() throws Exception {
        // The service is destroyed first, before the shared state it may still use is cleared.
        serviceController.destroy();
        DataSource.reset();
        // Cleared again, so the next getInstance call, in this test class or another, builds a new
        // manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Glide.tearDown is not public, so it is reached by reflection; it drops the Glide
        // singleton so the next test builds its own.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    /**
     * Runs everything already queued on the main looper without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock forward by millis and runs the delayed tasks that fall due, e.g. pass(1000)
     * moves a playing track by 1000 ms.
     */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (lookups, an IntentService's worker) to be done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 tries 10 ms apart, about ten seconds. Each try idles the main looper so
        // that results posted back from workers are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checks once more, so success on the last try still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The host's part of startService: AudioService intents go to the bound service; a playlist
     * manager runs its intent on its worker until it stops itself.
     */
    void runServices() throws Exception {
        Intent intent;
        // Each call pops the oldest started intent. The loop goes on until the queue is empty, so
        // services started while earlier intents were handled also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                serviceController.withIntent(intent).startCommand(0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                // The manager class is found only by its name's suffix, so it is loaded by name
                // and built like any service.
                IntentService manager = Robolectric.buildService(
                        Class.forName(name, true, app.getClassLoader()).asSubclass(IntentService.class),
                        intent).create().startCommand(0, 1).get();
                until(() -> shadowOf(manager).isStoppedBySelf());
            }
            // Runs the main-thread results of this intent before the next intent is handled;
            // intents for other services are popped and dropped.
            idle();
        }
    }

    /** Starts the launcher, taps the dashboard's tile and opens the screen it starts. */
    void openFromDashboard(int tile) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the dashboard through create, start and resume, so its grid is laid out.
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launch).setup().get();
        RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
        ((DashboardItemBinding) ((BindingViewHolder) grid.findViewHolderForAdapterPosition(tile)).binding).itemRoot.performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass.getName(), opened.getComponent().getClassName());
        open(opened);
    }

    void open(Intent intent) throws Exception {
        // The screen may start services while it is created, so the queue is run once the looper
        // is idle.
        screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        idle();
        list = screen.findViewById(R.id.recycler);
        runServices();
    }

    void open() throws Exception {
        open(new Intent(app, screenClass));
    }

    void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    View row(int position) {
        // Scrolling first makes sure the row has a view holder.
        list.scrollToPosition(position);
        pass(20); // a frame: the list lays out its changed rows
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** Long-presses the row and returns its context menu (a dialog of the menu's titles). */
    AlertDialog contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // The dialog's adapter items print as the menu titles.
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            titles.add(shadowOf(menu).getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Chooses the titled item of the row's context menu, before the main looper runs again. */
    void chooseNow(int position, String title) {
        AlertDialog menu = contextMenu(position);
        int index = titles(menu).indexOf(title);
        assertTrue(title + " in " + titles(menu), index >= 0);
        // No idle here, so the caller can check the state before any work the click posted has
        // run.
        shadowOf(menu).clickOnItem(index);
    }

    void choose(int position, String title) {
        chooseNow(position, title);
        idle();
    }

    String sharedText() {
        // Pops the next activity the screen started and requires a plain-text ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for a track info lookup, which runs on AsyncTask's threads, to show its dialog. */
    android.support.v7.app.AlertDialog awaitTrackInfo() throws InterruptedException {
        // Looks for the support AlertDialog type, so a framework dialog shown earlier does not end
        // the wait.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null means the view is hidden, which tests can tell apart from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
