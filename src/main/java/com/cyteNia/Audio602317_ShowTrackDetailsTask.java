/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog for one
 * item, showing only its title and description while the other fields are blank.
 */
package com.cyteNia;

final class Audio602317_ShowTrackDetailsTask implements Runnable {
	final Audio602317 activity;
	final AudioItem item;

	Audio602317_ShowTrackDetailsTask(Audio602317 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio602317.PROGRESS_GETTING_TRACK_INFO);
		Audio602317.clearTrackInfo(activity);
		Audio602317.prepareTrackInfo(activity);
		// Fields are assigned after clearTrackInfo and before refreshTrackInfo, so the refresh
		// shows these values.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio602317.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio602317.SHOW_TRACK_INFO);
	}
}
