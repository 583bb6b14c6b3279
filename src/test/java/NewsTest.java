/*
 * Runs the news screens against NewsServer serving the stub folder. The server starts before the
 * MIDlet and stops after the last test. The first test walks from section to article list to
 * article text, scrolling and stepping between articles and checking wrap. The second opens the
 * link list of an article. Both tests walk back to "MainMenu", so they can run in either order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NewsTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = NewsServer.start("stubs/news");
		Emulator.start(true);
	}

	@AfterClass
	public static void stop()
	{
		server.stop(0);
	}

	@Test
	public void sectionsArticlesAndTextComeFromTheServer() throws Exception
	{
		Emulator.openItem(2, "NewsMenu");
		Emulator.waitForField("newsTitles");
		assertArrayEquals(new String[] {"Новости программы", "Новые буквы", "Конкурсы"}, (String[]) Emulator.get("newsTitles"));
		assertEquals("Выбор", Emulator.get("rightSoftText"));
		// DOWN moves to the second section, so the article list and title that follow belong to
		// "Новые буквы".
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("NewsSubMenu");
		Emulator.waitForField("newsSubTitles");
		assertArrayEquals(new String[] {"Буква Ё", "Буква Й"}, (String[]) Emulator.get("newsSubTitles"));
		assertEquals("Новые буквы", Emulator.get("titleText"));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("NewsText");
		assertEquals("Буква Ё", Emulator.get("titleText"));
		assertTrue(Emulator.text().startsWith("Буква Ё часто прячется: |вместо неё пишут Е.|"));
		// '7' jumps to the bottom, making the offset negative, and moving to another article must
		// reset it to 0.
		Emulator.press('7');
		assertTrue(((Integer) Emulator.get("scrollOffset")).intValue() < 0);

		// With two articles, LEFT from the first wraps to the second, and two RIGHTs go Й to Ё to
		// Й.
		Emulator.press(Emulator.LEFT);
		Thread.sleep(100);
		assertEquals("Буква Й", Emulator.get("titleText"));
		assertEquals(0, Emulator.get("scrollOffset"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Thread.sleep(100);
		assertEquals("Буква Й", Emulator.get("titleText"));

		Emulator.back("NewsSubMenu");
		Emulator.back("NewsMenu");
		Emulator.back("MainMenu");
	}

	@Test
	public void linksInAnArticleOpenTheLinkList() throws Exception
	{
		Emulator.openItem(2, "NewsMenu");
		Emulator.waitForField("newsTitles");
		// Puts the section cursor straight into the field instead of pressing keys.
		Emulator.set("newsSel", new Integer(1));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("NewsSubMenu");
		Emulator.waitForField("newsSubTitles");
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("NewsText");
		assertEquals("Ссылки", Emulator.get("rightSoftText"));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("LinkMenu");
		assertArrayEquals(new String[] {"Сайт программы", "Все новости"}, (String[]) Emulator.get("linkLabels"));
		Emulator.back("NewsText");
		// This loop has no limit; it presses back until the main menu shows, however deep the test
		// ended.
		while (!"MainMenu".equals(Emulator.get("screenState")))
			Emulator.press(Emulator.SOFT_LEFT);
	}
}
