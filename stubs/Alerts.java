import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the publisher's start screen (a promotion shown before the game).
 * It shows its label for a moment, then hands over to the game.
 */
public class Alerts extends Canvas implements Runnable
{
	public static String startLabel = null;

	public boolean running = false;

	private String label = "";

	public void showLabel(String label)
	{
		this.label = label;
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		g.drawString(label, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void run()
	{
		repaint();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		running = true;
		JYWrapper.instance.resumeMidlet();
	}
}
