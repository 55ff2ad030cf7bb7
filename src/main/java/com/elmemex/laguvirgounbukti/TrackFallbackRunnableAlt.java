package com.elmemex.laguvirgounbukti;

/**
 * Display the fallback track info.
 */
final class TrackFallbackRunnableAlt implements Runnable {
	private final Audio373934 owner;
	private final AudioItem item;
	
	TrackFallbackRunnableAlt(final Audio373934 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() {
		// The loading dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio373934.DIALOG_LOAD_TRACK_INFO);
		owner.clearTrackInfo();
		// Runs before the fields are set; updateTrackInfoViews then pushes the new values.
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";							
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";														
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio373934.DIALOG_TRACK_INFO);							
	}
}
