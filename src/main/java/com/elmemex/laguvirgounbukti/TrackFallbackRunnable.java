package com.elmemex.laguvirgounbukti;

/**
 * Shows the track info of an audio item without looked-up metadata, for either screen that
 * posts it.
 */
final class TrackFallbackRunnable implements Runnable {

    private Audio126623 activity;

    private Audio199217 owner;

    private AudioItem item;

    TrackFallbackRunnable(Audio126623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    TrackFallbackRunnable(Audio199217 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Ends in the same state as MetadataCallback with null metadata, except that
     * prepareTrackInfoDialog runs before the fields are set.
     */
    public final void run() {
        if (owner != null) {
            // Same sequence as TrackInfoCallback, but prepareTrackInfoDialog runs before the
            // fields are filled; only the title and description of the item can be shown.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // This call is what pushes the freshly set fields to the views.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            return;
        }
        activity.removeDialog(3);
        activity.releaseLoader();
        activity.prepareTrackInfoDialog();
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
