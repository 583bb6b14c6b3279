/*
 * Stand-in for the phone's audio device: a JSR-135 Manager put ahead of
 * MicroEmulator's own on the classpath, whose player never leaves state 0.
 * It makes no sound. Its players keep the JSR-135 states, learn the clip's
 * length from its WAV header, and at the end of the clip go back to
 * PREFETCHED and tell their listeners "endOfMedia".
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException
	{
		ByteArrayOutputStream clip = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		for (int read; (read = stream.read(chunk)) > 0; )
			clip.write(chunk, 0, read);
		byte[] wav = clip.toByteArray();
		// Canonical WAV header: the byte rate at offset 28, the samples from offset 44
		int byteRate = wav[28] & 0xff | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
		Clip player = new Clip((wav.length - 44) * 1000L / byteRate);
		player.proxy = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, player);
		return player.proxy;
	}

	/** The player: only the members that the MIDlet calls. */
	private static final class Clip implements InvocationHandler {

		private final long length;
		private final Vector listeners = new Vector();
		private Player proxy;
		private int state = Player.UNREALIZED;
		private Timer timer;

		Clip(long length)
		{
			this.length = length;
		}

		public synchronized Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("getState"))
				return new Integer(state);
			if (name.equals("addPlayerListener"))
				listeners.addElement(args[0]);
			else if (name.equals("realize") || name.equals("deallocate"))
				state = Player.REALIZED;
			else if (name.equals("prefetch") || name.equals("stop"))
				state = stopTimer(Player.PREFETCHED);
			else if (name.equals("close"))
				state = stopTimer(Player.CLOSED);
			else if (name.equals("start")) {
				state = stopTimer(Player.STARTED);
				timer = new Timer(true);
				timer.schedule(new TimerTask() {
					public void run()
					{
						end();
					}
				}, length);
			}
			else
				throw new UnsupportedOperationException(name);
			return null;
		}

		private int stopTimer(int newState)
		{
			if (timer != null)
				timer.cancel();
			timer = null;
			return newState;
		}

		private void end()
		{
			synchronized (this) {
				if (state != Player.STARTED)
					return;
				state = stopTimer(Player.PREFETCHED);
			}
			for (int index = 0; index < listeners.size(); index++)
				((PlayerListener) listeners.elementAt(index)).playerUpdate(proxy, PlayerListener.END_OF_MEDIA, new Long(length * 1000));
		}
	}
}
