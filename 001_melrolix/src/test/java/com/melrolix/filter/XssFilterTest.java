/*
 * Drives XssFilter through init and doFilter with mocked requests and checks what reaches the end
 * of the chain. Each case builds a config from init-params; anything not given falls back to the
 * properties file. A Mocks.Chain records the request passed on: a wrapper when values were
 * converted, the same object when nothing was done, and null when the request was refused.
 */
package com.melrolix.filter;

import static com.melrolix.filter.Mocks.body;
import static com.melrolix.filter.Mocks.config;
import static com.melrolix.filter.Mocks.form;
import static com.melrolix.filter.Mocks.multipart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.melrolix.filter.config.ConfigHelper;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * XssFilter as a container runs it. The test sinoSecutity.properties sets forbidenRes=web-inf.
 */
public class XssFilterTest {
	/**
	 * Name/value pairs: uname carries a tag, pdesc a plain word, and web-inf appears as a
	 * parameter name rather than as a value.
	 */
	private static final String[] FORM = {"uname", "<b>", "pdesc", "bob", "web-inf", "x"};
	/**
	 * Raw bytes for the file1 part, which the tests compare byte for byte after the filter.
	 */
	private static final byte[] FILE = {0, 13, 10, 45, 45, (byte) 255, 60, 98, 62};

	/**
	 * JUnit makes a new test object per test method, so each test gets its own filter; within one
	 * test every run calls init again with fresh settings.
	 */
	private final XssFilter filter = new XssFilter();
	private final HttpServletResponse response = mock(HttpServletResponse.class);

	private Mocks.Chain run(HttpServletRequest request, String... params) throws Exception {
		filter.init(config(params));
		Mocks.Chain chain = new Mocks.Chain();
		filter.doFilter(request, response, chain);
		return chain;
	}

