package com.cyteNia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream: a line
 * of current listeners, stream status, peak, maximum and unique listeners, bitrate and the current
 * song. When the page can't be had, the listener is told the stream's address and why: -1 when
 * the server can't be reached, -2 when it answers with an error, -3 when the page holds no status;
 * then it gets the empty metadata.
 */
class HtmlMetadataTask extends MetadataTask<String> {

	interface Listener extends MetadataTask.Listener {
		void onMetadata(TrackMetadata metadata);

		void onFailure(String uri, int code);

		@Override
		default void onMetadataLoaded(TrackMetadata metadata) {
			onMetadata(metadata);
		}
	}

	private String address;
	private int failure;

	HtmlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		address = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(address), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failure = -2;
					return TrackMetadata.empty();
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						page.write(buffer, 0, n);
					}
				}
				// Tags are stripped first. The limit of seven keeps any commas of the song title
				// inside the last field.
				String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
				TrackMetadata metadata = new TrackMetadata();
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				metadata.streamStatus = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
				metadata.bitrate = Integer.parseInt(fields[5].trim());
				metadata.songTitle = fields[6].trim();
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			failure = -3;
		} catch (IOException e) {
			failure = -1;
		}
		return TrackMetadata.empty();
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Zero means success. A failure is reported before the listener gets the empty metadata.
		if (failure != 0) {
			((Listener) listener).onFailure(address, failure);
		}
		super.onPostExecute(metadata);
	}
}
