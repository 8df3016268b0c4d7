/*
 * Turns a millisecond count into a clock string, using a fixed US locale.
 */
package com.calrovio.freeringtonemetalgearsolid;

import java.util.Locale;

/**
 * Formats a position in milliseconds as m:ss, or h:mm:ss from one hour on. Negative positions
 * show as 0:00.
 */
final class TimeFormatter {

  private TimeFormatter() {
  }

  static String formatTime(int milliseconds) {
    // Integer division drops the part below a second. For example, 3,725,999 ms gives 3725 s,
    // which prints as 1:02:05, and 65,000 ms prints as 1:05.
    int totalSeconds = Math.max(0, milliseconds) / 1000;
    int hours = totalSeconds / 3600;
    int minutes = (totalSeconds / 60) % 60;
    int seconds = totalSeconds % 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
