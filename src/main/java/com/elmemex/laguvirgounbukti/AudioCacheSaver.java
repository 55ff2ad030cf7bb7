/*
 * Saves a registered AudioCacheMap to its file in app storage from a foreground IntentService. It
 * also provides the atomic write and the foreground start that AudioCacheUpdater uses.
 * onHandleIntent looks the map up by FILENAME when the request is handled, not when it was sent,
 * so a map dropped in between gives CANCELLED rather than a stale write. write serializes into a
 * fresh temporary file and then renames it over the target.
 */
package com.elmemex.laguvirgounbukti;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putMap) to that file in app
 * storage. Answers SAVED, CANCELLED when no map is registered under the name any more, or ERROR
 * (with ERROR_MESSAGE), each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any request is handled, so startForeground is called as soon as the service
        // exists.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.elmemex.laguvirgounbukti.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.elmemex.laguvirgounbukti.extra.FILENAME", fileName);
        AudioCacheMap map = AudioCacheService.getMapFor(fileName);
        if (map == null) {
            result.setAction("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                write(this, fileName, map);
                result.setAction("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                result.setAction("com.elmemex.laguvirgounbukti.AudioCacheSaver.broadcast.ERROR");
                result.putExtra("com.elmemex.laguvirgounbukti.extra.ERROR_MESSAGE", e.toString());
            }
        }
        // Exactly one broadcast goes out per request that has an intent, whatever the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes through a temporary file of its own, so a failed save leaves the earlier file whole
     * and the saver and the updater may write the same file at once.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // createTempFile gives each call a unique name in the files folder, the same folder
        // getFileStreamPath uses, so renameTo replaces the target in one step.
        File temp = File.createTempFile("audio_cache", ".tmp", context.getFilesDir());
        try (ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Holding the map's monitor keeps its synchronized methods out while it is written;
            // the transient listeners are not serialized.
            synchronized (map) {
                out.writeObject(map);
            }
        }
        // The stream is closed by now, so only a complete file is renamed; on failure the
        // temporary file is deleted so failed saves do not pile up in the files folder.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, which from
     * API 26 obliges them to call startForeground. The "audio_cache" channel is the one
     * AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        // Below API 26 the services run without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            // setOnlyAlertOnce keeps later saves from alerting again.
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }
}
