/*
 * From the menu, UP wraps the highlight to the last item; selecting it must make another MIDlet
 * current within ten seconds.
 */
package trial;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static trial.Host.*;

/** "Exit" ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    start();
    toMenu();
    tap(UP);
    tap(SELECT);
    await("the MIDlet to end", 10000,
        () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("trial.Trial"));
  }
}
