/*
 * Keeps per-uri entries in a ConcurrentHashMap. Setters create a CacheItem on first write, so they
 * never fail for a new uri, while getters fall back to the shared empty item and never add an
 * entry. Only setState notifies statusListener. load and save use data streams with the same field
 * order, so a file written by save reads back through load. save writes a snapshot to a .tmp file
 * and then renames it over the real one.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by uri: each entry's state, progress, cached flag and file path. Each
 * change of state goes to the statusListener. A map file in app-private storage holds the count of
 * entries, then each entry's uri, state, cached flag, path and progress.
 */
public class AudioCacheMap {

  /**
   * Told whether a cached file was deleted.
   */
  interface DeleteCallback {
    void onDeleteResult(String filename, String path, boolean wasDeleted);
  }

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  volatile AudioCacheManager.StatusListener statusListener;
  volatile DeleteCallback deleteCallback;
  final Map<String, CacheItem> entries = new ConcurrentHashMap<String, CacheItem>();

  AudioCacheMap(DeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
  }

  /**
   * Returns the existing item, or stores and returns a blank one, so every setter has an item to
   * change.
   */
  private CacheItem entry(String uri) {
    CacheItem item = entries.get(uri);
    if (item == null) {
      item = new CacheItem();
      entries.put(uri, item);
    }
    return item;
  }

  boolean hasEntry(String uri) {
    return uri != null && entries.containsKey(uri);
  }

  /**
   * The entry, or the shared empty item for an unknown uri.
   */
  CacheItem getItem(String uri) {
    CacheItem item = uri != null ? entries.get(uri) : null;
    return item != null ? item : CacheItem.empty();
  }

  CacheItem.CacheState getStatus(String uri) {
    return getItem(uri).status;
  }

  void setState(String uri, CacheItem.CacheState state) {
    if (uri == null) {
      return;
    }
    entry(uri).status = state;
    // Read once into a local, so a listener cleared by another thread between the check and the
    // call cannot be dereferenced as null.
    AudioCacheManager.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(uri, state);
    }
  }

  void setProgress(String uri, int progress) {
    if (uri != null) {
      entry(uri).progress = progress;
    }
  }

  boolean isCached(String uri) {
    return getItem(uri).cached;
  }

  void setFlag(String uri, boolean cached) {
    if (uri != null) {
      entry(uri).cached = cached;
    }
  }

  /**
   * The path of the uri's file, or "" when it has none.
   */
  String getPath(String uri) {
    String path = getItem(uri).fileName;
    return path != null ? path : "";
  }

  void setPath(String uri, String path) {
    if (uri != null) {
      entry(uri).fileName = path;
    }
  }

  /**
   * The folder of the cached files, in the app's folder on shared storage.
   */
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
     "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
  }

  /**
   * A path in the cache folder for the uri: its last segment, after the uri's hash so that two
   * uris with the same file name do not meet.
   */
  String allocatePath(String uri) {
    // Keeps the text after the last slash and turns every character other than letters, digits,
    // dot, underscore and dash into an underscore. For a/b/my song.mp3 the name is my_song.mp3,
    // and the file name is the hex hash, an underscore and that name. A uri ending in a slash
    // leaves an empty name, and a null uri throws.
    String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
  }

  /**
   * Adds the other map's entries that this map does not have.
   */
  void merge(AudioCacheMap other) {
    // Entries already present win. Added entries are the other map's own CacheItem objects, so a
    // later change through either map shows in both.
    for (Map.Entry<String, CacheItem> otherEntry : other.entries.entrySet()) {
      if (!entries.containsKey(otherEntry.getKey())) {
        entries.put(otherEntry.getKey(), otherEntry.getValue());
      }
    }
  }

  /**
   * Reads a map file from app-private storage; a missing file throws FileNotFoundException.
   */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    try {
      AudioCacheMap map = new AudioCacheMap(null);
      // The leading count says how many records follow. A count of zero or less gives an empty
      // map, and a file cut short ends in an EOFException from the stream.
      for (int count = in.readInt(); count > 0; count--) {
        String uri = in.readUTF();
        CacheItem item = new CacheItem();
        // valueOf throws IllegalArgumentException for a state name the enum lacks. The catch below
        // turns it into an IOException, so callers handle one kind of failure.
        item.status = CacheItem.CacheState.valueOf(in.readUTF());
        item.cached = in.readBoolean();
        item.fileName = in.readUTF();
        item.progress = in.readInt();
        map.entries.put(uri, item);
      }
      return map;
    }
    catch (IllegalArgumentException e) {
      throw new IOException(e);
    }
    finally {
      in.close();
    }
  }

  /**
   * Writes the entries to a map file in app-private storage. It writes a temporary file first, so
   * a failed write leaves the old file whole; one save runs at a time.
   */
  void save(Context context, String filename) throws IOException {
    // The lock is on the class, so saves of any map to any file run one at a time.
    synchronized (AudioCacheMap.class) {
      // The entries are copied first, so the count written matches the records that follow even if
      // entries change during the save.
      Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(entries);
      File temporary = context.getFileStreamPath(filename + ".tmp");
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)));
      try {
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
          CacheItem item = entry.getValue();
          out.writeUTF(entry.getKey());
          out.writeUTF(item.status.name());
          out.writeBoolean(item.cached);
          // A null path is written as an empty string, which getPath also reports for a missing
          // path.
          out.writeUTF(item.fileName != null ? item.fileName : "");
          out.writeInt(item.progress);
        }
      }
      finally {
        out.close();
      }
      // The old file is replaced only after the temporary one is fully written and closed.
      if (!temporary.renameTo(context.getFileStreamPath(filename))) {
        throw new IOException("Unable to write " + filename);
      }
    }
  }
}
