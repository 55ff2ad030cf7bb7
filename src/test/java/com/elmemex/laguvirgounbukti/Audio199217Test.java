/*
 * Drives the expandable audio screen through its host base class against one local HTTP server
 * that plays two roles: it serves the live stream's status page, counting each request, and it
 * answers as an HTTP proxy for the feed, recording each proxied request in proxied. A test either
 * writes a playlist file first with savePlaylistFile, so the playlist manager loads that file and
 * asks for no feed, or opens with no file, so the feed is expanded into episodes at once.
 * statusCode and feedCode can be changed partway through a test to make the next answer fail.
 * tearDown clears the proxy properties and the manager's static current playlist so that no test
 * sees another test's state.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The expandable audio screen as the host runs it: AudioService is bound the way the host binds
 * it, and the services the screen starts are handed to AudioService and to its playlist manager.
 * Its web file and live stream come from the playlist file the manager loads, pointing here; its
 * feed's placeholder address is reached through a proxy on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio199217Test extends AudioScreenHost<Audio199217> {

    public Audio199217Test() {
        super(Audio199217.class);
    }

    /**
     * Asset folder that holds the two tones. It is also the audioFolder the service's playlist
     * reports once a saved track plays.
     */
    private static final String FOLDER = "Audio199217/playlist_585032_450419_199217";
    private static final String FILE = "Audio199217_playlist.json";
    /**
     * Two items, each with an enclosure. Expanding the shipped playlist turns these into the rows
     * "Episode 1" and "Episode 2" after "Web song" and "Live radio", which gives 6 rows in all.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local feed</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's dispatcher thread reads these codes while the test thread
     * writes them.
     */
    private volatile int statusCode = 200;
    private volatile int feedCode = 200;
    /**
     * Counts status page requests from the server thread. One test expects exactly 1 after two
     * stream infos.
     */
    private final AtomicInteger statusAsked = new AtomicInteger();
    /** The paths the proxy was asked for. */
    private final List<String> proxied = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is bound to the loopback address
        // only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Status page for the stream at base + "/;stream.mp3", which is on the same host and port
        // as this server.
        server.createContext("/7.html", exchange -> {
            statusAsked.incrementAndGet();
            // Traced through the assertions on the stream info: 12 becomes "Listeners: 12 (9
            // unique)", 30 the peak, 100 the maximum, 128 the bitrate in kbps, and the last field
            // is added under the title.
            send(exchange, statusCode, "<html><body>12,1,30,100,9,128,Some Artist - Song</body></html>");
        });
        // Asked as a proxy for the shipped feed address.
        server.createContext("/podcast/feed.xml", exchange -> {
            // Requests sent through a proxy carry the absolute URL in the request line, so the
            // recorded URI is the full feed address rather than just the path.
            proxied.add(exchange.getRequestURI().toString());
            send(exchange, feedCode, RSS);
        });
        // No executor is set, so handlers run on the server's own dispatcher thread.
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set after start so the chosen port is known. Java's default non-proxy hosts include
        // 127.*, so requests to base still go directly, while the feed's other host is routed
        // here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that later tests in the same JVM are not sent through a server that has been
        // stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        // The manager keeps its current playlist in static state. Resetting it makes the next test
        // load or expand afresh.
        Audio199217_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        // The length sent in the headers is the UTF-8 byte count, not the string length. Closing
        // the body stream ends the exchange.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The playlist file as the manager's loader writes it, its web file and stream served here. */
    private void savePlaylistFile() throws IOException {
        // Four tracks: two assets named relative to FOLDER, then a web file and a live stream on
        // this server. The fourth array gives each track's source type.
        Playlist saved = new Playlist.PlaylistExpander(Audio199217.class.getName(), FOLDER).addTracks(
                new String[]{"tone_1.wav", "tone_2.wav", base + "/song.mp3", base + "/;stream.mp3"},
                new String[]{"Low tone", "High tone", "Web song", "Live radio"},
                new String[]{"A short D", "A short F sharp", "A song on the web", "A live stream"},
                new String[]{"asset", "asset", "web", "stream"}).build();
        // Saved under FILE, so the screen's manager finds a saved playlist and does not ask for
        // the feed.
        new Playlist.PlaylistLoader(saved).save(app, FILE);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Chooses "Track info" in the row's context menu and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // A long click opens the row's context menu, whose first entry must be "Track info".
        assertTrue(row(position).performLongClick());
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", shadowOf(menu).getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        // Dialog 2 is made once and shown again for each track.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        // Checked only after the dialog shows, by which point the lookup's pending item must have
        // been cleared.
        assertNull("the lookup is over", screen.pendingTrackItem);
        assertTrue(screen.showingTrackInfo);
        return info;
    }

    private void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);
    }

    /**
     * Android prepares a managed dialog on each show, Robolectric only when it makes it: a dialog
     * made anew stands for that where only onPrepareDialog fills it (a stream's info).
     */
    private void prepareOnShow() {
        // Id 2 is the track info dialog, per the comment in trackInfo. Removing it makes the next
        // show create it anew.
        screen.removeDialog(2);
    }

    @Test
    public void fromTheDashboardItLoadsItsSavedPlaylistAndPlaysATrack() throws Exception {
        savePlaylistFile();
        openFromDashboard(1);

        // Dashboard position 1 opens this screen, titled "Playlist 2".
        assertEquals("Playlist 2", screen.getSupportActionBar().getTitle().toString());
        // 4 rows, which are the saved file's tracks. Expanding the feed would give 6.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Low tone|High tone|Web song|Live radio",
                rowTitle(0) + "|" + rowTitle(1) + "|" + rowTitle(2) + "|" + rowTitle(3));
        // The web row carries this server's URL, which only the saved file holds.
        assertEquals(base + "/song.mp3", item(2).uri);
        assertEquals("No track", text(R.id.track_title));
        // A playlist with a feed can be refreshed.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

        // The row click starts AudioService with an intent, and runServices hands that intent to
        // the bound service.
        row(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals(FOLDER, service.getPlaylist().audioFolder);
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        // Previous from index 1 moves to index 0.
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Low tone", text(R.id.track_title));

        // Stop empties the now-playing bar back to "No track".
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        runServices();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetAWebFileAndALiveStream() throws Exception {
        savePlaylistFile();
        // The shadow retriever is told what the asset and the web file hold.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/tone_2.wav");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // Only the test's own descriptor is closed; the key has already been made from it.
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        // A web source is keyed by its URL string alone.
        DataSource web = DataSource.toDataSource(base + "/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Web album");
        open(new Intent(app, Audio199217.class));

        Dialog info = trackInfo(1);
        assertEquals("High tone", shown(info, R.id.title_text));
        assertEquals("Ann", shown(info, R.id.artist_text));
        // The asset has no album metadata, so the album text is empty and its heading is hidden.
        assertNull(shown(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2017", shown(info, R.id.year_text));
        assertEquals("A short F sharp", shown(info, R.id.description_text));
        assertNull("no stream status for a file", shown(info, R.id.shoutcast_text));
        close(info);

        info = trackInfo(2);
        assertEquals("Web song", shown(info, R.id.title_text));
        // The same dialog is reused for each track, so fields from the previous track must be
        // cleared.
        assertNull("nothing left of the asset's info", shown(info, R.id.artist_text));
        assertEquals("Web album", shown(info, R.id.album_text));
        assertEquals("A song on the web", shown(info, R.id.description_text));
        close(info);

        // A stream's info is filled only when the dialog is prepared, so the dialog is made anew
        // first.
        prepareOnShow();
        info = trackInfo(3);
        String eol = System.getProperty("line.separator");
        // The track title, a blank line, then the song named on the status page.
        assertEquals("Live radio" + eol + eol + "Some Artist - Song", shown(info, R.id.title_text));
        assertEquals(String.join(eol, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.year_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
        close(info);
    }

    @Test
    public void aMissingAssetFallsBackToItsTextsAndAStreamWithoutStatusIsNotAskedAgain() throws Exception {
        savePlaylistFile();
        open(new Intent(app, Audio199217.class));
        // The asset can't be opened, so the info falls back to the playlist's title and
        // description.
        item(0).uri = "missing.wav";
        Dialog info = trackInfo(0);
        assertEquals("Low tone", shown(info, R.id.title_text));
        assertEquals("A short D", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        close(info);

        // The status page now answers 404.
        statusCode = 404;
        prepareOnShow();
        info = trackInfo(3);
        assertEquals("Live radio", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // The stream's URL is remembered as having no status page.
        assertEquals(base + "/;stream.mp3", screen.noStatusPageUrl);
        close(info);
        // The stream is known to have no status page: the info shows at once.
        prepareOnShow();
        info = trackInfo(3);
        assertEquals("Live radio", shown(info, R.id.title_text));
        // Only the first stream info asked for the status page; the second did not.
        assertEquals(1, statusAsked.get());
    }

    @Test
    public void refreshingWhileATrackPlaysKeepsThatTrack() throws Exception {
        // No saved file, so opening expands the feed through the proxy.
        openFromDashboard(1);
        // The feed's entry gives way to its two episodes: 6 rows.
        assertEquals(6, list.getAdapter().getItemCount());
        row(1).performClick();
        runServices();
        assertEquals("High tone", text(R.id.track_title));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        runServices();
        // One feed request at open plus one for the refresh.
        assertEquals(2, proxied.size());
        // The playing track keeps index 1 in the refreshed list.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        // Next moves from index 1 to the web song at index 2.
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Web song", text(R.id.track_title));
    }

    @Test
    public void withoutASavedFileItExpandsItsFeedRefreshesOnRequestAndKeepsTheResult() throws Exception {
        open(new Intent(app, Audio199217.class));
        // Not loaded, so expanded at once: the feed gives way to its episodes.
        assertEquals(1, proxied.size());
        assertEquals("http://example.com/podcast/feed.xml", proxied.get(0));
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Web song|Live radio|Episode 1|Episode 2",
                rowTitle(2) + "|" + rowTitle(3) + "|" + rowTitle(4) + "|" + rowTitle(5));
        // Row 3 is the saved live stream.
        assertTrue(item(3).source.isLiveStream());
        // The expanded playlist was saved, so later screens load it.
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Refresh: the spinner turns while the manager expands, and stops with the result.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The refresh item shows an action view while the manager expands the feed.
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        // The refresh fetched the feed a second time, and the list stays at 6 rows.
        assertEquals(2, proxied.size());
        assertEquals(6, list.getAdapter().getItemCount());

        // A feed that fails stops the spinner and keeps the list.
        feedCode = 404;
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        runServices();
        assertNull(refresh.getActionView());
        // A failed expansion is reported through the manager's status while the old rows stay.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio199217_PlaylistManager.getStatus(screen));
        assertEquals(6, list.getAdapter().getItemCount());

        // The next screen loads the kept file, with no feed asked for.
        open(new Intent(app, Audio199217.class));
        // The new screen loads the kept file. The proxy count stays at 3: open, refresh and the
        // failed refresh.
        assertEquals(PlaylistStatus.SAVED, Audio199217_PlaylistManager.getStatus(screen));
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Episode 2", rowTitle(5));
        assertEquals(3, proxied.size());
    }
}
