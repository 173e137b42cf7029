package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** The tutorial plays levels 0-3, each after its pages (right soft key: Next, Ok), then the title. */
public class TutorialTest {
  @Test
  public void tutorialPagesLevelsAndBackToTitle() throws Exception {
    start();
    toMenu();
    choose(1);
    Object level = awaitState("unnamed.GameLevel", 12);
    int[] pages = {7, 2, 2, 2};
    for (int k = 0; k < 4; k++) {
      awaitState("unnamed.GameLevel", 12);
      assertEquals(k, num(level, "levelIndex"));
      for (int page = 0; page < pages[k]; page++) {
        assertEquals(page, num(level, "textPage"));
        tap(SOFT_RIGHT);
      }
      awaitState("unnamed.GameLevel", 1);
      ride(level);
      tap(SOFT_RIGHT);
    }
    awaitState("unnamed.GameCanvas", 1);
  }
}
