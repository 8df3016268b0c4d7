/*
 * Each test starts a loopback HTTP server, saves a playlist that points at it and builds a fresh
 * Host. It then opens the screen and picks context menu actions by group and row index.
 * Host.settle runs the resulting service intents and loopers until nothing is pending. The
 * assertions read the cache service's items, the files on disk and the server's request count. The
 * track handler counts requests and records the Accept header, so a test can tell whether a
 * download actually reached the network.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.Surface;

import com.calrovio.freeringtonemetalgearsolid.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads and the cache, through the screen's context menu and the cache services, against a
 * local HTTP server. The screen gets REMOTE tracks at that server from a fresh saved playlist
 * file: 0 a page, 1 a track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

  /**
   * Both paths serve the same bytes, so a copied file can be compared byte for byte.
   */
  private static final byte[] BODY = "an audio body".getBytes();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Incremented on the server's thread, hence atomic, and read after settle.
   */
  private final AtomicInteger trackRequests = new AtomicInteger();
  private final AtomicInteger autoplays = new AtomicInteger();
  /**
   * Volatile because the server thread writes it and the test thread reads it.
   */
  private volatile String acceptHeader;
  private HttpServer server;
  private String page;
  private String track;
  private Host host;
  private Audio412174 screen;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, which is read back below to build the URLs.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/track.mp3", exchange -> {
      trackRequests.incrementAndGet();
      acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, BODY.length);
      exchange.getResponseBody().write(BODY);
      exchange.close();
    });
    // The page answers with an HTML content type. The tests expect a download of it to end in
    // ERROR.
    server.createContext("/page", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, BODY.length);
      exchange.getResponseBody().write(BODY);
      exchange.close();
    });
    server.start();
    String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    page = base + "/page";
    track = base + "/track.mp3";

    // Written before the screen opens, so that the screen's load finds this two-track playlist.
    // The REMOTE types make both rows network tracks.
    Host.savePlaylist(new String[]{page, track}, new String[]{"Page", "Track"}, new String[]{"", ""},
     new String[]{"REMOTE", "REMOTE"});

    // Host's constructor resets the app's static state, so each test starts as if in a new
    // process.
    host = new Host();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private ActivityController<Audio412174> open() {
    // setup runs create, start and resume. settle then lets the screen bind its services and load.
    ActivityController<Audio412174> controller = Robolectric.buildActivity(Audio412174.class).setup();
    screen = controller.get();
    host.settle();
    return controller;
  }

  /**
   * The item id is the row index and the group picks the action. As these tests use them, 11
   * downloads and plays, 12 downloads, 13 cancels, 18 resets progress and 19 deletes.
   */
  private void select(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
  }

  private static byte[] content(String path) throws IOException {
    return Files.readAllBytes(Paths.get(path));
  }

  @Test
  public void downloadOnlyCachesTheTrackInTheSharedFileWithTheScreensOwnFileMergedIn() throws IOException {
    // A separate map under the screen's own file name, with one flag set, should end up merged
    // into the shared map.
    AudioCacheMap own = new AudioCacheMap(null);
    own.setFlag("earlier", true);
    own.save(app, "Audio412174_cache.dat");
    open();
    // Opening the screen merges this file and deletes it.
    assertFalse(app.getFileStreamPath("Audio412174_cache.dat").exists());

    select(12, 1);
    host.settle();
    AudioCacheService cache = host.service(AudioCacheService.class);
    String path = cache.getPath(track);
    assertTrue(cache.isCached(track));
    assertEquals(CacheState.DOWNLOADED, cache.getItem(track).status);
    assertArrayEquals(BODY, content(path));
    // The downloader asks the server for audio only.
    assertEquals("audio/*", acceptHeader);

    // A new process: its service knows no map until it has loaded the shared file.
    cache.onDestroy();
    // Clearing the registered map makes next start with no map, so the assertions below can pass
    // only through the saved file.
    AudioCacheService.registerMap("audio_cache.dat", null);
    AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
    next.selectCache("audio_cache.dat", false);
    host.settle();
    assertTrue(next.isCached(track));
    assertEquals(path, next.getPath(track));
    assertEquals(CacheState.DOWNLOADED, next.getItem(track).status);
    // The flag from the screen's own file survives the merge.
    assertTrue(next.isCached("earlier"));
  }

  @Test
  public void downloadAndPlayPlaysTheDownloadedFileAtTheTrackIndex() {
    // Every data source reports a 1000 ms duration, so the shadow player can prepare and play.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    open();
    select(11, 1);
    host.settle();

    AudioService player = host.service(AudioService.class);
    assertTrue(player.isPlaying());
    // Not streaming, because the player reads the downloaded file.
    assertFalse(player.isStreaming());
    assertEquals(1, player.getPlaylist().getCurrentIndex());
    assertEquals(track, player.getCurrentItem().uri);
  }

  @Test
  public void aCancelledQueuedDownloadAndARefusedPageAreNotCached() {
    open();
    // The downloader's thread takes the download only after the cancel has come, as when busy.
    host.holdWorker(FileDownloader.class);
    select(12, 1);
    select(13, 1);
    select(12, 0);
    host.settle();

    AudioCacheService cache = host.service(AudioCacheService.class);
    assertEquals(CacheState.CANCELLED, cache.getItem(track).status);
    // No request means the cancel reached the queued download before the worker took it.
    assertEquals(0, trackRequests.get());
    // The page's download, issued after the cancel, ends in ERROR.
    assertEquals(CacheState.ERROR, cache.getItem(page).status);
    assertFalse(cache.isCached(track) || cache.isCached(page));
    // Neither download leaves a file at its cache path.
    assertFalse(new File(cache.getPath(track)).exists() || new File(cache.getPath(page)).exists());
  }

  @Test
  public void resetClearsTheProgressAndDeleteRemovesTheFile() {
    open();
    select(12, 1);
    host.settle();
    AudioCacheService cache = host.service(AudioCacheService.class);
    File file = new File(cache.getPath(track));
    assertTrue(file.exists());

    // A saved position of 1500 gives reset something to clear.
    cache.setProgress(track, 1500);
    select(18, 1);
    assertEquals(0, cache.getItem(track).progress);

    // Deleting the local file needs no network.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    select(19, 1);
    host.settle();
    assertFalse(file.exists());
    assertFalse(cache.isCached(track));
    // After delete the item is back to READY, so it can be downloaded again.
    assertEquals(CacheState.READY, cache.getItem(track).status);
  }

  @Test
  public void aDownloadForAnotherMapIsRecordedInThatMapsFileAndStillAutoplays() throws IOException {
    // Counts the PendingIntent broadcast that the download sends when it finishes.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        autoplays.incrementAndGet();
      }
    }, new IntentFilter("autoplay"));
    AudioCacheService cache = host.service(AudioCacheService.class);
    cache.selectCache("other_cache.dat", false);
    // Queued while other_cache.dat is current. The last argument is the intent that is fired when
    // the download completes.
    cache.download(track, false, true, PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0));
    // The screen binds and makes the shared map current while the download is queued.
    open();

    // The shared map is current again, yet the record below went to the map the download was
    // queued for.
    assertEquals("audio_cache.dat", cache.currentFileName);
    AudioCacheMap other = AudioCacheMap.load(app, "other_cache.dat");
    assertTrue(other.isCached(track));
    assertEquals(CacheState.DOWNLOADED, other.getStatus(track));
    assertArrayEquals(BODY, content(other.getPath(track)));
    assertEquals(1, autoplays.get());
  }

  @Test
  public void eachStartBringsTheCacheStatesInLineWithStorageAndPlayback() {
    // Storage is reported as mounted before the start-up checks run.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ActivityController<Audio412174> controller = open();
    select(12, 1);
    host.settle();
    AudioCacheService cache = host.service(AudioCacheService.class);
    File file = new File(cache.getPath(track));
    // The page reads cached, but it has no file.
    cache.setFlag(page, true);
    // Destroying and reopening the screen runs the start-up pass that compares flags with files.
    // The track keeps its flag and the page loses its flag.
    controller.pause().stop().destroy();
    controller = open();
    assertTrue(cache.isCached(track));
    assertFalse(cache.isCached(page));

    // A download left queued is taken up on the next start.
    assertTrue(file.delete());
    cache.setFlag(track, false);
    cache.setStatus(track, CacheState.QUEUED);
    controller.pause().stop().destroy();
    controller = open();
    assertTrue(file.exists() && cache.isCached(track));
    // Two requests: the first download and the queued one that was taken up again.
    assertEquals(2, trackRequests.get());

    // The track that plays on when the screen is rotated reads playing.
    screen.onItemClick(1);
    host.settle();
    shadowOf(screen.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // recreate rebuilds the activity as on a configuration change, while the service keeps
    // playing.
    controller.recreate();
    host.settle();
    assertEquals(CacheState.PLAYING, cache.getItem(track).status);
  }
}
