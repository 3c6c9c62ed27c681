/*
 * Sends one form-encoded POST with 30-second connect and read timeouts and returns the response
 * body decoded as UTF-8. A status of 400 or above becomes an IOException naming the status and
 * URL, as do connection and read failures, and the connection is disconnected on every path
 * through the finally block.
 */
package com.ixrino.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts url-encoded form data and returns the response body. A failed request throws, so the
 * caller can try again later.
 */
public class HttpRequest {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT_MILIS = 30000;

	public String sendPost(String url, String data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILIS);
			connection.setReadTimeout(TIMEOUT_MILIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			// A null data argument throws NullPointerException here, before anything is sent.
			out.write(data.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			// A 404, for example, throws "HTTP 404 from " plus the URL; any status below 400 goes
			// on to have its body read.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

}
