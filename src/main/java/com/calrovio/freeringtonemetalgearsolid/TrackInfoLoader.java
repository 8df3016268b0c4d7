/*
 * Only defines the callback for loading a status page. The class itself has no instances.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * Loads a live stream's status page.
 */
final class TrackInfoLoader {

  /**
   * Receives the stream's metadata, or the page that could not be read with the reason.
   */
  interface ResultListener {

    void onStreamMetadata(StreamMetadata metadata);

    void onError(String trackInfoHtml, int reason);
  }

  private TrackInfoLoader() {
  }
}
