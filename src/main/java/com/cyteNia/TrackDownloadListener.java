package com.cyteNia;

final class TrackDownloadListener implements HtmlMetadataTask.DownloadListener
{
	TrackDownloadListener(Audio602318 activity, final AudioItem item)
	{
		owner = activity;
		this.item = item;
	}


	final Audio602318 owner;
	final AudioItem item;
	
	@Override
	public void onMetadataDownloaded(TrackMetadata metadata)
	{
		owner.handleTrackMetadata(item, metadata);
	}

	@Override
	public void onDownloadResult(String url, int length)
	{
		// Only the codes -3 and -1 record the URL
		if ((length == -3) || (length == -1))
			owner.metadataUrl = url;
	}
}
