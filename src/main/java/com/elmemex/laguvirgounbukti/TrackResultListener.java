package com.elmemex.laguvirgounbukti;

/**
 * Listener for loading information about a song
 */
final class TrackResultListener implements AudioLoadListener {
	/**
	 * Both fields are set once at construction; the listener serves only this one item.
	 */
	private final Audio199217 owner;
	private final AudioItem audioItem;
	
	TrackResultListener(final Audio199217 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	/**
	 * Passes the loaded track info on to the owner
	 */
	public final void onLoaded(final AudioResult trackInfo) {
		// The owner gets the item with its info, so it knows which track the info belongs to.
		owner.showStreamInfo(audioItem, trackInfo);
	}
	
	/**
	 * Remembers the stream's url for the error codes NOT_A_STATUS and NO_STATUS_PAGE
	 */
	public final void onMessage(final String url, final int errorCode) {
		// Other error codes are ignored, and the last stored url is kept.
		if (errorCode == HtmlMetadataTask.NOT_A_STATUS || errorCode == HtmlMetadataTask.NO_STATUS_PAGE) {
			owner.noStatusPageUrl = url;
		}
	}
}
