/*
 * Runs when a track info lookup fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.elmemex.laguvirgounbukti;

import android.widget.Toast;

/**
 * Internal class that handles track info error.
 */
final class TrackErrorRunnable implements Runnable {

    private Audio126623 activity;

    TrackErrorRunnable(Audio126623 activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
