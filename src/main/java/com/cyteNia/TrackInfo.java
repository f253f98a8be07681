package com.cyteNia;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as a file lookup hands them on in place of a stream's status.
 */
class TrackInfo extends TrackMetadata {

	String artist;
	String album;
	String year;

	/** The tags that a retriever, given the file, reads from it. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// The inherited stream fields keep their defaults, such as an empty song title.
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a missing tag, so each field may be null.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
