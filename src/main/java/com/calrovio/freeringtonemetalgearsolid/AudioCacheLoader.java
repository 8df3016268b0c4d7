/*
 * Runs each load request on the IntentService worker thread. It reads the file named by
 * EXTRA_FILENAME with AudioCacheMap.load and registers the result with AudioCacheService unless
 * onDestroy has set cancelled. It always ends with one local broadcast whose action is
 * BROADCAST_PREFIX plus LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache map file from app-private storage and registers the map with
 * AudioCacheService under the file's name. A MERGE_AND_DELETE load is of a file that the service
 * folds into its current map; the flag comes back with the result.
 */
public class AudioCacheLoader extends IntentService {

  static final String BROADCAST_PREFIX = "com.example.freeringtonemetalgearsolid.AudioCacheLoader.broadcast.";
  static final String EXTRA_MERGE_AND_DELETE = "com.calrovio.freeringtonemetalgearsolid.extra.MERGE_AND_DELETE";

  /**
   * Set when the service is stopped during a load, which then registers nothing.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // ERROR stays for an absent or empty file name and for a read that fails with any other
    // IOException.
    String result = "ERROR";
    if (filename != null && filename.length() > 0) {
      try {
        AudioCacheMap map = AudioCacheMap.load(this, filename);
        // Checked after the read, so a load that finishes during shutdown is dropped instead of
        // registered.
        if (cancelled) {
          result = "CANCELLED";
        }
        else {
          AudioCacheService.registerMap(filename, map);
          result = "LOADED";
        }
      }
      catch (FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The file name and the MERGE_AND_DELETE flag go back so the receiver can tell which request
    // ended.
    resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
