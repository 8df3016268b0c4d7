/*
 * Saves on the IntentService worker thread. Each request names a file, the map registered under
 * that name is written with AudioCacheMap.save, and a local broadcast reports SAVED, CANCELLED or
 * ERROR along with the file name. The service enters the foreground on each start command, which a
 * service started with startForegroundService has to do.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file name (AudioCacheService.getMap) to that file
 * in app-private storage, in the form AudioCacheLoader reads.
 */
public class AudioCacheSaver extends IntentService {

  static final String BROADCAST_PREFIX = "com.example.freeringtonemetalgearsolid.AudioCacheSaver.broadcast.";

  /**
   * Set when the service is stopped; work that has not begun writing then reports CANCELLED.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification of a service started with startForegroundService that saves a map file.
   */
  static Notification savingNotification(Context context) {
    // AudioCacheUpdater also uses this notification, with the same notification id.
    return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_CHANNEL_ID).
     setContentTitle(context.getString(R.string.status_saving_downloads)).
     setSmallIcon(android.R.drawable.stat_sys_download_done).
     setShowWhen(false).
     build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The audio cache service starts this with startForegroundService.
    startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // A file name with no registered map gives null, so nothing is written and the result stays
    // ERROR.
    AudioCacheMap map = AudioCacheService.getMap(filename);
    String result = "ERROR";
    // Only requests still queued when onDestroy runs see the flag; a save already under way
    // completes.
    if (cancelled) {
      result = "CANCELLED";
    }
    else if (map != null) {
      try {
        map.save(this, filename);
        result = "SAVED";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
  }
}
