package com.cyteNia;

/**
 * Callback for the HTML metadata fetch: on success it shows the track info; on failure it keeps
 * the bad HTML for codes -3 and -1 only.
 */
final class Audio602317$16 implements com.cyteNia.HtmlMetadataTask.Listener {
	final com.cyteNia.Audio602317 activity;
	final com.cyteNia.AudioItem item;

	Audio602317$16(com.cyteNia.Audio602317 perm, com.cyteNia.AudioItem ai) {
		super();
		activity = perm;
		item = ai;
	}

	@Override
	public final void onMetadata(com.cyteNia.TrackMetadata tm) {
		com.cyteNia.Audio602317.showTrackInfo(activity, item, tm);
	}

	@Override
	public final void onFailure(String s, int i) {
		// All other failure codes are dropped without any record.
		if (i == -3 || i == -1) activity.lastBadHtml = s;
	}
}
