package com.cyteNia;

final class Audio602319$17 implements TrackInfoCallback {
    final /*synthetic*/ Audio602319 this$0;
    final /*synthetic*/ AudioItem val$audioItem;

    Audio602319$17(final Audio602319 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings rather than null so the info dialog has no null fields when no track
            // info was found.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The comment is always cleared; track info does not supply it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfo();
        this$0.showTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
