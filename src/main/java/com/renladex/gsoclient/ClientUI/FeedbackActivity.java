/*
 * Sends free-text feedback through the data provider when the send button is pressed, then closes
 * the screen and shows a confirmation message.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class FeedbackActivity extends GSOActivity
{
  EditText _feedback = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feedback);

    _feedback = (EditText) findViewById(R.id.feedback);

    Button send = (Button) findViewById(R.id.send_feedback);
    send.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String feedback = _feedback.getText().toString();
        // Empty text is ignored: nothing is sent and the screen stays open. The confirmation uses
        // the application instance as its context because this activity is finishing.
        if (feedback.length() > 0)
        {
          GSODataProvider.getInstance().sendFeedback(feedback);
          finish();
          GSOUtils.showMsg(GSOClient.getInstance(), R.string.feedback_sent);
        }
      }
    });
  }
}
