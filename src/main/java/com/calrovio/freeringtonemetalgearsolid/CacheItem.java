/*
 * Holds one audio cache entry: a status and progress for the uri's download, a cached flag and the
 * file's path. A single shared instance stands for no entry.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * One entry of an audio cache map: the state of a uri's download and the file it is kept in.
 */
public class CacheItem {

  public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem();

  /**
   * True once the file has been downloaded and is kept.
   */
  boolean cached;
  /**
   * The path of the cached file.
   */
  String fileName;
  CacheState status = CacheState.NONE;
  int progress;

  /**
   * Always returns the same shared instance, so a change to its fields reaches every caller
   * holding it.
   */
  static CacheItem empty() {
    return EMPTY;
  }
}
