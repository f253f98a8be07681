/*
 * Opens the track-details dialog from the item alone. It first removes the progress dialog and
 * cancels any pending lookup, then uses the item's title and description with blank artist, album,
 * year and shoutcast fields.
 */
package com.cyteNia;

final class ShowTrackDetailsTask implements Runnable
{
	ShowTrackDetailsTask(Audio602318 activity, final AudioItem item)
	{
		owner = activity;
		this.item = item;
	}


	final Audio602318 owner;
	final AudioItem item;
	
	@Override
	public void run()
	{
		owner.removeDialog(Audio602318.DIALOG_TRACK_INFO_PROGRESS);
		owner.cancelTrackInfoRequest();
		owner.resetTrackDetailsDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";				
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackDetails();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio602318.DIALOG_TRACK_INFO);
	}
}
