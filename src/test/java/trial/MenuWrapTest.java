package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** 2/8 and up/down move the highlight, wrapping at both ends. */
public class MenuWrapTest {
  @Test
  public void highlightMovesAndWraps() throws Exception {
    start();
    Object menu = toMenu();
    int[] keys = {UP, DOWN, '8', '8', '2', '2', '2', DOWN};
    int[] expected = {5, 0, 1, 2, 1, 0, 5, 0};
    tapAndCheck(menu, "selected", keys, expected);
  }
}
