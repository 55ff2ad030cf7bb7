package com.elmemex.laguvirgounbukti;

/**
 * Shows the track info of an audio item without looked-up metadata.
 */
final class TrackFallbackRunnable implements Runnable {

    private Audio126623 activity;

    private AudioItem item;

    TrackFallbackRunnable(Audio126623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Ends in the same state as MetadataCallback with null metadata, except that
     * finishTrackInfoLoad runs before the fields are set.
     */
    public final void run() {
        activity.removeDialog(3);
        activity.releaseLoader();
        activity.finishTrackInfoLoad();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.removeIcyInfo();
        activity.showingTrackInfo = true;
        // Dialog 2 is shown only after every field is filled.
        activity.showDialog(2);
    }

}
