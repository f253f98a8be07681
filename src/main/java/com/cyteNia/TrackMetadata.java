package com.cyteNia;

/**
 * What a live stream's server tells of it on its status page: whether it is on the air, its
 * listeners, its bitrate and the song it plays.
 */
class TrackMetadata {

	/**
	 * Every empty lookup returns this one object, so changing its fields would change them all.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/** The shared result of a lookup that found nothing. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
