/*
 * Lets the player type a new password twice, choose whether it is saved, and send the change
 * through the data provider. Local credentials set the save checkbox on creation. They are
 * rewritten only when the provider reports that CHANGEPASSWORD succeeded, and the new password is
 * then taken from the finished call. A mismatched or invalid entry clears both fields and shows an
 * inline error. View lookups, and so clearing and showing errors, fall back to the passwordLayout
 * container.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class ChangePasswordActivity extends com.renladex.gsoclient.ClientUI.GSOActivity
        implements View.OnClickListener
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.changepassword);

    // Only the stored save-password preference is read here; a fresh credentials object is built
    // when the change succeeds.
    GSOCredentials creds = new GSOCredentials(this);

    Button okButton = (Button)fetchViewById(R.id.ok);
    okButton.setOnClickListener(this);
    Button cancelButton = (Button)fetchViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);

    CheckBox savePassword = (CheckBox)fetchViewById(R.id.savePassword);
    savePassword.setChecked(creds.savePassword());

    ImageView helpPassword = (ImageView)fetchViewById(R.id.helpPassword);
    helpPassword.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GSOHelpItems.HELPITEM.PASSWORDS.showHelp();
      }
    });
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    return true;
  }

  private View findViewInParentById(int parent, int id)
  {
    View p = findViewById(parent);
    return (p==null)?null:p.findViewById(id);
  }

  /**
   * Looks in the activity first, then under passwordLayout, and returns null when both lookups
   * miss.
   */
  private View fetchViewById(int id)
  {
    View v = findViewById(id);
    if (v == null)
      v = findViewInParentById(R.id.passwordLayout, id);
    return v;
  }

  private void clearErrorDisplays()
  {
    clearErrorDisplay(R.id.errorPassword);
  }

  private void clearErrorDisplay(int display)
  {
    if (display != 0)
    {
      TextView v = (TextView)fetchViewById(display);
      v.setVisibility(View.GONE);
    }
  }

  /**
   * Clears the error field first. An error of 0 leaves it hidden, and a display of 0 skips the
   * rest.
   */
  private void displayError(int display, int error)
  {
    clearErrorDisplays();

    if (display != 0)
    {
      TextView v = (TextView)fetchViewById(display);
      if (error == 0) v.setVisibility(View.GONE);
      else
      {
        v.setText(error);
        v.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean changePassword()
  {
    boolean changed = false;

    EditText editPassword = (EditText)fetchViewById(R.id.password);
    String password = editPassword.getText().toString();

    EditText editPasswordFirst = (EditText)fetchViewById(R.id.passwordFirst);
    String passwordFirst = editPasswordFirst.getText().toString();

    // The match is checked before validity, so two different entries report a mismatch even when
    // one would also fail validation; for example, "abc" and "abd" give the mismatch error.
    if (!password.equals(passwordFirst))
    {
      displayError(R.id.errorPassword, R.string.error_passwords_dont_match);
      // Both fields are emptied on either error so the pair is retyped, with focus on the first
      // entry field.
      editPassword.setText("");
      editPasswordFirst.setText("");
      editPasswordFirst.requestFocus();
    }
    else if (!GSOCredentials.validatePassword(password))
    {
      displayError(R.id.errorPassword, R.string.error_bad_password);
      editPassword.setText("");
      editPasswordFirst.setText("");
      editPasswordFirst.requestFocus();
    }
    else
    {
      // The password and the save preference are stored locally once the server reports the
      // change.
      changed = true;
      GSODataProvider.getInstance().changePassword(password);
    }
    return changed;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.ok:
        changePassword();
        break;
      case R.id.cancel:
        finish();
        break;
    }
  }

  @Override
  public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
  {
    super.onGSODataChanged(webCall, error);
    if (webCall.getCmd() == GSOCallCommands.COMMAND.CHANGEPASSWORD && error==GSODataError.ERROR.SUCCESS)
    {
      // The checkbox is read when the change completes, so toggling it while the request is
      // pending still counts.
      GSOCredentials creds = new GSOCredentials(this);

      CheckBox savePassword = (CheckBox)fetchViewById(R.id.savePassword);
      creds.setSavePassword(savePassword.isChecked());
      // The stored password comes from the completed call, not from the edit fields, which may
      // have changed since the request was sent.
      creds.setPassword(webCall.getExtraString());
      creds.save();
      finish();
    }
  }
}
