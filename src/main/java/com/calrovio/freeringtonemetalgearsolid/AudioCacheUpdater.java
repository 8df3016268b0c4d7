/*
 * Handles only ACTION_SET_DOWNLOADED. It takes the map file name, the entry key and the downloaded
 * path from the intent, and marks that entry in the registered map or in one read from the file.
 * It then saves the map and broadcasts SAVED, CANCELLED or ERROR. Like AudioCacheSaver, it enters
 * the foreground with the saving notification on each start command.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map file it was made for, when that map is not the audio
 * cache service's current one: the entry becomes cached and DOWNLOADED with its path, and the file
 * is saved. The result carries the request's extras, so the service can still autoplay the track.
 */
public class AudioCacheUpdater extends IntentService {

  static final String ACTION_SET_DOWNLOADED = "com.example.freeringtonemetalgearsolid.AudioCacheUpdater.action.SET_DOWNLOADED";
  static final String BROADCAST_PREFIX = "com.example.freeringtonemetalgearsolid.AudioCacheUpdater.broadcast.";
  static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.freeringtonemetalgearsolid.extra.AUDIO_CACHE_FILENAME";
  static final String EXTRA_KEY = "com.example.freeringtonemetalgearsolid.extra.KEY";
  static final String EXTRA_PATH = "com.example.freeringtonemetalgearsolid.extra.PATH";

  /**
   * Set when the service is stopped; work that has not begun writing then reports CANCELLED.
   */
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The audio cache service starts this with startForegroundService.
    startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action ends without a broadcast.
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    }
    else if (filename != null && filename.length() > 0 && key != null && path != null) {
      try {
        // The registered map is the one in use; without one the file is read, and a map that
        // was never saved starts empty.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
          try {
            map = AudioCacheMap.load(this, filename);
          }
          catch (FileNotFoundException e) {
            map = new AudioCacheMap(null);
          }
        }
        // The flag and the path are set before the state, so a status listener told of DOWNLOADED
        // already sees the entry as cached with its path. A map read from disk or newly made has
        // no listener, so for it setState only changes the entry.
        map.setFlag(key, true);
        map.setPath(key, path);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        map.save(this, filename);
        result = "SAVED";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies every extra of the request, so the receiver gets the file name, key, path
    // and anything else that was sent.
    resultIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
