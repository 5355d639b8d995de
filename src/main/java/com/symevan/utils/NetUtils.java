/*
 * Static helpers for network access through the Apache HttpClient API: a connectivity check, a
 * file upload by POST, and GET requests built from scheme, host, port, path and parameters,
 * returning the trimmed body as a string or a map. Every getString overload leads to the List
 * version, which relaxes the StrictMode thread policy, builds fresh parameters and a client
 * registered only for the requested scheme, and runs the request with a BasicResponseHandler.
 * getMap then splits that body on "&" and "=" into key-value pairs.
 */
package com.symevan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;


import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class NetUtils {
	private static final String TAG = "NetUtils";

	public static final String SCHEME_HTTP = "http";//协议
	public static final String SCHEME_HTTPS = "https";

	/** Time out when connection */
	private static final int TIMEOUT_CONNECTION = 60 * 1000;

	/** Time out when reading socket */
	private static final int TIMEOUT_SOCKET = 60 * 1000;

	/** Default buffer size */		
	private static final int BUFFER_SIZE = 8 * 1024;

	//需要权限：android.permission.ACCESS_NETWORK_STATE
	public static boolean isNetworkAvailable(Context context) {
		// Returns false when there is no ConnectivityManager or no active network; otherwise it
		// reports whether the active network is available.
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
			return connectivityManager.getActiveNetworkInfo().isAvailable();
		}
		return false;
	}
	
	public static boolean postFile(String url, File file) throws IOException {
		// A new client for each call; only status 200 gives true, any other status gives false,
		// and I/O failures propagate as IOException.
		HttpClient httpClient  = new DefaultHttpClient();
		HttpPost uploadFile = new HttpPost(url);
		FileEntity postEntity= new FileEntity(file,
				"binary/octet-stream");
		uploadFile.setEntity(postEntity); 
		HttpResponse response = httpClient.execute(uploadFile);
		if(response!=null && response.getStatusLine().getStatusCode()==200)
			return true;
		else
			return false;  
	}

	public static Map getMap(String scheme,String host,int port,String http_path,Map inParams)
			throws IOException, URISyntaxException {
		// Example: the body "a=1&b&c=2=3" yields {a=1, b=null}, and "c=2=3" splits into three
		// parts and is skipped; a null or empty body returns null, not an empty map.
		String webContent = getString(scheme,host,port,http_path,inParams);
		if(webContent!=null && !"".equals(webContent)){
			String str[] = webContent.trim().split("&");
			Map retParams = new HashMap();
			for(String s:str){
				String rst[] = s.split("=");
				if(rst!=null && rst.length==2){
					retParams.put(rst[0], rst[1]);
				}else if(rst!=null && rst.length==1){
					retParams.put(rst[0], null);
				}
			}
			return retParams;
		}else{
			return null;
		}
	}

	public static String getString(String scheme,String host,int port,String path)
			throws IOException, URISyntaxException {
		// The cast selects the List overload, so the request carries no query string.
		return getString(scheme,host,port,path,(List) null);
	}

	public static String getString(String scheme,String host,int port,String http_path,Map params)
			throws IOException, URISyntaxException {
		// Map entries become name-value pairs, and entries with a null or empty value are dropped.
		List p = toPairs(params);
		return getString(scheme,host,port,http_path,p);
	}

	public static String getString(String scheme,String host,int port,String http_path,List params)
			throws IOException, URISyntaxException {
		// The LAX policy lets the request run on the calling thread, the main thread included.
		initThreadPolicy();
		final HttpParams httpParams =createHttpParams();
		final DefaultHttpClient client = createHttpClient(scheme,httpParams,port);
		final HttpGet httpGet = new HttpGet(createURI(scheme,host,port,http_path,params));
		ResponseHandler<String> handler = new BasicResponseHandler();
		String result = client.execute(httpGet, handler);
		// BasicResponseHandler throws for statuses of 300 and above, so only bodies of successful
		// responses reach here.
		if(result==null){
			return null;
		}else if("".equals(result)){
			return "";
		}else{
			return result.trim();
		}
	}

	private  static void initThreadPolicy(){
		int currentapiVersion = DeviceUtils.getSDKVersion();        
		// StrictMode exists from API level 9, so it is reached by reflection and skipped below
		// that level; any reflection failure is ignored.
		if (currentapiVersion >= 9) {            
			try {                
				Class<?> strictMode = Class.forName("android.os.StrictMode");
				Class<?> ThreadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy");                
				Object threadPolicy = ThreadPolicy.getField("LAX").get(ThreadPolicy);                
				Method method = strictMode.getMethod("setThreadPolicy", ThreadPolicy);                
				method.invoke(strictMode, threadPolicy);            
			} catch (Exception ex) {                
			}       
		} 
	}
	
	 private static List toPairs(Map nameValues){
		// Returns null, not an empty list, for a null or empty map; createURI treats both cases
		// alike.
		if (nameValues != null && !nameValues.isEmpty())
		{

			final List pairs = new ArrayList();
			final Set<String> keys = (Set<String>) nameValues.keySet();
			for (String key : keys){
				String value = (String) nameValues.get(key);
				if(value!=null && !"".equals(value))
					pairs.add(new BasicNameValuePair(key, (String) nameValues.get(key)));
			}
			return pairs;

		}else {
			return null;
		}
	}


	private static URI createURI(String scheme, String host,
			int port, String path, List params) throws URISyntaxException {
		// Parameters are URL-encoded as UTF-8 into the query; with none, the URI has no query
		// part.
		if (params != null && !params.isEmpty()){
			return URIUtils.createURI(scheme, host, port, path,
					URLEncodedUtils.format(params, HTTP.UTF_8), null);
		}else{
			return URIUtils.createURI(scheme, host, port, path, null, null);
		}
	}

	private static HttpParams createHttpParams() {
		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(httpParams,true);
		HttpProtocolParams.setUserAgent(httpParams,"MeneameAndroid/0.1.6");
		// Allows up to 20 connections per route and 100 in all, with 60 second connect and read
		// timeouts and an 8 KB socket buffer.
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(20));
		ConnManagerParams.setMaxTotalConnections(httpParams, 100);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams,TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams,TIMEOUT_SOCKET);
		HttpConnectionParams.setSocketBufferSize(httpParams,BUFFER_SIZE);
		return httpParams;
	}

	private static DefaultHttpClient createHttpClient(String scheme,
			HttpParams params, int port) {
		final SchemeRegistry registry = new SchemeRegistry();
		SocketFactory sslSocketFactory = null;
		// Only the requested scheme is registered, bound to the given port; if the SSL factory
		// cannot be created, the error is logged and the registry is left empty.
		if (SCHEME_HTTPS.equalsIgnoreCase(scheme)){
			try {
				sslSocketFactory = SSLSocketFactory.getSocketFactory();
				registry.register(new Scheme(SCHEME_HTTPS,sslSocketFactory, port));	
			}catch (Exception ex) {
				Log.e(TAG, "Create SSLSocketFactory: " + ex.getMessage());

			}
		} else {
			// Any scheme other than https, in any letter case, is registered as plain http.
			sslSocketFactory = PlainSocketFactory.getSocketFactory();
			registry.register(new Scheme(SCHEME_HTTP, sslSocketFactory,port));
		}   
		// Each call builds its own connection manager and client, so nothing is shared between
		// requests.
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(manager, params);
	}

}
