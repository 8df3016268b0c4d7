/*
 * Declares the operations of the audio cache, keyed by uri. They read and set an entry's state,
 * progress, cached flag and path, and start or remove downloads; StatusListener receives each
 * state change.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the state of each cached uri and its downloads.
 */
interface AudioCacheManager {

  /**
   * Told of each change of an entry's state.
   */
  interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState state);
  }

  void setStatus(String uri, CacheItem.CacheState status);

  void setProgress(String uri, int progress);

  boolean hasEntry(String uri);

  boolean isCached(String uri);

  String getPath(String uri);

  CacheItem getItem(String uri);

  boolean requestDownload(String uri);

  void setFlag(String key, boolean flag);

  boolean deleteCachedFile(String uri);

  boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
