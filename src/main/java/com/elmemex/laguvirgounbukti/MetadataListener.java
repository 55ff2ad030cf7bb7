package com.elmemex.laguvirgounbukti;

/**
 * Gets the metadata an AssetInfoTask or a StreamInfoTask read, on the main thread.
 */
public interface MetadataListener {

    /**
     * The track's metadata, or null when its file could not be read.
     */
    void onResult(MetadataResult result);
}
