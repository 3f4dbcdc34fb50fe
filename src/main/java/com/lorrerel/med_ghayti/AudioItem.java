package com.lorrerel.med_ghayti;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a Playlist. Items are made by Playlist.PlaylistBuilder and Playlist.PlaylistStore;
 * screens only read them, and pass them in bundles and intents as a Parcelable.
 */
public class AudioItem implements Parcelable
{
	/** The kind of a track, spelled in the screens' _track_types arrays as given by {@link #spelling}. */
	public enum Type
	{
		/** A file bundled under the playlist's folder in the assets. */
		ASSET("asset"),
		/** A file on a web server, which can be streamed or downloaded to the cache. */
		REMOTE("remote"),
		/** An endless stream from a SHOUTcast-style server: no download, no ringtone. */
		LIVE_STREAM("stream"),
		/** An RSS feed whose items with audio enclosures become tracks when the list is expanded. */
		FEED("feed");

		private final String spelling;

		Type(String spelling)
		{
			this.spelling = spelling;
		}

		public boolean isLiveStream()
		{
			return (this == LIVE_STREAM);
		}

		/** Throws IllegalArgumentException for a spelling that names no type. */
		static Type fromSpelling(String spelling)
		{
			for (Type type : values())
			{
				if (type.spelling.equalsIgnoreCase(spelling.trim()))
				{
					return type;
				}
			}

			throw new IllegalArgumentException("Unknown track type: " + spelling);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", "");

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String albumArtist;
	public Type type;

	AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	protected AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		genre = in.readString();
		albumArtist = in.readString();
		String typeName = in.readString();
		type = (typeName != null) ? Type.valueOf(typeName) : null;
	}

	/** A stand-in for "no item": it matches no item, itself included. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** Null-safe: true when both are null or both hold the same values. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a == b) || ((a != null) && a.equals(b));
	}

	public boolean isAsset()
	{
		return (type == Type.ASSET);
	}

	/** A file on a server: the kind that can be downloaded to the cache. */
	public boolean isRemote()
	{
		return (type == Type.REMOTE);
	}

	/** True for a web address, which a share text can carry; false for assets. */
	public boolean hasShareableUri()
	{
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Same kind and same uri. False for null and for {@link #empty()}. */
	public boolean matches(AudioItem other)
	{
		return (other != null) && (this != EMPTY) && (other != EMPTY) && (type == other.type)
			&& (uri != null) && uri.equals(other.uri);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof AudioItem))
		{
			return false;
		}

		AudioItem other = (AudioItem) o;

		return Arrays.equals(values(), other.values()) && (type == other.type);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(values());
	}

	private String[] values()
	{
		return new String[] { uri, title, description, artist, album, year, genre, albumArtist };
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		for (String value : values())
		{
			dest.writeString(value);
		}

		dest.writeString((type != null) ? type.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
