package com.calrovio.freeringtonemetalgearsolid;

final class DetailPageLoader extends TrackInfoTask<String> {

  DetailPageLoader(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(String... params) {
    return StreamMetadata.empty();
  }
}
