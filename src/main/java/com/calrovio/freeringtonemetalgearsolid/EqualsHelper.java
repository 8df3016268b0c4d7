package com.calrovio.freeringtonemetalgearsolid;

/**
 * Null-safe equality for fields that may be unset.
 */
final class EqualsHelper {

  private EqualsHelper() {
  }

  static boolean areEqual(Object first, Object second) {
    return first == second || (first != null && first.equals(second));
  }
}
