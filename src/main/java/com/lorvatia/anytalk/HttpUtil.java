/*
 * Sends GET or form-encoded POST requests and returns the response body as trimmed UTF-8 text,
 * both through readResponse. The calls block, so callers run them off the main thread.
 */
package com.lorvatia.anytalk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
	public static String getRequest(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("GET");
		return readResponse(con);
	}

	public static String postRequest(String url, Map<String, String> params) throws Exception {
		StringBuilder sbBody = new StringBuilder();
		// Pairs are joined in the map's iteration order, and a null value is sent as empty. For
		// example, did=1 with uid=null gives "did=1&uid=".
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sbBody.length() > 0) {
				sbBody.append('&');
			}
			sbBody.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
		}
		// The body is encoded before connecting so that its exact byte length is known for
		// fixed-length streaming.
		byte[] body = sbBody.toString().getBytes("UTF-8");

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// This sends a Content-Length header and writes the body straight out instead of buffering
		// it.
		con.setFixedLengthStreamingMode(body.length);
		OutputStream os = con.getOutputStream();
		os.write(body);
		os.close();
		return readResponse(con);
	}

	// Throws IOException when the server cannot be reached or answers with an error status
	private static String readResponse(HttpURLConnection con) throws Exception {
		// Reading the status code is what sends the request and waits for the reply.
		int iStatus = con.getResponseCode();
		if (iStatus >= 400) {
			con.disconnect();
			throw new IOException("HTTP " + iStatus + " from " + con.getURL());
		}
		InputStream is = con.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		is.close();
		// Trimming drops surrounding whitespace and newlines, so a body like "null\n" compares
		// equal to "null" in callers.
		return bos.toString("UTF-8").trim();
	}
}
