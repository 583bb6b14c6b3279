/*
 * Starts the MIDlet once without skipping the splash and times the start. A listener collects the
 * text of every MicroEmulator message, so a test can see the URL the MIDlet asked the platform to
 * open. The tests check the main menu's items and soft keys, wrap of the selection, the Help and
 * About pages with their link menus, and the minimize item. Each test that opens a page returns to
 * "MainMenu" so the next test starts there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainMenuTest {

	private static long splash;
	/**
	 * Holds the text of each message the emulator shows, in order.
	 */
	private static final Vector messages = new Vector();

	@BeforeClass
	public static void start() throws Exception
	{
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.addElement(text);
			}
		});
		long started = System.currentTimeMillis();
		// With false, splashStartTime is left alone, so the measured time covers the whole splash,
		// which the first test expects to last at least 9000 ms.
		Emulator.start(false);
		splash = System.currentTimeMillis() - started;
	}

	@Test
	public void splashEndsInMainMenuWithItemsFromPak0() throws Exception
	{
		assertTrue(splash >= 9000);
		assertArrayEquals(new String[] {"Алфавит", "Новости", "Помощь", "О программе", "Свернуть", "Выход"},
				(String[]) Emulator.get("mainMenuItems"));
		assertEquals("Азбука", Emulator.get("titleText"));
		assertEquals("Выход", Emulator.get("leftSoftText"));
		assertEquals("Выбор", Emulator.get("rightSoftText"));
	}

	@Test
	public void selectionWrapsBothWays() throws Exception
	{
		Emulator.set("menuSel", new Integer(1));
		// Menu items are numbered 1 to 6: UP from 1 wraps to 6, and DOWN from 6 wraps back to 1.
		Emulator.press(Emulator.UP);
		assertEquals(6, Emulator.get("menuSel"));
		Emulator.press(Emulator.DOWN);
		assertEquals(1, Emulator.get("menuSel"));
	}

	@Test
	public void helpShowsTextAndHandsLinksToThePhone() throws Exception
	{
		Emulator.openItem(3, "Help");
		assertEquals("Помощь", Emulator.get("titleText"));
		assertTrue(Emulator.text().startsWith("Вверх и вниз листают |текст.|1 - в начало"));
		assertEquals("Ссылки", Emulator.get("rightSoftText"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("LinkMenu");
		assertArrayEquals(new String[] {"Помощь в сети", "Вопросы и ответы"}, (String[]) Emulator.get("linkLabels"));
		// DOWN picks the second link. The list is cleared just before SELECT, so element 0 is the
		// message this press produces, and the loop waits up to two seconds for it.
		Emulator.press(Emulator.DOWN);
		messages.removeAllElements();
		Emulator.press(Emulator.SELECT);
		for (int wait = 0; messages.isEmpty() && wait < 40; wait++)
			Thread.sleep(50);
		assertEquals("MIDlet requests that the device handle the following URL: http://example.org/azbuka/faq",
				messages.elementAt(0));
		Emulator.back("Help");
		Emulator.back("MainMenu");
		// Coming back from Help keeps the selection on the item that opened it.
		assertEquals(3, Emulator.get("menuSel"));
	}

	@Test
	public void aboutShowsTextAndItsLinks() throws Exception
	{
		Emulator.openItem(4, "About");
		assertEquals("О программе", Emulator.get("titleText"));
		// The About text must contain no "~" and must contain the version line somewhere after its
		// start.
		assertTrue(Emulator.text().indexOf("~") < 0 && Emulator.text().indexOf("Версия 1.0.0") > 0);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("LinkMenu");
		assertArrayEquals(new String[] {"Сайт программы"}, (String[]) Emulator.get("linkLabels"));
		Emulator.back("About");
		Emulator.back("MainMenu");
	}

	@Test
	public void minimizeLeavesTheMidletRunning() throws Exception
	{
		// Item 5 must leave the screen on "MainMenu" with keys still handled, so DOWN moves the
		// selection from 5 to 6.
		Emulator.openItem(5, "MainMenu");
		Emulator.press(Emulator.DOWN);
		assertEquals(6, Emulator.get("menuSel"));
	}
}
