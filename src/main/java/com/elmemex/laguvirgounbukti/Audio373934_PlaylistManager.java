/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app as a local broadcast. A successfully loaded or expanded
 * playlist is kept in a static cache shared with package code. Broadcasts carry only its ID and
 * file name, and a save request writes whatever that cache holds, so a load or expand has to
 * succeed before a save can. Every step's progress goes into the status field and is also
 * persisted to private SharedPreferences, where the static helpers read it from any context.
 * Cancel requests are handled in onStartCommand on the main thread: they set a volatile flag and
 * cancel the current loader or expander, and the worker checks for this after each step.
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
 * This service provides helper methods for loading, expanding and saving Playlist objects in
 * background threads.
 */
public class Audio373934_PlaylistManager extends IntentService {
    // IntentService actions
    /**
     * Action for IntentService to save the cached playlist to the file with the given name.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Action for IntentService to load the playlist with the given file name from disk and
     * broadcast the result.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action for IntentService to expand the cached playlist with data from string array
     * resources of the app.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Action to cancel any ongoing loading, saving or expanding of a playlist.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Prefix shared by all extras
    private static final String EXTRA_PREFIX = "com.elmemex.laguvirgounbukti.PlaylistManager.extra.";

    // IntentService extras
    /**
     * Resource ID for the string array resource of playlist file names.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Resource ID for the string array resource of playlist track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Resource ID for the string array resource of playlist track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Resource ID for the string array resource of playlist track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Key of a value that indicates whether the service should save playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Intent Actions
    public static final String INTENT_ACTION_PLAYLIST_SAVED =
            getActionPrefix()  + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID; receivers fetch the playlist itself with
     * getCachedPlaylist.
     */
    public static final String INTENT_ACTION_PLAYLIST_LOADED =
            getActionPrefix()  + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries only EXTRA_PLAYLIST_ID; the expanded playlist has already replaced the cached one
     * when this is sent.
     */
    public static final String INTENT_ACTION_PLAYLIST_EXPANDED =
            getActionPrefix()  + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading ends without a playlist and was not cancelled; EXTRA_STATUS tells the
     * cause, e.g. STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
     */
    public static final String INTENT_ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix()  + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when the
     * caller passes a non-null value.
     */
    public static final String INTENT_ACTION_ERROR =
            getActionPrefix()  + "broadcast.ERROR";

