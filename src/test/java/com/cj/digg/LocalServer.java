package com.cj.digg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A local HTTP server for the tests: answers every request with one content type and body, and
 * records each request as "METHOD URI", with the last request's headers and body.
 */
class LocalServer {
	final List<String> requests = new CopyOnWriteArrayList<String>();
	volatile Headers headers;
	volatile String body;
	private final HttpServer server;

	LocalServer(final String contentType, final byte[] response) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Everything is recorded before the answer is written, so the client only gets its
			// answer after the request is visible.
			headers = exchange.getRequestHeaders();
			body = read(exchange.getRequestBody());
			requests.add(exchange.getRequestMethod() +" "+ exchange.getRequestURI());
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A zero-length response makes this call use chunked encoding, with no bytes then
			// written.
			exchange.sendResponseHeaders(200, response.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(response);
			}
		});
		server.start();
	}

	LocalServer(String contentType, String response) throws IOException {
		// The text answer is sent as UTF-8 bytes.
		this(contentType, response.getBytes("UTF-8"));
	}

	int port() {
		return server.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:"+ port() + path;
	}

	void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Reads single bytes to the end of the stream and decodes them as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			bytes.write(b);
		}
		return bytes.toString("UTF-8");
	}
}
