package com.elmemex.laguvirgounbukti;

/**
 * Listener for loading information about a song
 */
final class TrackResultListenerAlt implements AudioLoadListener {
	/**
	 * Both fields are fixed at construction and serve one item.
	 */
	private final Audio373934 owner;
	private final AudioItem item;
	
	TrackResultListenerAlt(final Audio373934 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void onLoaded(final AudioResult trackInfo) {
		owner.showStreamInfo(item, trackInfo);
	}
	
	public final void onMessage(final String url, final int errorCode) {						
		// Only NOT_A_STATUS and NO_STATUS_PAGE store the url; other codes leave noStatusPageUrl
		// unchanged.
		if (errorCode == HtmlMetadataTask.NOT_A_STATUS || errorCode == HtmlMetadataTask.NO_STATUS_PAGE) {
			owner.noStatusPageUrl = url;
		}
	}
}
