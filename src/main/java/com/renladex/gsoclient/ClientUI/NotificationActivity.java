/*
 * Resolves the notification id passed in the intent extras against the data provider, checking the
 * latest notification before scanning the user's list, and closes itself when no match is found.
 * Once found, the notification fills the time and message views, and the go-to and share buttons
 * act on it through the _notification field.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Notification;
import com.renladex.gsoclient.R;

/**
 * Displays a single notification: its time and message, with buttons to
 * go to its location on the map (if it has one) and to share it.
 */
public class NotificationActivity extends GSOActivity {
	/**
	 * Set in onCreate and read later by the click handlers, so it is non-null whenever those
	 * handlers run.
	 */
	Notification _notification = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);

		// Get values passed to us in the intent
		Bundle extras = getIntent().getExtras();
		long id = GSOUtils.getId(extras);

		Notification notification = GSODataProvider.getInstance().latestNotification();
		if(notification != null && notification.id() == id) _notification = notification;
		
		if(_notification == null) {
			EntityList<Notification> notifications = GSODataProvider.getInstance().myNotifications();
			// The loop has no break, so if ids repeat, the last match in the list wins.
			for(Notification n : notifications) {
				if(n.id() == id) _notification = n;
			}
		}
		
		if(_notification == null) {
			// Returning right after finish keeps the view setup below from dereferencing a null
			// notification.
			finish();
			return;
		}

		TextView time = (TextView) findViewById(R.id.time);
		TextView message = (TextView) findViewById(R.id.message);
		Button go_to = (Button) findViewById(R.id.go_to);

		time.setText(_notification.toString());
		message.setText(_notification.message());
		
		GSOUtils.LinkifyText(message);

		if(_notification.location() != null) {
			go_to.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					GSOClient.getInstance().setMapToGeoPoint(_notification.location());
					GSODataProvider.getInstance().closeSecondaryActivities();
				}
			});
		}
		else {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			go_to.setVisibility(View.INVISIBLE);
		}
		

		Button share = (Button) findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}
	
    protected void share() {
    	// The subject template is filled with the current character's name, and the body is the
    	// notification's URL from GSODataCall.
    	String  subject = String.format(getString(R.string.share_notification_subject), GSOClient.getInstance().myCharacter().name());
    	GSODataCall api = new GSODataCall();
    	String text = api.getNotificationUrl(_notification);
        GSOUtils.share(this, subject, text);
    }
}
