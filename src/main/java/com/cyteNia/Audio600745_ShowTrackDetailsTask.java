/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog for one
 * item, showing only its title and description while the other fields are blank.
 */
package com.cyteNia;

final class Audio600745_ShowTrackDetailsTask implements Runnable {
	final Audio600745 activity;
	final AudioItem item;

	Audio600745_ShowTrackDetailsTask(Audio600745 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio600745.PROGRESS_GETTING_TRACK_INFO);
		Audio600745.clearTrackInfo(activity);
		Audio600745.prepareTrackInfo(activity);
		// Fields are assigned after clearTrackInfo and before refreshTrackInfo, so the refresh
		// shows these values.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio600745.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio600745.SHOW_TRACK_INFO);
	}
}
