/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to a bound AudioService: it starts the service with
 * action intents and reads its state directly. Expandable playlists are loaded, expanded and saved
 * by Audio199217_PlaylistManager; its results come back as local broadcasts to
 * PlaylistManagerReceiver, which passes the new playlist to the service through
 * syncServicePlaylist. Playback state, position and now-playing text come back through
 * AudioServiceReceiver, and only while the service holds this activity's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, while the audioService
 * reference itself is cleared only in onDestroy. Context menu actions set a track as a ringtone,
 * notification or alarm sound once the needed permissions are granted, share tracks, manage cached
 * downloads, and open a track info dialog that background tasks fill.
 */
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
import android.content.res.AssetManager;
import android.graphics.Color;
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

public class Audio199217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
	private static boolean flagEnabled = true;
	/**
	 * The handler is created with the activity, so it posts to the looper of the thread that built
	 * the activity. showStreamInfo and the track info fallbacks in onPrepareDialog post their
	 * dialog work through it.
	 */
	private final Handler mainHandler = new Handler();

	//region Variables
	private AudioService audioService;
	/**
	 * The three receivers are null while unregistered. onStart creates and registers each one only
	 * when it is null, and onStop unregisters it and sets it back to null, so one registration is
	 * in place at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When this task is set, onStop cancels it with interruption and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackListLayout;
	/**
	 * The playlist the list shows and the controls act on. onServiceConnected replaces it with the
	 * service's own instance when both are the same list, and a load or expand broadcast replaces
	 * it with the manager's current playlist.
	 */
	private Playlist playlist;

	/**
	 * These four flags gate the matching context menu entries. Both onCreateContextMenu and
	 * onContextItemSelected check them, so clearing one hides its entry and also ignores a
	 * selection of it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * These hold the action code (1 ringtone, 2 notification, 3 alarm) and the list position that
	 * wait on a permission. A value of -1 in both means nothing is pending. handleFileAction and
	 * requestSettingsPermission set them, and every permission outcome resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	/**
	 * The track index taken from the "AutoPlayTrack" intent extra; -1 means none.
	 * refreshTrackAdapter or onServiceConnected plays it once and then resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True when the track arrays describe a playlist that the manager service has to expand. It
	 * decides whether onRestart reloads the playlist and whether onStop saves it, and it survives
	 * recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * This asks for track 0 to be played once the playlist and service are both ready. onCreate
	 * sets it to false, and the code that consumes it clears it afterwards.
	 */
	private boolean playFirstOnLoad;
	private boolean shareActionEnabled = true;
	/**
	 * True when showRefreshItem ran before the options menu existed. onCreateOptionsMenu then
	 * shows the spinner and clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu. When this is false, onCreateOptionsMenu removes
	 * the item and refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;

	/**
	 * bindRequested is true from the moment bindService is called until onStop; serviceBound is
	 * true from onServiceConnected until a disconnect or onStop. onStart binds only when both are
	 * false, so a pending connection is not bound twice.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * The phase of the blinking current-time view: it is false before the view is hidden and true
	 * before it is shown again.
	 */
	private boolean timeVisibleToggle = false;
	private boolean activityRetained;
	/**
	 * The display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * onStop sets this to null. updatePlayerUi and resetProgress look the view up again, and
	 * progressUpdater stops rescheduling itself while it is null.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText", and it is compared with
	 * the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	/**
	 * The refresh item captured in onCreateOptionsMenu. showRefreshItem puts a spinner on it, and
	 * hideRefreshItem clears the spinner.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Each timer tick flips the current-time view between visible and invisible, so a paused
	 * position blinks. stopBlinking halts the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisibleToggle)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The phase flips after every tick. Starting from false, the first tick hides the
				// view and the second shows it again.
				timeVisibleToggle = !timeVisibleToggle;
			}
		}
	});

	/**
	 * A single Toast that showToast reuses, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * The bound cache service. When it is null, the download and delete actions fall back to
	 * starting AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * True while dialog 2 shows track info. Its OK button and its cancel listener clear it, and it
	 * is saved as "ShowingTrackInfo" so the dialog state carries over a recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	private StatusNotifier serviceTask;
	/**
	 * The vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it, and
	 * onPrepareDialog restores it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * These strings fill the sections of dialog 2. A null or empty string hides that section
	 * together with its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose info is being fetched. It is set before showDialog(3), saved as
	 * "GettingTrackInfo" across recreation, and cleared when results arrive or the lookup is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The background lookup that dialog 3's cancel listener and onDestroy cancel. It is null when
	 * no lookup is running.
	 */
	InfoLoadTask pendingInfoTask;
	/**
	 * Saved as "LastBad7Html". A live stream whose URI equals this value skips the HTML metadata
	 * lookup, as mayHaveStatusPage decides.
	 */
	volatile String noStatusPageUrl;
	//endregion

	//region Color Fields
	int nameIndex = -1;
	private int toolbarColor;
	/**
	 * Both tints start with this default; applyToolbarTint replaces them from the theme or from
	 * the toolbar swatch.
	 */
	private int toolbarTint = 0xdfffffff;
	private int controlTint = 0xdfffffff;
	//endregion

	//region Initialization
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio199217_activity_title);

		// Inflate the music controls include layout
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		// The controls layout is inflated in place of the stub. If inflation yields no view, the
		// stub is hidden so it takes no space.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// A button is looked up only if updatePlayButtons has not cached it already; each click
		// listener routes to onClick.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView, because setHasFixedSize is called without a
		// null check.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackListLayout = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackListLayout);

		boolean restoringTrackInfo = false;
		if (nameIndex == -1)
			nameIndex = AppConfig.getDefaultNameIndex(this);

		// These reads mirror onSaveInstanceState key for key; a missing key yields null, false or
		// the given default.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			noStatusPageUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as restoring track info, so the playlist below is loaded
			// with a maximum age of 0 instead of one day.
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text right away, before the service connects.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// When the intent carries no "AutoPlayTrack" extra, the value is -1 and no track is
			// played automatically.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false; // tell the handler to not play the first item on load

		// If the manager is already loading or expanding, no new request is started here; its
		// result broadcast is handled by PlaylistManagerReceiver.
		boolean managerRunning = Audio199217_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerRunning)
		{
			// The track type and file arrays decide whether the playlist needs expansion by the
			// manager service.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio199217_track_types, R.array.Audio199217_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day is the maximum age passed for the saved playlist. 0 is passed instead
				// when restoring with the track info dialog open or a track info lookup pending.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// Build the playlist synchronously
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same source path is used in requestPlaylistExpand, so both ways of building
				// produce playlists for the same source.
				builder.sourcePath = "Audio199217/playlist_585032_450419_199217";
				builder = builder.fromResources(this, R.array.Audio199217_track_files, R.array.Audio199217_track_titles,
					R.array.Audio199217_track_descriptions, R.array.Audio199217_track_types);
				builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// In a new instance audioService is still null, so the auto-play branch of
				// refreshTrackAdapter is skipped here; onServiceConnected handles
				// autoPlayTrackIndex instead.
				refreshTrackAdapter();
			}
		}
		else
		{
			// Without saved state, the expandable flags are computed again; with saved state, they
			// were already read from the bundle above.
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio199217_track_types, R.array.Audio199217_track_files);
				playlistExpandable = needRefreshAction;
			}
			// An expansion already in progress shows the spinner at once, or defers it through
			// refreshPending until the menu exists.
			if (Audio199217_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display screen = windowManager.getDefaultDisplay();
		if (screen != null)
		{
			lastRotation = screen.getRotation();
		}

		// Passing Color.WHITE tells applyToolbarTint to take its colour from the toolbar theme.
		applyToolbarTint(Color.WHITE);
	}

	/**
	 * Color.WHITE acts as a marker meaning "use the toolbar theme's text colour"; without a
	 * toolbar theme attribute, the previous toolbarTint is kept. Play, pause, previous, next, the
	 * title and both times take toolbarTint. Shuffle and repeat take controlTint, which is the
	 * theme's secondary text colour derived from toolbarTint, so those mode icons can switch
	 * between two tints. For example, a swatch text colour of black is used as is, and controlTint
	 * becomes the secondary colour only when a toolbar theme is present.
	 */
	private void applyToolbarTint(int tint)
	{
		if (tint == Color.WHITE)
		{
			// Take the tint color from the toolbar theme
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			toolbarTint = tint;
		}
		// controlTint starts equal to toolbarTint and is replaced only when a toolbar theme
		// attribute resolves.
		controlTint = toolbarTint;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			controlTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarTint);

		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarTint);

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);

		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(toolbarTint);
	}
	//endregion

	//region Theme
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bestTextOrIconColor)
	{
		// A white swatch leaves the controls background unchanged; any other colour becomes the
		// background of the music controls.
		if (toolbarColor != Color.WHITE)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		// A white best colour again means the theme's text colour is used, through the marker rule
		// in applyToolbarTint.
		applyToolbarTint(bestTextOrIconColor);
	}
	//endregion

	//region Event tracking
	private static String eventKey()
	{
		// Lower-casing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio199217_activity_title);
	}
	//endregion

	//region Lifecycle
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a change made elsewhere takes effect
		// after returning here.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.elmemex.laguvirgounbukti.audio.action.START", null, this,
				AudioService.class);
			// The start intent carries player type 0, the same value the play intents in onClick
			// and in context group 11 pass.
			serviceIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. The reference arrives later in
			// audioConnection.onServiceConnected, not on return from this call.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if (audioServiceReceiver == null)
		{
			// A single receiver handles the service's state, now-playing text, position, track
			// change and error broadcasts.
			IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED");
			filter.addAction("com.elmemex.laguvirgounbukti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elmemex.laguvirgounbukti.broadcast.POSITION_CHANGED");
			filter.addAction("com.elmemex.laguvirgounbukti.broadcast.TRACK_CHANGED");
			filter.addAction("com.elmemex.laguvirgounbukti.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register set ringtone service receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elmemex.laguvirgounbukti.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Register playlist manager service receiver
		if (playlistReceiver == null)
		{
			// These manager actions carry the Audio199217 prefix, so only this screen's playlist
			// manager broadcasts reach this receiver.
			IntentFilter filter = new IntentFilter("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// This call runs with whatever audioService still holds from an earlier connection, or
		// shows the idle state when it is null; onServiceConnected runs it again.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
		// expansion, a SAVED one reloads the file with the same one-day limit, and any other
		// status starts nothing here.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Audio199217_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// The same one day as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and current track are written on every pause, so refreshTrackAdapter
		// can scroll back later.
		savePlaylistPosition();
		activityRetained = false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding; the expand request
		// asks for its own save through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio199217_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending or lost to a disconnect is unbound too.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			// Both flags are reset so that the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			// Unregistering and clearing the fields lets onStart register fresh receivers on the
			// next start.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are dropped, and the setters and updatePlayerUi look them up again; a null
		// progressBar also stops progressUpdater from rescheduling.
		titleView = null;
		progressBar = null;

		// This also resets refreshPending, so a spinner request does not outlive the stop.
		hideRefreshItem();
		// The next bind starts the blinking again if the service is still paused.
		stopBlinking();
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled before teardown, so its callback does not show a dialog for an
		// activity that is going away.
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause resets it to false.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here must match the ones onCreate reads back.
		super.onSaveInstanceState(outState);

		// Save state of pending info item, if any
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		// Save last metadata HTML
		outState.putString("LastBad7Html", noStatusPageUrl);

		// Save whether track info is shown and the position of its scrollview
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog shows. Otherwise no
		// "TrackInfoScrollY" is written, and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	//endregion

	private void requestPlaylistExpand()
	{
		// Asks the manager service to expand the playlist. A Playlist is built with the same
		// source path and modes but without the resource arrays, handed over through the static
		// setCurrentPlaylist, and the intent passes the array resource ids. The manager is asked
		// to save the result to "Audio199217_playlist.json" after expanding. The spinner stays
		// until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
		Intent intent = new Intent("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio199217_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.sourcePath = "Audio199217/playlist_585032_450419_199217";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		// The static handoff must happen before startService, so the manager finds this playlist
		// when it handles the intent.
		Audio199217_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio199217_track_files);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio199217_track_titles);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio199217_track_descriptions);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio199217_track_types);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", "Audio199217_playlist.json");
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * The first call creates the adapter, and later calls swap the playlist into the existing one.
	 * The list then scrolls to "listIndex" from savePlaylistPosition. When both the playlist and
	 * the service exist, a pending auto-play runs: autoPlayTrackIndex takes priority over
	 * playFirstOnLoad, and either one plays only when the service is stopped, or paused on a
	 * different playlist. For example, autoPlayTrackIndex 3 while the service is playing leaves
	 * playback alone but still resets the index to -1.
	 */
	private void refreshTrackAdapter()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio199217);
				trackList.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Scroll to saved position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// A missing entry scrolls to row 0.
				int listIndex = prefs.getInt("listIndex", 0);
				if (trackListLayout != null)
					trackListLayout.scrollToPosition(listIndex);
			}

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrackIndex >= 0)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1; // clear it
				}
				else if (playFirstOnLoad)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
					{
						playTrackAt(0);
					}
				}
				// Any play-first request is cleared once a service existed to consider it, whether
				// or not a track started.
				playFirstOnLoad = false; // clear it
			}
		}
	}

	//region Playlist selection and context menu
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		eventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index, then hands this playlist to the service and starts it with the play
	 * action and that index in TRACK_INDEX. Without an adapter item at the position or without a
	 * service, only the index changes. The service starts from position 0 with auto-resume off.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startPlayingIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", position);
			startService(startPlayingIntent);
			// Clearing titleView makes updatePlayerUi replace the title with the service's
			// now-playing text on its next run.
			titleView = null;
			if (!serviceBound)
			{
				// start and bind the audio service
				bindRequested = true;
				// The play intent is also used to bind when no connection exists, so the reference
				// arrives through audioConnection.
				bindService(startPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}
	//endregion

	//region Playlist mode and repeat mode
	private SharedPreferences getPrefs()
	{
		// The shuffle and repeat modes live in this named preferences file. The list position uses
		// getPreferences instead, which is a separate per-activity file.
		return getSharedPreferences("com.elmemex.laguvirgounbukti.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the icon, then stores it under
	 * "REPEAT_MODE" as the enum name, which getRepeatMode reads back with valueOf. commit writes
	 * synchronously. A null or empty message shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;

		updateRepeatIcon(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String repeatString = repeat.name();
				editor.putString("REPEAT_MODE", repeatString);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets and stores the shuffle mode the same way, under "PLAYLIST_MODE". Switching to SHUFFLE
	 * shuffles this playlist, and the service's playlist as well when it holds a different one.
	 */
	private void applyPlaylistMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			// When the service's playlist already has the same order as this one, for example
			// because it is the very object just shuffled above, it is not shuffled again. Without
			// an activity playlist, the service's playlist is shuffled.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffle);

		// save value
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String shuffleString = shuffle.name();
				editor.putString("PLAYLIST_MODE", shuffleString);
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The stored name defaults to "OFF". valueOf throws IllegalArgumentException for a name that
	 * is not a RepeatMode constant. The fallback chain of playlist, then service, then OFF runs
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatString = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * This mirrors getRepeatMode: the stored name defaults to "SEQUENTIAL", and the playlist,
	 * service and SEQUENTIAL fallbacks apply only without a preferences object.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleString = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}
	//endregion

	private void savePlaylistPosition()
	{
		// Save list position
		if (trackListLayout != null)
		{
			// Find out what position is displayed at top of audio list
			int listIndex = trackListLayout.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, as with an empty list, position 0 is stored.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save player state and current track
					if (playlist != null)
					{
						// The player state name and current index are stored next to the list
						// index in the same per-activity file.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem miShare = menu.findItem(R.id.share);
			if (miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				miShare.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// The item is captured for showRefreshItem and hideRefreshItem, and a spinner
			// requested before the menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set checked value for shuffle mode
		MenuItem miShuffleMode;
		Playlist.ShuffleMode shuffleMode;
		miShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (miShuffleMode != null)
		{
			SubMenu smShuffleMode = miShuffleMode.getSubMenu();
			if (smShuffleMode != null)
			{
				// Exactly one entry of the shuffle submenu is checked: "off" for SEQUENTIAL and
				// "on" for any other mode.
				shuffleMode = getPlaylistMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				miShuffleMode = smShuffleMode.findItem(itemId);
				if (miShuffleMode != null)
				{
					miShuffleMode.setChecked(true);
				}
			}
		}

		// Set checked value for repeat mode
		MenuItem miRepeatMode;
		Playlist.RepeatMode repeatMode;
		miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (miRepeatMode != null)
		{
			SubMenu smRepeatMode = miRepeatMode.getSubMenu();
			if (smRepeatMode != null)
			{
				repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode)
				{
					// Any unlisted repeat mode falls through to the OFF entry.
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				miRepeatMode = smRepeatMode.findItem(itemId);
				if (miRepeatMode != null)
				{
					miRepeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only shows a toast; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved first, so refreshTrackAdapter scrolls back to it once
				// the expanded playlist arrives.
				savePlaylistPosition();
				requestPlaylistExpand();
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Each repeat entry applies only when a playlist exists; otherwise the selection goes
			// on to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				String shareText = "";
				// The share text is chosen in stages: first the service's now-playing text plus a
				// web URI, then the playlist's current item through buildShareText, and finally
				// the app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					// get the name of the current track playing
					String currentlyPlaying = audioService.getNowPlayingText();
					if (currentlyPlaying != null && currentlyPlaying.length() > 0 &&
						!currentlyPlaying.equals(getString(R.string.no_track)))
					{
						// For example, the now-playing text "Song" is formatted into listening_to,
						// and a track with a web URI then gets a space and its uri appended.
						shareText = getString(R.string.listening_to, currentlyPlaying);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasWebUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem track = playlist.getCurrentItem();
					shareText = buildShareText(track);
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppConfig.getName(this, nameIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent to the service as an intent; without a service the item is
					// still marked handled.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service reference exists, a playlist exists, and the service's playlist
	 * isSameAs this one. It gates the receiver updates, previous and next, and seeking.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry uses its action code as the group id and the list position as the item id, and
	 * onContextItemSelected decodes both. For example, "share" on row 5 is added as group 4 with
	 * id 5. The ringtone entry also needs voice telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track info; it is added only when the item exists, and then
				// the track's title is the header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position set in onCreateContextMenu; an id of -1 goes to
		// the superclass.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int type = item.getGroupId();
		AudioItem theTrack;
		boolean handled = false;
		switch (type)
		{
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						track.source.isLiveStream();
						// The track is stored before showDialog(3), because onPrepareDialog for
						// dialog 3 starts the lookup from pendingTrackItem.
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				handled = true;
				break;

			case 1: // Set ringtone
				if (ringtoneMenuEnabled)
				{
					// The write-settings permission is checked first. handleFileAction then checks
					// the storage permission before the sound is set.
					if (canWriteSettings())
						handleFileAction(1, position);
					else
						requestSettingsPermission(1, position);
				}
				handled = true;
				break;

			case 2: // Set notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						handleFileAction(2, position);
					else
						requestSettingsPermission(2, position);
				}
				handled = true;
				break;

			case 3: // Set alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						handleFileAction(3, position);
					else
						requestSettingsPermission(3, position);
				}
				handled = true;
				break;

			case 4: // Share track
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						theTrack = playlist.getItem(position);
						if (theTrack != null)
						{
							// An empty result falls back to the app name, as in the options menu
							// share.
							String text = buildShareText(theTrack);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppConfig.getName(this, nameIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				handled = true;
				break;

			case 11: // Download track and play it
			{
				if (playlist != null)
				{
					theTrack = playlist.getItem(position);
					if (theTrack != null && theTrack.isCacheable() && !theTrack.source.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// system does not return an earlier matching PendingIntent that carries
						// different extras.
						int requestCode = IdGenerator.next();
						Playlist thePlaylist = playlist;
						String title = theTrack.title;
						Intent intent = new Intent("com.elmemex.laguvirgounbukti.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX", position);
						intent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
						if (thePlaylist != null)
							intent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYLIST_ID", thePlaylist.id);
						intent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYLIST_MANAGER_PREFIX",
							Audio199217_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.elmemex.laguvirgounbukti.extra.TITLE", title);
						// The play intent carries the track index, playlist id, the manager's
						// action prefix, the title and a PendingIntent that loads the saved
						// playlist file; it goes to the cache service together with the download
						// request.
						intent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.next(), Audio199217_PlaylistManager.createLoadIntent(this, "Audio199217_playlist.json"), 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null)
						{
							// A bound cache service receives the download directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the URI
							// and the autoplay intent.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(theTrack.uri, false, true, playIntent);
							}
							else
							{
								Intent startIntent = new Intent("com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", theTrack.uri);
								startIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", true);
								startIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT", playIntent);
								startService(startIntent);
							}
							eventKey();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
			}
			break;

			case 12: // Download track
				if (playlist != null)
				{
					theTrack = playlist.getItem(position);
					// Only cacheable tracks that are not live streams are downloaded; other tracks
					// are ignored.
					if (theTrack != null && theTrack.isCacheable() && !theTrack.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(theTrack.uri);
						}
						else
						{
							Intent startIntent = new Intent("com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", theTrack.uri);
							startIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", false);
							startService(startIntent);
						}
					}
				}
				handled = true;
				break;

			case 13:
				// Cancelling needs a bound cache service; without one, nothing happens.
				if (playlist != null && cacheService != null)
				{
					theTrack = playlist.getItem(position);
					if (theTrack != null)
					{
						cacheService.cancelDownload(theTrack.uri);
					}
				}
				handled = true;
				break;

			case 14:
				playTrackAt(position);
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 15:
				playTrackAt(position);
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 16: // Pause if this is the current track
				if (audioService != null && playlist != null)
				{
					// The action applies only when the service plays this playlist and the row is
					// its current index.
					boolean sameQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (sameQueue)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}
				handled = true;
				break;

			case 17: // Stop if this is the current track
				if (audioService != null && playlist != null)
				{
					boolean sameQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (sameQueue)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}
				handled = true;
				break;

			case 18:
				// For the service's current track, playback seeks to 0 and, with a bound cache
				// service, the entry size is set to 0. For any other track, only the cache entry
				// size is reset. The list redraws only when one of these ran.
				if (audioService != null && playlist != null)
				{
					boolean sameQueue = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (sameQueue)
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setEntrySize(playlist.getItemUri(position), 0);
						}
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setEntrySize(playlist.getItemUri(position), 0);
						handled = true;
					}

					if (handled)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;

			case 19: // Delete cached file
				if (playlist != null)
				{
					theTrack = playlist.getItem(position);
					if (theTrack != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(theTrack.uri);
						}
						else
						{
							Intent startIntent = new Intent("com.elmemex.laguvirgounbukti.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", theTrack.uri);
							startService(startIntent);
						}
					}
				}
				handled = true;
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true here; unknown groups returned through the default case
		// above.
		return true;
	}

	//region Setting a track as ringtone, notification or alarm sound

	private void handleFileAction(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingItemIndex = position;

		int permissionStatus = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest holds the same value as type here,
									// because it was set at the start of this method.
									ActivityCompat.requestPermissions(Audio199217.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or dismissing the dialog drops the pending action.
									pendingPermissionRequest = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingPermissionRequest = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1: // Set ringtone
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Set notification sound
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Set alarm sound
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The pending pair is cleared after a direct run, so a later permission result finds
			// nothing to repeat.
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 come from handleFileAction. An empty grantResults array, which
		// occurs when the request is interrupted, counts as a denial.
		switch (requestCode)
		{
			case 1: // Set ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Set notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Set alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The request code for the system write-settings screen. That screen returns no grant result,
	 * so onActivityResult checks canWriteSettings again.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private void requestSettingsPermission(final int type, final int position)
	{
		pendingPermissionRequest = type;
		pendingItemIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							final String packageName = "com.elmemex.laguvirgounbukti";
							// This action with a "package:" URI opens the write-settings toggle
							// for this package.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + packageName));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Before API 23 (M), this permission is granted at install time, so the method returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

//region Track info
	void showStreamInfo(final AudioItem item, final AudioResult result)
	{
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing dialog 3 means the next showDialog(3) creates it again and runs
					// onPrepareDialog for the new item.
					removeDialog(3); // removes the 'waiting for response' progress dialog

					String eol = System.getProperty("line.separator");
					// A null result, or one equal to AudioResult.empty(), gives only the title and
					// an empty status section, which the dialog then hides.
					if (result != null && result != AudioResult.empty())
					{
						if (result.getCurrentSong().length() > 0)
							trackInfoTitle = item.title + eol + eol + result.getCurrentSong();
						else
							trackInfoTitle = item.title;

						StringBuilder builder = new StringBuilder();
						builder.append(getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(eol);
						builder.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners));
						builder.append(eol);
						builder.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners));
						builder.append(eol);
						builder.append(getString(R.string.metadata_max_listeners,
							result.maxListeners));
						builder.append(eol);
						builder.append(getString(R.string.metadata_bitrate,
							result.bitrate));
						trackInfoShoutcast = builder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied, so their sections are hidden for a
					// stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Returns true when the URL is non-null and differs from noStatusPageUrl. A null URL gives
	 * false.
	 */
	private boolean mayHaveStatusPage(String url)
	{
		boolean differs = false;
		if (url != null && !url.equals(noStatusPageUrl))
			differs = true;
		return differs;
	}

	/**
	 * Ends a lookup as showStreamInfo does: no task is left for the progress dialog to cancel, no
	 * item to look up again after a restore, and no field of the previous track survives.
	 */
	void clearTrackInfo()
	{
		pendingInfoTask = null;
		pendingTrackItem = null;
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
	}

	/**
	 * A new track's info opens scrolled to the top, as showStreamInfo does before showDialog(2).
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Pushes the fields to the info view, once dialog 2 has made it, with the rule of
	 * onPrepareDialog: each section shows only when its text is not empty.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView == null)
			return;
		TextView titleText = trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		// texts[i] pairs with ids[i], whose third id is the text view read as ids[i][2], so both
		// arrays must keep the same order.
		String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
		int[][] ids = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
			{R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
			{R.id.description_heading, R.id.description_line, R.id.description_text}};
		for (int i = 0; i < texts.length; i++)
		{
			boolean shown = texts[i] != null && texts[i].length() > 0;
			for (int id : ids[i])
			{
				View view = trackInfoView.findViewById(id);
				if (view != null)
					view.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			TextView text = trackInfoView.findViewById(ids[i][2]);
			// Hidden sections keep their old text; only shown ones are rewritten.
			if (text != null && shown)
				text.setText(texts[i]);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the info dialog, whose content view is kept in trackInfoView; dialog 3 is an
		// indeterminate spinner whose cancel stops the lookup. Each is created once per id until
		// removeDialog, while onPrepareDialog runs on every show.
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder b = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = b.create();
				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// With no pending task, cancelling only dismisses the spinner.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Dialog 2 is filled only while showingTrackInfo is true; otherwise the view keeps
				// its previous contents.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							String noTitleText = getString(R.string.track_has_no_title);
							textView.setText(noTitleText);
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null)
							{
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling before layout would have no content height to move
								// through. It is restored only when a description section is
								// shown.
								scroller.post(new Runnable()
								{
									@Override
									public void run()
									{
										// scroll to saved scroll position
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

				}
				break;

			case 3: // Getting track metadata
				// Starts the lookup for pendingTrackItem. Assets go to AssetInfoTask with a
				// descriptor opened from the app assets, other non-live items go to StreamInfoTask
				// with their uri, and live streams follow the rule described below.
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// A live stream goes to the HTML metadata task only when its URL differs from
					// noStatusPageUrl. Otherwise the dialog is filled at once with an empty
					// result.
					if (item.source.isLiveStream())
					{
						if (mayHaveStatusPage(item.uri))
						{
							pendingTrackItem = item;
							TrackResultListener listener = new TrackResultListener(this, item);
							HtmlMetadataTask task = new HtmlMetadataTask(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showStreamInfo(item, AudioResult.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoCallback listener = new TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingInfoTask = task;
							try
							{
								String directory = playlist.audioFolder;
								String filename = item.uri;
								// For example, folder "music" and uri "a.mp3" give "music/a.mp3",
								// while a null or empty folder gives just "a.mp3".
								String path = (directory==null || "".equals(directory)) ?
									filename : (directory + "/" + filename);
								AssetManager assets = getAssets();
								AssetFileDescriptor afd = assets.openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, for example because the path
								// does not exist, the lookup state is cleared and a fallback
								// runnable is posted instead of a task.
								e.printStackTrace();
								pendingInfoTask = null;
								pendingTrackItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new TrackFallbackRunnable(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without an item, for example after a restore that lost it, an error runnable
					// is posted.
					if (mainHandler != null)
					{
						mainHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;

			default:
				break;
		}
	}
	//endregion

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// The action resumes only when both the action code and the position survived
					// the trip to the settings screen; handleFileAction then checks the storage
					// permission.
					if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
					{
						handleFileAction(pendingPermissionRequest, pendingItemIndex);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		// Reports true when no TelephonyManager is returned; it reports false only for
		// PHONE_TYPE_NONE.
		boolean telephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				// device without voice telephony
				telephony = false;
			}
		}
		return telephony;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and telephony is present when a ringtone is requested. Only then
	 * is SetRingtoneService started with the item, audio folder and sound type. Each failed check
	 * shows its own toast.
	 */
	private void setAsSound(int selectedPosition, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem theTrack = playlist.isValidIndex(selectedPosition) ?
					playlist.getItem(selectedPosition) : null;
				if (theTrack != null)
				{
					if (theTrack.source.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_ITEM", theTrack);
						intent.putExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
	 * setAsSound's callers pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
		}
		return name;
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends a web
	 * uri. For example, title "Song", artist "A" and album "B" give "Song (A, B)", and title
	 * "Song" alone gives "Song". Without a title, only the uri is used. The result is passed
	 * through listening_to in every case, including an empty one.
	 */
	private String buildShareText(AudioItem track)
	{
		String shareText = "";
		if (track != null)
		{
			String artist, album, year;
			String text = track.title;
			if (text != null && text.length() > 0)
			{
				artist = track.artist;
				album = track.album;
				year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With no artist, album or year, no parentheses are added.
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(text).append(" (");
					if (hasArtist)
					{
						sb.append(artist);
						if (hasAlbum)
						{
							sb.append(", ");
							sb.append(album);
						}
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasAlbum)
					{
						sb.append(album);
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasYear)
					{
						sb.append(year);
					}
					sb.append(")");
					text = sb.toString();
				}
				if (track.hasWebUri())
				{
					String url = track.uri;
					if (text.length() > 0)
						text += " ";
					text += url;
				}
				shareText = text;
			}
			else
			{
				String url = track.uri;
				if (url != null && url.length() > 0)
				{
					shareText = track.uri;
				}
			}
		}
		String myCurrentSong = getString(R.string.listening_to, shareText);
		return myCurrentSong;
	}
//endregion

	//region Player controls
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elmemex.laguvirgounbukti.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, it moves itself. Otherwise only the list
				// selection moves and the list redraws; playback is not touched.
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the change with a
				// toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (getRepeatMode())
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	//endregion

	//region Playlist menu updating
	private void showRefreshItem()
	{
		// When the menu item exists, a spinner replaces its action view. Otherwise refreshPending
		// is set, and onCreateOptionsMenu shows the spinner later. For example, onCreate during an
		// expansion sets the flag, and the menu then shows the spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	private void hideRefreshItem()
	{
		// Clears the spinner when the item exists, and in either case drops any deferred spinner
		// request.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshPending = false;
	}
	//endregion

	//region UI Updating
	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call because onStop drops the reference. A
		// service that is absent, or on another playlist, puts the controls into the idle look.
		progressBar = findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				progressBar.setEnabled(true);
				if (audioService.hasCurrentTrack())
				{
					// The seek bar's range is the track duration as the service reports it.
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when titleView was dropped, there is no status
					// text, or the title reads no_track, so an error message set by the receiver
					// stays.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 shows as 0 with "0:00".
					if (position != -1)
					{
						progressBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTime(timeText);
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeText = TimeFormatter.format(duration);
						setTotalTime(timeText);
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// While playing, the one-second updater is started.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}
				// The listener is replaced on every call. A user drag seeks only while the service
				// plays this playlist, but the time label follows the thumb in every case.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// The idle look disables seeking, shows Play, zeroes both times, shows no_track
				// and stops blinking.
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load "Audio199217_playlist.json", passing maxAgeMillis as
	 * MAX_AGE_MILLISECS: 86,400,000 for one day, or 0 from onCreate when track info is being
	 * restored. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
	 * an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.action.LOAD", null,
			this, Audio199217_PlaylistManager.class);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", "Audio199217_playlist.json");
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.action.SAVE", null,
			this, Audio199217_PlaylistManager.class);
		intent.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", "Audio199217_playlist.json");
		// The playlist is handed over through the static setter before startService, as in
		// requestPlaylistExpand.
		Audio199217_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing)
	{
		// A playing service counts only when it plays this playlist, so another playlist's
		// playback still shows Play here. When both buttons exist, exactly one is visible.
		playing = playing && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				// Sequential mode draws the shuffle icon in controlTint, and SHUFFLE in
				// toolbarTint, so the two modes differ by tint.
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
				// repeat drawable and differ by tint.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}
	//endregion

	//region Playtime display
	private void showToast(String message)
	{
		// Null or empty messages are ignored; otherwise the one cached Toast is updated and shown.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		// The view is looked up lazily and cached; without it, the text is dropped.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so the text is still saved and
		// compared later.
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void stopBlinking()
	{
		// This does nothing until setCurrentTime has found currentTimeView, so the timer can keep
		// running before that.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void resetProgress()
	{
		// This finds the seek bar again if onStop dropped it, then zeroes both the bar and the
		// time label.
		if (progressBar == null)
			progressBar = findViewById(R.id.seekbar);
		if (progressBar != null)
			progressBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Each run updates the position and reschedules itself after 1000 ms while the service is
	 * playing. The loop ends once playback stops, the service reference is null, or onStop has
	 * cleared progressBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTime(timeText);
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	//endregion

	//region Playlist synchronization
	private boolean isCachedFilePresent(String fileName)
	{
		// False without a cache service, or for a null or empty name; otherwise the file at that
		// path is checked (a cache entry's fileName is the full path).
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(fileName).exists();
	}

	// Carry the service's current track and state over to the updated playlist
	private void syncServicePlaylist(Playlist updatedPlaylist)
	{
		// Without a service or an updated playlist, nothing changes.
		if (audioService != null && updatedPlaylist != null)
		{
			Playlist target = audioService.getPlaylist();
			if (target != null)
			{
				Playlist.resetComparison();
				// The callers have already replaced playlist with updatedPlaylist. When the
				// service's playlist does not match it, it must at least be the same list as
				// updatedPlaylist, or the service is left untouched. The current index is then
				// carried over: if index 2 still holds the service's current item, 2 is kept; if
				// not, the item is searched for in the updated list, first as an item and then by
				// uri, and if it is found at 4, then 4 is set. An index outside the updated list
				// is ignored.
				if (!target.matches(playlist))
				{
					if (!target.isSameAs(updatedPlaylist))
						return;

					int targetIndex = target.getCurrentIndex();
					if (targetIndex == -1 || !AudioItem.areEqual(target.getItem(targetIndex),
							audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							targetIndex = updatedPlaylist.indexOf(track);
							if (targetIndex == -1)
								targetIndex = updatedPlaylist.indexOfUri(track.uri);
						}
						else
						{
							targetIndex = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(targetIndex))
						updatedPlaylist.setCurrentIndex(targetIndex);
				}
				// The updated playlist takes the service's playback state, so the list shows the
				// right state.
				updatedPlaylist.state = audioService.getState();
			}
			// A service that has no playlist also reaches this line and receives the updated one
			// directly.
			audioService.setPlaylist(updatedPlaylist);
			audioService.startPosition = 0;
		}
	}
	//endregion

	//region Android service callbacks
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef. The controls are refreshed first,
			// and a service paused on this playlist resumes the blinking that onStop stopped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isServicePlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks receives this playlist, and auto-resume is turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// When both hold the same list, the activity adopts the service's instance, so
					// the index and order are shared and the adapter shows that instance.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A pending auto-play index runs first and also cancels any play-first request.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1; // clear it
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrackAt(0);
					playFirstOnLoad = false; // clear it
				}
			}

			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared. bindRequested stays true, so onStart does not bind a
			// second time and onStop still unbinds; audioService keeps the old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// On connection, the cache service is pointed at "audio_cache.dat", and
			// "Audio199217_cache.dat" is merged into it and deleted.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio199217_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceTask = null;
		}
	};
//endregion

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action is ignored unless the service plays this playlist, so broadcasts about
			// another playlist leave this screen alone.
			String action = intent.getAction();

			// Ignore updates unless the service is playing this playlist
			if (!isServicePlayingPlaylist())
				return;

			if ("com.elmemex.laguvirgounbukti.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.STATE");
				intent.getIntExtra("com.elmemex.laguvirgounbukti.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf rejects any other
				// string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						// Preparing shows the Pause button at once and zeroes the position before
						// playback begins.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// On stop, the title is blanked unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing runs a full refresh, which also restarts the one-second position
						// updates.
						updatePlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						// Paused keeps the position shown and makes it blink.
						startBlinking();
						break;

					default:
						break;

				}
				// Force track list update
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.elmemex.laguvirgounbukti.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// A missing SEEK_POSITION counts as 0.
					int position = intent.getIntExtra("com.elmemex.laguvirgounbukti.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTime(text);
				}
			}
			else if ("com.elmemex.laguvirgounbukti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While the service is stopped, new text is blanked unless the title reads
					// no_track, matching the Stopped case above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.elmemex.laguvirgounbukti.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.elmemex.laguvirgounbukti.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// An error message takes the title's place; a missing message leaves the title
					// unchanged.
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elmemex.laguvirgounbukti.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.elmemex.laguvirgounbukti.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced, so it compares the service with
				// the previous playlist. It is also true when the service has no playlist.
				boolean sameQueue = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// The stored modes are read before the replacement and then applied to the new
				// playlist, so a loaded file does not override the user's choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Audio199217_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refreshing the adapter also runs any pending auto-play against the new
					// playlist.
					refreshTrackAdapter();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// A loaded playlist is saved again through the manager.
					savePlaylist();

					// A service that was on the previous playlist, or on none, is switched to the
					// new instance, starting from position 0.
					if (sameQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isServicePlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist now since no local copy found
				requestPlaylistExpand();
			}
			else if ("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameQueue = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedPlaylist = Audio199217_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackAdapter();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// This matches the loaded case, except that no save is requested here; the
					// expand request already asked the manager to save.
					if (sameQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide spinner
				hideRefreshItem();
			}
			else if ("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes the screen, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A background pass over the playlist that reconciles each track's cache entry with its file
	 * on disk and with the service's playback. The cached flag and the DOWNLOADED state are
	 * checked against the file, queued downloads are resumed, stale playing states are reset, and
	 * the current track is marked. It returns whether anything changed, and onPostExecute redraws
	 * the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio199217 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Both flags come from NetworkChecker.isConnected(), so without a connection every
				// cached flag is cleared and no queued download is resumed.
				final boolean filesAllowed = NetworkChecker.isConnected();
				final boolean queuedAllowed = NetworkChecker.isConnected();
				if (owner.audioService != null)
				{
					final boolean isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, the current track is a placeholder
					// from AudioItem.empty(), used for the comparison below.
					AudioItem currentTrack = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on each pass, so onStop's cancel ends it between
					// items.
					for (int i = 0, count = owner.playlist.size();
						 i < count && !isCancelled(); i++)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String uri = item.uri;
						boolean trackIsCurrent = item.isSameAs(currentTrack);
						if (owner.cacheService.hasEntry(uri))
						{
							final CacheItem cacheItem = owner.cacheService.getEntry(uri);
							// A cached flag stays only while a network is connected and the file
							// still exists.
							if (cacheItem.cached)
							{
								// Clear the flag if the cached file is gone
								if (!(filesAllowed && owner.isCachedFilePresent(cacheItem.fileName)))
								{
									owner.cacheService.setEntryFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry without the flag gets the flag when its file
								// is present; otherwise its state resets to NONE.
								if (filesAllowed && owner.isCachedFilePresent(cacheItem.fileName))
									owner.cacheService.setEntryFlag(uri, true);
								else
									owner.cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// A QUEUED entry restarts its download only while connected, and only
							// for a cacheable track that is not a live stream.
							if (queuedAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.source.isLiveStream())
								{
									owner.cacheService.downloadFile(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING)
							{
								// Item was playing or streaming, but is not anymore
								if (!isPlaylist || !trackIsCurrent)
								{
									owner.cacheService.setEntryState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track of this playlist is marked STREAMING or PLAYING while
						// playing, or PAUSED while paused.
						if (isPlaylist && trackIsCurrent)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.cacheService.setEntryState(uri, CacheItem.CacheState.STREAMING);
								else
									owner.cacheService.setEntryState(uri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								// When the current track is neither playing nor paused, it is
								// skipped without counting as a change.
								if (!owner.audioService.isPaused())
									continue;
								owner.cacheService.setEntryState(uri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without a service, only the cached flag and the DOWNLOADED state are
					// reconciled; playback states stay as they are.
					for (int i = 0, count = owner.playlist.size();
						 i < count && !isCancelled(); i++)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						final String uri = item.uri;
						if (owner.cacheService.hasEntry(uri))
						{
							final CacheItem cacheItem = owner.cacheService.getEntry(uri);
							if (cacheItem.cached)
							{
								if (filesAllowed && owner.isCachedFilePresent(cacheItem.fileName))
									continue;
								owner.cacheService.setEntryFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (filesAllowed && owner.isCachedFilePresent(cacheItem.fileName))
									owner.cacheService.setEntryFlag(uri, true);
								else
									owner.cacheService.setEntryState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list redraws only when the pass changed something and the task was not
			// cancelled.
			if (!isCancelled() && changed.booleanValue() && owner.trackList != null)
			{
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
