/*
 * Holds a file's artist, album and year tags in plain fields.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {

  String artist;
  String album;
  String year;
}
