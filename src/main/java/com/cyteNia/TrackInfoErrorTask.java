/*
 * Removes the track-info progress dialog and shows a long toast; it touches UI, so it must run on
 * the main thread.
 */
package com.cyteNia;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	TrackInfoErrorTask(Audio602318 activity)
	{
		owner = activity;
	}


	final Audio602318 owner;
	
	@Override
	public void run()
	{
		owner.removeDialog(Audio602318.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
