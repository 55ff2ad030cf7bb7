/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread. Each
 * outcome goes out as a local broadcast, and the current status is kept both in a field and in
 * private SharedPreferences. LOAD reads a file with Playlist.PlaylistLoader, rejects it when it is
 * older than a maximum age, and stores the result in a static slot. EXPAND and SAVE then work from
 * that slot, so they need an earlier successful LOAD or a call to setPlaylist. CANCEL is handled
 * in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker thread is busy.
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
 * Service for loading, expanding and saving playlists. Sends broadcasts with
 * operation results. Does its work on a background thread. Since this is an
 * IntentService, runs operations serially.
 */
public class Audio126623_PlaylistManager extends IntentService {

    /**
     * Static holding place for the current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Reference to Playlist.PlaylistLoader performing main work of loading.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Reference to Playlist.PlaylistExpander performing main work of expanding.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * If user has just cancelled a request.
     */
    private volatile boolean cancelled;

    /**
     * Used to send direct, in-process broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Also written to preferences, so it persists across process death.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The slot is static, so it is shared by every instance and outlives any single request or
     * service instance.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null until a load or an expansion has succeeded or setPlaylist has been called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Audio126623_PlaylistManager() {
        super("Audio126623_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        // onHandleIntent and every broadcast helper use this, and onCreate runs before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While a save is running, the loader is left alone so the write is not flagged as
        // cancelled; any expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isAdding() || playlistExpander.isBuilding()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so this can flag work that onHandleIntent is
            // doing on the worker thread at the same moment.
            if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle intents from service clients. Performs playlist loading, expanding
     * and saving operations.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME");
                // The default max age is one day. A value of 0 or less turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.elmemex.laguvirgounbukti.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even though loadPlaylist returned null.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded == null) {
                        //
                        // Send broadcast to client to check for status if no
                        // playlist.
                        //
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing was loaded: STALE, NOT_FOUND
                        // or ERROR_LOADING as set in loadPlaylist.
                        broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            //
                            // Keep static place holder for playlist up to date.
                            //
                            setPlaylist(loaded);
                            broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                                    filename);
                            // Only the id travels in the broadcast; receivers get the playlist
                            // itself from getPlaylist.
                            broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.PLAYLIST_ID",
                                    loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static slot filled by an earlier LOAD, EXPAND or setPlaylist; when it
                // is empty, the request ends with ERROR_EXPANDING.
                Playlist loaded = Audio126623_PlaylistManager.currentPlaylist;
                String loadedId = null;
                Playlist expanded = null;
                if (loaded != null) {
                    loadedId = loaded.id;
                    // All four extras must name string-array resources; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent.getIntExtra(
                            "com.elmemex.laguvirgounbukti.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.elmemex.laguvirgounbukti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.elmemex.laguvirgounbukti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME");
                    boolean persist = false;
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.elmemex.laguvirgounbukti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        persist = true;
                    }
                    // A cancel that arrived earlier ends the request here with
                    // CANCELLED_EXPANDING, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each request and kept in the field so
                            // that onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                //
                                // Copy parsed metadata from loaded playlist, so
                                // if user saves it, it will be the same as
                                // loaded.
                                //
                                playlistExpander.title = loaded.title;
                                playlistExpander.author = loaded.author;
                                playlistExpander.description = loaded.description;
                                playlistExpander.comment = loaded.comment;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING whatever build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which also replaces the stored one below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            /**
                             * Keep static place holder for playlist up to date.
                             */
                            setPlaylist(expanded);
                            broadcast.putExtra(
                                    "com.elmemex.laguvirgounbukti.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
                        // that broadcast before PLAYLIST_SAVED or the save error.
                        if (persist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                } else {
                    // No playlist was in the slot, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is in the static slot; savePlaylist checks it for null and sets
                // SAVING again.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME");
                savePlaylist(getPlaylist(), filename);
            } else if ("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new loader is made for each load and kept in the field so that a cancel can flag it
        // during load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist loaded = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or a loader error, null is returned. A cancel leaves the status as the
                // caller set it; an error sets ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (playlistLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    /**
                     * Check age of file. Use last modified time loaded off
                     * playlist file system.
                     */
                    final long ageMillis = currentTimeMillis - playlistLoader.lastModified;
                    // A max age of 0 or less turns the check off. Otherwise a file two days old
                    // with the one-day default is STALE, and so is a negative age from a
                    // last-modified time in the future.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        /**
                         * Tell client that playlist is expired. If expired,
                         * playlist stays null.
                         */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH and AudioService is told only after the
                        // conversion succeeds.
                        loaded = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND; in both cases the result stays null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist toBeSaved, final String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without any
        // write.
        if (toBeSaved == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            //
            // Create playlist loader for purpose of saving playlist.
            //
            playlistLoader = new Playlist.PlaylistLoader(toBeSaved);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // Writing the status to preferences lets other components read it through getStatus, even
        // from another service instance.
        SharedPreferences preferences = getSharedPreferences(
                "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it works while the service is not running, and returns
     * UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(
                "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means SAVING or EXPANDING; LOADING does not count.
     */
    static boolean isBusy(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent toLoad =
                new Intent("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.action.LOAD", null,
                        ctx, Audio126623_PlaylistManager.class);
        toLoad.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, so loads started through this helper are
        // never STALE.
        toLoad.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return toLoad;
    }

    /**
     * Every error broadcast carries the current status name, so setStatus must be called before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.STATUS",
                status.name());
        // The filename and playlist id extras are added only when they are known.
        if (filename != null) {
            broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.elmemex.laguvirgounbukti.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        // This prefix matches the action and broadcast names, but not the extra keys, which use a
        // prefix without Audio126623.
        return "com.elmemex.laguvirgounbukti.Audio126623.PlaylistManager.";
    }

}