	private void assertForbidden(HttpServletRequest request, String... params) throws Exception {
		// A response of its own, so verify sees only the sendError from this request and not calls
		// made by earlier runs on the shared field.
		HttpServletResponse response = mock(HttpServletResponse.class);
		filter.init(config(params));
		Mocks.Chain chain = new Mocks.Chain();
		filter.doFilter(request, response, chain);
		verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);
		assertNull(chain.request);
	}

	@Test
	public void sbcFormRequestReadsSensitiveValuesInFullWidth() throws Exception {
		HttpServletRequest request = form("/app/testForm.do", FORM);
		when(request.getQueryString()).thenReturn("q=a'b");
		when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("c", "<i>")});

		HttpServletRequest req = run(request).request;

		assertTrue(req instanceof MyRequest);
		// Only the value holding a sensitive fragment is converted; the plain value comes back as
		// it was.
		assertEquals(Utils.toSBC("<b>"), req.getParameter("uname"));
		assertEquals("bob", req.getParameter("pdesc"));
		assertArrayEquals(new String[] {Utils.toSBC("<b>")}, req.getParameterValues("uname"));
		Map map = req.getParameterMap();
		assertArrayEquals(new String[] {"bob"}, (String[]) map.get("pdesc"));
		// The sensitive parameter name is itself converted among the map's keys.
		assertTrue(map.containsKey(Utils.toSBC("web-inf")));
		// The whole query string and the cookie value are read converted as well.
		assertEquals(Utils.toSBC("q=a'b"), req.getQueryString());
		assertEquals(Utils.toSBC("<i>"), req.getCookies()[0].getValue());
	}

	@Test
	public void sbcMultipartKeepsTheBodyAndFiltersTextFields() throws Exception {
		byte[] clean = body(null, "uname", "bob", "pdesc", "plain");
		// A body with nothing sensitive must reach the chain byte for byte as it was sent.
		assertArrayEquals(clean, run(multipart("/app/testForm.do", clean)).body);

		Mocks.Chain chain = run(multipart("/app/testForm.do", body(FILE, "uname", "bob <b>", "pdesc", "plain")));

		assertTrue(chain.request instanceof MultiMyRequest);
		assertEquals(Utils.toSBC("bob <b>"), chain.request.getParameter("uname"));
		assertEquals("plain", chain.request.getParameter("pdesc"));
		// The forwarded body equals the sent one, except that the seven characters of uname's
		// value arrive as seven question marks; the file part keeps its bytes.
		assertArrayEquals(body(FILE, "uname", "???????", "pdesc", "plain"), chain.body);

		HttpServletRequest quoted = multipart("/app/testForm.do", body(null, "uname", "<b>"));
		// A quoted boundary followed by a charset parameter must still be found.
		when(quoted.getContentType()).thenReturn("multipart/form-data; boundary=\"" + Mocks.BOUNDARY + "\"; charset=UTF-8");
		assertEquals(Utils.toSBC("<b>"), run(quoted).request.getParameter("uname"));
	}

	@Test
	public void forbidRefusesSensitiveFormValuesNamesAndHeaders() throws Exception {
		// Under FORBID the filter answers 403 instead of converting. It does so here for a
		// sensitive value, then for a sensitive parameter name, then for a header value holding a
		// headerMust word.
		assertForbidden(form("/app/a.do", new String[] {"uname", "<b>"}), "handType", "FORBID");
		assertForbidden(form("/app/a.do", new String[] {"web-inf", "x"}), "handType", "FORBID");
		assertForbidden(form("/app/a.do", new String[0], "X-Note", "<script>"), "handType", "FORBID", "headerMust", "script");

		HttpServletRequest clean = form("/app/a.do", new String[] {"uname", "bob"}, "X-Note", "<script>");
		// With headerNeed naming Referer, the X-Note value is not refused and the very same
		// request reaches the chain, while the next line shows that a Referer holding the word is
		// still refused.
		assertSame(clean, run(clean, "handType", "FORBID", "headerMust", "script", "headerNeed", "Referer").request);
		assertForbidden(form("/app/a.do", new String[0], "Referer", "<script>"), "handType", "FORBID", "headerMust", "script", "headerNeed", "Referer");
	}

	@Test
	public void forbidRefusesSensitiveMultipartFieldsAndHeaders() throws Exception {
		assertForbidden(multipart("/app/a.do", body(null, "uname", "<b>")), "handType", "FORBID");
		// Without headerNeed, an X-Note header holding the headerMust word is refused for a
		// multipart request too.
		assertForbidden(multipart("/app/a.do", body(null, "uname", "bob"), "X-Note", "drop"), "handType", "FORBID", "headerMust", "drop");

		// A clean multipart request with a file passes under FORBID, and its fields stay readable.
		Mocks.Chain chain = run(multipart("/app/a.do", body(FILE, "uname", "bob", "pdesc", "plain")), "handType", "FORBID");
		assertEquals("bob", chain.request.getParameter("uname"));
	}

	@Test
	public void forbiddenUrlIsRefusedAlsoWhenEncoded() throws Exception {
		assertForbidden(form("/app/web-inf/web.xml", new String[0]));
		// %2D is the percent-encoding of '-', so this path decodes to web-inf and must be refused
		// too.
		assertForbidden(form("/app/web%2Dinf/web.xml", new String[0]));
	}

	@Test
	public void notfilterUrlGoesOnUnwrapped() throws Exception {
		HttpServletRequest request = form("/app/public/a.do", new String[] {"uname", "<b>"});
		// A URI containing the notfilter fragment skips the checks and goes on as the same object,
		// even with a sensitive value under FORBID.
		assertSame(request, run(request, "handType", "FORBID", "notfilter", "/public/").request);
	}

	@Test
	public void urlSessionIsInvalidatedAndNoLongerEncoded() throws Exception {
		HttpServletRequest request = form("/app/a.do", new String[0]);
		HttpSession session = mock(HttpSession.class);
		when(request.isRequestedSessionIdFromURL()).thenReturn(true);
		when(request.getSession()).thenReturn(session);
		// The mock response would append a session id; the assertion below shows that the filter's
		// response wrapper leaves the URL unchanged.
		when(response.encodeURL("/app/b.do")).thenReturn("/app/b.do;jsessionid=1");

		// enableUrlSession=false, together with a session id taken from the URL, makes the filter
		// invalidate that session.
		Mocks.Chain chain = run(request, "enableUrlSession", "false");

		verify(session).invalidate();
		assertEquals("/app/b.do", chain.response.encodeURL("/app/b.do"));
	}

	@Test
	public void settingsComeFromInitParamThenPropertiesThenDefaults() throws Exception {
		HttpServletRequest request = form("/app/a.do", new String[] {"uname", "<b>", "pdesc", "bob"});
		// A must init-param replaces the word list: with only bob listed, the tag in uname stays
		// and pdesc is converted.
		HttpServletRequest req = run(request, "must", "bob").request;
		assertEquals("<b>", req.getParameter("uname"));
		assertEquals(Utils.toSBC("bob"), req.getParameter("pdesc"));

		// Without init-params the properties file supplies the words and forbidenRes again.
		req = run(request).request;
		assertEquals(Utils.toSBC("<b>"), req.getParameter("uname"));
		assertForbidden(form("/app/web-inf/", new String[0]));

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(null); // the properties file is not found
		try {
			// ConfigHelper then falls back to its built-in default, which is SBC.
			assertEquals("SBC", ConfigHelper.getConfigValue(null, "handType"));
		} finally {
			// Restoring the loader in finally lets later tests on the same thread find the
			// properties file again.
			Thread.currentThread().setContextClassLoader(loader);
		}
	}
}
