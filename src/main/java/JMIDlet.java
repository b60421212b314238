/*
 * MIDlet entry point: the constructor loads core classes by name, ignoring failures. startApp
 * creates and initializes the single static GameScreen on the first start and resumes it on every
 * start, and pauseApp pauses it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JMIDlet extends MIDlet
{

	public static JMIDlet midlet;
	
	public static GameScreen engine;
		

	public JMIDlet()
	{
		
        try 
        {
        	// load the core classes up front
        	Class.forName("Assets");
        	Class.forName("k");
        	Class.forName("cActor");
        	Class.forName("cActorEnemy");
        	Class.forName("cActorMC");
        	Class.forName("cActorController");

            
        } 
        catch (Exception e) 
        {
        	
        }
        
        midlet = this;
        
	}
	
	public void startApp() 
	{
		if (engine == null) {

			engine = new GameScreen(this,Display.getDisplay(this));

			engine.initialize();
			
		}
		
		engine.resume();
	}

	public void pauseApp() 
	{
		
		engine.pause();
		
	}


	public void destroyApp(boolean unconditional) 
	{
		// Records an exit code in Assets only once an engine exists.
		if (engine != null) Assets.exitCode = -1;
	}
	
}
