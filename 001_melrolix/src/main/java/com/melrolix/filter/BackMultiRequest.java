/*
 * Wraps a servlet request so that values read through it are checked against the master strings
 * and rewritten by Utils.toSBCKey with getMasterPattern when one appears. For a multipart POST,
 * init must run before any getter. It reads the body once, splits it at boundary lines, stores
 * each field in parasMap and rebuilds the body into a new stream. In that stream, text fields
 * carry the converted bytes and file parts their original ones. Other requests are filtered on
 * every getter call through filterValue.
 */
package com.melrolix.filter;

import com.melrolix.filter.apache.StringEscapeUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackMultiRequest extends HttpServletRequestWrapper {
	private static final Log log = LogFactory.getLog(BackMultiRequest.class);
	/**
	 * Set by each init call. It matches a boundary line: dashes, then the quoted boundary from the
	 * content type, or word characters when none is found, then an optional closing "--".
	 */
	private Pattern defaultPattern = null;
	private static Pattern pattern = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\\\".*", Pattern.DOTALL);
	private static Pattern masterPattern = null;
	private String[] master;
	private Map parasMap;
	private ServletInputStream inputStream;
	private boolean isMultipart = false;

	public BackMultiRequest(HttpServletRequest request, String[] master) {
		super(request);
		this.master = master;
	}

	public void init() throws IOException {
		HttpServletRequest request = (HttpServletRequest) this.getRequest();
		String contentType = request.getContentType();
		String method = request.getMethod();
		// Only a POST whose content type starts with multipart/form-data is parsed here; every
		// other request keeps isMultipart false.
		isMultipart = (contentType != null && contentType.startsWith("multipart/form-data") && method.equalsIgnoreCase("POST"));
		if (isMultipart) {
			inputStream = super.getInputStream();
			String encode = (String) Utils.getValue(request.getCharacterEncoding(), "GBK");
			// ISO-8859-1 maps each byte to exactly one char, so the text can be turned back into
			// the same bytes for the rebuilt stream and later decoded in the request encoding.
			InputStreamReader lnReader = new InputStreamReader(inputStream, "ISO-8859-1");
			parasMap = new HashMap();

			StringBuffer sb = new StringBuffer();
			String lineStr = null;

			String key = null;

			StringBuffer valueSB = new StringBuffer();
			String value;

			boolean isFileLine = false; // part header contains filename=

			Pattern tmpPattern = Pattern.compile(".*boundary=\"?([^;\"]*).*", Pattern.DOTALL);
			Matcher tmpmatcher = tmpPattern.matcher(contentType);
			String boundary = null;
			if (tmpmatcher.matches()) {
				boundary = tmpmatcher.group(1);
				defaultPattern = Pattern.compile(new StringBuilder("\\-*").append(Pattern.quote(boundary)).append("(\\-{2})?.*").toString(), Pattern.DOTALL);
			} else {
				defaultPattern = Pattern.compile("\\-+\\w+(\\-{2})?.*", Pattern.DOTALL);
			}
			while ((lineStr = readLine(lnReader)) != null) {
				Matcher matcher = defaultPattern.matcher(lineStr);
				// A boundary line closes the part before it, so valueSB now holds that part's
				// whole value.
				if (matcher.matches()) {
					value = valueSB.toString();
					String ioStreamStr = null;
					// File content goes to the stream unchanged, and its undecoded text becomes
					// the parameter value.
					if (isFileLine) {
						isFileLine = false;
						ioStreamStr = value;
					} else {
						if (hasEspecialChar(value)) {
							// The value is decoded in the request encoding and converted. It is
							// then re-encoded and read back as ISO-8859-1, so the stream gets the
							// converted bytes.
							ioStreamStr = new String(Utils.toSBCKey(getMasterPattern(), new String(value.getBytes("ISO-8859-1"), encode), encode).getBytes(encode), "ISO-8859-1");
							value = Utils.toSBCKey(getMasterPattern(), new String(value.getBytes("ISO-8859-1"), encode), encode);
						} else {
							ioStreamStr = value;
							value = new String(value.getBytes("ISO-8859-1"), encode);
						}
					}
					// key stays null while no header has matched pattern, and nothing is stored
					// then.
					if (key != null) {
						sb.append(ioStreamStr);
						if (value != null && value.endsWith("\n")) {
							char[] valueChars = value.toCharArray();
							int length = valueChars.length;
							// Drops the line break that belongs to the boundary. For "abc\r\n" the
							// length is 5 and char 3 is '\r', so the value becomes "abc"; "abc\n"
							// loses one char.
							if (length > 1 && valueChars[length - 2] == '\r') {
								length = length - 2;
							} else {
								length = length - 1;
							}
							value = value.substring(0, length);
						}
						putParaValue(key, value);

						key = null;
						valueSB.setLength(0);
					}
					sb.append(lineStr);
					// The line after a boundary should be the part's Content-Disposition header;
					// end of input here means the closing boundary came last.
					lineStr = readLine(lnReader);
					if (lineStr == null) {
						break;
					}
					sb.append(lineStr);

					Matcher keymatcher = pattern.matcher(lineStr);
					if (keymatcher.matches()) {
						key = keymatcher.group(1);
						// A file part has one more header line, its Content-Type, before the blank
						// line that ends the headers.
						if (lineStr.indexOf("filename=") > 0) {
							isFileLine = true;
							lineStr = readLine(lnReader);
							sb.append(lineStr);
						}
						// Skips the blank line before the value; skipped lines still go into the
						// rebuilt body.
						lineStr = readLine(lnReader);
						sb.append(lineStr);
					}
				} else {
					valueSB.append(lineStr);
				}
			}

			Iterator iter = parasMap.keySet().iterator();
			while (iter.hasNext()) {
				String keyt = (String) iter.next();
				// Lists are swapped for arrays so the getters can cast each map value to String[].
				parasMap.put(keyt, Utils.toArrays((List) parasMap.get(keyt)));
			}

			inputStream = new MultiInputStream(sb.toString().getBytes("ISO-8859-1"));

		}
	}

	/**
	 * Returns a line with its '\n' kept, or a final line without one, and null only when nothing
	 * is left.
	 */
	public String readLine(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		int ch = 0;
		while (true) {
			ch = reader.read();
			if (ch == -1) {
				if (sb.length() == 0) {
					return null;
				}
				return sb.toString();
			}
			sb.append((char) ch);
			if (ch == '\n') {
				return sb.toString();
			}
		}
	}

	/**
	 * For master {"<","*"} this builds .*(<|U|\*|V).*, where U and V are the
	 * StringEscapeUtils.toUnicode forms. A single-character regex metacharacter entry gets a
	 * backslash. The result is cached in the static field and shared by all instances.
	 */
	public Pattern getMasterPattern() {
		if (BackMultiRequest.masterPattern == null) {
			StringBuffer pSB = new StringBuffer();
			pSB.append(".*(");

			if (master != null) {
				for (int i = 0; i < master.length; i++) {
					if ("(".equals(master[i]) || ")".equals(master[i]) || "{".equals(master[i]) || "}".equals(master[i]) || "[".equals(master[i]) || "]".equals(master[i]) || "*".equals(master[i]) || "+".equals(master[i]) || "\\".equals(master[i]) || ".".equals(master[i]) || "?".equals(master[i])) {
						pSB.append("\\");
					}
					pSB.append(master[i]);
					pSB.append("|").append(StringEscapeUtils.toUnicode(master[i]));
					if (i < master.length - 1) {
						pSB.append("|");
					}
				}
			}
			pSB.append(").*");
			log.info(new StringBuilder("过滤表过式:").append(pSB.toString()).toString());
			BackMultiRequest.masterPattern = Pattern.compile(pSB.toString());
		}
		return BackMultiRequest.masterPattern;
	}

	/**
	 * Keeps every value of a repeated field, in arrival order, in one list per name.
	 */
	protected void putParaValue(String key, String value) {
		List list = (List) parasMap.get(key);
		if (list == null) {
			list = new ArrayList(2);
			parasMap.put(key, list);
		}
		list.add(value);
	}

	public void destroy() {
		inputStream = null;
	}

	public ServletInputStream getInputStream() throws IOException {
		if (isMultipart) {
			return inputStream;
		} else {
			return super.getInputStream();
		}
	}

	public Map getParameterMap() {
		if (isMultipart) {
			return parasMap;
		}
		Map map = new HashMap();
		Iterator it = super.getParameterMap().keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			map.put(name, getParameterValues(name));
		}
		return map;
	}

	public String getParameter(String name) {
		if (isMultipart) {
			String[] ar = (String[]) parasMap.get(name);
			if (ar != null && ar.length > 0) {
				return ar[0];
			}
			return null;
		} else {
			return filterValue(super.getParameter(name), name);
		}
	}

	public String[] getParameterValues(String name) {
		if (isMultipart) {
			return (String[]) (parasMap.get(name));
		} else {
			String[] values = super.getParameterValues(name);
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					// Writes the filtered values back into the array it got from the wrapped
					// request.
					values[i] = filterValue(values[i], name);
				}
			}
			return values;
		}
	}

	public String getQueryString() {
		return filterValue(super.getQueryString(), "queryString");
	}

	public Cookie[] getCookies() {
		Cookie[] ckfilter = super.getCookies();
		if (ckfilter != null) {
			for (int i = 0; i < ckfilter.length; i++) {
				Cookie ck = ckfilter[i];
				ck.setValue(filterValue(ck.getValue(), "cookie"));
				ckfilter[i] = ck;
			}
		}
		return ckfilter;
	}

	public String getRequestURI() {
		return filterValue(super.getRequestURI(), "uri");
	}

	public StringBuffer getRequestURL() {
		if (super.getRequestURL() != null) {
			return new StringBuffer(filterValue(super.getRequestURL().toString(), "url"));
		}
		return super.getRequestURL();
	}

	/**
	 * Lowercases the value and returns true at the first master entry found as a substring. A null
	 * value or null master gives false.
	 */
	public boolean hasEspecialChar(String value) {
		if (value != null && master != null) {
			String valueLower = value.toLowerCase();
			for (int i = 0; i < master.length; i++) {
				if (valueLower.indexOf(master[i]) != -1) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasEspecialChar(String[] values) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (hasEspecialChar(values[i])) {
					return true;
				}
			}
		}

		return false;
	}

	public String filterValue(String value, String name) {
		// Entities are unescaped only for the check, so an encoded form of a master entry is
		// caught. The conversion itself is applied to the value as received.
		String unescapeStr = StringEscapeUtils.unescapeHtml(value);
		if (hasEspecialChar(unescapeStr)) {
			String encode = (String) Utils.getValue(getRequest().getCharacterEncoding(), "GBK");
			try {
				return Utils.toSBCKey(getMasterPattern(), value, encode);
			} catch (UnsupportedEncodingException e) {
				// Utils.toSBC is used when the request encoding is unsupported.
				return Utils.toSBC(value);
			}
		} else {
			return value;
		}

	}
}
