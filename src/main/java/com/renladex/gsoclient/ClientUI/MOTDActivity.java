/*
 * Shows one message of the day, picked by the id carried in the launching intent, as a name, a
 * linkified body and an optional picture. The activity closes when no message matches that id. The
 * picture is fetched asynchronously, and each download callback redraws the whole view.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Message;
import com.renladex.gsoclient.R;

public class MOTDActivity extends GSOActivity implements IGSOImageCallback
{
	Message _message;
	
	/** Refresh Image and Text data */
	private void refreshData()
	{
		// Populate the UI
		if (_message != null)
		{
			// refreshData runs on creation and again after every image download, so text and links
			// are set again on each pass.
			TextView name = (TextView)findViewById(R.id.name);
			TextView message = (TextView)findViewById(R.id.message);
			name.setText(_message.name());
			message.setText(_message.message());
			GSOUtils.LinkifyText(message);
			// A null bitmap leaves the image view as it is; onImageDownloadComplete later calls
			// this method again so the fetched picture can be shown.
			Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_message.imageUrl(), this, true);
	    	if (bg != null)
	    	{
	    		ImageView image = (ImageView)findViewById(R.id.image);
	    		image.setImageBitmap(bg);
	    	}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motd);
		
		Bundle b = getIntent().getExtras();
		_message = GSODataProvider.getInstance().getMessage(GSOUtils.getId(b));
		
		// finish() does not end onCreate, but refreshData below does nothing when _message is
		// null, so no views are touched for a missing message.
		if (_message == null)
		{
			// No message, close this activity
			finish();
		}
		
		// Refresh display data
        refreshData();		
	}

	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap)
	{
		// Finished downloading the image, refresh data
		refreshData();
	}
}
