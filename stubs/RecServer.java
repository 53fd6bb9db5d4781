// Stand-in for the recommendation server that CmSender posts to (the JAD's CM-Rec-URL), which can't be
// had here. It decodes the form in the X-CM-Encoding it names, writes each recommendation it can act on
// as one line of the outbox file and answers "<code> <description>": HTTP 200 when recorded, 202 with
// the reason when not. Start: java stubs/RecServer.java [port, default 8765] [outbox, default outbox.txt]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RecServer
{
  public static HttpServer start (int port, File outbox) throws IOException
  {
    HttpServer server = HttpServer.create (new InetSocketAddress ("localhost", port), 0);
    server.createContext ("/", exchange -> handle (exchange, outbox));
    server.start();
    return server;
  }

  private static void handle (HttpExchange exchange, File outbox) throws IOException
  {
    if (!exchange.getRequestURI().getPath().equals ("/rec") || !exchange.getRequestMethod().equals ("POST"))
    {
      reply (exchange, 404, "404 Not found", "UTF-8");
      return;
    }
    String encoding = exchange.getRequestHeaders().getFirst ("X-CM-Encoding");
    if (encoding == null)
      encoding = "ISO-8859-1";
    Map<String, String> form = new LinkedHashMap<>();
    String body = new String (exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String pair : body.split ("&"))
    {
      int eq = pair.indexOf ('=');
      if (eq > 0)
        form.put (URLDecoder.decode (pair.substring (0, eq), encoding),
          URLDecoder.decode (pair.substring (eq + 1), encoding));
    }

    String receiver = form.getOrDefault ("RECEIVER", "").replace ("\"", "").trim();
    if (receiver.isEmpty())
      reply (exchange, 202, "3 No receiver phone given", encoding);
    else if (form.getOrDefault ("PUBID", "").isEmpty() || form.getOrDefault ("CID", "").isEmpty())
      reply (exchange, 202, "2 No publisher or content id given", encoding);
    else
    {
      StringBuilder line = new StringBuilder();
      for (Map.Entry<String, String> field : form.entrySet())
        line.append (field.getKey()).append ('=').append (field.getValue()).append ('\t');
      line.setCharAt (line.length() - 1, '\n');
      Files.writeString (outbox.toPath(), line, StandardCharsets.UTF_8,
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      reply (exchange, 200, "0 Recommendation of " + form.get ("CID") + " sent to " + receiver, encoding);
    }
  }

  private static void reply (HttpExchange exchange, int status, String text, String encoding) throws IOException
  {
    byte[] bytes = text.getBytes (encoding);
    exchange.sendResponseHeaders (status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write (bytes);
    }
  }

  public static void main (String[] args) throws IOException
  {
    int port = Integer.parseInt (args.length > 0? args[0]: "8765");
    File outbox = new File (args.length > 1? args[1]: "outbox.txt");
    start (port, outbox);
    System.out.println ("Recommendation server stand-in on http://localhost:" + port + "/rec, outbox " + outbox);
  }
}
