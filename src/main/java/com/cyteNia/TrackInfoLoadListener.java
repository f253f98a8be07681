/*
 * Shows looked-up track info in the details dialog, taking the title and description from the item
 * and the artist, album and year from the TrackInfo.
 */
package com.cyteNia;

final class TrackInfoLoadListener implements TrackInfoCallback
{
	TrackInfoLoadListener(Audio602318 activity, final AudioItem item)
	{
		owner = activity;
		this.item = item;
	}


	final Audio602318 owner;
	final AudioItem item;
	
	@Override
	public void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(Audio602318.DIALOG_TRACK_INFO_PROGRESS);
		owner.cancelTrackInfoRequest();
		
		// A null TrackInfo still opens the details dialog, with empty artist, album and year.
		owner.trackInfoTitle = item.title;
		
		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Unlike ShowTrackDetailsTask, the dialog is reset only after updateTrackDetails, just
		// before it is shown.
		owner.updateTrackDetails();
		
		owner.showingTrackInfo = true;
		
		owner.resetTrackDetailsDialog();
		owner.showDialog(Audio602318.DIALOG_TRACK_INFO);
	}
}
