/*
 * MIDlet entry point: each startApp creates a MenuCanvas, starts it and makes it the current
 * screen, and exitApp shuts down through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private MenuCanvas canvas;
	public Display display;

	public void pauseApp()
	{
	}
	public void startApp()
	{
		this.canvas = new MenuCanvas(this,this);
		this.canvas.start();
		this.display = Display.getDisplay(this);
		this.display.setCurrent(this.canvas);
	}
	public void destroyApp(boolean unconditional)
	{
		this.notifyDestroyed();
	}
	
	public void exitApp()
	{
		destroyApp(true);
		this.notifyDestroyed();
	}
}
