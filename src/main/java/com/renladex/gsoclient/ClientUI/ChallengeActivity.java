/*
 * Shows one challenge's name, its linkified description and its large image, under a title that
 * depends on the mode. onCreate picks the mode from the launching intent. onDataChanged then reads
 * the player's character and either its current challenge or its just-met challenge, and closes
 * the screen if the character or the chosen challenge is missing. The image is fetched
 * asynchronously, and a finished download redraws the whole screen, which then picks up the
 * bitmap.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Challenge;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

public class ChallengeActivity extends GSOActivity implements View.OnClickListener, IGSOImageCallback
{
  public static final String MODE_MET = "met";

  private boolean _metChallenge;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.challenge);
    // An intent carrying data shows the current challenge. Otherwise the MODE_MET extra decides,
    // and the intent must then carry extras because getExtras() is dereferenced directly.
    Uri data = getIntent().getData();
    if (data != null)
      _metChallenge = false;
    else
      _metChallenge = getIntent().getExtras().getBoolean(MODE_MET, false);
    onDataChanged();
  }

  private void onDataChanged()
  {
    MyCharacter me = GSODataProvider.getInstance().myCharacter();
    if (me == null)
      finish();
    else
    {
      Challenge c = me.challenge();
      if (_metChallenge)
        c = me.metChallenge();
      if (c == null)
        finish();
      else
      {
        TextView name = (TextView)findViewById(R.id.name);
        TextView title = (TextView)findViewById(R.id.title);
        TextView description = (TextView)findViewById(R.id.description);

        title.setText(_metChallenge?R.string.congrats_challenge:R.string.current_challenge);

        name.setText(c.name());
        description.setText(c.description());
        GSOUtils.LinkifyText(description);

        // A null bitmap means it is not available yet; onImageDownloadComplete re-enters this
        // method when it is.
        Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(c.largeImageUrl(), this);
        if (bg != null)
        {
          ImageView image = (ImageView)findViewById(R.id.image);
          image.setImageBitmap(bg);
        }

        Button ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(this);
      }
    }
  }

  @Override
  public void onImageDownloadComplete(String url, Bitmap bitmap)
  {
    onDataChanged();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.ok:
        // After a met challenge, OK opens a fresh instance in the default mode, which shows the
        // player's current challenge, before this one closes.
        if (_metChallenge)
          GSOUtils.LaunchActivity(ChallengeActivity.class);
        finish();
        break;
    }
  }
}
