package com.calrovio.freeringtonemetalgearsolid;

final class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

  AssetInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
    return StreamMetadata.empty();
  }
}
