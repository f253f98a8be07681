package com.cyteNia;

/**
 * Callback for the HTML metadata fetch. On success it shows the track info for the item this
 * listener was built with.
 */
final class Audio602319_TrackDownloadListener implements HtmlMetadataTask.Listener {
    final Audio602319 activity;
    final AudioItem item;

    Audio602319_TrackDownloadListener(Audio602319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata fileTrackMetadata) {
        activity.showTrackInfo(item, fileTrackMetadata);
    }

    @Override
    public final void onFailure(final String uri, final int code) {
        // Only codes -3 and -1 keep the address as the last failed one; other codes are ignored.
        if (code == -3 || code == -1) {
            activity.lastHtml = uri;
        }
    }
}
