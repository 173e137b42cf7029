/*
 * Stand-in for the Siemens phone API (com.siemens.mp.media.Player), which no registry serves.
 * It keeps the state a phone's player goes through (prefetched, started, stopped, closed) and plays
 * no sound.
 */
package com.siemens.mp.media;

public class Player {

  public static final int STARTED = 400;
  private static final int REALIZED = 200, PREFETCHED = 300, CLOSED = 0;

  private int state = REALIZED;

  Player() {
  }

  public int getState() {
    return state;
  }

  public void prefetch() {
    if (state == REALIZED)
      state = PREFETCHED;
  }

  public void start() {
    if (state != CLOSED)
      state = STARTED;
  }

  public void stop() {
    if (state == STARTED)
      state = PREFETCHED;
  }

  public void close() {
    state = CLOSED;
  }
}
