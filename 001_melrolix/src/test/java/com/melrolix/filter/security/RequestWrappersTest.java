/*
 * Builds HttpRequestTextValid and BackMultiRequest directly on mocked requests and checks what
 * their parameters, body, URI, query string and cookies read back. The default word list is read
 * once from the properties file through ConfigHelper. A test extends that list or replaces it by
 * passing its own array.
 */
package com.melrolix.filter.security;

import static com.melrolix.filter.Mocks.body;
import static com.melrolix.filter.Mocks.form;
import static com.melrolix.filter.Mocks.multipart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.melrolix.filter.BackMultiRequest;
import com.melrolix.filter.Mocks;
import com.melrolix.filter.Utils;
import com.melrolix.filter.config.ConfigHelper;

import java.util.Arrays;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The wrappers that a caller builds itself, without XssFilter.
 */
public class RequestWrappersTest {
	/**
	 * Split on commas; if getConfigValue returned null, split would throw during the class's
	 * static setup and every test would fail.
	 */
	private static final String[] MUST = ConfigHelper.getConfigValue(null, "must").split(",");
	private static final byte[] FILE = {0, 13, 10, 60, 98, 62, (byte) 255};

	@Test
	public void validatedRequestReadsFormAndMultipartFiltered() throws Exception {
		HttpServletRequest multi = new HttpRequestTextValid().getValidatedRequest(
				multipart("/app/a.do", body(FILE, "uname", "x<script>", "pdesc", "plain")));
		assertEquals(Utils.toSBC("x<script>"), multi.getParameter("uname"));
		assertEquals("plain", multi.getParameter("pdesc"));

		HttpServletRequest plain = new HttpRequestTextValid().getValidatedRequest(
				form("/app/a.do", new String[] {"uname", "bob", "pdesc", "1;2"}), new String[] {"bob"});
		assertEquals(Utils.toSBC("bob"), plain.getParameter("uname"));
		assertEquals("1;2", plain.getParameter("pdesc"));
	}

	/**
	 * The timeout fails the test after ten seconds instead of letting it hang.
	 */
	@Test(timeout = 10000)
	public void backMultiRequestTurnsOnlySensitiveWordsToFullWidth() throws Exception {
		String[] must = Arrays.copyOf(MUST, MUST.length + 1);
		must[MUST.length] = "测试"; // full width leaves it as it is
		HttpServletRequest request = multipart("/app/a.do", body(FILE, "user.name", "ann", "uname", "bob <b>", "pdesc", "plain"));
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=\"" + Mocks.BOUNDARY + "\"");
		BackMultiRequest multi = new BackMultiRequest(request, must);
		// Each wrapper gets init() before any getter is read, in every case here.
		multi.init();
		// Unlike the whole-value result XssFilterTest expects, only the matched characters change
		// here: bob and the space stay, while < and > are converted.
		String value = "bob " + Utils.toSBC("<") + "b" + Utils.toSBC(">");
		assertEquals("ann", multi.getParameter("user.name"));
		assertEquals(value, multi.getParameter("uname"));
		assertEquals("plain", multi.getParameter("pdesc"));
		// The rebuilt stream carries the converted value in place of the original, while the
		// dotted field name and the file bytes come back unchanged.
		assertArrayEquals(body(FILE, "user.name", "ann", "uname", value, "pdesc", "plain"), Utils.readBytes(multi.getInputStream()));

		// The same body re-encoded as GBK, with GBK as the request encoding, must still decode the
		// Chinese word and convert the tag.
		request = multipart("/app/a.do", new String(body(null, "uname", "测试 <b>"), "UTF-8").getBytes("GBK"));
		when(request.getCharacterEncoding()).thenReturn("GBK");
		multi = new BackMultiRequest(request, must);
		multi.init();
		assertEquals("测试 " + Utils.toSBC("<") + "b" + Utils.toSBC(">"), multi.getParameter("uname"));

		request = form("/app/select.do", new String[] {"q", "1 union 2"});
		when(request.getQueryString()).thenReturn("q=(1)");
		when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("c", "a'b")});
		BackMultiRequest plain = new BackMultiRequest(request, MUST);
		plain.init();
		// For a plain form, the sensitive word in the value, the URI segment, the parentheses in
		// the query and the quote in the cookie are each converted where they occur.
		assertEquals("1 " + Utils.toSBC("union") + " 2", plain.getParameter("q"));
		assertArrayEquals(new String[] {"1 " + Utils.toSBC("union") + " 2"}, plain.getParameterValues("q"));
		assertArrayEquals(new String[] {"1 " + Utils.toSBC("union") + " 2"}, (String[]) plain.getParameterMap().get("q"));
		assertEquals("/app/" + Utils.toSBC("select") + ".do", plain.getRequestURI());
		assertEquals("q=" + Utils.toSBC("(") + "1" + Utils.toSBC(")"), plain.getQueryString());
		assertEquals("a" + Utils.toSBC("'") + "b", plain.getCookies()[0].getValue());
	}
}
