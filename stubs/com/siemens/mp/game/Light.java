/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game.Light), which no registry serves.
 * The phone switches its display backlight on; the emulator has no backlight, so this does nothing.
 */
package com.siemens.mp.game;

public class Light {

  public static void setLightOn() {
  }
}
