package com.elmemex.laguvirgounbukti;

/**
 * Display the fallback track info.
 */
final class TrackFallbackRunnable implements Runnable {
	private final Audio199217 owner;
	private final AudioItem audioItem;
	
	TrackFallbackRunnable(final Audio199217 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	public final void run() {
		// Same sequence as the metadata callback, but prepareTrackInfoDialog runs before the
		// fields are filled.
		owner.removeDialog(3);							
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		// Only the title and description of the item can be shown
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";							
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";														
		owner.trackInfoDescription = audioItem.description;
		// This call is what pushes the freshly set fields to the views.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);							
	}
};
