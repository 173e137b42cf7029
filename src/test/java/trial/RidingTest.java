/*
 * Checks riding on race levels 1 and 2 by holding keys and reading level and rider fields, then
 * blanks the map ahead to force a fall.
 */
package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** Throttle, brake and lean; a ramp throws the bike up; a step stops it until climbed; the tap combo;
 * a fall below the map restarts the run. */
public class RidingTest {
  @Test
  public void throttleBrakeLeanRampStepAndCombo() throws Exception {
    Object level = newGame();
    Object rider = get(level, "rider");
    int ground = y(level);

    hold(UP);
    Thread.sleep(500);
    int power = num(rider, "power");
    assertTrue("throttle raises the power: " + power, power > 40);
    assertTrue("and the bike moves", x(level) > 20);
    hold(DOWN);
    Thread.sleep(300);
    assertTrue("the brake takes it down", num(rider, "power") < power / 2);
    hold(LEFT);
    await("a lean back", 2000, () -> num(rider, "pose") < 5);

    hold(UP);
    // A one-element array lets the lambda keep the most negative vertical speed seen; negative is
    // upward, so a value left at 0 means no lift.
    long[] thrown = {0};
    await("the bike past the ramp", 10000, () -> {
      thrown[0] = Math.min(thrown[0], (Long) get(level, "verticalSpeed"));
      // Tiles are 12 pixels wide, so this means past column 24.
      return x(level) > 12 * 24;
    });
    assertTrue("the ramp throws the bike up", thrown[0] < 0);

    ride(level);
    tap(SOFT_RIGHT);
    awaitState("unnamed.GameLevel", 1);
    ground = y(level);
    hold(UP);
    Thread.sleep(1500);
    int stop = x(level);
    Thread.sleep(300);
    assertEquals("the step stops the bike", stop, x(level));
    hold(LEFT);
    await("the front wheel up", 3000, () -> num(rider, "pose") <= 1);
    hold(UP);
    Thread.sleep(800);
    assertTrue("over the step", x(level) > stop + 24 && y(level) <= ground - 12);

    hold(0);
    for (int key : new int[] {LEFT, RIGHT, LEFT, RIGHT, LEFT})
      tap(key);
    assertEquals("the combo fires", 4, num(level, "keyComboStage"));

    // Four columns ahead of the rider; zeroing every row from there to the map's end leaves no
    // ground, so the bike drops below the map.
    int pit = x(level) / 12 + 4;
    for (byte[] row : (byte[][]) get(level, "tileMap"))
      java.util.Arrays.fill(row, pit, row.length, (byte) 0);
    hold(UP);
    await("the bike over the pit", 10000, () -> x(level) > pit * 12);
    // The fall restarts the run at an earlier column, so x drops back before the pit.
    await("the restart after the fall", 10000, () -> x(level) < pit * 12);
  }
}
