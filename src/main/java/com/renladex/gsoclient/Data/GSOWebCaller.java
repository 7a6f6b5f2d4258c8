/*
 * Runs server calls one intent at a time on a background worker: createIntent packs a URI, and
 * onHandleIntent clones the shared result data, parses the URI into a call, attaches the stored
 * login and runs doInBackground. doInBackground calls DoWebCall, which does one GET on a fresh
 * client with preemptive Basic auth and gzip, and returns the body or throws; doInBackground turns
 * that outcome into an error code. Results reach the processing object through two runnables
 * posted to a Handler. Each runnable carries its own call and data because the fields _data and
 * _call are overwritten by every intent.
 */
package com.renladex.gsoclient.Data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class GSOWebCaller extends GSOIntentService {
	private static final String tag = "GSOWebCaller";
	private static final String bundleUri = "Uri";
	/**
	 * Both timeouts are in milliseconds, so a connect or a silent read gives up after 20 seconds
	 * and ends as NET_TIMEOUT.
	 */
	private static final int timeoutConnection = 20000;
	private static final int timeoutSocket = 20000;
	/**
	 * DoWebCall prepends a fixed prefix, so with this value the User-Agent header reads "GSO
	 * Client GSO Client series 5".
	 */
	public static String _clientAgent = "GSO Client series 5";
	
	private GSOUnsafeServerDataCollection _data;
	private GSODataCall _call;
	/**
	 * Created with the service object, so posted runnables run on the looper of the thread that
	 * built it, not on the worker.
	 */
	private Handler _handler = new Handler();
	
	/**
	 * DoWebCall throws this for an empty 200 body, a 200 without an entity, or a 301, and
	 * doInBackground maps it to CAPTIVEPORTAL.
	 */
	private class CaptivePortalException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public GSOWebCaller() {
		super(tag);
	}
	
	/**
	 * Builds the intent that queues a web call for the given URI.
	 */
	public static Intent createIntent(Context ctx, boolean unique, int group, int clearsGroup, Uri uri) {
		Intent intent = new Intent(ctx, GSOWebCaller.class);

		// Stored under bundleUri, while onHandleIntent reads the literal "Uri", so the two keys
		// must stay equal.
		intent.putExtra(bundleUri, uri.toString());
		
		intent.putExtra("unique", unique);
		intent.putExtra("group", group);
		intent.putExtra("clearsGroup", clearsGroup);
	
		return intent;
	}
	
	// Runnable object to complete the web call in the main thread. Each one keeps the call and data
	// it was made with, as the worker may take the next intent before the main thread runs it.
	private Runnable webCallComplete(final GSODataCall call, final GSOUnsafeServerDataCollection data) {
		return new Runnable() {
			@Override
			public void run() {
				// The safe clone is made when the runnable runs, and only that clone is handed
				// over.
				GSODataProvider.getGSOWebCallProcessing().webCallComplete(call, data.safeClone());
			}
		};
	}
	
	private Runnable onPostExecute(final GSODataCall call, final GSOUnsafeServerDataCollection data) {
		return new Runnable() {
			@Override
			public void run() {
				// Reads data.error when it runs, which is after the completion runnable posted
				// ahead of it.
				GSODataProvider.getGSOWebCallProcessing().onPostExecute(call, data.error);
			}
		};
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle data = intent.getExtras();
		
		// The worker populates an unsafe clone rather than the shared collection itself; a null
		// clone falls back to an empty collection.
		_data = GSODataProvider.getGSOWebCallProcessing().data().unsafeClone();
		
		if (_data == null)
			_data = new GSOUnsafeServerDataCollection();
		
		try {
			_call = GSODataCall.parseUri(Uri.parse(data.getString("Uri")));
		} catch (Exception e) {
			e.printStackTrace();
			_data.error = GSODataError.ERROR.UNEXPECTEDERROR;
			return;
		}
		
		// Credentials come from the processing object when the intent runs, not from the intent,
		// so a login changed while a call is queued applies to that call.
		_call.setLogin(GSODataProvider.getGSOWebCallProcessing().name(), GSODataProvider.getGSOWebCallProcessing().password());
		
		_data.error = doInBackground();
		
		// The Handler runs posts in order, so for the same call webCallComplete runs before
		// onPostExecute.
		_handler.post(webCallComplete(_call, _data));
		_handler.post(onPostExecute(_call, _data));
	}
	
	protected GSODataError.ERROR doInBackground() {
		GSODataError.ERROR err;
		
		try {
			String strRes = "";
			
			strRes = DoWebCall(_call);
			
			Log.d(tag, "DoWebCall returned " + strRes);
			
			// An empty result comes from an unhandled status code such as 404 and becomes
			// SERVER_ERROR; only non-empty bodies are populated and saved.
			if (strRes.length() > 0) {
				err = _data.populate(_call, strRes);
				// The raw response is saved together with whatever code populate returned.
				GSODataProvider.getGSOWebCallProcessing().saveWebResult(_call, err, strRes);
			} else {
				err = GSODataError.ERROR.SERVER_ERROR;
			}
		
		} catch (CaptivePortalException e) {
			err = GSODataError.ERROR.CAPTIVEPORTAL;
		} catch (AuthenticationException e) {
			err = GSODataError.ERROR.AUTH_ERROR;
		} catch (HttpRetryException e) {
			Log.d(tag, e.toString());
			err = GSODataError.ERROR.SERVER_ERROR;
		} catch (NoHttpResponseException e) {
			Log.d(tag, e.toString());
			err = GSODataError.ERROR.SERVER_ERROR;
		} catch (UnknownHostException e) {
			Log.d(tag, e.toString());
			err = GSODataError.ERROR.SERVER_ERROR;
		} catch (SocketException e) {
			Log.d(tag, e.toString());
			err = GSODataError.ERROR.SERVER_ERROR;
		} catch (ConnectTimeoutException e) {
			Log.d(tag, e.toString());
			err = GSODataError.ERROR.NET_TIMEOUT;
		} catch (SocketTimeoutException e) {
			Log.d(tag, e.toString());
			err = GSODataError.ERROR.NET_TIMEOUT;
		
		} catch (RuntimeException e) {
			Log.d(tag, e.toString());
			e.printStackTrace();
			err = GSODataError.ERROR.UNEXPECTEDERROR;
		} catch (OutOfMemoryError e) {
			Log.d(tag, e.toString());
			e.printStackTrace();
			err = GSODataError.ERROR.OUTOFMEMORY;
		} catch (Exception e) {
			Log.d(tag, e.toString());
			e.printStackTrace();
			
			err = GSODataError.ERROR.UNEXPECTEDERROR;
			
		}
		
		return err;
	}
	
	private String DoWebCall(GSODataCall call) throws Exception {
		
        // Sends Basic credentials with the first request instead of waiting for a 401 challenge,
        // but only when credentials were registered for the target host and port.
        HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
            @Override
            public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
                HttpHost targetHost = (HttpHost)context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

                // If no auth scheme available yet, try to initialize it preemptively
                if (authState.getAuthScheme() == null) {
                    AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                    Credentials creds = credsProvider.getCredentials(authScope);
                    if (creds != null) {
                        authState.setAuthScheme(new BasicScheme());
                        authState.setCredentials(creds);
                    }
                }
            }
        };
        
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		GSOHttpClient httpClient;

		httpClient = new GSOHttpClient(this.getApplicationContext(), httpParams);
		
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "GSO Client " + _clientAgent);

		final Uri uri = call.toUri();
		
		// Authentication
		httpClient.addRequestInterceptor(preemptiveAuth, 0);
		// With no name, no credentials are registered, the interceptor finds none, and the request
		// goes out without authentication.
		if (call.getName() != null) {
			Log.d(tag, "Setting credentials: " + call.getName());
			httpClient.getCredentialsProvider().setCredentials(
	                new AuthScope(uri.getHost(), uri.getPort()),
	                new UsernamePasswordCredentials(call.getName(),call.getPassword()));
		}

		// Make HTTP Get request
		HttpGet httpGet = new HttpGet(uri.toString());
		// This only advertises gzip; the body is decompressed below only when the response
		// declares that encoding.
		httpGet.addHeader("Accept-Encoding", "gzip");
		
		Log.d(tag, uri.toString());

		// The client is made for this one call: shutting it down closes its connection on every path.
		try {
		// Execute the GET call and obtain the response
		HttpResponse getResponse = httpClient.execute(httpGet);
		
		StatusLine status = getResponse.getStatusLine();

		// 200 represents HTTP OK
		switch(status.getStatusCode()) {
			
			case 200:
				HttpEntity responseEntity = getResponse.getEntity();
				
				if (responseEntity != null) {
					InputStream in = getResponse.getEntity().getContent();
					
					Header responseEncoding = getResponse.getFirstHeader("Content-Encoding");
					
					// The encoding is matched case-insensitively; any other encoding is read as
					// plain bytes.
					if (responseEncoding != null && responseEncoding.getValue().equalsIgnoreCase("gzip")) {
						Log.d(tag, "Got GZIPped response from server...");
					    in = new GZIPInputStream(in);
					}
					
					String responseString = GSODataUtils.readStringFromStream(in);
					// When gzip was applied, closing the GZIPInputStream also closes the entity
					// stream it wraps.
					in.close();
										
					if (responseString.length() == 0) {
						// A zero length page is taken as a captive portal.
						throw new CaptivePortalException();
					}
					
					return responseString;
					
				}
				
				// A 200 without an entity breaks out and is handled like a 301 below.
				break;
				
			case 301:
				break;
				
			case 401:
				Log.d(tag, "401 - Auth error");
				// doInBackground maps this to AUTH_ERROR.
				throw new AuthenticationException();
				
			// Any other status, for example 404 or 500, returns an empty string, which
			// doInBackground turns into SERVER_ERROR.
			default:
				assert(false);
				return "";
		}
		
		// 301, or 200 without a response entity
		Log.d(tag, "301 - Captive portal error");
		throw new CaptivePortalException();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
