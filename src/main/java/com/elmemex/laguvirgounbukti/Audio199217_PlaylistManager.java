/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can read
 * progress through the static getStatus helpers without binding to the service. Results go out as
 * local broadcasts carrying the file name, the playlist id or the status name. A loaded or
 * expanded playlist also becomes the static current playlist, which later expand and save requests
 * read. A cancel intent is handled in onStartCommand, ahead of the queued work, by flagging the
 * loader, the expander and the service.
 */
package com.elmemex.laguvirgounbukti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class Audio199217_PlaylistManager extends IntentService {
	
	/**
	 * Used as the prefix for actions and broadcasts, as the shared preferences file name, and,
	 * through getActionPrefix, as the prefix receivers can match against.
	 */
	private static final String LAGUVIRGOUNBUKTI_PLAYLISTMANAGER = "com.elmemex.laguvirgounbukti.Audio199217.PlaylistManager";
	/**
	 * Extra keys are built from this prefix, which differs from the action prefix above.
	 */
	private static final String LAGUVIRGOUNBUKTI_EXTRA_PREFIX = "com.elmemex.laguvirgounbukti.PlaylistManager";
	
	/**
	 * Request actions are private; callers outside this class build load intents through
	 * createLoadIntent.
	 */
	private static final String LAGUVIRGOUNBUKTI_INTENT_ACTION_LOAD = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".action.LOAD";
	private static final String LAGUVIRGOUNBUKTI_INTENT_ACTION_EXPAND = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".action.EXPAND";
	private static final String LAGUVIRGOUNBUKTI_INTENT_ACTION_SAVE = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".action.SAVE";
	/**
	 * Intercepted in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String LAGUVIRGOUNBUKTI_INTENT_ACTION_CANCEL = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".action.CANCEL";

	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.FILENAME";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_PLAYLIST_ID = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_MAX_AGE_MILLISECS = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILES_RES_ID = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_TITLES_RES_ID = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_DESCRIPTIONS_RES_ID = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_TRACK_TYPES_RES_ID = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_SAVE_AFTER_EXPANDING = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() on the error and not-loaded broadcasts.
	 */
	public static final String LAGUVIRGOUNBUKTI_INTENT_EXTRA_STATUS = LAGUVIRGOUNBUKTI_EXTRA_PREFIX + ".extra.STATUS";

	public static final String LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_LOADED = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".broadcast.PLAYLIST_LOADED";
	public static final String LAGUVIRGOUNBUKTI_INTENT_BROADCAST_ERROR = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".broadcast.ERROR";
	public static final String LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_NOT_LOADED = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_EXPANDED = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".broadcast.PLAYLIST_EXPANDED";
	public static final String LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_SAVED = LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Key of the persisted status inside the preferences file named by
	 * LAGUVIRGOUNBUKTI_PLAYLISTMANAGER.
	 */
	private static final String LAGUVIRGOUNBUKTI_SHAREDPREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; it is set on a successful load or expansion
	 * and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus keeps the durable copy in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and every save, so it refers to the most recent operation; during a
	 * save it holds a loader built from the playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never reset, so once set, later load and expand requests on
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio199217_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super(Audio199217_PlaylistManager.class.getSimpleName());
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper depends on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the saver, so it is left running; a loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
			}
		}
		
		// An expander that is still adding tracks or building is cancelled; one that has finished
		// is left alone.
		if (playlistExpander != null && (playlistExpander.isAdding() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents one after
			// another, so a cancel queued behind a long load would only be seen after that load
			// finished.
			if (LAGUVIRGOUNBUKTI_INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the loader and expander
				// checks.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and so is queued, but onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LAGUVIRGOUNBUKTI_INTENT_ACTION_LOAD.equals(action)) {
				
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// during the read.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME);
				// The default is one day. A value of 0 or less turns the age check off.
				final long maxAge = intent.getLongExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty name skips loading and falls through to ERROR_LOADING with an
				// error broadcast.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a cancel during
					// loading overrides whatever status loadPlaylist set, including FRESH.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					// A null playlist keeps the status loadPlaylist set, such as STALE, NOT_FOUND
					// or ERROR_LOADING, and the not-loaded broadcast carries it.
					if (playlist != null) {
						sendPlaylistLoadedBroadcast(playlist, fileName);
					} else {
						sendPlaylistNotLoadedBroadcast(fileName);
					}
					return;
				}
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (LAGUVIRGOUNBUKTI_INTENT_ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local, so a later setCurrentPlaylist does not change the playlist
				// being expanded.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist newPlaylist = null;
					
					final String playlistId = playlist.id;
					// All four array ids must be supplied; a missing extra defaults to 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME);
					// Saving after expansion is skipped for an empty name; a null name is passed
					// on to savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {							
							// Stored in the field before use, so onStartCommand or onDestroy can
							// cancel it while addTracks or build runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] filesArray = r.getStringArray(filesResId);
								final String[] titlesArray = r.getStringArray(titlesResId);
								final String[] descriptionsArray = r.getStringArray(descriptionsResId);
								final String[] trackTypesArray = r.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source's title, author,
								// description and comment.
								playlistExpander.title = playlist.title;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.comment = playlist.comment;
								
								// Runs on the worker thread; a cancel during this call is seen
								// through isCancelled below.
								newPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so even a built playlist is
					// dropped if the expander was cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// EXPANDED is set before AudioService is notified and before the
						// broadcast, which also makes the new playlist current.
						setStatus(PlaylistStatus.EXPANDED);

						// NB: Pass the expanded playlist to the service
						AudioService.onPlaylistExpanded(newPlaylist);
						
						sendPlaylistExpandedBroadcast(newPlaylist);
						if (saveAfterExpanding) {						
							// Saving afterwards moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so in this case EXPANDED is not the final stored
							// status.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					return;
				}
				
				// Reached when there is no current playlist, so the error broadcast carries
				// neither a file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			if (LAGUVIRGOUNBUKTI_INTENT_ACTION_SAVE.equals(action)) {
				
				// SAVING is set before savePlaylist checks its arguments, so isSavingOrExpanding
				// sees it from the start.
				setStatus(PlaylistStatus.SAVING);
				
				// May be null if nothing was loaded or expanded; savePlaylist then reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME);
				savePlaylist(playlist, fileName);

				return;
			}

			if (LAGUVIRGOUNBUKTI_INTENT_ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}

		}
	}

	/**
	 * Send a broadcast with the loaded playlist id
	 */
	private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String fileName) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Besides broadcasting, this makes the loaded playlist the shared current one;
			// receivers get only its id, not the playlist itself.
			setCurrentPlaylist(playlist);
			i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME, fileName);
			i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Send a broadcast with the unloadable playlist file name
	 */
	private void sendPlaylistNotLoadedBroadcast(final String fileName) {
		final Intent i = new Intent();
		i.setAction(LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, for example STALE when the file is older than the
		// max age.
		i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_STATUS, status.name());
		i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Send a broadcast with the new playlist id
	 */
	private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Reads the file with a new loader and returns a playlist only if the read succeeded, was not
	 * cancelled and the file is young enough; otherwise it returns null and the reason is stored
	 * as the status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so a slow load does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Example: now 100000, lastModified 40000 and maxAge 50000 give fileAge 60000,
					// which is above 50000, so STALE; a lastModified in the future gives a
					// negative age, which is also STALE.
					final long fileAge = (now - playlistLoader.lastModified);
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {	
						// Only this branch builds a playlist, so a stale file is read but
						// discarded.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// NB: Tell the service that the new playlist is loaded
						AudioService.onPlaylistLoaded(playlist);
						
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass; it gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a loader built from it; success broadcasts PLAYLIST_SAVED with
	 * the file name, while a null playlist, a null or empty name, or an IOException each end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field, so onDestroy sees it while the status is SAVING and
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(LAGUVIRGOUNBUKTI_INTENT_BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(i);
				// Returning here keeps a successful save from reaching the error lines below.
				return;
			} catch (IOException e) {
				// NB: Fall through to error handling
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the in-memory status and persists its name with commit, which writes synchronously,
	 * so a getStatus call from another component made afterwards reads the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(LAGUVIRGOUNBUKTI_PLAYLISTMANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(LAGUVIRGOUNBUKTI_SHAREDPREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return LAGUVIRGOUNBUKTI_PLAYLISTMANAGER + ".";
	}
	
	/**
	 * Reads the persisted status, so it works without the service running and reflects the last
	 * state even after the service stopped; it returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(LAGUVIRGOUNBUKTI_PLAYLISTMANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(LAGUVIRGOUNBUKTI_SHAREDPREFS_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(LAGUVIRGOUNBUKTI_SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		return playlistStatus;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the stored status once, so it reflects the last setStatus
	 * call, which may come from a run that has already finished.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the max age to 0, which turns the age check off, so a file loaded through this intent
	 * is never STALE.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(LAGUVIRGOUNBUKTI_INTENT_ACTION_LOAD, null, context, Audio199217_PlaylistManager.class);
		intent.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME, fileName);
		intent.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends the ERROR broadcast with the current status name; the file name and playlist id are
	 * added only when they are not null, so receivers must allow either to be missing.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(LAGUVIRGOUNBUKTI_INTENT_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(LAGUVIRGOUNBUKTI_INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
