/*
 * Walks the first new game's registration in name order, a_ to f_. The tests share the engine, the
 * static submitter and the record store. The pages lead to a form that is checked for bad input
 * and then a sex list. Sending with no server gives an error alert; after GameServer starts,
 * sending again reaches it. Later tests swap in fresh InfoSubmitters and point SERVER at ports
 * that refuse or answer slowly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first new game's registration: pages, the form, sending it to the server stand-in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest extends GameDriver {
  /**
   * A free port found by binding port 0 and closing it, so nothing listens there until test c
   * starts GameServer.
   */
  static int port;
  /**
   * Takes System.out while GameServer runs, so the line it prints can be checked.
   */
  static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeClass
  public static void toMenu() throws Exception {
    start();
    ServerSocket free = new ServerSocket(0);
    port = free.getLocalPort();
    free.close();
    ((Hashtable) JYWrapper.config.sections.get("CNF")).put("SERVER", "http://localhost:" + port);
    until("gameState", 3);
    press(FIRE);
    until("gameState", 4);
  }

  static Object submitter() throws Exception {
    return field(GameScreen.class, "infoSubmitter").get(null);
  }

  /**
   * Reads a private field of whichever submitter GameScreen holds now, so swapping the submitter
   * changes what part sees.
   */
  static Object part(String name) throws Exception {
    return field(InfoSubmitter.class, name).get(submitter());
  }

  static Displayable current() {
    return Display.getDisplay(JMIDlet.midlet).getCurrent();
  }

  // as the player choosing a command on a screen
  static void command(Object command, String screen) throws Exception {
    ((InfoSubmitter) submitter()).commandAction((Command) command, (Displayable) part(screen));
    // Commands can switch screens off this thread, so each command waits for its screen to go.
    left(screen);
  }

  // a send goes on beside the screen: waits until the screen changes
  static void left(String screen) throws Exception {
    // Waits at most about 5.1 s, 100 ms plus 50 polls of 100 ms, and then returns even if the
    // screen is unchanged.
    Thread.sleep(100);
    for (int i = 0; i < 50 && current() == part(screen); i++) {
      Thread.sleep(100);
    }
  }

  static void fill(String name, String birth, String phone) throws Exception {
    ((TextField) part("nameField")).setString(name);
    ((TextField) part("birthField")).setString(birth);
    ((TextField) part("phoneField")).setString(phone);
    // OK on the form checks the three fields before anything is sent.
    command(part("okCommand"), "infoForm");
  }

  @Test
  public void a_firstNewGameShowsPagesThenForm() throws Exception {
    // Entry 1 opens the pages for a new game, since the save has not yet recorded a registration.
    StartAndMenuTest.openMenuEntry(1);
    until("gameState", 8);
    assertEquals(0, get("pageIndex"));
    // Digit 5 three times turns pages 0 to 3.
    press(53, 53, 53);
    assertEquals(3, get("pageIndex"));
    press(SOFT_LEFT);
    // The form is shown through the Display, so time is given for the switch.
    Thread.sleep(200);
    assertSame(part("infoForm"), current());
  }

  @Test
  public void b_invalidInputWarnsAndRetryReturnsToForm() throws Exception {
    // Birth month 13 is rejected.
    fill("Li", "19881308", "87654321");
    assertSame("month 13", part("invalidAlert"), current());
    command(part("retryCommand"), "invalidAlert");
    assertSame(part("infoForm"), current());
    // A five-digit phone number is rejected.
    fill("Li", "19880808", "12345");
    assertSame("short phone", part("invalidAlert"), current());
    command(part("retryCommand"), "invalidAlert");
  }

  @Test
  public void c_sendFailsThenSendAgainReachesServer() throws Exception {
    fill("Li 李", "19900315", "87654321");
    assertSame(part("sexList"), current());
    // Back from the sex list returns to the form with its fields kept.
    command(part("backCommand"), "sexList");
    assertSame(part("infoForm"), current());
    command(part("okCommand"), "infoForm");
    command(part("okCommand"), "sexList");
    // Nothing listens on the port yet, so the send fails.
    assertSame("no server", part("errorAlert"), current());

    PrintStream out = System.out;
    // Redirected before GameServer starts, so its printed line is caught.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    new Thread(() -> {
      try {
        GameServer.main(new String[] { "" + port });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    // Gives the server time to bind before the resend.
    Thread.sleep(300);
    Object[] alertCommands = (Object[]) part("alertCommands");
    // Command 0 of the alert sends again. Command 1 cancels, as test e shows.
    command(alertCommands[0], "errorAlert");
    System.setOut(out);
    String received = printed.toString("UTF-8");
    assertTrue(received, received.contains("name=Li 李 sex=男 birth=19900315 tel=87654321"));
    assertTrue(((InfoSubmitter) submitter()).isFinished());
    assertSame(JMIDlet.engine, current());
  }

  @Test
  public void d_sentTextThenPlayStartsAndIsRemembered() throws Exception {
    Graphics g = screen.getGraphics();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 240, 320);
    frames(1);
    // The white pixel turning black shows the engine repainted over the form's screen.
    assertEquals("the form's screen is painted over", 0, pixel(0, 0));
    press(SOFT_RIGHT);
    until("subState", 2);
    press(SOFT_LEFT);
    until("gameState", 6);
    assertEquals("intro texts of mission 0", 0, get("subState"));
    // The second byte of the save is 1 once registration is done. Test d relies on this to skip
    // the form in a later new game.
    assertEquals(1, Assets.readRecord("RMS_SMDYSH")[1]);
    // Steps through mission 0's intro into state 7, then goes back to the menu.
    press(FIRE, FIRE, FIRE, FIRE, SOFT_RIGHT);
    until("gameState", 7);
    press(UP, FIRE, SOFT_LEFT);
    until("gameState", 4);
    StartAndMenuTest.openMenuEntry(1);
    frames(2);
    assertNotEquals("a later new game skips it", 8, get("gameState"));
    until("gameState", 5);
  }

  @Test
  public void e_cancelOnSendErrorReturnsToGame() throws Exception {
    ((Hashtable) JYWrapper.config.sections.get("CNF")).put("SERVER", "http://localhost:1");
    // A fresh submitter stored where GameScreen keeps it, so part reads its fields.
    InfoSubmitter form = new InfoSubmitter(JMIDlet.midlet);
    field(GameScreen.class, "infoSubmitter").set(null, form);
    form.showForm();
    fill("Li", "19900315", "87654321");
    command(part("okCommand"), "sexList");
    assertSame(part("errorAlert"), current());
    command(((Object[]) part("alertCommands"))[1], "errorAlert");
    assertTrue(form.isFinished());
    assertSame(JMIDlet.engine, current());
  }

  @Test
  public void f_slowReplyOfUnknownLengthIsSentWhileTheScreenGoesOn() throws Exception {
    // Answers after 1.5 s with no Content-Length header, and the body ends when the socket closes.
    ServerSocket server = new ServerSocket(0);
    ((Hashtable) JYWrapper.config.sections.get("CNF")).put("SERVER", "http://localhost:" + server.getLocalPort());
    new Thread(() -> {
      try (Socket socket = server.accept()) {
        socket.getInputStream().read(new byte[4096]);
        Thread.sleep(1500);
        socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nOK".getBytes("UTF-8"));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    InfoSubmitter form = new InfoSubmitter(JMIDlet.midlet);
    field(GameScreen.class, "infoSubmitter").set(null, form);
    form.showForm();
    fill("Li", "19900315", "87654321");
    long begun = System.currentTimeMillis();
    // Called directly to time it: it must return in under 1 s while the reply is still pending.
    form.commandAction((Command) part("okCommand"), (Displayable) part("sexList"));
    assertTrue("the screen is not held while the server answers", System.currentTimeMillis() - begun < 1000);
    // Polls for up to 5 s for the reply to finish the form.
    for (int i = 0; i < 50 && !form.isFinished(); i++) {
      Thread.sleep(100);
    }
    left("sexList");
    server.close();
    assertTrue("a reply with no length is a reply", form.isFinished());
    assertSame(JMIDlet.engine, current());
  }
}
