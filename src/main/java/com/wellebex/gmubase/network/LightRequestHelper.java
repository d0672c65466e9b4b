/*
 * Signs and sends JSON requests to a group of gateway servers, first fetching a time-limited token
 * when no valid one is held. Server addresses, the app key and the token sit in static fields:
 * loadLightLicense and initConfig fill them from a decrypted license file and SharedPreferences,
 * and setConfig refreshes them from a token response. The request, upload and requestGet entry
 * points add app and device fields to a copy of the caller's parameters, call getToken when
 * checkTokenValid fails, and then resolve a base URL from a gateway flag. Every outgoing URL
 * passes through getSignatureUrl, which adds nonce, version, timestamp and appId query parameters,
 * sorts them and appends an HMAC-SHA1 signature keyed by the token or the app key. Background work
 * runs on AsyncTask and answers through LightRequestCallback from onPostExecute, with most
 * failures given as JSON holding err_no and err_info.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.wellebex.gmubase.R;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.EncryptUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.utils.URLWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through the lazily built singleton from getInstance, but nearly all state is static, so
 * the static helpers and the instance methods read and write the same fields.
 */
public class LightRequestHelper {

    /**
     * Flag values accepted by getFlagServer; each one selects one of the SERVER_*_GW fields below,
     * and any other value falls back to DEFULT_SERVER.
     */
    public static final String SERVER_FLAG_AUTH_GW = "authgw";
    public static final String SERVER_FLAG_DEPLOY_GW = "deploygw";
    public static final String SERVER_FLAG_LOG_GW = "loggw";
    public static final String SERVER_FLAG_RPC_GW = "mgw";


    /**
     * Built on the first getInstance call; building it also loads the license and the stored
     * configuration.
     */
    private static LightRequestHelper mInstance = null;

    /**
     * The literal is only a starting value: the constructor replaces it with the lightApiServer
     * string resource before anything reads it for a token URL.
     */
    private static String DEFULT_SERVER = "http://api.gateway.example";
    /**
     * Full token endpoint URL. initConfig sets it from the auth gateway or the default server, and
     * getToken(URL, callback) can replace it for all later token calls.
     */
    public static String TOKEN_SERVERURL = "";
    public static String SERVER_AUTH_GW = "";
    public static String SERVER_DEPLOY_GW = "";
    public static String SERVER_LOG_GW = "";
    public static String SERVER_RPC_GW = "";
    /**
     * Filled from the appsecret of the mgw section by setConfig and restored from preferences by
     * initConfig.
     */
    public static String SERVER_RPC_APP_SECRET = "";
    /**
     * Plain token text after setConfig decrypts it; an empty or null value counts as having no
     * token. While valid it is also the HMAC key used in getSignatureUrl.
     */
    public static String LIGHT_TOKEN = "";
    /**
     * Absolute expiry time in epoch milliseconds, not a duration; the starting value of 0 makes
     * checkTokenValid return false until setConfig runs.
     */
    public static long LIGHT_TOKEN_EXPIREIN = 0;
    /**
     * Cache for getAppVersionNumber, filled on first use from the package's versionName.
     */
    private static String APP_VERSION = null;
    /**
     * Comes from the license file; it signs requests while no valid token exists, and its first 16
     * characters form the AES key that decrypts the token.
     */
    private static String APP_KEY = null;
    private static String LIGHT_ID = null;

    /**
     * Path appended to a server base to form the token endpoint, and also matched by syncRequest
     * to spot token calls.
     */
    public static final String API_DEFULT_GET_TOKEN = "/v2/api/token";

    /**
     * DEFULT_SERVER must be assigned before init runs, because initConfig builds TOKEN_SERVERURL
     * from it whenever no auth gateway is stored.
     */
    private LightRequestHelper() {
        DEFULT_SERVER = HybridCore.getInstance().getContext().getResources().getString(R.string.lightApiServer);
        init(HybridCore.getInstance().getContext());
    }

    /**
     * A null context is ignored and leaves every static field unchanged. loadLightLicense already
     * ends with initConfig, so the second call here reads the same stored values again.
     */
    public void init(Context context) {
        if (context == null)
            return;
        loadLightLicense(context.getApplicationContext());
        initConfig(context.getApplicationContext());
    }

