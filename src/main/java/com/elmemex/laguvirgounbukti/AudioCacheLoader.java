/*
 * Runs as a background IntentService that reads a cache file from app storage back into an
 * AudioCacheMap. It hands that map to AudioCacheService under the file's name. Every request that
 * has an intent is answered with exactly one local broadcast. A receiver can therefore match the
 * answer to its request by FILENAME, and decide from MERGE_AND_DELETE what to do next; here that
 * flag is only passed through.
 */
package com.elmemex.laguvirgounbukti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map file FILENAME from app storage and registers the map under that name with
 * AudioCacheService.putMap. Answers LOADED, FILE_NOT_FOUND or ERROR (with ERROR_MESSAGE), each
 * carrying FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast.
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
        // The flag is echoed back untouched, defaulting to false.
        result.putExtra("com.elmemex.laguvirgounbukti.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elmemex.laguvirgounbukti.extra.MERGE_AND_DELETE", false));
        // A null or empty name counts as a missing file instead of being resolved to a path.
        File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
        if (file == null || !file.isFile()) {
            result.setAction("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.putMap(fileName, read(file));
                result.setAction("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result.setAction("com.elmemex.laguvirgounbukti.AudioCacheLoader.broadcast.ERROR");
                result.putExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE", e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads a map written by AudioCacheSaver.write.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // try-with-resources closes the stream even when readObject or the cast throws.
            return (AudioCacheMap) in.readObject();
        }
    }
}
