import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the publisher's exit screen (a promotion shown on leaving the game).
 * It shows nothing: it ends the MIDlet.
 */
public class ExitPrompt
{
	public static void show(Canvas canvas, String label, int kind, String url)
	{
		JYWrapper.instance.destroyApp(true);
		JYWrapper.instance.notifyDestroyed();
	}
}
