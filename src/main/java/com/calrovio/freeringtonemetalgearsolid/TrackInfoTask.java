package com.calrovio.freeringtonemetalgearsolid;

import android.os.AsyncTask;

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
    listener.onTrackInfoResult(metadata);
  }
}
