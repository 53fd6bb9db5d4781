/*
 * A MIDlet that shows a scrollable Screen of bundled text and lets the user recommend the
 * application to a friend's phone through a CmSender. startApp builds the Screen, sender and
 * commands once and stores itself in the static app field. commandAction then moves from the
 * Screen to a form on Send and, on OK, saves the sender's details and calls send with this MIDlet.
 * showDetails and showException turn an answer or a failure into an alert that returns to the
 * Screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Jviewer extends MIDlet implements CommandListener
{
  public static Jviewer app = null;

  CmSender sender;
  Screen screen;
  TextField nameField, phoneField, friendField;
  final Command sendCommand = new Command ("Send", Command.SCREEN, 1);
  final Command exitCommand = new Command ("Exit", Command.EXIT, 2);
  final Command okCommand = new Command ("OK", Command.OK, 1);

  protected void startApp()
  {
    // startApp runs again after each resume, so the null check keeps the sender, the Screen and
    // its scroll position from being rebuilt.
    if (screen == null)
    {
      app = this;
      CmSender.setMidlet (this);
      sender = new CmSender();
      screen = new Screen();
      screen.addCommand (sendCommand);
      screen.addCommand (exitCommand);
      screen.setCommandListener (this);
    }
    Display.getDisplay (this).setCurrent (screen);
  }

  protected void pauseApp() {}

  protected void destroyApp (boolean unconditional) {}

  public void commandAction (Command c, Displayable d)
  {
    if (c == exitCommand)
      notifyDestroyed();
    else if (c == sendCommand)
    {
      // recommend the application to a friend
      Form form = new Form ("Send to a friend");
      nameField = new TextField ("Your name", sender.senderName, 32, TextField.ANY);
      form.append (nameField);
      // Cleared on every Send so that OK skips setSenderPhone when this form had no phone field,
      // rather than reading one left from an earlier form.
      phoneField = null;
      if (sender.queryPhone)
      {
        phoneField = new TextField ("Your phone", sender.senderPhone, 16, TextField.PHONENUMBER);
        form.append (phoneField);
      }
      friendField = new TextField ("Friend's phone", "", 16, TextField.PHONENUMBER);
      form.append (friendField);
      form.addCommand (okCommand);
      form.setCommandListener (this);
      Display.getDisplay (this).setCurrent (form);
    }
    else if (c == okCommand)
    {
      sender.setSenderName (nameField.getString());
      if (phoneField != null)
        sender.setSenderPhone (phoneField.getString());
      // back to the Screen first, so that the server's answer shows over it
      Display.getDisplay (this).setCurrent (screen);
      sender.send (null, friendField.getString(), this);
    }
  }

  /**
   * Shows the server's answer, then goes back to the Screen.
   */
  public void showDetails (String details)
  {
    show ("Sent", details, AlertType.CONFIRMATION);
  }

  public void showException (Exception ex)
  {
    String text = ex.toString();
    if (ex instanceof HttpStatusException)
      text = "Error " + ((HttpStatusException) ex).code + ": " + ex.getMessage();
    show ("Not sent", text, AlertType.ERROR);
  }

  private void show (String title, String text, AlertType type)
  {
    Alert alert = new Alert (title, text, null, type);
    alert.setTimeout (Alert.FOREVER);
    // With no timeout the alert stays until dismissed, and passing screen as the next displayable
    // returns the display to the Screen afterwards.
    Display.getDisplay (this).setCurrent (alert, screen);
  }
}
