package com.cyteNia;

/**
 * Receives a file's tags from a file lookup, which hands every listener its result: null when the
 * file could not be read.
 */
interface TrackInfoCallback extends MetadataTask.Listener {

	void onTrackInfo(TrackInfo info);

	@Override
	default void onMetadataLoaded(TrackMetadata metadata) {
		// Any other metadata, such as a stream's, reaches onTrackInfo as null.
		onTrackInfo(metadata instanceof TrackInfo ? (TrackInfo) metadata : null);
	}
}
