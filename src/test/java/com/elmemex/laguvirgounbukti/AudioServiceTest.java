/*
 * Drives AudioService directly through start commands, while a local receiver records the state
 * carried by each STATE_CHANGED broadcast in the order it arrives. setUp creates the service and
 * unwraps its binder to reach the instance. playTrack installs a playlist built from the
 * Audio126623 resources and sends the play action. send runs each command and idles the main
 * looper so broadcasts and player callbacks settle before the asserts. The clock is then moved
 * against the fixed DURATION to check positions, the end of a track under each repeat mode,
 * shuffle order, and a play intent that must first load its playlist through
 * Audio126623_PlaylistManager.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final int DURATION = 5000;
    /**
     * Prefix of the extra keys used here: STATE, TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.elmemex.laguvirgounbukti.extra.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Filled only when the main looper runs, because local broadcasts are delivered there.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
    };

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
        // As the screens listen: their filters hold the DEFAULT category.
        IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = new Intent("com.elmemex.laguvirgounbukti.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The host's part of bindService: the screen unwraps the binder.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The receiver is removed before the service is destroyed, so states from its shutdown are
        // not recorded.
        controller.destroy();
    }

    /** As Audio126623 builds its playlist when it is not expandable. */
    private Playlist screenPlaylist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The four resource arrays are read in parallel, one entry per track; the tests use three
        // tracks, indexes 0 to 2.
        builder.sourcePath = "Audio126623/playlist_585032_450419_126623";
        builder.fromResources(app, R.array.Audio126623_track_files,
                R.array.Audio126623_track_titles, R.array.Audio126623_track_descriptions,
                R.array.Audio126623_track_types);
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.repeatMode = repeatMode;
        // The notification test checks that the reopen intent names this class.
        builder.ownerClassName = "com.elmemex.laguvirgounbukti.Audio126623";
        return builder.build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as for pause, next, previous and stop.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Each playTrack resets the start position and turns auto-resume off before the play
        // command, so tests that reuse the service start clean.
        service.startPosition = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), index);
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetTrackOfTheScreensPlaylistWithANotificationThatReopensTheScreen() {
        Playlist playlist = screenPlaylist(Playlist.RepeatMode.OFF);
        playTrack(playlist, 1);

        // Both states are recorded in order, with no clock movement, because the preparation delay
        // is 0.
        assertEquals("[Preparing, Playing]", states.toString());
        assertTrue(service.isPlaying());
        assertEquals("Second tone", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(DURATION, service.getDuration());
        pass(1000);
        // The shadow player's position follows the clock: 1000 ms passed gives 1000.
        assertEquals(1000, service.getCurrentPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must reopen the owning screen and mark that it came
        // from the notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.elmemex.laguvirgounbukti.Audio126623", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeSeekNextPreviousAndStop() {
        Playlist playlist = screenPlaylist(Playlist.RepeatMode.OFF);
        playTrack(playlist, 0);
        pass(1500);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing also leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        pass(2000);
        // While paused the position stays at 1500 even though 2000 ms pass.
        assertEquals(1500, service.getCurrentPosition());
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getCurrentPosition());

        // The play button sends the current index: the paused track resumes where it was.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        pass(500);
        // Resumed from the seek to 3000, plus 500 ms gives 3500.
        assertEquals(3500, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals("Second tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Next starts the following track from 0, not from the old position.
        assertEquals(0, service.getCurrentPosition());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("First tone", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // With no current track the position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        // {repeat mode, track played, track after its end (-1: stopped)}
        int[][] cases = {{0, 0, 1}, {0, 2, -1}, {1, 2, 2}, {2, 2, 0}, {2, 0, 1}};
        for (int[] c : cases) {
            Playlist playlist = screenPlaylist(Playlist.RepeatMode.values()[c[0]]);
            playTrack(playlist, c[1]);
            // 100 ms past the end. The next track is then expected to be under 200 ms in, i.e.
            // begun anew after the end.
            pass(DURATION + 100);
            String name = Playlist.RepeatMode.values()[c[0]] + " from " + c[1];
            if (c[2] == -1) {
                assertTrue(name, service.isStopped());
            } else {
                assertTrue(name, service.isPlaying());
                assertEquals(name, c[2], playlist.getCurrentIndex());
                assertEquals(name, playlist.getItem(c[2]), service.getCurrentItem());
                assertTrue(name, service.getCurrentPosition() < 200);
            }
        }
    }

    @Test
    public void nextUnderShuffleGoesThroughEveryOtherTrackOnce() {
        // Each round shuffles anew, so every order the shuffle can give is met.
        for (int round = 0; round < 10; round++) {
            Playlist playlist = screenPlaylist(Playlist.RepeatMode.OFF);
            // The current index is set before shuffling, and the first next must start from track
            // 1.
            playlist.setCurrentIndex(1);
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffle();
            playTrack(playlist, 1);
            List<Integer> played = new ArrayList<>();
            // Three indexes are recorded, each before a next; sorted, they must be 0, 1 and 2, so
            // no track comes twice before all are played.
            for (int i = 0; i < 3; i++) {
                played.add(playlist.getCurrentIndex());
                send(service.getNextAction(), -1);
            }
            assertEquals(1, (int) played.get(0));
            played.sort(null);
            assertEquals("[0, 1, 2]", played.toString());
        }
    }

    @Test
    public void aDownloadsPlayIntentLoadsItsPlaylistThroughTheManagerThenPlays() throws Exception {
        Playlist saved = screenPlaylist(Playlist.RepeatMode.OFF);
        // The saved file is the one the load intent points the manager at.
        new Playlist.PlaylistLoader(saved).save(app, "Audio126623_playlist.json");
        for (boolean userChoseAnotherTrack : new boolean[]{false, true}) {
            // As Audio126623 builds the callback it hands to the cache service.
            Intent play = new Intent("com.elmemex.laguvirgounbukti.audio.action.PLAY", null, app, AudioService.class);
            play.putExtra(EXTRA + "TRACK_INDEX", 2);
            play.putExtra(EXTRA + "PLAYER_TYPE", 0);
            play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
            Intent load = Audio126623_PlaylistManager.createLoadIntent(app, "Audio126623_playlist.json");
            // Each PendingIntent gets a fresh request code from IdGenerator.
            play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
            PendingIntent.getService(app, IdGenerator.next(), play, 0).send();
            // Sending the PendingIntent only records a started service, so its intent is popped
            // and fed to the controller.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            // The service cannot play yet; it must first start the load intent it was given.
            assertTrue(service.isStopped());

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(load.getAction(), started.getAction());
            if (userChoseAnotherTrack) {
                // This stands for the user picking another track while the playlist loads; after
                // the load the service must stay stopped.
                service.setAutoResume(false);
            }
            ServiceController<Audio126623_PlaylistManager> manager =
                    Robolectric.buildService(Audio126623_PlaylistManager.class, started).create();
            // onHandleIntent is called on the test thread, so the load is done before idle
            // delivers its result.
            manager.get().onHandleIntent(started);
            shadowOf(Looper.getMainLooper()).idle();
            manager.destroy();

            if (userChoseAnotherTrack) {
                assertTrue(service.isStopped());
            } else {
                assertTrue(service.isPlaying());
                assertEquals("Third tone", service.getNowPlayingText());
                // The loaded playlist's current index is 2, so the saved one is set the same
                // before matches compares them.
                saved.setCurrentIndex(2);
                Playlist.resetComparison();
                assertTrue(service.getPlaylist().matches(saved));
                send(service.getStopAction(), -1);
                // Stopping and clearing the playlist leaves the next round to start from a stopped
                // service with no playlist.
                service.setPlaylist(null);
            }
        }
    }
}
