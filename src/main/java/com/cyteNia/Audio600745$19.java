package com.cyteNia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) when track info cannot be fetched.
 */
final class Audio600745$19 implements java.lang.Runnable {
	final com.cyteNia.Audio600745 activity;

	Audio600745$19(com.cyteNia.Audio600745 perm) {
		super();
		activity = perm;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
