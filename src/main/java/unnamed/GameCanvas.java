package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.Trial;

/**
 * This class contains the splash, title, menu and about screens and
 * hands over to the game level once a game is started.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /** The UI class is used for drawing glyphs. */
    private Game ui;

    /** The menu items for the initial game menu. */
    private static final String[] menuItems =
	{
	    "New Game",
	    "Tutorial",
	    "Level ",
	    "Sound",
	    "About",
	    "Exit"
    };

    /** The background image (logo or title) to be drawn. */
    private Image image;

    /** The current selected item in the menu. */
    private byte selected;

    /** The main thread. */
    private Thread loopThread;

    /** The current state of the main canvas. */
    private byte state;

    /** The next state to switch into once this state has been finished. */
    private byte nextState;

    /** Time marker for key game events. */
    private long stateStartTime;

    /** Slide offset from and to different states, used for sliding menu
     * items. */
    private int slideOffset;

    /** Number of maximal reached level.  State will be stored in record store
     * externally. */
    private byte maxOption;

    /** The current level selected. */
    private byte option;

    /** This is the level index passed to the gameplay screen.  For single
     * player games, it's the last one reached (from the game menu), or 
     * 0 for tutorial level. */
    private byte levelIndex;

    /** An index used for selecting an "about text" to be drawn. */
    private byte textIndex;

    /** Set to false once a background image has been drawn; keys on the
     * title screen are ignored until then. */
    private boolean imagePending;

    /** The game level instance. */
    private GameLevel game;

    /** The stored result of either winning or losing the game. */
    private Image resultImage;

    /** Thread running state. */
    private boolean running;

    /** The splash screen constant. */
    public static final byte SPLASH = 0;

    /** The title screen constant. */
    public static final byte TITLE = 1;

    /** The intro scroll screen constant. */
    public static final byte INTRO_SCROLL = 2;
    
    /** The slide in state constant. */
    public static final byte SLIDE_IN = 3;
    
    /** The slide out state constant. */
    public static final byte SLIDE_OUT = 4;
    
    /** The menu screen constant. */
    public static final byte MENU = 5;

    /** The about screen constant. */
    public static final byte ABOUT = 6;

    /** The loading screen constant. */
    public static final byte LOADING = 7;
    
    /** The exit state constant. */
    public static final byte EXIT = 8;

    /** The win state constant. */
    public static final byte WIN = 9;

    /** The lose state constant. */
    public static final byte LOSE = 10;

    /** The state once the about screen has been drawn, waiting for Back. */
    public static final byte ABOUT_SHOWN = 11;

    /** The scroll step used for sliding states. */
    private static final byte SCROLL_STEP = 2;
    
    /** The slide step used for sliding states. */
    private static final byte SLIDE_STEP = 3;

    /** The vertical spacing for the menu items. */
    private int itemSpacing;

    /** The reference to the main logic unit. */
    private Trial midlet;

    /** The about text. */
    private static final String aboutText[] =
    {
	"Coding:#n   Sam Coder#n#nGraphics:#n   Alex Artist#n#n"+
	"(c)2004#n"+
	"Example Studio#n#n"
    };

    /**
     * Constructor.
     */
    public GameCanvas(Trial midlet, byte startState)
    {
	super();

	this.midlet = midlet;

	ui = Game.getInstance();
	
	selected = 0;
	state = startState;
	slideOffset = 0;
	resultImage = null;
	image = null;
	loadSettings();
	stateStartTime = System.currentTimeMillis();
	imagePending = true;
	
	// calculate spacing
	itemSpacing = (Game.HEIGHT -
		       13 - 
		       menuItems.length * 5) / 
	    (menuItems.length - 1);
	
	// set up main thread
	loopThread = new Thread(this);
	// The loop repaints immediately, so it is started only after every field above has been set.
	loopThread.start();
    }

    /**
     * Standard paint() method.
     */
    public void paint(Graphics g)
    {
	// The about screen is painted once and then switches to ABOUT_SHOWN, so later frames leave that
	// picture on screen untouched.
	if (state == ABOUT_SHOWN)
	{
	    return;
	}
	if (state == ABOUT)
	{
	    g.setColor(0, 0, 0);
	    g.fillRect(0, 0, Game.WIDTH, Game.HEIGHT);
	    
	    drawWrappedText(g, 
			    aboutText[textIndex], 
			    5,
			    5,
			    Game.WIDTH - 5,
			    Game.HEIGHT - 5);
	    
	    ui.drawGlyphs(g,
			  "Back",
			  Game.WIDTH - 5, 
			  Game.HEIGHT - 5 - 3,
			  Graphics.RIGHT);
	    
	    state = ABOUT_SHOWN;
	}
	else
	{
	    if (image != null)
	    {
		g.drawImage(image, 0, 0, 0);
		// Clearing imagePending is what lets TITLE accept a key: keyPressed leaves TITLE only after the
		// title image has been drawn once.
		imagePending = false;
	    }
	    
	    switch (state)
	    {
	    case SPLASH:
		if (image == null)
		{
		    try
		    {
			image = Image.createImage(Game.RES_PATH + "logo.png");
		    }
		    catch (Exception e) {};
		    stateStartTime = System.currentTimeMillis();
		    
		    // If the logo cannot be loaded, a start time of 0 makes the check below pass at once
		    // and the splash is skipped.
		    if (image == null)
		    {
			stateStartTime = 0;
		    }
		}

		if (System.currentTimeMillis() - stateStartTime > 1000)
		{
		    image = null;
		    System.gc();

		    // Setting imagePending back to true blocks title keys until the title image has been loaded
		    // and drawn on a later frame.
		    imagePending = true;
		    state = TITLE;
		}
		break;

	    case TITLE:
		if (image == null)
		{
		    try
		    {
			image = Image.createImage(Game.RES_PATH + "title.png");
		    }
		    catch (Exception e)
		    {
			System.out.println("Cannot load title "+e.toString());
		    }
		    
		    ui.playSound(SoundPlayer.SOUND_INTRO);
		}
		break;

	    case INTRO_SCROLL:
		// the offset wraps around and reaches the end value after six frames
		slideOffset += 536870912;

		// Counting from 0 the steps are 2^29, 2^30, 3 * 2^29, then an overflow to -2^31, then -3 *
		// 2^29, then -2^30.
		if (slideOffset == -1073741824)
		{
		    beginSlideIn(MENU);
		}
		break;

	    case WIN:
		// The result picture is loaded and drawn only on the first frame; later frames redraw just
		// the caption over it. keyPressed clears resultImage so the next result loads again.
		if (resultImage == null)
		{
		    try
		    {
			resultImage = Image.createImage(Game.RES_PATH +
							"win.png");
		    }
		    catch (Exception e)
		    {
			System.out.println("error: "+e.toString());
		    }

		    ui.playSound(SoundPlayer.SOUND_WINGAME);
		    g.drawImage(resultImage, 0, 0, 0);
		}
		ui.drawGlyphs(g, "Congratulations", 50, 73, Graphics.HCENTER);
		break;

	    case LOSE:
		if (resultImage == null)
		{
		    try
		    {
			resultImage = Image.createImage(Game.RES_PATH +
							"lose.png");
		    }
		    catch (Exception e)
		    {
			System.out.println("error: "+e.toString());
		    }

		    g.drawImage(resultImage, 0, 0, 0);
		}
		ui.drawGlyphs(g, "Better Luck Next Time !", 50, 73, Graphics.HCENTER);
		break;

	    case LOADING:
		// die thread, die!
		g.setFont(ui.plainFont);
		g.setColor(0xff, 0xff, 0xff);
		g.drawString("Loading...", 
			     Game.WIDTH - 5,
			     Game.HEIGHT - ui.plainFont.getHeight() - 5, 
			     Graphics.RIGHT | Graphics.TOP);
		
		// Stopping the loop hands over to run(), which builds the GameLevel after this last
		// "Loading..." frame.
		running = false;
		break;

	    case EXIT:
		// run() calls midlet.exit() once the loop has stopped.
		running = false;
		break;

	    default:
		// Resets the clip narrowed by the previous frame's slide.
		g.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
		
		// Item i starts at y = itemSpacing + i * 12, since itemSpacing is (80 - 13 - 6 * 5) / 5 =
		// 7 for six items. That gives rows at 7, 19, ..., 67, each 5 pixels tall inside a 9 pixel
		// box.
		for (int i = 0; i < menuItems.length; i++)
		{
		    // draw glow behind item before rendering
		    // the selected one will be full brightness
		    if (i == selected)
		    {
			g.setColor(0xc8, 0x15, 0x15);
			g.fillRect(20, 
				   itemSpacing + i * (5 + itemSpacing) - 2, 
				   61,
				   9);
			g.setColor(0xff, 0xff, 0xff);
			g.drawRect(20, 
				   itemSpacing + i * (5 + itemSpacing) - 2, 
				   61,
				   9);
		    }
		    else
		    {
			g.setColor(0x76, 0x2e, 0x78);
			g.fillRect(20, 
				   itemSpacing + i * (5 + itemSpacing) - 2, 
				   61,
				   9);
			g.setColor(0xff, 0xff, 0xff);
			g.drawRect(20, 
				   itemSpacing + i * (5 + itemSpacing) - 2, 
				   61,
				   9);
		    }

		    // draw slide in/out menu
		    if (state == SLIDE_IN || 
			state == SLIDE_OUT)
		    {
			// During a slide only the top slideOffset pixels of each item's text show, so the text
			// is revealed or hidden line by line.
			g.setClip(0, 
				  itemSpacing + i * (5 + itemSpacing),
				  Game.WIDTH,
				  slideOffset);
		    }

		    // Indices 2 (level) and 3 (sound) must match the order in menuItems, and keyPressed
		    // and selectItem use the same indices.
		    if (i == 2)
		    {
			// level
			ui.drawGlyphs(g,
				      menuItems[i]+" "+option,
				      Game.WIDTH / 2, 
				      itemSpacing + i * (5 + itemSpacing),
				      Graphics.HCENTER);
		    }
		    else if (i == 3)
		    {
			// sound
			if (ui.soundOn)
			{
			    ui.drawGlyphs(g,
					  menuItems[i]+" On", 
					  Game.WIDTH / 2,
					  itemSpacing + i * (5 + itemSpacing),
					  Graphics.HCENTER);
			}
			else
			{
			    ui.drawGlyphs(g,
					  menuItems[i]+" Off", 
					  Game.WIDTH / 2, 
					  itemSpacing + i * (5 + itemSpacing),
					  Graphics.HCENTER);
			}
		    }
		    else
		    {
			ui.drawGlyphs(g,
				      menuItems[i], 
				      Game.WIDTH / 2, 
				      itemSpacing + i * (5 + itemSpacing),
				      Graphics.HCENTER);
		    }
		}
		stepSlide();
		break;
	    }
	}
    }

    /**
     * Sets appropriate states to slide into the playfield.
     */
    private void beginSlideIn(byte nextState)
    {
	state = SLIDE_IN;
	this.nextState = nextState;
	// The offset grows by SLIDE_STEP per frame until it reaches the font height. With a height of
	// 8 that is 3, 6, 9, so three frames.
	slideOffset = 0;
    }

    /**
     * Sets appropriate states to slide out of the playfield..
     */
    private void beginSlideOut(byte nextState)
    {
	state = SLIDE_OUT;
	this.nextState = nextState;
	// The offset shrinks from the font height until it is negative. With a height of 8 that is 5,
	// 2, -1.
	slideOffset = ui.plainFont.getHeight();
    }

    /**
     * Performs a sliding step.
     */
    private void stepSlide()
    {
	if (state == SLIDE_IN)
	{
	    slideOffset += SLIDE_STEP;
	    
	    if (slideOffset >= ui.plainFont.getHeight())
	    {
		state = nextState;
	    }
	}
	else if (state == SLIDE_OUT)
	{
	    slideOffset -= SLIDE_STEP;

	    if (slideOffset < 0)
	    {
		state = nextState;
	    }
	}
    }

    /**
     * Loads the level settings from record store.
     */
    public void loadSettings()
    {
	SaveStore store = new SaveStore();

	maxOption = store.getMaxLevel();
	option = store.getLastLevel();
	store.closeStore();
	store = null;
    }

    /**
     * Standard key pressed method.
     */
    public void keyPressed(int keyCode)
    {
	int gameAction = getGameAction(keyCode);

	// Keys are ignored while a slide or a hand-over is in progress.
	switch (state)
	{
	case SPLASH:
	case SLIDE_IN:
	case SLIDE_OUT:
	case EXIT:
	case LOADING:
	    break;
	    
	case TITLE:
	    if (!imagePending)
	    {
		state = INTRO_SCROLL;
	    }
	    break;

	case MENU:
	    // Keypad digits are checked by key code first, and everything else falls through to game
	    // actions; both copies must be kept in step.
	    switch (keyCode)
	    {
	    case KEY_NUM2:
		// Selection wraps from the first item to the last.
		if (selected == 0)
		{
		    selected = (byte) (menuItems.length - 1);
		}
		else
		{
		    selected--;
		}			
		break;
	    case KEY_NUM8:
		if (selected == menuItems.length - 1)
		{
		    selected = 0;
		}
		else
		{
		    selected++;
		}		
		break;
	    case KEY_NUM6:
		if (selected == 2)
		{
		    // Keeps option within 1..maxOption.
		    if (option != maxOption)
		    {
			option++;
		    }
		}
		else if (selected == 3)
		{
		    // sound off
		    toggleSound();
		}
		break;
	    case KEY_NUM4:
		if (selected == 2)
		{
		    if (option != 1)
		    {
			option--;
		    }
		}
		else if (selected == 3)
		{
		    // sound off
		    toggleSound();
		}
		break;
	    case KEY_NUM5:
		selectItem();
		break;

	    default:
		switch (gameAction)
		{
		case UP:
		    if (selected == 0)
		    {
			selected = (byte) (menuItems.length - 1);
		    }
		    else
		    {
			selected--;
		    }			
		    break;
		case DOWN:
		    if (selected == menuItems.length - 1)
		    {
			selected = 0;
		    }
		    else
		    {
			selected++;
		    }		
		    break;
		case RIGHT:
		    if (selected == 2)
		    {
			if (option != maxOption)
			{
			    option++;
			}
		    }
		    else if (selected == 3)
		    {
			// sound off
			toggleSound();
		    }
		    break;
		case LEFT:
		    if (selected == 2)
		    {
			if (option != 1)
			{
			    option--;
			}
		    }
		    else if (selected == 3)
		    {
			// sound off
			toggleSound();
		    }
		    break;
		case FIRE:
		    selectItem();
		    break;
		default:
		    break;
		}
	    }
	    break;

	case WIN:
	case LOSE:
	    // Dropping the result image makes the next win or loss load it again.
	    resultImage = null;
	    System.gc();

	    state = TITLE;
	    break;
	    
	case ABOUT_SHOWN:
	    // right soft key
	    if (keyCode == GameLevel.KEY_SOFT_RIGHT)
	    {
		// Leaves the about screen straight into the menu slide-in.
		beginSlideIn(MENU);
	    }
	    break;
	    
	default:
	    break;
	}
    }

    private void toggleSound()
    {
	ui.soundOn = !ui.soundOn;
	SaveStore store = new SaveStore();

	// The new setting is written to the save store at once.
	store.setSoundOn(ui.soundOn);
	store.closeStore();
	store = null;
    }

    /**
     * Acts on the current selected item.
     */
    private void selectItem()
    {
	// Item 2 (level) has no action of its own; left and right change it instead.
	switch (selected)
	{
	case 0:
	    // Menu level option 1 becomes level index 4; index 0 is the tutorial.
	    levelIndex = (byte) (option + 3);

	    beginSlideOut(LOADING);
	    break;
	    
	case 1:
	    levelIndex = 0;

	    beginSlideOut(LOADING);
	    break;
	    
	case 3:
	    // sound off
	    toggleSound();
	    break;

	case 4:
	    textIndex = 0;
	    beginSlideOut(ABOUT);
	    break;
	    
	case 5:
	    // The exit item ends in EXIT, where run() calls midlet.exit().
	    beginSlideOut(EXIT);
	    break;
	}
    }

    /**
     * Draws formatted text suitably for splash screen or statistics.
     * Works quick and dirty so there are optimization possibilities 
     * both on code and appearance. ;-)
     *
     * @param s The string to be drawn formatted.
     * @param x The x-position to draw the text at.
     * @param y The y-position to draw the text at.
     * @param width The width of the area to draw the text in.
     * @param height The height of the area to draw the text in.
     */
    private void drawWrappedText(Graphics g,
				 String s, 
				 int x, 
				 int y, 
				 int width, 
				 int height)
    {
	int line = 0;
	int lastChar = 0;
	int lastSpace = 0;
	int lastSeparator = -1;
	// Glyph height 5 plus a 2 pixel gap gives 7 pixels per line.
	int lineHeight = 5 + 2;
	boolean newSeparator = false;
	boolean drawLn = false;

	g.setClip(x, y, width, height);
	
	try
	{
	    for (int i = 0; i < s.length(); i++)
	    {
		char current = s.charAt(i);
		
		if (current == '#')
		{
		    // Skips the marker character. A '#' at the very end makes charAt throw, and the catch
		    // below ends the loop so the rest is drawn as the last line.
		    i++;
		    
		    switch (s.charAt(i))
		    {
		    case 'n':
			// force new line
			lastSpace = i - 1;
			drawLn = true;
			newSeparator = true;
			break;
		    }
		}
		else
		{
		    if (current == ' ')
		    {
			lastSpace = i;
		    }
		    
		    // we are full when the width of the 
		    // text = 3x character width
		    if ((i - lastChar) * 3 > width - 20)
		    {
			drawLn = true;
		    }
		}
		
		if (drawLn)
		{
		    ui.drawGlyphs(g, 
				  s.substring(lastChar, lastSpace), 
				  x, 
				  y + (line * lineHeight),
				  0);
		    line++;
		    // Skips the space at the break. For "#n", lastSpace is the '#', and the increment
		    // below also skips the 'n'.
		    lastChar = lastSpace + 1;
		    
		    if (newSeparator)
		    {
			lastChar++;
		    }
		    
		    lastSpace = i + 1;
		    newSeparator = false;
		    drawLn = false;
		}
	    }	
	}
	catch (Exception e) {}
	
	// Text ending in "#n" leaves lastChar at the string length, so nothing more is drawn.
	if (lastChar != s.length())
	{
	    ui.drawGlyphs(g, 
			  s.substring(lastChar, s.length()),
			  x, 
			  y + (line * lineHeight), 
			  0);
	}
    }

    /**
     * Standard hide notify method.
     */
    public void hideNotify()
    {
	super.hideNotify();
	
	// needed for unpause to redraw the screen
	this.repaint();
    }

    /**
     * Releases the resources currently held.  Sets image object to null
     * and removes the reference to the game level.
     */
    public void releaseResources()
    {
	if (game != null)
	{
	    game = null;
	}
	
	image = null;
	System.gc();
    }

    /**
     * Main thread loop.
     */
    public void run()
    {
	running = true;
	// default is max. 10 fps
	int framePeriod = 100;
	
	while (running)
	{
	    long start = System.currentTimeMillis();
	    
	    try
	    {
		repaint();
		// Waiting for paint to finish makes delta include the drawing time.
		serviceRepaints();
	    }
	    catch (Exception e) {}
		  
	    // Calculate and apply rendering delay
	    int delta = ((int) (System.currentTimeMillis() - start));
		
	    // framePeriod is in milliseconds: a 30 ms frame sleeps 70 ms. Frames slower
	    // than 100 ms are not made up.
	    if (delta < framePeriod)
	    {
		try
		{
		    Thread.sleep(framePeriod - delta);
		}
		catch (Exception e) 
		{
		    System.out.println("ex");
		}
	    }
	}

	// clear
	loopThread = null;
	System.gc();

	releaseResources();

	// The state left by paint decides the hand-over. Any other state just ends the thread.
	switch (state)
	{
	case LOADING:
	    if (game != null)
	    {
		game = null;
		System.gc();
	    }
	    // The level is created only after the canvas images have been released.
	    game = new GameLevel(levelIndex);
	    midlet.showScreen(game);
	    break;

	case EXIT:
	    midlet.exit();
	    break;
	    
	default:
	    break;
	}
    }
}
