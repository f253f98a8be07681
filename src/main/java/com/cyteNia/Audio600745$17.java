package com.cyteNia;

/**
 * Fills the track info fields from the lookup result, with blank artist, album and year when the
 * result is null, then swaps dialog 3 for dialog 2.
 */
final class Audio600745$17 implements com.cyteNia.TrackInfoCallback {
	final com.cyteNia.Audio600745 activity;
	final com.cyteNia.AudioItem item;

	Audio600745$17(com.cyteNia.Audio600745 perm, com.cyteNia.AudioItem ai) {
		super();
		activity = perm;
		item = ai;
	}

	@Override
	public final void onTrackInfo(com.cyteNia.TrackInfo ti) {
		activity.removeDialog(3);
		// Clearing comes before the fields are assigned, so the values set below are not wiped.
		com.cyteNia.Audio600745.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		com.cyteNia.Audio600745.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		com.cyteNia.Audio600745.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
