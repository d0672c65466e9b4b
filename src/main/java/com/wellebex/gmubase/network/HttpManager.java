/*
 * Performs blocking HTTP GETs with HttpURLConnection, so syncGet has to run off the main thread,
 * where Android refuses network calls by default.
 */
package com.wellebex.gmubase.network;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpManager {

    /**
     * A GET on the calling thread; the answer's body as a JSONObject, null when the request or the
     * parse fails.
     */
    public static Object syncGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With 10-second connect and read limits, a stalled server gives null after about that
            // long.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, including another 2xx, returns null without reading the
            // body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks; JSON text parses the same without them between
                // tokens.
                body.append(line);
            }
            reader.close();
            return new JSONObject(body.toString());
        } catch (Exception e) {
            // Every failure, network or parse, is logged and becomes null.
            LogUtils.e("HttpManager", e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
