/*
 * Marks one finished download in a cache file that may not be loaded. It prefers the registered
 * map, so the change shows in memory at once; otherwise it reads the file or starts an empty map.
 * It then sets the entry and writes the file back through AudioCacheSaver.write. It runs in the
 * foreground one request at a time, and its single answer repeats the request's extras so the
 * receiver can carry on, for example with autoplay.
 */
package com.elmemex.laguvirgounbukti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the current one: in the map registered under that name, else the one in the file,
 * else a new map, and saves it to the file. Answers SAVED or ERROR (with ERROR_MESSAGE), carrying
 * every extra of the request (AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.elmemex.laguvirgounbukti.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.KEY");
        String path = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.PATH");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the answer before the outcome is known.
        result.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getMapFor(fileName);
            if (map == null) {
                File file = getFileStreamPath(fileName);
                // A map made here gets no removal listener; it lives only for this save.
                map = file.isFile() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            // Path, then cached flag, then state: a statusCallback hearing DOWNLOADED on a
            // registered map already finds the path and flag in place.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The registered map, when there is one, stays registered, so the file and the
            // in-memory map agree after the save.
            AudioCacheSaver.write(this, fileName, map);
            result.setAction("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result.setAction("com.elmemex.laguvirgounbukti.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
