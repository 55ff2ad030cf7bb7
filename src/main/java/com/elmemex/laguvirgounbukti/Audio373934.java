package com.elmemex.laguvirgounbukti;

import android.Manifest;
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
 * Acts as its own click listener for the control-bar buttons and as both the item-click and
 * context-menu listener that refreshAdapter passes to PlaylistAdapter.
 */
public class Audio373934
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids tell context-menu actions apart, while the item id of each entry carries the row
     * position (see onCreateContextMenu). RINGTONE, NOTIFICATION and ALARM also serve as the
     * permission request codes that onRequestPermissionsResult switches on.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PLAYLIST = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean enabledDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the key "material".
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker =
            new AndromoActivity.ReachabilityChecker();
    /**
     * Menu group (1, 2 or 3) and row of a set-as-sound request waiting for a permission outcome,
     * or -1 for none. Set by requestStorageAndSet and requestWriteSettings, read by the rationale
     * dialog, onRequestPermissionsResult and onActivityResult, and reset to -1 once the request
     * finishes, is refused or its dialog is dismissed.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and texts. It starts as a partly transparent white and
     * applyThemeColors replaces it when a toolbar theme or an accent color is available.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the toolbar theme's secondary text color and falls back to themeColor when there is no
     * toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindPending is true from each bindService call until onStop. onStart binds only when both
     * are false, so repeated starts do not stack bindings, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and again when a chosen entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share action is pinned to the bar with an icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; flipped on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * showStreamInfo and onPrepareDialog use it to defer dialog work until the current call
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Index handed to AppConfig.getName for the share fallback text; -1 until onCreate fills in
     * the default from AppConfig.
     */
    int nameIndex = -1;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotationValue = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager: created
     * and registered in onStart, unregistered and cleared in onStop, so the null checks in onStart
     * prevent double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    private StatusNotifier cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Playlist shown by the adapter. It may be swapped for the service's own instance when both
     * are equivalent (onServiceConnected) or for the manager's cached playlist after a load or
     * expansion; readers check for null because an expandable list only arrives later by
     * broadcast.
     */
    private Playlist playlist;
    /**
     * True when the track list comes from Audio373934_PlaylistManager rather than being built
     * directly. Saved with instance state, it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once: onServiceConnected plays it unconditionally, refreshAdapter only when the service is
     * stopped or paused on another playlist, and both reset it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is started by the same two paths; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved with
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * True while the track-info dialog (id 2) is meant to be open; cleared by its OK button or by
     * cancelling, and saved so the dialog text is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated by onCreateDialog for dialog 2; onPrepareDialog, updateTrackInfoViews
     * and onSaveInstanceState read it, each checking for null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 whenever freshly loaded info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, filled by setTrackInfo and saved in instance state. Any of
     * the sections below the title that is null or empty is hidden; an empty title is replaced by
     * the track_has_no_title string instead.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is in flight or about to start, set before dialog 3 is shown and
     * cleared when the lookup ends or is cancelled. It is saved as a parcelable, and onCreate
     * treats a restored one as a lookup in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled by the loading dialog's cancel listener and in onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * URL for which mayHaveStatusPage returns false, so onPrepareDialog skips the HTML fetch for
     * that live stream. Saved under "LastBad7Html"; volatile so a write from a background thread
     * is visible to the main thread without locking.
     */
    volatile String noStatusPageUrl;
    /**
     * Last text given to setTrackTitle, recorded even when no title view exists yet. It is saved
     * and restored so the bar's title survives recreation, and compared with the no_track string
     * to decide whether the service's now-playing text should be reread.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Its callbacks run on the main thread after bindService; this is the only place audioService
     * is taken from the binder and serviceBound becomes true.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service whose get() may give null, which is
            // why every use of audioService below checks it first.
            ServiceBinder binder = (ServiceBinder) service;
            //noinspection unchecked
            audioService = (AudioService) binder.serviceRef.get();
            // Marked bound before the UI refresh, so onStart and playTrack stop issuing new binds
            // from here on.
            serviceBound = true;

            // Refreshed first, so the bar reflects the service state even before any playlist has
            // been handed over.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused session on this playlist resumes the time blink that stopTimeBlink
                // halted in onStop.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState playbackState =
                            audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding no tracks gets this activity's list, starting at position
                    // 0 with auto-resume off.
                    if (servicePlaylist == null ||
                            servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already holds an equivalent playlist, its instance is
                        // adopted, and the adapter is pointed at it, so the current index and
                        // state shown in the list match what is playing.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play runs here only after the service holds a playlist; the index and
                    // flag are cleared so a later reconnection does not restart the track.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators follow the modes stored in preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindPending stays true, so onStop still calls
            // unbindService for the binding that was requested.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Delivers AudioCacheService; while cacheService is null, the cache actions in
     * onContextItemSelected start the service with intents instead of calling it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //noinspection unchecked
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            // On every connection the shared file "audio_cache.dat" is selected first, and only
            // then is this screen's "Audio373934_cache.dat" passed to mergeAndDeleteFile.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio373934_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheLoader = null;
        }
    };
    private boolean cacheConnected;
    /**
     * Background task that reconciles cache entries with files and playback; cancelled and dropped
     * in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373934_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the control bar, restores dialog and status fields from the bundle, then either asks
     * the playlist manager for the list or builds it from resources; binding the service waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Local broadcasts stay inside this process; this same manager instance registers the
        // receivers in onStart and unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373934_activity_title);

        // The control bar is a ViewStub inflated once here; with NO_ID the inflated root keeps the
        // id from its own layout, which is how onToolbarSwatchReady later finds it. If inflation
        // yields nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View resultView = stub.inflate();
            if (resultView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily and may already be cached; updatePlayPauseButtons uses
        // the same pattern. Every click lands in onClick, which switches on the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Get the recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only while still -1, so a value set earlier is kept.
        if (nameIndex == -1) {
            nameIndex = AppConfig.getDefaultNameIndex(this);
        }

        // isReturning marks a restore with the info dialog open or a lookup pending; it later
        // selects a max age of 0 instead of one day for the playlist file.
        boolean isReturning = false;
        // state is null on a fresh start, which leaves every restored field at its initial value.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            isReturning = showingTrackInfo;
            noStatusPageUrl = state.getString("LastBad7Html");
            // A non-null item here means a track-info lookup was running when the state was saved.
            pendingItem = state.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                isReturning = true;
            }

            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again immediately, before the service has connected.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh-animation request, the refresh action and the expandable flag come back
            // so the menu and the branch below match what was saved.
            startProgressWhenReady = state.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = state.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here, so only autoPlayTrackIndex can trigger playback from
        // the launching intent.
        autoPlayPending = false;

        // If the manager is idle, this activity decides how to obtain the list; otherwise a load
        // or expansion is already running and its broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Audio373934_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays; an expandable list is read
            // from the saved JSON file through the manager rather than being built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio373934_track_types,
                    R.array.Audio373934_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed when track-info state is being restored. A fresh start allows a day.
                long maxAge = 0;
                boolean noState =
                        !showingTrackInfo && !isReturning;
                // Example: a fresh start with no state gives noState true and maxAge = 86,400,000
                // ms; a restore with the dialog open or a lookup pending keeps 0.
                if (noState) {
                    // Use 1 day max age limit.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED reply by adopting
                // the cached playlist and PLAYLIST_NOT_LOADED by starting an expansion.
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // shuffle and repeat modes read from preferences and the owner class name
                // recorded, and then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.sourcePath = "Audio373934/playlist_585032_450419_373934";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio373934_track_files,
                        R.array.Audio373934_track_titles,
                        R.array.Audio373934_track_descriptions,
                        R.array.Audio373934_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // With saved state the two flags were already restored above; only a fresh start
            // computes them here.
            if (state == null) {
                // Initialize playlistExpandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio373934_track_types,
                        R.array.Audio373934_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion started before this instance existed; the
            // EXPANDED or ERROR broadcast stops it.
            if (Audio373934_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotationValue stays -1.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors read the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * accentColor -1 means read the control color from the toolbar theme. Because -1 is also
     * opaque white (0xFFFFFFFF), an opaque white accent is handled the same way.
     */
    private void applyThemeColors(int accentColor) {
        int toolbarThemeResId;

        // Update themeColor.
        if (accentColor == -1) {
            toolbarThemeResId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute themeColor keeps its previous value, the initial
            // default on the first call.
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            themeColor = accentColor;
        }

        // inactiveColor starts equal to themeColor and becomes the theme's secondary text color,
        // computed from themeColor, when a toolbar theme exists.
        inactiveColor = themeColor;
        toolbarThemeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    themeColor);
        }

        // The transport buttons and the title and time texts take themeColor; SRC_IN repaints
        // every opaque pixel of an icon in that color while keeping its shape.
        ImageView playIcon =
                findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon =
                findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentTimeView =
                findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView prevIcon =
                findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon =
                findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon give an enabled mode the themeColor tint.
        ImageView shuffleIndicatorIcon =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIcon != null) {
            shuffleIndicatorIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorIcon =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIcon != null) {
            repeatIndicatorIcon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(themeColor);
        }
    }

    /**
     * Runs once the base activity has picked toolbar colors. A bgColor of -1 leaves the control
     * bar background alone, and accentColor is passed on to applyThemeColors with the same -1
     * meaning.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor,
                                        int accentColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsBar =
                    findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Lower-cases the literal and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Re-reads the player type, binds the audio service when no bind is active or pending,
     * registers the three local receivers and refreshes the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so a second onStart, or one after playTrack already requested a
        // bind, does not bind twice. BIND_AUTO_CREATE creates the service if it is not running
        // yet.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent(
                    "com.elmemex.laguvirgounbukti.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver tests for; an action left out here
        // would never reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        // Receives the two SetRingtoneService outcomes for requests started by setAudioAs.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        // These five actions are exactly the ones PlaylistManagerReceiver switches on.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        // Uses whatever audioService reference is held; before the first connection it is null and
        // the bar shows the no-track state.
        refreshPlaybackUi();
    }

    /**
     * Only for expandable lists, reacts to the manager's last status: an EXPANDED list is expanded
     * again, a SAVED one is reloaded from its file with a one-day max age, and any other status
     * leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                    Audio373934_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * savePosition runs on every pause, so the list position and current track are stored even if
     * the process is ended while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Reloads the ad into the same content container when the base activity's delayed ad load
     * fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart set up: the playlist is saved, the cache task cancelled, the service
     * unbound and the receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save list if still loaded, but not during saving or expanding.
        if (playlistExpandable &&
                !Audio373934_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current playlist to the manager; skipped while it is saving or expanding
            // so two jobs do not overlap.
            savePlaylist();
        }

        // With cancel(true) the AsyncTask may interrupt its thread, and onPostExecute is not
        // called, so the list is not redrawn by this run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed bind is unbound, and so is one still pending or lost to a disconnect;
        // bindPending is cleared together with it.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so they are looked up again after a restart; a null trackTitleView
        // also makes refreshPlaybackUi reread the now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // Stops the blinking; the next bind starts it again if the service is still paused.
        stopTimeBlink();
    }

    /**
     * Cancels a running lookup and clears pendingItem, then drops the service reference before the
     * base class finishes destroying the activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Flags the retained-instance path; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. pendingItem is written only when non-null, and
     * the scroll offset only while the info dialog is showing and its scroll view exists, so
     * otherwise "TrackInfoScrollY" is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", noStatusPageUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(
                    R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        state.putBoolean("NeedRefreshAction",
                needRefreshAction);
        state.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        state.putString("StatusText",
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Starts the manager's EXPAND job. A template playlist with source path, AUTOMATIC load
     * policy, stored modes and owner class goes into the manager's static cache, and the intent
     * names the four resource arrays and the JSON file and asks for a save after expanding. The
     * spinner runs until an EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio373934_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.sourcePath = "Audio373934/playlist_585032_450419_373934";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Placed in the static slot that PlaylistManagerReceiver later reads back through
        // getCachedPlaylist.
        Audio373934_PlaylistManager.setCachedPlaylist(builder.build());

        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio373934_track_files);
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio373934_track_titles);
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio373934_track_descriptions);
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio373934_track_types);
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                "Audio373934_playlist.json");
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Starts the spinner at once, or remembers the request until the options menu exists.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll row, then handles any pending
     * auto-play; called whenever playlist is replaced.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as all three listeners and with the row
        // layout; later calls only swap the playlist in.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio373934));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the file used by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row stored by savePosition, 0 when nothing was stored yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play is handled only while the service is available; otherwise the index and flag
        // are left for onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.isSameAs(servicePlaylist);
                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();
                    // Plays when the service is stopped, or paused on a different playlist.
                    // Example: a service paused on an equivalent list (same true, stopped false)
                    // stays paused, and the index is still cleared so it is not retried later.
                    if (stopped ||
                            paused && !same) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    if (autoPlayPending) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSameAs(servicePlaylist);
                        boolean stopped = audioService.isStopped();
                        boolean paused = audioService.isPaused();
                        if (stopped ||
                                paused && !same) {
                            playTrack(0);
                        }
                    }
                }
                // Cleared whenever the service was present, whether or not a track started.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Callback for itemClick event from the playlist recyclerView.
     *
     * @param layoutPosition position of the row clicked inside the recyclerView.
     */
    @Override
    public final void onItemClick(int layoutPosition) {
        // RecyclerView reports NO_POSITION (-1) for a row that is being removed, so negative
        // positions are ignored.
        if (layoutPosition < 0) {
            return;
        }

        playTrack(layoutPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects itemPosition in the local playlist, then, if the adapter yields an item and the
     * service is known, hands the whole playlist to the service and starts it with the play action
     * and TRACK_INDEX. Without a service reference nothing is sent, though the local index has
     * already moved.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, so recyclerView must already be set, which onCreate
        // does.
        AudioItem item = adapter != null ?
                ((PlaylistAdapter) adapter).getItem(itemPosition)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.elmemex.laguvirgounbukti.extra.TRACK_INDEX",
                        itemPosition);
                startService(serviceIntent);
                // Forces refreshPlaybackUi to reread the now-playing text for the new track.
                trackTitleView = null;
                // When not bound, binding again delivers a fresh reference and onServiceConnected
                // refreshes the bar; when bound, the bar is refreshed right away.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Named private preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
     * the activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.elmemex.laguvirgounbukti.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores and applies repeat mode, but does not start the service.
     *
     * @param mode
     */
    private void setRepeatMode(
            Playlist.RepeatMode mode, String message) {
        // The service, the local playlist, the indicator and the stored preference are all
        // updated, so they agree whichever one is read later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                edit.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes a message that is
        // shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores and applies shuffle mode, but does not start the service.
     *
     * @param mode
     */
    private void setShuffleMode(
            Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        boolean changeServicePlaylist;
        // Only SHUFFLE reorders; choosing SEQUENTIAL changes the mode field and leaves the current
        // order as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or
                // hasSameOrder(playlist) reports a different order; otherwise its order is kept.
                changeServicePlaylist =
                        playlist != null ? !servicePlaylist.hasSameOrder(playlist) :
                                true;
                if (changeServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException if the stored
     * name is not a RepeatMode constant. mode stays null only when getPrefs returns null, and then
     * the local playlist, the service and finally OFF are tried in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as default and last fallback; setShuffleMode
     * stores mode.name(), which valueOf maps back to the constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Remembers scroll position, etc so that it can be restored later.
     */
    private void savePosition() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or when no
        // row fits fully; 0 is stored in that case.
        if (layoutManager == null) {
            return;
        }

        int firstItemPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemPosition == RecyclerView.NO_POSITION) {
            firstItemPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Example: if row 7 is the first fully visible one, listIndex becomes 7 and
                // refreshAdapter later scrolls to row 7. The playlist's state name and current
                // index are stored alongside it when a playlist exists.
                edit.putInt("listIndex", firstItemPosition);

                if (playlist != null) {
                    edit.putString("playerState", playlist.state.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * Trims the inflated menu: share and refresh are kept or removed by their flags, and
     * refreshItem is stored so startRefreshAnimation can attach its progress view. Finishes
     * through a three-argument base method that also receives the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Restart progress animation, if needed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens. Example:
     * REPEAT_MODE ONE_TRACK checks repeat_mode_single, and any mode without its own case checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled here are passed to the base class; the shuffle entries change the
     * mode and leave handled false, so they are passed on too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is stored before the expansion replaces the list, so
            // refreshAdapter can return to it.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat entries act only with a playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                // Prefers the service's current track: its now-playing text unless empty or equal
                // to no_track, plus its URI when hasWebUri. Example: text "A" and a web URI u give
                // listening_to formatted with "A", then a space and u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        boolean hasContent = shareText.length() > 0;
                        if (hasContent) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Without a current track in the service, the local playlist's selected item
                    // is used.
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                // The fallback text names the app through the listening_to string.
                if (shareText.length() == 0) {
                    final String appName =
                            AppConfig.getName(this,
                                    nameIndex);
                    shareText = getString(R.string.listening_to,
                            appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Sends the stop action whatever playlist the service is on.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True when the service holds a playlist that isSameAs treats as this one. It says
     * nothing about whether audio is playing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying;
        if (audioService == null ||
                playlist == null) {
            isPlaying = false;
        } else {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Create context menu.
     *
     * @param menu           The context menu that is being built
     * @param layoutPosition The position of the item in the list adapter.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu, int layoutPosition) {
        // Entries are added only for a valid row. Each uses its group id to name the action and
        // the row position as its item id, which onContextItemSelected reads back; the ringtone
        // entry also needs isPhoneCapable.
        if (playlist != null &&
                playlist.isValidIndex(layoutPosition)) {
            AudioItem item = playlist.getItem(
                    layoutPosition);
            // Track info is offered only when the row yields an item; otherwise the generic header
            // is shown.
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO, layoutPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (isPhoneCapable()) {
                    menu.add(MENU_GROUP_RINGTONE,
                            layoutPosition, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION,
                        layoutPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM,
                        layoutPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE,
                        layoutPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 marks entries not added by onCreateContextMenu.
        final int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // Handled groups return true even when a check inside skips the action.
        int groupId = item.getGroupId();
        switch (groupId) {
            // The three set-as-sound groups share one chain: without WRITE_SETTINGS the user is
            // first sent to the system screen and onActivityResult resumes; with it,
            // requestStorageAndSet asks for storage access and finally calls setAudioAs.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(MENU_GROUP_RINGTONE,
                                itemPosition);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE,
                                itemPosition);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(MENU_GROUP_NOTIFICATION,
                                itemPosition);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION,
                                itemPosition);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(MENU_GROUP_ALARM,
                                itemPosition);
                    } else {
                        requestWriteSettings(MENU_GROUP_ALARM,
                                itemPosition);
                    }
                }
                break;
            }

            case MENU_GROUP_TRACK_INFO: {
                AudioItem audioItem;
                if (playlist != null) {
                    audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // The item must be stored before showDialog, because onPrepareDialog for
                        // dialog 3 reads pendingItem to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }

                break;
            }

            // buildShareText wraps its text in listening_to; the app-name fallback applies only
            // when that result is empty.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                final String appName =
                                        AppConfig.getName(this,
                                                nameIndex);
                                shareText = getString(R.string.listening_to,
                                        appName);
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = sendIntent;
                        } else {
                            String errorMessage = getString(
                                    R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Download-and-play, only for cacheable, non-live items: a PendingIntent that plays
            // this row in AudioService is given to the download request as its autoplay intent,
            // either through the connected cache service or through a DOWNLOAD intent with
            // AUTOPLAY set.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            itemPosition);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; with
                        // flags 0, an equal intent under the same request code would resolve to
                        // the existing token and keep its earlier extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.elmemex.laguvirgounbukti.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(
                                "com.elmemex.laguvirgounbukti.extra.TRACK_INDEX",
                                itemPosition);
                        playIntent.putExtra(
                                "com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.elmemex.laguvirgounbukti.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.elmemex.laguvirgounbukti.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio373934_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.elmemex.laguvirgounbukti.extra.TITLE", title);
                        }
                        // A second PendingIntent, which loads the saved JSON playlist through the
                        // manager, travels inside the play intent.
                        Intent loadIntent = Audio373934_PlaylistManager.createLoadIntent(
                                this, "Audio373934_playlist.json");
                        playIntent.putExtra(
                                "com.elmemex.laguvirgounbukti.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true,
                                        pendingPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.elmemex.laguvirgounbukti.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.elmemex.laguvirgounbukti.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra(
                                        "com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            itemPosition);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream()) {
                        // A connected cache service is called directly; otherwise the service is
                        // started with a DOWNLOAD intent and AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.elmemex.laguvirgounbukti.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra(
                                    "com.elmemex.laguvirgounbukti.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD_CANCEL: {
                // Cancelling needs the connected cache service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(
                            itemPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY: {
                playTrack(itemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PLAY_CACHED: {
                playTrack(itemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause, stop and reset act only when the service is on this playlist and the row is
            // its current track, except that reset also works on other rows through the cache.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = isPlayingPlaylist() &&
                            playlist.isCurrentIndex(itemPosition);
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = isPlayingPlaylist() &&
                            playlist.isCurrentIndex(itemPosition);
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            // Reset rewinds the current track to 0 and sets its cache entry size to 0; for any
            // other row only the entry size is reset, and only with a cache service. Any change
            // redraws the whole list.
            case MENU_GROUP_RESET_PLAYLIST: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean samePlaylist = isPlayingPlaylist() &&
                            playlist.isCurrentIndex(itemPosition);
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setEntrySize(
                                    playlist.getItemUri(itemPosition),
                                    0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setEntrySize(
                                playlist.getItemUri(itemPosition),
                                0);
                        changed = true;
                    }
                    if (changed) {
                        // Refresh progress views in the list.
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete goes through the connected cache service, or through a DELETE intent carrying
            // the item's URI.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(
                            itemPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.elmemex.laguvirgounbukti.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.elmemex.laguvirgounbukti.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            default:
                // Groups not listed here, including any added by the base class, are left to
                // super.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending group and row, then sets the sound at once if WRITE_EXTERNAL_STORAGE is
     * granted; otherwise asks for it, after a rationale dialog when the system says one should be
     * shown. The group id doubles as the permission request code, so onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void requestStorageAndSet(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemPosition;
        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is read when the user taps OK; it still holds
                                // the group set above unless another request has overwritten it
                                // since.
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                };

                                // Callback is onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio373934.this,
                                        permissions,
                                        pendingRequestCode);
                                break;
                            }

                            // Refusing or dismissing clears the pending request, so a later result
                            // cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // Callback is onRequestPermissionsResult.
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                ActivityCompat.requestPermissions(Audio373934.this, permissions,
                        requestCode);
            }
        } else {
            // Already granted: the action runs directly and the pending pair is cleared, since no
            // permission callback will follow.
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setAudioAs(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAudioAs(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAudioAs(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs after the system permission prompt. An empty grantResults array, as when the request is
     * interrupted, or a denial sets nothing. The row comes from pendingItemIndex, and the pending
     * pair is cleared afterwards in every branch, the base-class one included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user first, then opens the system WRITE_SETTINGS screen for this package with
     * request code 50; the pending group and row stay set for that round trip so onActivityResult
     * can continue with them.
     */
    private void requestWriteSettings(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens that settings screen directly on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.elmemex.laguvirgounbukti"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases grant the permission at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Managed dialog ids for showDialog: 3 is the spinner shown while info loads, 2 the info
     * itself. They share numbers with menu groups but belong to a separate id space.
     */
    static final int DIALOG_LOAD_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Ends a lookup with its result: the task and pending item are dropped at once, while the
     * dialog switch is posted to the handler so it runs after the current call, such as
     * onPrepareDialog of the spinner, has returned. The spinner is removed, the fields filled, the
     * scroll reset to the top and dialog 2 shown.
     */
    void showStreamInfo(AudioItem item, final AudioResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A null or empty result gives only the item's title and a blank status section. Otherwise the
     * title gains two line separators and the current song when one is reported, and the status
     * section lists state, listeners, peak, maximum and bitrate, one per line. Example: title
     * "Radio" and song "News" with separator "\n" give "Radio\n\nNews". Artist, album and year are
     * always cleared; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, AudioResult result) {
        if (result == null || result == AudioResult.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getCurrentSong().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator +
                        result.getCurrentSong();
            } else {
                trackTitle = item.title;
            }
            // A status of 0 selects the offline string, any other value the online one.
            trackShoutcast = getString(
                    result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * False for a null URL and for the URL held in noStatusPageUrl.
     */
    private boolean mayHaveStatusPage(String url) {
        return url != null && !url.equals(noStatusPageUrl);
    }

    /**
     * A lookup has ended: its task and item are dropped, as showStreamInfo does, so a later save no
     * longer reopens it, and no field from a previous track survives.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
        trackTitle = trackArtist = trackAlbum = trackYear = trackShoutcast = trackDescription = null;
    }

    /**
     * The new track info opens at its top, as showStreamInfo sets it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the fields to the info view, once dialog 2 has made it, with the rule of
     * onPrepareDialog: each section shows only when its text is not empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        String[] texts = {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
        // Row i of ids belongs to texts[i]; each row lists the heading, divider line and text
        // view, and index 2 is the view that receives the text. Example: trackYear "" hides all
        // three year views and leaves the year text unchanged.
        int[][] ids = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int id : ids[i]) {
                View view = trackInfoView.findViewById(id);
                if (view != null) {
                    view.setVisibility(shown ? View.VISIBLE : View.GONE);
                }
            }
            TextView text = trackInfoView.findViewById(ids[i][2]);
            if (text != null && shown) {
                text.setText(texts[i]);
            }
        }
    }

    /**
     * Called once per managed id until removeDialog discards that instance; onPrepareDialog then
     * fills it before each display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A fresh view is inflated for each creation and kept in trackInfoView for later
                // updates and scroll saving.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_LOAD_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes the spinner, so
                        // the next Track info request builds a new one; with no task running,
                        // nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every display of a managed dialog. For dialog 2 it copies the track fields into
     * the view section by section; for dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is set; showStreamInfo sets it before showing
                // dialog 2.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string;
                        // unlike the other sections the title is never hidden.
                        if (trackTitle != null &&
                                trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            String noTrackTitle =
                                    getString(R.string.track_has_no_title);
                            textView.setText(noTrackTitle);
                        }
                    }

                    View headingView;
                    View viewLine;

                    headingView = trackInfoView.findViewById(
                            R.id.artist_heading);
                    viewLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    textView = trackInfoView.findViewById(
                            R.id.artist_text);
                    if (!(trackArtist == null ||
                            trackArtist.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(
                            R.id.album_heading);
                    viewLine = trackInfoView.findViewById(
                            R.id.album_line);
                    textView = trackInfoView.findViewById(
                            R.id.album_text);
                    if (!(trackAlbum == null ||
                            trackAlbum.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(
                            R.id.year_heading);
                    viewLine = trackInfoView.findViewById(
                            R.id.year_line);
                    textView = trackInfoView.findViewById(
                            R.id.year_text);
                    if (!(trackYear == null ||
                            trackYear.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if (!(trackShoutcast == null ||
                            trackShoutcast.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(
                            R.id.description_heading);
                    viewLine = trackInfoView.findViewById(
                            R.id.description_line);
                    textView = trackInfoView.findViewById(
                            R.id.description_text);
                    if (!(trackDescription == null ||
                            trackDescription.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout through post; it is
                            // only applied when a description is shown, since the restore sits in
                            // that branch.
                            final ScrollView scrollView = trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_LOAD_TRACK_INFO: {
                final AudioItem item = pendingItem;
                // pendingItem is null when the loading dialog comes back without a saved item;
                // TrackInfoErrorRunnableAlt is posted instead of starting a fetch.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnableAlt(this));
                    }
                } else if (item.source.isLiveStream()) {
                    // A live stream whose URL equals noStatusPageUrl skips the HTML fetch and is shown
                    // with an empty result, that is, with its title only.
                    if (mayHaveStatusPage(item.uri)) {
                        // pendingItem stays set while the HTML task runs, so a save in the
                        // meantime records that a lookup is in progress.
                        pendingItem = item;
                        TrackResultListenerAlt callback
                                = new TrackResultListenerAlt(this, item);
                        HtmlMetadataTask task = new HtmlMetadataTask(callback);
                        infoTask = task;
                        task.execute(
                                new String[]{item.uri}
                        );
                    } else {
                        // AudioResult.empty makes setTrackInfo show the title alone.
                        AudioResult result = AudioResult.empty();
                        showStreamInfo(item, result);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallbackAlt callback
                            = new TrackInfoCallbackAlt(this, item);
                    // Bundled assets are read through a file descriptor, with the playlist's
                    // audioFolder put in front of the name when it is not empty. Example: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;

                            String folder = playlist.audioFolder;
                            boolean hasFolder = !(folder == null || "".equals(folder));
                            if (hasFolder) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the lookup is then abandoned and
                            // TrackFallbackRunnableAlt is posted with the item.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackFallbackRunnableAlt(this, item));
                            }
                        }
                    } else {
                        // Any other non-live item is probed by StreamInfoTask using its URI.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(
                                new String[]{item.uri}
                        );
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not used; the permission
     * is checked again, and if granted with a pending pair the storage step follows, otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1) {
                        requestStorageAndSet(pendingRequestCode,
                                pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio, which hides the ringtone entry and
     * blocks setting a ringtone; a missing TelephonyManager is treated as capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            phoneCapable = true;
        } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneCapable = false;
        } else {
            phoneCapable = true;
        }
        return phoneCapable;
    }

    /**
     * Runs SetRingtoneService to set the audio for itemIndex as
     * system 'ringtoneType' sound.
     *
     * @param itemIndex
     * @param ringtoneType
     */
    private void setAudioAs(int itemIndex, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and for TYPE_RINGTONE a phone-capable device. Each failure shows a toast,
        // naming the sound type where the message takes one; success starts SetRingtoneService
        // with the item, the audio folder and the type, whose broadcasts SetRingtoneReceiver
        // listens for.
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        }

        if (!externalStorageAvailable) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item != null) {
                boolean liveStream = item.source.isLiveStream();
                if (liveStream) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType));
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Example: TYPE_NOTIFICATION on a device without telephony gives canSet true,
                    // while TYPE_RINGTONE on the same device gives false.
                    boolean canSet =
                            isPhoneCapable() ||
                                    ringtoneType != RingtoneManager.TYPE_RINGTONE;
                    if (!canSet) {
                        String message = getString(
                                R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra(
                                "com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                String errorMessage = getString(
                        R.string.error_could_not_get_selected_item);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String errorMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws, and the
     * callers in this class pass only those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
    }

    /**
     * With a title: the title, then the non-empty parts of album, artist and year in that order
     * inside parentheses separated by commas, then the URI after a space when it is a web URI.
     * Without a title: the URI alone, if non-empty. The result is always wrapped in listening_to.
     * Example: title "T", album "Al", no artist, year "1999" give "T (Al, 1999)".
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                shareText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumLoaded = album != null &&
                        album.length() > 0;
                boolean artistLoaded = artist != null &&
                        artist.length() > 0;
                boolean yearLoaded = year != null &&
                        year.length() > 0;
                boolean metadataAvailable =
                        albumLoaded || artistLoaded || yearLoaded;
                if (metadataAvailable) {
                    shareText += " (";

                    if (albumLoaded) {
                        shareText += album;
                        if (artistLoaded) {
                            shareText += ", " + artist;
                        }
                        if (yearLoaded) {
                            shareText += ", " + year;
                        }
                    } else if (artistLoaded) {
                        shareText += artist;
                        if (yearLoaded) {
                            shareText += ", " + year;
                        }
                    } else if (yearLoaded) {
                        shareText += year;
                    }

                    shareText += ")";
                }
                if (item.hasWebUri()) {
                    boolean hasContent = shareText.length() > 0;
                    if (hasContent) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String url = item.uri;
                boolean hasContent = url != null &&
                        url.length() > 0;
                if (hasContent) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Dispatches on the view id to the control-bar actions; actions that go to the service are
     * sent with startService and need an audioService reference.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts at its current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(
                            "com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", trackId);
                    serviceIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn, with no sound
                // started.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE; tapping repeat cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh action with the refresh_progress view when the menu item exists;
     * otherwise remembers the request, and onCreateOptionsMenu calls this again once refreshItem
     * is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh action and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service. When the service is on this playlist the seek bar is
     * enabled and, with a current track, its max, position, time labels and title come from the
     * service; otherwise everything is reset to the no-track state. Nothing happens when the seek
     * bar view is absent.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                boolean active = audioService.hasCurrentTrack();
                if (active) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The now-playing text is reread only when the title view was dropped, nothing
                    // was shown yet, or the bar shows no_track, so a title set by
                    // AudioServiceReceiver, such as an error message, is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();

                    // A position of -1 means none is known yet, and the bar then shows 0 and
                    // "0:00"; a duration of -1 is treated the same way for the total label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posText = TimeFormatter.format(position);
                        setCurrentTime(posText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        String durText = TimeFormatter.format(duration);
                        setTotalTime(durText);
                    } else {
                        setTotalTime("0:00");
                    }

                    // progressRunnable then reschedules itself once a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromTouch) {
                                // Only user drags seek, and only when the service is on this
                                // playlist; programmatic setProgress calls pass fromTouch false
                                // and do not loop back into seekTo.
                                if (fromTouch) {
                                    if (audioService != null) {
                                        boolean playing = isPlayingPlaylist();
                                        if (playing) {
                                            audioService.seekTo(progress);
                                        }

                                        String text = TimeFormatter.format(progress);
                                        setCurrentTime(text);
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        };
                seekBar.setOnSeekBarChangeListener(listener);

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // The list is redrawn so the rows drop any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to LOAD "Audio373934_playlist.json", passing maxAge in milliseconds; the
     * reply arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent;
        intent = new Intent(
                "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.action.LOAD",
                null, this,
                Audio373934_PlaylistManager.class);
        intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                "Audio373934_playlist.json");
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist to write travels through the manager's static cache, which is set before the
     * SAVE intent is started; the receiver takes no action on the SAVED reply.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent(
                "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.action.SAVE",
                null, this,
                Audio373934_PlaylistManager.class);
        intent.putExtra(
                "com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                "Audio373934_playlist.json");
        Audio373934_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the new playlist to the service, keeping the current track
     * selected when the service was playing from an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's current index, state and existing list decide how the new list is prepared
        // before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // resetComparison runs before the matches and isSameAs checks below.
                Playlist.resetComparison();
                // With the same content, the list is handed over with its own current index.
                // Otherwise it is handed over only if isSameAs matches, and a different
                // playlist in the service returns without touching it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is searched in the new list by value, then
                    // by URI. Example: the service's item sits at 6 in the new list, so indexOf
                    // returns 6 and that becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service held a playlist and did not return early, its playback
                // state is copied onto the new list.
                newPlaylist.state = audioService.getState();
            }
            // Without a service playlist the new list is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the cached playlist with the
     * stored modes, sync it to the service and redraw; LOADED also saves it back and refreshes the
     * bar, EXPANDED stops the spinner. NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list; a
                // service with no playlist counts as playing it and receives the new list below.
                boolean isPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist =
                        Audio373934_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(
                            getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is saved again through the manager right away.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // A paused session on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist =
                        Audio373934_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(
                            getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no cached playlist came back.
                stopRefreshAnimation();
            } else if ("com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do in this activity.
            } else if ("com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.elmemex.laguvirgounbukti.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the extra holds a name that is not a PlaylistStatus
                    // constant; only an expansion error changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * is on this playlist, play otherwise. Example: a service playing another playlist shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingTrack = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it themeColor; SEQUENTIAL and any other value
     * reset the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
     * themeColor, and ALL_TRACKS the plain icon in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Use different icon for repeat one.
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; when it is missing the text is skipped.
     */
    private void setTotalTime(String durationText) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    /**
     * Same lazy lookup for the current-time label, which the blink runnable and stopTimeBlink also
     * use.
     */
    private void setCurrentTime(String positionText) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    /**
     * statusText is updated before the view check, so the text is saved even when the bar has not
     * been inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView =
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Acts only once the time view is known; the view is made visible so a blink halted mid-cycle
     * does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the seek bar and current-time label to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists at that path (a
     * cache entry's fileName is the full path).
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Toggles the current time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time view and flips timeVisible. Example: with
            // timeVisible false the view is hidden and the flag becomes true, so the next tick
            // shows it.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Type name reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override; the base class's version is not invoked.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; it tells the two actions
     * apart but changes no state in either case.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elmemex.laguvirgounbukti.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the control bar, but only while the service is on this
     * playlist; broadcasts about any other playlist return at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Player is playing a different playlist.
                return;
            }

            if ("com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.elmemex.laguvirgounbukti.extra.STATE");
                intent.getIntExtra(
                        "com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE",
                        0);

                AudioService.PlaybackState playbackState;
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                // Paused starts the time blink; Playing refreshes the whole bar and stops it;
                // Preparing shows the new title and resets the time; Stopped rewinds and blanks a
                // real title. Every state then redraws the list.
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service leaves the title blank rather than showing the last
                        // track, unless no_track is already shown.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh progress views in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elmemex.laguvirgounbukti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.elmemex.laguvirgounbukti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String posText = TimeFormatter.format(seekPosition);
                    setCurrentTime(posText);
                }
            } else if ("com.elmemex.laguvirgounbukti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a text that arrives while the service is stopped
                // blanks a real title instead of showing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState =
                                audioService.getState();
                        if (playbackState ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.elmemex.laguvirgounbukti.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change.
            } else if ("com.elmemex.laguvirgounbukti.broadcast.ERROR".equals(action)) {
                // Service errors appear in the title line, and statusText keeps them, so
                // refreshPlaybackUi does not replace them with the now-playing text.
                String errorMessage = intent.getStringExtra(
                        "com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Off the main thread, walks the playlist and corrects each cache entry against the files on
     * disk and the playback state, reading the activity's fields through its activity reference.
     * It returns whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheStateTask extends
            AsyncTask<Object, Void, Boolean> {

        Audio373934 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both allowances use the same connectivity check; without a network the cached
                // flags are cleared and queued entries wait.
                boolean filesAllowed = NetworkChecker.isConnected();
                boolean queuedAllowed = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    // When the service is on a different playlist, an empty AudioItem is compared
                    // instead, so no row matches as the current track.
                    boolean started =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = started
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem currentItem =
                                activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            boolean sameAsAudioService =
                                    currentItem.isSameAs(currentlyPlayingItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getEntry(url);
                                // A pinned entry is unpinned unless a network is connected and its
                                // file is present.
                                if (cacheItem.cached) {
                                    if (!(filesAllowed &&
                                            activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached when online with its file
                                    // present, and otherwise falls back to NONE; either way the
                                    // list is marked changed. Example: a file deleted while
                                    // offline sets the state to NONE and changed to true.
                                    if (filesAllowed &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.cacheService.setEntryState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when a network is connected, if
                                // they are downloadable and not live.
                                if (queuedAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isCacheable() &&
                                            !currentItem.source.isLiveStream()) {
                                        activity.cacheService.downloadFile(currentItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!started || !sameAsAudioService)) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // service's current track are set to STOPPED.
                                    activity.cacheService.setEntryState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Special handling of the current audio track.
                            if (started && sameAsAudioService) {
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other service
                                // state leaves it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setEntryState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setEntryState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setEntryState(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem currentItem =
                                activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String url = currentItem.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem itemState =
                                        activity.cacheService.getEntry(url);
                                if (itemState.cached) {
                                    if (!(filesAllowed &&
                                            activity.isCachedFileAvailable(itemState.fileName))) {
                                        activity.cacheService.setEntryFlag(url, false);
                                        changed = true;
                                    }
                                } else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (filesAllowed &&
                                            activity.isCachedFileAvailable(itemState.fileName)) {
                                        activity.cacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.cacheService.setEntryState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancellation; onPostExecute is not called in that case.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service is not playing or the seek bar has been dropped
            // by onStop; refreshPlaybackUi starts it again later.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posText = TimeFormatter.format(position);
                        setCurrentTime(posText);
                    } else {
                        // -1 is passed to setProgress here, which ProgressBar clamps to its
                        // minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
