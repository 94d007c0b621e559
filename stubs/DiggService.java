// Stand-in for the Digg short-URL service, which no longer exists. Not part of the tag library.
// Start: java stubs/DiggService.java PORT (listens on 127.0.0.1 only). Reach it through the tag's
// proxyHost=localhost and proxyPort=PORT. GET /url/short/create?url=U&appkey=K answers text/xml
// with short_url="..." holding a short URL made for U: the same U always gets the same one.

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DiggService {
	private static final Map<String, String> shortUrls = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/url/short/create", DiggService::create);
		server.start();
		System.out.println("Digg stand-in listening on 127.0.0.1:"+ args[0]);
	}

	private static void create(HttpExchange ex) throws java.io.IOException {
		String url = null;
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("url=")) {
				url = URLDecoder.decode(pair.substring(4), "UTF-8");
			}
		}
		String body;
		int status = 200;
		if (url == null || url.isEmpty()) {
			status = 400;
			body = "<error message=\"url is required\"/>";
		} else {
			String shortUrl;
			synchronized (shortUrls) {
				shortUrl = shortUrls.get(url);
				if (shortUrl == null) {
					shortUrl = "http://digg.com/u/"+ Integer.toString(shortUrls.size() + 1, 36);
					shortUrls.put(url, shortUrl);
				}
			}
			body = "<shorturls><shorturl short_url=\""+ shortUrl +"\"/></shorturls>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+ body).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
