/*
 * Reads the stored stream type from one private preferences file, so the rest of the app asks one
 * place whether remote tracks stream or download.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback preferences, kept in the app's preferences.
 */
final class PodcastPreferences {

  static final String PREFERENCES_NAME = "com.calrovio.freeringtonemetalgearsolid.PodcastPreferences";
  static final String PREF_STREAM_TYPE = "STREAM_TYPE";

  private PodcastPreferences() {
  }

  /**
   * STREAM when nothing is stored.
   */
  static StreamType getStreamType(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The value is stored as the enum's name. A missing key reads as STREAM, and valueOf throws
    // IllegalArgumentException for any stored string that is not a StreamType name.
    return StreamType.valueOf(prefs.getString(PREF_STREAM_TYPE, StreamType.STREAM.name()));
  }
}
