package com.tellelor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STAND-IN for the util web server that the app fetches android_urls.txt and
 * privacy_policy.txt from. It answers each request by the URL's path from a folder
 * (stubs/util); runs reach it as the HTTP proxy (http.proxyHost, http.proxyPort), so
 * the app's own addresses stay as they are.
 */
public class UtilWebServer {

	/** Serves folder on 127.0.0.1 at a free port and returns that port. */
	public static int start(Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}
}
