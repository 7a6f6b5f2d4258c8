/*
 * Detail screen for one campaign: name, description with links made clickable, a large image, and
 * a share button shown only when the screen is opened for the user's own character. launch packs
 * the campaign id and that flag into a bundle. onCreate reads them, looks the campaign up in
 * GSODataProvider and fills the views through refreshData, which reruns whenever the asynchronous
 * image download finishes.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Campaign;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class CampaignActivity extends GSOActivity implements IGSOImageCallback {

	private static String MY_CHARACTER = "MyCharacter";
	
	Campaign _campaign;
	boolean _myCharacter = false;
	
	public static void launch(boolean myCharacter, long campaignId) {
		Bundle b = new Bundle();
		GSOUtils.populateBundleWithIds(b, GSOClasses.ITEMCLASS.CAMPAIGN.id(), campaignId);
		b.putBoolean(MY_CHARACTER, myCharacter);		
		GSOUtils.LaunchActivity(GSOClient.getInstance(), GSOClient.getInstance(), CampaignActivity.class, b);
	}
	
	private void refreshData() {
    	// Nothing is filled for an unknown campaign; in that case onCreate has already asked the
    	// activity to finish.
    	if (_campaign != null) {
    		// set up UI data
    		TextView name = (TextView)findViewById(R.id.name);
    		TextView bio = (TextView)findViewById(R.id.bio);
    		
    		name.setText(_campaign.name());
    		bio.setText(_campaign.description());
    		
    		// Applied after setText so that it works on the newly set description.
    		GSOUtils.LinkifyText(bio);
    		
    		// A null bitmap leaves the image as laid out; onImageDownloadComplete calls this
    		// method again to set it.
    		Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_campaign.largeImageUrl(), this, true);
    		if (bg != null) {
    			ImageView image = (ImageView)findViewById(R.id.image);
    			image.setImageBitmap(bg);
    		}
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.campaign);
    	
		Bundle b = this.getIntent().getExtras();
		long campId = GSOUtils.getId(b);
		_myCharacter = b.getBoolean(MY_CHARACTER);
		_campaign = GSODataProvider.getInstance().getCampaign(campId);
    	
    	if (_campaign == null) {
    		finish();
    	}
    	
    	Button share = (Button)findViewById(R.id.share);
    	share.setVisibility(_myCharacter ? View.VISIBLE : View.GONE);
    	share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CampaignActivity.this.share();
			}
    	});
    	
    	refreshData();
    }
    
//IGSOImageCallback
	public void onImageDownloadComplete(String url, Bitmap bitmap) {
		refreshData();
	}

    protected void share() {
		// Puts the signed-in character's name in the subject and uses that character's data for
		// the campaign link passed to GSOUtils.share.
		String subject = String.format(getString(R.string.share_campaign_subject),
				GSOClient.getInstance().myCharacter().name());
		
		GSODataCall api = new GSODataCall();
		String url = api.getCampaignUrl(GSODataProvider.getInstance().myCharacter(), _campaign);
		GSOUtils.share(this, subject, url);
	}
}
