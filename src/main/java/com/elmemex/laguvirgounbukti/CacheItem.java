/*
 * A serializable record of one cached audio track, held in an AudioCacheMap, whose defaults
 * describe a track not yet downloaded.
 */
package com.elmemex.laguvirgounbukti;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the track's file is cached, its download or playback
 * state, the path of its file and its size.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so that items written by serialization still read back after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED,
        PAUSED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * The full path of the cached file, "" before one is chosen.
     */
    public String fileName = "";
    public int size;

    /**
     * A fresh item for a URI the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
