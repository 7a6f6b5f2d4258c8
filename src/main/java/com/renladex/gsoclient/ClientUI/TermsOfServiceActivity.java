/*
 * Shows the terms-of-service screen across the full window and records whether the user accepted.
 * Tapping accept sets RESULT_ACCEPTED, saves a flag under a fixed key in the default shared
 * preferences and closes the screen. tosAccepted reads the same key, so other code can skip the
 * screen once it has been accepted. Leaving the screen any other way keeps RESULT_NOT_ACCEPTED.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.renladex.gsoclient.R;

public class TermsOfServiceActivity extends Activity {

    public static final int RESULT_NOT_ACCEPTED = 0;
    public static final int RESULT_ACCEPTED = 1;
    
    /**
     * Held in a field so onDestroy reports the same result however the screen closes.
     */
    private int result = RESULT_NOT_ACCEPTED;

    /**
     * If this key changes, tosAccepted returns false again until the user accepts anew.
     */
    private static final String prefAcceptedTos = "tos_1_accepted";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature( Window.FEATURE_NO_TITLE );        
        setContentView( R.layout.tos );
        
        // Stretches the window to fill its parent in both directions once the content is set.
        WindowManager.LayoutParams params = getWindow( ).getAttributes();
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow( ).setAttributes( params );        

        Button accept = (Button) this.findViewById( R.id.accept );
        accept.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                        // Report acceptance to the calling activity and remember it
                        result = RESULT_ACCEPTED;
                        setResult( result );

                        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance()).edit();
                        prefs.putBoolean( prefAcceptedTos, true );
                        // commit writes synchronously, so the flag is stored before finish runs.
                        prefs.commit( );

                        finish( );
                }
                
        } );        

    }

    @Override
    public void onDestroy( ) {
    	// Reports the current result again; it is still RESULT_NOT_ACCEPTED unless accept was
    	// tapped.
    	setResult( result );
    	super.onDestroy( );
    }
    
    public static boolean tosAccepted( ) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance());
    	// Returns false when the flag was never stored.
    	return prefs.getBoolean( prefAcceptedTos, false );
    }
    
}
