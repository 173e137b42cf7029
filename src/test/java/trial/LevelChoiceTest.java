package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** On "Level N", 4/6 and left/right change N within 1 and the highest level reached. */
public class LevelChoiceTest {
  @Test
  public void levelStaysWithinOneAndTheHighestReached() throws Exception {
    start("1", "3", "2");
    Object menu = toMenu();
    assertEquals("the last level reached is offered", 2, num(menu, "option"));
    tap(DOWN);
    tap(DOWN);
    int[] keys = {RIGHT, '6', '4', LEFT, LEFT, '4', '6'};
    int[] expected = {3, 3, 2, 1, 1, 1, 2};
    tapAndCheck(menu, "option", keys, expected);
  }
}
