/*
 * Checks the two ways out of the main menu, item 6 and the left soft key. Each test starts its own
 * emulator run, waits up to about two seconds for Main to stop being the current MIDlet, then
 * checks that the canvas "running" flag is false.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitItemEndsTheMidlet() throws Exception
	{
		Emulator.start(true);
		Emulator.openItem(6, "MainMenu");
		assertEnded();
	}

	@Test
	public void leftSoftKeyInMainMenuEndsTheMidlet() throws Exception
	{
		Emulator.start(true);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEnded();
	}

	private static void assertEnded() throws Exception
	{
		for (int wait = 0; MIDletBridge.getCurrentMIDlet() instanceof Main && wait < 40; wait++)
			Thread.sleep(50);
		assertFalse(((Boolean) Emulator.get("running")).booleanValue());
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof Main));
	}
}
