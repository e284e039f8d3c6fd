/*
 * Serves a fixed byte array as a servlet input stream, one byte per read, ending with -1.
 */
package com.melrolix.filter;

import java.io.ByteArrayInputStream;

import javax.servlet.ServletInputStream;

/**
 * Hands the rebuilt multipart body on to the next reader of the request.
 */
public class MultiInputStream extends ServletInputStream {
	private ByteArrayInputStream in;

	public MultiInputStream(byte[] data) {
		this.in = new ByteArrayInputStream(data);
	}

	public int read() {
		return in.read();
	}
}
