/*
 * Stand-in for the Siemens phone API (com.siemens.mp.media.Manager), which no registry serves.
 * It opens the named resource as the phone would, and fails when it is missing; it plays no sound.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {

  public static Player createPlayer(String locator) throws IOException {
    InputStream in = Manager.class.getResourceAsStream(locator);
    if (in == null)
      throw new IOException("no such resource: " + locator);
    in.close();
    return new Player();
  }
}
