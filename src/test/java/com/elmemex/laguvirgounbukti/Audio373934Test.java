/*
 * Tests the third audio screen through its host base class: it lists tracks from its resources,
 * plays and pauses them through AudioService, looks up track info behind a progress dialog that
 * can be cancelled, and takes over a playlist the service already holds. It also sets a track as
 * the alarm sound, which needs write-settings access before SetRingtoneService is started. Intents
 * the screen starts reach the bound service only when runServices is called, so every assertion on
 * the service comes after that call. pass moves the clock forward so that the elapsed time and the
 * blinking of a paused display can be checked.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The third audio screen as the host runs it: AudioService is bound the way the host binds it,
 * and every AudioService intent the screen starts is handed to that service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio373934Test extends AudioScreenHost<Audio373934> {

    public Audio373934Test() {
        super(Audio373934.class);
    }

    @Test
    public void fromTheDashboardItListsItsTracksPlaysOneAndShowsItsTrackInfo() throws Exception {
        // Dashboard position 2 opens this screen, titled "Playlist 3".
        openFromDashboard(2);

        assertEquals("Playlist 3", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Tone G", "Tone B", "Tone D"};
        String[] descriptions = {"A short G", "A short B", "A short D"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowText(i, R.id.row_title));
            assertEquals(descriptions[i], rowText(i, R.id.row_description));
        }
        assertEquals("No track", text(R.id.track_title));
        // With no track, the seek bar can't be used.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        row(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Two seconds on the clock show as "0:02" elapsed.
        pass(2000);
        assertEquals("0:02", text(R.id.time_current));

        choose(1, "Track info");
        android.support.v7.app.AlertDialog info = awaitTrackInfo();
        assertTrue(info.isShowing());
        assertEquals("Tone B", shown(info, R.id.title_text));
        assertEquals("A short B", shown(info, R.id.description_text));
        assertNull("no stream status for a file", shown(info, R.id.shoutcast_text));
        // After the dialog shows, both the pending item and the task are cleared.
        assertNull("the lookup is over", screen.pendingItem);
        assertNull(screen.infoTask);
        assertTrue(screen.showingTrackInfo);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void aMissingAssetShowsItsTitleAndDescriptionAndACancelledLookupShowsNothing() throws Exception {
        open();
        // The asset can't be opened, so only the playlist's title and description are shown.
        item(2).uri = "missing.wav";
        choose(2, "Track info");
        android.support.v7.app.AlertDialog info = awaitTrackInfo();
        assertEquals("Tone D", shown(info, R.id.title_text));
        assertEquals("A short D", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.artist_text));
        assertTrue(screen.showingTrackInfo);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // chooseNow doesn't wait for the lookup, so the latest dialog is still the progress
        // dialog.
        chooseNow(0, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        InfoLoadTask task = screen.infoTask;
        // Calls the cancel listener directly, as a back press on the dialog would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertTrue(((android.os.AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(screen.infoTask);
        assertNull(screen.pendingItem);
        // Gives the background lookup time to finish and runs its posted result, so any dialog it
        // might show would be the latest one.
        Thread.sleep(200);
        idle();
        assertSame("no track info follows", progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewScreenTakesOverThePausedPlaylistOfTheService() throws Exception {
        open();
        row(2).performClick();
        runServices();
        // Pausing keeps the service's playlist at Tone D.
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        Playlist playing = service.getPlaylist();

        open();
        // The new screen takes its now-playing state from the paused service.
        assertEquals("Tone D", text(R.id.track_title));
        assertTrue(row(2).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused: the elapsed time blinks.
        pass(500);
        // Half a second into a pause, the elapsed time is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Previous goes through the service, which plays on in the list it had.
        screen.findViewById(R.id.prev).performClick();
        runServices();
        // The same playlist object is kept, not replaced by the new screen's list.
        assertSame(playing, service.getPlaylist());
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void whileAnotherListPlaysTheBarIsIdleNextAndPreviousMoveTheRowAndShareNamesWhatPlays() throws Exception {
        // Another screen's list, given the folder and owner class it would carry, is played at
        // index 0.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio126623_track_files, R.array.Audio126623_track_titles,
                R.array.Audio126623_track_descriptions, R.array.Audio126623_track_types);
        other.sourcePath = "Audio126623/playlist_585032_450419_126623";
        other.ownerClassName = "com.elmemex.laguvirgounbukti.Audio126623";
        service.setPlaylist(other.build());
        serviceController.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", 0)).startCommand(0, 1);
        open();
        // The service plays a list that isn't this screen's, so the bar shows no track.
        assertEquals("No track", text(R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());

        // The first next highlights row 0 and the second row 1; previous goes back to row 0.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertTrue(row(1).isActivated());
        screen.findViewById(R.id.prev).performClick();
        assertTrue(row(0).isActivated());
        runServices();
        // After these clicks the service still plays the other list's first track.
        assertEquals("First tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // Share names what the service plays, not the highlighted row.
        assertEquals("Listening to First tone", sharedText());
        // Made a web track with an artist, the row shares its title, the artist in brackets and
        // its URL.
        item(2).uri = "http://127.0.0.1/d.wav";
        item(2).source = AudioItem.Source.WEB;
        item(2).artist = "Band";
        choose(2, "Share");
        assertEquals("Listening to Tone D (Band) http://127.0.0.1/d.wav", sharedText());
    }

    @Test
    public void setAsAlarmSoundAsksForSettingsAccessThenCopiesTheTrackFromItsFolder() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is refused, so the screen first shows a prompt.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Storage access and mounted storage, which the copy into the ringtone folder may need.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        choose(0, "Set as alarm sound");
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shown(prompt, android.R.id.message));
        // Accepting the prompt opens the system's write-settings screen for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // Access is allowed before the result arrives, so on that result the screen starts the
        // copy.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        idle();
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Audio373934/playlist_585032_450419_373934",
                set.getStringExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_TYPE", 0));
        // The service is run by hand because the shadow only records started services.
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        // Polls for up to about 2 seconds, since the default alarm URI may be set after
        // startCommand returns.
        for (int i = 0; i < 200 && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) == null; i++) {
            Thread.sleep(10);
        }
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }
}
