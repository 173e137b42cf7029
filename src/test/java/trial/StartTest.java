/*
 * Follows one canvas from the splash (state 0) through the title with its intro sound (state 1) to
 * the menu, highlighting item 0.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** Splash, title, a key, the intro scroll and the menu sliding in. */
public class StartTest {
  @Test
  public void startShowsSplashTitleAndSlidesInTheMenu() throws Exception {
    start();
    Object canvas = awaitState("unnamed.GameCanvas", 0);
    await("logo.png on the splash", 5000, () -> get(canvas, "image") != null);
    // Timed from when the logo is loaded, to bound the splash's time on screen.
    long splash = System.currentTimeMillis();
    awaitState("unnamed.GameCanvas", 1);
    await("the intro sound", 5000, () -> playing("intro"));
    assertTrue("the splash stays about a second", System.currentTimeMillis() - splash > 700);
    assertSame(canvas, toMenu());
    assertEquals(0, num(canvas, "selected"));
  }
}
