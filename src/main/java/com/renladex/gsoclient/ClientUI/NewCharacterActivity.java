/*
 * Collects a name, a password typed twice, an email and save-login choices for a new character,
 * then validates them, stores the credentials and asks the data provider to create the character.
 * onCreate wires the ok, cancel and login buttons to this activity's onClick and the two help
 * icons to their help items. It also sets the checkboxes from the saved credentials. Pressing ok
 * runs createCharacter, which checks the fields in a fixed order and stops at the first failure,
 * showing one error through displayError. View lookups go through fetchViewById so that widgets
 * inside the email and password sub-layouts are found too.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

import org.jivesoftware.stringprep.Stringprep;
import org.jivesoftware.stringprep.StringprepException;

public class NewCharacterActivity extends GSOActivity implements OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.newcharacter);

		GSOCredentials creds = new GSOCredentials(this);
		
		// Attach listeners for the ok & cancel buttons
		Button ok = (Button) fetchViewById(R.id.ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) fetchViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		
		CheckBox saveLogin = (CheckBox) fetchViewById(R.id.saveName);
		saveLogin.setChecked(creds.saveLogin());
		CheckBox savePassword = (CheckBox) fetchViewById(R.id.savePassword);
		savePassword.setChecked(creds.savePassword());		
		
		Button login = (Button) fetchViewById(R.id.login);
		login.setOnClickListener(this);
		
		ImageView helpPassword = (ImageView) fetchViewById(R.id.helpPassword);
		helpPassword.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				GSOHelpItems.HELPITEM.PASSWORDS.showHelp();
			}
		});

		ImageView helpEmail = (ImageView) fetchViewById(R.id.helpEmail);
		helpEmail.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				GSOHelpItems.HELPITEM.EMAIL.showHelp();
			}
		});

		// start the tutorial if it hasn't been done yet
		if(!GSOHelpItems.doneTutorial()) GSOHelpItems.startTutorial();		
	}
	
	// Looks up a view nested inside the given parent view, if that parent exists
	private View findViewInParentById(int parentId, int id) {
		View v = null;
		View parent = findViewById(parentId);
		if(parent != null) v = parent.findViewById(id);

		return v;
	}
	
	/**
	 * Searches the activity first, then inside emailLayout, then inside passwordLayout, and
	 * returns the first hit or null if no level has the id. Every id passed here must resolve,
	 * since callers cast and use the result directly.
	 */
	private View fetchViewById(int id) {
		View v = null;

		v = findViewById(id);
		if(v == null) {
			v = findViewInParentById(R.id.emailLayout, id);
			if(v == null) {
				v = findViewInParentById(R.id.passwordLayout, id);
			}
		}
		
		return v;
	}
	
	private void clearErrorDisplays() {
		clearErrorDisplay(R.id.errorName);
		clearErrorDisplay(R.id.errorEmail);
		clearErrorDisplay(R.id.errorPassword);
	}
	
	/**
	 * A display id of 0 is skipped because it names no view.
	 */
	private void clearErrorDisplay(int display) {
		if(display != 0) {
			TextView v = (TextView) fetchViewById(display);
			v.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Hides all three error labels first, so at most one error shows at a time. An error id of 0
	 * leaves the chosen label hidden as well.
	 */
	private void displayError(int display, int error) {

		clearErrorDisplays();
		if(display != 0) {
			TextView v = (TextView) fetchViewById(display);
			if(error == 0)
				v.setVisibility(View.GONE);
			else {
				v.setText(error);
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Adds no items to the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Checks run in this order: name, password match, password rules, then non-empty email. The
	 * first failure shows its error, moves focus and returns false. Credentials are saved and the
	 * create request is sent only when every check passes.
	 */
	private boolean createCharacter()
	{
		EditText nameText = (EditText)fetchViewById(R.id.name);
		String name = nameText.getText().toString();		
		EditText passwordText = (EditText)fetchViewById(R.id.password);	    
		String password = passwordText.getText().toString();		
		EditText passwordFirstText = (EditText)fetchViewById(R.id.passwordFirst);	    
		String passwordFirst = passwordFirstText.getText().toString();		
		EditText emailText = (EditText)fetchViewById(R.id.email);	    
		String email = emailText.getText().toString();	
		
		if(!GSOCredentials.validateUsername(name)) {
			displayError(R.id.errorName, R.string.error_name_cant_be_null);
			nameText.requestFocus();
			return false;
		} else {
			try {
				// Nodeprep case-folds, so a name that differs only in case, such as Alice becoming
				// alice, passes the ignore-case compare. Any other change is written back into the
				// field so the user can accept it by pressing ok again. A name that nodeprep
				// rejects outright throws StringprepException.
				String preppedName = Stringprep.nodeprep(name);
				if(preppedName.compareToIgnoreCase(name) != 0) {
					displayError(R.id.errorName, R.string.error_name_fails_nodeprep_alt);
					nameText.setText(preppedName);
					nameText.requestFocus();
					return false;
				}
			} catch (StringprepException e) {
				displayError(R.id.errorName, R.string.error_name_fails_nodeprep);
				nameText.requestFocus();
				return false;
			}
		}
		
		// A mismatch clears both password fields, not just one, so the user retypes the pair
		// starting from the first field.
		if(!password.equals(passwordFirst)) {
			displayError(R.id.errorPassword, R.string.error_passwords_dont_match);
			passwordText.setText("");
			passwordFirstText.setText("");
			passwordFirstText.requestFocus();
			return false;
		}
		
		if(!GSOCredentials.validatePassword(password)) {
			displayError(R.id.errorPassword, R.string.error_bad_password);
			passwordText.setText("");
			passwordFirstText.setText("");
			passwordFirstText.requestFocus();
			return false;
		}
		
		// Only emptiness is checked here; the address format is not validated in this method.
		if(email.length() == 0) {
			displayError(R.id.errorEmail, R.string.error_no_email);	
			emailText.requestFocus();
			return false;
		}
		
		// store credentials
		GSOCredentials creds = new GSOCredentials(this);
		// Login and password are set whatever the checkboxes say, and the two flags are stored
		// beside them in the same save() call.
		CheckBox saveName = (CheckBox) fetchViewById(R.id.saveName);
		creds.setSaveLogin(saveName.isChecked());
		creds.setLogin(name);
		CheckBox savePassword = (CheckBox) fetchViewById(R.id.savePassword);
		creds.setSavePassword(savePassword.isChecked());
		creds.setPassword(password);
		creds.save();
		
		GSODataProvider.getInstance().createCharacter(name, password, email);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Cancel only finishes this activity. Login launches LoginActivity and then finishes this
		// one, so this screen is replaced rather than stacked.
		switch(v.getId()) {
		case R.id.ok:
			createCharacter();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.login:
			GSOUtils.LaunchActivity(LoginActivity.class);
			finish();
			break;
		}
	}
}
