package trial;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static trial.Host.*;

/** J6: "Exit" ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    start();
    toMenu();
    tap(UP);
    tap(SELECT);
    await("the MIDlet to end", 10000, new Callable<Boolean>() {
      public Boolean call() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof javax.microedition.midlet.MIDlet)
            || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("trial.Trial");
      }
    });
  }
}
