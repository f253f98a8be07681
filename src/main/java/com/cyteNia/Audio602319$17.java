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
        Audio602319.access$4500(this$0);
        this$0.infoTitle = val$audioItem.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else {
            // Empty strings rather than null so the info dialog has no null fields when no track
            // info was found.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared; track info does not supply it.
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        Audio602319.access$4300(this$0);
        this$0.showingInfoDialog = true;
        Audio602319.access$4700(this$0);
        this$0.showDialog(2);
    }
}
