package com.cyteNia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio602317_TrackInfoErrorTask implements Runnable {
	final Audio602317 activity;

	Audio602317_TrackInfoErrorTask(Audio602317 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removing rather than dismissing means the progress dialog is rebuilt the next time it is
		// shown.
		activity.removeDialog(Audio602317.PROGRESS_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
