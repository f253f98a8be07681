package com.cyteNia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a section's playlist: where it is found, how it is named, and what kind of source it
 * is. It is parcelable so that the sections can keep it in a Bundle and hand it to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track that a section's track-types array names ("asset", "remote",
	 * "live_stream", "podcast").
	 */
	enum TrackType {
		ASSET, REMOTE, LIVE_STREAM, PODCAST;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static TrackType parse(String name) {
			// The US locale keeps the case mapping independent of the device language. "
			// live_stream " gives LIVE_STREAM, and an unknown name throws
			// IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

	String title;
	String description;
	String uri;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The shared blank item, which is the same as no other track. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	boolean isSameAs(AudioItem other) {
		// Matching needs the same address and the same title. The blank item matches no item,
		// itself included, except through the == test in areSame.
		return other != null && other != EMPTY && this != EMPTY && equal(uri, other.uri) && equal(title, other.title);
	}

	/** A file or stream fetched over HTTP. */
	boolean isRemote() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/** A file bundled in the app's assets. */
	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Whether a shared text names the track's address: only an address others can reach. */
	boolean shouldShareUri() {
		return isRemote();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in createFromParcel. type must be non-null.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three reads give the title,
			// description and address.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
