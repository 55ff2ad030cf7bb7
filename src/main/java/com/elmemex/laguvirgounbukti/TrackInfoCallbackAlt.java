/*
 * Fills the owner's track info fields from a metadata result and the item, then replaces the
 * loading dialog with the track info dialog.
 */
package com.elmemex.laguvirgounbukti;

/**
 * Shows the track info dialog once the metadata is available
 */
final class TrackInfoCallbackAlt implements MetadataListener {
	private final Audio373934 owner;
	private final AudioItem item;
	
	TrackInfoCallbackAlt(final Audio373934 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void onResult(final MetadataResult trackInfo) {
		owner.removeDialog(Audio373934.DIALOG_LOAD_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null; the title
		// and description always come from the item.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio373934.DIALOG_TRACK_INFO);
	}
}
