/*
 * Tests a JSP body tag that turns its trimmed body into a short URL by asking a service through an
 * HTTP proxy. tagFor starts a LocalServer and makes it the tag's proxy, so the tag's request
 * arrives there and is recorded. run drives one tag lifecycle on a fresh page context and returns
 * the page output. Each test then checks both that output and the requests the server recorded,
 * and stopService stops the last server.
 */
package com.cj.digg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockPageContext;

public class DiggUrlTagTest {
	/**
	 * The request line as LocalServer records it; it holds the absolute URL because the request
	 * goes through the proxy.
	 */
	private static final String SERVICE = "GET http://services.digg.com/url/short/create";
	/**
	 * A service answer carrying the short_url attribute whose value the tag should write.
	 */
	private static final String ANSWER = "<?xml version=\"1.0\"?>\n<shorturls><shorturl short_url=\"http://digg.com/u/1\"/></shorturls>\n";
	private LocalServer digg;
	private MockPageContext page;

	@After
	public void stopService() {
		// Null when a test fails before tagFor runs.
		if (digg != null) {
			digg.stop();
		}
	}

	/** A tag whose requests go through the proxy to a local service that gives the answer. */
	private DiggUrlTag tagFor(String answer) throws Exception {
		digg = new LocalServer("text/xml", answer);
		DiggUrlTag tag = new DiggUrlTag();
		tag.setProxyHost("localhost");
		// The setter takes the port as a String.
		tag.setProxyPort(""+ digg.port());
		return tag;
	}

	/** Drives the tag with the calls Jasper makes for a body tag and returns what it wrote. */
	private String run(DiggUrlTag tag, String body) throws Exception {
		// A new page context per run keeps output and attributes from earlier runs apart; the
		// field lets a test read page attributes afterwards.
		page = new MockPageContext();
		tag.setPageContext(page);
		assertEquals(BodyTag.EVAL_BODY_BUFFERED, tag.doStartTag());
		// The body is supplied only after doStartTag asked for buffering, in the container's
		// order.
		tag.setBodyContent(new MockBodyContent(body, (HttpServletResponse)page.getResponse()));
		tag.doInitBody();
		assertEquals(BodyTag.SKIP_BODY, tag.doAfterBody());
		assertEquals(BodyTag.EVAL_PAGE, tag.doEndTag());
		tag.release();
		return page.getContentAsString();
	}

	@Test
	public void writesShortUrl() throws Exception {
		assertEquals("http://digg.com/u/1", run(tagFor(ANSWER), "  http://www.example.com/a?b=c&d=e\n"));
		assertEquals(Collections.singletonList(SERVICE +"?url=http%3A%2F%2Fwww.example.com%2Fa%3Fb%3Dc%26d%3De"
				+"&appkey=http%3A%2F%2Flocalhost"), digg.requests);
	}

	@Test
	public void withIdKeepsShortUrlInVariable() throws Exception {
		DiggUrlTag tag = tagFor(ANSWER);
		// With an id, the tag writes nothing and stores the short URL in page scope under that
		// name; the space in the appkey is sent as '+'.
		tag.setId("shortUrl");
		tag.setAppkey("my key");
		assertEquals("", run(tag, "http://www.example.com/"));
		assertEquals("http://digg.com/u/1", page.getAttribute("shortUrl", PageContext.PAGE_SCOPE));
		assertTrue(digg.requests.get(0).endsWith("&appkey=my+key"));

		// strVariable declares one String variable named after the id, visible after the end tag,
		// and returns null when no id is given.
		VariableInfo[] vars = new strVariable().getVariableInfo(new TagData(new Object[][] {{"id", "shortUrl"}}));
		assertEquals(1, vars.length);
		assertEquals("shortUrl", vars[0].getVarName());
		assertEquals("java.lang.String", vars[0].getClassName());
		assertTrue(vars[0].getDeclare());
		assertEquals(VariableInfo.AT_END, vars[0].getScope());
		assertNull(new strVariable().getVariableInfo(new TagData(new Object[0][])));
	}

	@Test
	public void condFalsePassesBodyThrough() throws Exception {
		DiggUrlTag tag = tagFor(ANSWER);
		tag.setCond(false);
		// With cond false, the trimmed body is written as it is, inner space included, and no
		// request is made.
		assertEquals("http://www.example.com/a b", run(tag, " http://www.example.com/a b\n"));
		assertEquals(Collections.emptyList(), digg.requests);
	}

	@Test
	public void blankBodyAnswerWithoutShortUrlAndUnreachableService() throws Exception {
		assertEquals("", run(tagFor(ANSWER), " \n "));
		assertEquals(Collections.emptyList(), digg.requests);
		digg.stop();

		// An answer without short_url is written as trimmed text.
		assertEquals("error: bad appkey", run(tagFor("  error: bad appkey\n"), "http://www.example.com/"));
		assertEquals(1, digg.requests.size());
		digg.stop();

		DiggUrlTag tag = tagFor(ANSWER);
		// Stopping the server first makes the connection fail; the tag then writes an empty string
		// instead of throwing.
		digg.stop();
		assertEquals("", run(tag, "http://www.example.com/"));
	}
}
