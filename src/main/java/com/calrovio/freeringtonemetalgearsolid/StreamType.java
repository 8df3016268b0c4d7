/*
 * Names the two playback modes that PodcastPreferences stores by name.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * How remote tracks are played: streamed as they load, or downloaded first.
 */
enum StreamType {
  STREAM,
  DOWNLOAD
}
