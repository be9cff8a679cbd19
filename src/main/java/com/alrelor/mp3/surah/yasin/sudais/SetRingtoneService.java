/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * type and folder extras, copies the audio through open and copy, then writes a MediaStore row and
 * makes it the system default for that type. Any IOException or RuntimeException along the way
 * turns the result into an ERROR broadcast carrying the exception text. Either way each intent
 * ends in exactly one broadcast.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**********************************************************************************************************************
 * 
 * AUDIO PLAYER
 * 
 * class SetRingtoneService
 * 
 **********************************************************************************************************************/
/**
 * Copies a track to the shared folder of its sound type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM), adds it to the MediaStore as that kind of sound and makes it the default one. Ends with a local
 * RINGTONE_SET broadcast, or ERROR carrying a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefixes every extra key and action this service reads or sends; senders and receivers must
	 * build the same strings.
	 */
	private static final String PREFIX = "com.alrelor.mp3.surah.yasin.sudais.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// A missing type extra means ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		final Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// Any type other than ringtone or notification falls into the alarms folder.
			final File folder = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
					? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
							: Environment.DIRECTORY_ALARMS);
			// The result of mkdirs is not checked; a missing folder surfaces as an IOException
			// when the file is opened for writing.
			folder.mkdirs();
			// The file takes the last path segment of the track's uri as its name, so two tracks
			// with the same segment write the same file.
			final File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
			copy(open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER")), file);

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Each flag is true only for its own type, and IS_MUSIC is false, so the system lists
			// the file as that kind of sound.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A track set before has a row for the same file already; it is replaced.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath() });
			final Uri sound = getContentResolver().insert(table, values);
			if (sound == null) {
				throw new IOException("MediaStore did not take " + file);
			}
			// Only reached once both the copy and the insert have succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result.setAction(PREFIX + "ERROR");
			result.putExtra("com.alrelor.mp3.surah.yasin.sudais.extra.ERROR_MESSAGE", e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Only receivers registered with this process's LocalBroadcastManager get the result.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The track's audio: the asset under the playlist folder, the file the audio cache holds for it, or the
	 * remote file.
	 */
	private InputStream open(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			// A null or empty folder means the asset sits at the top of the assets.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		// The cached file wins over the network only when the cache map is loaded and marks this
		// uri as downloaded.
		final AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		if (cache != null && cache.isDownloaded(item.uri)) {
			return new FileInputStream(cache.getFilePath(item.uri));
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Streams in into file in 8 KB chunks, closing both streams in the finally block even when
	 * reading or writing throws.
	 */
	private static void copy(final InputStream in, final File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
