package com.elmemex.laguvirgounbukti;

import android.widget.Toast;

/**
 * Report an error loading track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio199217 owner;
	
	TrackInfoErrorRunnable(final Audio199217 owner) {
		this.owner = owner;
	}
	
	/**
	 * Closes the dialog and shows an error message
	 */
	public final void run() {
		// Dialog 3 is removed first so the toast is not shown behind it.
		owner.removeDialog(3);					
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
