/*
 * IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so other components can query progress
 * through getStatus and the is... helpers. Loading goes through Playlist.PlaylistStore, expansion
 * through Playlist.PlaylistBuilder fed from string-array resources, and saving writes a new store
 * to a private file. A successful load or expansion replaces the static currentPlaylist, which
 * later EXPAND and SAVE requests read. Cancel requests arrive in onStartCommand on the main thread
 * and flag the volatile cancelled, playlistStore and expander fields that the worker checks.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding, and saving.
 * <p/>
 */
public class Audio412174_PlaylistManager extends IntentService
{
  /**
   * Broadcast actions: Public API
   */
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Intent actions: Public API
   */
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /**
   * Intent extras
   */
  public static final String EXTRA_FILENAME = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.STATUS";

  /**
   * This is a compile-time constant, so the action strings above can call getActionPrefix during
   * static initialisation even though the constant is declared later. It also names the
   * SharedPreferences file shared by getStatus and setStatus.
   */
  private static final String PLAYLIST_MANAGER = "com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  /**
   * The store used by the most recent load or save.
   */
  private volatile Playlist.PlaylistStore playlistStore;

  /**
   * The builder used by the most recent expansion.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * True once the operation of this service has been cancelled.
   */
  private volatile boolean cancelled;

  /**
   * A max age of 0 accepts a file of any age. Without the extra, onHandleIntent defaults to one
   * day (DateUtils.DAY_IN_MILLIS).
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent lIntent = new Intent(ACTION_LOAD, null, context, Audio412174_PlaylistManager.class);
    lIntent.putExtra(EXTRA_FILENAME, filename);
    // The 0L here overrides onHandleIntent's one-day default, so the saved file is accepted
    // whatever its age.
    lIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return lIntent;
  }

  /**
   * Attempts to load or re-load a playlist.
   * <p>
   * If successful, returns the new {@link Playlist} and sets the status to FRESH. If an error occurs, sets the
   * status to NOT_FOUND, ERROR_LOADING, or (if the file is older than {@code maxAge} milliseconds)
   * {@link PlaylistStatus#STALE}, and returns null.
   *
   * @param filename The local file name of the saved playlist file.
   * @param maxAge   The maximum age of the playlist file in milliseconds, or zero or less if any age is acceptable.
   * @return The new {@link Playlist} if the load succeeded, or null if it failed.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge)
  {
    // A new store is created on each load and published through the volatile field, so
    // onStartCommand and onDestroy can mark this load cancelled.
    playlistStore = new Playlist.PlaylistStore();
    Playlist playlist = null;

    if (playlistStore != null)
    {
      try
      {
        // The time is taken before loading, so the file's age is measured against when the request
        // started.
        final long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isBusy() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED)
        {
          final long age = now - playlistStore.lastModified;
          // A negative age (file time later than now) counts as stale unless maxAge is 0 or less.
          // Example: with a one-day maxAge, a two-day-old file sets STALE and returns null.
          if (maxAge <= 0L || (age >= 0L && age <= maxAge))
          {
            playlist = new Playlist(playlistStore, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException lFNF)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return PLAYLIST_MANAGER + '.';
  }

  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This is the same private preferences file that setStatus writes, so any caller sees the
    // latest status committed by the service. With no stored value, the result is UNKNOWN.
    final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
      result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * The most recently loaded or expanded {@link Playlist}.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The field is static, so the playlist outlives any one service instance and is shared by all
   * requests in the process.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Creates an IntentService.  Invoked by the system when the service is first created.
   */
  public Audio412174_PlaylistManager()
  {
    super("Audio412174_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this manager, so broadcasts depend on onCreate having run first.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The store is not marked cancelled while the status is SAVING, so an in-progress write is
    // left to finish.
    if (status != PlaylistStatus.SAVING && playlistStore != null &&
            (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING || playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING))
      playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if (expander != null && (expander.state == Playlist.PlaylistBuilder.ExpanderState.EXPANDING || expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * On a cancel request, marks this service as cancelled, cancels any load, save or expansion in progress and
   * stops itself.
   *
   * @see android.app.Service#onStartCommand
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // This runs on the main thread before the intent is queued, so the flags reach work already
    // running on the worker thread. The intent is still passed on and later reaches
    // onHandleIntent, where it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistStore != null)
        playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles intents in a background thread.
   * <p/>
   * Recognizes the actions <code>ACTION_LOAD</code>, <code>ACTION_EXPAND</code>, <code>ACTION_SAVE</code> and
   * <code>ACTION_CANCEL</code>, with their parameters passed as the extras named by the <code>EXTRA_</code>
   * constants.
   *
   * @param intent An {@link Intent} with one of the above actions and the corresponding parameters.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, files older than one day are treated as stale.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          final Playlist newPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is judged after the load returns. The cancelled flag, a store still busy,
          // or a cancelled builder from an earlier expansion all report CANCELLED_LOADING.
          if (cancelled || (playlistStore != null && playlistStore.isBusy()) ||
                  (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist == null)
          {
            final Intent localIntent = new Intent();
            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status sent here is whatever loadPlaylist last set, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
          }
          else
          {
            if (newPlaylist != null)
            {
              final Intent localIntent = new Intent();
              localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before the broadcast, so receivers calling
              // getCurrentPlaylist get the new one.
              currentPlaylist = newPlaylist;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
              broadcastManager.sendBroadcast(localIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        Playlist expandedPlaylist = null;
        // Expansion works on currentPlaylist, so a load or an earlier expansion must have set it;
        // otherwise the request ends with ERROR_EXPANDING.
        final Playlist newPlaylist = currentPlaylist;

        if (newPlaylist != null)
        {
          final String playlistId = newPlaylist.playlistId;
          // These ids default to 0, which is not a valid resource id, so all four array extras are
          // needed for getStringArray below.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off. A null filename still reads the flag, and
          // savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, newPlaylist.playlistId);
          }
          else if (newPlaylist != null)
          {
            final Resources res = getResources();
            if (res != null)
            {
              // The builder is published through the volatile field so onStartCommand and
              // onDestroy can cancel it mid-expansion.
              expander = new Playlist.PlaylistBuilder(newPlaylist.playlistId, newPlaylist.playlistName);
              if (expander != null)
              {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descResId);
                final String[] trackTypes = res.getStringArray(typesResId);
                final Playlist.PlaylistBuilder builder = expander;
                // The existing playlist's fields are carried into the builder before tracks from
                // the resource arrays are added.
                builder.sourceName = newPlaylist.sourceName;
                builder.titles = newPlaylist.titles;
                builder.fileNames = newPlaylist.fileNames;
                builder.descriptions = newPlaylist.descriptions;
                expandedPlaylist = builder.expandTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the null result, so a cancelled expansion reports
          // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before currentPlaylist is replaced and
            // listeners are notified.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              final Intent localIntent = new Intent();
              localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
              broadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding)
            {
              // The save runs on the same worker thread after the EXPANDED broadcast, moving the
              // status on to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever currentPlaylist holds; a null playlist or missing filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        /* Handled in onStartCommand()
         */
      }
    }
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at the
    // end.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistStore(playlist);
      if (playlistStore == null)
        return;
      try
      {
        DataOutputStream out = null;
        playlistStore.state = Playlist.PlaylistStore.StoreState.SAVING;
        try
        {
          // openFileOutput in MODE_PRIVATE replaces any existing file of this name in the app's
          // private files directory.
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          playlistStore.write(out);
          playlistStore.state = Playlist.PlaylistStore.StoreState.SAVED;
        } catch (IOException e)
        {
          // The store is marked FAILED and the error rethrown; the outer catch logs it and falls
          // through to ERROR_SAVING.
          playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
          throw e;
        } finally
        {
          if (out != null)
          {
            // Flushing inside try/finally makes close run even when flush throws. An IOException
            // from either also reaches the outer catch.
            try
            {
              out.flush();
            } finally
            {
              out.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
        // Returning here keeps a successful save from reaching the error status and broadcast
        // below.
        return;
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString(PREFS_KEY_STATUS, newStatus.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows. Blocking is acceptable because this runs on the worker thread, except in
        // onStartCommand.
        ed.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent localIntent = new Intent();
    localIntent.setAction(ACTION_BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status field must already hold the outcome; each caller sets it just before calling.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(localIntent);
  }
}
