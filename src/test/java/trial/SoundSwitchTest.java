package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** The sound setting is read from the record store at the start and written at once on a switch. */
public class SoundSwitchTest {
  @Test
  public void switchIsReadAtStartAndWrittenAtOnce() throws Exception {
    start("0", "1", "1");
    Object game = getStatic("unnamed.Game", "instance");
    assertFalse("read from the store", (Boolean) get(game, "soundOn"));
    toMenu();
    tap(DOWN);
    tap(DOWN);
    tap(DOWN);
    tap(RIGHT);
    assertTrue((Boolean) get(game, "soundOn"));
    assertTrue("written to the store", (Boolean) call(create("unnamed.SaveStore"), "isSoundOn"));
    tap('4');
    tap(SELECT);
    assertTrue((Boolean) get(game, "soundOn"));
    assertTrue((Boolean) call(create("unnamed.SaveStore"), "isSoundOn"));
  }
}
