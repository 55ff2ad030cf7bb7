/*
 * Holds one MediaPlayer and one Playlist and moves through Stopped, Preparing, Playing and Paused
 * as start commands and player callbacks arrive on the main thread. onStartCommand turns PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS into play, pause, stop and playlist moves. play builds a new
 * player per track and prepares it asynchronously, and onPrepared, onCompletion and onError carry
 * on from there. A PLAY for an unloaded playlist fires its load intent, then waits for
 * onPlaylistLoaded, which playlist managers reach through the static instance. setState copies
 * each state into the playlist and moves the service in and out of the foreground, and every
 * state, track and text change goes out as a local broadcast.
 */
package com.elmemex.laguvirgounbukti;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. The screens bind to it (START) for its state and send it
 * the actions below; every change goes out as a local broadcast. While a track plays, the service
 * is in the foreground with a notification that reopens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.elmemex.laguvirgounbukti.audio.action.";
    private static final String EXTRA_PREFIX = "com.elmemex.laguvirgounbukti.extra.";
    private static final String BROADCAST_PREFIX = "com.elmemex.laguvirgounbukti.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** Where the next prepared track starts, in milliseconds; used once, then back to 0. */
    public int startPosition;

    /**
     * Null when stopped; between calls it is non-null in Preparing, Playing and Paused, which
     * getCurrentPosition, getDuration and seekTo rely on.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The last type a start command carried; it goes out with every STATE_CHANGED broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A PLAY for a playlist the service did not hold has asked the manager to load it; the track
     * plays when the playlist arrives (onPlaylistLoaded) unless setAutoResume(false) came first.
     */
    private boolean autoResume;
    /**
     * The playlist id and track index of the PLAY that is waiting for onPlaylistLoaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches no branch below, and the call just returns.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            int type = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal());
            // An out-of-range PLAYER_TYPE is ignored; an intent without the extra keeps the type,
            // since the default is the current ordinal.
            if (type >= 0 && type < PlayerType.values().length) {
                playerType = PlayerType.values()[type];
            }
        }
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A load is asked for only when the PLAY names another playlist than the one held and
            // brings a load intent; otherwise the held playlist plays, and nothing plays if none
            // is held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoResume = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no playlist will arrive, so the waiting PLAY
                    // is given up; pendingPlaylistId stays, but nothing resumes without
                    // autoResume.
                    autoResume = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Whether a MANUAL move wraps at the end is up to Playlist; false leaves playback as
            // it is.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and, unless already stopped, broadcasts Stopped before the service
        // goes.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * A playlist manager has loaded a playlist (from any thread). A PLAY waiting for it plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper runs the check on the thread that also runs onStartCommand
        // and the player callbacks, so the pending fields are never read while they change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.autoResume
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoResume = false;
                    // The loaded object replaces the held one, so its current index and modes
                    // drive playback from here.
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded a playlist into the given one. A PLAY waiting for it is
     * dropped, since its track index was taken from the list before.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.id != null
                        && expanded.id.equals(service.pendingPlaylistId)) {
                    service.autoResume = false;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track now playing goes on; the next one comes from this playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The current track is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLiveStream() && !isStopped();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && !isStopped();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * -1 unless a track is playing or paused.
     */
    public int getCurrentPosition() {
        // player is non-null in these two states, so a released player is never asked.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // Listeners get the requested position, not where the player lands after seeking.
            Intent broadcast = broadcast("POSITION_CHANGED");
            broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(broadcast);
        }
    }

    /**
     * Plays the track at the index (-1: the current one, or the first). The paused current track
     * resumes where it was.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Example: a current index of 3 gives 3, and a negative current index gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When getItem has no track there, nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming needs the very same object, not just the same uri, so a track from a reloaded
        // playlist starts over.
        if (isPaused() && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is made, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = item;
        // Example: a null or empty title shows the uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        send(trackChanged);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens the uri as it is.
                String path = playlist.audioFolder != null && playlist.audioFolder.length() > 0
                        ? playlist.audioFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player holds the data source by now, so closing this descriptor does not
                // stop playback.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // A second stop sends nothing, so repeated stops broadcast once.
        if (!isStopped()) {
            setState(PlaybackState.Stopped);
            setNowPlayingText("");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used by the first prepared track and then reset, so later tracks start
        // at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its repeat mode, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat mode; false at the end of a list that does
        // not repeat stops playback.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would move to the next track.
        return true;
    }

    private void fail() {
        stop();
        Intent broadcast = broadcast("ERROR");
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track));
        send(broadcast);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so whoever holds it can read the state without
            // asking the service.
            playlist.state = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Each Playing calls startForeground again, which also refreshes the notification with
            // the current text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal());
        send(broadcast);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = broadcast("NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        send(broadcast);
    }

    /**
     * Its tap reopens the playlist's owner screen, which learns so from fromNotification.
     */
    private android.app.Notification buildNotification() {
        Intent open;
        if (playlist != null && playlist.ownerClassName != null) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        open.putExtra("fromNotification", true);
        // SINGLE_TOP hands the intent to an owner screen already on top instead of stacking a new
        // copy.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // CATEGORY_DEFAULT lets receivers whose filters name that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
