import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class FormBody
{
  private final String encoding;
  /**
   * Each entry is a String[] { name, value }, kept in insertion order. Duplicate names are all
   * written.
   */
  private final Vector params = new Vector();

  /**
   * A null encoding stands for the platform's default one.
   */
  public FormBody (String encoding)
  {
    this.encoding = encoding;
  }

  /**
   * Answers UTF-8 where the platform has it, else its own encoding, or null when neither is known.
   */
  public static String detectEncoding()
  {
    String[] names = { "UTF-8", System.getProperty ("microedition.encoding") };
    for (int i = 0; i < names.length; ++i)
    {
      try
      {
        if (names[i] != null)
        {
          "a".getBytes (names[i]);  // throws where the platform lacks it
          return names[i];
        }
      }
      catch (UnsupportedEncodingException ex) {}
    }
    return null;
  }

  public final void addParam (String name, String value)
  {
    // A null name or value is accepted here, but toBytes then throws NullPointerException.
    params.addElement (new String[] { name, value });
  }

  /**
   * Gives the application/x-www-form-urlencoded body: name=value pairs joined by '&', each byte of
   * the encoded text other than letters, digits and "-_.*" written as %XX.
   */
  public final byte[] toBytes() throws UnsupportedEncodingException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < params.size(); ++i)
    {
      String[] param = (String[]) params.elementAt (i);
      // '&' goes only between pairs. No params gives an empty body.
      if (i > 0)
        out.write ('&');
      encode (param[0], out);
      out.write ('=');
      encode (param[1], out);
    }
    return out.toByteArray();
  }

  private void encode (String text, ByteArrayOutputStream out) throws UnsupportedEncodingException
  {
    // An unknown encoding name throws UnsupportedEncodingException here, at toBytes time, not in
    // the constructor.
    byte[] bytes = (encoding != null)? text.getBytes (encoding): text.getBytes();
    for (int i = 0; i < bytes.length; ++i)
    {
      // Masks the signed byte to 0..255, e.g. -61 becomes 195 (0xC3), written "%C3".
      int ch = bytes[i] & 0xff;
      if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
        || "-_.*".indexOf (ch) >= 0)
        out.write (ch);
      else
      {
        out.write ('%');
        // High nibble first: 0xE9 gives 'E' then '9'. A space becomes %20, never '+'.
        out.write ("0123456789ABCDEF".charAt (ch >> 4));
        out.write ("0123456789ABCDEF".charAt (ch & 15));
      }
    }
  }
}
