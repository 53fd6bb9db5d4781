/*
 * A Canvas that draws an optional logo at the top and, below it, the lines of /res/content.txt
 * wrapped to the screen width, starting from the scrolled-to line. The up and down keys move that
 * first line. The constructor also publishes the canvas width in the static screenWidth.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Canvas
{
  public static int screenWidth = 0;

  final Font font = Font.getDefaultFont();
  final Image image;
  final String[] lines;
  int top = 0;   // first line shown

  public Screen()
  {
    // Set before loadImage, which UtilTest shows picks the image by this width.
    screenWidth = getWidth();
    image = Util.loadImage ("logo.png");

    byte[] data = Util.readResource ("/res/content.txt");
    String[] raw = new String [(data != null)? Util.countLines (data): 0];
    for (int i = 0; i < raw.length; ++i)
      raw[i] = new String (Util.getLine (i, data));
    // Four pixels narrower than the screen, giving the 2-pixel left margin used in paint and the
    // same gap on the right.
    lines = Util.wrapText (raw, screenWidth - 4, font, "", " -", " ");
  }

  protected void paint (Graphics g)
  {
    g.setColor (0xffffff);
    g.fillRect (0, 0, getWidth(), getHeight());
    int y = 0;
    if (image != null)
    {
      g.drawImage (image, 0, 0, Graphics.TOP | Graphics.LEFT);
      y = image.getHeight();
    }
    g.setColor (0x000000);
    g.setFont (font);
    // Drawing stops once y passes the bottom edge.
    for (int i = top; i < lines.length && y < getHeight(); ++i)
    {
      g.drawString (lines[i], 2, y, Graphics.TOP | Graphics.LEFT);
      y += font.getHeight();
    }
  }

  protected void keyPressed (int keyCode)
  {
    int action = getGameAction (keyCode);
    if (action == UP && top > 0)
      --top;
    else if (action == DOWN && top < lines.length - 1)
      ++top;
    repaint();
  }
}
