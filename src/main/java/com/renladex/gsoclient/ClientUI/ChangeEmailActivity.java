/*
 * Collects a new email address and submits it through the shared data provider, closing only once
 * the provider reports that the change-email call succeeded. Views are looked up in the activity
 * first and then inside the emailLayout container, so widgets nested there are still found.
 * Validation only rejects an empty address, shown in the single inline error field. Cancel closes
 * the screen without sending.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class ChangeEmailActivity extends com.renladex.gsoclient.ClientUI.GSOActivity
        implements View.OnClickListener
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.changeemail);

    Button okButton = (Button)fetchViewById(R.id.ok);
    okButton.setOnClickListener(this);
    Button cancelButton = (Button)fetchViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);
    ImageView helpEmail = (ImageView)fetchViewById(R.id.helpEmail);
    helpEmail.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GSOHelpItems.HELPITEM.EMAIL.showHelp();
      }
    });
  }

  /**
   * No items are added, so the options menu stays empty.
   */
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
   * Searches under emailLayout when the activity-level lookup returns null. The result is still
   * null if neither lookup finds the id.
   */
  private View fetchViewById(int id)
  {
    View v = findViewById(id);
    if (v == null)
      v = findViewInParentById(R.id.emailLayout, id);
    return v;
  }

  private void clearErrorDisplays()
  {
    clearErrorDisplay(R.id.errorEmail);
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
   * Every error field is hidden before the requested one is shown. An error resource of 0 just
   * hides the field, and a display id of 0 does nothing beyond the clearing.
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

  private boolean changeEmail()
  {
    boolean changed = false;

    EditText editEmail = (EditText)fetchViewById(R.id.email);
    String email = editEmail.getText().toString();

    if (email.length() == 0)
    {
      displayError(R.id.errorEmail, R.string.error_no_email);
      editEmail.requestFocus();
    }
    else
    {
      changed = true;
      // The request completes later. The screen stays open until onGSODataChanged sees CHANGEEMAIL
      // succeed, so a failure leaves the typed address in place for another try.
      GSODataProvider.getInstance().changeEmail(email);
    }
    return changed;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.ok:
        changeEmail();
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
    // Any other command, or a failed change, leaves the screen open after the base class has
    // handled the callback.
    if (webCall.getCmd() == GSOCallCommands.COMMAND.CHANGEEMAIL && error==GSODataError.ERROR.SUCCESS)
      finish();
  }
}
