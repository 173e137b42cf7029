/*
 * Plays short MIDI sound effects through the Siemens media API, with one Player per effect. The
 * constructor creates all five players. playSound stops whichever players are running and then
 * prefetches and starts the chosen one, so only one effect sounds at a time. releaseSounds closes
 * and drops every player.
 */
package unnamed;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

public class SoundPlayer
{
    public static final int SOUND_WINGAME = 0;
    public static final int SOUND_GO = 1;
    public static final int SOUND_WIN = 2;
    public static final int SOUND_CRASH = 3;
    public static final int SOUND_UNUSED = 4;
    public static final int SOUND_INTRO = 5;
    
    private Player crashPlayer;
    private Player winPlayer;
    private Player goPlayer;
    private Player introPlayer;
    private Player wingamePlayer;

    /**
     * All players are created in one try block, so a failure leaves the failing player and every
     * player after it null, while those before it stay usable.
     */
    public SoundPlayer()
    {
	// load some sounds
	try
	{
	    introPlayer = Manager.createPlayer(Game.RES_PATH + "intro.mid");
	    crashPlayer = Manager.createPlayer(Game.RES_PATH + "crash.mid");
	    winPlayer = Manager.createPlayer(Game.RES_PATH + "win.mid");
	    goPlayer = Manager.createPlayer(Game.RES_PATH + "go.mid");
	    wingamePlayer = Manager.createPlayer(Game.RES_PATH + "wingame.mid");
	}
	catch (Exception e)
	{
	    System.out.println("can't load sounds");
	}
    }

    public void playSound(int sound)
    {
	// If the chosen player is null, its case throws a NullPointerException, which the catch below
	// turns into the "can't play" message.
	try
	{
	    // stop sound beforehand
	    if (introPlayer != null && introPlayer.getState() == Player.STARTED)
	    {
		introPlayer.stop();
	    }
	    if (crashPlayer != null && crashPlayer.getState() == Player.STARTED)
	    {
		crashPlayer.stop();
	    }
	    if (winPlayer != null && winPlayer.getState() == Player.STARTED)
	    {
		winPlayer.stop();
	    }
	    if (wingamePlayer != null && wingamePlayer.getState() == Player.STARTED)
	    {
		wingamePlayer.stop();
	    }
	    
	    if (goPlayer != null && goPlayer.getState() == Player.STARTED)
	    {
		goPlayer.stop();
	    }
	    
	    // SOUND_UNUSED matches no case, so passing it only stops whatever effect is playing.
	    switch (sound)
	    {
	    case SoundPlayer.SOUND_WINGAME:
		wingamePlayer.prefetch();
		wingamePlayer.start();
		
		break;
	    case SoundPlayer.SOUND_GO:
		goPlayer.prefetch();
		goPlayer.start();
		break;

	    case SoundPlayer.SOUND_WIN:
		winPlayer.prefetch();
		winPlayer.start();
		break;
	    case SoundPlayer.SOUND_CRASH:
		crashPlayer.prefetch();
		crashPlayer.start();
		break;
	    case SoundPlayer.SOUND_INTRO:
		introPlayer.prefetch();
		introPlayer.start();
		break;
	    }
	}
	catch (Exception e)
	{
	    System.out.println("can't play");
	}
    }

    public void releaseSounds()
    {
	if (introPlayer != null)
	{
	    introPlayer.close();
	}
	if (crashPlayer != null)
	{
	    crashPlayer.close();
	}
	if (winPlayer != null)
	{
	    winPlayer.close();
	}
	if (goPlayer != null)
	{
	    goPlayer.close();
	}
	if (wingamePlayer != null)
	{
	    wingamePlayer.close();
	}

	// Nulling the fields after closing them makes the stop checks in playSound skip the closed
	// players.
	wingamePlayer = null;
	goPlayer = null;
	crashPlayer = null;
	winPlayer = null;
	introPlayer = null;
	System.gc();
    }
}
