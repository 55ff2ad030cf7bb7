/*
 * Its one method matches AsyncTask.cancel(boolean), so AsyncTask-based lookups satisfy it without
 * extra code.
 */
package com.elmemex.laguvirgounbukti;

/**
 * A running track info lookup (AssetInfoTask, StreamInfoTask or HtmlMetadataTask), kept by a screen
 * so that closing its progress dialog or leaving the screen can cancel it. A cancelled lookup hands
 * its listener nothing.
 */
public interface InfoLoadTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
