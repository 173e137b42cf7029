package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** Leaving race level 2 saves it as the last and highest level; after the lose screen and a
 * key, the menu offers it. */
public class ProgressTest {
  @Test
  public void levelReachedIsSavedAndOffered() throws Exception {
    Object level = newGame();
    ride(level);
    tap(SOFT_RIGHT);
    awaitState("unnamed.GameLevel", 1);
    tap(SOFT_LEFT);
    Object lose = awaitState("unnamed.GameCanvas", 10);
    Object store = create("unnamed.SaveStore");
    assertEquals(2, ((Number) call(store, "getLastLevel")).intValue());
    assertEquals(2, ((Number) call(store, "getMaxLevel")).intValue());
    await("the lose picture", 5000, () -> get(lose, "resultImage") != null);
    tap('9');
    assertEquals("offered in the menu", 2, num(toMenu(), "option"));
  }
}
