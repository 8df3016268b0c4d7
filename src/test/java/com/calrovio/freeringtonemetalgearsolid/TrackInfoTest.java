/*
 * Checks the options menu's share and a row's share, and the info dialog a row opens, with or
 * without a live-stream status page served locally. launch builds host and screen; given a body,
 * it first starts an HttpServer that serves the body as a page and saves a playlist whose row 0
 * streams from that server. Without a body, the screen shows its own list. The info dialog is read
 * through text(), which gives null for a hidden field. stopServer runs after every test and stops
 * the server only when launch created one.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  /**
   * Fields of the dialog's text are joined with the platform separator, so the expected strings
   * are built with it too.
   */
  private static final String NL = System.lineSeparator();
  private HttpServer server;
  private Host host;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** The screen, with the playlist file holding a live stream whose status page has that body. */
  private ActivityController<Audio412174> launch(String statusBody) throws Exception {
    host = new Host();
    if (statusBody != null) {
      // Port 0 lets the system pick a free port, which the stream URL reads back after start.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The status in the dialog comes from this page, so the screen has to request /7.html on the
      // stream's host and port.
      server.createContext("/7.html", exchange -> {
        byte[] page = ("<html><body>" + statusBody + "</body></html>").getBytes("UTF-8");
        // The length is sent up front as the body's exact byte count, so the response is complete
        // once close runs.
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
      });
      server.start();
      String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
      // Row 1 names an asset that is not present, which the failed-lookup test uses.
      Host.savePlaylist(new String[]{stream, "missing.wav"}, new String[]{"Radio", "Missing"},
       new String[]{"Live radio", "Not shipped"}, new String[]{"LIVE", "ASSET"});
    }
    ActivityController<Audio412174> controller = Robolectric.buildActivity(Audio412174.class).setup();
    host.settle();
    return controller;
  }

  private void showInfo(Audio412174 screen, int row) {
    // Group 6 is the info action, and the item id gives the row.
    screen.onContextItemSelected(new RoboMenu(screen).add(6, row, 0, ""));
    host.settle();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = (TextView)dialog.findViewById(id);
    // A hidden view gives null, so assertEquals(null, ...) checks that the field is hidden, not
    // that it is empty.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void optionsMenuSharesTheScreenAndARowSharesItsTrack() throws Exception {
    Audio412174 screen = launch(null).get();
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Ringtones", sent.getStringExtra(Intent.EXTRA_TEXT));

    RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
    Host.rowTitles(list);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // The row builds its real context menu, so the share item is the one the screen added to it,
    // with group 4.
    list.getChildAt(1).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == 4) {
        screen.onContextItemSelected(item);
      }
    }
    assertEquals("Listening to Radio Call", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void infoOnAnAssetWithoutTagsShowsItsTitleAndDescription() throws Exception {
    Audio412174 screen = launch(null).get();
    showInfo(screen, 0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Alert", text(dialog, R.id.title_text));
    assertEquals("A short alert tone.", text(dialog, R.id.description_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void liveStreamInfoShowsItsStatusAndSurvivesRecreation() throws Exception {
    // The body is read as comma fields: 3 listeners, 1 for online, 9 peak, 100 max, 2 unique and
    // 128 kbps. Everything after the sixth comma is the song title, commas included.
    ActivityController<Audio412174> controller = launch("3,1,9,100,2,128,Song, with commas");
    showInfo(controller.get(), 0);
    String title = "Radio" + NL + NL + "Song, with commas";
    String status = String.join(NL, "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 9",
     "Max listeners: 100", "Bitrate: 128 kbps");
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(title, text(dialog, R.id.title_text));
    assertEquals(status, text(dialog, R.id.shoutcast_text));

    // After recreation a new dialog is shown with the same texts, and the options menu is built
    // again, refresh item included.
    controller.recreate();
    host.settle();
    Dialog again = ShadowDialog.getLatestDialog();
    assertTrue(again != dialog && again.isShowing());
    assertEquals(title, text(again, R.id.title_text));
    assertEquals(status, text(again, R.id.shoutcast_text));
    assertEquals("Live radio", text(again, R.id.description_text));
    assertNotNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
  }

  @Test
  public void aLookupPendingAtRecreationEndsOnTheNewScreen() throws Exception {
    ActivityController<Audio412174> controller = launch(null);
    List<Runnable> lookups = new ArrayList<Runnable>();
    // The lookup tasks are collected instead of run, so the lookup is still pending when the
    // screen is recreated.
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    showInfo(controller.get(), 0);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    controller.recreate();
    host.settle();
    // The lookups run only after recreation, and their result must reach the new screen's dialog.
    lookups.forEach(Runnable::run);
    host.settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Alert", text(dialog, R.id.title_text));
  }

  @Test
  public void failedLookupsEndTheProgressDialog() throws Exception {
    // A body without the comma fields gives the title but no status, so the status field stays
    // hidden.
    Audio412174 screen = launch("offline").get();
    showInfo(screen, 0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Radio", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));

    // The lookup for the missing asset fails, so its progress dialog closes and the screen shows
    // the retrieval-failure toast.
    showInfo(screen, 1);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(screen.getString(R.string.metadata_unable_to_retrieve), ShadowToast.getTextOfLatestToast());
  }
}
