/*
 * Robolectric tests that run three IntentService playlist managers through the same steps, using
 * the Manager table. Each entry pairs a service class with a Feed subclass, the service's action
 * prefix and accessors for its static playlist. Intents are named prefix plus action, with extras
 * under the shared EXTRA prefix, and are started through ServiceController. Results come back as
 * local broadcasts, which a receiver collects and await() polls while idling the main looper. A
 * local HttpServer serves an RSS feed, whose URL the Feed subclasses inject as the second track,
 * and two latches let a test hold that response to cancel mid-expansion. tearDown destroys every
 * started service, stops the server and clears each static playlist, because those statics outlive
 * the test instance.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the three managers, driven by its intents as the host runs an IntentService: the work
 * runs on the service's own worker thread, and the results come back as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The prefix of every extra key the managers read and write, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.elmemex.laguvirgounbukti.PlaylistManager.extra.";
    /**
     * One file name serves save, load and expand; it lives in the app's private files directory,
     * reached through getFileStreamPath.
     */
    private static final String FILENAME = "Test_playlist.json";

    /** A manager: its class, one whose track arrays hold the test's feed, and its static playlist. */
    private static final class Manager {
        /**
         * type serves save and load, while withFeed, a subclass of type, serves expand and cancel,
         * where the feed has to be present.
         */
        final Class<? extends IntentService> type;
        final Class<? extends IntentService> withFeed;
        final String prefix;
        /**
         * set and get reach each manager's own static playlist, whose accessor names differ
         * between the three classes; set(null) clears it.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Manager(Class<? extends IntentService> type, Class<? extends IntentService> withFeed, String prefix,
                Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.withFeed = withFeed;
            this.prefix = prefix;
            this.set = set;
            this.get = get;
        }
    }

    /**
     * Every test loops over these entries, so all three managers must answer the same intents in
     * the same way.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio126623_PlaylistManager.class, Feed126623.class, Audio126623_PlaylistManager.getActionPrefix(),
                Audio126623_PlaylistManager::setPlaylist, Audio126623_PlaylistManager::getPlaylist),
        new Manager(Audio199217_PlaylistManager.class, Feed199217.class, Audio199217_PlaylistManager.getActionPrefix(),
                Audio199217_PlaylistManager::setCurrentPlaylist, Audio199217_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio373934_PlaylistManager.class, Feed373934.class, Audio373934_PlaylistManager.getActionPrefix(),
                Audio373934_PlaylistManager::setCachedPlaylist, Audio373934_PlaylistManager::getCachedPlaylist),
    };

    /**
     * It is static because withFeed, a static method, reads it; setUp fills it with the server's
     * port, and the expand test later points it at a missing path.
     */
    private static String feedUrl;

    /** The track arrays the screens pass, with the second track a feed. */
    static Resources withFeed(Resources base) {
        // A Resources object built over the same assets, metrics and configuration that overrides
        // only two arrays; every other array comes from the base.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio126623_track_files) {
                    // feedUrl is read at call time, so a later change to it reaches managers
                    // started afterwards.
                    return new String[]{"tone_1.wav", feedUrl};
                } else if (id == R.array.Audio126623_track_types) {
                    return new String[]{"asset", "feed"};
                }
                return super.getStringArray(id);
            }
        };
    }

    /**
     * Public and static so that Robolectric can construct it as a service; its getResources
     * returns the wrapped resources, so the two track arrays read through it hold the feed.
     */
    public static class Feed126623 extends Audio126623_PlaylistManager {
        @Override
        public Resources getResources() {
            return withFeed(super.getResources());
        }
    }

    /**
     * The same wrapping for the second manager.
     */
    public static class Feed199217 extends Audio199217_PlaylistManager {
        @Override
        public Resources getResources() {
            return withFeed(super.getResources());
        }
    }

    /**
     * The same wrapping for the third manager.
     */
    public static class Feed373934 extends Audio373934_PlaylistManager {
        @Override
        public Resources getResources() {
            return withFeed(super.getResources());
        }
    }

    /**
     * A channel of three items, where the middle one has no enclosure, so expanding it should give
     * two web tracks; the channel's title, author and description should become the playlist's,
     * and the first item also carries a description, an author and a pubDate.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Local feed</title><itunes:author>Feed author</itunes:author><description>About it</description>"
            + "<image><title>Logo</title></image>"
            + "<item><title>Episode 1</title><description>One</description><itunes:author>Host</itunes:author>"
            + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Application app;
    private HttpServer server;
    /**
     * Both latches are null except in the cancel test: feedRequested signals that the request has
     * arrived, and feedReleased lets the handler answer.
     */
    private CountDownLatch feedRequested;
    private CountDownLatch feedReleased;
    /**
     * Every service started through start(), so tearDown can destroy them all.
     */
    private final List<ServiceController<? extends IntentService>> controllers = new ArrayList<>();
    /**
     * receiver fills this on the main thread, since LocalBroadcastManager delivers through the
     * main looper; await idles that looper before it reads the list.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One filter lists every broadcast name of all three managers, so received gathers results
        // from any of them and await selects by full action.
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + name);
            }
        }
        // An intent matches only if the filter holds all of its categories, so this lets in
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 asks the system for a free port, which is read back below into feedUrl; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // This runs on the server's thread; when the latches are set, the response is held
            // until the test releases it or 10 seconds pass.
            if (feedRequested != null) {
                feedRequested.countDown();
                try {
                    feedReleased.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = RSS.getBytes("UTF-8");
            // The length is fixed from the UTF-8 bytes; any path other than this context gets the
            // server's 404, which the expand test relies on.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @After
    public void tearDown() {
        // The receiver is unregistered, the services destroyed and the server stopped before each
        // manager's static playlist is cleared.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends IntentService> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
        for (Manager m : MANAGERS) {
            m.set.accept(null);
        }
    }

    private ServiceController<? extends IntentService> start(Class<? extends IntentService> type) {
        // create() runs onCreate, which for an IntentService starts its worker thread; each
        // startCommand then queues its intent on that thread in order.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller;
    }

    private static Intent intent(Manager m, String action, String filename) {
        // Actions are named prefix plus "action." plus the name; FILENAME is put even when it is
        // null, as it is for CANCEL.
        Intent intent = new Intent(m.prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** The next broadcast of this name, once the worker thread has sent it. */
    private Intent await(Manager m, String name) throws InterruptedException {
        // Polls for up to 10 seconds: each pass idles the main looper so pending local broadcasts
        // reach receiver, then takes the first intent whose action matches.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(m.prefix + "broadcast." + name)) {
                    // Removing the match lets a later await for the same name wait for a fresh
                    // broadcast, and returning at once avoids iterating a list that has just
                    // changed.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // The failure lists what did arrive, so a wrong name or a wrong manager shows up.
        throw new AssertionError("no " + name + " from " + m.type.getSimpleName() + ", got " + received);
    }

    private Playlist screenPlaylist(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The expand test expects this path back as the playlist's audioFolder.
        builder.sourcePath = "Audio126623/playlist_585032_450419_126623";
        if (withTracks) {
            // Without tracks, the playlist is in the state in which a screen hands it over before
            // expansion; with them, the four arrays fill it for the save test.
            builder.fromResources(app, R.array.Audio126623_track_files, R.array.Audio126623_track_titles,
                    R.array.Audio126623_track_descriptions, R.array.Audio126623_track_types);
        }
        // Shuffle and repeat modes are set so the load check can see that both survive the file.
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "com.elmemex.laguvirgounbukti.Audio126623";
        return builder.build();
    }

    private static Intent expandIntent(Manager m) {
        Intent expand = intent(m, "EXPAND", FILENAME);
        // The arrays go to the manager by resource id, not by content.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio126623_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio126623_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio126623_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio126623_track_types);
        // Saving after expanding is why the expand test also waits for PLAYLIST_SAVED and then
        // looks for the file.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void saveThenLoadGivesThePlaylistBackAndAnOldOrMissingFileIsNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist playlist = screenPlaylist(true);
            // The index, title and comment give the file state beyond the tracks, which the load
            // has to restore.
            playlist.setCurrentIndex(2);
            playlist.title = "Title";
            playlist.comment = "Comment";
            m.set.accept(playlist);
            ServiceController<? extends IntentService> manager = start(m.type);
            // The arguments are flags and start id; each later command in this loop takes the next
            // id.
            manager.withIntent(intent(m, "SAVE", FILENAME)).startCommand(0, 1);
            assertEquals(FILENAME, await(m, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            // The static playlist is cleared first, so whatever get returns after LOAD came from
            // the file.
            m.set.accept(null);
            manager.withIntent(intent(m, "LOAD", FILENAME)).startCommand(0, 2);
            assertEquals(playlist.id, await(m, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = m.get.get();
            Playlist.resetComparison();
            assertTrue(loaded.matches(playlist));
            assertTrue(loaded.hasSameOrder(playlist));
            assertEquals(2, loaded.getCurrentIndex());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            // Joining four fields into one string lets a single assertion show all of them when it
            // fails.
            assertEquals("Title Comment " + playlist.audioFolder + " " + playlist.ownerClassName,
                    loaded.title + " " + loaded.comment + " " + loaded.audioFolder + " " + loaded.ownerClassName);

            File file = app.getFileStreamPath(FILENAME);
            // 90,000,000 ms is 25 hours, so the file is now more than a day old, and LOAD is
            // expected to report STALE instead of loading it.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 90000000L));
            manager.withIntent(intent(m, "LOAD", FILENAME)).startCommand(0, 3);
            assertEquals("STALE", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // With the file gone, the same LOAD must report NOT_FOUND.
            assertTrue(file.delete());
            manager.withIntent(intent(m, "LOAD", FILENAME)).startCommand(0, 4);
            assertEquals("NOT_FOUND", await(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandTurnsAFeedServedHereIntoItsItemsAndSavesTheResult() throws Exception {
        for (Manager m : MANAGERS) {
            // As the screens' expandPlaylist hands over the playlist: no tracks yet.
            m.set.accept(screenPlaylist(false));
            // The withFeed class is used so the track arrays hold the served feed.
            start(m.withFeed).withIntent(expandIntent(m)).startCommand(0, 1);
            Intent expanded = await(m, "PLAYLIST_EXPANDED");
            // Expansion and saving arrive as two broadcasts, and both must come before the
            // playlist and the file are checked.
            await(m, "PLAYLIST_SAVED");

            Playlist playlist = m.get.get();
            assertEquals(playlist.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("com.elmemex.laguvirgounbukti.Audio126623", playlist.ownerClassName);
            assertEquals("Audio126623/playlist_585032_450419_126623", playlist.audioFolder);
            assertEquals("Local feed|Feed author|About it", playlist.title + "|" + playlist.author + "|"
                    + playlist.description);
            // Three tracks are expected: the asset tone, then the two feed items that have
            // enclosures, with the item without audio left out.
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            AudioItem first = playlist.getItem(1);
            // The album is expected to be the channel title, and the year to come from the item's
            // pubDate.
            assertEquals("http://127.0.0.1/1.mp3|Episode 1|One|Host|Local feed|2003", first.uri + "|" + first.title
                    + "|" + first.description + "|" + first.artist + "|" + first.album + "|" + first.year);
            assertEquals(AudioItem.Source.WEB, first.source);
            assertEquals("http://127.0.0.1/2.mp3", playlist.getItemUri(2));
            // Deleting the file keeps the next manager from finding this one's output, and the
            // missing-feed check below relies on no file existing.
            assertTrue(app.getFileStreamPath(FILENAME).delete());
        }

        // A feed that cannot be read fails the expansion, so no list without its items is kept.
        Manager m = MANAGERS[0];
        // The server has no context for missing.xml, so the fetch gets a 404.
        feedUrl = feedUrl.replace("feed.xml", "missing.xml");
        m.set.accept(screenPlaylist(false));
        start(m.withFeed).withIntent(expandIntent(m)).startCommand(0, 1);
        assertEquals("ERROR_EXPANDING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The absent file shows that the failed expansion saved nothing.
        assertFalse(app.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void cancelReportsALoadOrAnExpansionAsCancelled() throws Exception {
        for (Manager m : MANAGERS) {
            // Fresh latches each round make the handler block until released, which holds the
            // expansion in its fetch.
            feedRequested = new CountDownLatch(1);
            feedReleased = new CountDownLatch(1);
            m.set.accept(screenPlaylist(false));
            ServiceController<? extends IntentService> manager = start(m.withFeed);
            manager.withIntent(expandIntent(m)).startCommand(0, 1);
            // The wait lasts until the feed request reaches the server, so CANCEL is sent while
            // the expansion is blocked in its fetch.
            assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
            manager.withIntent(intent(m, "CANCEL", null)).startCommand(0, 2);
            // The feed is released only after CANCEL has been sent, so the expansion completes its
            // fetch with the cancel already in place.
            feedReleased.countDown();
            assertEquals("CANCELLED_EXPANDING", await(m, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertFalse(app.getFileStreamPath(FILENAME).exists());

            // The cancel holds for the rest of this manager's life.
            manager.withIntent(intent(m, "LOAD", FILENAME)).startCommand(0, 3);
            // A LOAD sent later to the same service is expected to report CANCELLED_LOADING with
            // its file name set, instead of loading.
            Intent error = await(m, "ERROR");
            assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
            assertNotNull(error.getStringExtra(EXTRA + "FILENAME"));
        }
    }
}
