package com.calrovio.freeringtonemetalgearsolid;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads and leaves the
 * screen's ad area empty, so that the screen runs as it would with no ad to show.
 */
final class AdManager {

  private AdManager() {
  }

  static void loadAd(Activity activity, LinearLayout adContainer) {
  }

  static void resetAds() {
  }
}
