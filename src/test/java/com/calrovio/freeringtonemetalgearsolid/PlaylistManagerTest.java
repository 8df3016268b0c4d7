/*
 * Each test opens the screen after registering a local receiver for the playlist manager's
 * broadcasts, then checks the order of what it heard. It also checks the file saved in the app's
 * files folder, the spinner in the refresh item and the status the manager reports. The tests
 * cover a missing file and then a stale one, a fresh file together with a refresh while the
 * service is playing, and a cancel that arrives before the load is taken. The list heard is per
 * test instance, and one test clears it between phases so that each phase asserts only its own
 * broadcasts.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager as the screen drives it: load, expand, save, cancel and the refresh item.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * The file the manager reads and writes under the app's files folder, which getFileStreamPath
   * resolves.
   */
  private static final String FILE = "Audio412174_playlist.json";
  private final Host host = new Host();
  /**
   * The manager's broadcasts, by the last part of their action and the status they carry.
   */
  private final List<String> heard = new ArrayList<String>();

  /**
   * The receiver is registered before the screen is built, because the manager broadcasts while
   * the screen sets up, and a later registration would miss the first events.
   */
  private ActivityController<Audio412174> open() {
    IntentFilter filter = new IntentFilter();
    // Intents that carry no category match the filter in either case; the default category lets
    // those that do carry it match as well.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(Audio412174_PlaylistManager.getActionPrefix() + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {

      public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(Audio412174_PlaylistManager.EXTRA_STATUS);
        // Only the text after the last dot of the action is kept, so the manager's action prefix
        // does not have to appear in the assertions.
        heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
      }
    }, filter);
    return Robolectric.buildActivity(Audio412174.class).setup();
  }

  private static MenuItem refreshItem(Audio412174 screen) {
    return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
  }

  @Test
  public void withoutAFreshFileTheScreenExpandsTheArraysStopsItsSpinnerAndSavesTheList() throws Exception {
    ActivityController<Audio412174> controller = open();
    host.settle();
    // With no file, the manager reports NOT_FOUND, expands the track arrays into a list and saves
    // that list, in this order.
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    // A collapsed action view on the refresh item means its spinner has been stopped.
    assertFalse(refreshItem(controller.get()).isActionViewExpanded());
    String saved = new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8");
    // The saved file must name every entry of the track files array, which is where the expanded
    // list comes from.
    for (String file : host.app.getResources().getStringArray(R.array.Audio412174_track_files)) {
      assertTrue(saved.contains(file));
    }

    // Leaving saves the list again; two days later the screen comes back to a stale file.
    controller.pause().stop();
    host.settle();
    assertEquals(PlaylistStatus.SAVED, Audio412174_PlaylistManager.getStatus(host.app));
    // 2 * 86400000 ms is two days, so the file's age marks it as stale when the screen comes back.
    host.app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    heard.clear();
    // restart().resume() brings the stopped screen back, and this starts a new load of the same
    // file.
    controller.restart().resume();
    host.settle();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
  }

  @Test
  public void aFreshFileIsShownAndRefreshHandsTheExpandedListToThePlayingService() throws Exception {
    // A list saved earlier, whose one track is remote: it plays without an asset file descriptor,
    // whose close fails under Robolectric on JDK 17 unless java.io is opened to it.
    try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      // The lenient JSON holds one item and a currentIndex of -1, so no track is selected when the
      // list loads.
      out.write(("{id:'Audio412174/playlist_849429_731979_412174',type:MANUAL,repeatMode:OFF,shuffleMode:SEQUENTIAL,"
       + "expanderState:EXPANDED,currentIndex:-1,items:[{uri:'radio_call.wav',title:Saved,type:ASSET}]}").getBytes("UTF-8"));
    }
    // A 60000 ms track keeps playing through the refresh, so the service is still playing when the
    // new list reaches it.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    Audio412174 screen = open().get();
    host.settle();
    assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
    assertEquals(Arrays.asList("Saved"), Host.rowTitles((RecyclerView)screen.findViewById(R.id.recycler)));
    screen.onItemClick(0);
    host.settle();
    AudioService service = host.service(SoundboardService.class);
    heard.clear();

    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The spinner is checked before settle, while the refresh work is still queued, and it is
    // checked again after settle to show that it stopped.
    assertTrue(refreshItem(screen).isActionViewExpanded());
    host.settle();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertFalse(refreshItem(screen).isActionViewExpanded());
    // The track playing is radio_call.wav, the second of the expanded list.
    assertSame(Audio412174_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void aCancelReportsTheCancelledLoadAndASaveWithoutAPlaylistFails() {
    // The manager's thread takes the load only after the cancel has come.
    host.holdWorker(Audio412174_PlaylistManager.class);
    ActivityController<Audio412174> controller = open();
    // The cancel reaches the manager as a service start with ACTION_CANCEL, queued behind the held
    // load.
    host.app.startService(new Intent(Audio412174_PlaylistManager.ACTION_CANCEL, null, host.app, Audio412174_PlaylistManager.class));
    // The screen is left before any playlist has arrived, so it asks to save none.
    controller.pause().stop();
    host.settle();
    // The cancelled load is reported first, and then the save on leaving fails because no playlist
    // has been loaded.
    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR ERROR_SAVING"), heard);
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio412174_PlaylistManager.getStatus(host.app));
  }
}
