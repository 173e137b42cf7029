package trial;

import org.junit.Test;

import static trial.Host.*;

/** The left soft key leaves a tutorial level to the title and a race level to the lose screen. */
public class QuitTest {
  @Test
  public void leftSoftKeyLeavesTheLevel() throws Exception {
    start();
    toMenu();
    choose(1);
    awaitState("unnamed.GameLevel", 12);
    tap(SOFT_LEFT);
    toMenu();
    choose(0);
    awaitState("unnamed.GameLevel", 1);
    tap(SOFT_LEFT);
    awaitState("unnamed.GameCanvas", 10);
  }
}
