package com.lorrerel.med_ghayti;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, shared by the screen and AudioService. Rows keep their positions:
 * getItem(i) is row i whatever the shuffle mode, and shuffling changes only the play order that
 * next() and previous() follow. The current index is a row, -1 for none.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistAutoMode { AUTOMATIC }

	/** Why the list moves on: ONE_TRACK repeats a track only when it ended by itself. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	private static final Random random = new Random();

	/** The playlist key, e.g. "Audio620546/playlist_0": the same list keeps it across loads and expansions. */
	public String id;
	public String title;
	/** Asset folder of the list's bundled tracks: the part of the id before its last "/". */
	public String folder;
	/** Class name of the screen that shows the list; the player notification returns to it. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// Metadata: kept from the feed or the list this one was expanded from, and saved with it.
	public String description;
	public String author;
	public String category;
	public String image;
	public String link;
	public String website;
	public String creator;
	public String info;
	public String created;
	public String source;
	public String version;
	public String tags;
	public String booksIds;
	public String levelsIds;
	public String categoriesIds;
	public boolean autoSaveArchives;
	public boolean autoExpandArchives;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	/** Rows in play order while shuffled; null until the first shuffle. */
	private int[] order;

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
		int slash = (id != null) ? id.lastIndexOf('/') : -1;
		folder = (slash > 0) ? id.substring(0, slash) : "";
	}

	/**
	 * True when the screen's track arrays hold a feed, which the PlaylistManager has to expand
	 * from the network; such a list is loaded from its saved file and can be refreshed.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);

		for (int i = 0; (i < types.length) && (i < files.length); i++)
		{
			if ((AudioItem.Type.fromSpelling(types[i]) == AudioItem.Type.FEED) && (files[i].length() > 0))
			{
				return true;
			}
		}

		return false;
	}

	/** Called before a list is handed to the service; a list needs no preparation, so it does nothing. */
	public static void sync()
	{
	}

	public int size()
	{
		return items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && (index == currentIndex);
	}

	/** Null for a row out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);

		return (item != null) ? item.uri : null;
	}

	/** The first row equal to the item, or -1. */
	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	/** The first row with this uri, or -1. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if ((uri != null) && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}

		return -1;
	}

	/** The same playlist (same id), whether the same object or one reloaded or expanded since. */
	public boolean matches(Playlist other)
	{
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** The very same object. */
	public boolean isSameInstance(Object other)
	{
		return (this == other);
	}

	/** True for the same object, or a list that plays its rows in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		return (other == this) || ((other != null) && Arrays.equals(order, other.order));
	}

	/** Draws a new play order that starts with the current row, if any. */
	public void shuffle()
	{
		int count = items.size();
		order = new int[count];

		for (int i = 0; i < count; i++)
		{
			order[i] = i;
		}

		for (int i = count - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int row = order[i];
			order[i] = order[j];
			order[j] = row;
		}

		for (int i = 0; i < count; i++)
		{
			if (order[i] == currentIndex)
			{
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	/**
	 * Moves to the next row in play order. At the end the list wraps unless repeat is OFF, which
	 * returns false and stays put. A track that ended by itself stays current under ONE_TRACK.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}

		if ((reason != AdvanceReason.MANUAL) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
		{
			return true;
		}

		int position = positionOf(currentIndex) + 1;

		if (position >= items.size())
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}

			position = 0;
		}

		currentIndex = rowAt(position);

		return true;
	}

	/** Moves to the previous row in play order; at the start it wraps unless repeat is OFF. */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}

		int position = positionOf(currentIndex);

		if (position == -1)
		{
			position = 0;
		}
		else if (--position < 0)
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}

			position = items.size() - 1;
		}

		currentIndex = rowAt(position);

		return true;
	}

	private boolean isShuffled()
	{
		if ((shuffleMode == ShuffleMode.SHUFFLE) && ((order == null) || (order.length != items.size())))
		{
			shuffle();
		}

		return (shuffleMode == ShuffleMode.SHUFFLE);
	}

	private int positionOf(int row)
	{
		if (!isValidIndex(row))
		{
			return -1;
		}

		if (isShuffled())
		{
			for (int i = 0; i < order.length; i++)
			{
				if (order[i] == row)
				{
					return i;
				}
			}
		}

		return row;
	}

	private int rowAt(int position)
	{
		return isShuffled() ? order[position] : position;
	}

	private static String[] concat(String[] first, String[] second)
	{
		if ((first == null) || (second == null))
		{
			return (first != null) ? first : second;
		}

		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);

		return all;
	}

	private static String entry(String[] values, int index)
	{
		return ((values != null) && (index < values.length)) ? values[index] : null;
	}

	//-----------------------------------------------------------------------------------------------
	// PlaylistBuilder
	//-----------------------------------------------------------------------------------------------

	/**
	 * Builds a list from entries of the screens' four track arrays (file, title, description,
	 * type). A screen builds a fixed list from its resources on the main thread; a PlaylistManager
	 * builds an expandable one on its worker, where each feed entry is fetched and its items with
	 * audio enclosures become tracks. cancel() may come from another thread.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String title;
		public String ownerClassName;
		public PlaylistAutoMode autoMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public String description;
		public String author;
		public String category;
		public String image;
		public String link;
		public String website;
		public String creator;
		public String info;
		public String created;
		public String source;
		public String version;
		public String tags;
		public String booksIds;
		public String levelsIds;
		public String categoriesIds;
		public boolean autoSaveArchives;
		public boolean autoExpandArchives;

		/** Entries already in the list; addTracks and fromResources append to them. */
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		/** The owner defaults to the context's class. */
		public PlaylistBuilder(Context context)
		{
			ownerClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();

			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = concat(this.files, files);
			this.titles = concat(this.titles, titles);
			this.descriptions = concat(this.descriptions, descriptions);
			this.trackTypes = concat(this.trackTypes, types);

			return this;
		}

		/** Null when a feed can't be read or the build was cancelled. */
		public Playlist build()
		{
			started = true;
			running = true;

			try
			{
				Playlist playlist = new Playlist(id, title);
				playlist.ownerClassName = ownerClassName;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.description = description;
				playlist.author = author;
				playlist.category = category;
				playlist.image = image;
				playlist.link = link;
				playlist.website = website;
				playlist.creator = creator;
				playlist.info = info;
				playlist.created = created;
				playlist.source = source;
				playlist.version = version;
				playlist.tags = tags;
				playlist.booksIds = booksIds;
				playlist.levelsIds = levelsIds;
				playlist.categoriesIds = categoriesIds;
				playlist.autoSaveArchives = autoSaveArchives;
				playlist.autoExpandArchives = autoExpandArchives;

				int count = (files != null) ? files.length : 0;

				for (int i = 0; (i < count) && !cancelled; i++)
				{
					AudioItem.Type type = AudioItem.Type.fromSpelling(entry(trackTypes, i));

					if (type == AudioItem.Type.FEED)
					{
						addFeedItems(playlist, files[i]);
					}
					else
					{
						playlist.items.add(new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i)));
					}
				}

				return cancelled ? null : playlist;
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();

				return null;
			}
			finally
			{
				running = false;
			}
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return !started && !cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/**
		 * Reads an RSS feed. Each item with an audio enclosure becomes a remote track with the
		 * item's title, description, author, year and category; the channel's title is the album.
		 * The channel's description, link, author, category and image fill the list's metadata
		 * that the list doesn't have yet.
		 */
		private void addFeedItems(Playlist playlist, String feedUrl) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);

			try
			{
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);

				Map<String, String> channel = new HashMap<>();
				Map<String, String> item = null;
				String tag = null;

				for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next())
				{
					if (event == XmlPullParser.START_TAG)
					{
						tag = parser.getName();
						Map<String, String> values = (item != null) ? item : channel;

						if ("item".equals(tag))
						{
							item = new HashMap<>();
						}
						else if ("enclosure".equals(tag))
						{
							String type = parser.getAttributeValue(null, "type");

							if ((type == null) || type.startsWith("audio/"))
							{
								values.put("enclosure", parser.getAttributeValue(null, "url"));
							}
						}
						else if ("itunes:image".equals(tag) && !values.containsKey("url"))
						{
							values.put("url", parser.getAttributeValue(null, "href"));
						}
					}
					else if ((event == XmlPullParser.TEXT) && (tag != null))
					{
						Map<String, String> values = (item != null) ? item : channel;
						String text = parser.getText().trim();

						if ((text.length() > 0) && !values.containsKey(tag))
						{
							values.put(tag, text);
						}
					}
					else if (event == XmlPullParser.END_TAG)
					{
						tag = null;

						if ("item".equals(parser.getName()) && (item != null))
						{
							if (item.get("enclosure") != null)
							{
								playlist.items.add(feedItem(item, channel));
							}

							item = null;
						}
					}
				}

				if (playlist.description == null) playlist.description = channel.get("description");
				if (playlist.link == null) playlist.link = channel.get("link");
				if (playlist.author == null) playlist.author = authorOf(channel);
				if (playlist.category == null) playlist.category = channel.get("category");
				if (playlist.image == null) playlist.image = channel.get("url");
			}
			finally
			{
				connection.disconnect();
			}
		}

		private static AudioItem feedItem(Map<String, String> item, Map<String, String> channel)
		{
			AudioItem audioItem = new AudioItem(AudioItem.Type.REMOTE, item.get("enclosure"), item.get("title"),
				(item.get("description") != null) ? item.get("description") : item.get("itunes:summary"));
			String channelAuthor = authorOf(channel);
			String author = authorOf(item);

			audioItem.artist = (author != null) ? author : channelAuthor;
			audioItem.albumArtist = channelAuthor;
			audioItem.album = channel.get("title");
			audioItem.genre = (item.get("category") != null) ? item.get("category") : channel.get("category");

			Matcher year = Pattern.compile("\\b(\\d{4})\\b").matcher(String.valueOf(item.get("pubDate")));
			if (year.find())
			{
				audioItem.year = year.group(1);
			}

			return audioItem;
		}

		private static String authorOf(Map<String, String> values)
		{
			for (String tag : new String[] { "itunes:author", "author", "dc:creator" })
			{
				if (values.get(tag) != null)
				{
					return values.get(tag);
				}
			}

			return null;
		}
	}

	//-----------------------------------------------------------------------------------------------
	// PlaylistStore
	//-----------------------------------------------------------------------------------------------

	/**
	 * Reads and writes a playlist file in the app's files directory, e.g.
	 * "Audio620546_playlist.json": a JSON object with a header holding the time of the save, and
	 * the list with its tracks, modes and current index; it loads as stopped. A store serves one
	 * load (load, then readPlaylist) or one save. A manager may set state to CANCELLED from the main
	 * thread; a load checks it after reading the file and then leaves the file unparsed.
	 */
	public static class PlaylistStore
	{
		public enum PlaylistStoreState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
		/** Time of the save, in epoch milliseconds; set by load and by save. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistStore()
		{
			this(null);
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its header. A missing file throws FileNotFoundException; a file that
		 * isn't a playlist leaves the store FAILED and a cancel leaves it CANCELLED, without throwing.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!moveTo(PlaylistStoreState.READING))
			{
				return;
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();

			try
			{
				InputStream in = context.openFileInput(filename);

				try
				{
					byte[] buffer = new byte[8192];

					for (int count; (count = in.read(buffer)) != -1; )
					{
						bytes.write(buffer, 0, count);
					}
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				moveTo(PlaylistStoreState.FAILED);

				throw e;
			}

			if (state == PlaylistStoreState.CANCELLED)
			{
				return;
			}

			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getJSONObject("header").getLong("timestamp");
				moveTo(PlaylistStoreState.DONE);
			}
			catch (JSONException e)
			{
				json = null;
				moveTo(PlaylistStoreState.FAILED);
			}
		}

		/** The list read by load, or null when load read none. */
		public Playlist readPlaylist(Context context)
		{
			return (json != null) ? toPlaylist(json.optJSONObject("playlist")) : null;
		}

		public void save(Context context, String filename) throws IOException
		{
			moveTo(PlaylistStoreState.WRITING);
			timestamp = System.currentTimeMillis();

			try
			{
				JSONObject file = new JSONObject();
				file.put("header", new JSONObject().put("timestamp", timestamp));
				file.put("playlist", toJson(playlist));

				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

				try
				{
					out.write(file.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}

				moveTo(PlaylistStoreState.DONE);
			}
			catch (JSONException | IOException e)
			{
				moveTo(PlaylistStoreState.FAILED);

				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return (state == PlaylistStoreState.CANCELLED);
		}

		public boolean hasFailed()
		{
			return (state == PlaylistStoreState.FAILED);
		}

		public boolean isPending()
		{
			return (state == PlaylistStoreState.PENDING);
		}

		public boolean isRunning()
		{
			return (state == PlaylistStoreState.READING) || (state == PlaylistStoreState.WRITING);
		}

		/** A cancelled store stays cancelled. */
		private boolean moveTo(PlaylistStoreState newState)
		{
			if (state == PlaylistStoreState.CANCELLED)
			{
				return false;
			}

			state = newState;

			return true;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject()
				.put("id", playlist.id)
				.put("title", playlist.title)
				.put("folder", playlist.folder)
				.put("ownerClassName", playlist.ownerClassName)
				.put("shuffleMode", playlist.shuffleMode.name())
				.put("repeatMode", playlist.repeatMode.name())
				.put("currentIndex", playlist.currentIndex)
				.put("description", playlist.description)
				.put("author", playlist.author)
				.put("category", playlist.category)
				.put("image", playlist.image)
				.put("link", playlist.link)
				.put("website", playlist.website)
				.put("creator", playlist.creator)
				.put("info", playlist.info)
				.put("created", playlist.created)
				.put("source", playlist.source)
				.put("version", playlist.version)
				.put("tags", playlist.tags)
				.put("booksIds", playlist.booksIds)
				.put("levelsIds", playlist.levelsIds)
				.put("categoriesIds", playlist.categoriesIds)
				.put("autoSaveArchives", playlist.autoSaveArchives)
				.put("autoExpandArchives", playlist.autoExpandArchives);

			JSONArray items = new JSONArray();

			for (AudioItem item : playlist.items)
			{
				items.put(new JSONObject()
					.put("type", item.type.name())
					.put("uri", item.uri)
					.put("title", item.title)
					.put("description", item.description)
					.put("artist", item.artist)
					.put("album", item.album)
					.put("year", item.year)
					.put("genre", item.genre)
					.put("albumArtist", item.albumArtist));
			}

			return json.put("items", items);
		}

		private static Playlist toPlaylist(JSONObject json)
		{
			if (json == null)
			{
				return null;
			}

			Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
			playlist.folder = string(json, "folder");
			playlist.ownerClassName = string(json, "ownerClassName");
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.currentIndex = json.optInt("currentIndex", -1);
			playlist.description = string(json, "description");
			playlist.author = string(json, "author");
			playlist.category = string(json, "category");
			playlist.image = string(json, "image");
			playlist.link = string(json, "link");
			playlist.website = string(json, "website");
			playlist.creator = string(json, "creator");
			playlist.info = string(json, "info");
			playlist.created = string(json, "created");
			playlist.source = string(json, "source");
			playlist.version = string(json, "version");
			playlist.tags = string(json, "tags");
			playlist.booksIds = string(json, "booksIds");
			playlist.levelsIds = string(json, "levelsIds");
			playlist.categoriesIds = string(json, "categoriesIds");
			playlist.autoSaveArchives = json.optBoolean("autoSaveArchives");
			playlist.autoExpandArchives = json.optBoolean("autoExpandArchives");

			JSONArray items = json.optJSONArray("items");

			for (int i = 0; (items != null) && (i < items.length()); i++)
			{
				JSONObject entry = items.optJSONObject(i);
				AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.optString("type")), string(entry, "uri"),
					string(entry, "title"), string(entry, "description"));
				item.artist = string(entry, "artist");
				item.album = string(entry, "album");
				item.year = string(entry, "year");
				item.genre = string(entry, "genre");
				item.albumArtist = string(entry, "albumArtist");
				playlist.items.add(item);
			}

			return playlist;
		}

		/** Null for a value the file doesn't hold (a null field is saved as no key). */
		private static String string(JSONObject json, String key)
		{
			return json.has(key) ? json.optString(key) : null;
		}
	}
}
