package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.Trial;

public class Game {
  
  public Trial midlet=null;
  public boolean soundOn;
  private static Game instance=null;
  public Font plainFont;
  public Font boldFont;
  /**
   * Width and height of this game
   */
  public static final int
    WIDTH=101,
    HEIGHT=80;
  
  public static final String RES_PATH="/trial/res/";
  public Biker bike;
  private Image fontImage;
  public SoundPlayer soundPlayer;
  
  public static final byte
  BIKE_STEP =3,
  BIKE_SPEED = 5;
  
  //Each group of levels in a different map file
  private static final byte[] MAP_GROUP_SIZES={4,6,4,3,3,2};
  public static final byte MAX_LEVEL=18; 
  
  /**
   * Constructor creating the game
   */
  private Game(Trial midlet){
    
    this.midlet=midlet;
    // The store is opened only to read the sound flag and is closed right away.
    SaveStore store=new SaveStore();
    soundOn=store.isSoundOn();
    store.closeStore();
    
    plainFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontImage = null;
    try {
      fontImage = Image.createImage(RES_PATH+"font.png");
    } catch (Exception e) {
      System.out.println("can't load font");
    }
    soundPlayer = new SoundPlayer();
    
    bike = new Biker();
  }
  
  ////////////////////////////////////////////////////////////
  ///////////////////SINGLETON MANAGEMENT/////////////////////
  ////////////////////////////////////////////////////////////
 
 /**
  * 
  * @param midlet Midlet to access parent methods
  */
  public static void init(Trial midlet){
      // Later calls keep the first instance and ignore the midlet passed in.
      if(instance==null){
	instance=new Game(midlet); 
      }
  }
  
  public static Game getInstance(){
      return instance;
  }
  
  
  
  
  /**
   * Return the path to the map
   * @param level Level index
   * @return Returns the path to the map
   */
  public String getMapPath(byte level){
    // Level indexes are 0-based across all maps. The group sizes sum to 22, so level 5 passes the
    // first group of 4 and is read from map1.dat.
    byte c=0;
    for(int i=0;i<MAP_GROUP_SIZES.length;i++){
      c += MAP_GROUP_SIZES[i];
      if(level < c){
        return new String(RES_PATH+"map"+i+".dat");
      }
    }//end for
    return null;//shouldn't get here
  }
  
  /**
   * Return the offset to read the level from the map
   * @param level Level index
   * @return Offset of the level within its map file
   */
  public byte getMapOffset(byte level){
    // This is the position inside the map file: level 5 gives 5-4 = 1, the second level of
    // map1.dat.
    byte c=0;
    for(int i=0;i<MAP_GROUP_SIZES.length;i++){
      if(level < c+MAP_GROUP_SIZES[i]){
        return (byte) (level-c);
      }
      c += MAP_GROUP_SIZES[i];
    }//end for
    return 0;//shouldn't get here

  }
  
  public void playSound(int sound){
    // soundOn is read from the store once, when the game is built.
    if(soundOn==false)return;

    soundPlayer.playSound(sound);
  }
  
  ////////////////////////////////////////////////////////////
  ///////////////DRAWING//////////////////////////////////////
  ////////////////////////////////////////////////////////////
  
  
  public void drawGlyphs(Graphics g, String glyphs, int x, int y,
            int anchor) {
    int ipos = 0;
    char ch;

    int len = glyphs.length();
    /*
     * account for text anchored to the right and center
     */
    if (anchor == Graphics.RIGHT)
      x -= (4 * len);
    else if (anchor == Graphics.HCENTER)
      x -= (len / 2) * 4;

    for (int i = 0; i < len; i++) {
      ch = Character.toLowerCase(glyphs.charAt(i));
      if (ch != ' ') {
    	if (ch >= 'a' && ch <= 'z')
    		ipos = ch - 'a';//position 0-25
    	else if (ch >= '0' && ch <= '9')
    		ipos = 26 + ch - '0';//positions 26-35
    	else {
    		// A character not listed here keeps the ipos of the previous glyph, or 0 if there is
    		// none.
    		switch (ch) {
    		case ':' : 
                ipos = 36;
                break;
    		case '.' : 
                ipos = 38;
                break;
    		case ',' : 
                ipos = 37;
                break;
    		case '!' :
                ipos = 41;
                break;
    		case '?' :
                ipos = 42;
                break;
    		case '-' :
                ipos = 43;
                break;
    		case '\''  :
    		  	ipos = 44;
                break;
    		case '(':
    			ipos=39;
    			break;
    		case ')':
				ipos=40;
				break;
    		// 176 is the degree sign.
    		case 176 :
                ipos = 45;
                break;
    		}
    	}
        
        // The clip shows one 3x5 cell. The glyph strip is shifted left by ipos*3 so glyph ipos
        // lands in it. For '0' (ipos 26) the strip is drawn at x-78.
        g.setClip(x, y, 3, 5);//5 high
        g.drawImage(fontImage, (x - ipos * 3/* 3 wide*/), y, 0);
      }
      x += 4;
    }
    g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);//reset clip for further drawing calls
  }
  
  public void dispose(){
    
    plainFont=null;
    boldFont=null;
    if(soundPlayer!=null)
    	soundPlayer.releaseSounds();
    soundPlayer=null;
    bike.dispose();
    bike=null;
    fontImage=null;
    
    System.gc();
  }
}
