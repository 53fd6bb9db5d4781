/*
 * JUnit tests of Util: choosing an image by the screen width, wrapping text to a pixel width at
 * break characters, and splitting CRLF-ended lines of bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

public class UtilTest
{
  @Test
  public void loadImageTakesTheSizeFolderThenCommon() throws Exception
  {
    Phone.start();
    int width = Screen.screenWidth;
    try
    {
      // Restored in finally because other tests read screenWidth.
      Screen.screenWidth = 176;
      assertEquals (176, Util.loadImage ("logo.png").getWidth());
      Screen.screenWidth = 128;
      assertEquals (96, Util.loadImage ("logo.png").getWidth());  // no /res/96/logo.png
      // A missing image is expected to give null, not an exception.
      assertNull (Util.loadImage ("none.png"));
    }
    finally
    {
      Screen.screenWidth = width;
    }
  }

  @Test
  public void wrapTextBreaksWhereTheWidthEnds() throws Exception
  {
    Phone.start();
    Font font = Font.getDefaultFont();
    String[] lines = { "one two three", "", "unbreakable", "f(x)" };
    String[] wrapped = Util.wrapText (lines, font.stringWidth ("one two"), font, "(", " ", " ");
    // "three" no longer fits after "one two", and the empty line is kept. "unbreakable" and "f(x)"
    // stay whole because they fit or have no break point.
    assertArrayEquals (new String[] { "one two", "three", "", "unbreakable", "f(x)" }, wrapped);
    wrapped = Util.wrapText (new String[] { "f(x) a-b" }, font.stringWidth ("f"), font, "(", " -", " ");
    // At the width of "f", the text breaks before "(", after "-" and at the space, and the space
    // itself is dropped.
    assertArrayEquals (new String[] { "f", "(x)", "a-", "b" }, wrapped);
  }

  @Test
  public void linesEndWithCrLf()
  {
    byte[] data = "a\r\n\r\nbc\r\nlast".getBytes();
    // The final "last" has no CRLF, so only three lines count and getLine(3) gives null.
    assertEquals (3, Util.countLines (data));
    assertEquals ("a", new String (Util.getLine (0, data)));
    assertEquals ("", new String (Util.getLine (1, data)));
    assertEquals ("bc", new String (Util.getLine (2, data)));
    assertNull (Util.getLine (3, data));
  }
}
