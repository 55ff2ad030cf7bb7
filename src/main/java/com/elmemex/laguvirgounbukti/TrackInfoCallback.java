package com.elmemex.laguvirgounbukti;

/**
 * Shows the track info dialog once the metadata is available
 */
final class TrackInfoCallback implements MetadataListener {
	private final Audio199217 owner;
	private final AudioItem audioItem;
	
	TrackInfoCallback(final Audio199217 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/**
	 * Handle the result of attempting to fetch track info
	 */
	public final void onResult(final MetadataResult result) {
		// Dialog 3 is removed before anything else so it never stays open behind dialog 2.
		owner.removeDialog(3);							
		// Cleared first so no field from a previous track survives.
		owner.clearTrackInfo();
		owner.trackInfoTitle = audioItem.title;
		
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// NB: The description comes from the item, not from the result
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		// The flag and dialog preparation both come before showDialog.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
