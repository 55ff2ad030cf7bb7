/*
 * Copies three metadata values out of a MediaMetadataRetriever once, at construction, so the
 * public fields keep plain strings that no longer depend on the retriever, and callers may
 * overwrite them freely.
 */
package com.elmemex.laguvirgounbukti;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year as its file tells them; each is null when the file has none.
 */
public class MetadataResult {

    public String artist;
    public String album;
    public String year;

    /**
     * Reads them from a retriever whose data source is set.
     */
    MetadataResult(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
