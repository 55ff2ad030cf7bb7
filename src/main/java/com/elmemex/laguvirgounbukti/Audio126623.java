/*
 * Shows one audio playlist with a control bar and drives playback through a bound AudioService,
 * sending it direct calls and started-service intents for play, pause, stop, next and previous.
 * The service reports back through local broadcasts to AudioServiceReceiver, which moves the seek
 * bar, swaps the play and pause buttons, sets the title line and blinks the elapsed time while
 * paused. When the track list is expandable, loading, expanding and saving go to
 * Audio126623_PlaylistManager as intents, and PlaylistManagerReceiver installs the result and
 * hands it to the service. A row's long-press menu can set the track as ringtone, notification or
 * alarm sound after a write-settings and storage-permission chain, share text about it, or open a
 * track-info dialog filled by background metadata tasks. The service binding and the three
 * receivers are set up in onStart behind flags and null checks, and onStop releases them.
 */
package com.elmemex.laguvirgounbukti;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and the playlist adapter's item-click
 * and context-menu listener, so rows, buttons and menus all work on the fields below.
 */
public class Audio126623 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Seeds all five menu-enable flags in the constructor; nothing shown changes it, so ringtone,
     * notification, alarm and both share entries start enabled.
     */
    private static boolean defaultEnabled = true;
    /**
     * -1 means no name index yet; onCreate fills it from AppConfig, and the share paths use it to
     * put the app name into the fallback text.
     */
    int nameIndex = -1;
    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1; it then becomes the control
     * bar background.
     */
    private int controlsColor;
    /**
     * Tint for the play, pause, previous and next icons, the title and time texts, and the shuffle
     * and repeat icons in their on state.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyThemeColors derives it from
     * primaryColor.
     */
    private int secondaryColor;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) kept across the permission dialog, the
     * system request and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist row kept with pendingRequestCode across the same permission round trip; -1 means
     * nothing is pending.
     */
    private int pendingItemIndex;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop; with serviceBound it keeps onStart from binding
     * a second time.
     */
    private boolean serviceBinding;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Service instance taken from the binder in onServiceConnected; it can be null before the
     * first connection, and onDestroy nulls it.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered with
     * broadcastManager, which is how onStart and onStop avoid double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; the context-menu cache actions fall back to
     * started-service intents when it is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    /**
     * Nulled when the cache service disconnects.
     */
    private StatusNotifier pendingCacheTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * List shown in the RecyclerView; it can be replaced by the service's instance when both
     * describe the same list, or by the list the playlist manager loaded.
     */
    private Playlist playlist;
    /**
     * Inflated for dialog 2 in onCreateDialog and filled by onPrepareDialog; removeIcyInfo and
     * onSaveInstanceState also read it.
     */
    private View trackInfoView;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Vertical scroll of the track-info text, saved while that dialog shows and re-applied after
     * its text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing; it is saved
     * with the instance state and compared against the no_track string in several places.
     */
    private String statusText;
    /**
     * These six strings make up the track-info dialog; they survive recreation through the saved
     * state, and an empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    private Toast toast;
    /**
     * Item whose info is being fetched; non-null means the progress dialog 3 is in use, and it is
     * saved as a parcelable so a recreated activity reopens it.
     */
    AudioItem pendingItem;
    /**
     * Background lookup for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask trackInfoTask;
    /**
     * A url that mayHaveStatusPage treats as having no status page; volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String noStatusPageUrl;
    /**
     * Started when the service is paused on this playlist and stopped by stopBlink, which also
     * leaves the time shown.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling progress refresh posted on the seek bar.
     */
    private Runnable progressUpdater;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * True when the track list needs the playlist manager to load or expand it; it is saved and
     * also decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and clears it.
     */
    private boolean needsPlaylistSync;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action is kept in the options menu; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner when it finds this true.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Which way the next blink tick turns the elapsed time.
     */
    private boolean blinkVisible;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation;
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * cleared once used so the extra applies once.
     */
    private int autoPlayTrack;
    /**
     * A Handler made with no arguments is tied to the constructing thread's looper, the main
     * thread for an activity, so posts to it run on the UI thread.
     */
    private final Handler uiHandler;

    /**
     * All runnables, timers and service connections are built here so they exist before onCreate
     * and onStart use them.
     */
    public Audio126623() {
        // Both text colours start at the same fixed value until applyThemeColors replaces them.
        primaryColor = -536870913;
        secondaryColor = -536870913;

        // -1 in both pending fields means no permission flow is in progress.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        serviceBound = false;
        serviceBinding = false;

        playerType = PlayerType.STREAM;

        // Each menu-enable flag copies the static default at construction time.
        ringtoneEnabled = defaultEnabled;
        notificationEnabled = defaultEnabled;
        alarmEnabled = defaultEnabled;
        shareEnabled = defaultEnabled;
        shareMenuEnabled = defaultEnabled;
        toast = null;

        // Each tick flips the elapsed-time view: with blinkVisible false the first tick hides it
        // and sets blinkVisible true, so the next tick shows it again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // A tick before the time view has been looked up does nothing, not even flipping
                // the flag.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Refreshes the seek bar and elapsed time from the service once a second while it plays.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops the loop once onStop nulls seekBar or the service reference is gone.
                if (audioService == null || seekBar == null) {
                    return;
                }
                int pos = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position; the time then reads 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // It reschedules itself only while playing, so a pause or stop ends the loop until
                // bindPlaybackControls posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio126623.this.progressUpdater, 1000L);
                }
            }
        };
        lastRotation = -1;
        autoPlayTrack = -1;

        uiHandler = new Handler();
        // Connects the activity to AudioService and reconciles the two playlists.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and the service is taken from its
                // serviceRef.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Redraws the control bar now that the service is known.
                bindPlaybackControls();
                // Reopening while the service is paused on this list resumes the blinking time.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has no tracks: it gets this activity's list, starting at
                    // position 0 with auto-resume off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A requested auto-play track wins over the sync-to-track-0 case, and both
                    // markers are cleared so neither fires again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsPlaylistSync = false;
                    }
                    else if (needsPlaylistSync) {
                        playTrack(0);
                        needsPlaylistSync = false;
                    }
                }
                // Icons follow the persisted shuffle and repeat choices, not only the playlist's
                // fields.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only serviceBound is cleared; serviceBinding stays true, so onStart does not
                // bind again while the old binding is still held, and onStop still unbinds it.
                serviceBound = false;
            }
        };
        // Connection to AudioCacheService; it points the service at the shared cache file and
        // folds the activity-named cache file into it.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Audio126623_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Losing the cache service also drops pendingCacheTask.
                cacheBound = false;
                pendingCacheTask = null;
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio126623_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.controlsColor = toolbarColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyThemeColors(titleColor);
    }

    /**
     * Picks the title tint, then tints every control bar icon and text.
     */
    private void applyThemeColors(int titleColor) {
        // -1 asks for the toolbar theme's text colour; when the theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.primaryColor = titleColor;
        }
        // Secondary starts equal to primary, so without a toolbar theme both states of the
        // indicator icons look the same.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // With a toolbar theme, the secondary tint is the theme's secondary text colour, with
            // primaryColor passed in.
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in their off tint here; updateShuffleIcon and updateRepeatIcon
        // retint them to primary when a mode is on.
        ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio126623_activity_title);
        // The music_controls id is first a ViewStub that is replaced by the music_controls layout;
        // a null inflate result hides the stub.
        ViewStub controlsPlaceholder = this.findViewById(R.id.music_controls);
        if (controlsPlaceholder != null) {
            controlsPlaceholder.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the music_controls layout rather than a new one.
            controlsPlaceholder.setInflatedId(View.NO_ID);
            View inflated = controlsPlaceholder.inflate();
            if (inflated == null) {
                controlsPlaceholder.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached by updatePlayButtons, so they are looked up only when
        // missing.
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView must exist in audio_main; later code dereferences playlistView without
        // a null check.
        playlistView = this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (nameIndex == -1) {
            nameIndex = AppConfig.getDefaultNameIndex(this);
        }
        boolean showingDetail = false;
        // Restoring: showingDetail becomes true when the info dialog was open or a lookup was in
        // flight, which later forces a fresh playlist load.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingDetail = showingTrackInfo;
            noStatusPageUrl = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDetail = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // The saved title is put back on the control bar at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistSync = false;
        // When the manager is not already loading, this decides between a manager-backed list and
        // a list built from the resource arrays.
        if (!Audio126623_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio126623_track_types, R.array.Audio126623_track_files);
            // Expandable lists need the refresh action and are loaded asynchronously; the result
            // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist up to a day old is used, and 0 forces a fresh one while track
                // info is on screen.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingDetail) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built synchronously from the file, title, description
                // and type arrays, with the persisted shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.sourcePath = "Audio126623/playlist_585032_450419_126623";
                builder.fromResources(this, R.array.Audio126623_track_files, R.array.Audio126623_track_titles, R.array.Audio126623_track_descriptions, R.array.Audio126623_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // The list is shown right away; the service receives it when it connects.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already working, for example after recreation mid-load; flags are
            // recomputed only without saved state, and the result arrives through
            // PlaylistManagerReceiver.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio126623_track_types, R.array.Audio126623_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or marks it pending until the menu
            // exists.
            if (Audio126623_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady can override it later.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent serviceIntent = new Intent("com.elmemex.laguvirgounbukti.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
            // serviceBinding blocks a second bind while one is in flight.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager only delivers broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            // Five playback actions reach AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED");
            filter.addAction("com.elmemex.laguvirgounbukti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elmemex.laguvirgounbukti.broadcast.POSITION_CHANGED");
            filter.addAction("com.elmemex.laguvirgounbukti.broadcast.TRACK_CHANGED");
            filter.addAction("com.elmemex.laguvirgounbukti.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The ringtone service's result and error actions reach SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elmemex.laguvirgounbukti.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Every playlist manager outcome for this activity's action prefix reaches
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from the service reference currently held; the connection callback
        // draws them again once the service connects.
        bindPlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio126623_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio126623_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending or lost to a disconnect is unbound too. Both binding flags are
        // reset, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a binding that has not connected yet.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are nulled: the next setTrackTitle looks the title up again, and
        // progressUpdater returns as soon as it finds seekBar null, ending its loop.
        trackTitleView = null;
        seekBar = null;
        // A running refresh spinner is removed; the next expansion shows it again.
        stopRefreshAnimation();
        // The next bind starts the blinking again if the service is still paused.
        stopBlink();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here, not in onStop, so a stopped activity still has it
        // when it restarts.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An in-flight lookup item is saved so the recreated activity reopens the progress dialog
        // and starts the lookup again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", noStatusPageUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows with its view; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the manager to build the full list from the resource arrays and save it to
     * Audio126623_playlist.json, then shows the spinner; the result arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio126623_PlaylistManager.class);
        // The manager receives a track-less playlist carrying only the source path, load policy,
        // modes and owner class, and fills its tracks from the resource ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.sourcePath = "Audio126623/playlist_585032_450419_126623";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio126623_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio126623_track_files);
        expandIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio126623_track_titles);
        expandIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio126623_track_descriptions);
        expandIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio126623_track_types);
        expandIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", "Audio126623_playlist.json");
        expandIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the current list on screen, restores the saved scroll row, and starts any pending
     * auto-play or sync.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        RecyclerView.Adapter raw = this.playlistView.getAdapter();
        // The first call creates the adapter with this activity as item and context-menu listener;
        // later calls swap the list in place.
        if (raw == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio126623));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) raw;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row stored by savePlaylistPosition, 0 when nothing was stored.
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        if (playlist != null && audioService != null) {
            boolean shouldPlay;
            boolean playingThisPlaylist;
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different list:
                // paused on this same list or playing anything leaves it alone.
                shouldPlay = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the launch extra applies only once.
                autoPlayTrack = -1;
            }
            else if (needsPlaylistSync) {
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Neither an auto-play track nor a sync is pending, so there is nothing to clear.
                return;
            }

            needsPlaylistSync = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Starts playback of one row on the service, using the adapter to confirm the row exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set before the adapter lookup, so the local list moves to the
            // row even when the service is missing and nothing plays.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this list from position 0 with auto-resume off, then a play intent
            // names the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forces the next title update to look the view up again.
            trackTitleView = null;
            // If the service is not bound, the play intent itself is used to bind, and the
            // connection callback redraws the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlaybackControls();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file for the shuffle and repeat choices; list position and player
        // state go to getPreferences instead, a file private to this activity.
        return getSharedPreferences("com.elmemex.laguvirgounbukti.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list, the icon and preferences, and shows
     * the toast text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        if (getPrefs() != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the following getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, then updates the icon and
     * preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local list;
                // when it is the same adopted instance, it was just shuffled and keeps that order.
                boolean needsReshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsReshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        if (getPrefs() != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name wins; valueOf either returns a constant or throws IllegalArgumentException
     * for an unknown name, so the playlist, service and OFF fallbacks run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        if (getPrefs() != null) {
            repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (getPrefs() != null) {
            mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A row index of NO_POSITION, meaning no row is fully visible, is stored as 0 so scrollToPosition
     * always gets a valid row.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        firstVisible = firstVisible == RecyclerView.NO_POSITION ? 0 : firstVisible;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisible);
        if (playlist != null) {
            // The playlist's state name and current index are stored next to the list row.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share action always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable lists; keeping its MenuItem lets the
        // spinner replace its icon.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem selected = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                // OFF, and any other value, leaves the repeat-off item checked.
                switch (repeat) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop goes through the service as a started-service intent.
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list reopens at the same place.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text has three sources, in order: the service's now-playing text plus its web
            // uri, the local current item through buildShareText, then a generic line with the app
            // name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as nothing playing.
                    // Example: text "Song A" with a web uri gives the listening_to line, a space,
                    // then the uri.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(playlist.getCurrentItem());
                }
                // Nothing usable was found, so the app name fills the listening_to string.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppConfig.getName(this, nameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a list equal to the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Invalid rows get no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // A row with an item gets its title as header and an info entry; a null item gets the
        // generic header and no info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs phone service as well as its flag; the other sound types need
        // only their flags.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Info: the item becomes pendingItem and the progress dialog 3 opens; its
            // onPrepareDialog starts the lookup.
            case 6:
                if (playlist == null) break;
                AudioItem playlistItem = playlist.getItem(itemIndex);
                if (playlistItem == null) break;
                playlistItem.source.isLiveStream();
                pendingItem = playlistItem;
                showDialog(3);
                break;
            // Each sound type first makes sure system settings may be written; if not, the
            // settings screen comes first and onActivityResult continues to the storage step.
            case 1:
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemIndex);
                    }
                    else {
                        this.requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemIndex);
                    }
                    else {
                        this.requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemIndex);
                    }
                    else {
                        this.requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case 4:
                // Share for one row: buildShareText builds the text; a missing item or missing
                // playlist shows an error toast instead.
                if (shareEnabled) {
                    boolean canShare = false;
                    Intent intent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            shareText = this.buildShareText(shareItem);
                            canShare = true;
                        }
                        if (!canShare) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppConfig.getName(this, nameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a cacheable, non-live track is queued for download with a
            // callback that plays it once fetched.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isCacheable()) {
                        boolean isLiveStream = downloadItem.source.isLiveStream();
                        if (!isLiveStream) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the system does not treat it as the same PendingIntent as an earlier
                            // one with an equal intent.
                            int callbackRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = downloadItem.title;
                            Intent playbackIntent = new Intent("com.elmemex.laguvirgounbukti.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", itemIndex);
                            playbackIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                // The play callback names the playlist and the manager prefix so
                                // the service can find the list again.
                                playbackIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playbackIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYLIST_MANAGER_PREFIX", Audio126623_PlaylistManager.getActionPrefix());
                            if (!(trackTitle == null || trackTitle.isEmpty())) {
                                playbackIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent carries a load request for the saved playlist
                            // file, nested inside the play intent.
                            Intent loadIntent = Audio126623_PlaylistManager.createLoadIntent(this, "Audio126623_playlist.json");
                            playbackIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent callback = PendingIntent.getService(this, callbackRequestCode, playbackIntent, 0);
                            if (callback != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the callback starts the
                                // cache service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(downloadItem.uri, false, true, callback);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT", callback);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only: the same eligibility checks, with AUTOPLAY false and no callback.
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(cacheItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem clearCacheItem = playlist.getItem(itemIndex);
                    if (clearCacheItem != null) {
                        cacheService.cancelDownload(clearCacheItem.uri);
                    }
                }
                break;
            // Groups 15 and 14 both play the row, like tapping it.
            case 15: {
                playTrack(itemIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 14: {
                playTrack(itemIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the row is the service's current track on this same list.
            case 16: {
                boolean playingThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                if (playingThis && playlist != null && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            // Stop follows the same rule as pause.
            case 17: {
                boolean playingThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                if (playingThis && playlist != null && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the current track of this list the service rewinds to 0 and the cache entry size
            // is reset; for any other row only the cache entry is reset, which needs the cache
            // service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    boolean contentRemoved = false;
                    if (playingThis && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getItemUri(itemIndex), 0);
                        }
                        contentRemoved = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setEntrySize(playlist.getItemUri(itemIndex), 0);
                        contentRemoved = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (contentRemoved) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly through the bound cache service or through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemIndex);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.elmemex.laguvirgounbukti.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including those whose checks led to doing nothing.
        return true;
    }

    /**
     * Records the sound type and row, then either acts at once, explains and asks, or asks the
     * system directly; the system's answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system permission request,
                            // carrying pendingRequestCode as its request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio126623.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // Any other button, such as a neutral one, drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the explanation with back or outside touch also drops the
                        // pending request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed: the system dialog opens with the sound type as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Permission already held: request codes 1, 2 and 3 become the ringtone, notification
            // and alarm types named by getRingtoneTypeName.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Already granted and acted on, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons, told apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type, using the same request-code-to-type mapping as
        // requestStoragePermission. The row index comes from the pending field stored when the
        // request began.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared on grant and denial alike, so a later answer cannot act on an
        // old row.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings
     * permission; the return lands in onActivityResult under request code 50.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elmemex.laguvirgounbukti"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the info fields for a live stream and opens dialog 2; the work is posted to uiHandler,
     * so it runs on the UI thread whatever thread calls it.
     */
    void showStreamInfo(final AudioItem item, final AudioResult otherInfo) {
        // The lookup is over, so its task and item are dropped before the post.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);
                    // No result: only the title is shown, and an empty stream block makes
                    // onPrepareDialog hide that section.
                    if (otherInfo == null || otherInfo == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineFeed = System.getProperty("line.separator");
                        if (otherInfo.getCurrentSong().length() > 0) {
                            // A non-empty current song is added after a blank line: title, two
                            // line separators, then the song.
                            trackInfoTitle = item.title + lineFeed + lineFeed + otherInfo.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Stream block lines in order: online if status is non-zero and offline if
                        // 0, then current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        trackInfoShoutcast = Audio126623.this.getString(otherInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + lineFeed + Audio126623.this.getString(R.string.metadata_current_listeners, otherInfo.currentListeners, otherInfo.uniqueListeners);
                        trackInfoShoutcast = trackInfoShoutcast + lineFeed + Audio126623.this.getString(R.string.metadata_peak_listeners, otherInfo.peakListeners);
                        trackInfoShoutcast = trackInfoShoutcast + lineFeed + Audio126623.this.getString(R.string.metadata_max_listeners, otherInfo.maxListeners);
                        trackInfoShoutcast = trackInfoShoutcast + lineFeed + Audio126623.this.getString(R.string.metadata_bitrate, otherInfo.bitrate);
                    }
                    // Live streams have no artist, album or year, so those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from noStatusPageUrl; null always gives false.
     */
    private boolean mayHaveStatusPage(String url) {
        return url != null && !url.equals(noStatusPageUrl);
    }

    /**
     * A lookup has ended: its task and item are dropped, as showStreamInfo does, so a later
     * save no longer reopens it.
     */
    void releaseLoader() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * A file's info has no stream status: the shoutcast section of a track info view already made
     * is hidden.
     */
    void removeIcyInfo() {
        // Runs only when the info view exists; findViewById results are not null-checked here, so
        // the three ids must be in audio_track_info.
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.shoutcast_heading).setVisibility(View.GONE);
            trackInfoView.findViewById(R.id.shoutcast_line).setVisibility(View.GONE);
            trackInfoView.findViewById(R.id.shoutcast_text).setVisibility(View.GONE);
        }
    }

    /**
     * The new track info opens at its top, as showStreamInfo sets it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the info as no longer shown, so it is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The task is read into a local first; with no task running, cancelling
                        // leaves the state as it is.
                        InfoLoadTask task = trackInfoTask;
                        if (task != null) {
                            task.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView titleView;
        View heading;
        TextView textView;
        switch (dialogId) {
            case 2:
                // Nothing is filled unless the info is meant to show and its view exists.
                if (!this.showingTrackInfo || trackInfoView == null) {
                    return;
                }
                titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows heading, divider
                // and text only when its string is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio126623.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            case 3:
                // No pending item means nothing to look up, so the error runnable is posted
                // instead.
                if (pendingItem != null) {
                    AudioItem item;
                    TrackLoadListener listener;
                    MetadataCallback callback;
                    HtmlMetadataTask task;
                    StreamInfoTask streamTask;
                    item = pendingItem;
                    // Live streams fetch metadata unless their url has no status page. Otherwise
                    // the dialog opens at once with an empty result, showing just the title.
                    if (item.source.isLiveStream()) {
                        if (mayHaveStatusPage(item.uri)) {
                            pendingItem = item;
                            listener = new TrackLoadListener(this, item);
                            task = new HtmlMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showStreamInfo(item, AudioResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        callback = new MetadataCallback(this, item);
                        // Bundled assets are read through a file descriptor; the path gets the
                        // playlist's audio folder in front when one is set. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.uri;
                                String audioFolder = playlist.audioFolder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filePath = audioFolder + "/" + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackFallbackRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Any other non-live track is read from its uri by a stream task.
                            streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (uiHandler != null) {
                    uiHandler.post(new TrackErrorRunnable(this));
                }
                return;
            default:

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // If writing is now allowed and the pending state survived, the flow continues to
                // the storage-permission step; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Only a reported PHONE_TYPE_NONE means no phone service; a missing TelephonyManager
        // counts as having it.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused for every sound
     * type, and TYPE_RINGTONE also needs phone service.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (audioItem.source.isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, audio folder and type go to SetRingtoneService; its outcome
                        // returns as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        ringtoneIntent.putExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "listening to" text for one item. Example: title "Song", album "LP", no artist, year
     * "1999" gives "Song (LP, 1999)", then a space and the uri when the item has a web uri.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, always in that order and comma-separated.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                shareText = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when empty, as with a null item.
        shareText = this.getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                // Play hands the local list to the service and plays its current index, or 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (buttonId == R.id.prev) {
                // Previous and next step the service when it plays this list; otherwise only the
                // local list moves and the rows redraw to show the new current row.
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapterNext = playlistView.getAdapter();
                    if (adapterNext != null) {
                        adapterNext.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and confirms with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Swaps the refresh icon for the refresh_progress layout; with no menu item yet,
        // progressPending keeps the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the refresh icon and clears any pending spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Draws the control bar: disabled and reset when the service is absent or plays another list,
     * otherwise live values plus a seek listener.
     */
    private void bindPlaybackControls() {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // Rows are redrawn so no row shows as playing.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The seek range is the track duration, so progress values are in the same
                    // unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when the title view was dropped or the
                    // status is empty or no_track, so a title set from an error broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Restarts the once-a-second refresh; progressUpdater keeps it going while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each bind; it reads audioService at the time of the
                // change, not the one held when it was set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                   @Override
                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater report fromUser
                        // false and do not seek back. The time text follows the drag even when
                        // this list is not playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                   @Override
                   public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                   @Override
                   public void onStopTrackingTouch(SeekBar seekBar) {
                    }
               });
                // The buttons follow the service's playing flag together with the same-list check
                // in updatePlayButtons.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved list file if it is no older than maxAgeMillis; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.LOAD", null, this, Audio126623_PlaylistManager.class);
        loadIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", "Audio126623_playlist.json");
        // Age limit in milliseconds; callers here pass DAY_IN_MILLIS or 0.
        loadIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The list is handed over through the manager's static setPlaylist before the SAVE intent,
        // which only names the file.
        Intent saveIntent = new Intent("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.SAVE", null, this, Audio126623_PlaylistManager.class);
        saveIntent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", "Audio126623_playlist.json");
        Audio126623_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing this list; in every other case the play button
        // shows, so exactly one of the two is visible whenever both exist.
        boolean activePlayback = playing && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlayback) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other
        // value reset the drawable and use the secondary tint.
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
        // the primary tint; OFF uses the plain drawable in the secondary tint.
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeat) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        // One Toast is made lazily and reused, so quick repeated toggles replace its text rather
        // than queueing new toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String time) {
        // Each setter looks its view up lazily and writes only when the view exists.
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so saved state and later checks see the
        // title even if no view was found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink() {
        // Without the time view nothing stops; when it exists the timer stops and the time is left
        // visible whichever way the last tick went.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty name, and the file
     * present at that path (a cache entry's fileName is the full path).
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    // Moves the loaded playlist onto the service, keeping the service's current track when it plays the same list.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list; with a service holding no list, the
        // loaded list is simply handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // resetComparison runs before matches, so every match check starts fresh.
                Playlist.resetComparison();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        // The service plays a different list, so it keeps its own and nothing is
                        // handed over.
                        return;
                    }
                    // The service's current track carries over: its index is kept when that row
                    // holds the service's current item, otherwise the item is searched in the
                    // loaded list, first as an item and then by uri. Example: index 3 holds
                    // another track and the item is found at 5, so the loaded list is set to 5.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areEqual(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the rows show playing or paused correctly.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.STATE");
                intent.getIntExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped: the bar is reset, and a real title is blanked while the no_track
                    // text is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused: play button shown and the elapsed time starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing: a full rebind restarts the progress refresh and sets the seek range
                    // for the new track.
                    case Playing:
                        bindPlaybackControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Preparing: the new title and the pause button show at once, with time reset
                    // to 0:00 before the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows redraw after every state change so the playing marker follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elmemex.laguvirgounbukti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast without the extra moves the bar to 0.
                    int position = intent.getIntExtra("com.elmemex.laguvirgounbukti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.elmemex.laguvirgounbukti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped with a real title showing,
                // new text is blanked, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.elmemex.laguvirgounbukti.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.elmemex.laguvirgounbukti.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback on the background thread,
     * returning whether any entry changed; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio126623 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Without a list or a bound cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }
            // Both connectivity flags come from the same NetworkChecker call, once for the file
            // checks and once for starting queued downloads.
            boolean hasConnectivity = NetworkChecker.isConnected();
            boolean connectionReady = NetworkChecker.isConnected();
            int trackCount;
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // The service's current item counts only when it plays this list; otherwise an
                // empty item stands in for comparison.
                AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                trackCount = activity.playlist.size();
                // The loop checks isCancelled each pass, so cancel in onStop ends it between
                // tracks.
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String trackUrl = track.uri;
                        boolean sameTrack = track.isSameAs(audioItem);
                        if (activity.cacheService.hasEntry(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getEntry(trackUrl);
                            boolean result;
                            // An entry marked cached stays so only with connectivity and the file
                            // present; otherwise its flag is cleared. Example: file present but no
                            // connection clears the flag.
                            if (cacheItem.cached) {
                                if (hasConnectivity && activity.isCachedFile(cacheItem.fileName)) {
                                    result = true;
                                }
                                else {
                                    result = false;
                                }
                                if (!result) {
                                    activity.cacheService.setEntryFlag(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasConnectivity && activity.isCachedFile(cacheItem.fileName)) {
                                    result = true;
                                }
                                else {
                                    result = false;
                                }
                                if (result) {
                                    activity.cacheService.setEntryFlag(trackUrl, true);
                                }
                                else {
                                    activity.cacheService.setEntryState(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading while connected, for cacheable
                            // non-live tracks only.
                            if (connectionReady && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.source.isLiveStream()) {
                                    activity.cacheService.downloadFile(track.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.cacheService.setEntryState(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track mirrors playback: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setEntryState(trackUrl, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setEntryState(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setEntryState(trackUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run; continue skips entries that needed
                // no change so they do not count.
                trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String trackUrl = track.uri;
                        if (activity.cacheService.hasEntry(trackUrl)) {
                            CacheItem cacheItem = activity.cacheService.getEntry(trackUrl);
                            boolean result;
                            if (cacheItem.cached) {
                                if (hasConnectivity && activity.isCachedFile(cacheItem.fileName)) {
                                    result = true;
                                }
                                else {
                                    result = false;
                                }
                                if (result) {
                                    continue;
                                }
                                activity.cacheService.setEntryFlag(trackUrl, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasConnectivity && activity.isCachedFile(cacheItem.fileName)) {
                                    result = true;
                                }
                                else {
                                    result = false;
                                }
                                if (result) {
                                    activity.cacheService.setEntryFlag(trackUrl, true);
                                }
                                else {
                                    activity.cacheService.setEntryState(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager and reacts to its other outcomes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThisPlaylist = false;
            String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the check compares the service's list
                // with the one shown before loading; a service with no list also qualifies.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                // The persisted modes replace whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio126623_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back with the current modes applied.
                    savePlaylist();
                    // The service gets the new list only when it had none or the old equal one,
                    // starting at position 0.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the controls and resumes blinking if the service is paused on this
                    // list.
                    bindPlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored list, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as PLAYLIST_LOADED but without a save, since expandPlaylist asked
                // the manager to save after expanding, and without the control rebind.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio126623_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list was returned.
                stopRefreshAnimation();
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elmemex.laguvirgounbukti.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
