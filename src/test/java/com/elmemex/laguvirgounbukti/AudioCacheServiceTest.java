/*
 * Acts as a small host for AudioCacheService and the services it starts. Started intents are taken
 * from the shadow application and handed to one controller per service class, and await runs the
 * main looper, delivers those starts and destroys services that stopped themselves, until a
 * condition holds. A local HTTP server serves a short song, an HTML page, and a large file whose
 * second half is held back by a latch so that a download can be cancelled partway through. Every
 * cache and downloader broadcast is recorded in seen by a local receiver registered in setUp,
 * which first resets the broadcast manager's static instance and the cache's static map registry.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache service and the services it starts, driven as the host drives them, against a
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name the tests use.
     */
    private static final String P = "com.elmemex.laguvirgounbukti.";
    /**
     * Filled in setUp with i cast to a byte, so the values wrap: index 256 holds 0. That lets a
     * cached copy be compared byte for byte.
     */
    private static final byte[] SONG = new byte[3000];
    /**
     * 5 MiB, or 5,242,880 bytes. The first half, 2,621,440, is sent before the handler waits,
     * which is past the 2 MiB (2,097,152) the cancel test waits for.
     */
    private static final int BIG = 5 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> seen = new ArrayList<>();
    /** Started services the host runs, by class, with the last start id each was given. */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Read by await to tell whether stopSelf(id) named the last start, the only case where Android
     * stops the service.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /** Every intent the host was handed to start, in order (a test counts the autoplay intent). */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Counted down once big.mp3's first half is flushed.
     */
    private final CountDownLatch bigFirstHalfSent = new CountDownLatch(1);
    /**
     * Holds back big.mp3's second half. tearDown releases it so the handler never outlives a test
     * by its 20-second wait.
     */
    private final CountDownLatch bigGoOn = new CountDownLatch(1);
    /**
     * One counter for all services, so start ids only grow.
     */
    private int startId;
    private String tmpDir;
    private HttpServer server;
    private String base;
    /**
     * Written on a server pool thread, read on the test thread. Reset to null, it shows whether a
     * later request was made.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws IOException {
        // What a new process starts with: no broadcast manager yet, no registered maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Dropped so that maps registered by an earlier test are not found.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapRegistry", null);
        // Android points java.io.tmpdir at the app's cache folder.
        tmpDir = System.getProperty("java.io.tmpdir");
        // The previous value is restored in tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool, so the big.mp3 handler blocking on its latch does not stop other requests from
        // being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, "audio/mpeg", SONG);
        });
        server.createContext("/page.mp3",
                exchange -> send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/big.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared, so the client expects BIG bytes and reports progress
            // against that size.
            exchange.sendResponseHeaders(200, BIG);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[BIG / 2]);
                out.flush();
                bigFirstHalfSent.countDown();
                bigGoOn.await(20, TimeUnit.SECONDS);
                out.write(new byte[BIG - BIG / 2]);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // A filter with a category still matches broadcasts that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before the server stops, so the blocked handler can return at once.
        bigGoOn.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // --- the host ---

    /** Creates AudioCacheService and, given an intent, starts it with that intent. */
    private AudioCacheService cacheService(Intent intent) {
        // Created but not started when the intent is null, so a test can set up maps before the
        // first command.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create();
        running.put(AudioCacheService.class, controller);
        // The first start gets id 1.
        if (intent != null) controller.startCommand(0, ++startId);
        return controller.get();
    }

    private void command(Intent intent) {
        // Needs cacheService to have run first, or there is no controller.
        running.get(AudioCacheService.class).withIntent(intent).startCommand(0, ++startId);
    }

    private static Intent action(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Hands a started intent to its service, the running instance if there is one. */
    private void start(Intent intent) {
        // Recorded before the class is resolved, so a start whose class can't be loaded still
        // counts.
        started.add(intent);
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A start naming an unknown class is skipped.
            return;
        }
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        } else {
            // The running instance gets the new intent instead of a fresh service being built.
            controller.withIntent(intent);
        }
        lastStartId.put(type, ++startId);
        controller.startCommand(0, startId);
    }

    /**
     * Plays the host until done holds: runs the main looper, starts what was started, and
     * destroys a service that stopped itself (stopSelf(), or stopSelf(id) for its last start).
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        // 20 seconds in all, checked on each pass.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs work posted to the main thread, so broadcasts and results posted from
            // background threads are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) start(next);
            for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it =
                         running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
                ShadowService shadow = shadowOf(entry.getValue().get());
                // An id of 0 is taken as stopSelf(), which stops the service at once. Otherwise
                // the id must equal the last start: with starts 3 and 5, stopSelf(3) keeps the
                // service and stopSelf(5) destroys it.
                if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                        || shadow.getStopSelfId() == lastStartId.getOrDefault(entry.getKey(), -1))) {
                    entry.getValue().destroy();
                    // Removed through the iterator so the map can change during the walk, and so a
                    // later start builds a new instance.
                    it.remove();
                }
            }
            // Checked after a full pass, so a condition can depend on a service just destroyed.
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private Intent seen(String action) {
        // Searches newest first, so the latest broadcast of an action is returned.
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (seen.get(i).getAction().equals(P + action)) return seen.get(i);
        }
        return null;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : seen) if (intent.getAction().equals(P + action)) count++;
        return count;
    }

    /** An entry cached at a file with the given name in the cache folder, which is made. */
    private File cached(AudioCacheMap map, String uri, String name) throws IOException {
        // Stored under "audio/" in the cache folder, where the download test finds song.mp3.
        File file = new File(app.getCacheDir(), "audio/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        // Marked as cached and downloaded, just as a finished download would leave it.
        map.setPath(uri, file.getPath());
        map.setCached(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        return file;
    }

    // --- the tests ---

    @Test
    public void downloadCachesTheFileBroadcastsItsPathAndPlaysIt() throws Exception {
        String uri = base + "/song.mp3";
        // FLAG_IMMUTABLE marks the intent as not to be filled in by its sender. Sending it starts
        // AudioService with the action "play", which start records.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent("play").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = cacheService(action("DOWNLOAD", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // A download puts the service in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification,
                shadowOf(service).getLastForegroundNotificationId());

        await(() -> seen("AudioCache.broadcast.DOWNLOADED") != null);
        Intent downloaded = seen("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // Named from the URL's last segment inside the cache folder's "audio" folder.
        assertEquals(new File(app.getCacheDir(), "audio/song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getEntry(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, service.getCachedPath(uri));
        // The autoplay intent was sent exactly once.
        assertEquals(1, started.stream().filter(i -> "play".equals(i.getAction())).count());
        // The counted download is done: the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is found in the cache and not fetched.
        acceptHeader = null;
        command(action("DOWNLOAD", uri));
        await(() -> seen("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(path, seen("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Found in the cache, the entry goes to READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getEntry(uri).state);
        assertNull(acceptHeader);
        assertTrue("nothing was fetched: not back in the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAMissingFileEndsInError() throws Exception {
        AudioCacheService service = cacheService(null);
        // The HTML answer's message names its content type. A path with no handler is answered
        // with 404 by the server.
        String[][] cases = {{base + "/page.mp3", "text/html"}, {base + "/gone.mp3", "404"}};
        for (String[] c : cases) {
            seen.clear();
            command(action("DOWNLOAD", c[0]));
            await(() -> seen("AudioCache.broadcast.ERROR") != null);
            String message = seen("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
            assertTrue(message, message.contains(c[1]));
            CacheItem item = service.getEntry(c[0]);
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.cached);
            // A failed download leaves no file behind.
            assertFalse(new File(item.fileName).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDuringADownloadEndsInCancelledAndLeavesNoFile() throws Exception {
        String uri = base + "/big.mp3";
        AudioCacheService service = cacheService(action("DOWNLOAD", uri));
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress shows in the download notification once 2 MB are in.
        await(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024;
        });
        assertEquals(0, bigFirstHalfSent.getCount());
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getEntry(uri).state);
        Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum comes from the declared length, and the text is the file name.
        assertEquals(BIG, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("big.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.cancelDownload(uri);
        // The downloader stops itself once cancelled, and await destroys it.
        await(() -> !running.containsKey(FileDownloader.class));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getEntry(uri).state);
        // The rest arrives; the running download sees the cancel and drops its file.
        bigGoOn.countDown();
        // Waits for two CANCELLED broadcasts after the rest of the file is released.
        await(() -> count("FileDownloader.broadcast.CANCELLED") == 2);
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getEntry(uri).state);
        assertNull(seen("AudioCache.broadcast.DOWNLOADED"));
        assertNull(seen("AudioCache.broadcast.ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/kept.mp3";
        AudioCacheService service = cacheService(null);
        File file = cached(service.cacheMap, uri, "kept.mp3");
        // A local file is deleted without a network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        command(action("DELETE", uri));
        await(() -> seen("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), seen("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isCached(uri));
        // After deletion the entry stays, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getEntry(uri).state);
    }

    @Test
    public void aDownloadIntoAFolderIsNamedFromItsUrl() throws Exception {
        File folder = new File(app.getCacheDir(), "into");
        folder.mkdirs();
        start(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/song.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        await(() -> !running.containsKey(FileDownloader.class));
        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheMap() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService first = cacheService(null);
        File file = cached(first.cacheMap, uri, "song.mp3");
        // Written to "t.dat" in the app's private files.
        command(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"));
        await(() -> seen("AudioCache.broadcast.SAVED") != null);
        assertEquals("t.dat", seen("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("t.dat").isFile());

        // A new process: nothing registered; the file is loaded and becomes the current map.
        AudioCacheService.putMap("t.dat", null);
        AudioCacheService second = cacheService(
                new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"));
        // Loading registers the map under the file name.
        await(() -> AudioCacheService.getMapFor("t.dat") != null);
        // Making it current lets getEntry read the loaded map.
        second.setCurrentFile("t.dat");
        CacheItem item = second.getEntry(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), item.fileName);
    }

    @Test
    public void aMergeLoadFoldsAnOlderFileIntoTheCurrentMapAndDeletesIt() throws Exception {
        String oldUri = base + "/old.mp3";
        String bothUri = base + "/both.mp3";
        String newUri = base + "/new.mp3";
        // A standalone map written to old.dat, holding one URI only it has and one the current map
        // also has.
        AudioCacheMap old = new AudioCacheMap(null);
        cached(old, oldUri, "old.mp3");
        File loser = cached(old, bothUri, "both_old.mp3");
        AudioCacheSaver.write(app, "old.dat", old);
        File oldFile = app.getFileStreamPath("old.dat");

        // As a screen does on binding: its shared file, then its own older file merged in.
        AudioCacheService service = cacheService(null);
        service.setCurrentFile("cur.dat");
        File winner = cached(service.cacheMap, bothUri, "both.mp3");
        // An entry only the current map has, which must survive the merge.
        service.setEntryState(newUri, CacheItem.CacheState.QUEUED);
        service.mergeAndDeleteFile("old.dat");

        // The merge broadcasts LOADED, deletes old.dat and deletes the older copy of the shared
        // URI.
        await(() -> seen("AudioCache.broadcast.LOADED") != null && !oldFile.exists()
                && seen("AudioCache.broadcast.DELETED") != null);
        assertEquals("old.dat", seen("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(oldUri));
        assertEquals(CacheItem.CacheState.QUEUED, service.getEntry(newUri).state);
        // Where both held a cached file, the current one stays and the older one is deleted.
        assertEquals(winner.getPath(), service.getCachedPath(bothUri));
        assertTrue(winner.exists());
        assertFalse(loser.exists());
        assertEquals(loser.getPath(), seen("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(AudioCacheService.getMapFor("cur.dat") == service.cacheMap);
        // The merged file's map is not left registered.
        assertNull(AudioCacheService.getMapFor("old.dat"));

        // The merged file is flagged, so it is never loaded again.
        await(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.dat", false));
        // With the flag set, a second merge starts no service.
        service.mergeAndDeleteFile("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = cacheService(null);
        // The download is queued while a.dat is the current file.
        service.setCurrentFile("a.dat");
        command(action("DOWNLOAD", uri));
        // The screen switches files before the download is done.
        service.setCurrentFile("b.dat");

        await(() -> seen("AudioCache.broadcast.DOWNLOADED") != null);
        String path = seen("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).isFile());
        // The current map, now b.dat, has no entry for the URI.
        assertFalse(service.hasEntry(uri));
        // Read back from disk: the result went to the file that was current when the download was
        // asked for.
        AudioCacheMap a = AudioCacheLoader.read(app.getFileStreamPath("a.dat"));
        assertTrue(a.isCached(uri));
        assertEquals(path, a.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.getState(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
