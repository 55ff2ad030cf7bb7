/*
 * Tracks four things per track URI: whether the audio file is cached, its path, its size and its
 * download state, all guarded by the map's own monitor. Readers get copies or single fields, and
 * the setters create entries on demand. setState reports changes to statusCallback after releasing
 * the lock. makeFileName picks a path that no other entry uses, and mergeFrom folds another map
 * in, deleting the losing cached files of this map on a FileDeleteTask. AudioCacheSaver serializes
 * the map while holding the same monitor, so a save never sees a setter half done.
 */
package com.elmemex.laguvirgounbukti;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by track URI. It is saved whole (serialized) by
 * AudioCacheSaver and read back by AudioCacheLoader; the two listeners are not saved. Every
 * method may be called from any thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface FileRemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * Stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Hears of each cached file that mergeFrom deletes.
     */
    transient FileRemovalListener removalListener;
    /**
     * Hears of each state change made by setState.
     */
    transient StatusNotifier.StatusCallback statusCallback;
    /**
     * Values are mutable and never handed out directly: getItem returns copies, and mergeFrom
     * stores copies of the source's entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the entry, so later changes do not show in it; CacheItem.empty() for an unknown
     * URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The copy lets callers read several fields consistently without holding the lock.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    // The setters add an entry for a URI the map does not hold yet.

    public synchronized void setCached(String uri, boolean cached) {
        // A null URI is ignored rather than stored under HashMap's null key.
        if (uri != null) entry(uri).cached = cached;
    }

    public synchronized void setSize(String uri, int size) {
        if (uri != null) entry(uri).size = size;
    }

    public synchronized void setPath(String uri, String path) {
        if (uri != null) entry(uri).fileName = path != null ? path : "";
    }

    /**
     * statusCallback hears of the change, outside the lock, only when the state differs.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        StatusNotifier.StatusCallback callback;
        synchronized (this) {
            if (uri == null) return;
            CacheItem item = entry(uri);
            // Setting the current state again is a no-op with no callback; for a new URI the
            // comparison is against a fresh entry's state.
            if (item.state == state) return;
            item.state = state;
            // The callback is read under the lock but invoked after it, so it may call back into
            // this map or block without holding up other threads.
            callback = statusCallback;
        }
        if (callback != null) {
            callback.onStatusChanged(uri, state);
        }
    }

    /**
     * The folder the cached files go to. Android points java.io.tmpdir at the application's cache
     * folder, which is how a map with no Context finds it.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The path in getDirectory() for the URI's file, named after the URI (for example
     * "http://host/a/song.mp3" gives ".../song.mp3"). When another entry already has that path,
     * the name is prefixed with the URI's hash.
     */
    public synchronized String makeFileName(String uri) {
        // guessFileName takes the file name from the URI's path.
        String name = URLUtil.guessFileName(uri, null, null);
        String path = new File(getDirectory(), name).getPath();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Only a clash with a different URI's entry counts; a URI's own earlier path is handed
            // back unchanged.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().fileName)) {
                // Example: a URI whose hashCode is 255 and whose name is song.mp3 gets
                // ff_song.mp3.
                return new File(getDirectory(),
                        Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
            }
        }
        return path;
    }

    /**
     * Takes in the entries of source. For a URI both hold, the source's entry wins unless only
     * this map's entry is cached. A cached file of this map that loses to another file is deleted
     * and reported to removalListener.
     */
    public void mergeFrom(AudioCacheMap source) {
        // The source is copied under its own lock first, then this map is changed under its lock,
        // so the two monitors are never held together and two maps merging into each other cannot
        // deadlock.
        HashMap<String, CacheItem> incoming = new HashMap<>();
        synchronized (source) {
            for (Map.Entry<String, CacheItem> entry : source.items.entrySet()) {
                incoming.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        HashMap<String, String> dropped = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                // Example: mine cached at a.mp3 and theirs not cached keeps mine. Theirs cached at
                // b.mp3 replaces mine and queues a.mp3 for deletion. Theirs cached at a.mp3
                // replaces mine and deletes nothing.
                if (mine != null && mine.cached) {
                    if (!theirs.cached) continue;
                    // An empty path means there is no file to delete.
                    if (mine.fileName.length() > 0 && !mine.fileName.equals(theirs.fileName)) {
                        dropped.put(entry.getKey(), mine.fileName);
                    }
                }
                items.put(entry.getKey(), theirs);
            }
        }
        // Deletion starts after the lock is released; removalListener is read when each task
        // reports back, not when mergeFrom runs.
        for (final Map.Entry<String, String> entry : dropped.entrySet()) {
            new FileDeleteTask(success -> {
                FileRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onRemoved(entry.getKey(), entry.getValue(), success);
                }
            }).execute(entry.getValue());
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.size = item.size;
        return copy;
    }
}
