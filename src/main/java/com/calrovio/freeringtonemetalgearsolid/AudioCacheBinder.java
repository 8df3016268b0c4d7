/*
 * Wraps a service in a weak reference for a bound client. The client reads serviceReference and
 * gets null once the service has been collected.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the audio services hand to a bound client. It holds the service weakly, so a
 * client that outlives it does not keep it in memory.
 */
public class AudioCacheBinder<T> extends Binder {

  final WeakReference<T> serviceReference;

  AudioCacheBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
