package com.im.ijc.groovy.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Serves the content of a script stored in the database, in UTF-8.
 */
public class ScriptDbURLConnection extends URLConnection {

	private final String content;

	public ScriptDbURLConnection(final URL url, final String content) {
		super(url);
		this.content = content;
	}

	@Override
	public void connect() {
		// The content is already in memory, so connecting only marks the connection as connected.
		connected = true;
	}

	@Override
	public InputStream getInputStream() {
		// Each call gives a new stream from the first byte.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}
}
