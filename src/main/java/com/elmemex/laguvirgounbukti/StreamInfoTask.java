/*
 * Runs MediaMetadataRetriever on the AsyncTask background thread for the first URL given, then
 * passes the result, or null, to the listener on the main thread.
 */
package com.elmemex.laguvirgounbukti;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track file at a URL and hands it to the listener on the main thread: null
 * when the file cannot be fetched or read.
 */
public class StreamInfoTask extends AsyncTask<String, Void, MetadataResult> implements InfoLoadTask {

    /**
     * May be null; the result is then dropped.
     */
    private final MetadataListener listener;

    public StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that fetches a web address.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The retriever is released in the finally block right after this constructor returns,
            // so only what the constructor reads survives.
            return new MetadataResult(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        // A cancelled task never reaches here, because AsyncTask calls onCancelled instead.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
