/*
 * Holds the stream or tag values in plain fields that readers fill in directly.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * A live stream's status, as its server's status page gives it, or the title and bitrate a file's
 * tags give. empty() is the one result that stands for no metadata.
 */
final class StreamMetadata {

  /**
   * empty() returns this one instance every time, so a caller can check for no metadata by
   * identity.
   */
  private static final StreamMetadata EMPTY = new StreamMetadata();

  int currentListeners;
  int streamStatus;
  int peakListeners;
  int maxListeners;
  int uniqueListeners;
  int bitrate;
  String songTitle = "";

  static StreamMetadata empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
