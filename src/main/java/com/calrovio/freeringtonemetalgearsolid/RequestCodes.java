/*
 * Gives each caller a distinct int from one process-wide counter.
 */
package com.calrovio.freeringtonemetalgearsolid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two intents that
 * differ only in their extras are not matched to each other.
 */
final class RequestCodes {

  /**
   * The counter starts at 1000, so the first code is 1001. incrementAndGet keeps the codes
   * distinct across threads.
   */
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  static int next() {
    return lastCode.incrementAndGet();
  }
}
