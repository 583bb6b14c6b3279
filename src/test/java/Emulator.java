import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet headless in MicroEmulator and drives its MenuCanvas. */
final class Emulator {

	/**
	 * These are the key codes the tests pass to MenuCanvas.keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MenuCanvas canvas;

	/** Starts Main and waits for its canvas; with skipSplash the splash is already over. */
	static MenuCanvas start(boolean skipSplash) throws Exception
	{
		// Loads the MIDlet from the test class path, so reflection here sees the same MenuCanvas
		// class.
		Headless.main(new String[] {"--usesystemclassloader", "Main"});
		canvas = null;
		// This waits up to 200 × 50 ms = 10 s for the canvas to become current.
		for (int wait = 0; canvas == null && wait < 200; wait++) {
			Thread.sleep(50);
			Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (current instanceof MenuCanvas)
				canvas = (MenuCanvas) current;
		}
		if (skipSplash)
			set("splashStartTime", new Long(System.currentTimeMillis() - 9000));
		waitFor("MainMenu");
		return canvas;
	}

	static Object get(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	static void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	private static Field field(String name) throws Exception
	{
		// Only fields declared on MenuCanvas itself are found, not inherited ones.
		Field field = MenuCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The laid-out lines of the current text page, one after another. */
	static String text() throws Exception
	{
		StringBuffer text = new StringBuffer();
		String[] lines = (String[]) get("textLines");
		for (int index = 0; index < lines.length; index++)
			text.append(lines[index]).append('|');
		return text.toString();
	}

	static Object call(String name, Class[] types, Object[] args) throws Exception
	{
		Method method = MenuCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(canvas, args);
	}

	/** Presses and releases a key, giving the paint loop time to act on it. */
	static void press(int key) throws Exception
	{
		canvas.keyPressed(key);
		Thread.sleep(100);
		canvas.keyReleased(key);
		Thread.sleep(50);
	}

	/** Selects a main menu item and waits for the screen it opens. */
	static void openItem(int item, String screen) throws Exception
	{
		set("menuSel", new Integer(item));
		press(SELECT);
		waitFor(screen);
	}

	/** Presses the left soft key ("back") and waits for the screen it returns to. */
	static void back(String screen) throws Exception
	{
		press(SOFT_LEFT);
		waitFor(screen);
	}

	/** Waits for a field that another thread fills, such as the news read over HTTP. */
	static void waitForField(String name) throws Exception
	{
		// This does not fail on timeout; the caller's assert does.
		for (int wait = 0; get(name) == null && wait < 100; wait++)
			Thread.sleep(50);
		Thread.sleep(100);
	}

	static void waitFor(String screen) throws Exception
	{
		// This waits up to 300 × 50 ms = 15 s and then fails with the screen actually shown.
		for (int wait = 0; !screen.equals(get("screenState")) && wait < 300; wait++)
			Thread.sleep(50);
		if (!screen.equals(get("screenState")))
			throw new AssertionError("screen " + get("screenState") + ", not " + screen);
		Thread.sleep(100);
	}
}
