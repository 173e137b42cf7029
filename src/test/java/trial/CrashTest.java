package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** Leaning back too far crashes; the run restarts 2.5 s later at the last restart column with one
 * more finger; the fifth crash of a race level is game over, then the lose screen. Sounds on. */
public class CrashTest {
  @Test
  public void crashesRestartAndTheFifthIsGameOver() throws Exception {
    Object level = newGame();
    Object rider = get(level, "rider");
    int restartX = ((int[]) get(level, "startColumns"))[1] * 12 + 10;
    hold(UP);
    await("the second restart column", 10000, () -> x(level) > restartX + 10);
    hold(DOWN);
    await("a stop", 5000, () -> num(rider, "power") == 0 && (Long) get(level, "horizontalSpeed") == 0);
    for (int fault = 1; fault <= 5; fault++) {
      awaitState("unnamed.GameLevel", 1);
      hold(LEFT);
      assertEquals("Leaned back too far", crash(level));
      long crashTime = (Long) get(rider, "crashTime");
      assertTrue("the crash sound", playing("crash"));
      if (fault == 5)
        break;
      int hand = fault;
      await("the restart", 5000, () -> num(level, "handFrame") == hand);
      assertTrue(System.currentTimeMillis() - crashTime >= 2500);
      assertEquals("at the last restart column", restartX, x(level));
    }
    awaitState("unnamed.GameLevel", 11);
    assertTrue("the game over sound", playing("go"));
    awaitState("unnamed.GameCanvas", 10);
  }
}
