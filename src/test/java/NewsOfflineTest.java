import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NewsOfflineTest {

	@Test
	public void withoutTheServerNewsKeepsLoadingAndRetriesWhenReopened() throws Exception
	{
		Emulator.start(true);
		Emulator.openItem(2, "NewsMenu");
		Thread.sleep(1000);
		assertNull(Emulator.get("newsTitles"));
		assertEquals(false, Emulator.get("loadingRequested"));
		assertEquals("NewsMenu", Emulator.get("screenState"));
		assertEquals("", Emulator.get("rightSoftText"));

		HttpServer server = NewsServer.start("stubs/news");
		try {
			Thread.sleep(500);
			assertNull(Emulator.get("newsTitles"));
			Emulator.back("MainMenu");
			Emulator.openItem(2, "NewsMenu");
			Emulator.waitForField("newsTitles");
			assertArrayEquals(new String[] {"Новости программы", "Новые буквы", "Конкурсы"}, (String[]) Emulator.get("newsTitles"));
		} finally {
			server.stop(0);
		}
	}
}
