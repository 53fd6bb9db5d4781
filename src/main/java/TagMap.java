/*
 * Holds two optional key-value tables and copies them into a FormBody as extra parameters,
 * prefixing message tags with TAG_MSG_ and URL tags with TAG_URL_, for CmSender's buildRequest.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class TagMap
{
  public Hashtable tagsUrl = null;
  public Hashtable tagsMsg = null;
  
  // ------------------------------------------------------------------
  
  public final void addTags (FormBody form)
  {
    putTags (form, "TAG_MSG_", tagsMsg);
    putTags (form, "TAG_URL_", tagsUrl);
  }
  
  /**
   * Entries with a null value are skipped, so key "title" in tagsMsg becomes parameter
   * TAG_MSG_title. Order follows Hashtable enumeration, which is not defined.
   */
  private static void putTags (FormBody form, String prefix, Hashtable tags)
  {
    if (tags == null || form == null)
      return;
    
    Enumeration keys = tags.keys();

    while (keys.hasMoreElements())
    {
      Object objKey = keys.nextElement();
      if (objKey == null)
        continue;
      
      String key = prefix + objKey.toString();
      Object objValue = tags.get (objKey);
      
      if (objValue != null)
        form.addParam (key, objValue.toString());
    }
  }
}
