/*
 * Owns at most one MediaPlayer and a current Playlist. onStartCommand maps each action to play,
 * pause, stop or a move in the playlist. play builds a fresh player for the chosen track, takes
 * its source from the assets, the cached file in the audio_cache.dat map or the remote uri, and
 * prepares it asynchronously; onPrepared then starts it. Each state change goes through
 * setPlaybackState, which mirrors the state into the playlist, broadcasts it and starts or stops
 * the position reports. A PLAY for a playlist the service does not hold waits until
 * onPlaylistLoaded delivers that playlist.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a playlist's tracks with the platform's MediaPlayer: an asset under the playlist's folder,
 * a remote file (from the audio cache once downloaded) or a live stream. It takes the actions
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS under its action prefix, and reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
 MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  static final String EXTRA_TRACK_INDEX = "com.calrovio.freeringtonemetalgearsolid.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.calrovio.freeringtonemetalgearsolid.extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = "com.calrovio.freeringtonemetalgearsolid.extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.calrovio.freeringtonemetalgearsolid.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = "com.calrovio.freeringtonemetalgearsolid.extra.STATE";
  static final String EXTRA_SEEK_POSITION = "com.calrovio.freeringtonemetalgearsolid.extra.SEEK_POSITION";
  static final String EXTRA_DURATION = "com.calrovio.freeringtonemetalgearsolid.extra.DURATION";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.calrovio.freeringtonemetalgearsolid.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = "com.calrovio.freeringtonemetalgearsolid.extra.ERROR_MESSAGE";
  static final String BROADCAST_STATE_CHANGED = "com.calrovio.freeringtonemetalgearsolid.broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.calrovio.freeringtonemetalgearsolid.broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.calrovio.freeringtonemetalgearsolid.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.calrovio.freeringtonemetalgearsolid.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.calrovio.freeringtonemetalgearsolid.broadcast.ERROR";
  /**
   * The cache map that the screens download into.
   */
  static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

  /**
   * The running services, so that a reloaded playlist reaches each of them.
   */
  private static final Set<AudioService> runningServices = new CopyOnWriteArraySet<AudioService>();

  /**
   * Which screen drives the service; the screens set it with each command.
   */
  int playerType;

  private Playlist playlist;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private boolean autoAdvance = true;
  private MediaPlayer player;
  private Playlist.PlaybackState playbackState = Playlist.PlaybackState.STOPPED;
  /**
   * Set when the current source is the remote uri instead of an asset or a cached file.
   * isStreaming also requires PLAYING.
   */
  private boolean streaming;
  /**
   * A download-and-play request that waits until its playlist is loaded.
   */
  private String pendingPlaylistId;
  /**
   * -1 while nothing is pending; it is set and cleared together with pendingPlaylistId.
   */
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Bound to the main looper, so posted position reports and playlist adoptions run on the thread
   * that runs onStartCommand.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Reports the position, with the track's duration, every second while playing.
   */
  private final Runnable positionReporter = new Runnable() {

    public void run() {
      // The runnable reposts itself one second later only while PLAYING, so the chain ends by
      // itself after a pause or stop; setPlaybackState also removes it.
      if (isPlaying()) {
        Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
        positionIntent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        positionIntent.putExtra(EXTRA_DURATION, player.getDuration());
        broadcastManager.sendBroadcast(positionIntent);
        handler.postDelayed(this, 1000);
      }
    }
  };

  /**
   * The prefix of the actions this service takes.
   */
  protected String getActionPrefix() {
    // Protected so that a subclass can give itself its own actions; all five action names below
    // are built from this prefix.
    return "com.calrovio.freeringtonemetalgearsolid.audio.action.";
  }

  String getPlayAction() {
    return getActionPrefix() + "PLAY";
  }

  String getPauseAction() {
    return getActionPrefix() + "PAUSE";
  }

  String getStopAction() {
    return getActionPrefix() + "STOP";
  }

  String getNextAction() {
    return getActionPrefix() + "NEXT";
  }

  String getPreviousAction() {
    return getActionPrefix() + "PREVIOUS";
  }

  /**
   * A loaded playlist reaches every running service: one waiting to play a track of it plays that
   * track, and one playing the same playlist carries on with the new one.
   */
  static void onPlaylistLoaded(final Playlist loadedPlaylist) {
    for (final AudioService service : runningServices) {
      // Posted to each service's handler, so adoptPlaylist runs on the main thread whatever thread
      // loaded the playlist.
      service.handler.post(new Runnable() {

        public void run() {
          service.adoptPlaylist(loadedPlaylist);
        }
      });
    }
  }

  static void onPlaylistExpanded(Playlist expandedPlaylist) {
    onPlaylistLoaded(expandedPlaylist);
  }

  private void adoptPlaylist(Playlist newPlaylist) {
    // A null or empty playlist is ignored, which also leaves a pending request waiting.
    if (newPlaylist == null || newPlaylist.getCount() == 0) {
      return;
    }
    if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.playlistId)) {
      // The parked track index from an earlier PLAY command is played now that its playlist has
      // arrived.
      int trackIndex = pendingTrackIndex;
      pendingPlaylistId = null;
      pendingTrackIndex = -1;
      setPlaylist(newPlaylist);
      play(trackIndex);
    }
    else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)
     && !isStopped()) {
      // A reload of the playlist in use, as isSameAs judges it, replaces the playlist without
      // interrupting playback while a track plays or is paused. The current track is found in the
      // new list by uri, its state is copied over, and setPlaylist takes the new playlist's repeat
      // mode.
      AudioItem currentItem = getCurrentItem();
      // When no track matches, the new playlist keeps the current index it already had.
      for (int i = 0; i < newPlaylist.getCount(); i++) {
        if (AudioItem.isSameTrack(currentItem, newPlaylist.getItem(i))) {
          newPlaylist.setCurrentIndex(i);
          break;
        }
      }
      newPlaylist.playbackState = playbackState;
      setPlaylist(newPlaylist);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Added here and removed in onDestroy, so only live services receive loaded playlists.
    runningServices.add(this);
  }

  @Override
  public void onDestroy() {
    runningServices.remove(this);
    handler.removeCallbacks(positionReporter);
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new AudioCacheBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action == null) {
      return START_NOT_STICKY;
    }
    // playerType changes only when the command carries it, so a command without the extra keeps
    // the last screen's type.
    if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    if (action.equals(getPlayAction())) {
      // Without EXTRA_TRACK_INDEX the current index is used, or 0 when no playlist is held.
      int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
        // The track belongs to a playlist this service does not hold: it is played once the
        // playlist manager has loaded it.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a load intent nothing starts the load here, and the request waits for the
        // playlist to be loaded some other way.
        if (loadIntent != null) {
          try {
            loadIntent.send();
          } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
          }
        }
      }
      else {
        play(trackIndex);
      }
    }
    else if (action.equals(getPauseAction())) {
      pause();
    }
    else if (action.equals(getStopAction())) {
      stop();
    }
    else if (action.equals(getNextAction())) {
      // moveNext with MANUAL picks the next index; when it reports no move, nothing plays.
      if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    else if (action.equals(getPreviousAction())) {
      if (playlist != null && playlist.movePrevious()) {
        play(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays the track at the index; a paused track at the same index resumes.
   */
  private void play(int trackIndex) {
    // With no playlist, or an index outside it, the service reports error_no_track_to_play and
    // leaves the player as it was.
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      broadcastError(getString(R.string.error_no_track_to_play));
      return;
    }
    // For example, if track 2 is paused, PLAY with index 2 resumes it from the paused position,
    // while PLAY with index 3 builds a new player.
    if (isPaused() && playlist.isCurrentIndex(trackIndex) && player != null) {
      player.start();
      setPlaybackState(Playlist.PlaybackState.PLAYING);
      return;
    }
    // The old player is released before a new one is made, so at most one player exists.
    releasePlayer();
    playlist.setCurrentIndex(trackIndex);
    AudioItem item = playlist.getItem(trackIndex);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    streaming = false;
    try {
      if (item.isAsset()) {
        String fileName = item.uri;
        // For example, folder tracks and uri a.mp3 open the asset tracks/a.mp3; an empty folder
        // opens a.mp3 itself.
        if (playlist.folder != null && playlist.folder.length() > 0) {
          fileName = playlist.folder + "/" + fileName;
        }
        AssetFileDescriptor descriptor = getAssets().openFd(fileName);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
      }
      else {
        // A downloaded copy is used in preference to the network, and streaming stays false for
        // it.
        String cachedPath = getCachedPath(item.uri);
        if (cachedPath != null) {
          player.setDataSource(cachedPath);
        }
        else {
          streaming = true;
          player.setDataSource(item.uri);
        }
      }
      // The track change is broadcast before preparing, so screens show the new title while the
      // track buffers.
      broadcastTrackChanged();
      // prepareAsync returns at once; playback starts in onPrepared, and a failure arrives in
      // onError.
      player.prepareAsync();
    } catch (IOException | IllegalArgumentException | IllegalStateException e) {
      e.printStackTrace();
      releasePlayer();
      setPlaybackState(Playlist.PlaybackState.STOPPED);
      broadcastError(getString(R.string.error_unable_to_play, item.title));
    }
  }

  /**
   * The downloaded file of a remote track, or null when it is not in the cache.
   */
  private String getCachedPath(String uri) {
    AudioCacheMap cacheMap = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
    if (cacheMap != null && cacheMap.isCached(uri)) {
      String path = cacheMap.getPath(uri);
      // Both the map's flag and the file on disk are checked, so a cached entry whose file is gone
      // streams from the uri instead.
      if (path.length() > 0 && new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  private void pause() {
    if (isPlaying()) {
      player.pause();
      setPlaybackState(Playlist.PlaybackState.PAUSED);
    }
  }

  private void stop() {
    // player.stop is skipped when already stopped, but the player is still released and STOPPED is
    // broadcast again.
    if (player != null && !isStopped()) {
      player.stop();
    }
    releasePlayer();
    setPlaybackState(Playlist.PlaybackState.STOPPED);
  }

  /**
   * Stops playback and lets go of the player, so that the track's file is no longer in use.
   */
  void stopAndReset() {
    stop();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Callbacks from a player that play has since replaced are ignored.
    if (mediaPlayer != player) {
      return;
    }
    mediaPlayer.start();
    setPlaybackState(Playlist.PlaybackState.PLAYING);
  }

  /**
   * The next track follows when the service advances on its own or a repeat mode is on.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (mediaPlayer != player) {
      return;
    }
    // With autoAdvance off and repeat OFF, or when moveNext with AUTO finds no next index,
    // playback stops after the track.
    if ((autoAdvance || getRepeatMode() != Playlist.RepeatMode.OFF)
     && playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTO)) {
      // The state passes through STOPPED, which also stops the position reports, before the next
      // track is prepared. Because the state is not PAUSED, play builds a new player.
      releasePlayer();
      setPlaybackState(Playlist.PlaybackState.STOPPED);
      play(playlist.getCurrentIndex());
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    // The item is read before the release so the message can still name the track. Returning true
    // tells MediaPlayer the error was handled, so onCompletion is not called as well.
    AudioItem item = getCurrentItem();
    releasePlayer();
    setPlaybackState(Playlist.PlaybackState.STOPPED);
    broadcastError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
    return true;
  }

  private void setPlaybackState(Playlist.PlaybackState state) {
    // Every state change of the service passes here. The playlist's copy is kept in step, screens
    // get the state along with playerType, and the position chain is removed and restarted only
    // for PLAYING, so one chain runs at a time.
    playbackState = state;
    if (playlist != null) {
      playlist.playbackState = state;
    }
    Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
    stateIntent.putExtra(EXTRA_STATE, state.name());
    stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcastManager.sendBroadcast(stateIntent);
    handler.removeCallbacks(positionReporter);
    if (state == Playlist.PlaybackState.PLAYING) {
      handler.post(positionReporter);
    }
  }

  private void broadcastTrackChanged() {
    Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
    trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
    broadcastManager.sendBroadcast(trackIntent);
    Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
    broadcastManager.sendBroadcast(textIntent);
  }

  private void broadcastError(String message) {
    Intent errorIntent = new Intent(BROADCAST_ERROR);
    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(errorIntent);
  }

  Playlist getPlaylist() {
    return playlist;
  }

  /**
   * The service takes the repeat mode of a playlist it did not hold before.
   */
  void setPlaylist(Playlist newPlaylist) {
    // Setting the playlist already held leaves repeatMode unchanged, and a null playlist clears
    // the playlist but keeps the mode.
    if (newPlaylist != null && newPlaylist != playlist) {
      repeatMode = newPlaylist.repeatMode;
    }
    playlist = newPlaylist;
  }

  void setAutoAdvance(boolean autoAdvance) {
    this.autoAdvance = autoAdvance;
  }

  Playlist.RepeatMode getRepeatMode() {
    return repeatMode;
  }

  void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  Playlist.PlaybackState getPlaybackState() {
    return playbackState;
  }

  boolean isPlaying() {
    return playbackState == Playlist.PlaybackState.PLAYING;
  }

  boolean isPaused() {
    return playbackState == Playlist.PlaybackState.PAUSED;
  }

  boolean isStopped() {
    return playbackState == Playlist.PlaybackState.STOPPED;
  }

  boolean isStreaming() {
    return streaming && isPlaying();
  }

  /**
   * True while a track is playing or paused.
   */
  boolean hasActiveTrack() {
    return !isStopped() && getCurrentItem() != null;
  }

  AudioItem getCurrentItem() {
    return playlist != null ? playlist.getCurrentItem() : null;
  }

  /**
   * The position in milliseconds, or -1 when stopped.
   */
  int getCurrentPosition() {
    // A released player is null here, so no call reaches a released MediaPlayer.
    if (player == null || isStopped()) {
      return -1;
    }
    return player.getCurrentPosition();
  }

  /**
   * The current track's title, or no_track.
   */
  String getNowPlayingText() {
    AudioItem item = getCurrentItem();
    if (item == null || item.title == null || item.title.length() == 0) {
      return getString(R.string.no_track);
    }
    return item.title;
  }
}
