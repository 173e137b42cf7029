/*
 * Draws text with a black copy one pixel down and right, then the text itself on top, in red when
 * hot and white otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

  public static void drawOutlinedText(Graphics g,
      Font fnt, String text, int x, int y, int anchor, boolean hot) {
    g.setFont(fnt);

    g.setColor(0x000000);
    g.drawString(text, x+1, y+1, anchor);

    if (hot)
      g.setColor(0xff0000);
    else
      g.setColor(0xffffff);
    g.drawString(text, x, y, anchor);

  }
}
