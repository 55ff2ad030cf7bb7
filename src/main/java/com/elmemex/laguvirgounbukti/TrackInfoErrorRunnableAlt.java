package com.elmemex.laguvirgounbukti;

import android.widget.Toast;

/**
 * Report an error loading track info.
 */
final class TrackInfoErrorRunnableAlt implements Runnable {
	private final Audio373934 owner;
	
	TrackInfoErrorRunnableAlt(final Audio373934 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		// The loading dialog is removed first so the toast is not shown behind it.
		owner.removeDialog(Audio373934.DIALOG_LOAD_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
