/*
 * JUnit tests for sending recommendations. They cover how JAD properties change what CmSender
 * posts, how TagMap entries become form fields, and how post turns an HTTP answer into a body or
 * an HttpStatusException. They also cover how parseResponse splits a server answer and how
 * FormBody percent-encodes in a named encoding. The JAD and HTTP tests run against the emulated
 * MIDlet that Phone starts once, and JAD changes are undone in finally blocks so later tests see
 * the original settings.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import org.junit.Test;

public class CmSenderTest
{
  @Test
  public void jadSettingsShapeWhatIsSent() throws Exception
  {
    Phone.start();
    for (String name : new String[] { "CM-Publisher-ID", "CM-Application-Content-ID" })
    {
      String old = Phone.setJad (name, null);
      try
      {
        // With either id removed, send is expected to answer null.
        assertNull (name, new CmSender().send (null, "5550123", Jviewer.app));
      }
      finally
      {
        Phone.setJad (name, old);
      }
    }

    String query = Phone.setJad ("CM-Query-Phone", "OFF");
    String storefront = Phone.setJad ("CM-Preferred-Storefront", "operator");
    try
    {
      CmSender sender = new CmSender();
      sender.senderName = "Ann";
      sender.senderPhone = "5550100";
      sender.send (null, "5550123", Jviewer.app);
      Phone.awaitAlert();
      List<String> recommendations = Phone.recommendations();
      String sent = recommendations.get (recommendations.size() - 1);
      // The expected line shows that with CM-Query-Phone OFF the name is sent empty, as "", next
      // to the phone, and that HINT carries the storefront value.
      assertTrue (sent, sent.contains ("\tSENDER=\"\" 5550100\t") && sent.contains ("\tHINT=operator\t"));
    }
    finally
    {
      Phone.setJad ("CM-Query-Phone", query);
      Phone.setJad ("CM-Preferred-Storefront", storefront);
    }
  }

  @Test
  public void tagsBecomeFormFields() throws Exception
  {
    TagMap tags = new TagMap();
    tags.tagsMsg = new Hashtable();
    tags.tagsMsg.put ("1", "Try it");
    FormBody form = new FormBody ("UTF-8");
    tags.addTags (form);
    assertEquals ("TAG_MSG_1=Try%20it", new String (form.toBytes()));

    tags.tagsUrl = new Hashtable();
    tags.tagsUrl.put ("home", "http://a.b/");
    form = new FormBody ("UTF-8");
    tags.addTags (form);
    assertEquals ("TAG_MSG_1=Try%20it&TAG_URL_home=http%3A%2F%2Fa.b%2F", new String (form.toBytes()));
  }

  @Test
  public void postReturnsTheBodyOrRaisesTheStatus() throws Exception
  {
    CmSender sender = Phone.start().sender;
    HttpServer server = HttpServer.create (new InetSocketAddress ("localhost", 0), 0);
    server.createContext ("/", exchange ->
    {
      byte[] body = "7 Seven".getBytes();
      // The request path after "/" names the status to answer with, so url + "404" yields status
      // 404 with the body "7 Seven".
      exchange.sendResponseHeaders (Integer.parseInt (exchange.getRequestURI().getPath().substring (1)), body.length);
      exchange.getResponseBody().write (body);
      exchange.close();
    });
    server.start();
    String url = "http://localhost:" + server.getAddress().getPort() + "/";
    try
    {
      assertEquals ("7 Seven", new String (sender.post (url + "200", "a=1".getBytes())));
      // Each case gives the requested status, the expected kind and the expected code. For 202,
      // kind 0 carries code 7 parsed from "7 Seven" with the message "Seven". For 500 and 404,
      // kind 1 carries the HTTP status with an empty message.
      int[][] cases = { { 202, 0, 7 }, { 500, 1, 500 }, { 404, 1, 404 } };
      for (int[] c : cases)
      {
        try
        {
          sender.post (url + c[0], "a=1".getBytes());
          fail ("no exception for " + c[0]);
        }
        catch (HttpStatusException ex)
        {
          assertEquals (c[1], ex.kind);
          assertEquals (c[2], ex.code);
          assertEquals (c[0] == 202? "Seven": "", ex.getMessage());
        }
      }
    }
    finally
    {
      server.stop (0);
    }
  }

  @Test
  public void parseResponseSplitsCodeAndDescription()
  {
    // A leading number becomes the code and the rest the message. Without one, as in "Sent" or "OK
    // then", the code is -1 and the whole text is the message.
    HttpStatusException ex = CmSender.parseResponse ("12 Sent to Ann");
    assertEquals (12, ex.code);
    assertEquals ("Sent to Ann", ex.getMessage());
    ex = CmSender.parseResponse ("Sent");
    assertEquals (-1, ex.code);
    assertEquals ("Sent", ex.getMessage());
    ex = CmSender.parseResponse ("OK then");
    assertEquals (-1, ex.code);
    assertEquals ("OK then", ex.getMessage());
  }

  @Test
  public void formBodyPercentEncodesInItsEncoding() throws Exception
  {
    FormBody form = new FormBody ("UTF-8");
    form.addParam ("a b", "x&y=z+1");
    form.addParam ("name", "Jos\u00e9 \u20ac-_.*~");
    // Only letters, digits and "-_.*" pass, so '~' becomes %7E. In UTF-8, é becomes two bytes,
    // %C3%A9, and € three; in ISO-8859-1 below, é is the single byte %E9.
    assertEquals ("a%20b=x%26y%3Dz%2B1&name=Jos%C3%A9%20%E2%82%AC-_.*%7E", new String (form.toBytes()));
    form = new FormBody ("ISO-8859-1");
    form.addParam ("name", "Jos\u00e9");
    assertEquals ("name=Jos%E9", new String (form.toBytes()));
    form = new FormBody ("no-such-encoding");
    form.addParam ("a", "b");
    try
    {
      // The unknown encoding only fails here, when encode calls getBytes, not in the constructor.
      form.toBytes();
      fail ("an unknown encoding was used");
    }
    catch (UnsupportedEncodingException ex) {}
  }
}
