/*
 * Opens the screen with external storage mounted, uses a row's context menu to make a track the
 * default ringtone, notification or alarm sound, and checks the result in the media-store inserts
 * the resolver records and in RingtoneManager's defaults. open must run first in each test,
 * because it creates host and screen and sets the storage state, the provider and the
 * write-settings op that the screen reads. assertDefault checks the latest insert against the
 * default URI and compares the copied file byte for byte with the asset. The other tests cover the
 * write-settings request and the three refusals, each of which must leave no insert behind.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

  private Host host;
  private Audio412174 screen;

  /** Opens the screen with storage mounted and its permission granted, as a user would. */
  private void open(boolean canWriteSettings) {
    // The storage state is set before the screen opens; a test changes it later to make the screen
    // refuse a request.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The app targets SDK 28, whose media store takes a file by its path (_data); Robolectric's
    // FakeMediaProvider refuses that as scoped storage does, so the resolver just records inserts.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    host = new Host();
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    allowWriteSettings(canWriteSettings);
    screen = Robolectric.buildActivity(Audio412174.class).setup().get();
    host.settle();
  }

  /** What the system's write-settings screen changes: the app op; a new install has the default. */
  private void allowWriteSettings(boolean allowed) {
    shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
     android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
  }

  /**
   * select also asserts that the screen reports the item as handled, so an unknown group fails the
   * test at once.
   */
  private void select(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    assertTrue(screen.onContextItemSelected(item));
    host.settle();
  }

  /** The default of the type is the media store entry of a copy of the track in its folder. */
  private void assertDefault(int type, String folder, String flag, int track) throws Exception {
    // Only the latest insert is read, so each call checks the copy made by the select just before
    // it.
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
    ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    // Cutting the last segment checks that the default is a row of the external audio table, for
    // example a URI ending in media/5 trimmed to the table's URI.
    assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), uri.toString().substring(0, uri.toString().lastIndexOf('/')));
    assertTrue(values.getAsBoolean(flag));
    String file = host.app.getResources().getStringArray(R.array.Audio412174_track_files)[track];
    File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
    // The copy must sit in the public folder for that kind of sound and keep the asset's file
    // name.
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), file), copy);
    try (InputStream asset = host.app.getAssets().open(file)) {
      assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
    }
  }

  @Test
  public void eachKindOfSoundBecomesTheDefaultAsACopyOfTheTrack() throws Exception {
    open(true);

    // Group 1 makes a ringtone, 2 a notification sound and 3 an alarm sound; the item id is the
    // track index, and each default is checked before the next select.
    select(1, 0);
    assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, 0);
    select(2, 1);
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
    select(3, 2);
    assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, 2);
  }

  @Test
  public void withoutWriteSettingsTheSystemScreenIsAskedAndGrantingItCarriesOn() throws Exception {
    open(false);
    select(2, 1);
    // Without the op nothing is set, so the notification default is still null while the dialog
    // waits.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
    // The screen starts the system screen with request code 50 and waits for that result.
    assertEquals(50, request.requestCode);

    // The op is allowed before the result is delivered, as the system screen would leave it; the
    // screen then carries out the pending notification request for track 1.
    allowWriteSettings(true);
    shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
    host.settle();
    assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, 1);
  }

  @Test
  public void liveStreamNoPhoneServiceAndUnmountedStorageEachGetTheirToast() throws Exception {
    // A fresh saved playlist, as the playlist manager writes it, with a live stream at index 1.
    Host.savePlaylist(new String[]{"alert.wav", "http://radio.invalid/stream"}, new String[]{"Alert", "Radio"},
     new String[]{"", ""}, new String[]{"ASSET", "LIVE"});
    open(true);

    select(3, 1);
    assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    // A phone type of none makes the ringtone request refuse with a toast, while the storage is
    // still mounted.
    shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 0);
    assertEquals("A ringtone needs phone service", ShadowToast.getTextOfLatestToast());
    // Read-only storage counts as no storage, so the notification sound has nowhere to be copied
    // to.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    select(2, 0);
    assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
    // None of the three refusals may reach the media store, so the recorded inserts stay empty.
    assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
  }
}
