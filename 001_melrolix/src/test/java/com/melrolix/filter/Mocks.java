/*
 * Builds Mockito mocks of the servlet objects the filters receive, plus multipart bodies to feed
 * them. Every builder takes flat name/value arrays, which pairs or a loop turns into maps. Stubs
 * answer from those maps, so an unknown name gives null. A multipart request reads its body from a
 * single MultiInputStream. Chain stands at the end of the filter chain, records the request and
 * response it receives, and reads any multipart body while the request is still open.
 */
package com.melrolix.filter;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Requests, settings and a chain as a servlet container hands them to the filters.
 */
public class Mocks {
	public static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

	/** init-params as name/value pairs */
	public static FilterConfig config(String... params) {
		final Map<String, String> map = pairs(params);
		FilterConfig config = mock(FilterConfig.class);
		// The stub answers from the map on each call, so an init-param that was not given returns
		// null.
		when(config.getInitParameter(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
		return config;
	}

	/** a form request: parameters, then headers, as name/value pairs */
	public static HttpServletRequest form(String uri, String[] params, String... headers) {
		final Map<String, String[]> map = new HashMap<String, String[]>();
		for (int i = 0; i < params.length; i += 2) {
			// Each parameter holds exactly one value; a repeated name keeps only its last value,
			// and the HashMap does not keep the given order.
			map.put(params[i], new String[] {params[i + 1]});
		}
		HttpServletRequest request = request(uri, headers);
		when(request.getParameterMap()).thenReturn(map);
		when(request.getParameter(anyString())).thenAnswer(i -> map.containsKey(i.getArgument(0)) ? map.get(i.getArgument(0))[0] : null);
		// A clone is handed out, so a caller that changes the array cannot change what later calls
		// return.
		when(request.getParameterValues(anyString())).thenAnswer(i -> map.containsKey(i.getArgument(0)) ? map.get(i.getArgument(0)).clone() : null);
		return request;
	}

	public static HttpServletRequest multipart(String uri, byte[] body, String... headers) throws IOException {
		HttpServletRequest request = request(uri, headers);
		when(request.getMethod()).thenReturn("POST");
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=" + BOUNDARY);
		when(request.getCharacterEncoding()).thenReturn("UTF-8");
		// thenReturn gives the same stream on every call, so the body can be read through only
		// once across all getInputStream calls.
		when(request.getInputStream()).thenReturn(new MultiInputStream(body));
		return request;
	}

	/** a multipart body: text fields as name/value pairs, then file1 when file is not null */
	public static byte[] body(byte[] file, String... fields) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			// Example: fields "a","1" give --BOUNDARY, CRLF, Content-Disposition: form-data;
			// name="a", a blank line, then 1 and CRLF, all written as UTF-8 bytes.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.bin\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The file bytes are written as they are, with no encoding, so every byte value
			// survives.
			out.write(file);
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter, the boundary with -- before and after it, ends every body, even
		// one with no fields and no file.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static HttpServletRequest request(String uri, String... headers) {
		final Map<String, String> map = pairs(headers);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRequestURI()).thenReturn(uri);
		// thenAnswer builds a fresh enumeration on each call, so the header names can be walked
		// more than once, in the order they were given.
		when(request.getHeaderNames()).thenAnswer(i -> Collections.enumeration(map.keySet()));
		// The lookup is an exact map key match, so a header is found only under the same letter
		// case it was given with.
		when(request.getHeader(anyString())).thenAnswer(i -> map.get(i.getArgument(0)));
		return request;
	}

	private static Map<String, String> pairs(String... pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			// An odd number of arguments makes this read past the array end and throw
			// ArrayIndexOutOfBoundsException.
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** keeps what reached it; a multipart body is read while the request is still open */
	public static class Chain implements FilterChain {
		/**
		 * These stay null when a filter stops the request, which the tests use to tell that the
		 * chain was never reached.
		 */
		public HttpServletRequest request;
		public HttpServletResponse response;
		public byte[] body;

		public void doFilter(ServletRequest req, ServletResponse resp) throws IOException {
			request = (HttpServletRequest) req;
			response = (HttpServletResponse) resp;
			// Reading inside doFilter records exactly the bytes the filters passed on to the end
			// of the chain.
			if (ParseMultipartContent.isMultipartContent(request)) {
				body = Utils.readBytes(request.getInputStream());
			}
		}
	}
}
