package com.dorlavex.core.nextbus.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the feed clients. HttpURLConnection follows the JVM's http.proxyHost and
 * http.proxyPort settings.
 */
public class RestClient {

    /**
     * Reads the whole response body into memory and closes the connection, so the returned
     * stream holds no network resources. A status of 400 or above throws an IOException.
     */
    protected static InputStream getContentFromUrl(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            final InputStream in = connection.getInputStream();
            try {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return new ByteArrayInputStream(body.toByteArray());
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
