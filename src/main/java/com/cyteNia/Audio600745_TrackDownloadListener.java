package com.cyteNia;

/**
 * Callback for the HTML metadata fetch: on success it shows the track info; on failure it keeps
 * the failed status page address for codes -3 and -1 only.
 */
final class Audio600745_TrackDownloadListener implements HtmlMetadataTask.Listener {
	final Audio600745 activity;
	final AudioItem item;

	Audio600745_TrackDownloadListener(Audio600745 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Only success leads to a dialog; a failure at most records the uri.
	 */
	@Override
	public final void onMetadata(TrackMetadata tm) {
		Audio600745.showTrackInfo(activity, item, tm);
	}

	@Override
	public final void onFailure(String uri, int code) {
		// All other failure codes are dropped without any record.
		if (code == -3 || code == -1) activity.lastBadHtml = uri;
	}
}
