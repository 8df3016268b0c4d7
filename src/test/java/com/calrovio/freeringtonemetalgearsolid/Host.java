/*
 * Stands in for the system under Robolectric. The constructor resets the app's static state,
 * creates the soundboard and cache services and registers their binders, so the screen's
 * bindService calls connect. settle runs the main looper in a loop. Each round it hands one
 * started intent that is not a bind to its cached service with a rising start id, and idles every
 * other looper, until nothing is pending. Services are created once per Host and shared between
 * binding and starting, so a test reaches the same instance through service(Class).
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does Android's part for the app under Robolectric: one instance of each service, the real
 * binders for the screen's bindService calls, and each started intent handed to its service.
 */
final class Host {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by class name, so a bound intent and a started intent for the same component reach one
   * instance.
   */
  private final Map<String, Service> services = new HashMap<String, Service>();
  /**
   * Robolectric records a bindService intent among the started ones; Android starts nothing.
   */
  private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
  /**
   * Gives each onStartCommand a new start id, beginning at 1.
   */
  private int startId;

  Host() {
    // AsyncTasks run on the thread that executes them; their results are posted as on a device.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Each test is a new process: nothing static is left of an earlier test's app, such as
    // LocalBroadcastManager's instance with its receivers, the cache maps or the playlists.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    ReflectionHelpers.<Set<?>>getStaticField(AudioService.class, "runningServices").clear();
    Audio412174_PlaylistManager.setCurrentPlaylist(null);
    // Binds are matched on the whole intent, action included, so these intents must equal the ones
    // the screen binds with.
    bindable(new Intent("com.calrovio.freeringtonemetalgearsolid.soundboard.action.START", null, app, SoundboardService.class));
    bindable(new Intent(app, AudioCacheService.class));
  }

  private void bindable(Intent intent) {
    // The service is created first, so that the binder from its onBind is the one the screen
    // receives.
    Service service = service(intent.getComponent());
    bindIntents.add(new Intent.FilterComparison(intent));
    // The binder is captured once here, and every later bind for this intent gets the same one.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
  }

  <T extends Service> T service(Class<T> serviceClass) {
    return serviceClass.cast(service(new ComponentName(app, serviceClass)));
  }

  private Service service(ComponentName component) {
    Service service = services.get(component.getClassName());
    if (service == null) {
      try {
        // Built and created through Robolectric, so its onCreate runs.
        service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(component.getClassName(), service);
    }
    return service;
  }

  /**
   * Creates the IntentService and holds its worker thread: it takes each intent only when settle
   * runs it, as when busy.
   */
  void holdWorker(Class<? extends Service> serviceClass) {
    // Creating the service first makes sure its worker thread exists before the search below.
    service(serviceClass);
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // IntentService names its worker thread IntentService[name] after the name passed to its
      // constructor. This search therefore finds only services that pass their simple class name,
      // as SetRingtoneService does.
      if (looper.getThread().getName().equals("IntentService[" + serviceClass.getSimpleName() + "]")) {
        // A paused looper keeps its messages until settle idles it.
        shadowOf(looper).pause();
      }
    }
  }

  /**
   * Hands every started intent to its service and runs all loopers until nothing is left to do.
   */
  void settle() {
    // 200 rounds bound a loop in which services keep starting one another. Reaching the bound
    // throws below.
    for (int round = 0; round < 200; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      // This removes the intent from Robolectric's list, so each intent is handled once.
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        // Binds are already wired up in the constructor, so the recorded intent is dropped.
        if (bindIntents.contains(new Intent.FilterComparison(intent))) {
          continue;
        }
        // Only one started intent is handled per round, so the main looper runs between
        // deliveries.
        service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        continue;
      }
      // Background loopers, held IntentService workers included, run their queued work here.
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper()) {
          shadowOf(looper).idle();
        }
      }
      // Results posted back from those threads run before the idle check.
      shadowOf(Looper.getMainLooper()).idle();
      // peek does not consume, so an intent that is still pending carries over to the next round.
      if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
    throw new IllegalStateException("the app did not settle");
  }

  /**
   * Saves the screen's playlist file with these tracks, as the playlist manager writes it, so that
   * the screen's LOAD finds it fresh.
   */
  static void savePlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
    // The builder path and the file name must match what the screen's playlist manager loads.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio412174/playlist_849429_731979_412174", null);
    try (DataOutputStream out = new DataOutputStream(
     RuntimeEnvironment.getApplication().openFileOutput("Audio412174_playlist.json", 0))) {
      new Playlist.PlaylistStore(builder.expandTracks(files, titles, descriptions, types).build()).write(out);
    }
  }

  /**
   * Lays the list out and gives the title of each row.
   */
  static List<String> rowTitles(RecyclerView recyclerView) {
    // RecyclerView creates child views only for rows inside its laid-out height. The 4000-pixel
    // bounds let a long list lay out every row.
    recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
     View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recyclerView.layout(0, 0, 480, 4000);
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      titles.add(((TextView)recyclerView.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  /**
   * Android's own managed dialogs: showDialog, dismissDialog and removeDialog as Activity does
   * them, so a dialog that is open when the screen is recreated is shown again. Robolectric keeps
   * a map of its own instead. robolectric.properties puts it in place for every test.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
      // @Direct calls Activity's own method rather than this shadow, so the real dialog
      // bookkeeping runs.
      return Reflector.reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
      Reflector.reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
      Reflector.reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }
  }

  /**
   * Names the Activity methods that the reflector calls directly, bypassing the shadow.
   */
  @ForType(Activity.class)
  interface ActivityDialogs {

    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void dismissDialog(int id);

    @Direct
    void removeDialog(int id);
  }
}
