/*
 * Fills Audio602319's track-info fields from a TrackInfo result, then shows dialog 2. The title
 * and description always come from the AudioItem. Artist, album and year come from the TrackInfo,
 * or are empty strings when it is null. The shoutcast field is always emptied.
 */
package com.cyteNia;

final class Audio602319_TrackInfoLoadListener implements TrackInfoCallback {
    final Audio602319 activity;
    final AudioItem item;

    Audio602319_TrackInfoLoadListener(Audio602319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any field changes, whether or not details were found.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
