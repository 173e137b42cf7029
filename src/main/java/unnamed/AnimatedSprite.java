package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used for animated sprites.  It creates an animated sprite
 * with the image frames in the specified file.  The sprite can then be 
 * drawn as a sprite, frames can be stepped.
 */
public class AnimatedSprite
{
    private Image image;
    
    private byte frameWidth, frameHeight;
    
    public int offsetX, offsetY;

    private byte currentFrame;
	
    private byte frameDelay;
	
    private byte loopStart;
    
    private byte lastFrame;
    
    private byte tickCounter;

    private boolean loaded;

    private int rows;

    public AnimatedSprite(String fileName, 
			  byte width,
			  byte height,
			  byte delay,
			  int rows)
    {
	this.rows = rows;
	frameWidth = width;
	frameHeight = height;
	offsetX = 0;
	offsetY = 0;
	frameDelay = delay;
		
	try
	{
	    image = Image.createImage(Game.RES_PATH + fileName);
	    loaded = true;
	}
	catch (Exception e)
	{
	    System.out.println("error when loading file "+fileName+": "+e.toString());
	}
	
	currentFrame = 0;
    }

    public void drawAnimated(Graphics g, int x, int y, boolean loop)
    {
	if (!loaded)
	{
	    return;
	}
	
	// draw parts of the sprite image
	g.setClip(x, y, frameWidth, frameHeight);
	// frame / rows picks the horizontal cell and frame % rows the vertical one. With rows 4, frame
	// 6 is taken from cell (1, 2), and the clip shows only that cell.
	g.drawImage(image, 
		    x - ((currentFrame / rows) * frameWidth),
		    y - ((currentFrame % rows) * frameHeight),
		    0);
		
	// step frame
	if (tickCounter++ >= frameDelay)
	{
	    tickCounter = 0;
	    // Without loop the animation stays on lastFrame.
	    if (currentFrame != lastFrame)
	    {
		currentFrame++;
	    }
	    else
	    {
		if (loop)
		{
		    currentFrame = loopStart;
		}
	    }
	}
    }

    public void drawFrame(Graphics g, int frame, int x, int y)
    {
	if (!loaded)
	{
	    return;
	}
	
	// draw parts of the sprite image
	g.setClip(x, y, frameWidth, frameHeight);
	g.drawImage(image, 
		    x - ((frame / rows) * frameWidth),
		    y - ((frame % rows) * frameHeight),
		    0);
    }
	
    public void setLoopRange(byte loopStart, byte lastFrame)
    {
	this.loopStart = loopStart;
	this.lastFrame = lastFrame;
	// Restarts the animation at loopStart.
	this.currentFrame = loopStart;
    }
	
    public void unload()
    {
	image = null;
	System.gc();
    }

    public void setFrameDelay(byte delay)
    {
	frameDelay = delay;
    }
}
