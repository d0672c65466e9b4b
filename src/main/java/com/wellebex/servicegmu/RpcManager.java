/*
 * Sends HTTP requests to the app's RPC gateway through one shared OkHttpClient. initClient loads
 * the gateway URL and secret into static fields, builds a client with an added interceptor, its
 * own hostname verifier and SSL socket factory, and stores it as the process-wide instance. The
 * static builder factories start requests that end in execute, which enqueues the OkHttp call,
 * retries after a socket timeout and hands results to the Callback on the platform callback
 * executor. The static post turns a two-segment path into a full gateway URL, signs it with
 * getSignatureUrl using AppSecret, and sends the body as JSON or form fields. initConfig and post
 * both overwrite the static configuration fields, so the last call wins.
 */
package com.wellebex.servicegmu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.Interface.IRpcMananger;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.servicegmu.rpc.builder.GetBuilder;
import com.wellebex.servicegmu.rpc.builder.HeadBuilder;
import com.wellebex.servicegmu.rpc.builder.OtherRequestBuilder;
import com.wellebex.servicegmu.rpc.builder.PostFileBuilder;
import com.wellebex.servicegmu.rpc.builder.PostFormBuilder;
import com.wellebex.servicegmu.rpc.builder.PostStringBuilder;
import com.wellebex.servicegmu.rpc.callback.Callback;
import com.wellebex.servicegmu.rpc.dns.DnsManager;
import com.wellebex.servicegmu.rpc.https.HttpsHostnameVerifier;
import com.wellebex.servicegmu.rpc.https.HttpsUtils;
import com.wellebex.servicegmu.rpc.intercepter.RetryAndChangeIpIntercepter;
import com.wellebex.servicegmu.rpc.net.networktype.NetworkManager;
import com.wellebex.servicegmu.rpc.net.networktype.NetworkStateReceiver;
import com.wellebex.servicegmu.rpc.request.RequestCall;
import com.wellebex.servicegmu.rpc.utils.Platform;
import com.wellebex.servicegmu.rpc.utils.Tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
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
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

public class RpcManager implements IRpcMananger {


	private static final String LOG_TAG = "RpcSDK";
	/**
	 * Volatile so the double-checked locking in getInstance never sees a half-built instance from
	 * another thread.
	 */
	private static volatile RpcManager mInstance;

	/**
	 * Set by initConfig and post; LightIpBaseUrl is always LightBaseUrl with API_HTTP_DNS
	 * appended, and LightBaseHost is the host without any port.
	 */
	public static String LightBaseUrl = "";
	public static String LightBaseHost = "";
	public static String LightIpBaseUrl = "";

	/**
	 * When empty, initConfig and post fill it with the package name; post puts it as the first
	 * path segment of every gateway URL.
	 */
	public static String AppId = "";
	public static String AppSecret = "";

	//公用参数
	public static String AppKey = "";

	public final static long DEFAULT_MILLISECONDS = 5000;
	private static final String API_HTTP_DNS = "/gs/mgw.htm";
	private OkHttpClient mOkHttpClient;
	private Platform mPlatform;

	public static class METHOD {
		public static final String PUT = "PUT";
		public static final String DELETE = "DELETE";
		public static final String HEAD = "HEAD";
		public static final String PATCH = "PATCH";
	}

	/**
	 * A null client is replaced by a default OkHttpClient, so getOkHttpClient never returns null.
	 */
	public RpcManager(OkHttpClient okHttpClient) {
		if (okHttpClient == null) {
			mOkHttpClient = new OkHttpClient();
		} else {
			mOkHttpClient = okHttpClient;
		}
		mPlatform = Platform.get();
	}

	/**
	 * Each call builds a new client, replaces the singleton and registers the network receiver
	 * again, so it is meant to run once at startup.
	 */
	public static RpcManager initClient(Context context) {
		initConfig(context);

		HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(null, null, null);
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.retryOnConnectionFailure(true)
				.addInterceptor(new RetryAndChangeIpIntercepter())
				.hostnameVerifier(new HttpsHostnameVerifier())
				.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
				.build();
		mInstance = new RpcManager(okHttpClient);

		// 启动RPC网络管理器
		NetworkManager.CreateInstance(context);
		// 注册广播
		NetworkStateReceiver.register(context);

		return mInstance;
	}


