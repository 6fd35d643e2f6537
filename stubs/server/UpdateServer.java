package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's servers, which are not rebuilt here, on this machine at the port of the
 * setting sanguo.server: the update server serves the files under its folder (the test
 * configuration, the server version file, the resource list and files, the APK, the alarm list),
 * and the token service answers a login query whose sign holds with feedback 1000.
 */
public class UpdateServer {
	public static final String SIGN_SALT = "YOUR_SIGN_SALT";
	/** Each request's path and query, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public UpdateServer(final File root) throws IOException {
		int port = URI.create(System.getProperty("sanguo.server")).getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				requests.add(uri.toString());
				File file = new File(root, uri.getPath());
				Map<String, String> query = query(uri.getRawQuery());
				byte[] body;
				int status = 200;
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				} else if (query.containsKey("sign")) {
					boolean signed = md5(query.get("uid") + SIGN_SALT).equals(query.get("sign"));
					body = ("{\"feedback\":" + (signed ? 1000 : 1001) + ",\"uid\":\"" + query.get("uid") + "\"}").getBytes("UTF-8");
				} else {
					status = 404;
					body = "not found".getBytes("UTF-8");
				}
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		return map;
	}

	public static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
