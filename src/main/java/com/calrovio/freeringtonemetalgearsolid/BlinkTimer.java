/*
 * Keeps the Runnable that blinks a view, fixed when the timer is made.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * Holds the step that blinks a view on and off.
 */
final class BlinkTimer {

  final Runnable blinkStep;

  BlinkTimer(Runnable blinkStep) {
    this.blinkStep = blinkStep;
  }
}
