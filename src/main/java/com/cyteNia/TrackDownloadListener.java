/*
 * Forwards fetched metadata with its item to onTrackInfoReady, while a failure only records the
 * URL in lastHtml.
 */
package com.cyteNia;

final class TrackDownloadListener implements HtmlMetadataTask.Listener
{
	TrackDownloadListener(Audio602318 activity, final AudioItem item)
	{
		owner = activity;
		this.item = item;
	}


	final Audio602318 owner;
	final AudioItem item;
	
	@Override
	public void onMetadata(TrackMetadata metadata)
	{
		owner.onTrackInfoReady(item, metadata);
	}

	@Override
	public void onFailure(String url, int code)
	{
		// Only the codes -3 and -1 record the URL
		if ((code == -3) || (code == -1))
			owner.lastHtml = url;
	}
}
