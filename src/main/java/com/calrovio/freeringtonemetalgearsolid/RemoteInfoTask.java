/*
 * Reads the title and bitrate tags of a file at a web address on AsyncTask's background thread.
 * TrackInfoTask then hands the result to the listener on the main thread.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URI.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

  RemoteInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The headers form is the one that takes a web address.
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // A file the retriever cannot reach or read has no tags to show.
      return StreamMetadata.empty();
    } finally {
      // Runs on every path, the empty result included, so the retriever is always released.
      release(retriever);
    }
  }
}
