/*
 * Builds Apache HTTP requests for baseURL plus a REST method name and stamps them with JSON,
 * client-identification, optional location and Basic authorization headers. POST, PUT and
 * asynchronous GET calls run on a one-shot AsyncTask. Every such task uses the one static cookie
 * store, so session cookies carry across requests and instances. The outcome is wrapped in a
 * WebServiceResponse and handed to the processor on the main thread, split by status code. The
 * synchronous GET instead blocks the caller and uses a fresh client without the shared cookies.
 */
package com.alrotec.api;

import android.os.AsyncTask;
import android.util.Log;

import com.alrotec.AppContext;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WebServiceController {

	private final String baseURL;
	
	/**
	 * Static, so cookies set by any response are sent by every later asynchronous request from any
	 * controller or subclass until clearCookies is called.
	 */
	private static CookieStore cookieStore = new BasicCookieStore();
	public static void clearCookies() {
		cookieStore.clear();
	}

	public WebServiceController(String baseURL) {
		super();
		this.baseURL = baseURL;
	}
	
	/**
	 * The call it makes is virtual, so a subclass override such as the VIO one also applies to GET
	 * requests, always with admin false.
	 */
	private void addRequestHeaderInfo(HttpRequestBase request) {
		addRequestHeaderInfo(request, false);
	}
	
	/**
	 * Admin credentials take precedence over user credentials, and with neither no Authorization
	 * header is added. For example, user "a" with password "b" gives "a:b", which encodes to
	 * "Basic YTpi". trim drops any trailing newline the encoder appends.
	 */
	protected void addRequestHeaderInfo(HttpRequestBase request, boolean admin) {
		
		request.addHeader("accept", "application/json");
		request.addHeader("Content-Type", "application/json");
		request.addHeader("X-alrotec-Client", "AlroTec");
		request.addHeader("x-alrotec-Client-Id", AppContext.getSkinId());
		request.addHeader("X-alrotec-Client-Version", AppContext.getVersionNumber());
		request.addHeader("X-alrotec-Client-Device-Id", AppContext.getDeviceId());
		// Location headers are sent only once a location is known; appending "" turns the double
		// coordinates into strings.
		if ( AppContext.location != null )
		{
			request.addHeader("X-alrotec-Client-Latitude", AppContext.location.getLatitude() + "");
			request.addHeader("X-alrotec-Client-Longitude", AppContext.location.getLongitude() + "");
		}
		request.addHeader("X-alrotec-Client-Rewardr-Flag", "N");
		request.addHeader("X-alrotec-Client-Device", "android");
		
		try {
			if ( admin )
			{
				String credentials = AppContext.admin_username + ":" + AppContext.admin_password;
				request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("ASCII"), Base64.NO_CLOSE).trim());				
			} else if ( AppContext.hasUsernameAndPassword() )
			{
				String credentials = AppContext.username + ":" + AppContext.userPassword;
				request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("ASCII"), Base64.NO_CLOSE).trim());				
			}

		} catch (UnsupportedEncodingException e) {
			// If ASCII encoding fails, the Authorization header is simply left off and the request
			// still goes out.
			e.printStackTrace();
		}
		
	}

	/**
	 * The JSON overloads serialise the object into a UTF-8 StringEntity and delegate to the
	 * HttpEntity overloads.
	 */
	public void postWithRESTMethod(String restMethod, JSONObject object, boolean admin, WebServiceResponseProcessor responseProcessor)
	{
		postWithRESTMethod( restMethod, stringEntity(object), admin, responseProcessor);
	}	
	
	public void postWithRESTMethod(String restMethod, HttpEntity entity, boolean admin, WebServiceResponseProcessor responseProcessor)
	{
		// The URL is built, then headers, then the body, then the task starts. execute returns at
		// once, and the result arrives later through the processor.
		HttpPost postRequest = new HttpPost(urlForRestMethod(restMethod));
		addRequestHeaderInfo(postRequest, admin);
		postRequest.setEntity(entity);
		new ExecuteRESTMethodTask(postRequest, responseProcessor).execute();
	}
	
	public void putWithRESTMethod(String restMethod, JSONObject jsonObject, boolean admin, WebServiceResponseProcessor responseProcessor)
	{
		putWithRESTMethod( restMethod, stringEntity(jsonObject), admin, responseProcessor);
	}
	
	public void putWithRESTMethod(String restMethod, HttpEntity entity, boolean admin, WebServiceResponseProcessor responseProcessor)
	{
		HttpPut request = new HttpPut(urlForRestMethod(restMethod));
		addRequestHeaderInfo(request, admin);
		request.setEntity(entity);
		new ExecuteRESTMethodTask(request, responseProcessor).execute();
	}

	
	/**
	 * The two parts are concatenated with no separator, so base "x/" and method "y" give "x/y"
	 * while base "x" gives "xy".
	 */
	private String urlForRestMethod(String restMethod) {
		String urlString = baseURL + restMethod;
		Log.w("Generating URL" , urlString);
		return urlString;
	}
	
	public void getWithRESTMethod(String restMethod, WebServiceResponseProcessor responseProcessor) {
		Log.w("Alrotec - Web" , "Getting " + restMethod);
		HttpGet get_request = new HttpGet(urlForRestMethod(restMethod));
		addRequestHeaderInfo(get_request);
		new ExecuteRESTMethodTask(get_request, responseProcessor).execute();
	}
	
	/**
	 * Blocks the calling thread, and IOException propagates to the caller. This client is not
	 * bound to the shared cookie store, and the caller owns the returned response and its entity.
	 */
	public HttpResponse getSynchronousWithRESTMethod(String restMethod) throws IOException {
		HttpGet get_request = new HttpGet(urlForRestMethod(restMethod));
		addRequestHeaderInfo(get_request);
		return new DefaultHttpClient().execute(get_request);
	}
	
	private static StringEntity stringEntity(JSONObject jsonObject) {
		String string = jsonObject.toString();
		Log.w("JSON POST" , string);
		return stringEntity(string);
	}
	
	/**
	 * Returns null when the UTF-8 charset is rejected, rather than throwing.
	 */
	public static StringEntity stringEntity(String string) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(string, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	
	class ExecuteRESTMethodTask extends AsyncTask<Void, Void, WebServiceResponse>
	{
		private final HttpRequestBase request;
		private final WebServiceResponseProcessor responseProcessor;
		
		public ExecuteRESTMethodTask( HttpRequestBase method, WebServiceResponseProcessor responseProcessor ) {
			super();
			this.request = method;
			this.responseProcessor = responseProcessor;
		}

		@Override
		protected WebServiceResponse doInBackground(Void... params) {
			// A new client per request, but bound to the shared cookie store so the session
			// persists.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(cookieStore);
			
			try {
				return new WebServiceResponse(httpclient.execute(request));
				
			} catch (Exception e) {
				// Any exception aborts the connection and becomes a response whose body is the
				// exception message ("" when it has none) and whose status stays 0.
				request.abort();
				Log.w("WebServiceController", "Error while performing REST method " + request.getURI() + " " + e.toString());
				return new WebServiceResponse(e.getMessage());
			}
		}
		
		/**
		 * A null response, status 0 (the request failed; the body is the exception's message),
		 * 1xx, 4xx and 5xx go to processFailedResponse. 200 to 399 go to processResults, so 404,
		 * 451 and 500 all fail.
		 */
		@Override protected void onPostExecute(WebServiceResponse response) {
			// With no processor the result is dropped silently.
			if (responseProcessor != null){
			    if ( response == null ){
                    responseProcessor.processFailedResponse(response);
                }
				else if(response.status_code < 200 || response.status_code >= 400) {
					Log.w("WebServiceController", "Unauthorized request");
					responseProcessor.processFailedResponse(response);
				} else
				{
					responseProcessor.processResults(response);
				}
			}
		}
	}
	
}
