import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Util
{
  public static Image loadImage (String path)
  {
    Image img = null;
    
    // Screens at least 176 pixels wide take the larger image set; if that load fails, the common
    // folder is tried, and null is returned if both fail.
    String prefix = (Screen.screenWidth >= 176)? "/res/176/": "/res/96/";
    try
    {
      img = Image.createImage (prefix + path);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      prefix = "/res/common/";
      try
      {
        img = Image.createImage (prefix + path);
      }
      catch (Exception ex2)
      {
        ex2.printStackTrace();
      }
    }
    
    return img;
  }

  /**
   * Wraps each input line to the pixel width; empty lines pass through, and a single word wider
   * than width still gets its own line.
   */
  public static String[] wrapText
    (String[] lines, int width, Font font,
    String breakChars, String breakAfter, String cutTrailing)
  {
    Vector vec = new Vector (lines.length);
    for (int i = 0; i < lines.length; ++i)
    {
      String line = lines[i];
      if (line.length() == 0)
      {
        vec.addElement (line);
        continue;
      }

      int endOfLine = 0;
      while (endOfLine < line.length())
      {
        int startOfLine = endOfLine, nextBreakPos;
        while (endOfLine < line.length())
        {
          nextBreakPos = findBreak (line, endOfLine, breakChars, breakAfter);
          // A break at the current position would loop forever, so at least one character is
          // consumed.
          if (nextBreakPos == endOfLine)
            ++nextBreakPos;   // ensure advancing
          // always take at least one word per line
          if (endOfLine != startOfLine &&
            font.stringWidth (cutWord(line, startOfLine, nextBreakPos, cutTrailing)) > width)
            break;
          endOfLine = nextBreakPos;
        }
        vec.addElement (cutWord (line, startOfLine, endOfLine, cutTrailing));
      }
    }

    String[] result = new String [vec.size()];
    for (int i = 0; i < result.length; ++i)
      result[i] = (String) vec.elementAt(i);
    return result;
  }

  /**
   * Removes one trailing character found in cutTrailing, such as a space, unless the piece is a
   * single character.
   */
  private static String cutWord (String line, int start, int end, String cutTrailing)
  {
    int endWithoutTrailing = end;
    // drop a trailing cut character unless it is the only one
    if (endWithoutTrailing - start > 1 &&
      cutTrailing.indexOf(line.charAt(endWithoutTrailing - 1)) >= 0)
      endWithoutTrailing--;

    return line.substring (start, endWithoutTrailing);
  }
  
  /**
   * Characters in breakChars break before themselves except at start; characters in breakAfter
   * break right after themselves. Returns the string length if neither is found.
   */
  private static int findBreak (String str, int start, String breakChars, String breakAfter)
  {
    int i;
    for (i = start; i < str.length(); ++i)
    {
      char ch = str.charAt (i);
      if (i > start && breakChars.indexOf(ch) >= 0)
        break;    // found ending break (incl. space)
      else if (breakAfter.indexOf (ch) >= 0)
      {
        ++i;
        break;    // found leading break
      }
    }

    return i;
  }
  
  // read whole content of resource to byte array
  public static byte[] readResource (final String path)
  {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // Returns null when the resource is absent; a read error returns the bytes read so far.
    InputStream inputStream = Jviewer.app.getClass().getResourceAsStream (path);
    if (inputStream == null)
      return null;
    
    try
    {
      int ch;
      while ((ch = inputStream.read()) >= 0)
      {
        byteArrayOutputStream.write (ch);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        inputStream.close();
      }
      catch (Exception ex) {}
    }

    return byteArrayOutputStream.toByteArray();
  }
  
  // counts CR bytes in the data
  public static int countLines (byte[] data)
  {
    int num = 0;
    for (int i = 0; i < data.length; ++i)
    {
      // Only CR is counted, so a final line without CR is not included.
      if (data[i] == '\r')
        ++num;
    }
    return num;
  }
  
  // returns the bytes of line num (lines end with CR LF), or null
  public static byte[] getLine (int num, byte[] data)
  {
    byte[] result = null;
    int line = 0;
    int prevPos = 0;
    for (int i = 0; i < data.length; ++i)
    {
      if (data[i] == '\r')
      {
        // got line
        if (line == num)
        {
          result = new byte[i - prevPos];
          System.arraycopy (data, prevPos, result, 0, result.length);
          break;
        }
        else
        {
          // skip the next char
          prevPos = i + 2;
          ++line;
        }
      }
    }
    
    // Null when num is at or beyond the number of CR-terminated lines.
    return result;
  }
}
