/*
 * Holds AudioItem tracks with a current index and moves it forward or back under the repeat mode.
 * PlaylistBuilder gathers tracks, optionally expanding them from parallel arrays, and build copies
 * its fields into a new Playlist. PlaylistStore turns a Playlist into JSON for write. Its load
 * reads a file into JSON that the Playlist(PlaylistStore, Context) constructor then parses with
 * the same keys. A store must be loaded, or built from a playlist, before that JSON is read.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a screen with the current index, the repeat and shuffle modes and the playback
 * state. A playlist is made by a {@link PlaylistBuilder} or loaded from a {@link PlaylistStore}.
 */
public class Playlist {

  public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
  }

  public enum PlaylistType {
    MANUAL
  }

  /**
   * MANUAL is a move asked for by the user, AUTO the move after a track has ended.
   */
  public enum AdvanceMode {
    MANUAL,
    AUTO
  }

  public enum PlaybackState {
    STOPPED,
    PLAYING,
    PAUSED
  }

  String playlistId;
  String playlistName;
  String folder;
  PlaylistType type = PlaylistType.MANUAL;
  ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  RepeatMode repeatMode = RepeatMode.OFF;
  PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.DISABLED;
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  List<AudioItem> items = new ArrayList<AudioItem>();
  String ownerClassName;
  /**
   * Volatile, so a change is seen at once by other threads.
   */
  volatile PlaybackState playbackState = PlaybackState.STOPPED;
  /**
   * sourceName and the three arrays below come only from a builder; PlaylistStore does not save
   * them.
   */
  String sourceName;
  String[] titles;
  String[] fileNames;
  String[] descriptions;
  /**
   * -1 means no track is current.
   */
  private int currentIndex = -1;

  private Playlist() {
  }

  /**
   * The playlist that the store has loaded.
   */
  Playlist(PlaylistStore store, Context context) throws IOException {
    try {
      JSONObject json = store.json;
      // A missing optional key gives null. type, the modes, expanderState, items and currentIndex
      // are required, and a missing one throws JSONException.
      playlistId = json.optString("id", null);
      playlistName = json.optString("name", null);
      folder = json.optString("folder", null);
      // An unknown enum name throws IllegalArgumentException, which is rethrown below as
      // IOException, as malformed JSON is.
      type = PlaylistType.valueOf(json.getString("type"));
      repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      expanderState = PlaylistBuilder.ExpanderState.valueOf(json.getString("expanderState"));
      ownerClassName = json.optString("ownerClassName", null);
      JSONArray tracks = json.getJSONArray("items");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
         track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
      }
      // Restored as saved, so a saved -1 again means no current track.
      currentIndex = json.getInt("currentIndex");
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }

  /**
   * A playlist can be expanded when the app ships tracks to expand it from.
   */
  static boolean isExpandable(Context context) {
    return context.getResources().getStringArray(R.array.Audio412174_track_files).length > 0;
  }

  int getCount() {
    return items.size();
  }

  boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /**
   * The uri under which the item's cache entry is kept, or null for an index out of range.
   */
  String getEntry(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * An index out of range clears the current track (-1).
   */
  void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  boolean isCurrentIndex(int index) {
    // The -1 check keeps isCurrentIndex(-1) false when nothing is current.
    return currentIndex != -1 && currentIndex == index;
  }

  AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * Two playlists are the same when they have the same id.
   */
  boolean isSameAs(Playlist other) {
    // A null id never matches, not even another null id.
    return other != null && playlistId != null && playlistId.equals(other.playlistId);
  }

  /**
   * Moves to the next track and tells whether there is one. After the last track it wraps to the
   * first with ALL_TRACKS and stays otherwise; a track that ends under ONE_TRACK is played again.
   */
  boolean moveNext(AdvanceMode mode) {
    if (items.isEmpty()) {
      return false;
    }
    // Only AUTO repeats under ONE_TRACK; a MANUAL move advances as usual. With no current track it
    // falls through, and -1 + 1 moves to index 0.
    if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return true;
    }
    if (currentIndex + 1 < items.size()) {
      currentIndex++;
      return true;
    }
    // Example with 3 tracks at index 2: ALL_TRACKS goes to 0, while OFF or ONE_TRACK returns false
    // and stays at 2.
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = 0;
      return true;
    }
    return false;
  }

  /**
   * Moves to the previous track. Before the first it wraps to the last with ALL_TRACKS and stays
   * otherwise.
   */
  boolean movePrevious() {
    if (items.isEmpty()) {
      return false;
    }
    if (currentIndex > 0) {
      currentIndex--;
      return true;
    }
    if (repeatMode == RepeatMode.ALL_TRACKS) {
      currentIndex = items.size() - 1;
      return true;
    }
    // Without wrapping, the index is set to 0. From -1 it therefore lands on the first track while
    // returning false.
    currentIndex = 0;
    return false;
  }

  /**
   * Makes playlists, either straight from the tracks given or by expanding them, as the playlist
   * manager does.
   */
  public static class PlaylistBuilder {

    public enum ExpanderState {
      DISABLED,
      PENDING,
      EXPANDING,
      EXPANDED,
      CANCELLED
    }

    String id;
    String name;
    String folder;
    PlaylistType type = PlaylistType.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copied into the built playlist. It becomes EXPANDED only when expandTracks runs through
     * every file.
     */
    ExpanderState expanderState = ExpanderState.PENDING;
    String ownerClassName;
    String sourceName;
    String[] titles;
    String[] fileNames;
    String[] descriptions;
    /**
     * Where this builder's own expansion stands.
     */
    volatile ExpanderState state = ExpanderState.PENDING;
    /**
     * Tracks gathered so far. build copies the list into the new playlist, so later additions do
     * not reach a playlist already built.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * Leaves id and name null.
     */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds one track for each file, with the title, description and track type at the same
     * index. A cancel stops it between two tracks.
     */
    PlaylistBuilder expandTracks(String[] files, String[] trackTitles, String[] trackDescriptions, String[] trackTypes) {
      // The arrays are read at the same index, so the titles, descriptions and types must be at
      // least as long as files. A type name that is not an AudioItem.TrackType throws
      // IllegalArgumentException and leaves state EXPANDING.
      state = ExpanderState.EXPANDING;
      for (int i = 0; i < files.length; i++) {
        // state is volatile, so a cancel from another thread is seen here. Tracks already added
        // stay, and state stays CANCELLED.
        if (isCancelled()) {
          return this;
        }
        items.add(new AudioItem(files[i], trackTitles[i], trackDescriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
      }
      state = ExpanderState.EXPANDED;
      expanderState = ExpanderState.EXPANDED;
      return this;
    }

    void cancel() {
      state = ExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    Playlist build() {
      Playlist playlist = new Playlist();
      playlist.playlistId = id;
      playlist.playlistName = name;
      playlist.folder = folder;
      playlist.type = type;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.expanderState = expanderState;
      playlist.ownerClassName = ownerClassName;
      playlist.sourceName = sourceName;
      playlist.titles = titles;
      playlist.fileNames = fileNames;
      playlist.descriptions = descriptions;
      // The track list is copied; the titles, fileNames and descriptions arrays are shared with
      // the builder.
      playlist.items.addAll(items);
      return playlist;
    }
  }

  /**
   * Loads a playlist from, and writes it to, a file in app-private storage as JSON.
   */
  public static class PlaylistStore {

    public enum StoreState {
      IDLE,
      LOADING,
      LOADED,
      SAVING,
      SAVED,
      FAILED,
      CANCELLED
    }

    volatile StoreState state = StoreState.IDLE;
    /**
     * The file's modification time in milliseconds, once loaded.
     */
    long lastModified;
    /**
     * Null until load succeeds or the playlist constructor fills it; write and the Playlist
     * constructor need it set.
     */
    private JSONObject json;

    PlaylistStore() {
    }

    /**
     * A store holding the playlist, ready to write.
     */
    PlaylistStore(Playlist playlist) {
      // A null id, name, folder or owner leaves its key out, because org.json's put with a null
      // value removes the key. Loading then gives null again.
      try {
        json = new JSONObject();
        json.put("id", playlist.playlistId);
        json.put("name", playlist.playlistName);
        json.put("folder", playlist.folder);
        json.put("type", playlist.type.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("expanderState", playlist.expanderState.name());
        json.put("ownerClassName", playlist.ownerClassName);
        // The current index is saved, so a reload returns to the same track.
        json.put("currentIndex", playlist.currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          JSONObject track = new JSONObject();
          track.put("uri", item.uri);
          track.put("title", item.title);
          track.put("description", item.description);
          track.put("type", item.type.name());
          tracks.put(track);
        }
        json.put("items", tracks);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    boolean isBusy() {
      return state == StoreState.LOADING || state == StoreState.SAVING;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException, a file that is not a playlist
     * an IOException; a cancel while reading leaves the state CANCELLED.
     */
    void load(Context context, String filename) throws IOException {
      state = StoreState.LOADING;
      // The file lives in the app's private files directory, the same place openFileInput reads
      // from.
      File file = context.getFileStreamPath(filename);
      if (!file.exists()) {
        state = StoreState.FAILED;
        throw new FileNotFoundException(file.getPath());
      }
      // Taken before the read, so it dates the content that is read unless the file changes in
      // between.
      lastModified = file.lastModified();
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      try (InputStream in = context.openFileInput(filename)) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          content.write(buffer, 0, count);
        }
        // The whole file must be one JSON object encoded in UTF-8.
        json = new JSONObject(content.toString("UTF-8"));
      } catch (IOException | JSONException e) {
        state = StoreState.FAILED;
        // JSON errors are wrapped, so a caller handles one exception type. state is FAILED either
        // way.
        throw e instanceof IOException ? (IOException)e : new IOException(e);
      }
      // Only LOADING moves on to LOADED, so a state changed by another thread during the read,
      // such as CANCELLED, is kept.
      if (state == StoreState.LOADING) {
        state = StoreState.LOADED;
      }
    }

    void write(DataOutputStream out) throws IOException {
      // Writes the JSON as UTF-8 bytes with no length prefix or terminator. The stream stays open
      // for the caller to close.
      out.write(json.toString().getBytes("UTF-8"));
    }
  }
}
