/*
 * An HTTP server for the tests on the loopback address, port 80, created once and reset by every
 * start call. Each request URI is logged in requests. A body comes from the served map if the path
 * is there, otherwise from a file under stubs/server. serve overrides a path, and remove makes a
 * path answer 404 even when a stub file exists.
 */
package com.talbezo.library;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The ad server stand-in for the tests: serves stubs/server, or what a test serves in its place,
 * on port 80 and logs each request.
 */
public class AdServer {
	/**
	 * Handler threads add to this list while test threads iterate it, so it is a copy-on-write
	 * list.
	 */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static final Map<String, String> served = new ConcurrentHashMap<String, String>();
	/**
	 * A served value that makes the path answer 404.
	 */
	private static final String MISSING = "missing";
	private static HttpServer server = null;

	public static void start() throws IOException {
		// The server is built only once; later calls only clear the log and the overrides.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", exchange -> {
				requests.add(exchange.getRequestURI().toString());
				String path = exchange.getRequestURI().getPath();
				Path file = Paths.get("stubs/server", path);
				// Precedence: a removed path gives no body, then a served body, then a stub file;
				// with none of these the path has no body, which means 404.
				byte[] body = MISSING.equals(served.get(path)) ? null : served.containsKey(path) ? served.get(path).getBytes("utf-8") : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
				// Length -1 tells HttpServer that no body follows. An empty 200 body uses it too,
				// because 0 would start a chunked response.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					if (body != null) {
						out.write(body);
					}
				}
			});
			server.start();
		}
		// Cleared on every start, so a test sees neither earlier requests nor earlier overrides.
		requests.clear();
		served.clear();
	}

	public static void serve(String path, String body) {
		served.put(path, body);
	}

	public static void remove(String path) {
		served.put(path, MISSING);
	}

	public static boolean requested(String part) {
		// A substring match anywhere in the URI, query included.
		for (String request : requests) {
			if (request.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
