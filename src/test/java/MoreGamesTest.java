import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// More games: the device is asked to open the CNF URL, then the game ends.
public class MoreGamesTest extends GameDriver {
  @Test
  public void moreGamesOpensTheUrlThenQuits() throws Exception {
    final StringBuffer messages = new StringBuffer();
    // The listener is added before start, and collects every text MicroEmulator shows.
    org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.append(text));
    start();
    until("gameState", 3);
    press(FIRE);
    StartAndMenuTest.openMenuEntry(2);
    assertEquals(-1, Assets.exitCode);
    // This gives the message time to arrive.
    Thread.sleep(300);
    assertTrue(messages.toString(), messages.indexOf(JYWrapper.config.getValue("CNF", "URL")) > 0);
  }
}
