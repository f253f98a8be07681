package com.cyteNia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its address; the result is a TrackInfo, or null when it can't
 * be read.
 */
class RemoteMetadataTask extends MetadataTask<String> {

	RemoteMetadataTask(MetadataTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... addresses) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource throws IllegalArgumentException, a RuntimeException, for an address it
			// can't open.
			retriever.setDataSource(addresses[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// Any failure to read becomes null, which listeners take to mean the file is
			// unreadable.
			return null;
		} finally {
			// Runs on both paths; release() declares IOException, so it needs its own catch.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
