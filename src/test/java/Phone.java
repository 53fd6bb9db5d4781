import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Jviewer started once in MicroEmulator from Jviewer.jad, with the stand-in server on its CM-Rec-URL. */
final class Phone
{
  /**
   * Null until the emulator is started. start does that at most once per JVM.
   */
  static File outbox;

  static synchronized Jviewer start() throws Exception
  {
    if (outbox == null)
    {
      // Record stores live in memory, so remembered sender details last only for this JVM run.
      Headless.main (new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "Jviewer.jad", "Jviewer" });
      outbox = File.createTempFile ("outbox", ".txt");
      // Listens on the port of the app's recUrl, so the app posts to it unchanged.
      RecServer.start (new URL (Jviewer.app.sender.recUrl).getPort(), outbox);
      // setCurrent takes effect later, so this waits for the Screen before returning.
      await (Screen.class);
    }
    return Jviewer.app;
  }

  static Displayable current()
  {
    return Display.getDisplay (Jviewer.app).getCurrent();
  }

  /** Waits up to 10 s for the display to show a displayable of this type (setCurrent takes effect later). */
  static Displayable await (Class<?> type) throws InterruptedException
  {
    // 100 tries of 100 ms. On timeout it returns whatever is current, so awaitAlert's cast then
    // throws ClassCastException.
    for (int i = 0; i < 100 && !type.isInstance (current()); ++i)
      Thread.sleep (100);
    return current();
  }

  /** Waits for the answer Jviewer shows, then dismisses it. */
  static String awaitAlert() throws InterruptedException
  {
    String text = ((Alert) await (Alert.class)).getString();
    // Dismissed so that the next await sees the Screen again.
    home();
    return text;
  }

  static void home() throws InterruptedException
  {
    Display.getDisplay (Jviewer.app).setCurrent (Jviewer.app.screen);
    await (Screen.class);
  }

  static List<String> recommendations() throws Exception
  {
    return Files.readAllLines (outbox.toPath());
  }

  /** Sets (or with null removes) a JAD property; answers its old value. */
  static String setJad (String name, String value) throws Exception
  {
    // Read before the change so callers can restore it; null when the property was absent.
    String old = Jviewer.app.getAppProperty (name);
    // Writes the emulator's private JAD manifest, which later getAppProperty calls read.
    Field jad = Common.class.getDeclaredField ("jad");
    jad.setAccessible (true);
    Attributes attributes = ((Manifest) jad.get (MIDletBridge.getMicroEmulator())).getMainAttributes();
    if (value == null)
      attributes.remove (new Attributes.Name (name));
    else
      attributes.putValue (name, value);
    return old;
  }
}
