package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** About shows the credits; only the right soft key brings the menu back. */
public class AboutTest {
  @Test
  public void aboutAndBack() throws Exception {
    start();
    Object menu = toMenu();
    choose(4);
    awaitState("unnamed.GameCanvas", 11);
    tap(SOFT_LEFT);
    tap(SELECT);
    assertEquals("other keys stay on the credits", 11, num(menu, "state"));
    tap(SOFT_RIGHT);
    assertSame(menu, awaitState("unnamed.GameCanvas", 5));
  }
}
