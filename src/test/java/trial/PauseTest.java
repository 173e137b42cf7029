package trial;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;
import static trial.Host.*;

/** A level hidden by another screen (a call, say) shows the pause and stands still; a key resumes.
 * The platform pausing and resuming the MIDlet keeps the level. */
public class PauseTest {
  @Test
  public void hiddenLevelPausesUntilAKey() throws Exception {
    Object level = newGame();
    hold(UP);
    Thread.sleep(500);
    hold(0);
    display().setCurrent(new Form("Incoming call"));
    await("the pause", 5000, () -> num(level, "state") == 5);
    display().setCurrent((Displayable) level);
    await("the level shown", 5000, () -> screen() == level);
    int x = x(level);
    Thread.sleep(300);
    assertEquals("still paused", 5, num(level, "state"));
    assertEquals("standing still", x, x(level));
    tap('7');
    assertEquals("resumed", 1, num(level, "state"));
    Thread.sleep(300);
    assertTrue("rolling on", x(level) > x);
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    Thread.sleep(300);
    assertSame("the level after the MIDlet's resume", level, screen());
  }
}
