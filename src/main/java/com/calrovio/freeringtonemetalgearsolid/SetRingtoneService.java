/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, the asset folder and the sound type from the intent. setAsSound then picks the shared
 * folder for that type and copies the track there, from the app's assets or from the download
 * cache. It inserts the copy into the media store with the matching IS_ flag and makes the new
 * content URI the system default for the type. Any false result or caught exception ends in the
 * ERROR broadcast.
 */
package com.calrovio.freeringtonemetalgearsolid;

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
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm: copies it into the shared
 * folder for that kind of sound, registers the copy with the media store and sets it as the
 * default. Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

  static final String EXTRA_AUDIO_ITEM = "com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.RINGTONE_TYPE";
  static final String BROADCAST_RINGTONE_SET = "com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = "com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type reads as TYPE_RINGTONE.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    boolean done = false;
    try {
      // A null item short-circuits to false and touches no storage. IOException covers unreadable
      // assets or cache files and failed copies. SecurityException covers cases such as writing
      // the system default without the needed permission. Both leave done false.
      done = item != null && setAsSound(item, folder, type);
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
    }
    // Exactly one local broadcast is sent for each intent, so a receiver always learns the
    // outcome.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
  }

  /**
   * False when the track has no file to copy (a live stream, a remote track not downloaded) or
   * the type is not one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
   */
  private boolean setAsSound(AudioItem item, String folder, int type) throws IOException {
    String directory;
    // Only these three types get a folder. Any other value returns false before a file is opened.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        break;
      default:
        return false;
    }

    String sourcePath;
    InputStream in;
    if (item.isAsset()) {
      // An asset is named relative to the folder extra when that extra is non-empty: folder
      // "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or empty folder opens the uri as it
      // is.
      sourcePath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
      in = getAssets().open(sourcePath);
    }
    else {
      AudioCacheMap cacheMap = AudioCacheService.getMap(AudioService.AUDIO_CACHE_FILENAME);
      // Remote tracks are copied only from the shared download cache. A live stream, a missing map
      // or an uncached track returns false before any stream is opened.
      if (item.type.isLive() || cacheMap == null || !cacheMap.isCached(item.uri)) {
        return false;
      }
      sourcePath = cacheMap.getPath(item.uri);
      in = new FileInputStream(sourcePath);
    }

    File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
    // The result of mkdirs is not checked. A folder that cannot be made shows up as the
    // IOException from opening the output file.
    soundFolder.mkdirs();
    // The copy keeps the source's file name, so "sounds/a.mp3" becomes a.mp3 in the sound folder.
    // A later copy with the same name overwrites the earlier one.
    File soundFile = new File(soundFolder, new File(sourcePath).getName());
    // Because in is declared as the first resource, it is closed even when opening the output file
    // throws. Both streams close after the copy.
    try (InputStream source = in; OutputStream out = new FileOutputStream(soundFile)) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = source.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }

    ContentValues values = new ContentValues();
    // DATA points the media store row at the copied file. TITLE falls back to the file name when
    // the track has no title.
    values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : soundFile.getName());
    // The MIME type is guessed from the file name's extension only, not from the content.
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(soundFile.getName()));
    // Exactly one of the three flags is true, matching the type chosen above.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    // A null URI means the insert failed. The default is left unchanged and the caller broadcasts
    // ERROR.
    if (soundUri == null) {
      return false;
    }
    // Here type is always one of the three RingtoneManager constants, so it names which default is
    // replaced.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    return true;
  }
}
