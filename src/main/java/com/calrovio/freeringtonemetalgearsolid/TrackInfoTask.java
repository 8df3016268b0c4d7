/*
 * Runs a lookup on AsyncTask's background thread. Subclasses build a StreamMetadata in
 * doInBackground, this class delivers it to the listener on the main thread, and readTags and
 * release are helpers they share.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that hands its result to a listener.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

  final TrackInfoListener listener;

  TrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(StreamMetadata metadata) {
    // Runs on the main thread after doInBackground returns. The listener must not be null.
    listener.onTrackInfoResult(metadata);
  }

  /**
   * The title and bitrate (in kbps) tagged in the retriever's data source, or
   * StreamMetadata.empty() when it gives no title.
   */
  static StreamMetadata readTags(MediaMetadataRetriever retriever) {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    if (title == null || title.length() == 0) {
      return StreamMetadata.empty();
    }
    StreamMetadata metadata = new StreamMetadata();
    metadata.songTitle = title;
    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    if (bitrate != null) {
      // The tag is in bits per second, so "128000" gives 128. A non-numeric tag throws
      // NumberFormatException to the caller.
      metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
    }
    return metadata;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      // A failed release is only logged, so callers can release inside a finally block.
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
