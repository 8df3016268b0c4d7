/*
 * Each test acts on the screen through a row click, a button, a menu item or a lifecycle call,
 * then reads the result back from SoundboardService and from the rows' marks. openScreen runs
 * before every test: it gives every track a length of 3000 ms, builds the screen and keeps the
 * controller, the host helper and the service for the test to use. Every action helper calls
 * host.settle() after acting, so the assertion that follows sees the state left by that call.
 * advance also moves the main looper's clock, which is how a test reaches a point inside a track
 * or past its end.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback through the screen and SoundboardService: rows, buttons, repeat, row actions, errors,
 * and what leaving or rotating the screen does to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  private Host host;
  private ActivityController<Audio412174> controller;
  private SoundboardService service;

  @Before
  public void openScreen() {
    // Each track plays for 3 seconds, as the device's player would report it.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    host = new Host();
    // setup() runs the screen through create, start and resume, so its rows, toolbar and service
    // connection exist before settle runs.
    controller = Robolectric.buildActivity(Audio412174.class).setup();
    host.settle();
    // The service is fetched only after settle, once the screen has brought it up; the tests then
    // query this one instance.
    service = host.service(SoundboardService.class);
  }

  @SuppressWarnings("unchecked")
  private <T extends View> T view(int id) {
    // The cast is unchecked, so the type the caller assigns to decides it; a view of another type
    // fails with ClassCastException at that assignment.
    return (T)controller.get().findViewById(id);
  }

  private View row(int index) {
    RecyclerView list = view(R.id.recycler);
    Host.rowTitles(list);
    // getChildAt counts the children that are attached now, not adapter positions, so an index
    // maps to a track only while every row fits on screen.
    return list.getChildAt(index);
  }

  /** The row's mark and state text, "*" for the activated row. */
  private String mark(int index) {
    View row = row(index);
    // For example, the activated row that is playing gives "*Playing", and a row that is neither
    // activated nor carrying state text gives "".
    return (row.isActivated() ? "*" : "") + ((TextView)row.findViewById(R.id.row_state)).getText();
  }

  private void tap(View view) {
    view.performClick();
    host.settle();
  }

  private void context(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    controller.get().onContextItemSelected(item);
    host.settle();
  }

  private void option(int id) {
    shadowOf(controller.get()).clickMenuItem(id);
    host.settle();
  }

  private void advance(long millis) {
    // With 3000 ms tracks, advance(1000) after a tap lands one second into the track, and
    // advance(3100) lands just past its end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.settle();
  }

  @Test
  public void tapOnRowPlaysItMarksItShowsPositionAndErrors() {
    tap(row(1));
    assertTrue(service.isPlaying());
    assertEquals("*Playing", mark(1));
    assertEquals("", mark(0));
    advance(1000);
    SeekBar seekBar = view(R.id.seek_bar);
    // Integer division accepts any progress from 1000 to 1999, because the exact millisecond after
    // idling is not pinned down.
    assertEquals(1, seekBar.getProgress() / 1000);
    assertEquals(3000, seekBar.getMax());
    assertEquals("0:01", ((TextView)view(R.id.time_current)).getText().toString());

    // the device's player fails half a second into the next track
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
      info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
      return info;
    });
    tap(row(2));
    advance(500);
    // The failure shows up in the title view, and the failed row stays activated with the state
    // Stopped.
    assertEquals("Unable to play Item Pickup", ((TextView)view(R.id.track_title)).getText().toString());
    assertEquals("*Stopped", mark(2));
  }

  @Test
  public void buttonsAndOptionsMenuDriveThePlayback() {
    tap(row(0));
    advance(1000);
    tap(view(R.id.pause));
    assertEquals("*Paused", mark(0));
    tap(view(R.id.play));
    assertTrue(service.isPlaying());
    // Play after Pause resumes from the paused point, so the position is still at least the 1000
    // ms played before it.
    assertTrue(service.getCurrentPosition() >= 1000);
    tap(view(R.id.next));
    assertEquals("*Playing", mark(1));
    tap(view(R.id.prev));
    assertEquals("*Playing", mark(0));
    assertEquals("", mark(1));
    tap(view(R.id.stop));
    assertEquals("*Stopped", mark(0));
    tap(view(R.id.play));
    assertEquals("*Playing", mark(0));
    option(R.id.stop);
    assertTrue(service.isStopped());

    // After Stop from the options menu there is no current track, so going to it gives a toast and
    // not a scroll.
    option(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void repeatModeCyclesIsCheckedInTheMenuAndTheServiceFollowsIt() {
    Menu menu = ((Toolbar)view(R.id.toolbar)).getMenu();
    tap(view(R.id.indicator_repeat));
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    // The menu's check marks are set again only when the menu is prepared again, so it is
    // invalidated before each check.
    controller.get().invalidateOptionsMenu();
    host.settle();
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    tap(row(2));
    // 3100 ms passes the 3000 ms end of row 2; with single repeat the same row starts again, so it
    // is still the row marked as playing.
    advance(3100);
    assertEquals("*Playing", mark(2));

    tap(view(R.id.indicator_repeat));
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    controller.get().invalidateOptionsMenu();
    host.settle();
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    advance(3100);
    // With repeat all, the end of row 2 wraps to row 0, so row 2 is the last row.
    assertEquals("*Playing", mark(0));

    tap(view(R.id.indicator_repeat));
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    advance(3100);
    // With repeat off, row 0 plays to its end and playback stops, while the row stays activated.
    assertEquals("*Stopped", mark(0));

    option(R.id.repeat_mode_single);
    controller.get().invalidateOptionsMenu();
    host.settle();
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
  }

  @Test
  public void rowActionsActOnlyOnTheCurrentTrack() {
    // The group id picks the row action and the item id is the row index. As the assertions show,
    // 14 plays, 16 pauses, 15 resumes and 17 stops, and 16 or 17 on a row other than the current
    // one changes nothing.
    context(14, 1);
    assertEquals("*Playing", mark(1));
    context(16, 0);
    assertTrue(service.isPlaying());
    context(16, 1);
    assertEquals("*Paused", mark(1));
    context(15, 1);
    assertTrue(service.isPlaying());
    context(17, 0);
    assertTrue(service.isPlaying());
    context(17, 1);
    assertEquals("*Stopped", mark(1));
  }

  @Test
  public void aLaunchWithATrackPlaysItOnlyOnce() {
    // The screen from openScreen is taken down first, so the launch below builds a fresh screen
    // that reads the intent.
    controller.pause().stop().destroy();
    host.settle();
    controller = Robolectric.buildActivity(Audio412174.class,
     new Intent(host.app, Audio412174.class).putExtra(Audio412174.INTENT_TRACK_INDEX, 2)).setup();
    host.settle();
    assertEquals("*Playing", mark(2));

    // A configuration change other than rotation stops playback, as leaving does, and the
    // recreated screen does not start the launch's track again.
    controller.recreate();
    host.settle();
    assertTrue(service.isStopped());
  }

  @Test
  public void leavingStopsPlaybackButRotatingDoesNot() {
    tap(row(0));
    // userLeaving delivers the leave hint that a press on Home would give, and that alone stops
    // playback.
    controller.userLeaving();
    host.settle();
    assertTrue(service.isStopped());

    tap(row(1));
    // The rotation is set before recreate, so the new screen sees a rotated display and leaves row
    // 1 playing.
    shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    controller.recreate();
    host.settle();
    assertTrue(service.isPlaying());
    assertEquals("*Playing", mark(1));

    // Pausing the rotated screen stops playback, so surviving the rotation does not carry over to
    // leaving.
    controller.pause();
    host.settle();
    assertTrue(service.isStopped());
  }
}
