/*
 * Reads one asset track's metadata with MediaMetadataRetriever off the main thread. It delivers a
 * MetadataResult, or null on failure, to its MetadataListener from onPostExecute. The caller
 * passes a single AssetFileDescriptor to execute and gives up ownership of it, because the task
 * closes it whatever happens.
 */
package com.elmemex.laguvirgounbukti;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from its AssetFileDescriptor, which it closes, and hands it
 * to the listener on the main thread: null when the file cannot be read.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, MetadataResult>
        implements InfoLoadTask {

    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MetadataResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The result is built while the retriever is still open, before finally releases it.
            return new MetadataResult(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        // A null listener simply drops the result.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
