/*
 * Wraps FlurryAgent in a lazily created singleton. start sets the app version name and opens a
 * session; stop ends the session and drops the instance, so the next getInstance builds a new one.
 * The event and user-id calls pass straight through to Flurry.
 */
package com.renladex.gsoclient.Data;

import android.content.Context;
import android.content.pm.PackageManager;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Analytics {

	private static Analytics _instance = null;
	
	public static Analytics getInstance( ) {
		if( null == _instance ) {
			_instance = new Analytics( );
		}
		return _instance;
	}
	
	public void start( Context context ) {
		try {
			// If package info is missing, the stack trace is printed and the session still starts,
			// without a version name.
			FlurryAgent.setVersionName( context.getPackageManager( ).getPackageInfo( context.getPackageName( ), 0 ).versionName );
		} catch( PackageManager.NameNotFoundException e ) {
			e.printStackTrace( );
		}
		FlurryAgent.onStartSession( context, "YOUR_FLURRY_API_KEY" );
	}

	public void stop( Context context ) {
		FlurryAgent.onEndSession(context);
		_instance = null;
	}
	
	public void tagEvent( String tag ) {
		FlurryAgent.logEvent( tag );
	}
	
	public void tagEvent( String tag, Map<String,String> eventMap ) {
		FlurryAgent.logEvent( tag, eventMap );
	}
	
	public void setUserId( String userId ) {
		FlurryAgent.setUserId( userId );
	}
	
}
