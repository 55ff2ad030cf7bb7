/*
 * Keeps an in-memory map of audio download entries for one named cache file, and drives separate
 * downloader, saver, loader and updater services through intents. It hears their replies as local
 * broadcasts, updates entry state, and re-broadcasts its own AudioCache events for clients. Shared
 * state ties the receivers together: currentFileName with cacheMap, a static registry of maps
 * keyed by file name, a pending URI set, and an active-download counter that decides when the
 * service leaves the foreground. At most one save and one load are tracked by name at a time.
 * Whether the map needs saving is decided by comparing the last change time with the last save
 * time.
 */
package com.elmemex.laguvirgounbukti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, dispatching actions in onStartCommand, and as a bound one
 * through ServiceBinder. Every receiver below is registered with LocalBroadcastManager, which
 * delivers on the main thread, so the receiver callbacks do not race each other on the plain
 * fields.
 */
public class AudioCacheService extends Service implements StatusNotifier {
    /**
     * Set only when the saver reports SAVED for the name in savingFileName. It starts at 0.
     */
    private long lastSaveTime;
    /**
     * Bumped on every map status change and after each load or merge. For example, a change at
     * 1000 and a save at 1200 leave nothing unsaved, and a further change at 1300 makes
     * hasUnsavedChanges true again.
     */
    private long lastChangeTime;
    /**
     * When non-null, it gets each map status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusCallback statusListener;
    /**
     * Assigned in onCreate, and every broadcast and registration goes through it, so no
     * broadcasting method may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are each created and registered once in onCreate, and unregistered and
     * nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built lazily and then reused, so each later call only changes its text and progress before
     * rebuilding.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs this service started, or saw reported as DOWNLOADING. It is set back to null whenever
     * it empties, rather than left as an empty set, so every reader goes through isPending or a
     * null check.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the cache file that cacheMap belongs to. It is "" until setCurrentFile picks a file,
     * and every download is tagged with it so that replies can be matched after a switch.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. It blocks a second save under the same name and is cleared by
     * any of the saver's three outcomes.
     */
    private String savingFileName;
    /**
     * Name of the load started through startLoader. Merge loads never set it.
     */
    private String loadingFileName;
    private String queuedFileName = "";
    /**
     * Downloads counted by enqueueDownload that have not finished. Each terminal event for a
     * pending or current-file URI decrements it, clamped at 0. For example, two enqueues give 2, a
     * DOWNLOADED gives 1, and an ERROR gives 0, which triggers persistIfChanged and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * Static, so the maps outlive any one service instance. startSaver passes only a file name, so
     * it registers the map here first. The map is created lazily by putMap.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;
    /**
     * Handles a downloader event only if it was tagged with the current file name or its URI
     * already has an entry in cacheMap. Anything else is dropped, except the DOWNLOADED hand-off
     * to the updater below.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches. An empty tag does match while no file is current,
            // because both sides are then "".
            boolean matchesCurrentFile = audioCacheFileName != null
                    && audioCacheFileName.equals(currentFileName);

            // Marks the URI as downloading and adds it to the pending set, leaving activeDownloads
            // unchanged, then relays the event to clients under the AudioCache action with the
            // same URI and path.
            if ("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchesCurrentFile || cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // This is a separate if rather than part of the else-if chain, so the chain of other
            // actions begins after this block. An empty URI returns before both the bookkeeping
            // and the updater hand-off.
            if ("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (matchesCurrentFile || cacheMap.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH");
                    // The entry is marked cached before its state becomes DOWNLOADED.
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Play the file, if the autoplay flag is set
                    boolean autoplay = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A cancelled PendingIntent is ignored, so the completion bookkeeping
                        // below still runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }

                    // Computed before the URI is removed from the pending set, because isPending
                    // would return false afterwards.
                    boolean finalize = matchesCurrentFile || isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    // Clients hear DOWNLOADED whether or not this download was counted.
                    broadcastDownloaded(fromUri, toPath);

                    if (finalize) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            // The argument true also removes the progress notification that was
                            // shown under the foreground id.
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file: let the updater record it there.
                if (!matchesCurrentFile) {
                    // For a download tagged with some other cache file, the result goes to
                    // AudioCacheUpdater so it is recorded there. This runs even when the URI also
                    // had an entry in the current map. An empty name, URI or path skips it.
                    String toPath = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent(
                                "com.elmemex.laguvirgounbukti.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // The original extras are copied first so the autoplay flag and intent
                            // ride along, and the explicit extras set next override any same-named
                            // keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.elmemex.laguvirgounbukti.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.elmemex.laguvirgounbukti.extra.PATH", toPath);
                        // startForegroundService lets this start from the background on API 26 and
                        // later, and the platform then requires the updater to call
                        // startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchesCurrentFile || cacheMap.hasEntry(fromUri))) {
                    long byteProgress = intent.getLongExtra("com.elmemex.laguvirgounbukti.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.elmemex.laguvirgounbukti.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        int lastSep = toPath.lastIndexOf('/');
                        if (lastSep < 0) lastSep = toPath.lastIndexOf('\\');
                        displayName = lastSep >= 0
                                ? toPath.substring(lastSep + 1) : toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress(
                                    (int) totalBytes,
                                    (int) byteProgress, false)
                            .build();
                    // Uses the same id as startForeground in enqueueDownload, so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchesCurrentFile || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (matchesCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchesCurrentFile || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    // Notify the client that an error occurred.
                    String errorMsg = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FILE", errorMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (matchesCurrentFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to events for savingFileName and ignores replies for any other name. Each
     * outcome clears savingFileName so that the next startSaver call is accepted.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR the changes still
                    // count as unsaved, so persistIfChanged tries again later.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Starts the queued load, if there is one, only after the save has ended, then
                    // clears the queue.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies of two kinds. Plain loads are accepted only for the current file
     * name. Merge loads, started by mergeAndDeleteFile, carry MERGE_AND_DELETE and name some other
     * source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.MERGE_AND_DELETE", false);
                boolean merged = false;
                // Merge path: the map registered under the source name becomes the current map.
                // Before that, the current map is passed to its mergeFrom. The source file is then
                // deleted and marked not found, and its registry entry is dropped. If no map is
                // registered under the source name, nothing changes and nothing is broadcast.
                if (merge) {
                    if (fileName != null && fileName.length() > 0
                            && !fileName.equals(currentFileName)) {
                        AudioCacheMap oldCacheMap = getMapFor(fileName);
                        if (oldCacheMap != null) {
                            if (oldCacheMap != null) {
                                // The adopted map gets this service's listeners, so its deletions
                                // and status changes reach this service.
                                oldCacheMap.removalListener = fileDeleteListener;
                                oldCacheMap.statusCallback = mapStatusListener;
                                if (oldCacheMap != cacheMap && cacheMap != null) {
                                    oldCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = oldCacheMap;
                                // Re-registers under the current file name, so
                                // getMapFor(currentFileName) returns the adopted map from now on.
                                putMap(currentFileName, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs through FileDeleteTask with a callback
                            // that does nothing.
                            File oldFile = getFileStreamPath(fileName);
                            String oldPath = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                (new FileDeleteTask(delete -> { })).execute(new String[] { oldPath });
                            }
                            // Once marked, mergeAndDeleteFile skips this name, so a source is
                            // merged at most once.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0
                                    && cacheMapRegistry != null) {
                                cacheMapRegistry.remove(fileName);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Merged entries count as unsaved, so the next persistIfChanged writes
                        // them out.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName != null && fileName.length() > 0
                        && fileName.equals(currentFileName)) {
                    // If the registry now holds a different map for this name, selectFile(…, true)
                    // passes the in-memory map to that map's mergeFrom and adopts it. For example,
                    // entries added after setCurrentFile("a") but before "a" finished loading
                    // reach the loaded map this way.
                    selectFile(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // loadingFileName is cleared only on this path, after a successful load of the
                    // current file.
                    loadingFileName = "";
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.MERGE_AND_DELETE", false);
                // A failed merge sends no broadcast and leaves no not-found mark, so a later
                // mergeAndDeleteFile can retry it.
                if (merge) {
                    // Errors while merging are not reported.
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies. KEY carries the download URI and PATH carries the stored
     * path, and an empty key is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.PATH");

                // Play the file, if the autoplay flag is set
                boolean autoplay = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing.
                        }
                    }
                }

                // Clients hear DOWNLOADED on both branches. Only a pending URI also releases its
                // slot and decrements the counter, which can end the foreground state.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Saves the current file only when there are changes newer than the last save. startSaver also
     * ignores an empty name, a null map, or a save already running under that name. It is called
     * when the download count drains and from onDestroy.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without checking for changes. It is used for file switches and for SAVE_CACHE
     * requests.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, because the saver intent carries
     * only the name. A repeat call for the name already saving is dropped rather than queued. A
     * different name replaces savingFileName, so only the most recent save is tracked.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null
                || fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putMap(fileName, map);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
        savingFileName = fileName;
        // The platform requires a service started this way to call startForeground shortly after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A repeat request for the name already loading is dropped. The loader's LOADED reply is
     * applied only if the name is still current when it arrives.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. The static
     * registry is created on first use.
     */
    public static void putMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMapRegistry == null) {
                cacheMapRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMapRegistry != null) {
                if (cacheMap != null) {
                    cacheMapRegistry.put(fileName, cacheMap);
                } else {
                    cacheMapRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or for a name with no map.
     */
    public static AudioCacheMap getMapFor(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMapRegistry != null) {
            return cacheMapRegistry.get(fileName);
        }
        return null;
    }

    /**
     * Asks the loader for the named file with MERGE_AND_DELETE set, and the LOADED branch of the
     * loader receiver does the merge. Names already marked not found in preferences are skipped,
     * and so is the current file. loadingFileName is left alone, so this never blocks or is
     * blocked by startLoader.
     */
    public final void mergeAndDeleteFile(String sourceName) {
        if (sourceName.length() <= 0) return;

        // If the file was already marked as not found,
        // don't start the AudioCacheLoader for it.
        boolean skip = false;
        if (sourceName.length() > 0) {
            // Same preferences file and "notfound_" key prefix that markNotFound writes.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                skip = prefs.getBoolean("notfound_" + sourceName, false);
            }
        }

        if (!skip) {
            if (!sourceName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", sourceName);
                intent.putExtra("com.elmemex.laguvirgounbukti.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes fileName current without saving the previous file, which is the caller's job. With no
     * registered map, an empty map is registered and a load started, and the loaded data comes
     * back later through LOADED. With a registered map, its listeners are rebound, and with merge
     * set the current map is passed to its mergeFrom before it is adopted.
     */
    private void selectFile(final String fileName, boolean merge) {
        AudioCacheMap fileMap = getMapFor(fileName);
        if (fileMap == null) {
            // In this branch the previous map is replaced even when merge is true, so its entries
            // stay only in the registry under their old name, if registered there.
            cacheMap = new AudioCacheMap(fileDeleteListener);
            cacheMap.statusCallback = mapStatusListener;
            putMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            fileMap.removalListener = fileDeleteListener;
            fileMap.statusCallback = mapStatusListener;
            if (merge) {
                if (cacheMap != null && fileMap != cacheMap) {
                    fileMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = fileMap;
        }
        currentFileName = fileName;
    }

    /**
     * An empty name is ignored and the same name is a no-op. cacheMap is null only after
     * onDestroy. Switching away from a named file registers and saves it, then opens the new file
     * without merging. When no file was current yet, the unnamed entries are merged into the
     * target, so downloads enqueued before choosing a file are kept.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) return;
        if (cacheMap == null) {
            selectFile(fileName, false);
        } else {
            if (fileName.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putMap(currentFileName, cacheMap);
                saveFile(currentFileName);
                selectFile(fileName, false);
            } else {
                selectFile(fileName, true);
            }
        }
    }

    /**
     * Declared before cacheMap because field initialisers run in textual order, and the cacheMap
     * initialiser reads this field. A success broadcasts DELETED, and a failure broadcasts an
     * error naming the key and the path.
     */
    final private AudioCacheMap.FileRemovalListener fileDeleteListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Package-private and initially built without a status callback, which onCreate attaches.
     * selectFile and merge loads replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);
    /**
     * Each status change counts as an unsaved change. It broadcasts STATUS_CHANGE with the enum
     * name and the key in the FILE extra, then forwards to statusListener.
     */
    final private StatusNotifier.StatusCallback mapStatusListener = new StatusNotifier.StatusCallback() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elmemex.laguvirgounbukti.extra.STATUS", state.name());
            intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            // Notify any listener that the status has changed.
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    private boolean hasUnsavedChanges() {
        // Uses a strict comparison, so at start, with both at 0, nothing is unsaved. A change in
        // the same millisecond as the save is not counted.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(final String fromUri) {
        // ArraySet is created on the first add. Adding a URI that is already pending changes
        // nothing.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }
    /**
     * Uses the cached file when it exists and neither requests autoplay nor passes an autoplay
     * intent.
     */
    public final boolean downloadFile(String fromUri) {
        return this.enqueueDownload(fromUri, false, false, null);
    }
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate. Because the builder is
            // shared, enqueueDownload clears the text left by the last progress update.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * sent to the downloader. Returns false for an empty URI, a null map, or when NetworkChecker
     * reports no connection, and then no state is changed. A cached entry whose file is missing
     * falls through to a new download.
     */
    public final boolean enqueueDownload(final String fromUri,
                                   boolean redownload,
                                   boolean autoplay,
                                   PendingIntent autoplayIntent) {
        // Checked first, so a repeated request never increments activeDownloads twice.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!redownload && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {

                    // The file is already cached: mark the entry as ready.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    // Inform we already have the file, too.
                    Intent intent = new Intent();
                    intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
                    intent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }
            // Without a connection nothing is recorded and the method returns false.
            if (NetworkChecker.isConnected()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                File directory = new File(cacheMap.getDirectory());
                // Creates the map's download directory, including any missing parents, before the
                // downloader writes into it.
                directory.mkdirs();

                // The generated path is stored in the entry first, and the intent reads it back
                // from the map.
                String toPath = cacheMap.makeFileName(fromUri);
                cacheMap.setPath(fromUri, toPath);
                // Enqueue file for download if not already downloaded or being
                // downloaded.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", autoplay);
                // The file-name tag lets FileDownloaderReceiver tell whether a reply belongs to
                // this map or must go to the updater after a file switch.
                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }

                downloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.OVERWRITE", false);

                // The downloader is told to refuse text/html responses for this audio request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.elmemex.laguvirgounbukti.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Only a download sent to the downloader is counted and shown in the foreground.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before startForeground. Each enqueue calls startForeground again with
                // the same id, which replaces the notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                this.startService(downloadIntent);
                // Added after the downloader has been started, and synchronously, so a second
                // request later on the main thread hits the isPending check.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Only a QUEUED or DOWNLOADING entry sends a cancel. The downloader's CANCELLED reply then
     * updates the state and the counter through FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState entryState = cacheMap.getState(fromUri);
        if (entryState == CacheItem.CacheState.QUEUED
                || entryState == CacheItem.CacheState.DOWNLOADING) {

            Intent cancelDownloadIntent = new Intent("com.elmemex.laguvirgounbukti.FileDownloader.action.CANCEL", null,
                    this.getApplicationContext(), FileDownloader.class);
            cancelDownloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
            cancelDownloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.TIMESTAMP", System.currentTimeMillis());
            cancelDownloadIntent.putExtra("com.elmemex.laguvirgounbukti.extra.AUDIO_CACHE_FILENAME", currentFileName);

            this.startService(cancelDownloadIntent);
        }
    }

    /**
     * Returns true for any cached entry, and false for an uncached or unknown URI or a null map.
     * An existing file is deleted asynchronously, and its entry is reset only in the callback on
     * success. A file already missing resets the entry at once, without a DELETED broadcast. An
     * empty stored path changes nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(success -> {
                        if (success) {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);
                } else {
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This accessor and the ones below delegate to cacheMap. After onDestroy they fall back to an
     * empty item, false, or "", and the setters do nothing.
     */
    public final CacheItem getEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final void setEntryFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, flag);
        }
    }

    public final void setEntrySize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    public final void setEntryState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final String getCachedPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The channel is created only on API 26 and later, where channels exist. It has low
        // importance and is hidden on the lock screen, so download progress stays quiet.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    name,
                    importance
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced by a real map that uses this service's removal listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileDeleteListener);
        }

        // The map built by the field initialiser has no status callback until this line runs.
        cacheMap.statusCallback = mapStatusListener;
        // Each receiver is registered only if it is not already there. The saver and loader names
        // are reset to "" with their registration, so stale names cannot block new requests.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elmemex.laguvirgounbukti.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
     * does not restart it after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elmemex.laguvirgounbukti.AudioCache.action.START")) {
        } else if (action.equals("com.elmemex.laguvirgounbukti.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
            // A missing or empty name falls back to the current file, and the same rule applies
            // for LOAD_CACHE below.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save happens only when there are changes newer than the
            // last save. Without it, the save always happens.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.elmemex.laguvirgounbukti.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.elmemex.laguvirgounbukti.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elmemex.laguvirgounbukti.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
            boolean redownload = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmemex.laguvirgounbukti.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, redownload, autoplay, autoplayIntent);
        } else if (action.equals("com.elmemex.laguvirgounbukti.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no callback runs during teardown. savingFileName is
     * reset before persistIfChanged, so the duplicate-save guard cannot block this final save. The
     * map stays in the static registry after cacheMap is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when clients bind again later.
        return true;
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, and the filters registered in onCreate also
     * require that category to match. The same holds for any client filters listening to these
     * AudioCache actions.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FROM_URI", fromUri);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures. The key goes in FILE and the formatted text goes in ERROR_MESSAGE.
     */
    final void broadcastError(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elmemex.laguvirgounbukti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elmemex.laguvirgounbukti.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes "notfound_" plus the name into the same preferences that mergeAndDeleteFile reads.
     * apply() writes asynchronously, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String sourceName) {
        if (sourceName != null && sourceName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + sourceName, true);
                    editor.apply();
                }
            }
        }
    }
}
