/*
 * Stand-in for the maker's news server, which can't be had. Serves
 * "<name>.<ext>" (news.db, 0.db, 1.db, ...) over HTTP on localhost:8765, the
 * base URL that pak0 entry 2 names, each encoded on request from
 * news/<name>.txt the way src/build/Pak.java encodes a text entry.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class NewsServer {

	public static HttpServer start(final String folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().replaceFirst("^/(.*)\\.[^.]*$", "$1");
			File file = new File(folder, name + ".txt");
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = Pak.encode(file);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? args[0] : "stubs/news");
		System.out.println("News server on http://localhost:8765/");
	}
}
