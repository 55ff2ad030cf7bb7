package com.elmemex.laguvirgounbukti;

/**
 * Passes the load result of an audio item on to the activity's track info
 * lookup.
 */
final class TrackLoadListener implements AudioLoadListener {

    private Audio126623 activity;

    private AudioItem item;

    TrackLoadListener(Audio126623 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        // The same item is handed on so the activity continues the lookup for the item that was
        // loaded.
        activity.showStreamInfo(item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only NOT_A_STATUS and NO_STATUS_PAGE keep the message as noStatusPageUrl. Any other
        // message is dropped.
        if (code == HtmlMetadataTask.NOT_A_STATUS || code == HtmlMetadataTask.NO_STATUS_PAGE) {
            activity.noStatusPageUrl = message;
        }
    }

}
