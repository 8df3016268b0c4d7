/*
 * Handles download requests one at a time on the IntentService's single worker thread, so they run
 * in order. onStartCommand records a cancel at once in cancelTimes. The worker checks that map
 * before it starts and after every buffer it reads. A request broadcasts DOWNLOADING, then
 * PROGRESS at most every half second. It ends with CANCELLED, ERROR with a message, or DOWNLOADED.
 * Each broadcast copies the request's extras, so a receiver can match it to its uri and path.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP for the audio cache service, one request after another, with a
 * progress notification. Each step is reported as a local broadcast that carries the request's
 * extras. A CANCEL request reaches the download of its uri while it is queued or running.
 */
public class FileDownloader extends IntentService {

  static final String ACTION_CANCEL = "com.calrovio.freeringtonemetalgearsolid.FileDownloader.action.CANCEL";
  /**
   * Each result action is this prefix plus a step name such as DOWNLOADING or PROGRESS.
   */
  static final String BROADCAST_PREFIX = "com.example.freeringtonemetalgearsolid.FileDownloader.broadcast.";
  static final String EXTRA_PROGRESS_BYTES = "com.example.freeringtonemetalgearsolid.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES = "com.example.freeringtonemetalgearsolid.extra.TOTAL_BYTES";
  /**
   * The time a request or cancel was made, compared by isCancelled. A cancel that lacks it takes
   * the current time.
   */
  static final String EXTRA_TIMESTAMP = "com.calrovio.freeringtonemetalgearsolid.extra.TIMESTAMP";

  /**
   * The time of the latest cancel request for each uri; a download requested no later than that is
   * cancelled.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
  /**
   * Set in onCreate, before any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Taken here, before the intent is queued behind the downloads it cancels.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      if (uri != null) {
        // A later cancel overwrites an earlier one. This class never removes an entry, so any
        // later request for this uri with an older or equal timestamp is cancelled as well.
        cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
      }
    }
    // The cancel intent still enters the queue, where onHandleIntent drops it.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(Intent request) {
    Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    // A request with no timestamp counts as 0, so any recorded cancel for its uri cancels it.
    // Example: a cancel at 1000 cancels requests stamped 1000 or 900, but not 1001.
    return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
  }

  private Intent result(String name, Intent request) {
    Intent resultIntent = new Intent(BROADCAST_PREFIX + name);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies all the request's extras, including the uri, path and timestamp, into the broadcast.
    resultIntent.putExtras(request);
    return resultIntent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    // A cancel was taken in onStartCommand.
    if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null || toPath == null) {
      // A request lacking the uri or the target path is dropped with no broadcast.
      return;
    }
    // Catches a cancel that arrived while this request waited in the queue.
    if (isCancelled(intent)) {
      broadcastManager.sendBroadcast(result("CANCELLED", intent));
      return;
    }
    broadcastManager.sendBroadcast(result("DOWNLOADING", intent));
    File file = new File(toPath);
    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID).
     setContentTitle(getString(R.string.status_downloading)).
     setContentText(file.getName()).
     setSmallIcon(android.R.drawable.stat_sys_download).
     setOnlyAlertOnce(true).
     setOngoing(true).
     setShowWhen(false).
     setProgress(0, 0, true);
    notificationManager.notify(R.id.audio_download_notification, notification.build());
    // Starts as the generic failure and is cleared only after the copy loop ends. A non-200
    // response or an exception therefore reports this message.
    String error = getString(R.string.error_download_failed, fromUri);
    boolean cancelled = false;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // The media type without parameters such as "; charset=UTF-8".
      String type = connection.getContentType();
      // Example: "audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives the empty
      // string.
      type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
      ArrayList<String> refusedTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      boolean found = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
      // Types are compared in lower case and without parameters, so the refused list must hold
      // them in that form to match.
      if (found && refusedTypes != null && refusedTypes.contains(type)) {
        error = getString(R.string.error_download_not_audio, fromUri, type);
      }
      else if (found) {
        // getContentLength gives -1 when the length is unknown. Clamped to 0, it makes the
        // notification's progress bar indeterminate.
        long total = Math.max(connection.getContentLength(), 0);
        long count = 0;
        long lastReport = System.currentTimeMillis();
        file.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = in.read(buffer)) != -1) {
            // Checked after each read, so a cancel takes effect within one buffer, and the bytes
            // just read are not written.
            if (isCancelled(intent)) {
              cancelled = true;
              break;
            }
            out.write(buffer, 0, read);
            count += read;
            // Sends the notification update and the PROGRESS broadcast at most once per 500 ms. A
            // download that finishes sooner sends none.
            if (System.currentTimeMillis() - lastReport >= 500) {
              lastReport = System.currentTimeMillis();
              notificationManager.notify(R.id.audio_download_notification,
               notification.setProgress((int)total, (int)count, total == 0).build());
              Intent progressIntent = result("PROGRESS", intent);
              progressIntent.putExtra(EXTRA_PROGRESS_BYTES, count);
              progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
              broadcastManager.sendBroadcast(progressIntent);
            }
          }
          // Reached after a normal end and after a cancel break alike; the cancelled flag tells
          // them apart. An IOException skips this, so error stays set and the partial file is
          // deleted below.
          error = null;
        }
        finally {
          in.close();
          out.close();
          // A partial file is not kept.
          if (error != null || cancelled) {
            file.delete();
          }
        }
      }
    }
    catch (IOException e) {
      // The failure is reported below as an ERROR broadcast with the message set so far.
      e.printStackTrace();
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    // A cancel is reported first. In that case error has already been cleared by the loop's end.
    if (cancelled) {
      broadcastManager.sendBroadcast(result("CANCELLED", intent));
    }
    else if (error != null) {
      Intent errorIntent = result("ERROR", intent);
      errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
      broadcastManager.sendBroadcast(errorIntent);
    }
    else {
      broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
    }
  }
}
