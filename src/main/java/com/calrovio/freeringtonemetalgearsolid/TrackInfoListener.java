/*
 * Both callbacks do nothing by default.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * Receives the result of a track-info lookup: the tags of a file, or the status of a live stream.
 * A listener overrides the one that its lookup delivers.
 */
interface TrackInfoListener {

  /**
   * TrackInfoTask calls this on the main thread with the lookup's metadata.
   */
  default void onTrackInfoResult(StreamMetadata metadata) {
  }

  default void onTrackInfo(TrackInfo trackInfo) {
  }
}
