/*
 * Adds a startup phase in front of the base MIDlet: the constructor reads /Config.ini, key codes
 * and assets, and the first startApp shows an Alerts screen running on its own thread. Later
 * lifecycle calls reach the game engine in JMIDlet only while that screen reports running.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;

public class JYWrapper extends JMIDlet
{

	private static Alerts screen;

	private Thread thread;
	
	public static ConfigFile config;
	
	public static JYWrapper instance = null;

	public static int state = 0;
	
	public static boolean started = false;

	public static int mode = 0; 

	public static boolean skipIntro = false;

	/**
	 * Key codes read from section KEY under names "0" to "20"; a missing entry gives 0.
	 */
	static int keys[] = new int[21];
	

	public JYWrapper()
	{		
		super();
		
		instance = this;
		
		config = new ConfigFile();
		
		InputStream s = this.getClass().getResourceAsStream("/Config.ini");
		
		try {
			
			config.parse(s);
						
			for (int i=0; i<21; i++) {
				
				keys[i] = config.getInt("KEY", ""+i);
				
			}
						
			Assets.loadAssets(); 
			
			
		} catch (Exception e) { 
			
			e.printStackTrace();
			
			// Any failure while reading the config or assets ends the MIDlet.
			destroyApp(true);
			
			notifyDestroyed();
			
		}
		
		screen = new Alerts();
		
		if (Alerts.startLabel == null){
			Alerts.startLabel = "BEG";
			screen.showLabel(Alerts.startLabel);
		}
	}

	public void startApp() 
	{
		// The first start shows the screen and starts its thread; later starts resume the engine
		// only when screen.running is set.
		if (thread == null) {
			
			Display.getDisplay(this).setCurrent(screen);
			
			thread = new Thread(screen);
			
			thread.start();
			
		} else if (screen.running) { 
			
			try
			{
				super.startApp();
				
			}
			catch (Exception e){}	
		}
	}

	public void destroyApp(boolean arg0)
	{
		try
		{
			super.destroyApp(arg0);
			
		}
		catch (Exception e){}	
		
	}

	public void pauseApp()
	{

		if (thread != null && screen.running) {
			
			super.pauseApp();
			
		}
		
	}

	/**
	 * Unlike pauseApp, pauses the engine without checking the thread or screen.running.
	 */
	public final void pauseMidlet()
	{
		
		super.pauseApp();
		
	}

	/**
	 * Unlike startApp, reaches the engine start without checking screen.running; exceptions are
	 * ignored.
	 */
	public final void resumeMidlet() 
	{
		
		try
		{
			super.startApp();
			
		}
		catch (Exception e){}	
	
	}

}
