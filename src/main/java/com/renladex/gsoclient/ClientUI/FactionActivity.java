/*
 * Shows a faction's name, bio and large image. The faction is resolved once in onCreate, either
 * from a link in the intent data parsed with the faction prefix or from the id in the extras, and
 * the screen closes if the provider has no such faction. Each finished image download redraws the
 * fields and picks up the bitmap now available.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Faction;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class FactionActivity extends GSOActivity implements IGSOImageCallback
{
  Faction _faction;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.faction);
    // With intent data, the id is parsed from the link after the faction prefix. Otherwise it is
    // read from the extras.
    Uri data = getIntent().getData();
    if (data == null)
    {
      Bundle b = getIntent().getExtras();
      _faction = GSODataProvider.getInstance().getFaction(GSOUtils.getId(b));
    }
    else
      _faction = GSODataProvider.getInstance().getFaction(GSOUtils.idFromLink(data.toString(), GSOUtils.facPrefix));
    if (_faction == null)
    {
      finish();
      return;
    }
    refreshData();
  }

  private void refreshData()
  {
    TextView name = (TextView)findViewById(R.id.name);
    TextView bio = (TextView)findViewById(R.id.bio);

    name.setText(_faction.name());
    bio.setText(_faction.bio());

    Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_faction.largeImageUrl(), this);
    if (bg != null)
    {
      ImageView image = (ImageView)findViewById(R.id.image);
      image.setImageBitmap(bg);
    }
  }

  @Override
  public void onImageDownloadComplete(String url, Bitmap bitmap)
  {
    refreshData();
  }
}
