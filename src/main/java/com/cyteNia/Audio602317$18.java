package com.cyteNia;

/**
 * Fallback that shows only the item's title and description with blank metadata, replacing dialog
 * 3 with dialog 2.
 */
final class Audio602317$18 implements java.lang.Runnable {
	final com.cyteNia.Audio602317 activity;
	final com.cyteNia.AudioItem item;

	Audio602317$18(com.cyteNia.Audio602317 perm, com.cyteNia.AudioItem ai) {
		super();
		activity = perm;
		item = ai;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		com.cyteNia.Audio602317.clearTrackInfo(activity);
		// Here prepareTrackInfo runs before the fields are filled, unlike the callback, which runs
		// it after refreshing.
		com.cyteNia.Audio602317.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		com.cyteNia.Audio602317.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
