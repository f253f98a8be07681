/*
 * Callback that replaces the track-info progress dialog with the track-info dialog, taking artist,
 * album and year from the received TrackInfo and title and description from the item.
 */
package com.cyteNia;

final class Audio600745_TrackInfoLoadListener implements TrackInfoCallback {
	final Audio600745 activity;
	final AudioItem item;

	Audio600745_TrackInfoLoadListener(Audio600745 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(Audio600745.PROGRESS_GETTING_TRACK_INFO);
		Audio600745.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of reading from it.
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio600745.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		// Unlike the direct-show task, this runs prepareTrackInfo after the fields are refreshed.
		Audio600745.prepareTrackInfo(activity);
		activity.showDialog(Audio600745.SHOW_TRACK_INFO);
	}
}
