package com.lorrerel.med_ghayti;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (a bundled asset, the
 * cached copy of a remote track, or the remote file itself) is copied to the shared Ringtones,
 * Notifications or Alarms folder, registered with MediaStore for that use and made the default of
 * its type. The outcome is broadcast locally as RINGTONE_SET, or as ERROR with the reason.
 * The screens have already checked storage, the permissions, and that the track is no live stream.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.lorrerel.med_ghayti.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try
		{
			Uri uri = addToMediaStore(item, copyTrack(item, folder, type), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | SecurityException e)
		{
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
		}

		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// Copies the track into the shared folder of its use and returns the new file.
	private File copyTrack(AudioItem item, String folder, int type) throws IOException
	{
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (! dir.isDirectory() && ! dir.mkdirs())
		{
			throw new IOException("Unable to create " + dir);
		}

		File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());

		InputStream in = openTrack(item, folder);
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		return(file);
	}

	// An asset is opened as folder + "/" + uri (the uri as is with no folder). A remote track is
	// read from its cached copy when there is one, otherwise from the network.
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
			return(getAssets().open(path));
		}

		AudioCacheMap cache = AudioCacheService.getCacheFor("audio_cache.dat");
		if ((cache != null) && cache.isCached(item.uri))
		{
			return(new FileInputStream(cache.getPath(item.uri)));
		}

		return(new URL(item.uri).openStream());
	}

	// Registers the file for the one use asked for, replacing an entry left by an earlier copy.
	private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });

		Uri uri = resolver.insert(contentUri, values);
		if (uri == null)
		{
			throw new IOException("MediaStore refused " + path);
		}

		return(uri);
	}
}
