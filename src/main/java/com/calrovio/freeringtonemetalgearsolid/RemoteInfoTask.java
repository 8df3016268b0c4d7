package com.calrovio.freeringtonemetalgearsolid;

final class RemoteInfoTask extends TrackInfoTask<String> {

  RemoteInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(String... params) {
    return StreamMetadata.empty();
  }
}
