/*
 * Drives the track info tasks and SetRingtoneService under Robolectric, using the bundled assets
 * and a local HTTP server, and records what the listeners and broadcasts receive. setUp starts the
 * server on a free port with three paths and registers a local broadcast receiver. Each test
 * starts a task or the service, then calls until, which idles the main looper until the recorded
 * lists grow. The /7.html handler chooses between the stream bytes and the status page by
 * User-Agent. The hold and release latches let a test pause a request in flight, and tearDown
 * opens release and stops the server.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The service side of track info and default sounds: the track info lookups hand their listeners
 * what they found, and SetRingtoneService makes a track a default sound. Inputs come from the
 * assets and from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The asset folder that asset() reads from and that the service receives as AUDIO_FOLDER;
     * every tone file the tests name must be in it.
     */
    private static final String FOLDER = "Audio126623/playlist_585032_450419_126623";
    /**
     * The prefix of the service's extra and action names. The receiver strips it, so broadcasts
     * holds bare names such as ERROR.
     */
    private static final String RS = "com.elmemex.laguvirgounbukti.SetRingtoneService.";
    /**
     * The numbers before the title map to current listeners 12, status 1, peak 30, max 100, unique
     * 9 and bitrate 128, as htmlTaskReadsTheStreamsStatusPage checks. The title keeps its own
     * comma.
     */
    private static final String STATUS =
            "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,30,100,9,128,Some Artist - Song, live</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the listeners got, in order. */
    private final List<Object> got = new ArrayList<>();
    /**
     * Action names of the service's broadcasts, in order, with the prefix removed.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * While hold is set, /7.html requests wait here until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opens on the first /7.html request, so a test knows its task is in flight.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * These are volatile because server pool threads read them while the test thread changes them
     * between tasks.
     */
    private volatile int pageStatus = 200;
    private volatile String page = STATUS;
    private volatile boolean hold;
    /**
     * The bytes of tone_2.wav. They are served as the stream and as /song.wav, and compared with
     * the file the service writes for the notification sound.
     */
    private byte[] song;

    /**
     * Listeners append to got from the main looper, and tests read it after until returns.
     */
    private final MetadataListener metadataListener = result -> got.add(result);
    private final AudioLoadListener statusListener = new AudioLoadListener() {
        @Override
        public void onLoaded(AudioResult result) {
            got.add(result);
        }

        @Override
        public void onMessage(String message, int code) {
            // Messages are stored as "text code", so tests compare them with the URL plus an
            // HtmlMetadataTask constant.
            got.add(message + " " + code);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Clears LocalBroadcastManager's static singleton so that each test registers with a fresh
        // manager for its own application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        song = asset("tone_2.wav");
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a request held on release does not block the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            // Waits at most 10 seconds (see await), so a request left held cannot stall its thread
            // forever.
            if (hold) await(release);
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // As such servers do, a client that is no browser gets the stream.
            if (agent == null || !agent.contains("Mozilla")) {
                send(exchange, 200, song);
            } else {
                send(exchange, pageStatus, page.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/song.wav", exchange -> send(exchange, 200, song));
        // An empty body, which send turns into -1, the HttpServer value for no body.
        server.createContext("/gone.wav", exchange -> send(exchange, 404, new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(RS + "RINGTONE_SET");
        filter.addAction(RS + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(RS.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // sendResponseHeaders takes 0 to mean chunked with unknown length and -1 to mean no body,
        // so an empty array is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            // The boolean result is ignored, so after 10 seconds the caller simply carries on.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(FOLDER + "/" + name)) {
            // The fixed buffer holds only files up to 100000 bytes. read returns -1 at the end of
            // the file, or 0 once the buffer is full, and either value ends the loop.
            byte[] buffer = new byte[100000];
            int length = 0;
            for (int count; (count = in.read(buffer, length, buffer.length - length)) > 0; ) {
                length += count;
            }
            // Trims the array to the bytes actually read.
            return Arrays.copyOf(buffer, length);
        }
    }

    /** Runs the main looper, where the tasks and services hand on their results, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // A 10 second wall-clock limit; when it passes, the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the onPostExecute calls and broadcast deliveries posted so far. The
            // sleep gives the background threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static void addMetadata(DataSource source) {
        // The shadow retriever returns these values only for this exact data source, so the task
        // must use the same descriptor, offset and length, or the same URL.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    }

    private void assertMetadata() {
        // Exactly one entry, so the listener must be called only once.
        assertEquals(1, got.size());
        MetadataResult result = (MetadataResult) got.get(0);
        assertEquals(Arrays.asList("Ann", "Tones", "2017"),
                Arrays.asList(result.artist, result.album, result.year));
    }

    // --- the track info lookups ---

    @Test
    public void assetTaskReadsTheTrackFileAndClosesIt() throws Exception {
        // The retriever is a shadow: it is told what the asset's file descriptor holds.
        AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/tone_1.wav");
        addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength()));
        new AssetInfoTask(metadataListener).execute(file);
        until(() -> !got.isEmpty());
        assertMetadata();
        // The task must close the asset descriptor once it has read it, which leaves the
        // underlying descriptor invalid.
        assertFalse(file.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void streamTaskReadsTheFileAtItsUrl() throws Exception {
        // The file is served, but the shadow retriever fetches nothing: it is told what it holds.
        String url = base + "/song.wav";
        addMetadata(DataSource.toDataSource(url));
        new StreamInfoTask(metadataListener).execute(url);
        until(() -> !got.isEmpty());
        assertMetadata();
    }

    @Test
    public void aFileThatCannotBeReadGivesNoMetadata() throws Exception {
        String url = base + "/gone.wav";
        // The shadow throws for this source as setDataSource does for an unreadable file, and the
        // listener must then receive a single null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("setDataSource failed"));
        new StreamInfoTask(metadataListener).execute(url);
        until(() -> !got.isEmpty());
        assertEquals(Arrays.asList((Object) null), got);
    }

    @Test
    public void htmlTaskReadsTheStreamsStatusPage() throws Exception {
        // Only /7.html serves STATUS, so the task must request that path with a browser
        // User-Agent, even though the URL ends in ;stream.mp3.
        new HtmlMetadataTask(statusListener).execute(base + "/;stream.mp3");
        until(() -> !got.isEmpty());
        assertEquals(1, got.size());
        AudioResult result = (AudioResult) got.get(0);
        assertEquals("Some Artist - Song, live", result.getCurrentSong());
        assertEquals(Arrays.asList(1, 12, 9, 30, 100, 128), Arrays.asList(result.status,
                result.currentListeners, result.uniqueListeners, result.peakListeners,
                result.maxListeners, result.bitrate));
    }

    @Test
    public void withoutAStatusTheListenerGetsTheUrlWithWhyThenTheEmptyResult() throws Exception {
        String url = base + "/stream";
        // No status page there.
        pageStatus = 404;
        page = "<html><body>Not found</body></html>";
        new HtmlMetadataTask(statusListener).execute(url);
        // Each failure hands the listener two things: first the URL with its code, then
        // AudioResult.empty().
        until(() -> got.size() == 2);
        // An HTML page that is no status.
        pageStatus = 200;
        new HtmlMetadataTask(statusListener).execute(url);
        until(() -> got.size() == 4);
        assertEquals(Arrays.asList(url + " " + HtmlMetadataTask.NO_STATUS_PAGE,
                url + " " + HtmlMetadataTask.NOT_A_STATUS), Arrays.asList(got.get(0), got.get(2)));
        // assertSame requires the empty result to be one shared instance.
        assertSame(AudioResult.empty(), got.get(1));
        assertSame(AudioResult.empty(), got.get(3));
        // A server that cannot be reached.
        server.stop(0);
        new HtmlMetadataTask(statusListener).execute(url);
        until(() -> got.size() == 6);
        assertEquals(url + " " + HtmlMetadataTask.UNREACHABLE, got.get(4));
        assertSame(AudioResult.empty(), got.get(5));
    }

    @Test
    public void aCancelledTaskHandsNothing() throws Exception {
        // hold makes the /7.html handler wait on release, so the cancel below happens while the
        // request is still pending.
        hold = true;
        HtmlMetadataTask task = new HtmlMetadataTask(statusListener);
        task.execute(base + "/");
        await(asked);
        // Cancelling through the InfoLoadTask type checks that HtmlMetadataTask is one and that
        // cancel works there.
        InfoLoadTask kept = task;
        kept.cancel(true);
        release.countDown();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no listener may
        // fire.
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(got.isEmpty());
    }

    // --- SetRingtoneService ---

    private void setAs(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RS + "AUDIO_ITEM", item)
                .putExtra(RS + "AUDIO_FOLDER", FOLDER)
                .putExtra(RS + "RINGTONE_TYPE", type);
        // Counting beforehand makes the wait end on this call's own broadcast, whether
        // RINGTONE_SET or ERROR.
        int before = broadcasts.size();
        // startCommand passes flags 0 and start id 1. The broadcast may come later, so until polls
        // for it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        until(() -> broadcasts.size() > before);
    }

    @Test
    public void setsEachOfTheThreeDefaultSounds() throws Exception {
        AudioItem ringtone = new AudioItem(AudioItem.Source.ASSET, "tone_1.wav", "First tone", "");
        // A WEB item is fetched from the local server, while ASSET items are read from FOLDER.
        AudioItem notification = new AudioItem(AudioItem.Source.WEB, base + "/song.wav", "Song", "");
        AudioItem alarm = new AudioItem(AudioItem.Source.ASSET, "tone_3.wav", "Third tone", "");
        setAs(ringtone, RingtoneManager.TYPE_RINGTONE);
        setAs(notification, RingtoneManager.TYPE_NOTIFICATION);
        setAs(alarm, RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);

        // Each default is a media store entry of its kind whose file holds the track.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        // The expected file contents, in the same order as types.
        byte[][] sources = {asset("tone_1.wav"), song, asset("tone_3.wav")};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < 3; i++) {
            // The default URI stored for each type leads to the media store row the service
            // inserted.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(set, new String[] {
                    MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(folders[i], file.getParentFile().getName());
                assertArrayEquals(sources[i], Files.readAllBytes(file.toPath()));
                // Exactly one flag is 1, the one matching the type; for example, for i = 1 only
                // IS_NOTIFICATION is set.
                assertEquals(Arrays.asList(i == 0, i == 1, i == 2), Arrays.asList(
                        row.getInt(1) == 1, row.getInt(2) == 1, row.getInt(3) == 1));
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadSetsNothing() throws Exception {
        // missing.wav is not in FOLDER, and gone.wav answers 404.
        setAs(new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", ""),
                RingtoneManager.TYPE_RINGTONE);
        setAs(new AudioItem(AudioItem.Source.WEB, base + "/gone.wav", "Gone", ""),
                RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
        // A failure writes no default, so both URIs stay null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
