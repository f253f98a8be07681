package com.cyteNia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A section's ordered tracks with the current track, the shuffle order and the play modes.
 * PlaylistExpander builds one from the section's arrays, fetching podcast feeds; PlaylistLoader
 * keeps one as JSON in app storage.
 */
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum LoadMode { AUTOMATIC }

	/** MANUAL is a listener's next; AUTOMATIC is the end of a track, which follows the repeat mode. */
	enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Shared by all playlists. It stays null until prepare(), which shuffle() calls first.
	 */
	private static Random random;

	String id;
	String title;
	String owner;
	String coverArt;
	String description;
	String source;
	String assetFolder;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * While shuffling, order[i] is the item index played at place i. It always has one entry per
	 * item.
	 */
	private int[] order = new int[0];
	/**
	 * -1 means no current track. Any int may be stored, and readers check it with isValidIndex.
	 */
	private int currentIndex = -1;

	/**
	 * True when a track of the section needs expanding at run time: a podcast feed with an address.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Unequal arrays are read only as far as the shorter one, and a podcast with an empty
		// address does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Sets up the random source that shuffle orders are drawn from, once. */
	static synchronized void prepare() {
		if (random == null) {
			random = new Random();
		}
	}

	private void add(AudioItem item) {
		items.add(item);
		// Every add resets the order to the identity, so a shuffle drawn before adding is lost.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	int getCount() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemSource(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfSource(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, and a null uri matches nothing.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id from the same owner, whatever its tracks. */
	boolean isSameAs(Playlist other) {
		return other != null && equal(id, other.id) && equal(owner, other.owner);
	}

	/** The same playlist with the same tracks in the same places. */
	boolean matches(Playlist other) {
		if (!isSameAs(other) || other.getCount() != getCount()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Only sources are compared. Titles and descriptions may differ.
			if (!equal(getItemSource(i), other.getItemSource(i))) {
				return false;
			}
		}
		return true;
	}

	boolean hasSameOrder(Playlist other) {
		// Compares the shuffle orders even when neither playlist is shuffling.
		return other != null && Arrays.equals(order, other.order);
	}

	/** Draws a new shuffle order. */
	void shuffle() {
		prepare();
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			positions.add(i);
		}
		Collections.shuffle(positions, random);
		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	/** The place of a track in the play order, which is the shuffle order while shuffling. */
	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		// This is -1 only when the index is not in the order.
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** Steps back in the play order, from the first track to the last. */
	void moveToPrevious() {
		if (items.isEmpty()) {
			return;
		}
		// With no valid current track, this goes to the first place. Stepping back from place 0 of
		// three tracks goes to place 2.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
	}

	/**
	 * Steps on in the play order. A manual step goes round from the last track to the first; at a
	 * track's end the repeat mode decides: the same track again, round to the first, or no next
	 * track (false).
	 */
	boolean moveToNext(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeating one track applies only at a track's end. A manual next moves on, and
		// currentIndex stays unchanged here.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no valid current track, this starts at the first place.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		if (position >= items.size()) {
			// Past the end, a manual step always goes round. A track's end goes round only under
			// ALL_TRACKS, and otherwise currentIndex stays on the last track.
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds a playlist from a section's four parallel arrays (files, titles, descriptions, track
	 * types). expand() runs on a worker thread and puts the audio items of each podcast feed in the
	 * feed's place; cancel() may be called from another thread while it runs.
	 */
	static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		String playlistId;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClass;
		String title;
		String owner;
		String coverArt;
		String description;
		String source;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private Playlist playlist;

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** Adds the tracks of the section's arrays as they are, without fetching anything. */
		PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The loop follows files, so each other array must be at least as long.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		Playlist build() {
			Playlist p = new Playlist();
			p.id = playlistId;
			p.title = title;
			// ownerClass, when set, wins over owner.
			p.owner = ownerClass != null ? ownerClass : owner;
			p.coverArt = coverArt;
			p.description = description;
			p.source = source;
			p.loadMode = loadMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			for (AudioItem item : items) {
				p.add(item);
			}
			return p;
		}

		/**
		 * Adds the tracks, each podcast feed replaced by one track per item with an audio
		 * enclosure. The playlist is null when a feed can't be had or the expansion was cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING becomes RUNNING. A cancel made before this keeps CANCELLED, and no
			// playlist is built.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			try {
				// Cancellation is checked between tracks and, within a feed, between parser
				// events.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// One failing feed fails the whole expansion. A cancel that cut the read short
				// stays CANCELLED rather than FAILED.
				if (!isCancelled()) {
					state = State.FAILED;
				}
			}
			// Only a run that was neither cancelled nor failed builds, so otherwise getPlaylist
			// returns null.
			if (state == State.RUNNING) {
				playlist = build();
				state = State.DONE;
			}
			return this;
		}

		private void readFeed(String address) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With a null encoding, the parser takes it from the document.
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					// getName is null for text events, so each comparison puts the literal first.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						inItem = true;
						// Resetting per item keeps one item's title or enclosure from carrying
						// into the next.
						itemTitle = itemDescription = enclosure = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
						itemTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
						itemDescription = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
						String mimeType = parser.getAttributeValue(null, "type");
						// Only audio enclosures are kept, and the last one in an item wins. An
						// item without one adds no track.
						if (mimeType != null && mimeType.startsWith("audio/")) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						if (enclosure != null) {
							// Feed items become REMOTE tracks, in the feed's place in the order.
							items.add(new AudioItem(itemTitle, itemDescription, enclosure, AudioItem.TrackType.REMOTE));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		Playlist getPlaylist() {
			return playlist;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void cancel() {
			state = State.CANCELLED;
		}
	}

	/**
	 * Writes a playlist, with the time it was written, as JSON to a file in app storage, and reads
	 * it back. The manager may set the state to CANCELLED from another thread while it reads.
	 */
	static class PlaylistLoader {

		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		private void setState(LoaderState next) {
			// CANCELLED is final, and no later state replaces it.
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		/** Reads the file; FileNotFoundException when there is none. */
		void read(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// A cancel stops reading between buffers. read then returns without parsing and
				// leaves the playlist as it was.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					text.write(buffer, 0, n);
				}
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// JSON errors are wrapped so that callers handle a single IOException.
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		void write(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The time of this write, in milliseconds since the epoch, is kept in the field
				// and stored in the file.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist));
				out.write(json.toString().getBytes("UTF-8"));
				// A failure while closing the stream still turns DONE into FAILED, since only
				// CANCELLED is final.
				setState(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				setState(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Neither loadMode nor the playback state is stored, so fromJson leaves their defaults.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				// org.json drops a key whose value is null, and fromJson reads a missing key back
				// as null.
				tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
						.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
			}
			JSONArray order = new JSONArray();
			for (int index : p.order) {
				order.put(index);
			}
			return new JSONObject().put("id", p.id).put("title", p.title).put("owner", p.owner).put("coverArt", p.coverArt)
					.put("description", p.description).put("source", p.source).put("assetFolder", p.assetFolder)
					.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
					.put("currentIndex", p.currentIndex).put("order", order).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.title = json.optString("title", null);
			p.owner = json.optString("owner", null);
			p.coverArt = json.optString("coverArt", null);
			p.description = json.optString("description", null);
			p.source = json.optString("source", null);
			p.assetFolder = json.optString("assetFolder", null);
			// A missing mode throws JSONException, which read reports as not a playlist.
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				// Each track needs a uri and a type name, while the other fields may be missing.
				AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null), t.getString("uri"),
						AudioItem.TrackType.valueOf(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				// Each add resets the order, so the saved order is applied only after every track
				// is in.
				p.add(item);
			}
			JSONArray order = json.getJSONArray("order");
			// Saved entries beyond the track count are ignored. For two tracks, a saved [1, 0, 2]
			// gives [1, 0].
			for (int i = 0; i < order.length() && i < p.order.length; i++) {
				p.order[i] = order.getInt(i);
			}
			// Restored as saved, without a check against the track count.
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}
	}
}