    // Extras for Intent Actions
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The value is a PlaylistStatus constant name, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * Extra for the maximum allowed age of a saved playlist, in milliseconds. An older playlist
     * is reported as stale; a value of zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Private preferences file where setStatus keeps the latest status, so other components can
     * query it through getStatus without a running service.
     */
    public static final String PREFERENCES_NAME = "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    // Client broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Variables for playlist operations that can be cancelled
    private volatile boolean cancelled;
    /**
     * Expander of the current or most recent expand request; held in a field so onStartCommand and
     * onDestroy can cancel it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Loader of the current or most recent load or save; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Static, so the playlist outlives the service instance, which stops once its queue is empty,
     * and stays reachable through the package-level accessors.
     */
    private static Playlist cachedPlaylist;
    /**
     * In-memory copy of the last status; broadcasts read it for EXTRA_STATUS and onDestroy checks
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio373934_PlaylistManager() {
        super(Audio373934_PlaylistManager.class.getSimpleName());
    }

    /**
     * Called after each successful load or expand, so a later save writes the most recent result.
     */
    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Null until a load or expand succeeds; then an expand reports ERROR_EXPANDING and a save
     * reports ERROR_SAVING.
     */
    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy an in-flight read or write is interrupted by setting the loader state
        // directly, except while the status is SAVING.
        if (status != PlaylistStatus.SAVING
            && store != null
            && (store.isReading() || store.isWriting())) {
            store.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
        }
        if (builder != null && (builder.isAdding() || builder.isBuilding())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a running
        // operation instead of waiting behind it in the queue.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // The cancel intent is still passed to super and queued; onHandleIntent does nothing
            // with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is one day.
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty file name fails at once with ERROR_LOADING; an empty name is
                // still passed along as EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Blocks the worker thread; loadPlaylist sets the status itself (FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING).
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load because a cancel can interrupt the loader mid-read; any
                // of the three signals reports CANCELLED_LOADING.
                if (cancelled
                    || (store != null && store.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result with no cancellation means stale, missing or unreadable; the
                // status name lets receivers tell these apart.
                if (playlist == null) {
                    // Broadcast PLAYLIST_NOT_LOADED and return
                    Intent newIntent = new Intent();
                    newIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                    return;
                }

                if (playlist != null) {
                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Clients take the playlist from the cache; only its ID goes in the Intent
                    setCachedPlaylist(playlist);
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(sendIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the cached playlist, so a load must have succeeded
                // first.
                final Playlist playlist = getCachedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                // Kept so error broadcasts still carry the ID after later steps.
                String playlistId = playlist.id;
                Resources resources = null;
                // All four resource IDs are needed; a missing extra reads as 0, which is not a
                // valid resource ID, so getStringArray would throw.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Save-after-expanding is read only when the file name is not empty; savePlaylist
                // also turns a null or empty name into ERROR_SAVING.
                if (!"".equals(savePlaylistFilename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                String[] files, titles, descriptions;
                String[] defaultTrackTypes;
                Playlist expandedPlaylist = null;

                // Checked before the resource arrays are read, so a cancel sent earlier skips the
                // work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        // A fresh expander for each request keeps the cached playlist's ID and
                        // name and replaces the field, so a cancel reaches this expansion.
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (builder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            defaultTrackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the cached playlist's title, author,
                            // description and comment, so the expanded result keeps them.
                            builder.title = playlist.title;
                            builder.author = playlist.author;
                            builder.description = playlist.description;
                            builder.comment = playlist.comment;

                            // build may return null, which ends below as ERROR_EXPANDING.
                            expandedPlaylist = builder.addTracks(files, titles,
                                    descriptions, defaultTrackTypes).build();
                        }
                    }
                }

                // Do checks before broadcasting results
                if (builder != null && builder.isCancelled()) {
                    // The expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService learns of the expanded playlist before the cache is replaced
                    // and before receivers get the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist!= null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Clients take the playlist from the cache; only its ID goes in the Intent
                        setCachedPlaylist(expandedPlaylist);
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }

                    // If specified in extra, save the playlist now
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread right after the broadcast; the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
                        // separate save broadcast follows.
                        savePlaylist(expandedPlaylist, savePlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with a null cache or an empty name it moves
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCachedPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh. Age is the time captured before reading
     * minus the file's lastModified. Example: maxAgeMillisecs 86,400,000 and a file modified two
     * days ago give 172,800,000, which is over the limit, so the status is STALE and the result is
     * null. A negative age counts as stale too, and a limit of 0 or less skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store == null) return playlist;
        try {
            // Captured before reading, so the time spent loading does not count toward the age.
            long currentTime = System.currentTimeMillis();
            store.load(this, filename);
            // If the loader was cancelled without an error, the status stays LOADING and null is
            // returned; the caller's cancel check then reports it.
            if (!store.isCancelled() && !store.hasError()) {
                long loadTime = currentTime - store.lastModified;
                if (maxAgeMillisecs > 0 && (loadTime < 0 || loadTime > maxAgeMillisecs)) {
                    // Playlist age greater than the maximum; mark it as stale
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (store.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // This must be caught before IOException, its superclass, or a missing file would be
            // reported as ERROR_LOADING instead of NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and reports ERROR_SAVING;
     * success returns early after the SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist != null
            && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Held in the store field so a cancel request can flag it; onDestroy leaves it alone
            // while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent sendIntent = new Intent();
                sendIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(sendIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input or when the write throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once it returns, getStatus in other components sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; only setStatus writes this key, always with a
     * constant name, so valueOf can parse it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null
                && preferences.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the helpers around it, this reads the persisted status, so it reflects the last state
     * written even with no service instance alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an intent for startService; a maximum age of 0 turns off the staleness check, so any
     * readable file is returned as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio373934_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(INTENT_ACTION_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Public so receivers can build the same strings; shared by the four request actions and the
     * five broadcast actions, but not by the extras.
     */
    public static String getActionPrefix() {
        return "com.elmemex.laguvirgounbukti.Audio373934.PlaylistManager.";
    }
}
