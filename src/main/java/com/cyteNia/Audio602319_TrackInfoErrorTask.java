/*
 * Reports a failed track-info fetch on Audio602319: it removes dialog 3, then shows the
 * unable-to-get-track-info toast for the long duration.
 */
package com.cyteNia;

import android.widget.Toast;

final class Audio602319_TrackInfoErrorTask implements Runnable {
    final Audio602319 activity;

    Audio602319_TrackInfoErrorTask(Audio602319 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
