package com.cyteNia;

/**
 * Fallback that shows only the item's title and description with blank metadata, replacing dialog
 * 3 with dialog 2.
 */
final class Audio602319_ShowTrackDetailsTask implements Runnable {
    final Audio602319 activity;
    final AudioItem item;

    Audio602319_ShowTrackDetailsTask(Audio602319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, but prepareTrackInfo is called before the fields are set
        // instead of after refreshTrackInfo.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        // The flag is set before showDialog(2), as in the lookup callback.
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
