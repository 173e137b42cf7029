package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
  
  private Image[] tiles=null;
  /**
   * Size of each tile in pixels
   */
  private byte tileWidth,tileHeight;
  
  /**
   * Cuts an image into tiles of equal size
   * @param filename Where to get the image from
   * @param tWidth Width of each tile
   * @param tHeight Height of each tile
   */
  public TileSheet(String filename, byte tWidth, byte tHeight) {   
    tileHeight=tHeight;
    tileWidth=tWidth;
    
    Image img = null;
    int i=0,columns,rows;
    try {
      img = Image.createImage(filename);
    } catch (Exception e) {
      System.out.println("Cannot open file: " + filename);
    }
    // Integer division drops any partial tile at the right or bottom edge.
    columns = img.getWidth()/tileWidth;
    rows = img.getHeight()/tileHeight;
    tiles = new Image[columns*rows];

    // Tiles are stored column by column, index = x*rows + y. With a 48x32 image and 16x16 tiles,
    // rows is 2, so tile x=1, y=0 is index 2.
    for (int x=0; x<columns; ++x) {
      for (int y=0; y<rows; ++y) {
        tiles[i] = Image.createImage(tileWidth,tileHeight);
        tiles[i].getGraphics().drawImage(img,-(x*tileWidth),-(y*tileHeight),Graphics.LEFT|Graphics.TOP);
        ++i;
      }
    }
  }
  /**
   * Return the current tile set
   */
  public Image[] getTiles() {
    return tiles;
  }

}
