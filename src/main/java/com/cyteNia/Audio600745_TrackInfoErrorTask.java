package com.cyteNia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio600745_TrackInfoErrorTask implements Runnable {
	final Audio600745 activity;

	Audio600745_TrackInfoErrorTask(Audio600745 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio600745.PROGRESS_GETTING_TRACK_INFO);
		// LENGTH_LONG leaves time to read the failure after the progress dialog disappears.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
