/*
 * Checks the news screen when localhost:8765 gives a bad answer or none at all. In turn, it serves
 * a short index, serves nothing, then starts NewsServer on the stub folder. While the data is bad
 * or absent, the section titles must stay null, the screen must stay on "NewsMenu" with an empty
 * right soft key, and back must still work. Only reopening the screen after the server is up may
 * load the three sections.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NewsOfflineTest {

	@Test
	public void withoutTheServerNewsKeepsLoadingAndRetriesWhenReopened() throws Exception
	{
		Emulator.start(true);
		// An index that names three sections but holds one is not shown, and back still answers
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(bytes);
		index.writeInt(3);
		index.writeUTF("Новости программы");
		index.writeUTF("");
		final byte[] body = bytes.toByteArray();
		// Uses the same host and port as NewsServer, so the MIDlet's request reaches this server.
		HttpServer shortIndex = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		shortIndex.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		shortIndex.start();
		try {
			Emulator.openItem(2, "NewsMenu");
			Thread.sleep(500);
			assertNull(Emulator.get("newsTitles"));
			Emulator.back("MainMenu");
			Thread.sleep(500);
		} finally {
			// Stopping with no delay frees the port, so the no-server phase and the later
			// NewsServer both find it free.
			shortIndex.stop(0);
		}

		Emulator.openItem(2, "NewsMenu");
		Thread.sleep(1000);
		assertNull(Emulator.get("newsTitles"));
		// The request flag must be cleared once the failed attempt ends, which lets the later
		// reopen fetch again.
		assertEquals(false, Emulator.get("loadingRequested"));
		assertEquals("NewsMenu", Emulator.get("screenState"));
		assertEquals("", Emulator.get("rightSoftText"));
		Emulator.press(Emulator.UP);

		HttpServer server = NewsServer.start("stubs/news");
		try {
			// Starting the server alone must not fill the titles; only opening the screen again
			// triggers a fetch.
			Thread.sleep(500);
			assertNull(Emulator.get("newsTitles"));
			Emulator.back("MainMenu");
			Emulator.openItem(2, "NewsMenu");
			Emulator.waitForField("newsTitles");
			assertArrayEquals(new String[] {"Новости программы", "Новые буквы", "Конкурсы"}, (String[]) Emulator.get("newsTitles"));
			Emulator.press(Emulator.SELECT);
			Emulator.waitFor("NewsSubMenu");
			assertEquals("Новости программы", Emulator.get("titleText"));
		} finally {
			server.stop(0);
		}
	}
}
