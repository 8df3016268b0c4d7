/*
 * Runs in the background, pointing a MediaMetadataRetriever at the byte range of an asset
 * descriptor and passing it to the parent task's readTags. A retriever error gives empty metadata.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file shipped in the app's assets, from its AssetFileDescriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

  AssetInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor assetFD = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // A file the retriever cannot read has no tags to show.
      return StreamMetadata.empty();
    } finally {
      // Runs on every path, so the retriever and the asset descriptor are released even after a
      // failure.
      release(retriever);
      try {
        assetFD.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
