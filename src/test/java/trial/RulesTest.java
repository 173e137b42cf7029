package trial;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** The game's rules, by part, run on the MIDlet's own classes in the host. */
public class RulesTest {
  @BeforeClass
  public static void startHost() throws Exception {
    start();
    toMenu();
  }

  /** GameLevel: surface height and tilt for each group of tile types. */
  @Test
  public void surfaceHeightAndTiltPerTileType() throws Exception {
    Object level = create("unnamed.GameLevel", (byte) 0);
    map(level, 0, new byte[][] {
        {0, 0, 0, 0, 0, 0, 0, 45, 0},
        {0, 43, 1, 14, 15, 10, 12, 43, 8},
        {0, 44, 44, 44, 44, 44, 44, 44, 44}});
    int[][] cases = { // column, pixel in the tile, surface y, tilt
        {0, 0, (3 + 20) * 12, 0}, // no ground
        {1, 5, 12, 0}, // flat, full tile
        {2, 5, 18, 0}, // flat, half tile
        {3, 3, 21, -3}, // 45 degree rise
        {4, 3, 15, 3}, // 45 degree drop
        {5, 4, 22, -2}, // gentle rise (a ramp)
        {6, 4, 20, 2}, // gentle drop
        {7, 5, 12, 0}, // values above 44 are passed over
        {8, 2, 16, -2}, // hump, rising end
        {8, 7, 15, 0}, // hump, top
        {8, 11, 18, 2}, // hump, falling end
        {9, 3, 16, -2}}; // past the map: the last column
    for (int[] c : cases) {
      int x = c[0] * 12 + c[1];
      assertEquals("surface at " + x, c[2], call(level, "getSurfaceY", x));
      assertEquals("tilt at " + x, c[3], call(level, "getSurfaceTilt", x));
    }
    byte[][] setOne = {{0, 0}, {28, 33}, {44, 44}};
    map(level, 0, setOne);
    assertEquals(12 + 3, call(level, "getSurfaceY", 12 + 3));
    assertEquals(3, call(level, "getSurfaceTilt", 12 + 3));
    map(level, 1, setOne);
    assertEquals("set 1: 28 is a table", 12 + 9, call(level, "getSurfaceY", 2));
    assertEquals("set 1: 33 is flat", 12, call(level, "getSurfaceY", 12 + 3));
    assertEquals(0, call(level, "getSurfaceTilt", 12 + 3));
  }

  static void map(Object level, int tileSet, byte[][] tiles) throws Exception {
    set(level, "tileMap", tiles);
    set(level, "mapHeight", tiles.length);
    set(level, "mapWidth", tiles[0].length);
    call(level, "loadTileSet", tileSet);
  }

  /** Game: the map file and the place in it for a level index (groups of 4, 6, 4, 3, 3, 2). */
  @Test
  public void mapPathAndOffsetPerLevel() throws Exception {
    Object game = getStatic("unnamed.Game", "instance");
    int[][] cases = {{0, 0, 0}, {3, 0, 3}, {4, 1, 0}, {9, 1, 5}, {10, 2, 0}, {17, 4, 0}, {21, 5, 1}};
    for (int[] c : cases) {
      assertEquals("/trial/res/map" + c[1] + ".dat", call(game, "getMapPath", (byte) c[0]));
      assertEquals(c[2], ((Number) call(game, "getMapOffset", (byte) c[0])).intValue());
    }
  }

  /** SaveStore: tutorial levels save nothing, race level n is saved as n - 3 up to 18, and the
   * highest level is only raised. */
  @Test
  public void saveProgressBounds() throws Exception {
    Object store = create("unnamed.SaveStore");
    int[][] cases = {{3, 1, 1}, {10, 7, 7}, {5, 2, 7}, {40, 18, 18}}; // level index, last, highest
    for (int[] c : cases) {
      call(store, "saveProgress", (byte) c[0]);
      assertEquals("last after " + c[0], c[1], ((Number) call(store, "getLastLevel")).intValue());
      assertEquals("highest after " + c[0], c[2], ((Number) call(store, "getMaxLevel")).intValue());
    }
  }

  /** Biker: each pose and lean gives its frame and wheel offsets. */
  @Test
  public void poseFramesAndWheelOffsets() throws Exception {
    Object bike = create("unnamed.Biker");
    int[][] cases = { // pose, lean, frame, rear centre x, rear bottom, front centre x, front bottom
        {5, 0, 0, 2, 25, 20, 25},
        {5, 2, 2, 2, 25, 20, 25},
        {3, 2, 10, 5, 28, 22, 22},
        {3, 1, 11, 5, 27, 22, 21},
        {0, 0, 27, 11, 27, 23, 16},
        {10, 0, 30, -2, 15, 11, 27}};
    for (int[] c : cases) {
      call(bike, "setPose", (byte) c[0], (byte) c[1]);
      String what = "pose " + c[0] + " lean " + c[1];
      assertEquals(what, c[2], num(bike, "frame"));
      assertEquals(what, c[3], call(bike, "getRearWheelCenterX"));
      assertEquals(what, c[4], call(bike, "getRearWheelBottom"));
      assertEquals(what, c[5], call(bike, "getFrontWheelCenterX"));
      assertEquals(what, c[6], call(bike, "getFrontWheelBottom"));
    }
  }

  /** Biker: power up and down, and a crash counted once. */
  @Test
  public void powerUpAndDownAndOneCrash() throws Exception {
    Object bike = create("unnamed.Biker");
    Object[][] cases = { // start, hit, charge or not, result
        {0, true, true, 5}, {124, true, true, 129}, {125, true, true, 125}, {200, false, true, 201},
        {5, true, false, 0}, {30, true, false, 20}, {0, false, false, -1}};
    for (Object[] c : cases) {
      set(bike, "power", c[0]);
      call(bike, (Boolean) c[2] ? "charge" : "decreasePower", c[1]);
      assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], get(bike, "power"));
    }
    call(bike, "crash", (byte) 0, 0L, 0L);
    long first = (Long) get(bike, "crashTime");
    Thread.sleep(5);
    call(bike, "crash", (byte) 1, 0L, 0L);
    assertEquals(first, get(bike, "crashTime"));
  }
}
