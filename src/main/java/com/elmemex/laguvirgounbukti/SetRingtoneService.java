/*
 * Handles one ringtone request per intent on the IntentService worker thread: onHandleIntent opens
 * the track as an asset or a temporary download, addToMediaStore inserts a media store row and
 * copies the bytes into it, and the returned content URI becomes the default sound. Each non-null
 * intent gets exactly one local broadcast, its action switched to ERROR when any step throws.
 */
package com.elmemex.laguvirgounbukti;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2 or TYPE_ALARM 4): copies AUDIO_ITEM, from the assets under AUDIO_FOLDER or
 * from a file downloaded from its URL, into that sound's shared storage folder through the media
 * store, and sets it. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.elmemex.laguvirgounbukti.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The answer starts as RINGTONE_SET; the catch below switches its action, so one broadcast
        // goes out whatever happens.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // IntentFilter matching needs every category of the intent to be in the filter, so a
        // receiver's filter must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Stays null for assets, so the finally block deletes only a file this call made.
        File download = null;
        try {
            InputStream in;
            // A null item throws NullPointerException here, which the catch turns into ERROR. With
            // folder "Audio126623/playlist_585032_450419_126623" and uri "tone_2.wav" the two are
            // joined by a slash; a null or empty folder opens uri alone.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
            } else {
                download = File.createTempFile("ringtone", null, getCacheDir());
                DownloadHelper.download(item.uri, download, null, null, null);
                in = new FileInputStream(download);
            }
            // addToMediaStore closes in on every path, so the temporary file is no longer open
            // when the finally block deletes it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(in, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Runtime exceptions from the resolver or RingtoneManager end here too, not only I/O
            // failures.
            result.setAction(PREFIX + "ERROR");
        } finally {
            if (download != null) {
                download.delete();
            }
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this process hear
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track under its file name to the media store as a sound of the type, in the type's
     * shared folder, and writes it there from in, which it closes.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        try {
            // The file name is the last path segment: "tone_2.wav" stays "tone_2.wav", and a URL
            // ending in /a/b.mp3 gives "b.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                throw new IOException("No file name in " + item.uri);
            }
            // Any type other than alarm or notification goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0
                    ? item.title : name);
            // The text after the last dot is lower-cased for the lookup, so "Tone.WAV" looks up
            // "wav"; a name with no dot looks up the whole name, since lastIndexOf gives -1 and
            // the substring starts at 0.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the store places the file from its display name and relative path;
            // earlier versions take an absolute path in DATA, so the public folder must exist
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("Unable to make " + folder);
                }
                values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getPath());
            }
            // The row is inserted before any bytes are written; a null URI means the store refused
            // it.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return uri;
        } finally {
            // in is closed here on success and on every exception, which the caller relies on.
            in.close();
        }
    }
}
