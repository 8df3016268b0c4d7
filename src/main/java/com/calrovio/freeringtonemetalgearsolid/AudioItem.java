/*
 * Holds a track's uri, text fields and type, and carries them between components as a Parcelable.
 * There are two kinds of sameness. equals compares uri, title, description and type exactly.
 * isSameTrack compares only the uris, after normalizeUri and ignoring case, which is how
 * AudioService finds the playing track in a reloaded playlist.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

  public enum TrackType {
    /** A file shipped in the app's assets, under the playlist's folder. */
    ASSET,
    /** A remote file that can be streamed or downloaded into the cache. */
    REMOTE,
    /** A live stream. */
    LIVE;

    public boolean isLive() {
      return this == LIVE;
    }
  }

  /**
   * Returned by every call to empty(); its fields are public and can be changed.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

  public String uri;
  public String title;
  public String description;
  public String album;
  public String artist;
  public String year;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  boolean isAsset() {
    return type == TrackType.ASSET;
  }

  boolean isDownloadable() {
    return type == TrackType.REMOTE;
  }

  /**
   * True for a track that is not an asset and whose uri is a web address.
   */
  boolean hasWebLink() {
    return type != TrackType.ASSET && uri != null
     && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /**
   * Surrounding white space and a trailing slash are left out; null stays null.
   */
  static String normalizeUri(String uri) {
    if (uri == null) {
      return null;
    }
    String result = uri.trim();
    // Only one trailing slash is removed, so x// becomes x/.
    if (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  /**
   * Two items are the same track when their normalized uris match, ignoring case.
   */
  static boolean isSameTrack(AudioItem first, AudioItem second) {
    if (first == null || second == null || first.uri == null || second.uri == null) {
      return false;
    }
    return normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AudioItem)) {
      return false;
    }
    AudioItem item = (AudioItem)other;
    return Objects.equals(uri, item.uri) && Objects.equals(title, item.title)
     && Objects.equals(description, item.description) && type == item.type;
  }

  @Override
  public int hashCode() {
    // Uses only uri and title, which equals also compares, so equal items always hash alike.
    return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match the read order in CREATOR. album, artist and year are not
    // constructor arguments, so they are read after the constructor call and set directly.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      // type was written by name, so valueOf turns it back into the constant.
      item.type = TrackType.valueOf(in.readString());
      return item;
    }

    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
