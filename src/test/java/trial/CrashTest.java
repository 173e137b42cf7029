package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** J10: leaning back too far crashes; the run restarts 2.5 s later at the last restart column with one
 * more finger; the fifth crash of a race level is game over, then the lose screen. Sounds on (J16). */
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
    for (int crash = 1; crash <= 5; crash++) {
      awaitState("unnamed.GameLevel", 1);
      hold(LEFT);
      await("crash " + crash, 5000, () -> (Long) get(rider, "crashTime") != 0);
      hold(0);
      long crashTime = (Long) get(rider, "crashTime");
      assertEquals("Leaned back too far", get(level, "message"));
      assertTrue("the crash sound", playing("crash"));
      if (crash == 5)
        break;
      int hand = crash;
      await("the restart", 5000, () -> num(level, "handFrame") == hand);
      assertTrue(System.currentTimeMillis() - crashTime >= 2500);
      assertEquals("at the last restart column", restartX, x(level));
    }
    awaitState("unnamed.GameLevel", 11);
    assertTrue("the game over sound", playing("go"));
    awaitState("unnamed.GameCanvas", 10);
  }
}