	/**
	 * Only non-empty values from LightRequestHelper overwrite the static fields; empty ones leave
	 * the previous values in place.
	 */
	public static void initConfig(Context context){
		AppId = TextUtils.isEmpty(AppId) ? context.getPackageName() : AppId;

		String rpcServer = LightRequestHelper.SERVER_RPC_GW;
		String rpcAppSecret = LightRequestHelper.SERVER_RPC_APP_SECRET;
		if (!TextUtils.isEmpty(rpcServer)) {
			LightBaseUrl = rpcServer;
			LightIpBaseUrl = rpcServer + API_HTTP_DNS;

			String tempHost = Tools.getHostName(LightBaseUrl);

			// Keeps only the part before the first colon, so a host of "host:8443" is stored as
			// "host".
			if (tempHost != null && tempHost.contains(":")) {
				tempHost = tempHost.substring(0, tempHost.indexOf(":"));
			}

			LightBaseHost = tempHost;
		}
		if (!TextUtils.isEmpty(rpcAppSecret)) {
			AppSecret = rpcAppSecret;
		}

		//preload server domains
		DnsManager.getInstance().preLoadDomains();
	}


	/**
	 * 提供给被释放后的单例，重新实例化
	 */
	public static RpcManager getInstance() {
		// Returns null when no instance exists and HybridCore has no context, so callers must
		// check the result.
		if (mInstance == null) {
			synchronized (RpcManager.class){
				if (mInstance == null){
					Log.e(LOG_TAG, "RpcManager not have instance, perhaps you have not initClient in application !");
					if (HybridCore.getInstance() == null || HybridCore.getInstance().getContext() == null){
						Log.e(LOG_TAG, "Error: HybridCore is null, perhaps it be released because GC!");
						return null;
					}else{
						Log.e(LOG_TAG, "RpcManager try to initClient ...");
						mInstance = initClient(HybridCore.getInstance().getContext());
					}
				}
			}
		}
		return mInstance;
	}

	public Executor getDelivery() {
		return mPlatform.defaultCallbackExecutor();
	}

	public OkHttpClient getOkHttpClient() {
		return mOkHttpClient;
	}


	public static GetBuilder get() {
		return new GetBuilder();
	}

	public static PostStringBuilder postString() {
		return new PostStringBuilder();
	}

	public static PostFileBuilder postFile() {
		return new PostFileBuilder();
	}

	public static PostFormBuilder post() {
		return new PostFormBuilder();
	}

	public static OtherRequestBuilder put() {
		return new OtherRequestBuilder(METHOD.PUT);
	}

	public static HeadBuilder head() {
		return new HeadBuilder();
	}

	public static OtherRequestBuilder delete() {
		return new OtherRequestBuilder(METHOD.DELETE);
	}

	public static OtherRequestBuilder patch() {
		return new OtherRequestBuilder(METHOD.PATCH);
	}

	/**
	 * A null callback becomes Callback.CALLBACK_DEFAULT, so the send methods below always get a
	 * non-null callback from here.
	 */
	public void execute(final RequestCall requestCall, Callback callback) {
		if (callback == null)
			callback = Callback.CALLBACK_DEFAULT;
		final Callback finalCallback = callback;
		final int id = requestCall.getOkHttpRequest().getId();

		requestCall.getCall().enqueue(new okhttp3.Callback() {
			// Both fields live on this one callback object, which is enqueued again for every
			// retry, so the count is shared by all attempts of this request.
			boolean startRetry = false;
			int tryCount=0;
			@Override
			public void onFailure(Call call, final IOException e) {
				// Only a socket timeout switches retrying on, but once it is on, any later failure
				// of the same request is retried as well.
				if(e instanceof SocketTimeoutException) {
					Log.i(LOG_TAG,"requestCall SocketTimeout, url:" + call.request().url().toString());
					startRetry = true;
				}

				// With tryCount stopping at 4, a request is sent at most five times before the
				// error is reported.
				if(startRetry && tryCount<4){
					tryCount++;
					Log.i(LOG_TAG,"requestCall start reCall , times:" + tryCount  + " , url:" + call.request().url().toString());
					// The original call has already run, so a clone is enqueued; OkHttp refuses to
					// run a call twice.
					requestCall.getCall().clone().enqueue(this);
				}else{
					startRetry = false;
					tryCount = 0;
					sendFailResultCallback(call, e, finalCallback, id);
				}
			}

			@Override
			public void onResponse(Call call, final Response response) {
				startRetry = false;
				tryCount=0;
				try {
					if (call.isCanceled()) {
						sendFailResultCallback(call, new IOException("canceled!"), finalCallback, id);
						return;
					}

					// A response that fails validation is reported as an IOException built from
					// the status, for example "404:message:Not Found".
					if (!finalCallback.validateReponse(response, id)) {
						sendFailResultCallback(call, new IOException(response.code() + ":message:" + response.message()), finalCallback, id);
						return;
					}

					Object o = finalCallback.parseNetworkResponse(response, id);
					sendSuccessResultCallback(o, finalCallback, id);
				} catch (Exception e) {
					sendFailResultCallback(call, e, finalCallback, id);
					return;
				} finally {
					// Runs on every path, including cancel, failed validation and parse errors, so
					// the response body is always released.
					if (response.body() != null) {
						response.body().close();
					}
				}

			}
		});
	}


