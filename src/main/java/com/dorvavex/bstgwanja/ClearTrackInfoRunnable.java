/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.dorvavex.bstgwanja;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable {
	final Audio457504 activity;

	ClearTrackInfoRunnable(Audio457504 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
