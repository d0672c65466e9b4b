/*
 * Runs the collector's blocking network calls. sendPost hands a JSON body to LightRequestHelper.
 * upload builds its own HttpURLConnection: the params go into the query string, that URL is
 * signed, and the file is streamed as a one-part multipart body whose answer is parsed as JSON.
 * Network, signing and parse failures are thrown to the caller.
 */
package com.wellebex.logcollector.upload;

import android.content.Context;
import android.os.Handler;

import com.wellebex.gmubase.network.LightRequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Synchronous gateway calls of the collector (run on its upload thread).
 */
public class HttpManager {

	/**
	 * Signed JSON POST through LightRequestHelper.syncRequest; its answer.
	 */
	public static JSONObject sendPost(Context context, String url, Map<String, String> requestPropertyMap,
			JSONObject params, Handler handler) throws Exception {
		return LightRequestHelper.getInstance().syncRequest(new URL(url), requestPropertyMap, params);
	}

	/**
	 * Uploads one file as the multipart part "file" to url, with params in the signed query; the
	 * server's JSON answer, or err_no / err_info with the HTTP status when it is not 200 or 201.
	 */
	public static JSONObject upload(Context context, String filePath, Map<String, String> requestPropertyMap,
			String url, JSONObject params) throws Exception {
		StringBuilder query = new StringBuilder(url);
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Each value is URL-encoded and joined with "?" the first time and "&" after, also
			// onto an existing query: url x?a=1 with param b = "c d" gives x?a=1&b=c+d.
			query.append(query.indexOf("?") < 0 ? "?" : "&").append(key).append("=").append(URLEncoder.encode(params.optString(key), "UTF-8"));
		}
		// A random UUID as boundary is unlikely to occur inside the file's bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(
				LightRequestHelper.getInstance().getSignatureUrl("POST", query.toString(), params)).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setReadTimeout(30 * 1000);
			conn.setConnectTimeout(30 * 1000);
			conn.setRequestProperty("accept", "application/json");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// Caller headers are set after the defaults, so one with the same name, Content-Type
			// included, replaces the default.
			for (Map.Entry<String, String> entry : requestPropertyMap.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			File file = new File(filePath);
			OutputStream out = conn.getOutputStream();
			// Part header naming the field "file" and the file's own name; the empty line ends the
			// headers, and the raw bytes follow.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
			// The closing boundary with its trailing "--" ends the body directly after the file
			// bytes.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			// The body is finished before getResponseCode, which waits for the server's answer.
			out.close();
			int code = conn.getResponseCode();
			// Only 200 and 201 are read as JSON; such a body that is not JSON throws
			// JSONException.
			if (code == 200 || code == 201) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(conn.getInputStream(), body);
				return new JSONObject(body.toString("UTF-8"));
			}
			// Other statuses become a result object: 500 gives err_no 500 and err_info with the
			// server's reason phrase.
			JSONObject result = new JSONObject();
			result.put("err_no", code);
			result.put("err_info", conn.getResponseMessage());
			return result;
		} finally {
			// Runs on success, on error statuses and on exceptions alike.
			conn.disconnect();
		}
	}

	/**
	 * Copies in 4 KB chunks until end of stream; neither stream is closed here.
	 */
	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
