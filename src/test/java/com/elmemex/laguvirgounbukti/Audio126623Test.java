/*
 * Drives the Audio126623 playlist screen through the AudioScreenHost helpers: opening it, playing
 * rows through the bound AudioService, the player bar's controls, shuffle and repeat, sharing,
 * track info lookups and their cancel, and the permission prompts that lead to SetRingtoneService.
 * Each test opens the screen, acts on rows, views or menu items, runs any services the screen
 * started, and checks both the views and the service's state.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * The first audio screen as the host runs it: AudioService is bound the way the host binds it,
 * and every service the screen starts is handed to its service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio126623Test extends AudioScreenHost<Audio126623> {

    public Audio126623Test() {
        // The host builds and drives this screen class.
        super(Audio126623.class);
    }

    private String string(int id) {
        // Reads a string resource, so the expected texts follow the app's resources.
        return app.getString(id);
    }

    @Test
    public void fromTheDashboardItListsItsTracksUnderAnIdleBarAndUpGoesBack() throws Exception {
        openFromDashboard(0);

        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Playlist 1", bar.getTitle().toString());
        // The asset playlist holds three tracks, checked row by row below.
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"First tone", "Second tone", "Third tone"};
        String[] descriptions = {"A short A", "A short C sharp", "A short E"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowText(i, R.id.row_title));
            assertEquals(descriptions[i], rowText(i, R.id.row_description));
            // No row is activated before anything plays.
            assertFalse(row(i).isActivated());
        }
        // With no track, the bar shows placeholder text, zero times, a disabled seek bar, and play
        // in place of pause.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // A playlist of assets alone is not expandable: no refresh item.
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));

        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the screen handles the item; up starts the
        // dashboard activity.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheBarFollowsPauseSeekNextPreviousAndStop() throws Exception {
        open();
        row(1).performClick();
        // Playback is checked only after the started services have run.
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Second tone", service.getNowPlayingText());
        assertEquals("Second tone", text(R.id.track_title));
        // A total of 0:05 with getMax equal to DURATION means DURATION lies between 5000 and 5999
        // ms, since TimeFormatter truncates.
        assertEquals("0:05", text(R.id.time_total));
        // The activated row follows the track now playing.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(DURATION, seekBar.getMax());
        pass(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Progress is in milliseconds, so 2 after dividing by 1000 means 2000 to 2999.
        assertEquals(2, seekBar.getProgress() / 1000);

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks.
        pass(500);
        // The elapsed time is hidden after 500 ms and shown again after the next 500.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        pass(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // A user's move of the thumb seeks the service.
        int position = service.getCurrentPosition();
        // A D-pad key press moves the bar as a user would, and the screen passes that move to the
        // service as a seek.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        pass(200); // the bar's animation
        int seeked = seekBar.getProgress();
        assertTrue(seeked > position);
        assertEquals(seeked, service.getCurrentPosition());
        // The elapsed text is formatted from the new position by TimeFormatter.
        assertEquals(TimeFormatter.format(seeked), text(R.id.time_current));

        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Playback resumes within 100 ms of the seek point, and the elapsed time stops blinking.
        assertEquals(seeked, service.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.next);
        assertEquals("Third tone", text(R.id.track_title));
        assertTrue(row(2).isActivated());
        tap(R.id.prev);
        // Two steps back from the third track land on the first.
        tap(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        assertTrue(service.isPlaying());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        // The stopped state is checked after the services run, and the bar returns to its idle
        // form.
        runServices();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithIconsAndToastsAndAreKept() throws Exception {
        open();
        row(0).performClick();
        runServices();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);

        // Each tap moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast and an icon for each.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // getCreatedFromResId tells which drawable resource the icon came from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Past the last track, ALL_TRACKS goes round.
        tap(R.id.prev);
        assertEquals("Third tone", service.getNowPlayingText());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // Shuffle toggles between SHUFFLE and SEQUENTIAL.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The submenus set them too, and a new screen starts with the kept choices.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Both modes end as SHUFFLE and ALL_TRACKS, which the screen opened next must show
        // checked.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called directly so the menu's checks are set from the kept modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareTextsNameTheAppThePlayingTrackOrTheRowsTrackWithItsDetails() throws Exception {
        open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // With nothing playing, the text names the app.
        assertEquals("Listening to " + string(R.string.app_name), sharedText());

        row(1).performClick();
        runServices();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Second tone", sharedText());

        item(0).album = "Tones";
        item(0).artist = "Band";
        // The items are changed in place, and the shared text reads them when sharing.
        item(2).year = "2019";
        choose(0, "Share");
        // Details that are set follow the title in parentheses, comma-separated: album and artist
        // for the first track, year alone for the third.
        assertEquals("Listening to First tone (Tones, Band)", sharedText());
        choose(2, "Share");
        assertEquals("Listening to Third tone (2019)", sharedText());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsMetadataTitleAndDescription() throws Exception {
        // The shadow retriever is told what the asset holds; asset descriptors differ by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // This is the same asset path the screen opens: the playlist's folder joined to the
        // track's uri.
        AssetFileDescriptor file = app.getAssets().openFd("Audio126623/playlist_585032_450419_126623/tone_2.wav");
        // This key must equal the one the retriever forms from the screen's descriptor, or the
        // metadata below is not found.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        open();
        // The long-press menu is titled with the track and lists five actions in this order.
        AlertDialog menu = contextMenu(1);
        assertEquals("Second tone", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(menu));
        shadowOf(menu).clickOnItem(0);
        // The lookup's result reaches the screen only once the main looper runs.
        idle();
        android.support.v7.app.AlertDialog info = awaitTrackInfo();
        assertTrue(info.isShowing());
        // No title metadata was added, so the item's own title shows.
        assertEquals("Second tone", shown(info, R.id.title_text));
        assertEquals("Ann", shown(info, R.id.artist_text));
        assertNull("no album", shown(info, R.id.album_text));
        // A missing album leaves its text unset and hides its heading.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2017", shown(info, R.id.year_text));
        assertEquals("A short C sharp", shown(info, R.id.description_text));
        assertNull("no stream status for a file", shown(info, R.id.shoutcast_text));
        // While the dialog shows, no item is pending and the screen marks track info as showing;
        // OK clears that mark.
        assertNull(screen.pendingItem);
        assertTrue(screen.showingTrackInfo);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoFallsBackToTheTitleForAMissingAssetAndACancelShowsNothing() throws Exception {
        open();
        // No asset has this name, so the lookup fails, and the dialog still shows the item's title
        // and description.
        item(2).uri = "missing.wav";
        choose(2, "Track info");
        android.support.v7.app.AlertDialog info = awaitTrackInfo();
        assertEquals("Third tone", shown(info, R.id.title_text));
        assertEquals("A short E", shown(info, R.id.description_text));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The progress dialog is the latest dialog right after this choice.
        chooseNow(1, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The user cancels before the lookup's result arrives on the main thread.
        InfoLoadTask task = screen.trackInfoTask;
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertTrue(((android.os.AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(screen.trackInfoTask);
        // Gives the background lookup time to finish before the main looper runs; a cancelled
        // AsyncTask never calls onPostExecute, so no dialog follows.
        Thread.sleep(200);
        idle();
        assertSame("no track info follows", progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setAsNotificationSoundGoesThroughBothPermissionPromptsToSetRingtoneService() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is refused, so the first prompt asks for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With a rationale due, the storage permission gets its own prompt before the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        choose(1, "Set as notification sound");
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.write_settings_permission_request), shown(prompt, android.R.id.message));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system write-settings screen for this package.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.elmemex.laguvirgounbukti", settings.intent.getDataString());

        // Back from the settings screen with the access granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        idle();
        // After the settings result, the storage prompt shows next.
        prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.file_save_permission_request), shown(prompt, android.R.id.message));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // This code comes back unchanged in the result passed below.
        assertEquals(2, request.requestCode);
        // Nothing is started until the permission result arrives.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Extra names are SetRingtoneService's prefix plus the field name.
        AudioItem track = set.getParcelableExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone_2.wav", track.uri);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_TYPE", 0));
        // The service handles the intent on its worker thread, so until waits for the default
        // notification sound to be set.
        Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void aLiveStreamNoStorageAndNoPhoneAreRefusedWithAToast() throws Exception {
        // Storage permission is granted up front, so each refusal below comes from its own cause.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        item(2).source = AudioItem.Source.STREAM;
        choose(2, "Set as alarm sound");
        // A stream source is refused before any service starts.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Unmounted storage refuses the next choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, "Set as notification sound");
        assertEquals("Cannot set the notification sound: no storage available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A device without a phone lists no ringtone action at all.
        assertFalse(titles(contextMenu(0)).contains("Set as ringtone"));
    }
}