    /**
     * Reads the license, writes its values to preferences, then reloads everything from
     * preferences. When the license cannot be read, the key, id and auth server are set to empty
     * strings and stored as such.
     */
    public void loadLightLicense(Context context) {


        // The license is the file LIGHT_LICENSE inside the app's private files directory;
        // getLightLicense returns null on any read, decrypt or parse failure.
        JSONObject license = LightRequestHelper.getLightLicense(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/LIGHT_LICENSE", context.getApplicationContext());
        if (license != null) {
            String appKey = license.optString("appKey", "");
            String lightId = license.optString("lightId", "");
            String authServer = license.optString("authUrl", "");

            APP_KEY = appKey;
            LIGHT_ID = lightId;
            SERVER_AUTH_GW = authServer;
        } else {
            APP_KEY = "";
            LIGHT_ID = "";
            SERVER_AUTH_GW = "";
        }

        // These writes must come before initConfig, because initConfig overwrites the static
        // fields with whatever is stored; skipping them would replace the new license values with
        // old ones.
        SharedPreferencesManager.setPreferenceValue("light_appkey",APP_KEY);
        SharedPreferencesManager.setPreferenceValue("light_appid",LIGHT_ID);
        SharedPreferencesManager.setPreferenceValue("light_authgw_server",SERVER_AUTH_GW);

        initConfig(context);
    }

    /**
     * Lazy creation with no locking; the first caller pays for reading the license and
     * preferences.
     */
    public static LightRequestHelper getInstance() {
        if (mInstance == null) {
            mInstance = new LightRequestHelper();
        }
        return mInstance;
    }


    /**
     * Maps a flag to its configured server and falls back to DEFULT_SERVER when the flag is null,
     * empty or unknown, or when that gateway has no address yet. For example, "loggw" while
     * SERVER_LOG_GW is still empty returns the default server.
     */
    public static String getFlagServer(String flag) {
        String server = "";
        if (!TextUtils.isEmpty(flag)) {
            switch (flag) {
                case SERVER_FLAG_AUTH_GW:
                    server = SERVER_AUTH_GW;
                    break;
                case SERVER_FLAG_DEPLOY_GW:
                    server = SERVER_DEPLOY_GW;
                    break;
                case SERVER_FLAG_LOG_GW:
                    server = SERVER_LOG_GW;
                    break;
                case SERVER_FLAG_RPC_GW:
                    server = SERVER_RPC_GW;
                    break;
            }
        }
        if (TextUtils.isEmpty(server)) {
            server = DEFULT_SERVER;
        }
        return server;
    }

    /**
     * A non-null URL replaces TOKEN_SERVERURL for this call and for every later token request; a
     * null URL keeps the current endpoint.
     */
    public void getToken(URL url, LightRequestCallback callback) {
        if (url != null) {
            TOKEN_SERVERURL = url.toString();
        }
        getToken(callback);
    }

    /**
     * The lock covers only building the parameters and starting the task; the HTTP call runs later
     * on the AsyncTask, so concurrent callers can still have several token requests in flight. The
     * callback gets the raw server response and does not call setConfig itself.
     */
    public void getToken(LightRequestCallback callback) {
        synchronized (this) {
            // Unlike ordinary requests, the token body also carries platform "android".
            JSONObject reqparams = new JSONObject();
            try {
                reqparams.put("appId", AppConfig.getAppId());
                reqparams.put("appVersion", getAppVersionNumber());
                reqparams.put("udid", AppConfig.getDeviceUUID());
                reqparams.put("platform", "android");
                // getSignatureUrl reuses this timestamp as the TimeStamp query parameter, so the
                // body and the query carry the same value.
                reqparams.put("timestamp", BaseTool.getTimeStamp());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                URL url;
                if (!TextUtils.isEmpty(LightRequestHelper.TOKEN_SERVERURL)) {
                    url = new URL(LightRequestHelper.TOKEN_SERVERURL);
                } else {
                    url = new URL(DEFULT_SERVER + API_DEFULT_GET_TOKEN);
                }
                // requestUnCheck does not look at the token, which lets this call run while none
                // exists; getSignatureUrl then signs with APP_KEY.
                requestUnCheck(url, reqparams, callback);
            } catch (MalformedURLException e) {
                e.printStackTrace();

                // This path reports err_no as the string "-1", while failResult uses the integer
                // -1, so callers should accept either type.
                JSONObject result = new JSONObject();
                try {
                    result.put("err_no", "-1");
                    result.put("err_info", e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null);
                }
                callback.onResult(result);
            }
        }
    }

    /**
     * Entry point for a signed POST to one gateway. The JSON round trip below gives a copy, so the
     * caller's params object is left untouched, and the added fields overwrite any keys of the
     * same name.
     */
    public void request(final String serverFlag, final String function, JSONObject params, final LightRequestCallback callback) {
        if (params == null)
            params = new JSONObject();
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            reqparams.put("appId", AppConfig.getAppId());
            reqparams.put("appVersion", getAppVersionNumber());
            reqparams.put("udid", AppConfig.getDeviceUUID());
            reqparams.put("timestamp", BaseTool.getTimeStamp());

            // With no valid token, the request is held back until the token call answers, and is
            // then sent from inside that callback.
            if (!checkTokenValid()) {
                getToken(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        // A token reply without "data" still lets the request go out;
                        // checkTokenValid then remains false and the request is signed with
                        // APP_KEY.
                        if (result != null && result.has("data")) {
                            JSONObject data = result.optJSONObject("data");
                            setConfig(data);
                        }
                        try {
                            // The URL is built inside the callback, after setConfig, so gateway
                            // addresses from a fresh config already apply to this request.
                            URL url = new URL(getFlagServer(serverFlag) + function);
                            requestUnCheck(url, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else {
                try {
                    URL url = new URL(getFlagServer(serverFlag) + function);
                    requestUnCheck(url, reqparams, callback);
                } catch (MalformedURLException e) {
                    callback.onResult(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    /**
     * True only when the token is non-empty and its expiry lies strictly in the future. For
     * example, a token stored at time T with expireIn 7200 stays valid until T + 7,200,000 ms. The
     * logs use error level but show the token only as "***".
     */
    public static boolean checkTokenValid() {
        LogUtils.e("LightRequestHelper", "checkTokenValid: LIGHT_TOKEN=" + (TextUtils.isEmpty(LIGHT_TOKEN) ? "" : "***"));
        boolean result = false;
        if (!TextUtils.isEmpty(LIGHT_TOKEN) && LIGHT_TOKEN_EXPIREIN > System.currentTimeMillis()) {
            LogUtils.e("LightRequestHelper", "checkTokenValid: true");
            result = true;
        } else {
            LogUtils.e("LightRequestHelper", "checkTokenValid: false");
        }
        return result;
    }


    /**
     * Does nothing unless the data holds a "token" key. The token is decrypted, its lifetime
     * turned into an absolute time, and when a config section is present the gateway addresses are
     * updated, stored, and pushed to the RPC manager.
     */
    public static void setConfig(JSONObject data) {
        if (data != null && data.has("token")) {
            String cipherttoken = data.optString("token");
            String password = "0000000000000000";
            // Forms a 16-character AES key from APP_KEY: a key of 16 or more characters is cut to
            // its first 16, and a shorter one is filled up with the tail of the 16-character
            // filler. For example, a 10-character key gets filler characters 10 to 15, six of
            // them, making 16.
            int lenth = LightRequestHelper.APP_KEY.length();
            if (lenth >= 16) {
                password = LightRequestHelper.APP_KEY.substring(0, 16);
            } else {
                password = LightRequestHelper.APP_KEY + password.substring(lenth);
            }

            // decrypt returns null on failure; TextUtils.isEmpty(null) is true, so a token that
            // fails to decrypt leaves checkTokenValid false.
            LIGHT_TOKEN = decrypt(cipherttoken, password);
            LogUtils.e("LightRequestHelper", "setConfig: LIGHT_TOKEN=" + (TextUtils.isEmpty(LIGHT_TOKEN) ? "" : "***"));

            // expireIn is in seconds, and the 1000L makes the product a long so large values do
            // not overflow an int. For example, 7200 adds 7,200,000 ms; a missing expireIn adds 0,
            // so the token is already expired under the strict comparison in checkTokenValid.
            int expireIn = data.optInt("expireIn", 0);
            LightRequestHelper.LIGHT_TOKEN_EXPIREIN = System.currentTimeMillis() + expireIn * 1000L;

            // Without a config section the stored gateway addresses stay as they were and only the
            // token changes.
            JSONObject config = data.optJSONObject("config");
            if (config != null) {

                // Each of the deploygw, loggw and mgw sections is expected to be present; a
                // section without a server key gives an empty string, which getFlagServer treats
                // as unset.
                String deploygwServer = config.optJSONObject("deploygw").optString("server");
                String loggwServer = config.optJSONObject("loggw").optString("server");
                JSONObject mgwConfig = config.optJSONObject("mgw");
                String mgwServer = mgwConfig.optString("server");
                String mgwAppSecret = mgwConfig.optString("appsecret");

                LightRequestHelper.SERVER_DEPLOY_GW = deploygwServer;
                LightRequestHelper.SERVER_LOG_GW = loggwServer;
                LightRequestHelper.SERVER_RPC_GW = mgwServer;
                LightRequestHelper.SERVER_RPC_APP_SECRET = mgwAppSecret;

                // The RPC manager is told to reset only when it exists, so it picks up the new mgw
                // server and secret.
                if(GmuManager.getInstance().getRpcManager() != null){
                    GmuManager.getInstance().getRpcManager().resetConfig();
                }

                // Stored so that initConfig restores these addresses on the next start.
                SharedPreferencesManager.setPreferenceValue("light_deploygw_server",deploygwServer);
                SharedPreferencesManager.setPreferenceValue("light_loggw_server",loggwServer);
                SharedPreferencesManager.setPreferenceValue("light_mgw_server",mgwServer);
                SharedPreferencesManager.setPreferenceValue("light_mgw_appsecret",mgwAppSecret);

            }
        }
    }

    /**
     * Replaces the static configuration with the values in SharedPreferences, then derives the
     * token endpoint. This happens on every loadLightLicense and init, so anything not yet stored
     * is lost.
     */
    private static void initConfig(Context context) {
        APP_KEY = SharedPreferencesManager.getStringPreferenceSaveValue("light_appkey");
        LIGHT_ID = SharedPreferencesManager.getStringPreferenceSaveValue("light_appid");

        SERVER_AUTH_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_authgw_server");
        SERVER_DEPLOY_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_deploygw_server");
        SERVER_LOG_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_loggw_server");
        SERVER_RPC_GW = SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_server");
        SERVER_RPC_APP_SECRET = SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_appsecret");


        // A stored auth server S gives the token URL S + "/v2/api/token"; with none stored, the
        // default server is used with the same path.
        if (!TextUtils.isEmpty(LightRequestHelper.SERVER_AUTH_GW)) {
            TOKEN_SERVERURL = LightRequestHelper.SERVER_AUTH_GW + API_DEFULT_GET_TOKEN;
        } else {
            TOKEN_SERVERURL = DEFULT_SERVER + API_DEFULT_GET_TOKEN;
        }
    }

    /**
     * Returns null for any failure, such as a missing file, a failed decryption or text that is
     * not JSON; the exception message is only logged.
     */
    public static JSONObject getLightLicense(String path, Context context) {
        JSONObject result = null;
        try {
            String decryptResult = EncryptUtils.decryptAES(path, context);
            result = new JSONObject(decryptResult);
        } catch (Exception ex) {
            if (ex != null)
                LogUtils.e("LightRequsetHelper", ex.getMessage());
        }
        return result;
    }

    /**
     * Sends a signed POST without looking at the token state; getToken depends on this. A null URL
     * answers synchronously, and anything else answers later on the main thread.
     */
    private void requestUnCheck(final URL url, final JSONObject params, final LightRequestCallback callback) {

        // The null-URL case calls the callback right away, before this method returns, unlike the
        // asynchronous path.
        if (url == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("err_no", "-1");
                result.put("err_info", "url is null!");
                callback.onResult(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
                callback.onResult(null);
            }
        } else {
            LogUtils.d("dbg", "url=" + url.toString() + ",params=" + params.toString());
            // execute passes the URL, callback and params in that order, and doInBackground casts
            // objects[0], [1] and [2] to match; changing one order without the other gives a
            // ClassCastException.
            new AsyncTask<Object, Void, TaskResult>() {

                @Override
                protected TaskResult doInBackground(Object... objects) {
                    URL urlc = (URL) objects[0];
                    LightRequestCallback callback = (LightRequestCallback) objects[1];
                    JSONObject reqParam = (JSONObject) objects[2];

                    TaskResult result = new TaskResult();
                    // No connection is attempted while offline; the callback gets err_no -1 with a
                    // "network is not connected!" message.
                    if (!NetworkManager.getInstance().isNetworkConnected()) {
                        return failResult(callback, "network is not connected!");
                    }

                    String strUrl = "";
                    HttpURLConnection httpURLConnection = null;
                    try {
                        // getSignatureUrl returns null on failure; new URL(null) then throws
                        // MalformedURLException, which is an IOException and ends as err_info
                        // "IOException!".
                        strUrl = getSignatureUrl("POST", urlc.toString(), reqParam);
                        URL _urlc = new URL(strUrl);
                        httpURLConnection = (HttpURLConnection) _urlc.openConnection();
                        httpURLConnection.setRequestMethod("POST");

                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setUseCaches(false);
                        // Connect and read each time out after 5 seconds, and a timeout ends in
                        // the IOException branch.
                        httpURLConnection.setReadTimeout(5000);
                        httpURLConnection.setConnectTimeout(5000);
                        httpURLConnection.setRequestProperty("Content-Type", "application/json");
                        httpURLConnection.setRequestProperty("accept", "application/json");
                        httpURLConnection.setRequestProperty("charset", "UTF-8");
                        httpURLConnection.connect();

                        // The body is the same JSON text that getSignatureJson signed, so any
                        // change to reqParam after signing would make the signature no longer
                        // match the body.
                        if (reqParam != null) {
                            PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
                            writer.write(new String((reqParam.toString()).getBytes(), "UTF-8"));
                            writer.flush();
                            writer.close();
                        }

                        // Only 400 and 404 become an error object holding the HTTP code. Other
                        // error codes reach getInputStream, which throws for codes of 400 and
                        // above; a 500, for example, ends as err_info "IOException!".
                        if (httpURLConnection.getResponseCode() == 404 || httpURLConnection.getResponseCode() == 400) {
                            JSONObject jresult = new JSONObject();
                            try {
                                jresult.put("err_no", httpURLConnection.getResponseCode());
                                jresult.put("err_info", httpURLConnection.getResponseMessage());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            result.result = jresult;
                            result.callback = callback;
                        } else {

                            InputStream inputStream = httpURLConnection.getInputStream();
                            BufferedReader reader;
                            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                            // Lines are joined without separators, which leaves JSON text valid.
                            StringBuffer buffer = new StringBuffer();
                            String liner = "";
                            while ((liner = reader.readLine()) != null) {
                                buffer.append(liner);
                            }
                            String tmp = buffer.toString();
                            try {
                                JSONObject jresult = new JSONObject(tmp);
                                result.result = jresult;
                                result.callback = callback;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not JSON is reported as err_no -1 with
                                // "JSONException!" rather than passed through as text.
                                result = failResult(callback, "JSONException!");
                            }
                            inputStream.close();
                        }
                    } catch (UnsupportedEncodingException e) {
                        JSONObject jresult = new JSONObject();
                        try {
                            jresult.put("err_no", -1);
                            jresult.put("err_info", "UnsupportedEncodingException!");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }

                        result.result = jresult;
                        result.callback = callback;
                        e.printStackTrace();
                    } catch (IOException e) {
                        JSONObject jresult = new JSONObject();
                        try {
                            jresult.put("err_no", -1);
                            jresult.put("err_info", "IOException!");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }

                        result.result = jresult;
                        result.callback = callback;
                        e.printStackTrace();
                    } catch (Exception e) {
                        JSONObject jresult = new JSONObject();
                        try {
                            jresult.put("err_no", -1);
                            jresult.put("err_info", "Unknow exception!");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }

                        result.result = jresult;
                        result.callback = callback;
                        e.printStackTrace();
                    } finally {
                        // The connection is closed on every path, including early failures after
                        // it was opened.
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(TaskResult result) {
                    super.onPostExecute(result);
                    if (result != null && result.callback != null) {
                        result.callback.onResult(result.result);
                        LogUtils.d("dbg", "response=" + result.result.toString());
                    }
                }
            }.execute(url, callback, params);
        }
    }

    /**
     * Blocking version of the POST: it returns the parsed reply, an error object, or null, and
     * needs a background thread because Android rejects network calls on the main thread. Extra
     * request headers can be passed in requestPropertyMap.
     */
    public JSONObject syncRequest(URL url, Map<String, String> requestPropertyMap, JSONObject params) {
        JSONObject returnJson = null;
        if (url == null) {
            returnJson = new JSONObject();
            try {
                returnJson.put("err_no", "-1");
                returnJson.put("err_info", "url is null!");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return returnJson;
        }

        // An empty URL string skips everything, and the method returns null.
        if (!TextUtils.isEmpty(url.toString())) {
            Exception returnException = null;
            HttpURLConnection httpURLConnection = null;
            try {
                String strUrl = getSignatureUrl("POST", url.toString(), params);
                // A call to the token endpoint while a valid token is held returns null without
                // contacting the server; the signature above has already been computed by then.
                if (checkTokenValid() && url.toString().contains(API_DEFULT_GET_TOKEN)) {
                    return null;
                }

                URL _urlc = new URL(strUrl);
                httpURLConnection = (HttpURLConnection) _urlc.openConnection();
                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                // Shorter 3-second timeouts than the asynchronous request.
                httpURLConnection.setReadTimeout(3000);
                httpURLConnection.setConnectTimeout(3000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("accept", "application/json");
                httpURLConnection.setRequestProperty("charset", "UTF-8");

                // These headers are applied after the defaults, and setRequestProperty replaces
                // existing values, so a caller can override Content-Type or accept.
                if (requestPropertyMap != null && requestPropertyMap.size() > 0) {
                    for (Map.Entry<String, String> entry : requestPropertyMap.entrySet()) {
                        httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                httpURLConnection.connect();

                if (params != null) {
                    PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
                    writer.write(new String((params.toString()).getBytes(), "UTF-8"));
                    writer.flush();
                    writer.close();
                }

                // Only 200 is parsed as a reply; every other code, 201 included, comes back as
                // err_no set to the code and err_info set to the status message.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader reader;
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                    StringBuffer buffer = new StringBuffer();
                    String liner;
                    while ((liner = reader.readLine()) != null) {
                        buffer.append(liner);
                    }
                    String returnStr = buffer.toString();
                    returnJson = new JSONObject(returnStr);
                } else {

                    returnJson = new JSONObject();
                    returnJson.put("err_no", httpURLConnection.getResponseCode());
                    returnJson.put("err_info", httpURLConnection.getResponseMessage());
                }
            } catch (Exception e) {
                returnException = e;
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            if (returnException != null) {
                try {
                    returnJson = new JSONObject();
                    returnJson.put("err_no", -1);
                    returnJson.put("err_info", returnException.getMessage());
                } catch (Exception e) {
                    returnException.printStackTrace();
                }
            }
        }
        return returnJson;
    }

    /**
     * Blocking token fetch for background threads: on a reply with "data" it applies setConfig,
     * and otherwise it changes nothing. It throws only when the token URL cannot be parsed; with a
     * valid token already held, syncRequest returns null and nothing is updated.
     */
    public void syncGetToken() throws Exception {
        JSONObject reqparams = new JSONObject();
        try {
            reqparams.put("appId", AppConfig.getAppId());
            reqparams.put("appVersion", getAppVersionNumber());
            reqparams.put("udid", AppConfig.getDeviceUUID());
            reqparams.put("platform", "android");
            reqparams.put("timestamp", BaseTool.getTimeStamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        URL url;
        if (!TextUtils.isEmpty(LightRequestHelper.TOKEN_SERVERURL)) {
            url = new URL(LightRequestHelper.TOKEN_SERVERURL);
        } else {
            url = new URL(DEFULT_SERVER + API_DEFULT_GET_TOKEN);
        }

        JSONObject result = syncRequest(url, null, reqparams);
        if (result != null && result.has("data")) {
            LightRequestHelper.setConfig(result.optJSONObject("data"));
        }
    }

    /**
     * Returns the URL with a sorted, signed query, or null on any failure. For example, base?b=2
     * gets SignatureNonce=N, SignatureVersion=1.1, TimeStamp=T and appId=A added; String order
     * puts uppercase first, giving SignatureNonce, SignatureVersion, TimeStamp, appId, then b=2,
     * and the percent-encoded Signature is appended last.
     */
    public String getSignatureUrl(String method, String url, JSONObject jsonBody) {
        try {
            Random rand = new SecureRandom();
            // The nonce is a random integer from 0 to 9,999,999, written as decimal text.
            int random = rand.nextInt(10000000);
            String SignatureNonce = random + "";
            String SignatureVersion = "1.1";
            String TimeStamp;
            // Reusing the body's timestamp keeps the query value equal to the one sent in the
            // body; a body without one gets a fresh timestamp.
            if (jsonBody != null && jsonBody.has("timestamp")) {
                TimeStamp = jsonBody.optString("timestamp");
            } else {
                TimeStamp = BaseTool.getTimeStamp();
            }
            // The separator depends on whether the URL already has a query, so existing parameters
            // such as those built by upload and doGetRequest are kept and sorted with the new
            // ones.
            url = url.contains("?") ? url + "&SignatureNonce=" + SignatureNonce + "&SignatureVersion=" + SignatureVersion + "&TimeStamp=" + TimeStamp + "&appId=" + AppConfig.getAppId() : url + "?SignatureNonce=" + SignatureNonce + "&SignatureVersion=" + SignatureVersion + "&TimeStamp=" + TimeStamp + "&appId=" + AppConfig.getAppId();
            // Base URL up to the first '?'; one always exists at this point because the step above
            // adds one when missing.
            String surl = url.substring(0, url.indexOf("?"));
            URL _url = new URL(url);
            String query = _url.getQuery();
            String[] args = null;
            args = query.split("&");
            // CollectionsSort writes the sorted order back into args, because toArray reuses an
            // array of the same length, so its return value is not needed here.
            if (args != null && args.length > 0)
                CollectionsSort(args);
            // Joins the sorted pairs with '&' into the canonical query that both the signature and
            // the final URL use.
            String CanonicalizedQueryString = "";
            if (args != null) {
                for (String arg : args) {
                    if (CanonicalizedQueryString.equals(""))
                        CanonicalizedQueryString = arg;
                    else
                        CanonicalizedQueryString += "&" + arg;
                }
            }
            String Signature = "";
            // A valid token is the signing key, and APP_KEY is used otherwise; the server has to
            // pick the same key when it checks the signature.
            if (checkTokenValid()) {
                Signature = getSignatureJson(method, _url.getPath(), jsonBody != null ? jsonBody.toString() : null, CanonicalizedQueryString, LIGHT_TOKEN);
            } else {
                Signature = getSignatureJson(method, _url.getPath(), jsonBody != null ? jsonBody.toString() : null, CanonicalizedQueryString, APP_KEY);
            }
            // The Base64 signature can contain '+', '/' and '=', so it is percent-encoded before
            // going into the query.
            String TempStr = CanonicalizedQueryString + "&Signature=" + percentEncode(Signature);
            if (!TextUtils.isEmpty(TempStr))
                surl = surl + "?" + TempStr;
            return surl;
        } catch (Exception e) {
            if (e != null) {
                LogUtils.e("LightRequestHelper", e.getMessage());
            }
            return null;
        }
    }

    /**
     * Sorts the strings in natural String order, uppercase before lowercase, and writes the result
     * back into the given array as well as returning it.
     */
    public static String[] CollectionsSort(String[] s) {
        List<String> list = new ArrayList<String>(s.length);
        for (int i = 0; i < s.length; i++) {
            list.add(s[i]);
        }
        Collections.sort(list);
        return list.toArray(s);
    }

    /**
     * Sends one file as multipart/form-data; the parameters go into the query string and the
     * signature, not into the body. A null URL answers synchronously with err_no "-1".
     */
    public void upload(URL _urlc, final String filepath, JSONObject params, final LightRequestCallback callback) {
        if (_urlc == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("err_no", "-1");
                result.put("err_info", "url is null!");
                callback.onResult(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
                callback.onResult(null);
            }
        } else {
            // The URL starts with '?' and each parameter adds key=value&, after which the trailing
            // '&' is cut. reqparams always holds appId and the other added fields, so at least one
            // '&' exists to cut.
            String url = _urlc.toString() + "?";
            if (params == null)
                params = new JSONObject();
            try {
                // Copy of the caller's params with the standard fields added; a JSONException here
                // ends the method without calling the callback.
                final JSONObject reqparams = new JSONObject(params.toString());
                reqparams.put("appId", AppConfig.getAppId());
                reqparams.put("appVersion", getAppVersionNumber());
                reqparams.put("udid", AppConfig.getDeviceUUID());
                reqparams.put("timestamp", BaseTool.getTimeStamp());

                new AsyncTask<Object, Void, TaskResult>() {
                    @Override
                    protected TaskResult doInBackground(Object... objects) {
                        String url = (String) objects[0];
                        LightRequestCallback callback = (LightRequestCallback) objects[1];
                        JSONObject reqParam = (JSONObject) objects[2];
                        TaskResult result = new TaskResult();
                        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
                        String PREFIX = "--";
                        String LINE_END = "\r\n";
                        String CONTENT_TYPE = "multipart/form-data"; // 内容类型
                        String CHARSET = "UTF-8";
                        HttpURLConnection httpURLConnection;
                        try {
                            if (reqParam != null) {
                                Iterator<String> iterator = reqParam.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = reqParam.optString(key);
                                    url = url + key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                                }
                            }
                            url = url.substring(0, url.lastIndexOf("&"));
                            // For POST the signature covers the JSON text of the parameters, not
                            // the multipart body that is actually sent.
                            url = getSignatureUrl("POST", url, reqParam);
                            URL _urlc = new URL(url);
                            httpURLConnection = (HttpURLConnection) _urlc.openConnection();
                            httpURLConnection.setRequestMethod("POST");
                            /* 设置DoInput，DoOutPut为true */
                            httpURLConnection.setDoOutput(true);
                            httpURLConnection.setDoInput(true);
                            httpURLConnection.setUseCaches(false);
                            // 30-second timeouts allow for larger file transfers.
                            httpURLConnection.setReadTimeout(30 * 1000);
                            httpURLConnection.setConnectTimeout(30 * 1000);
                            httpURLConnection.setRequestProperty("accept", "application/json");
                            httpURLConnection.setRequestProperty("Charset", "UTF-8");
                            //设置长连接
                            httpURLConnection.setRequestProperty("connection", "keep-alive");
                            httpURLConnection.setRequestProperty("Content-Type", CONTENT_TYPE + ";" + "boundary=" + BOUNDARY);

                            // A null file path returns a result with no callback set, so
                            // onPostExecute calls nothing and the caller gets no answer.
                            if (filepath == null) {
                                return result;
                            }
                            File file = new File(filepath);

                            // Getting the output stream opens the connection, so no explicit
                            // connect call is needed here.
                            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());

                            StringBuffer sb = new StringBuffer();
                            sb.append(PREFIX);
                            sb.append(BOUNDARY);
                            sb.append(LINE_END);
                            // The file goes in a single part named "file" under its own file name,
                            // with the closing boundary below written as --BOUNDARY--.
                            sb.append("Content-Disposition: form-data; name=\"file" + "" + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                            sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
                            sb.append(LINE_END);
                            dos.write(sb.toString().getBytes());
                            InputStream is = new FileInputStream(file);
                            // The file is copied in 1 KB chunks straight into the request stream,
                            // so it is never held whole in memory.
                            byte[] bytes = new byte[1024];
                            int len;
                            while ((len = is.read(bytes)) != -1) {
                                dos.write(bytes, 0, len);
                            }
                            is.close();
                            dos.write(LINE_END.getBytes());
                            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                            dos.write(end_data);
                            dos.flush();
                            // Both 200 and 201 count as success; any other code becomes an error
                            // object holding the code and status message.
                            if (httpURLConnection.getResponseCode() == 200 || httpURLConnection.getResponseCode() == 201) {
                                InputStream inputStream = httpURLConnection.getInputStream();
                                BufferedReader reader;
                                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                                StringBuffer buffer = new StringBuffer();
                                String liner = "";
                                while ((liner = reader.readLine()) != null) {
                                    buffer.append(liner);
                                }
                                String tmp = buffer.toString();
                                try {
                                    JSONObject jresult = new JSONObject(tmp);
                                    result.result = jresult;
                                    result.callback = callback;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    result = failResult(callback, "JSONException!");
                                }
                                inputStream.close();
                            } else {
                                JSONObject jresult = new JSONObject();
                                try {
                                    jresult.put("err_no", httpURLConnection.getResponseCode());
                                    jresult.put("err_info", httpURLConnection.getResponseMessage());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                result.result = jresult;
                                result.callback = callback;
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            return null;
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return failResult(callback, "IOException!");
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(TaskResult result) {
                        super.onPostExecute(result);
                        if (result != null && result.callback != null) {
                            result.callback.onResult(result.result);
                        }
                    }
                }.execute(url, callback, reqparams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upload by gateway flag, following the same token-first flow as request.
     */
    public void upload(String serverFlag, String function, String filepath, JSONObject params, final LightRequestCallback callback) {
        if (params == null)
            params = new JSONObject();
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            reqparams.put("appId", AppConfig.getAppId());
            reqparams.put("appVersion", getAppVersionNumber());
            reqparams.put("udid", AppConfig.getDeviceUUID());
            reqparams.put("timestamp", BaseTool.getTimeStamp());

            if (!checkTokenValid()) {
                final String finalFilepath = filepath;
                getToken(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        if (result != null && result.has("data")) {
                            JSONObject data = result.optJSONObject("data");
                            setConfig(data);
                        }
                        try {
                            // reqparams passes through the URL overload, which copies it again and
                            // sets appId, appVersion, udid and timestamp once more, replacing the
                            // values set here.
                            upload(new URL(getFlagServer(serverFlag) + function), finalFilepath, reqparams, callback);
                        } catch (MalformedURLException e) {
                            callback.onResult(null);
                        }
                    }
                });
            } else {
                try {
                    upload(new URL(getFlagServer(serverFlag) + function), filepath, reqparams, callback);
                } catch (MalformedURLException e) {
                    callback.onResult(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    /**
     * Signed GET by gateway flag with the same token-first flow. appId is not added to the
     * parameters, but getSignatureUrl still puts it in the query.
     */
    public void requestGet(final String serverFlag, final String function, JSONObject params, final LightRequestCallback callback) {
        if (params == null)
            params = new JSONObject();
        try {
            final JSONObject reqparams = new JSONObject(params.toString());
            reqparams.put("appVersion", getAppVersionNumber());
            reqparams.put("udid", AppConfig.getDeviceUUID());
            reqparams.put("timestamp", BaseTool.getTimeStamp());
            if (!checkTokenValid()) {
                getToken(new LightRequestCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        if (result != null && result.has("data")) {
                            JSONObject data = result.optJSONObject("data");
                            setConfig(data);
                        }
                        try {
                            // The URL is built after setConfig, so a freshly received gateway
                            // address is used for this GET.
                            URL url = new URL(getFlagServer(serverFlag) + function);
                            doGetRequest(url, callback, reqparams);
                        } catch (MalformedURLException e) {
                            // A malformed URL is reported as err_no "-1" with the message "url is
                            // null!".
                            try {
                                JSONObject result1 = new JSONObject();
                                result1.put("err_no", "-1");
                                result1.put("err_info", "url is null!");
                                callback.onResult(result1);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                callback.onResult(null);
                            }
                        }
                    }
                });
            } else {
                try {
                    URL url = new URL(getFlagServer(serverFlag) + function);
                    doGetRequest(url, callback, reqparams);
                } catch (MalformedURLException e) {
                    try {
                        JSONObject result1 = new JSONObject();
                        result1.put("err_no", "-1");
                        result1.put("err_info", "url is null!");
                        callback.onResult(result1);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        callback.onResult(null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts every parameter into the query string, signs it, and sends a GET on an AsyncTask. A
     * null URL answers synchronously; other results reach the callback on the main thread.
     */
    private void doGetRequest(final URL _urlc, final LightRequestCallback callback, JSONObject params) {
        if (_urlc == null) {
            JSONObject result = new JSONObject();
            try {
                result.put("err_no", "-1");
                result.put("err_info", "url is null!");
                callback.onResult(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
                callback.onResult(null);
            }
            return;
        }
        // requestGet always supplies appVersion, udid and timestamp, so the '&' trim below finds
        // at least one separator.
        final JSONObject reqParams = params != null?params:new JSONObject();

        String url = _urlc.toString() + "?";

        new AsyncTask<Object, Void, TaskResult>() {
            @Override
            protected TaskResult doInBackground(Object... objects) {
                String url = (String) objects[0];
                LightRequestCallback callback = (LightRequestCallback) objects[1];
                JSONObject reqParam = (JSONObject) objects[2];
                TaskResult result = new TaskResult();
                // Offline is reported as err_no -1 with "network is not connected!" before any URL
                // is built.
                if (!NetworkManager.getInstance().isNetworkConnected()) {
                    return failResult(callback, "network is not connected!");
                }

                HttpURLConnection httpURLConnection = null;
                try {
                    if (reqParam != null) {
                        Iterator<String> iterator = reqParam.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = reqParam.optString(key);
                            // Values are form-encoded with URLEncoder, so a space becomes '+';
                            // keys are added as they are.
                            url = url + key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                        }
                    }
                    url = url.substring(0, url.lastIndexOf("&"));
                    // For GET, getSignatureJson leaves the body out of the signed text, so only
                    // the path and the sorted query are signed.
                    url = getSignatureUrl("GET", url, reqParam);
                    URLWrapper urlWrapper = new URLWrapper(url);

                    Map<String, String> requestPropertyMap = new HashMap<String, String>();
                    requestPropertyMap.put("Charset", "UTF-8");

                    // The connection is opened through URLWrapper with method GET, a 5000 value
                    // and a Charset header of UTF-8.
                    httpURLConnection = urlWrapper.openConnection("GET", 5000, null, requestPropertyMap,null, true, null, null,null);


                    httpURLConnection.connect();
                    // 200 and 201 are parsed as JSON; other codes come back as err_no set to the
                    // code.
                    if (httpURLConnection.getResponseCode() == 200 || httpURLConnection.getResponseCode() == 201) {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        BufferedReader reader;
                        reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                        StringBuffer buffer = new StringBuffer();
                        String liner = "";
                        while ((liner = reader.readLine()) != null) {
                            buffer.append(liner);
                        }
                        String tmp = buffer.toString();
                        try {
                            JSONObject jresult = new JSONObject(tmp);
                            result.result = jresult;
                            result.callback = callback;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = failResult(callback, "JSONException!");
                        }
                        inputStream.close();
                    } else {
                        JSONObject jresult = new JSONObject();
                        try {
                            jresult.put("err_no", httpURLConnection.getResponseCode());
                            jresult.put("err_info", httpURLConnection.getResponseMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        result.result = jresult;
                        result.callback = callback;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return failResult(callback, "IOException!");
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(TaskResult result) {
                super.onPostExecute(result);
                if (result != null && result.callback != null) {
                    result.callback.onResult(result.result);
                }
            }
        }.execute(url, callback, reqParams);
    }


    //密码16位，初始向量16位
    public static String decrypt(String ciphertext, String key) {
        // Decodes Base64 text without line wrapping and decrypts it with AES/CBC/PKCS5Padding. The
        // key's UTF-8 bytes must number 16, 24 or 32, and the 16 ASCII characters from setConfig
        // give an AES-128 key. Any failure, such as a wrong key, bad padding or invalid Base64,
        // returns null.
        String result = null;
        try {
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES in CBC mode needs an IV of exactly 16 bytes, and a constant one is used, so the
            // sender must encrypt with the same IV.
            IvParameterSpec iv = new IvParameterSpec("light-2018-light".getBytes("utf-8"));
            cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);
            byte[] result1 = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
            result = new String(result1, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the Base64 HMAC-SHA1 of the text, without line breaks, or an empty string when the
     * MAC cannot be set up.
     */
    private static String signSHA1(String plaintext, String key) {
        String type = "HmacSHA1";

        String hash = "";
        try {

            Mac sha1_HMAC = Mac.getInstance(type);
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), type);
            sha1_HMAC.init(secret_key);

            hash = android.util.Base64.encodeToString(sha1_HMAC.doFinal(plaintext.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Same shape as signSHA1 but with HMAC-SHA256; on failure it returns an empty string.
     */
    private String sign(String plaintext, String key) {
        String hash = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            hash = Base64.encodeToString(sha256_HMAC.doFinal(plaintext.getBytes("utf-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Carries a response and its callback from doInBackground to onPostExecute; a null callback
     * means nothing is delivered.
     */
    private class TaskResult {
        public JSONObject result;
        public LightRequestCallback callback;
    }

    /** A failed request's answer for its callback: err_no -1 and err_info. */
    private TaskResult failResult(LightRequestCallback callback, String info) {
        // err_no is an int here, while the synchronous null-URL paths store the string "-1".
        TaskResult result = new TaskResult();
        result.result = new JSONObject();
        result.callback = callback;
        try {
            result.result.put("err_no", -1);
            result.result.put("err_info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Looks up versionName only while the cache is empty; a null versionName leaves the cache
     * empty, so the lookup repeats on the next call.
     */
    private String getAppVersionNumber() {
        if (TextUtils.isEmpty(APP_VERSION)) {
            PackageManager packageManager = HybridCore.getInstance().getContext().getPackageManager();
            PackageInfo packInfo = null;
            try {
                packInfo = packageManager.getPackageInfo(HybridCore.getInstance().getContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            APP_VERSION = packInfo.versionName;
        }
        return APP_VERSION;
    }


    /**
     * Builds the signed text METHOD&encoded path, then &body for POST, then &encoded canonical
     * query, and signs it with HMAC-SHA1 using the secret followed by "&". For example, a POST to
     * /v2/api/token with body B and query Q signs "POST&%2Fv2%2Fapi%2Ftoken&B&" plus encoded Q.
     */
    public static String getSignatureJson(String httpMethod, String target, String JSONbody, String CanonicalizedQueryString, String accessKeySecret) {
        if (httpMethod == null)
            httpMethod = "POST";

        StringBuffer strBuff = new StringBuffer();
        strBuff.append(httpMethod.toUpperCase()).append("&");
        strBuff.append(percentEncode(target));


        // The check is case-sensitive while the prefix above is upper-cased, so a method of "post"
        // signs as POST but leaves the body out.
        if (httpMethod.equals("POST") && JSONbody != null)
            strBuff.append("&").append(JSONbody);
        strBuff.append("&").append(percentEncode(CanonicalizedQueryString));

        String result = signSHA1(strBuff.toString(), accessKeySecret + "&");

        return result;
    }

    /**
     * Form-encodes with URLEncoder, so '/' becomes %2F and a space becomes '+'; null or empty
     * input comes back unchanged, and so does the text if the encoding is not supported.
     */
    private static String percentEncode(String src) {
        if (!TextUtils.isEmpty(src)) {
            try {
                src = URLEncoder.encode(src, "UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
        }
        return src;
    }
}
