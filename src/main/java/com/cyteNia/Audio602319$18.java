package com.cyteNia;

final class Audio602319$18 implements Runnable {
    final /*synthetic*/ Audio602319 this$0;
    final /*synthetic*/ AudioItem val$audioItem;

    Audio602319$18(final Audio602319 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, but prepareTrackInfo is called before the fields are set
        // instead of after refreshTrackInfo.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfo();
        this$0.showTrackInfo = true;
        this$0.showDialog(2);
    }
}
