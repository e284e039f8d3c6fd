/*
 * Sends a urlencoded form and a multipart form to the running application and checks the page the
 * action renders for the values it received.
 */
package com.melrolix;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/**
 * Posts the forms of index.jsp to the application that jetty:start runs behind both filters.
 */
public class StrutsApplicationIT {
	/**
	 * Read from the jetty.port system property; if that is unset, the URL contains the text null.
	 */
	private static final String URL = "http://127.0.0.1:" + System.getProperty("jetty.port") + "/";
	private static final String BOUNDARY = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

	private String post(String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL + "testForm.do").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		// The Referer names a page of the same application.
		connection.setRequestProperty("Referer", URL + "index.jsp");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("ISO-8859-1"));
		out.close();
		// The \A delimiter makes the whole response one token, read as UTF-8.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private String part(String name, String value) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	@Test
	public void formsReachTheActionThroughTheFilters() throws Exception {
		String page = post("application/x-www-form-urlencoded", "subType=POST&uname=%3Cscript%3E&filed1=f1&pdesc=clean");
		// The percent-encoded script tag shows in the page in full-width form, while the plain
		// fields are unchanged.
		assertTrue(page, page.contains("tf: uname=＜ｓｃｒｉｐｔ＞ filed1=f1 pdesc=clean"));
		assertTrue(page, page.contains("tff: uname=＜ｓｃｒｉｐｔ＞"));

		page = post("multipart/form-data; boundary=" + BOUNDARY, part("subType", "FILE") + part("uname", "<b>")
				+ part("filed1", "f1") + part("pdesc", "clean") + "--" + BOUNDARY
				+ "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n\u0089PNG\r\n\u00ff\r\n--" + BOUNDARY + "--\r\n");
		// On the multipart path the three characters of <b> show as three question marks, and the
		// file name still arrives.
		assertTrue(page, page.contains("tf2: uname=??? filed1=f1 pdesc=clean file1Name=a.png"));
	}
}
