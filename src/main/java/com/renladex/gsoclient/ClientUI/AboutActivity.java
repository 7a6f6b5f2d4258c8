/*
 * Shows an about screen with the installed app's version name and the server's version and build,
 * both read from GSODataProvider, with the server's two numbers joined as "version.build".
 */
package com.renladex.gsoclient.ClientUI;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class AboutActivity extends GSOActivity {
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// Must be called before setContentView, so it sits between super.onCreate and loading the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.about);
    	TextView ver = (TextView)findViewById(R.id.version);
    	TextView server = (TextView)findViewById(R.id.serverVersion);
      	try {
      		PackageManager packageManager = getPackageManager();
      		PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
    		ver.setText(" " + packageInfo.versionName);
    		// For server version 3 and build 14 the label reads " 3.14". Any exception in this
    		// block leaves the labels as the layout set them, although the app version may already
    		// have been written.
    		server.setText(" " + 
    		Integer.toString(GSODataProvider.getInstance().serverVersion()) 
    		+ "." +
    		Integer.toString(GSODataProvider.getInstance().serverBuild()));
    	} catch(Exception ex) {
    		
    	}
    	
    }
    
}
