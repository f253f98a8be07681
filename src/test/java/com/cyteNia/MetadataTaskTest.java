/*
 * Tests the three track-info lookups: a status page parsed into TrackMetadata, and tags read
 * through MediaMetadataRetriever from a bundled asset or a remote file, with Robolectric's shadow
 * retriever supplying the tags. Every callback, success or failure, is appended to the shared
 * heard list, so each test reads its results by position. Pages come from TestSupport's local
 * server, which tearDown stops after each test so a page served in one test can't answer the next.
 */
package com.cyteNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups on pages and files the test serves or the app bundles. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	/**
	 * The lookup is given this stream URL, yet the tests serve the status page at /7.html on the
	 * same host, not under this path.
	 */
	static final String LIVE = TestSupport.HOST + "/Audio600745/live";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds callbacks in arrival order: TrackMetadata or "uri code" strings from status lookups,
	 * and TrackInfo or "no tags" from tag lookups.
	 */
	private final List<Object> heard = new ArrayList<>();

	@After
	public void tearDown() {
		TestSupport.stopServing();
	}

	private final HtmlMetadataTask.Listener statusListener = new HtmlMetadataTask.Listener() {
		@Override
		public void onMetadata(TrackMetadata metadata) {
			heard.add(metadata);
		}

		@Override
		public void onFailure(String uri, int code) {
			heard.add(uri + " " + code);
		}
	};

	/**
	 * A null TrackInfo is recorded as the string "no tags", so a failed tag read still adds one
	 * entry.
	 */
	private final TrackInfoCallback tagListener = info -> heard.add(info == null ? "no tags" : info);

	/** Looks the live stream up and waits for its metadata, which ends each lookup. */
	private void lookUpStatus() {
		int before = heard.size();
		new HtmlMetadataTask(statusListener).execute(LIVE);
		// Waiting for the list to grow alone would stop at a failure string; each failure is
		// followed by TrackMetadata.empty(), so the wait holds out for a TrackMetadata.
		TestSupport.idleUntil(() -> heard.size() > before && heard.get(heard.size() - 1) instanceof TrackMetadata);
	}

	@Test
	public void theStatusPageGivesTheStreamsStatus() {
		TestSupport.serve("/7.html", "text/html", "<html><body>3,1,10,100,7,128,Owl - Hoot, live</body></html>".getBytes());
		lookUpStatus();
		TrackMetadata status = (TrackMetadata) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals(3, status.currentListeners);
		assertEquals(1, status.streamStatus);
		assertEquals(10, status.peakListeners);
		assertEquals(100, status.maxListeners);
		assertEquals(7, status.uniqueListeners);
		assertEquals(128, status.bitrate);
		assertEquals("Owl - Hoot, live", status.getSongTitle());
	}

	@Test
	public void aStatusPageThatCantBeHadIsReportedWithItsReason() {
		// With nothing served the failure code is -1, a 404 gives -2, and a page whose body isn't
		// a status line gives -3; the failure strings land at entries 0, 2 and 4.
		lookUpStatus();
		assertEquals(LIVE + " -1", heard.get(0));
		TestSupport.serve("/7.html", "text/html", new byte[0], 404);
		lookUpStatus();
		assertEquals(LIVE + " -2", heard.get(2));
		// The 404 page is dropped before the readable page is served at the same path.
		TestSupport.stopServing();
		TestSupport.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes());
		lookUpStatus();
		assertEquals(LIVE + " -3", heard.get(4));
		// Entries 1, 3 and 5 follow the three failures, and each must be the same empty instance,
		// checked by identity.
		for (int i = 1; i < 6; i += 2) {
			assertSame(TrackMetadata.empty(), heard.get(i));
		}
	}

	@Test
	public void anAssetsTagsAreRead() throws Exception {
		// The shadow retriever keys metadata by data source; this names a file-descriptor source
		// by its start offset, so tags registered under "asset@<offset>" match what the task's
		// retriever is given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file = context.getAssets().openFd("chime.wav");
		DataSource chime = DataSource.toDataSource("asset@" + file.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		// The task is handed the AssetFileDescriptor itself, not a path.
		new AssetMetadataTask(tagListener).execute(file);
		TestSupport.idleUntil(() -> heard.size() == 1);
		TrackInfo tags = (TrackInfo) heard.get(0);
		assertEquals("Bells", tags.artist);
		assertEquals("Mornings", tags.album);
		assertEquals("2020", tags.year);
	}

	@Test
	public void aRemoteFilesTagsAreReadOrItsFailureReported() {
		String walk = TestSupport.HOST + "/Audio600745/walk.mp3";
		// The source is built from the URL and an empty header map, matching a retriever set up
		// with the URL and headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(walk, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Walker");
		new RemoteMetadataTask(tagListener).execute(walk);
		TestSupport.idleUntil(() -> heard.size() == 1);
		assertEquals("Walker", ((TrackInfo) heard.get(0)).artist);
		// A tag that was never registered comes back as null.
		assertNull(((TrackInfo) heard.get(0)).album);

		String gone = TestSupport.HOST + "/gone.mp3";
		// The shadow throws for this source, and the task reports it with a null info, recorded as
		// "no tags".
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gone, new HashMap<>()), new IllegalArgumentException("no file"));
		new RemoteMetadataTask(tagListener).execute(gone);
		TestSupport.idleUntil(() -> heard.size() == 2);
		assertEquals("no tags", heard.get(1));
	}
}
