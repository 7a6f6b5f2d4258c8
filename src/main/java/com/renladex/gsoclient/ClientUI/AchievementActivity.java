/*
 * Detail screen for one achievement: name, description, large image, a "new" label when it is the
 * character's latest achievement, and a share button shown only for the user's own character.
 * launch packs the achievement id and that flag into a bundle, and onCreate reads them back and
 * looks the achievement up in GSODataProvider. refreshData then fills the views, and
 * onImageDownloadComplete reruns it so the asynchronously loaded image appears.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Achievement;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class AchievementActivity extends GSOActivity implements IGSOImageCallback {
	
	private static String MY_CHARACTER = "MyCharacter";
	
	Achievement _achievement;
	boolean isNew = false;
	boolean _myCharacter = false;
	
	public static void launch(boolean myCharacter, long achievementId) {
		Bundle b = new Bundle();
		GSOUtils.populateBundleWithIds(b, GSOClasses.ITEMCLASS.ACHIEVEMENT.id(), achievementId);
		b.putBoolean(MY_CHARACTER, myCharacter);
		GSOUtils.LaunchActivity(GSOClient.getInstance(), GSOClient.getInstance(), AchievementActivity.class, b);
	}

	private void refreshData() {
		// set up UI data
		TextView newAchievement = (TextView)findViewById(R.id.newAchievement);
		TextView name = (TextView)findViewById(R.id.name);
		TextView bio = (TextView)findViewById(R.id.bio);
		
		name.setText(_achievement.name());
		bio.setText(_achievement.description());
		
		// A null result leaves the image view unchanged; the download callback calls refreshData
		// again to set it.
		Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_achievement.largeImageUrl(), this, true);
		if (bg != null) {
			ImageView image = (ImageView)findViewById(R.id.image);
			image.setImageBitmap(bg);
		} 
		
		// This only ever hides the label, so a screen opened as new keeps showing it across
		// refreshes.
		if (!isNew)
			newAchievement.setVisibility(View.GONE);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.achievement);

		Bundle b = this.getIntent().getExtras();
		long achId = GSOUtils.getId(b);
		
		_myCharacter = b.getBoolean(MY_CHARACTER);
		
		_achievement = GSODataProvider.getInstance().getAchievement(achId);
		
		// For achievement id 42 and a latestAchievement of 42, isNew becomes true and the label
		// stays visible.
		if (GSODataProvider.getInstance().myCharacter() != null && 
			GSODataProvider.getInstance().myCharacter().latestAchievement() == achId)
		{
			isNew = true;
		}
    	
    	// Unknown id: the activity closes before refreshData, which reads _achievement without a
    	// check.
    	if (_achievement == null) {
    		finish();
    		return;
    	}
    	
    	Button share = (Button)findViewById(R.id.share);
    	share.setVisibility(_myCharacter ? View.VISIBLE : View.GONE);
    	share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AchievementActivity.this.share();
			}
		});


    	refreshData();
	}

	public void onImageDownloadComplete(String url, Bitmap bitmap) {
		refreshData();
	}
	
    protected void share() {
		// The subject uses the signed-in character's name, and the link is built from that
		// character's data together with this achievement.
		String subject = String.format(getString(R.string.share_achievement_subject), 
				GSOClient.getInstance().myCharacter().name());
		
		GSODataCall api = new GSODataCall();
		String url=api.getAchievementUrl(GSODataProvider.getInstance().myCharacter(), _achievement);
		GSOUtils.share(this, subject, url);
	}

}
