/*
 * Adds one escaping method to the commons-lang helpers it extends.
 */
package com.melrolix.filter.apache;

/**
 * unescapeHtml comes from commons-lang; toUnicode writes each char as a \\uXXXX escape.
 */
public class StringEscapeUtils extends org.apache.commons.lang.StringEscapeUtils {

	public static String toUnicode(String str) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			sb.append(String.format("\\u%04x", Integer.valueOf(str.charAt(i))));
		}
		return sb.toString();
	}
}
