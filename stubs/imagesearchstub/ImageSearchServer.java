/*
 * Stand-in for the web image search service that ImageSearchDialog asks for icons (a custom-search
 * JSON API answering items[].link). Loopback only: it answers GET /customsearch/v1?...&q=words with
 * the images of a local folder whose names' words are all among the query words, and serves those
 * images under /files/. The app reaches it through the "image_search_url" system property.
 */
package imagesearchstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public final class ImageSearchServer {

	private ImageSearchServer() { }

	/** Starts the service on the loopback address (port 0 picks a free one); its address is getAddress().getPort(). */
	public static HttpServer start(final File folder, int port) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Only q is read; key, cx, num, start and other parameters are ignored, and every match
		// comes back in one answer without paging or key errors, unlike the Custom Search API.
		server.createContext("/customsearch/v1", ex -> {
			String q = "";
			String raw = ex.getRequestURI().getRawQuery();
			for (String p : raw == null ? new String[0] : raw.split("&")) {
				if (p.startsWith("q=")) q = URLDecoder.decode(p.substring(2), "UTF-8");
			}
			List<String> words = Arrays.asList(q.toLowerCase().split("[^a-z0-9]+"));
			StringBuilder json = new StringBuilder("{\"items\":[");
			File[] files = folder.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					String base = f.getName().toLowerCase().replaceFirst("\\.[^.]*$", "");
					if (words.containsAll(Arrays.asList(base.split("[^a-z0-9]+")))) {
						if (json.charAt(json.length() - 1) == '}') json.append(',');
						json.append("{\"link\":\"http://127.0.0.1:").append(server.getAddress().getPort())
								.append("/files/").append(f.getName()).append("\"}");
					}
				}
			}
			send(ex, 200, json.append("]}").toString().getBytes("UTF-8"));
		});
		server.createContext("/files/", ex -> {
			File f = new File(folder, new File(ex.getRequestURI().getPath()).getName());
			if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
			else send(ex, 404, new byte[0]);
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
