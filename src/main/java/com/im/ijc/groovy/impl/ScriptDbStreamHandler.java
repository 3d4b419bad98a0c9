/*
 * Serves a script's text through URL machinery: each openConnection returns a
 * ScriptDbURLConnection over the string passed at construction.
 */
package com.im.ijc.groovy.impl;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ScriptDbStreamHandler extends URLStreamHandler {

    private final String content;

    public ScriptDbStreamHandler(final String content) {
        this.content = content;
    }

    @Override
    protected URLConnection openConnection(final URL u) throws IOException {
        return new ScriptDbURLConnection(u, content);
    }
}
