/*
 * Receives the metadata lookup result for one audio item, fills the activity's track info fields
 * from it and the item, then prepares and shows dialog 2.
 */
package com.elmemex.laguvirgounbukti;

final class MetadataCallback implements MetadataListener {

    private Audio126623 activity;

    private AudioItem item;

    MetadataCallback(Audio126623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MetadataResult metadata) {
        activity.removeDialog(3);
        activity.releaseLoader();
        activity.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so only title and
        // description remain.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.removeIcyInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

}
