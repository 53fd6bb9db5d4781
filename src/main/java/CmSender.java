/*
 * Reads publisher, content, URL and option properties from the MIDlet's descriptor, keeps the
 * sender's name and phone in a record store, and posts a form request to the configured URL on a
 * background thread. setMidlet must run before any instance is built, because the constructor
 * reads every property through the static midlet. After the properties are read, the constructor
 * loads the stored sender data and only then sets initialized. send packs the fields into a form
 * body with buildRequest and starts a thread that calls post. That thread hands either the
 * exception or the parsed response message to the given Jviewer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CmSender
{
  public String publisherId;   // CM-Publisher-ID
  public String contentId;     // CM-Application-Content-ID
  public String senderName, senderPhone;
  
  public String recUrl;        // CM-Rec-URL
  public String clientVersion;
  public boolean queryPhone = true; // CM-Query-Phone (default: true)
  
  public CmSender() throws IllegalStateException
  {
    // The static midlet is the only source of application properties, so construction fails until
    // setMidlet has stored one.
    if (midlet == null)
      throw new IllegalStateException ("The profile cannot load because the system has not been initialized yet.");

    // compile X-CM-Version
    {
      // Builds "2.0a2 (midp1.0,build.34,TOS1)", which post sends as the X-CM-Version header.
      StringBuffer version = new StringBuffer();
      version.append("2.0a2");
      version.append(" (");
      version.append("midp1.0");
      version.append(',');
      version.append("build.34");
      version.append(",TOS");
      version.append("1");
      version.append(')');
      clientVersion = version.toString();
    }

    // publisher id & app id
    {
      String pub, app;
      
      pub = midlet.getAppProperty ("CM-Publisher-ID");
      // A missing publisher or content ID ends the constructor early, so initialized stays false
      // and every send returns null; recUrl, encoding and stored sender data are then never
      // loaded.
      if (pub == null)
        return;
      publisherId = pub;
      
      app = midlet.getAppProperty ("CM-Application-Content-ID");
      if (app == null)
        return;
      contentId = app;
    }
    
    recUrl = midlet.getAppProperty ("CM-Rec-URL");
       
    // Empty defaults that loadState may replace with stored values.
    senderName = senderPhone = "";

    // check queryPhone value
    {
      // Only a value equal to "off", in any letter case, turns queryPhone off; any other value, or
      // no property at all, leaves it true.
      String value = midlet.getAppProperty ("CM-Query-Phone");
      if (value != null)
        queryPhone = (value.toLowerCase().compareTo("off") != 0);
      else
        queryPhone = true;
    }
    
    // get preferred storefront
    {
      String value = midlet.getAppProperty ("CM-Preferred-Storefront");
      if (value != null)
        hint = value;
    }

    // guess encoding
    encoding = FormBody.detectEncoding();
    
    // loadState runs after the defaults so stored sender values override them, and initialized is
    // set only once every earlier step has completed.
    loadState();
    initialized = true;
  }
  
  
  // ------------------------------------------------------------------
  
  public boolean initialized = false;
  
  public String encoding = null;
  public String hint = null;

  
  /**
   * Shared by all instances and set at most once through setMidlet.
   */
  public static MIDlet midlet = null;
  
  /**
   * Only the first non-null MIDlet is kept; null and any later call are ignored.
   */
  public synchronized static void setMidlet (MIDlet app)
  {
    if (app != null && midlet == null)
      midlet = app;
  }
  
  public final void setSenderName (String name)
  {
    // Null becomes an empty string, and every change is written to the record store at once.
    senderName = (name != null)? name: "";
    saveState();
  }
  
  /**
   * Phones longer than 16 characters are cut to their first 16; null is kept as null, unlike
   * setSenderName which maps null to "", and is saved as "".
   */
  public final void setSenderPhone (String phone)
  {
    if (phone != null)
    {
      senderPhone = phone;
      if (senderPhone.length() > 16)
        senderPhone = senderPhone.substring (0, 16);
    }
    else
      senderPhone = null;
    
    saveState();
  }
    
  /**
   * Opens the store, creating it if absent, and reads only the first record: an int version that
   * is ignored, then phone and name as modified UTF-8, the layout saveState writes. Any failure,
   * including a short record, resets both fields to empty. An empty store leaves the fields
   * unchanged.
   */
  private void loadState()
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("CM-RMS-Sender2.0a2", true);
      RecordEnumeration renum = rs.enumerateRecords(null, null, true);
      
      if (renum.hasNextElement())
      {
        byte[] bytes = renum.nextRecord();
        ByteArrayInputStream bain = new ByteArrayInputStream (bytes);
        DataInputStream in = new DataInputStream (bain);
        
        in.readInt();  // version, not used
        senderPhone = in.readUTF();
        senderName = in.readUTF();
      }
    }
    catch (Exception ex)
    {
      senderPhone = "";
      senderName = "";
    }
    
    try
    {
      // Closing sits outside the first try so it also runs after a read failure; close errors are
      // ignored.
      if (rs != null)
        rs.closeRecordStore();
    }
    catch (RecordStoreNotOpenException ex) {}
    catch (RecordStoreException ex) {}
  }
    
  /**
   * Writes the same layout loadState reads, overwriting the first record if one exists so the
   * store keeps a single record. A null phone is stored as an empty string, and any failure is
   * swallowed while the in-memory fields keep their new values.
   */
  private void saveState()
  {
    RecordStore rs = null;
    try
    {
      ByteArrayOutputStream baout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream (baout);
      
      int version = 1;
      
      out.writeInt(version);
      out.writeUTF (senderPhone != null? senderPhone: "");
      out.writeUTF (senderName);
      
      byte[] data = baout.toByteArray();
      
      // Writing
      rs = RecordStore.openRecordStore("CM-RMS-Sender2.0a2", true);
      RecordEnumeration renum = rs.enumerateRecords(null, null, true);
      if (renum.hasNextElement())
        // first record exists
        rs.setRecord(renum.nextRecordId(), data, 0, data.length);
      else
        rs.addRecord(data, 0, data.length);
    }
    catch (Exception ex) {}
    finally
    {
      try
      {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (RecordStoreNotOpenException ex) {}
      catch (RecordStoreException ex) {}
    }
  }

  // ------------------------------------------------------------------
  
  public final Object send (String applicationId, String recipientPhone, Jviewer showDetailsViewer)
  {
    // The public entry point sends no extra tags.
    return send (applicationId, recipientPhone, null, showDetailsViewer);
  }
  
  private Object send (String applicationId, String recipientPhone,
    TagMap tags, Jviewer showDetailsViewer)
  {
    // Returns null without starting a thread when the constructor stopped early, no recipient is
    // given, or the body could not be built.
    if (!initialized)
      return null;
    if (recipientPhone == null)
      return null;

    // pack data
    final byte[] data = buildRequest (applicationId, tags, recipientPhone);
    if (data == null)
      return null;
    
    // posting in background thread
    final String url = recUrl;
    final Jviewer viewer = showDetailsViewer;
    // The worker posts to recUrl as it was when send was called. Any exception, including an
    // HttpStatusException thrown by post for a 202 reply, goes to viewer.showException. Otherwise
    // showDetails gets the message parsed from the reply, or null when post returned none.
    Runnable worker = new Runnable()
    {
      public final void run()
      {
        byte[] response = null;
        try
        {
          response = post (url, data);
        }
        catch (Exception ex)
        {
          if (viewer != null)
            viewer.showException (ex);
          return;
        }
        
        if (viewer != null)
        {
          String str = null;
          if (response != null)
          {
            HttpStatusException ex = parseResponse (new String (response));
            str = ex.getMessage();
          }
          viewer.showDetails (str);
        }
      }
    };
    
    Thread th = new Thread (worker);
    th.start();
    
    // The caller gets the Runnable as a handle, and the post may still be running after this
    // returns.
    return worker;
  }
  
  /**
   * Adds PUBID, FROMID, SENDER and CID to a form in the detected encoding, then HINT when a
   * storefront is set, RECEIVER, and any tags. A null or empty applicationId makes CID fall back
   * to contentId. Returns null when the encoding is rejected.
   */
  private byte[] buildRequest (String applicationId, TagMap tags, String recipientPhone)
  {
    byte[] data = null;
    try
    {
      FormBody form = new FormBody (encoding);
      
      // publisher id
      form.addParam ("PUBID", "" + publisherId);
      
      // source application id
      form.addParam ("FROMID", "" + contentId);
      
      // sender name & phone
      form.addParam ("SENDER", buildSenderField());
      
      // target application id
      form.addParam ("CID", (applicationId != null && !applicationId.equals("")? applicationId: "" + contentId));
      
      // storefront preference
      if (hint != null && !hint.equals(""))
        form.addParam ("HINT", hint);
      
      // recipient phone
      if (recipientPhone != null)
      {
        // The recipient is wrapped in double quotes, so 5551234 becomes "5551234".
        StringBuffer val = new StringBuffer();
        val.append('\"');
        val.append(recipientPhone);
        val.append('\"');
        form.addParam ("RECEIVER", val.toString());
      }
      
      if (tags != null)
        tags.addTags (form);
      
      data = form.toBytes();
    }
    catch (UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
    }
    return data;
  }
  
  /**
   * Produces a quoted name, a space, then the phone, as in "Name" 12345. When queryPhone is false
   * the name is left out, giving "" 12345, and a null phone leaves nothing after the space.
   */
  private String buildSenderField()
  {
    StringBuffer value = new StringBuffer();
    value.append('\"');
    if (senderName != null && queryPhone)
      value.append (senderName);
    value.append('\"');
    value.append(' ');
    if (senderPhone != null)
      value.append(senderPhone);
    return value.toString();
  }
  
  // ------------------------------------------------------------------
  
  public final synchronized byte[] post (String url, final byte[] data)
    throws IOException, SecurityException, HttpStatusException
  {
    // The method is synchronized, so posts from several worker threads go out one at a time. It
    // sends data as a form POST with fixed headers and returns the body only for status 200. A 202
    // body is parsed into an HttpStatusException and thrown, and any other status throws one that
    // carries the code.
    HttpConnection connection = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    int rescode = 0;
    byte[] reply = null;

    try
    {
      connection = (HttpConnection) Connector.open (url, Connector.READ_WRITE, true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty ("Content-Language", "en-US");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("Content-Length", Integer.toString (data.length));
      connection.setRequestProperty("Connection", "close");
      connection.setRequestProperty("X-CM-Version", clientVersion);
      connection.setRequestProperty("X-CM-Verbose", "2");
      if (encoding != null)
        connection.setRequestProperty("X-CM-Encoding", encoding);
      
      outputStream = connection.openOutputStream();
      outputStream.write (data);
      outputStream.close();
      
      // Both status branches throw the same kind of exception; only 200 and 202 go on to read the
      // body.
      if ((rescode = connection.getResponseCode()) == HttpConnection.HTTP_NOT_IMPLEMENTED
        || rescode == HttpConnection.HTTP_VERSION
        || rescode == HttpConnection.HTTP_INTERNAL_ERROR
        || rescode == HttpConnection.HTTP_GATEWAY_TIMEOUT
        || rescode == HttpConnection.HTTP_BAD_GATEWAY)
        throw new HttpStatusException (1, rescode, "");
      else if (!(rescode == HttpConnection.HTTP_OK || rescode == HttpConnection.HTTP_ACCEPTED))
        throw new HttpStatusException (1, rescode, "");
      else
      {
        // HTTP_ACCEPTED will be converted to HttpStatusException below

        inputStream = connection.openInputStream();
        connection.getType();
        connection.getLength();
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int ch;
        // Reads byte by byte until end of stream, so the reply length is never needed.
        while ( (ch = inputStream.read()) != -1 )
          baos.write (ch);
        baos.close();
        reply = baos.toByteArray();
        
        if (rescode == HttpConnection.HTTP_ACCEPTED)
          throw parseResponse (new String (reply));
      }
    }
    finally
    {
      // Streams and connection are closed even when a status exception was thrown above.
      if (inputStream != null)
        inputStream.close();
      if (outputStream != null)
        outputStream.close();
      if (connection != null)
        connection.close();
    }
    
    return reply;
  }
  
  /**
   * Splits the reply at its first space, so "200 Sent" gives code 200 and description "Sent".
   * Without a space, or with a non-numeric prefix, the code is -1 and the whole reply is the
   * description.
   */
  public static HttpStatusException parseResponse (String response)
  {
    int code = -1;
    String desc = response;
    try
    {
      int pos = response.indexOf (' ');
      if (pos != -1)
      {
        code = Integer.parseInt (response.substring (0, pos));
        desc = response.substring (pos + 1);
      }
    }
    catch (NumberFormatException ex)
    {
      code = -1;
      desc = response;
    }
    catch (IndexOutOfBoundsException ex)
    {
      desc = null;
    }
    return new HttpStatusException (0, code, desc);
  }
} // CmSender class
