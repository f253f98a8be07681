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
	public void onTrackInfoLoaded(TrackInfo ti)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		
		// A null TrackInfo still opens the details dialog, with empty artist, album and genre.
		owner.trackTitle = item.title;
		
		if (ti != null)
		{
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackGenre = ti.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		
		owner.trackComment = "";
		owner.trackLocation = item.location;
		
		owner.updateTrackDetails();
		
		owner.showTrackDetails = true;
		
		owner.resetTrackDetailsDialog();
		// Details are filled in and the dialog reset before it is shown, so it displays the new
		// values.
		owner.showDialog(2);
	}
}
