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
        // Same result as a null TrackInfo, but access$4700 is called before the fields are set
        // instead of after access$4300.
        this$0.removeDialog(3);
        Audio602319.access$4500(this$0);
        Audio602319.access$4700(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$audioItem.url;
        Audio602319.access$4300(this$0);
        this$0.showingInfoDialog = true;
        this$0.showDialog(2);
    }
}
