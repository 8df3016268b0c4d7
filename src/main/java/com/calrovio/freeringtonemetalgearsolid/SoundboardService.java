/*
 * Keeps all of AudioService's behaviour and changes only the prefix on its actions, such as the
 * one ending in START.
 */
package com.calrovio.freeringtonemetalgearsolid;

/**
 * The audio service of the soundboard screens: it takes its actions under the soundboard prefix.
 */
public class SoundboardService extends AudioService {

  @Override
  protected String getActionPrefix() {
    return "com.calrovio.freeringtonemetalgearsolid.soundboard.action.";
  }
}
