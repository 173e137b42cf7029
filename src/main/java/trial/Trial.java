package trial;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameCanvas;

public class Trial extends MIDlet {
  
  public static final String title = "Trial Challenge";
  public GameCanvas gameView;

  
  public void destroyApp(boolean unconditional) {    
    Display.getDisplay(this).setCurrent(null);
  }
    
  public void pauseApp() { }
  
  public void startApp(){
      // A resume after pauseApp keeps the screen that was shown.
      if (gameView != null)
        return;
      Game.init(this);
      startCanvas(GameCanvas.SPLASH);   
  }
  
  public void startCanvas(byte startState) {
    // The old canvas is released and nulled first, so the null check below always builds a new
    // canvas in the requested state.
    disposeGame();
    if (gameView == null)
      gameView = new GameCanvas(this, startState);
    showScreen(gameView);
    
  }
  
  public void disposeGame() {
    if (gameView != null)
      gameView.releaseResources();
    gameView = null;
    System.gc();
  }      
  public void exit() {
    disposeGame();
    Game.getInstance().dispose();
    // destroyApp only clears the current screen; notifyDestroyed then tells the platform the
    // MIDlet has ended.
    destroyApp(false);
    notifyDestroyed();
  }
  
  public void showScreen(Displayable d) {
    Display.getDisplay(this).setCurrent(d);
  }
  
}
