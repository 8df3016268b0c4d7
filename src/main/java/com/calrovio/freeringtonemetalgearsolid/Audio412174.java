/*
 * Shows a list of audio tracks and plays them through a bound audio service. A second bound cache
 * service tracks each track's download and playback state, and long-pressing a track offers
 * actions such as setting it as a ringtone, sharing it, downloading it or showing its info. The
 * playlist is either built straight from four parallel resource arrays, or, when it is expandable,
 * requested from Audio412174_PlaylistManager, whose local broadcasts then replace the shared
 * playlist field, hand it to the audio service and redraw the list. onStart binds both services
 * and registers three local receivers, and onStop undoes each of these steps. Setting a sound
 * passes through the write-settings and storage permission steps, and the request is kept in
 * pendingRequestType and pendingTrackIndex until a result arrives.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrovio.freeringtonemetalgearsolid.CacheItem.CacheState;
import com.calrovio.freeringtonemetalgearsolid.Playlist.RepeatMode;
import com.calrovio.freeringtonemetalgearsolid.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Acts as the adapter's item-click and context-menu listener. A tap plays the tapped position, and
 * a long press builds the per-track menu from the allow flags.
 */
public class Audio412174 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;

  /**
   * Shared by every instance of this screen. It is used only by isParentReachable.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  /**
   * Replaced in each onStart from PodcastPreferences; the STREAM default holds only until then.
   */
  private StreamType streamType = StreamType.STREAM;

  /**
   * Created once and reused by setRepeatMode, so a quick series of repeat-mode changes updates one
   * toast's text instead of queuing several toasts.
   */
  private Toast toast = null;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  private TextView titleView;

  private TextView currentTimeView;

  private SeekBar seekBar;

  private int toolbarColor;

  /**
   * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as a bind is
   * requested, so onStart does not bind a second time while a connection is still pending. onStop
   * clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean audioCacheBound;
  /**
   * Stays null until the audio connection delivers the service, and onDestroy sets it back to
   * null. Every use checks it first, because callbacks can arrive before binding completes.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection. The download, cancel and delete actions fall back to starting
   * AudioCacheService with an intent while this is null.
   */
  private AudioCacheService audioCacheService;

  /**
   * Every receiver goes through this manager, so only broadcasts sent inside this process reach
   * them.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private int startSeekValue = 0xDFFFFFFF;
  private int lastSeekValue  = 0xDFFFFFFF;

  // context menu options
  private boolean ringtoneAllowed = true;
  /**
   * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
   * checks them again before acting. All of them start as true.
   */
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  /**
   * Kept so that an error message shown in the title view can be saved in onSaveInstanceState and
   * shown again after recreation.
   */
  private String statusText;
  private boolean titleBlinkOn = false;
  /**
   * Built on the thread that constructs the activity, which is the main thread. The lookup
   * callbacks post their dialog work through it so that the work runs on the UI thread.
   */
  private final Handler uiHandler = new Handler();

  // track info dialog
  private View trackInfoView;
  /**
   * The trackInfo fields hold the info dialog's contents. onPrepareDialog fills the view from
   * them, and they survive recreation through the state bundle.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A non-null value marks a pending track-info lookup. It is saved in the bundle, and when
   * DIALOG_TRACK_PROGRESS is prepared the lookup starts from it.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * isNewStatus compares a live item's URL against this value. A URL equal to it gets empty
   * metadata and no page download.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is meant to be visible. The OK and cancel listeners clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  /**
   * Holds -1 until onCreate reads the display rotation. onPause compares the current rotation with
   * it.
   */
  private int initialRotation = -1;

  /**
   * playlistExpandable selects the playlist-manager path. It also makes onRestart refresh the list
   * and onStop save the playlist file.
   */
  private boolean playlistExpandable;
  private LoadPlaylistTask loadTask;
  private boolean autoPlayOnConnect;
  /**
   * This is the track index from the launch intent, and -1 means none. It is used once, either
   * when the service connects or when refreshPlaylistView runs with a service present.
   */
  private int autoPlayTrack = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs when the screen is being recreated
   * for a configuration change. While it is set, onDestroy and onUserLeaveHint leave playback
   * running. onPause clears it.
   */
  private boolean retainingConfig;
  /**
   * Records a spinner request made while the refresh menu item does not exist yet, so that
   * onCreateOptionsMenu can start the spinner later.
   */
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  int activityIndex = -1;
  /**
   * These hold request types 1 to 3 and the track index while a permission step is in progress. -1
   * means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Holds at most one sync task per start. Only onStop cancels it and sets it back to null.
   */
  private CacheSyncTask cacheSyncTask;

  // Intent fields
  static final String INTENT_TRACK_INDEX = "AutoPlayTrack";

  // Dialog Ids
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * These are managed dialog ids. showDialog creates a dialog once through onCreateDialog and
   * prepares it on every show; removeDialog discards it so that it is built fresh next time.
   */
  static final int DIALOG_TRACK_PROGRESS = 3;

  // State Bundle fields
  private static final String STATE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * These keys store the track-info and toolbar state in the instance bundle, and onCreate reads
   * them back under the same keys.
   */
  private static final String STATE_LAST_BAD_HTML         = "LastBad7Html";
  private static final String STATE_CURRENT_TASK          = "GettingTrackInfo";
  private static final String STATE_INFO_TITLE            = "TrackInfoTitle";
  private static final String STATE_INFO_ALBUM            = "TrackInfoAlbum";
  private static final String STATE_INFO_ARTIST           = "TrackInfoArtist";
  private static final String STATE_INFO_YEAR             = "TrackInfoYear";
  private static final String STATE_INFO_SHOUTCAST        = "TrackInfoShoutcast";
  private static final String STATE_INFO_DESCRIPTION      = "TrackInfoDescription";
  private static final String STATE_INFO_SCROLL_Y         = "TrackInfoScrollY";
  private static final String STATE_NEED_REFRESH_ACTION  = "NeedRefreshAction";
  private static final String STATE_REFRESH_SPINNING      = "StartProgressWhenActionReady";
  private static final String STATE_PLAYLIST_EXPANDABLE   = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT           = "StatusText";

  // Shared Preference fields
  private static final String PREF_REPEAT_MODE            = "REPEAT_MODE";

  /**
   * This is replaced when the playlist manager reports a loaded or expanded playlist. It is also
   * replaced when the service already holds a matching playlist, and from then on the screen and
   * the service share that one instance.
   */
  private Playlist playlist;

  private Runnable progressUpdater = new Runnable() {

    public void run() {
      if (audioService != null && seekBar != null) {
        // A position of -1 means the service has no position to report. The label then shows 0:00
        // instead of a formatted time.
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          // The time label is looked up lazily and kept, since this can run before the view has
          // been found elsewhere.
          if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
        }
        else {
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }
        // The runnable re-posts itself once a second while the service is playing, and it ends on
        // its own once playback stops. Because onStop sets seekBar to null, the guard at the top
        // ends the loop after the screen stops.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {

    /**
     * onStart registers this receiver for the ringtone service's RINGTONE_SET and ERROR actions,
     * and onStop unregisters it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private String buildNowPlayingText(AudioItem audioItem) {

    // With no item, the result is the listening_to string formatted with an empty value.
    if (audioItem == null) {
      return getString(R.string.listening_to, "");
    }

    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      // When a title is present, up to three details follow it in parentheses, each separated by a
      // comma. For example, a title "Intro" with album "OST", no artist and year "1998" gives
      // "Intro (OST, 1998)". A title alone gives "Intro".
      if (title != null && title.length() > 0) {
        nowPlayingText = title;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          nowPlayingText += " (";
          if (hasAlbum) {
            nowPlayingText += album;
            if (hasArtist) {
              nowPlayingText += ", " + artist;
              if (hasYear) {
                nowPlayingText += ", " + year;
              }
            }
            else if (hasYear) {
              nowPlayingText += ", " + year;
            }
          }
          else if (hasArtist) {
            nowPlayingText += artist;
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          }
          else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        // A web link is added after the details, separated by one space. This happens only on the
        // titled path.
        if (audioItem.hasWebLink()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.uri;
        }
      }
      else {
        // An untitled item falls back to its URI alone, without the web-link check. If both the
        // title and the URI are empty, the formatted text is empty.
        String itemUrl = audioItem.uri;
        if (itemUrl != null && itemUrl.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Every broadcast is ignored unless the service holds a playlist that isSameAs this screen's
     * playlist. This keeps playback started from another screen from moving this seek bar or
     * overwriting this title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playlistHasTrack = isCurrentPlaylistPlaying();
      if (!playlistHasTrack) {
        return;
      }

      if ("com.calrovio.freeringtonemetalgearsolid.broadcast.STATE_CHANGED".equals(action)) {

        String state = intent.getStringExtra("com.calrovio.freeringtonemetalgearsolid.extra.STATE");
        int playerType = intent.getIntExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYER_TYPE", 0);

        // A state change redraws the whole list so each row can show its new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // When the duration extra is missing, the seek bar keeps its current maximum. The
          // progress and the time label then both follow the reported position, which defaults to
          // 0.
          seekBar.setMax(intent.getIntExtra("com.calrovio.freeringtonemetalgearsolid.extra.DURATION", seekBar.getMax()));
          int seekPosition = intent.getIntExtra("com.calrovio.freeringtonemetalgearsolid.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
          }
        }
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.broadcast.ERROR".equals(action)) {
        // Error messages replace the title text through setStatusText, so they are also saved
        // across recreation.
        String errorMessage = intent.getStringExtra("com.calrovio.freeringtonemetalgearsolid.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  private ServiceConnection audioConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Both connections cast the binder to AudioCacheBinder. Its serviceReference yields the
      // service object, which is then cast to the type each connection expects.
      AudioCacheBinder binder = (AudioCacheBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist existingPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist that isSameAs ours, the service's
        // instance is adopted and the adapter is switched to it, so the current index and playback
        // state come from the service. If the service holds a different non-empty playlist, it is
        // left alone here. If it holds no playlist or an empty one, ours is handed over.
        if (existingPlaylist != null && existingPlaylist.getCount() != 0) {
          if (playlist.isSameAs(existingPlaylist)) {
            playlist = existingPlaylist;

            audioService.playerType = 1;
            audioService.setAutoAdvance(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(existingPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoAdvance(false);
        }

        // An explicit track from the launch intent takes priority over autoPlayOnConnect. Both are
        // cleared afterwards so that a reconnect does not start the track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnConnect = false;
        }
        else if (autoPlayOnConnect) {
          playTrack(0);
          autoPlayOnConnect = false;
        }
      }
    }

    // Called when the connection with the service is disconnected
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared here. audioService keeps referring to the last instance
      // until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    public void onServiceConnected(ComponentName className, IBinder service) {
      // If the service already has a map under a different, non-empty file name, that map is
      // registered and saved under its own name before the switch, and merge is false. A map with
      // an empty name switches with merge left true. When there is no map yet, the file is
      // selected without merging. When the target is already current, nothing changes.
      AudioCacheBinder binder = (AudioCacheBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      audioCacheBound = true;

      AudioCacheService cacheService = audioCacheService;
      final String targetFilename = "audio_cache.dat";
      boolean merge = true;
      if (targetFilename != null && targetFilename.length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!targetFilename.equals(cacheService.currentFileName)) {
            if (cacheService.currentFileName != null && cacheService.currentFileName.length() > 0) {
              AudioCacheService.registerMap(cacheService.currentFileName, cacheService.cacheMap);
              cacheService.saveFile(cacheService.currentFileName);
              merge = false;
            }
            cacheService.selectCache(targetFilename, merge);
          }
        }
        else {
          cacheService.selectCache(targetFilename, false);
        }
      }

      final String mergeFile = "Audio412174_cache.dat";

      // merge this activity's own cache file into the shared one
      if (mergeFile.length() > 0) {
        // This screen's own cache file is folded into the shared one by AudioCacheLoader with
        // MERGE_AND_DELETE. That happens only when the file is not marked as not found and is not
        // already the current file.
        if (!AudioCacheService.isNotFound(cacheService, mergeFile)) {
          if (!mergeFile.equals(cacheService.currentFileName)) {
            Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
            loadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.FILENAME", mergeFile);
            loadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.MERGE_AND_DELETE", true);
            cacheService.startService(loadIntent);
          }
        }
      }
      // A sync needs both the playlist and the bound cache service. Whichever of this callback or
      // refreshPlaylistView comes second is the one that actually starts the task.
      startCacheSync();
    }

    // Called when the connection with the service is disconnected
    public void onServiceDisconnected(ComponentName className) {
      // loadTask is cleared together with the bound flag, and the next onStart binds the cache
      // service again.
      audioCacheBound = false;
      loadTask = null;
    }
  };

  // toggles the visibility of the current time text
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

    // Each tick applies the current flag and then flips it. The first tick therefore hides the
    // time label, the next one shows it, and so on, for as long as the label exists.
    public void run() {

      if (currentTimeView != null) {
        if (titleBlinkOn)
              currentTimeView.setVisibility(View.VISIBLE);
        else
              currentTimeView.setVisibility(View.INVISIBLE);

        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * The steps run in this order: toolbar and list setup, finding the activity's index, restoring
   * saved state, reading the launch intent, getting the playlist, volume stream, ad, and recording
   * the rotation. The playlist step depends on the flags restored just before it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio412174_activity_title);

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Find this activity's position in the list of app activities
    if (activityIndex == -1) {
      // The activity's index is its position in activity_000_classes, found by comparing the full
      // class name with the package name plus "." plus each entry. For example, entry i
      // "Audio412174" matches when the class name is that prefix followed by "Audio412174". If no
      // entry matches, the index stays -1.
      Resources resources = getResources();
      String classNames[] = resources.getStringArray(R.array.activity_000_classes);
      activityIndex = -1;
      String activityClassName = getClass().getName();
      String appPrefix = getPackageName() + ".";
      for (int i = 0, len = classNames.length; i < len; i++) {
        String className = classNames[i];
        String fullClassName = appPrefix + className;
        if (activityClassName.equals(fullClassName)) {
          activityIndex = i;
          break;
        }
      }
    }

    boolean ignoreStartupPlaylist = false;
    if (savedInstanceState != null) {

      // When an open info dialog or a pending lookup is being restored, ignoreStartupPlaylist is
      // set, and an expandable playlist is then loaded with a maximum age of 0.
      boolean isShowingTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
      if (isShowingTrackInfo) {
        showingTrackInfo = true;
        ignoreStartupPlaylist = true;
      }
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      pendingItem = savedInstanceState.getParcelable(STATE_CURRENT_TASK);
      if (pendingItem != null) {
        ignoreStartupPlaylist = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);

      refreshSpinning = savedInstanceState.getBoolean(STATE_REFRESH_SPINNING);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);

      // A saved error message is put back into the title view right away.
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setStatusText(statusText);
      }
    }

    // The launch request is used once; a recreated screen has already used it.
    Intent launchIntent = getIntent();
    // The intent is read only on a fresh start. A recreated screen has already used its launch
    // track.
    if (launchIntent != null && savedInstanceState == null) {
      autoPlayTrack = launchIntent.getIntExtra(INTENT_TRACK_INDEX, -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayOnConnect = false;

    // If the manager is neither loading nor expanding, an expandable playlist is requested from
    // it, and a fixed playlist is built here from the four parallel resource arrays. If the
    // manager is already busy, for example after recreation, its result arrives through the
    // receiver that onStart registers.
    if (!Audio412174_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;

        // The maximum age is one day. A value of 0 is passed instead when track-info state is being
        // restored.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || ignoreStartupPlaylist) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      }
      else {
        // This id string is the same one expandPlaylist uses. The fixed playlist has expansion
        // disabled and takes its shuffle and repeat modes from the saved preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio412174/playlist_849429_731979_412174";
        builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.DISABLED;
        Resources resources = getResources();
        String filePaths[] = resources.getStringArray(R.array.Audio412174_track_files);
        String trackTitles[] = resources.getStringArray(R.array.Audio412174_track_titles);
        String descriptions[] = resources.getStringArray(R.array.Audio412174_track_descriptions);
        String trackTypes[] = resources.getStringArray(R.array.Audio412174_track_types);
        builder.expandTracks(filePaths, trackTitles, descriptions, trackTypes);
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        // This attaches the adapter, restores the scroll position and may start the cache sync. It
        // does not auto-play, because the service is not bound yet at this point.
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start the flags are computed here. After recreation they already came from the
      // bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      // If an expansion is still running after recreation, the spinner is requested again. It
      // actually spins once the menu item exists.
      if (Audio412174_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // This makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adContainer);

    // remember the rotation so a rotation change doesn't stop playback in onPause
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation at creation is the reference onPause uses. A rotated screen is a new instance
    // with a new reference.
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  private boolean isNewStatus(String detailUrl) {
    // A null URL gives false, so a live item without a URL gets empty metadata. A URL equal to
    // lastBadHtml also gives false.
    return (detailUrl != null && !detailUrl.equals(lastBadHtml));
  }

  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // The pending fields are cleared at once, on the calling thread, while the dialog changes are
    // posted to the UI thread.
    currentTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {

        public void run() {
          String newLine = System.getProperty("line.separator");
          removeDialog(DIALOG_TRACK_PROGRESS);
          // The metadata is compared by reference with StreamMetadata.empty(). A song title is
          // added after a blank line; for example, title "Radio" and song "Track A" give "Radio",
          // an empty line, then "Track A".
          if (metadata != null && metadata != StreamMetadata.empty()) {
            String shoutcast = "";
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // The stream block has five lines: online or offline status (status 0 means offline),
            // current and unique listeners, peak listeners, max listeners, and bitrate. There is
            // no line break after the bitrate.
            shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
             : R.string.metadata_status_offline) + newLine;
            shoutcast += getString(R.string.metadata_current_listeners,
             metadata.currentListeners, metadata.uniqueListeners)
             + newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
            shoutcast += getString(R.string.metadata_bitrate , metadata.bitrate);
            trackInfoShoutcast = shoutcast;
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
          // The description comes from the item, and the scroll position starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          String targetUrl = item.uri;
          isNewStatus(targetUrl);
        }
      });
    }
  }

  /**
   * Managed dialogs are created here once per id and reused until removeDialog is called. The info
   * view is kept in trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState can
   * read its scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not
          // restored after a later recreation.
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
        case DIALOG_TRACK_PROGRESS:
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            // Cancelling interrupts the running lookup and clears the pending item. It then
            // removes the dialog so that the next lookup gets a freshly built one. If no task is
            // running, the cancel changes no state.
            public void onCancel(DialogInterface dialog) {
              if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
                pendingItem = null;
                removeDialog(DIALOG_TRACK_PROGRESS);
              }
            }
          });
          dialog = progressDialog;
          break;
          default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
  }

  /**
   * Runs before every show. For the info dialog, it fills each section from the trackInfo fields.
   * For the progress dialog, it starts the lookup, so a lookup restored after recreation begins
   * again here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each of the artist, album, year, stream and description sections is shown with its
        // heading and divider only when its text is non-empty. Otherwise all three views are set
        // to GONE. An empty title shows the track_has_no_title string instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            }
            else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved scroll offset is applied in a posted runnable, after this prepare
                // call, once the new description text is in place.
                scrollView.post(new Runnable() {

                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
        case DIALOG_TRACK_PROGRESS:
          // Live items go to DetailPageLoader with their URL only when isNewStatus approves it,
          // and otherwise get empty metadata at once. Asset items are read by AssetInfoTask from
          // an opened asset descriptor. All other items go to RemoteInfoTask with their URL.
          final AudioItem localItem = pendingItem;
          if (localItem != null) {
            if (localItem.type.isLive()) {
              if (isNewStatus(localItem.uri)) {
                pendingItem = localItem;
                DetailPageLoader pageLoader =
                 new DetailPageLoader(new TrackInfoListener() {

                  public void onTrackInfoResult(StreamMetadata metadata) {
                    showTrackInfo(localItem, metadata);
                  }
                });
                currentTask = pageLoader;
                pageLoader.execute(new String[]{localItem.uri});
              }
              else {
                showTrackInfo(localItem, StreamMetadata.empty());
              }
            }
            else {
              pendingItem = localItem;
              TrackInfoListener listener = new TrackInfoListener() {

                public void onTrackInfoResult(StreamMetadata metadata) {
                  showTrackInfo(localItem, metadata);
                }
              };

              if (localItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                currentTask = assetTask;
                try {
                  String fileName = localItem.uri;
                  // A lookup restarted after recreation comes before the playlist has loaded.
                  String folder = playlist != null ? playlist.folder : null;
                  // A non-empty folder is added before the asset name; for example, folder
                  // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                  if (folder != null && !"".equals(folder)) {
                    fileName = folder + "/" + fileName;
                  }
                  AssetFileDescriptor assetFD = getAssets().openFd(fileName);
                  assetTask.execute(new AssetFileDescriptor[]{assetFD});
                } catch (IOException e) {
                  // If the asset cannot be opened, the lookup is abandoned. The progress dialog is
                  // removed and an unable-to-retrieve toast is shown on the UI thread.
                  e.printStackTrace();
                  currentTask = null;
                  pendingItem = null;

                  if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                      public void run() {
                        removeDialog(DIALOG_TRACK_PROGRESS);
                        Toast.makeText(Audio412174.this, R.string.metadata_unable_to_retrieve, Toast.LENGTH_LONG).show();
                      }
                    });
                  }
                }
              }
              else {
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{localItem.uri});
              }
            }
          }
          else {
            // With nothing pending, the progress dialog is removed in a posted runnable, which
            // runs after this prepare call returns.
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {

                public void run() {
                  removeDialog(DIALOG_TRACK_PROGRESS);
                }
              });
            }
          }
          break;
    }
  }

  /**
   * The share entry is always shown as an action. The refresh entry is kept only for expandable
   * playlists. A spinner requested earlier starts here once the refresh item exists, and otherwise
   * refreshMenuItem is cleared so the spinner calls do nothing.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // set up menu entries
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    return;
  }

  /**
   * The manager gets a playlist carrying this screen's id, type, modes and owner but no expanded
   * tracks, along with the resource ids of the four track arrays to expand. Its PLAYLIST_EXPANDED
   * or ERROR broadcast, handled in PlaylistManagerReceiver, stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent initialIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.action.EXPAND",
     null, getApplicationContext(), Audio412174_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio412174/playlist_849429_731979_412174";
    builder.type = Playlist.PlaylistType.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio412174_PlaylistManager.setCurrentPlaylist(builder.build());
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.FILES_RES_ID", R.array.Audio412174_track_files);
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412174_track_titles);
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412174_track_descriptions);
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio412174_track_types);
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.FILENAME", "Audio412174_playlist.json");
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(initialIntent);
    startRefreshSpinner();
  }

  /**
   * The refresh item's expanded action view serves as the busy indicator.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    // spin later, once the menu item exists
    refreshSpinning = (refreshMenuItem == null);
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The flag is cleared so that a menu recreated later does not start spinning again. onStop
    // also calls this method.
    refreshSpinning = false;
  }

  // The cache states are brought in line once per start, when both the playlist and the cache
  // service are there. onStop cancels the task.
  private void startCacheSync() {
    // Because cacheSyncTask is set back to null only in onStop, at most one sync runs per start,
    // however many times the playlist is refreshed. The task reads this activity's fields from its
    // background thread through the activity field.
    if (cacheSyncTask == null && playlist != null && audioCacheBound) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  private void refreshPlaylistView() {

    if (recyclerView == null) {
      return;
    }

    // The adapter is created the first time. After that, only its playlist is swapped, so the list
    // keeps its adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    if (sharedPrefs != null) {
      // The scroll position saved by saveListIndex is restored, and it defaults to the top (0).
      int listIndex = sharedPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    startCacheSync();

    // Trigger playlist play if selected
    if (playlist == null || audioService == null) {
      return;
    }

    // An auto-play request starts only if the service is stopped, or is paused on a different
    // playlist, so a paused track from this same list is not restarted. For example, with
    // autoPlayTrack 3 and the service playing another list, nothing plays and the request is
    // dropped.
    if (autoPlayTrack >= 0) {
      boolean compatibleList = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !compatibleList)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (autoPlayOnConnect) {
      boolean compatibleList = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !compatibleList)) {
        playTrack(0);
      }
    }
    else {
      return;
    }
    // autoPlayTrack is always cleared once it has been handled. autoPlayOnConnect is cleared only
    // when it was the request being handled; with no request at all, the method returns before
    // reaching this line.
    autoPlayOnConnect = false;
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * onStart registers this receiver for the playlist manager's five broadcasts, and onStop
     * unregisters it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // This is checked against the old playlist, before it is replaced. It is true when the
        // service holds no playlist or holds one that isSameAs this screen's playlist.
        boolean autoPlayIfConnected = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio412174_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The manager's playlist replaces ours and takes the repeat and shuffle modes from
          // preferences. It is then synced with the service, the list is redrawn, and the playlist
          // is saved to the file again.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylistFile();
          if (autoPlayIfConnected) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist was found, so the tracks are expanded from the resource arrays.
        expandPlaylist();
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean autoPlayIfConnected = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        // This runs the same steps as a load but without saving, because expandPlaylist already
        // asked the manager to save after expanding. The spinner stops whether or not a playlist
        // arrived.
        Playlist newPlaylist = Audio412174_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (autoPlayIfConnected) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        stopRefreshSpinner();
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is the name of a PlaylistStatus constant, and valueOf throws
        // IllegalArgumentException for any other string. Only an expansion error stops the
        // spinner.
        String statusText = intent.getStringExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
              default:
                break;
          }
        }
      }
    }
  }

  // Carries the service's current track over to a reloaded playlist and hands the playlist to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // A playlist counts as unchanged when it is the very instance the service holds, or when all
    // ten compared fields are equal. A changed playlist is given to the service only if the
    // service's playlist isSameAs it, and it first takes the service's current track.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist current = playlist;
        boolean unchanged;
        if (current == servicePlaylist) {
          unchanged = true;
        }
        else if (current != null) {
          unchanged = Objects.equals(servicePlaylist.type, current.type)
           && Objects.equals(servicePlaylist.playlistId, current.playlistId)
           && Objects.equals(servicePlaylist.playlistName, current.playlistName)
           && Objects.equals(servicePlaylist.folder, current.folder)
           && Objects.equals(servicePlaylist.shuffleMode, current.shuffleMode)
           && Objects.equals(servicePlaylist.expanderState, current.expanderState)
           && Objects.equals(servicePlaylist.repeatMode, current.repeatMode)
           && Objects.equals(servicePlaylist.status, current.status)
           && Objects.equals(servicePlaylist.items, current.items)
           && Objects.equals(servicePlaylist.ownerClassName, current.ownerClassName);
        }
        else {
          unchanged = false;
        }
        if (!unchanged) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's current index is kept when it points at the item the service is actually
          // playing. Otherwise the playing item is searched for in the new items, first with
          // equals and then by URI ignoring case. For example, a current URI "Song.mp3" matches an
          // item at index 2 with "song.mp3".
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;
            if (currentItem != null && newPlaylist.items != null) {
              int size = newPlaylist.items.size();
              for (int i = 0; i < size; i++) {
                if (currentItem.equals(newPlaylist.items.get(i))) {
                  index = i;
                  break;
                }
              }
              if (index == -1) {
                String currentUri = currentItem.uri;
                if (currentUri != null) {
                  for (int i = 0; i < size; i++) {
                    if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }
          // If no match is found, the index stays -1. isValidIndex then rejects it, and the new
          // playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service held a playlist, so rows show the
        // service's state. The hand-over below also happens when the service held none.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    // The repeat mode is stored by name in a preferences file shared under one fixed name, with
    // OFF as the default. A stored name that is not a RepeatMode constant makes valueOf throw
    // IllegalArgumentException.
    SharedPreferences prefs = getSharedPreferences("com.calrovio.freeringtonemetalgearsolid.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
    }
    // The playlist and the service are consulted only when the preferences yielded no mode at all.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  private void setRepeatMode(RepeatMode mode, final String message) {
    // The mode is applied to the service and to the playlist, then saved with commit. commit
    // writes synchronously, so the next getRepeatMode call reads the new value.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.calrovio.freeringtonemetalgearsolid.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    // A null or empty message changes the mode without a toast. The menu entries call this with
    // null, and the repeat indicator passes a message.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons go to the same listener, which switches on the button id. The cancel listener
    // handles dismissal by the back key or by touching outside the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
    .setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  private void requestSetAsSound(final int requestType, int trackIndex) {

    // The pending fields are stored first, because the rationale dialog and
    // onRequestPermissionsResult read them later.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
     Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // If storage permission is missing, either a rationale dialog is shown or the permission is
    // requested at once, using the request type as the request code. The method then returns with
    // the pending fields still set, for onRequestPermissionsResult to use.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE :
                // The positive button requests the permission with the current pendingRequestType,
                // which is the type stored at the top of this method.
                ActivityCompat.requestPermissions(Audio412174.this,
                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                 pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE :
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;

              default :
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request),
         listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
         requestType);
      }
      return;
    }
    else {
      // request types 1-3 map to the ringtone, notification and alarm sound types
      switch (requestType) {
        // A request type other than 1 to 3 sets nothing. In every case the pending fields are
        // cleared below.
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  private void loadPlaylist(long maxAge) {
    // The manager gets the file name and the maximum age and replies through the broadcasts
    // handled in PlaylistManagerReceiver. A load with no usable result leads to
    // PLAYLIST_NOT_LOADED and then to expandPlaylist.
    Intent initialIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.action.LOAD",
     null, this, Audio412174_PlaylistManager.class);
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.FILENAME", "Audio412174_playlist.json");
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(initialIntent);
  }

  /**
   * Runs each time the menu is shown, so the checked repeat entry follows changes made through the
   * indicator button as well.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        RepeatMode mode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = repeatModeMenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent = null;
    int pressedId = item.getItemId();
    switch (pressedId) {
      // When the service has an active track, its now-playing text is used unless it is empty or
      // equals the no_track string, and the item's web link is added after a space. Otherwise the
      // playlist's current item is described. When the text is still empty, the activity's name is
      // used.
      case R.id.share:
        {
          String shareMessage = "";
          if (audioService != null && audioService.hasActiveTrack()) {
            String displayText = audioService.getNowPlayingText();
            if (displayText != null && displayText.length() > 0 && !displayText.equals(getString(R.string.no_track))) {
              shareMessage = getString(R.string.listening_to, displayText);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasWebLink()) {
              if (shareMessage.length() > 0) {
                shareMessage += " ";
              }
              shareMessage += audioItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareMessage = buildNowPlayingText(playlist.getCurrentItem());
          }
          if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
          }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
          startActivity(intent);
          handled = true;
        }
        break;
      // The scroll position is saved before a new expansion replaces the list, so
      // refreshPlaylistView can scroll back to it.
      case R.id.refresh:
        saveListIndex();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        {
          ShuffleMode mode = ShuffleMode.SHUFFLE;
        }
        break;
      case R.id.shuffle_mode_off:
        {
          ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        }
        break;
      case R.id.repeat_mode_all:
        // The repeat entries act only when a playlist exists, and they change the mode without a
        // toast. Otherwise the item is left for the superclass.
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.stop:
        {
          // Stopping goes through the service's own stop action, started as a service command, not
          // through a direct call.
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null,
             this, audioService.getClass()));
          }
          handled = true;
        }
        break;
    }

    // Any item not handled above, including both shuffle entries, is passed to the superclass.
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this screen's playlist to the service and starts it at the playlist's current
    // index, or at 0 when there is no playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.TRACK_INDEX",
         playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYER_TYPE", 1);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // While the service holds this playlist, previous and next are sent to the service.
      // Otherwise only the local selection moves and the list is redrawn, without starting
      // playback.
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.movePrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.moveNext(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      }
      else {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    }
    else if (id == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
      // each step shows its own toast.
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // In these menus the item id is the track index and the group id is the action, as added in
    // onCreateItemContextMenu. An id of -1 carries no track, so it goes to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();

    // group 6: show track info
    if (groupId == 6) {
      // Show-info only records the pending item and opens the progress dialog. onPrepareDialog
      // starts the lookup from there.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLive();
          pendingItem = audioItem;
          showDialog(DIALOG_TRACK_PROGRESS);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1:
        // Setting a ringtone, notification or alarm sound first needs permission to write system
        // settings. If that is missing, the system settings screen is offered, and the request
        // resumes in onActivityResult with code 50.
        if (ringtoneAllowed) {
          if (canWriteSystemSettings()) {
            requestSetAsSound(1, itemId);
          }
          else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        return true;
      case 2:
        if (notificationAllowed) {
          if (canWriteSystemSettings()) {
            requestSetAsSound(2, itemId);
          }
          else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        return true;
      case 3:
        if (alarmAllowed) {
          if (canWriteSystemSettings()) {
            requestSetAsSound(3, itemId);
          }
          else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        return true;
      case 4:
        // The share text comes from buildNowPlayingText for the long-pressed item, not the playing
        // one. A missing item or playlist shows an error toast instead.
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String shareMessage = buildNowPlayingText(audioItem);
              if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case 11:
        // download and play
        if (playlist != null) {
          // Only downloadable items that are not live streams are handled. The play command is
          // wrapped in a PendingIntent for the cache service to fire once the download is ready,
          // and the playlist load command is wrapped in a PendingIntent nested inside it.
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // Each PendingIntent gets a fresh request code. Intents that differ only in their
            // extras count as equal when matching PendingIntents, so without distinct codes one
            // track's index and title could replace another's.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.audio.action.PLAY",
             null, this, AudioService.class);
            playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYER_TYPE", 1);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYLIST_ID", currentPlaylist.playlistId);
            }
            playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYLIST_MANAGER_PREFIX",
             Audio412174_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.TITLE", title);
            }
            Intent loadIntent = Audio412174_PlaylistManager.createLoadIntent(this, "Audio412174_playlist.json");
            playIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYLIST_LOAD_INTENT",
             PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound, the download is requested directly. Otherwise the same
            // request is sent to AudioCacheService as a DOWNLOAD command carrying the play
            // PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.AudioCache.action.DOWNLOAD",
               null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case 12:
        // download only
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // This is the download-only path, so no play intent is attached and AUTOPLAY is false.
            if (audioCacheService != null) {
              audioCacheService.requestDownload(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.AudioCache.action.DOWNLOAD",
             null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      case 13:
        // cancel a queued or running download
        if (playlist != null && audioCacheService != null) {
          // A cancel is sent to FileDownloader only when the item is queued or downloading. It
          // carries the URI, the current time and the current cache file name.
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            AudioCacheService cacheService = audioCacheService;
            String itemUri = audioItem.uri;
            if (cacheService.cacheMap != null && itemUri != null && itemUri.length() > 0) {
              CacheState state = cacheService.cacheMap.getStatus(itemUri);
              if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.FileDownloader.action.CANCEL",
                 null, cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.FROM_URI", itemUri);
                cancelIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.AUDIO_CACHE_FILENAME",
                 cacheService.currentFileName);
                cacheService.startService(cancelIntent);
              }
            }
          }
        }
        return true;
      case 14:
      case 15:
        // Groups 14 and 15 both play the long-pressed track.
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when the service holds this playlist and the long-pressed track
        // is its current one, so they never affect playback from another list.
        if (audioService != null && playlist != null
         && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 1;
          audioService.setAutoAdvance(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
         && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 1;
          audioService.setAutoAdvance(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      case 18:
        // Resetting the current track also stops and resets the service. Any other track only has
        // its saved progress set to 0, and this needs the cache service. The list is redrawn only
        // when something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            audioService.stopAndReset();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getEntry(itemId), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getEntry(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        // delete cached file
        if (playlist != null) {
          // With the cache service bound, the cached file is deleted directly. Otherwise a DELETE
          // command with the URI is sent to AudioCacheService.
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.AudioCache.action.DELETE",
             null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * This is called when the screen is being recreated for a configuration change, before
   * onDestroy, so the flag keeps playback running through that recreation.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The ad is loaded again into the same container as in onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adContainer = findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adContainer);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only when there is one, so a restore reads null when no lookup was
    // pending.
    if (pendingItem != null) {
      outState.putParcelable(STATE_CURRENT_TASK, pendingItem);
    }
    outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
    // The dialog's scroll position is read from the live view only while it is showing. Otherwise
    // no scroll key is written, and a restore reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
    // expansion; a SAVED one triggers a load with a maximum age of one day.
    if (playlistExpandable) {
      // Ads are reset, then an expanded playlist is expanded again, and a saved one is loaded
      // subject to a one-day maximum age.
      AdManager.resetAds();
      PlaylistStatus status = Audio412174_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The stream type preference is read again on every start, so a change made elsewhere takes
    // effect when the user returns.
    streamType = PodcastPreferences.getStreamType(this);

    // The audio service is bound with a START intent that names SoundboardService and carries the
    // player type. serviceBinding blocks a second bind while the first one is still pending.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.calrovio.freeringtonemetalgearsolid.soundboard.action.START",
       null, this, SoundboardService.class);
      intent.putExtra("com.calrovio.freeringtonemetalgearsolid.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // The seek bar is looked up again on each start, because onStop sets it to null.
    seekBar = findViewById(R.id.seek_bar);

    // Each receiver is registered only when its field is null. onStop sets the fields back to
    // null, so every start registers each receiver exactly once.
    if (audioReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.calrovio.freeringtonemetalgearsolid.broadcast.STATE_CHANGED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.broadcast.NOW_PLAYING_TEXT_CHANGED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.broadcast.POSITION_CHANGED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.broadcast.TRACK_CHANGED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.broadcast.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, updateFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.RINGTONE_SET");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, updateFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_LOADED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_SAVED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      updateFilter.addAction("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.broadcast.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, updateFilter);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // stop playback unless the activity is only being rotated
    if (audioService != null && audioService.isPlaying()) {
      // The stop happens only while playing and only when the rotation is unchanged. For example,
      // a screen created at ROTATION_0 and paused at ROTATION_90 keeps playing. If no display is
      // available, playback is not stopped.
      Display display =
       ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int currentRotation = display.getRotation();
        if (initialRotation == currentRotation) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }

    // The scroll position is saved on every pause. retainingConfig is then cleared, since a
    // configuration change that was in progress has finished by the next pause.
    saveListIndex();
    retainingConfig = false;
  }

  private void saveListIndex() {
    if (layoutManager != null) {
      // The first fully visible row is stored, and NO_POSITION (-1), as with an empty list, is
      // stored as 0. The value goes into this activity's private preferences under "listIndex"
      // with a synchronous commit.
      int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleIndex == RecyclerView.NO_POSITION) {
        firstVisibleIndex = 0;
      }
      SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
      if (sharedPrefs != null) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved here unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio412174_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    // The sync task is cancelled and the field set to null, so the next start runs a fresh sync.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioCacheBound) {
      unbindService(cacheConnection);
      audioCacheBound = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views are set to null so that the next start and the lazy lookups find them again. Stopping
    // the spinner also clears refreshSpinning.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onDestroy() {

    // Playback is stopped unless the screen is being recreated for a configuration change. A
    // running lookup is interrupted and the pending item dropped.
    if (audioService != null && !retainingConfig && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
    // This runs when the user leaves the screen, for example with the home key. Playback stops
    // under the same rule as in onDestroy.
    if (audioService != null && !retainingConfig && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }

  @Override
  protected void onToolbarSwatchReady(int color, int alternateColor) {
    // -1 means no colour was found, and the previous toolbar colour is kept.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private void savePlaylistFile() {
    // The SAVE command carries only the file name. The playlist itself reaches the manager through
    // setCurrentPlaylist, which is called just before the service is started.
    Intent initialIntent = new Intent("com.calrovio.freeringtonemetalgearsolid.Audio412174.PlaylistManager.action.SAVE",
     null, this, Audio412174_PlaylistManager.class);
    initialIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.PlaylistManager.extra.FILENAME", "Audio412174_playlist.json");
    Audio412174_PlaylistManager.setCurrentPlaylist(playlist);
    startService(initialIntent);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // 50: returning from the system's write settings screen
    if (requestCode == 50) {
      // The grant is read again with canWriteSystemSettings, not taken from resultCode. If it is
      // granted, the pending request continues and may still ask for storage permission. Otherwise
      // it is dropped.
      boolean canWriteSettings = canWriteSystemSettings();
      if (canWriteSettings) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestSetAsSound(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSystemSettings() {
    boolean canWriteSettings = true;
    // Before Android M, the ability to write settings needs no runtime grant, so the result is
    // true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private void requestWriteSettingsPermission(final int requestType, int trackIndex) {

    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {

        switch (which) {
          case DialogInterface.BUTTON_POSITIVE :
            // The positive button opens the system screen for this package's write-settings grant
            // with request code 50. Any other outcome clears the pending request.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.calrovio.freeringtonemetalgearsolid"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE :
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;

          default :
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request),
     listener, cancelListener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
   String permissions[], int[] grantResults) {
    switch (requestCode) {
      // The request codes are the request types; type 3 maps to the alarm type, as in
      // requestSetAsSound.
      case 1 :
        // An empty result array, as when the request is interrupted, sets nothing. The pending
        // fields are cleared after any result, including codes passed to the superclass.
        if (grantResults.length > 0
         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2 :
        if (grantResults.length > 0
         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3 :
        if (grantResults.length > 0
         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  private void setAsSound(int index, int type) {
    boolean externalStorageAvailable = false;
    String state = Environment.getExternalStorageState();
    // Setting a sound requires mounted external storage. Live streams are refused, and so are
    // ringtones on a device without phone service. Otherwise SetRingtoneService receives the item,
    // the playlist folder and the sound type.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      externalStorageAvailable = true;
    }
    if (externalStorageAvailable) {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist,
         Toast.LENGTH_LONG).show();
        return;
      }
      AudioItem item = null;
      // An index outside the playlist leaves the item null, and the user gets the
      // could-not-get-selected-item toast.
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
      if (item != null) {
        if (item.type.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
           getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
           Toast.LENGTH_LONG).show();
        }
        else {
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.calrovio.freeringtonemetalgearsolid.SetRingtoneService.RINGTONE_TYPE", type);
          startService(setRingtoneIntent);
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
         Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
       getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the ringtone, notification and alarm sound types. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int sound) {
    // Each sound type maps to its display string, which is used inside the unable-to-set toasts.
    int soundResId;
    switch (sound) {
      case RingtoneManager.TYPE_NOTIFICATION:
        soundResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        soundResId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        soundResId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + sound);
    }
    return getString(soundResId);
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE gives false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {

    // An invalid index leaves the menu without a header or entries.
    if (playlist == null || !playlist.isValidIndex(itemIndex)) {
      return;
    }

    AudioItem audioItem = playlist.getItem(itemIndex);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Each entry's group id is its action (1 ringtone, 2 notification, 3 alarm, 4 share) and its
    // item id is the track index. onContextItemSelected decodes both. The ringtone entry also
    // needs phone service.
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    }
  }

  private static String getEventName() {
    // This always gives "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio412174_activity_title);
  }

  private boolean isCurrentPlaylistPlaying() {
    // This is true whenever the service holds a playlist that isSameAs this one, whether or not
    // anything is playing.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  private void setStatusText(String text) {
    // The text is kept for the state bundle. The title view is looked up lazily, because onStop
    // and playTrack set it to null.
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  @Override
  protected boolean isParentReachable() {

    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row that no longer has a position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int position) {
    // The playlist's index moves even when playback cannot start. The item is then read through
    // the adapter's playlist, which can be the service's instance adopted on connect.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem currentItem = null;
    if (adapter != null && adapter.playlist != null) {
      currentItem = adapter.playlist.getItem(position);
    }
    if (currentItem == null) {
      return;
    }

    // Without a bound service, the method stops after moving the selection. A later connection or
    // play press starts from that index.
    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 1;
    audioService.setAutoAdvance(false);
    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    playIntent.putExtra(
     "com.calrovio.freeringtonemetalgearsolid.extra.TRACK_INDEX", position);
    startService(playIntent);
    titleView = null;
    // If the service is not bound yet, the play intent is also used to bind, so that the
    // connection callback can adopt or hand over the playlist.
    if (!serviceBound) {
      serviceBinding = true;
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  // Entry points into this screen's track-info steps for the helpers that deliver a lookup's result
  static void showLookupResult(Audio412174 owner, AudioItem item, StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  // The info dialog opens at its top.
  static void resetTrackInfoScroll(Audio412174 owner) {
    owner.trackInfoScrollY = 0;
  }

  // The lookup has ended, so no lookup is pending any more.
  static void clearPendingLookup(Audio412174 owner) {
    owner.currentTask = null;
    owner.pendingItem = null;
  }

  // The info dialog is built anew for the next track.
  static void removeTrackInfoDialog(Audio412174 owner) {
    owner.removeDialog(DIALOG_TRACK_INFO);
  }

  // Brings the cache states of the playlist's items in line with storage and playback
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set to the owning activity before execute. doInBackground reads the activity's playlist and
     * services through this field.
     */
    Audio412174 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean cacheWasUpdated = false;
      // Nothing is synced without both a playlist and a cache service, and the result is false.
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        return new Boolean(cacheWasUpdated);
      }

      String cardState = Environment.getExternalStorageState();
      // Read-only storage counts as available, because only file existence is checked.
      boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(cardState)
       || Environment.MEDIA_MOUNTED_READ_ONLY.equals(cardState);

      boolean connectionAvailable = NetworkChecker.isAvailable();
      // Without an audio service, only the cached flags and the DOWNLOADED status are checked.
      // Cancellation is checked before each item, so onStop halts the loop between items.
      if (activity.audioService == null) {
        int count = activity.playlist.getCount();
        for (int i = 0; i < count; i++) {
          if (isCancelled()) {
            break;
          }
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String itemUri = item.uri;
            if (activity.audioCacheService.hasEntry(itemUri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
              // A cached flag is cleared when the storage is unavailable, the entry has no file
              // name, or the file is missing. A DOWNLOADED entry is flagged when its file exists
              // and is reset to NONE otherwise.
              if (cacheItem.cached) {
                boolean ready = false;
                if (storageAvailable) {
                  if (activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService.getPath(itemUri);
                    File file = new File(filePath);
                    ready = file.exists();
                  }
                }
                if (!ready) {
                  activity.audioCacheService.setFlag(itemUri, false);
                  cacheWasUpdated = true;
                }
              }
              else if (cacheItem.status == CacheState.DOWNLOADED) {
                boolean ready = false;
                if (storageAvailable) {
                  if (activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService.getPath(itemUri);
                    File file = new File(filePath);
                    ready = file.exists();
                  }
                }
                if (ready) {
                  activity.audioCacheService.setFlag(itemUri, true);
                }
                else {
                  activity.audioCacheService.setStatus(itemUri, CacheState.NONE);
                }
                cacheWasUpdated = true;
              }
            }
          }
        }
      }
      else {
        // With a service, the current track is the service's current item, and only when the
        // service holds this playlist. For other playlists an empty item stands in, so no row
        // matches as the current track.
        boolean currentlyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        AudioItem currentItem =
         (currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
        int count = activity.playlist.getCount();
        for (int i = 0; i < count; i++) {
          if (isCancelled()) {
            break;
          }
          AudioItem item = activity.playlist.getItem(i);
          if (item != null) {
            String itemUri = item.uri;
            // The current track is found by comparing normalized URIs ignoring case. A null on
            // either side means no match.
            boolean isCurrentTrack =
             (currentItem == null || item.uri == null || currentItem.uri == null)
              ? false
              : AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
            if (activity.audioCacheService.hasEntry(itemUri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
              if (cacheItem.cached) {
                boolean ready = false;
                if (storageAvailable) {
                  if (activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService.getPath(itemUri);
                    File file = new File(filePath);
                    ready = file.exists();
                  }
                }
                if (!ready) {
                  activity.audioCacheService.setFlag(itemUri, false);
                  cacheWasUpdated = true;
                }
              }
              else if (cacheItem.status == CacheState.DOWNLOADED) {
                boolean ready = false;
                if (storageAvailable) {
                  if (activity.audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService.getPath(itemUri);
                    File file = new File(filePath);
                    ready = file.exists();
                  }
                }
                if (ready) {
                  activity.audioCacheService.setFlag(itemUri, true);
                }
                else {
                  activity.audioCacheService.setStatus(itemUri,
                   CacheState.NONE);
                }
                cacheWasUpdated = true;
              }
              CacheState status = cacheItem.status;
              // When a network is available, a queued entry that is downloadable and not live is
              // requested again.
              if (connectionAvailable && status == CacheState.QUEUED) {
                if (item.isDownloadable()) {
                  if (!item.type.isLive()) {
                    activity.audioCacheService.requestDownload(item.uri);
                  }
                }
              }
              else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                if (!isCurrentTrack || !currentlyPlaying) {
                  activity.audioCacheService.setStatus(itemUri, CacheState.STOPPED);
                  cacheWasUpdated = true;
                }
              }
            }
            // The current track's state follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. This applies even when the track had no cache entry before.
            if (isCurrentTrack && currentlyPlaying) {
              AudioService audioService = activity.audioService;
              if (audioService.isPlaying()) {
                boolean isStreaming = audioService.isStreaming();
                CacheState targetStatus = (isStreaming ? CacheState.STREAMING : CacheState.PLAYING);
                activity.audioCacheService.setStatus(itemUri, targetStatus);
                cacheWasUpdated = true;
              }
              else if (audioService.isPaused()) {
                activity.audioCacheService.setStatus(itemUri, CacheState.PAUSED);
                cacheWasUpdated = true;
              }
            }
          }
        }
      }
      return new Boolean(cacheWasUpdated);
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only if the task was not cancelled, some state changed, and the list
      // view exists.
      boolean cacheWasUpdated = ((Boolean)result).booleanValue();
      if (!isCancelled() && cacheWasUpdated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }
}
