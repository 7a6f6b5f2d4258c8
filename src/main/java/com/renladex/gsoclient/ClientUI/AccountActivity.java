/*
 * Account screen for the signed-in character. It shows the character's name and email and offers
 * four actions: change email, change password, switch account and create a new character. Each
 * action is reachable from a button or from the options menu. The email is re-read from
 * GSOClient's current character on create, on every resume and on every data-change callback, so
 * an edit made in ChangeEmailActivity shows on return. With no signed-in character the screen
 * closes at once.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

public class AccountActivity extends GSOActivity implements View.OnClickListener {
	
	com.renladex.gsoclient.Data.Character _character;
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.account);
    	
    	MyCharacter me = GSOClient.getInstance().myCharacter();
    	// No character means there is nothing to show, so the activity closes without wiring any
    	// views.
    	if (me == null) {
    		finish();
    	} else {
    		TextView name = (TextView)findViewById(R.id.name);
    		name.setText(me.name());
    		
    		Button changeEmail = (Button)findViewById(R.id.changeEmail);
    		changeEmail.setOnClickListener(this);
    		
    		Button changePassword = (Button)findViewById(R.id.changePassword);
    		changePassword.setOnClickListener(this);
    		
    		Button switchAccount = (Button)findViewById(R.id.switchAccount);
    		switchAccount.setOnClickListener(this);

    		Button newAccount = (Button)findViewById(R.id.newAccount);
    		newAccount.setOnClickListener(this);
    		
    		// Fills the email once now; later updates arrive through onResume and
    		// onGSODataChanged.
    		onDataChanged();
    	}
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on return from other screens such as ChangeEmailActivity, so the email shown
    	// matches the current character.
    	onDataChanged();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.account_context_menu, menu);
        return true;
    }   
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // Mirrors onClick, except that switching account or creating a character from the menu
        // leaves this screen on the back stack.
        switch (item.getItemId()) {
        case R.id.menu_changeEmail:
            GSOUtils.LaunchActivity(ChangeEmailActivity.class);
        	break;
        case R.id.menu_changePassword:
            GSOUtils.LaunchActivity(ChangePasswordActivity.class);
        	break;
        case R.id.menu_switchAccount:
			GSOUtils.LaunchActivity(LoginActivity.class);
			break;
        case R.id.menu_newAccount:
			GSOUtils.LaunchActivity(NewCharacterActivity.class);
			break;
        default:
        	break;
        }    	
    	return super.onOptionsItemSelected(item);
	}

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.changeEmail:
			GSOUtils.LaunchActivity(ChangeEmailActivity.class);
        	break;
        case R.id.changePassword:
			GSOUtils.LaunchActivity(ChangePasswordActivity.class);
        	break;
        case R.id.switchAccount:
			GSOUtils.LaunchActivity(LoginActivity.class);
			// Closing after the login screen launches means Back does not return to the previous
			// account's page.
			finish();
			break;
        case R.id.newAccount:
			GSOUtils.LaunchActivity(NewCharacterActivity.class);
			finish();
			break;
        default:
        	break;
        }
    }
    
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error) {
		super.onGSODataChanged(webCall, error);
		onDataChanged();
	}
    
	public void onDataChanged() {
    	MyCharacter me = GSOClient.getInstance().myCharacter();
		// Callbacks can arrive when no character is signed in; the views are then left as they
		// were.
		if (me != null) {
			TextView email = (TextView)findViewById(R.id.email);
			email.setText(me.email());
		}
	}
}
