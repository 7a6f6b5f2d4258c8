/*
 * Collects a character name and password, stores them through GSOCredentials as the two checkboxes
 * say, and asks the data provider to log in at the current map center. onCreate wires the buttons,
 * offering Cancel only when a character is already held. Each onResume reloads the saved values
 * and, if the intent's id maps to AUTH_ERROR, shows a login error. That error text then routes
 * taps to onClick, which asks the server to mail a password reminder for the typed name.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

/*
 * An activity that prompts the user for login credentials.
 */
public class LoginActivity extends GSOActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
   		setContentView(R.layout.login);
   		
   		/*
   		 * If we are already logged in, pressing Cancel returns to the previous activity.
   		 */
   		Button okButton = (Button)findViewById(R.id.ok);
   		okButton.setOnClickListener(this);
   		
   		Button cancelButton = (Button)findViewById(R.id.cancel);
   		// With no character held, Cancel is hidden and gets no listener.
   		if (GSODataProvider.getInstance().myCharacter() != null)
   		{
   			cancelButton.setVisibility(View.VISIBLE);
   			cancelButton.setOnClickListener(this);
   		}
   		else
   		{
   			cancelButton.setVisibility(View.GONE);
   		}

   		Button createButton = (Button)findViewById(R.id.createCharacter);
   		createButton.setOnClickListener(this);
   	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so saved values replace what was typed before the pause.
		setupDataFields();
	}

	private void setupDataFields()
	{
		/*
		 * Fill in the saved credentials.
		 */
		GSOCredentials creds = new GSOCredentials(this);
		CheckBox save = (CheckBox)findViewById(R.id.saveName);
		save.setChecked(creds.saveLogin());

		save = (CheckBox)findViewById(R.id.savePassword);
		save.setChecked(creds.savePassword());
		
		// load password into edit field
		if (creds.savePassword() == true)
		{
			// The password field is filled only when saving the password is on; otherwise it keeps
			// its text.
			EditText editPassword = (EditText)findViewById(R.id.password);	
			editPassword.setText(creds.password());
		}

		// load name into edit field
		EditText editName = (EditText)findViewById(R.id.name);	
		if (creds.saveLogin() == true)
		{
			editName.setText(creds.login());
			editName.requestFocus();
		}
		
		// Remove error status, just in case
		displayError(0, null);
		
		/*
		 * Show a login error if we were started after an authentication failure.
		 */
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			// Only AUTH_ERROR is acted on; any other id leaves the error hidden.
			GSODataError.ERROR err = GSODataError.ERROR.fromId(GSOUtils.getId(b));
			if (err == GSODataError.ERROR.AUTH_ERROR)
			{
				// Passing this makes the error text clickable, leading to the reminder case in
				// onClick.
				displayError(R.string.error_login, this);
				editName.requestFocus();
			}
		}
	}
	
	private void displayError(int error, View.OnClickListener listener)
	{
		TextView loginError = (TextView)findViewById(R.id.loginerror);
		// Zero means no error and hides the text; any other value is a string resource id.
		if (error == 0)
		{
			loginError.setVisibility(View.GONE);
		}
		else
		{
			loginError.setText(error);
			loginError.setVisibility(View.VISIBLE);
			// The empty-name error passes null, so tapping that message sends no reminder.
			loginError.setOnClickListener(listener);
		}
	}

	private boolean loginCharacter()
	{
		/*
		 * Once we have the character name, we try to login.
		 */
		boolean loggedIn = false;
		EditText editName = (EditText)findViewById(R.id.name);
		String name = editName.getText().toString();
		EditText editPassword = (EditText)findViewById(R.id.password);
		String password = editPassword.getText().toString();
		// Only a non-empty name is saved and sent; an empty password still goes through.
		if (name.length() > 0)
		{
			GSOCredentials creds = new GSOCredentials(this);

			CheckBox save = (CheckBox)findViewById(R.id.saveName);
			creds.setSaveLogin(save.isChecked());
			creds.setLogin(name);

			save = (CheckBox)findViewById(R.id.savePassword);
			creds.setSavePassword(save.isChecked());
			creds.setPassword(password);
			// Saved before the login request, so the values stay stored even if the login then
			// fails.
			creds.save();

			// Log in, passing the current map center.
			GSODataProvider.getInstance().login(GSOClient.getInstance().mapView().getMapCenter(), name, password);
			// True means only that the request was sent; onClick ignores the result.
			loggedIn = true;
		}
		else
		{
			displayError(R.string.error_name_cant_be_null, null);
		}
		return loggedIn;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items, so the menu is empty.
		return true;	// turn the menu ON
	}
	@Override
	public void onClick(View v)
	{
		EditText editName = (EditText)findViewById(R.id.name);
		switch (v.getId())
		{
			case R.id.ok:
				loginCharacter();
				break;
			case R.id.createCharacter:
				GSOUtils.LaunchActivity(this, this, NewCharacterActivity.class, GSOClasses.ITEMCLASS.CHARACTER.id(),0);
				break;
     		case R.id.cancel:
     			finish();
     			break;
     		case R.id.loginerror:
     			// tell server to email password
     			GSODataProvider.getInstance().remindPassword(editName.getText().toString());
     			GSOUtils.showMsg(this,R.string.password_mailed);
     			break;
		}
	}
}
