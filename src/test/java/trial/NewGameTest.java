package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** New Game loads race level "Level 1", which can be ridden to LEVEL CLEAR; Next loads the next one. */
public class NewGameTest {
  @Test
  public void newGameRidesLevelOneAndNextLoadsLevelTwo() throws Exception {
    Object level = newGame();
    assertEquals(4, num(level, "levelIndex"));
    assertTrue("the map is loaded", (Integer) get(level, "mapWidth") > 0);
    assertTrue("\"Level 1\" is shown", System.currentTimeMillis() - (Long) get(level, "messageTimer") < 5000);
    assertEquals("no finger on the hand", 0, num(level, "handFrame"));
    Object map = get(level, "tileMap");
    ride(level);
    tap(SOFT_RIGHT);
    assertSame(level, awaitState("unnamed.GameLevel", 1));
    assertEquals(5, num(level, "levelIndex"));
    assertNotSame("the next map", map, get(level, "tileMap"));
  }
}