	/**
	 * onError and then onAfter run on the platform executor rather than the OkHttp thread; a null
	 * callback is silently skipped.
	 */
	public void sendFailResultCallback(final Call call, final Exception e, final Callback callback, final int id) {
		if (callback == null)
			return;

		mPlatform.execute(new Runnable() {
			@Override
			public void run() {
				callback.onError(call, e, id);
				callback.onAfter(id);
			}
		});
	}

	public void sendSuccessResultCallback(final Object object, final Callback callback, final int id) {
		if (callback == null) return;
		mPlatform.execute(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(object, id);
				callback.onAfter(id);
			}
		});
	}

	/**
	 * Cancels both waiting and running calls whose request tag equals tag; tag must not be null.
	 */
	public void cancelTag(Object tag) {
		for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
		for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
			if (tag.equals(call.request().tag())) {
				call.cancel();
			}
		}
	}


	/**
	 * Reloads the static gateway fields from the HybridCore context; the existing OkHttpClient is
	 * kept.
	 */
	@Override
	public void resetConfig() {
		initConfig(HybridCore.getInstance().getContext());
	}

	/**
	 * url must be two segments such as "user/login", which becomes base/AppId/user/v/login; with
	 * the 3000 passed below as timeout for connect, read and write.
	 */
	public static void post(String url, String dataType, final JSONObject data, final Callback callback) throws Exception {

		if (TextUtils.isEmpty(url)) {
			throw new IOException(new Throwable("URL is empty!"));
		}

		if(TextUtils.isEmpty(AppId)){
			AppId = GmuManager.getInstance().getContext().getPackageName();
		}

		// A leading slash gives an empty first element, so "/user/login" splits into three parts
		// and is rejected.
		String[] pathArray = url.split("/");
		if(pathArray.length!=2){
			throw new IOException(new Throwable("URL is invalid !"));
		}

		if(TextUtils.isEmpty(dataType))
			dataType = "json";


		// Falls back to the value stored in shared preferences when LightRequestHelper has none.
		String mgwServer = LightRequestHelper.SERVER_RPC_GW;
		if (TextUtils.isEmpty(mgwServer))
			mgwServer = SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_server");

		if (!TextUtils.isEmpty(mgwServer)) {
			LightBaseUrl = mgwServer;
			LightIpBaseUrl = mgwServer + API_HTTP_DNS;
		}
		String mgwAppSecret = LightRequestHelper.SERVER_RPC_APP_SECRET;
		if (TextUtils.isEmpty(mgwAppSecret))
			mgwAppSecret = SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_appsecret");
		if (!TextUtils.isEmpty(mgwAppSecret))
			AppSecret = mgwAppSecret;

		String fullUrl = (LightBaseUrl.startsWith("https") || LightBaseUrl.startsWith("http")) ? LightBaseUrl +"/"+ AppId +"/"+ pathArray[0] +"/v/" + pathArray[1] : "https://" + LightBaseUrl +"/"+ AppId +"/"+ pathArray[0] +"/v/" + pathArray[1];
		URL rpcUrl = new URL(fullUrl);
		// getSignatureUrl returns null if signing fails, and that null is passed on as the request
		// URL.
		fullUrl = getSignatureUrl("POST", rpcUrl.toString(), data);

		if(dataType.equals("json")){
			Map<String, String> headers = new HashMap<>();
			String content = "";
			if (data != null) {
				content = data.toString();
			}
			RpcManager.httpPost(fullUrl, headers, content, 3000, callback);
		}else if(dataType.equals("form")){
			Map<String, String> headers = new HashMap<>();
			Map<String, String> params = new HashMap<>();
			if(data!=null){
				// Every value is read with getString, so nested objects and numbers are sent as
				// their string form.
				Iterator it = data.keys();
				while(it.hasNext()) {
					String key = it.next().toString();
					String value = data.getString(key);
					params.put(key,value);
				}
			}
			RpcManager.httpPostForm(fullUrl,headers,params,3000,callback);
		}

	}


	/**
	 * The same timeOut value is applied to the connect, read and write timeouts.
	 */
	public static void httpPost(String url, Map<String, String> headers, String content, final int timeOut, Callback callback) {

		RpcManager.postString().url(url)
				.headers(headers)
				.mediaType(MediaType.parse("application/json; charset=utf-8"))
				.content(content)
				.build()
				.connTimeOut(timeOut)
				.readTimeOut(timeOut)
				.writeTimeOut(timeOut)
				.execute(callback);
	}

	public static void httpPostForm(String url, Map<String, String> headers, Map<String, String> params, final int timeOut, Callback callback) {

		RpcManager.post().url(url)
				.headers(headers)
				.params(params)
				.build()
				.connTimeOut(timeOut)
				.readTimeOut(timeOut)
				.writeTimeOut(timeOut)
				.execute(callback);
	}


	/**
	 * Adds nonce, version, timestamp and app_key to the query, sorts all parameters, signs method,
	 * path, body and sorted query with AppSecret, and appends the encoded Signature.
	 */
	public static String getSignatureUrl(String method, String url, JSONObject jsonBody) {
		try {
			// The nonce is a value from 0 to 9999999, sent as its decimal string.
			Random rand = new SecureRandom();
			int random = rand.nextInt(10000000);
			String SignatureNonce = random + "";
			String SignatureVersion = "1.1";// 版本号
			String TimeStamp = "";
			// A "timestamp" field in the body is reused so the query and the body carry the same
			// value.
			if(jsonBody!=null && jsonBody.has("timestamp")){
				TimeStamp = jsonBody.optString("timestamp");
			}else{
				TimeStamp = BaseTool.getTimeStamp();
			}
			String request = "";
			if (url.contains("?")) {
				request = url + "&SignatureNonce=" + SignatureNonce
						+ "&SignatureVersion=" + SignatureVersion + "&TimeStamp=" + TimeStamp + "&app_key="
						+ AppConfig.getAppId();
			} else {
				request = url + "?SignatureNonce=" + SignatureNonce
						+ "&SignatureVersion=" + SignatureVersion + "&TimeStamp=" + TimeStamp + "&app_key="
						+ AppConfig.getAppId();
			}

			// The base without any query is kept here; the signed query is added back after
			// signing.
			url = request.substring(0, request.indexOf("?"));
			URL rpcUrl = new URL(request);
			String[] query = rpcUrl.getQuery().split("&");
			if (query != null && query.length > 0) {
				// CollectionsSort writes the sorted values back into query, so the return value is
				// not needed; sorting is by String order, so "SignatureNonce", "SignatureVersion",
				// "TimeStamp" come before "app_key" because upper case sorts first.
				CollectionsSort(query);// 升序排序
			}
			String canonicalizedQueryString = "";
			if (query != null) {

				for (String s : query) {
					if (canonicalizedQueryString.equals("")) {
						canonicalizedQueryString = s;
					} else {
						canonicalizedQueryString += "&" + s;
					}
				}
			}
			String path = rpcUrl.getPath();
			// Any exception in signing makes this method return null instead of a URL. A null
			// jsonBody signs the empty body that post sends for it.
			String body = jsonBody == null ? "" : jsonBody.toString();

			String Signature = Tools.getSignatureJson(method, path, body, canonicalizedQueryString, AppSecret);
			// Only the signature is percent-encoded; the other parameters go out exactly as they
			// were signed.
			String queryStringWithSignature = canonicalizedQueryString + "&Signature=" + percentEncode(Signature);

			// 如果有其他参数拼接好rpc的url
			if (!TextUtils.isEmpty(queryStringWithSignature)) {
				// 格式：url?key1=value1&key2=value2&key3=value3&......
				url = url + "?" + queryStringWithSignature;
			}
		} catch (Exception e) {
			if (e != null) {
				LogUtils.e("LightRequestHelper", e.getMessage());
			}
			url = null;
		}
		return url;
	}

	public static String[] CollectionsSort(String[] values) {
		List<String> stringList = new ArrayList<String>(values.length);
		for (int i = 0; i < values.length; i++) {
			stringList.add(values[i]);
		}
		Collections.sort(stringList);
		// The list has the same length as values, so toArray fills the given array and the
		// caller's array ends up sorted.
		return stringList.toArray(values);
	}

	/**
	 * Null or empty input is returned unchanged.
	 */
	private static String percentEncode(String value) {
		if (TextUtils.isEmpty(value)) {
			return value;
		}
		try {
			// UTF-8 is a charset every Java platform must support, so the catch block is not
			// expected to run.
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return value;
	}

}
