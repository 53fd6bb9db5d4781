/*
 * JUnit tests that drive Jviewer inside the emulator through Phone. They check the start-up Screen
 * and its wrapped content, the send flow from form to alert and recorded outbox line, and that
 * sender details reach a newly built CmSender. Phone.start is shared across tests, so each test
 * leaves the display on the Screen.
 */
import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class JviewerTest
{
  @Test
  public void startsOnTheScreenWithItsContentWrappedToTheWidth() throws Exception
  {
    Jviewer app = Phone.start();
    assertSame (app.screen, Phone.current());
    assertEquals (app.screen.getWidth(), Screen.screenWidth);
    assertEquals (176, app.screen.image.getWidth());
    // More wrapped lines than raw lines means at least one content line was wider than the screen
    // and got broken.
    assertTrue (app.screen.lines.length > Util.countLines (Util.readResource ("/res/content.txt")));
    for (String line : app.screen.lines)
      assertTrue (line, app.screen.font.stringWidth (line) <= Screen.screenWidth - 4);
  }

  private static void send (Jviewer app, String name, String phone, String friend)
  {
    app.commandAction (app.sendCommand, app.screen);
    app.nameField.setString (name);
    // Relies on the JAD enabling queryPhone; otherwise phoneField is null here.
    app.phoneField.setString (phone);
    app.friendField.setString (friend);
    app.commandAction (app.okCommand, Phone.current());
  }

  @Test
  public void sendRecommendsTheApplicationToAFriend() throws Exception
  {
    Jviewer app = Phone.start();
    int before = Phone.recommendations().size();
    send (app, "Ann", "5550100", "5550199");
    assertEquals ("Recommendation of 2002 sent to 5550199", Phone.awaitAlert());
    List<String> sent = Phone.recommendations();
    assertEquals (before + 1, sent.size());
    assertEquals ("PUBID=1001\tFROMID=2002\tSENDER=\"Ann\" 5550100\tCID=2002\tHINT=default\tRECEIVER=\"5550199\"",
      sent.get (before));

    // An empty friend's phone is expected to give error 3 and add no outbox line, so the count
    // stays at before + 1.
    send (app, "Ann", "5550100", "");
    assertEquals ("Error 3: No receiver phone given", Phone.awaitAlert());
    assertEquals (before + 1, Phone.recommendations().size());
  }

  @Test
  public void senderDetailsAreRemembered() throws Exception
  {
    Jviewer app = Phone.start();
    app.sender.setSenderPhone (null);
    app.sender.setSenderName ("Cy");
    assertEquals ("Cy", new CmSender().senderName);

    app.sender.setSenderName ("Bob");
    app.sender.setSenderPhone ("+4420794609581234");
    CmSender next = new CmSender();
    assertEquals ("Bob", next.senderName);
    // The 17-character number is expected back as its first 16 characters, the size the phone
    // TextField allows.
    assertEquals ("+442079460958123", next.senderPhone);

    app.commandAction (app.sendCommand, app.screen);
    assertEquals ("Bob", app.nameField.getString());
    assertEquals ("+442079460958123", app.phoneField.getString());
    // Leaves the send form so the next test starts from the Screen.
    Phone.home();
  }
}
