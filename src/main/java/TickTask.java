/*
 * When run by a Timer, passes its canvas to MenuCanvas.resumePlayback.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask {

	private final MenuCanvas canvas;

	TickTask(MenuCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		MenuCanvas.resumePlayback(canvas);
	}
}
