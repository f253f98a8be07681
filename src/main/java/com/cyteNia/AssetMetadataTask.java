package com.cyteNia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; the result is a TrackInfo, or null when it can't be read.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(MetadataTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The descriptor can point into a larger packed file, so the offset and length select
			// just this asset's bytes.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are released on success and on failure alike, so
			// the task owns the descriptor it is given.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
