package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** Other faults: landing on the front wheel, and a 45 degree rise or drop ridden without the
 * matching lean, each crash with their message. */
public class FaultsTest {
  @Test
  public void faultsCrashWithTheirMessage() throws Exception {
    Object level = newGame("1", "4", "1");
    hold(UP);
    await("the jump off the ramp", 10000, () -> !(Boolean) call(level, "isRearWheelGrounded"));
    hold(RIGHT);
    assertEquals("Landed on front wheel", crash(level));

    for (int option = 3; option <= 4; option++) {
      tap(SOFT_LEFT);
      awaitState("unnamed.GameCanvas", 10);
      tap('9');
      Object menu = toMenu();
      tap(DOWN);
      tap(DOWN);
      while (num(menu, "option") < option)
        tap(RIGHT);
      choose(4);
      Object slope = awaitState("unnamed.GameLevel", 1);
      hold(UP);
      if (option == 4) {
        await("a run-up", 5000, () -> x(slope) > 30);
        hold(0);
      }
      assertEquals(option == 3 ? "45\u00B0 Upward Slope" : "45\u00B0 Downward Slope", crash(slope));
    }
  }
}
