package com.elmemex.laguvirgounbukti;

/**
 * Gets what an HtmlMetadataTask found out about a live stream, on the main thread.
 */
public interface AudioLoadListener {

    /**
     * The stream's status, or AudioResult.empty() when there is none.
     */
    void onLoaded(AudioResult result);

    /**
     * Comes before onLoaded(AudioResult.empty()) when the status could not be had: the message is
     * the stream's url, the code one of HtmlMetadataTask's NO_STATUS_PAGE (-1), UNREACHABLE (-2) or
     * NOT_A_STATUS (-3). NO_STATUS_PAGE and NOT_A_STATUS tell that the stream's server has no status
     * page.
     */
    void onMessage(String message, int code);
}
