/*
 * Runs XssCsrfFilter over mocked requests with and without a REFERER header and checks whether
 * each request reaches the chain. A request that goes on arrives as the same object. A refused one
 * never reaches the chain: it gets status 404, or is forwarded to redirect_url when that is set.
 */
package com.melrolix.xsscsrf.filters;

import static com.melrolix.filter.Mocks.config;
import static com.melrolix.filter.Mocks.form;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.melrolix.filter.Mocks;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class XssCsrfFilterTest {
	/**
	 * Turns the filter on, trusts two hosts, one of them with a port, and exempts URIs containing
	 * /open/.
	 */
	private static final String[] TRUST = {"isStartFilter", "true", "trust", "example.com,localhost:8080", "notfilter", "/open/"};

	private HttpServletRequest request(String uri, String referer) {
		// The header is stored under REFERER, and the mock's getHeader matches names exactly.
		return referer == null ? form(uri, new String[0]) : form(uri, new String[0], "REFERER", referer);
	}

	private Mocks.Chain run(FilterConfig config, HttpServletRequest request, HttpServletResponse response) throws Exception {
		XssCsrfFilter filter = new XssCsrfFilter();
		filter.init(config);
		Mocks.Chain chain = new Mocks.Chain();
		filter.doFilter(request, response, chain);
		return chain;
	}

	private void assertGoesOn(FilterConfig config, String uri, String referer) throws Exception {
		HttpServletRequest request = request(uri, referer);
		assertSame(request, run(config, request, mock(HttpServletResponse.class)).request);
	}

	@Test
	public void trustedOrMissingRefererAndNotfilterUriGoOn() throws Exception {
		assertGoesOn(config(TRUST), "/app/a.do", "http://example.com/index.jsp");
		// A subdomain of a trusted host is accepted too.
		assertGoesOn(config(TRUST), "/app/a.do", "http://www.example.com/");
		assertGoesOn(config(TRUST), "/app/a.do", "http://localhost:8080/");
		// A request with no referer goes on.
		assertGoesOn(config(TRUST), "/app/a.do", null);
		assertGoesOn(config(TRUST), "/app/open/a.do", "http://evil.org/");
		// Without isStartFilter=true, even an untrusted referer gets through.
		assertGoesOn(config("trust", "example.com"), "/app/a.do", "http://evil.org/");

		HttpServletRequest sameServer = request("/app/a.do", "http://localhost:8080/index.jsp");
		// With no trust list, a referer whose host matches the request's server name is accepted;
		// unstubbed, the mock would return null for the server name.
		when(sameServer.getServerName()).thenReturn("localhost");
		assertSame(sameServer, run(config("isStartFilter", "true"), sameServer, mock(HttpServletResponse.class)).request);
	}

	@Test
	public void untrustedRefererIsForwardedOrAnswered404() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		// notexample.com is refused even though its name ends with example.com.
		assertNull(run(config(TRUST), request("/app/a.do", "http://notexample.com/"), response).request);
		verify(response).setStatus(404);

		// The host of a trusted entry but a different port, so the localhost:8080 entry does not
		// match.
		HttpServletRequest request = request("/app/a.do", "http://localhost:9090/");
		RequestDispatcher dispatcher = mock(RequestDispatcher.class);
		when(request.getRequestDispatcher("/error.jsp")).thenReturn(dispatcher);
		response = mock(HttpServletResponse.class);
		String[] params = {"isStartFilter", "true", "trust", "localhost:8080", "redirect_url", "/error.jsp"};
		assertNull(run(config(params), request, response).request);
		verify(dispatcher).forward(request, response);
	}

	@Test(expected = ServletException.class)
	public void failureDownTheChainReachesTheContainer() throws Exception {
		XssCsrfFilter filter = new XssCsrfFilter();
		filter.init(config(TRUST));
		// A ServletException thrown further down the chain must come out of doFilter rather than
		// be swallowed.
		filter.doFilter(request("/app/a.do", null), mock(HttpServletResponse.class), (req, resp) -> {
			throw new ServletException("action failed");
		});
	}

	@Test
	public void configClassOverridesTheInitParams() throws Exception {
		// The class named by configClass supplies the settings; with it, the evil.org referer goes
		// on although trust lists only example.com.
		String[] params = {"isStartFilter", "true", "trust", "example.com", "configClass", IConfigImpl.class.getName()};
		assertGoesOn(config(params), "/app/a.do", "http://evil.org/");
	}
}
