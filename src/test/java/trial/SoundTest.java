package trial;

import org.junit.Test;

import static org.junit.Assert.*;
import static trial.Host.*;

/** With the sound off, neither the title nor a crash starts a player (CrashTest, LevelClearWinTest
 * and StartTest see them start with the sound on). */
public class SoundTest {
  @Test
  public void noSoundWhenOff() throws Exception {
    Object level = newGame("0", "1", "1");
    hold(LEFT);
    crash(level);
    for (String sound : new String[] {"intro", "crash", "win", "go", "wingame"})
      assertFalse(sound, playing(sound));
  }
}
