package com.renladex.gsoclient.Data;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client that GSOWebCaller builds: a plain DefaultHttpClient.
 * The context is not needed.
 */
public class GSOHttpClient extends DefaultHttpClient {
	
	public GSOHttpClient(Context context, HttpParams params) {
		super(params);
	}
}
