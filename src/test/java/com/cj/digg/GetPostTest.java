/*
 * Tests GetPost.doAction against a LocalServer, passing the method, URL, form fields, headers and
 * raw body as the first five arguments. The tests check several things: method names match in any
 * case, headers are forwarded, fields are sent form-encoded, and a raw body is used when the field
 * table is empty. Non-text answers are saved under a folder of the servlet context or reported as
 * "non-text data", and failures give messages starting "Could not". Each test makes its own
 * server, which stopServer stops afterwards.
 */
package com.cj.digg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;

public class GetPostTest {
	@Rule
	public TemporaryFolder webRoot = new TemporaryFolder();
	private LocalServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reads alternating key and value arguments, so the count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Hashtable<String, String> table(String... keysAndValues) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			table.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return table;
	}

	@Test
	public void getSendsHeadersAndReturnsText() throws Exception {
		server = new LocalServer("text/plain", "hello\n");
		// The lowercase "get" is accepted, and a text answer comes back unchanged, newline
		// included.
		assertEquals("hello\n", new GetPost().doAction("get", server.url("/page?q=1"), null,
				table("X-Test", "one"), null, 0, null, null));
		assertEquals(Arrays.asList("GET /page?q=1"), server.requests);
		assertEquals("one", server.headers.getFirst("X-Test"));
	}

	@Test
	public void postSendsFieldsOrRawBody() throws Exception {
		server = new LocalServer("text/html", "<p>done</p>");
		GetPost getPost = new GetPost();
		// With fields present, the raw body "unused" is not what gets sent.
		assertEquals("<p>done</p>", getPost.doAction("POST", server.url("/form"), table("a", "x y", "b", "1&2"),
				table("X-Test", "two"), "unused", 0, null, null));
		assertEquals("POST /form", server.requests.get(0));
		assertEquals("application/x-www-form-urlencoded", server.headers.getFirst("Content-Type"));
		assertEquals("two", server.headers.getFirst("X-Test"));
		// Hashtable fixes no field order, so the fields are sorted before comparing; the space
		// becomes '+' and '&' becomes %26.
		String[] fields = server.body.split("&");
		Arrays.sort(fields);
		assertArrayEquals(new String[] {"a=x+y", "b=1%262"}, fields);

		// With an empty field table, the raw string is the body, and "put" reaches the server as
		// POST.
		getPost.doAction("put", server.url("/raw"), table(), null, "raw body", 0, null, null);
		assertEquals("POST /raw", server.requests.get(1));
		assertEquals("raw body", server.body);
	}

	@Test
	public void savesResponseUnderLocalPath() throws Exception {
		// The zero and 0xff bytes would not survive a text round trip, so comparing bytes checks a
		// binary write.
		byte[] pdf = {'%', 'P', 'D', 'F', 0, (byte)0xff};
		server = new LocalServer("application/pdf", pdf);
		webRoot.newFolder("files");
		GetPost getPost = new GetPost();
		// The "file:" base makes the context's real paths resolve inside the temporary folder, and
		// the local path "files" is taken relative to it.
		getPost.setContext(new MockServletContext("file:"+ webRoot.getRoot().getAbsolutePath()));
		getPost.setLocalPath("files");
		// The file name comes from the last path segment without its query, "report", plus ".pdf"
		// for this content type.
		assertEquals("non-text data", getPost.doAction("GET", server.url("/docs/report?x=1"), null, null, null,
				0, null, null));
		assertArrayEquals(pdf, Files.readAllBytes(new File(webRoot.getRoot(), "files/report.pdf").toPath()));
		// With a trailing slash, the last non-empty segment "docs" names the file.
		assertEquals("non-text data", getPost.doAction("GET", server.url("/docs/"), null, null, null, 0, null, null));
		assertArrayEquals(pdf, Files.readAllBytes(new File(webRoot.getRoot(), "files/docs.pdf").toPath()));
	}

	@Test
	public void nonTextWithoutLocalPathAndUnreachableUrl() throws Exception {
		server = new LocalServer("image/png", "png");
		GetPost getPost = new GetPost();
		// Without a local path, non-text answers are still reported as "non-text data", for GET
		// and POST.
		assertEquals("non-text data", getPost.doAction("GET", server.url("/logo"), null, null, null, 0, null, null));
		assertEquals("non-text data", getPost.doAction("POST", server.url("/logo"), null, null, "x", 0, null, null));
		// Once the server is stopped, the connection fails: GET gives a message starting "Could
		// not", and POST gives exactly "Could not post data to " plus the URL.
		server.stop();
		assertTrue(getPost.doAction("GET", server.url("/logo"), null, null, null, 0, null, null)
				.startsWith("Could not "));
		assertEquals("Could not post data to "+ server.url("/logo"),
				getPost.doAction("POST", server.url("/logo"), null, null, "x", 0, null, null));
	}
}
