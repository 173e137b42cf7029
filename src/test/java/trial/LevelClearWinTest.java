package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** With level 18 reached, its LEVEL CLEAR and Next show the win screen; a key goes back to
 * the title. Sounds on. */
public class LevelClearWinTest {
  @Test
  public void lastLevelClearShowsTheWinScreen() throws Exception {
    Object level = newGame("1", "18", "18");
    assertEquals(21, num(level, "levelIndex"));
    ride(level);
    assertTrue("the level clear sound", playing("win"));
    tap(SOFT_RIGHT);
    Object win = awaitState("unnamed.GameCanvas", 9);
    await("the win picture", 5000, () -> get(win, "resultImage") != null);
    assertTrue("the win game sound", playing("wingame"));
    tap('3');
    assertSame(win, awaitState("unnamed.GameCanvas", 1));
  }
}
