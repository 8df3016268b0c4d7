/*
 * Keeps the application context in a static volatile field set by init. isAvailable can then be
 * called from any thread and answers from the active network.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from its connectivity service. The audio
 * cache service hands it the app's context when it starts.
 */
final class NetworkChecker {

  private static volatile Context appContext;

  private NetworkChecker() {
  }

  static void init(Context context) {
    // Keeps the application context rather than the caller's, so the static field holds no
    // shorter-lived context.
    appContext = context.getApplicationContext();
  }

  /**
   * False before init, or when no network is connected.
   */
  static boolean isAvailable() {
    Context context = appContext;
    if (context == null) {
      return false;
    }
    ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    return network != null && network.isConnected();
  }
}
