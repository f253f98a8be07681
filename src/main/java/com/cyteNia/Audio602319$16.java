package com.cyteNia;

final class Audio602319$16 implements HtmlMetadataTask.Listener {
    final /*synthetic*/ Audio602319 this$0;
    final /*synthetic*/ AudioItem val$audioItem;

    Audio602319$16(final Audio602319 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata fileTrackMetadata) {
        this$0.showTrackInfo(val$audioItem, fileTrackMetadata);
    }

    @Override
    public final void onFailure(final String s, final int n) {
        // Only codes -3 and -1 are kept as the last message; other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastHtml = s;
        }
    }
}
