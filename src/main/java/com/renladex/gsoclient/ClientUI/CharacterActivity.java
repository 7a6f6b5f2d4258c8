/*
 * A fragment page showing a character's name, its faction and faction image, and, for the player's
 * own character only, the current challenge. The faction name is linkified and has a context menu
 * that opens the faction. The character id comes from the fragment arguments. onDataChanged
 * rereads the character on creation, on resume, on each data-change callback and on each finished
 * image download, and keeps the last character found when a lookup fails. A different options menu
 * is inflated when the character is not the player's own.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.renladex.gsoclient.Chat.ConversationActivity;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

public class CharacterActivity extends GSOFragment implements View.OnClickListener, IGSOImageCallback
{
  /**
   * The last character that loaded; it is kept when a later lookup returns null, so the page shows
   * the older data instead of closing.
   */
  com.renladex.gsoclient.Data.Character _character;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return setContentView(inflater, container, R.layout.character);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    TextView factionName = (TextView)findViewById(R.id.faction);

    // Long-pressing the faction name opens the faction context menu handled below.
    registerForContextMenu(factionName);
    onDataChanged();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    onDataChanged();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    getMenuInflater().inflate(R.menu.character_faction_context_menu, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Every page of the tabs is handed the item: only the page shown acts on it.
    if (!getUserVisibleHint())
      return false;
    switch (item.getItemId())
    {
      case R.id.menu_showfaction:
        // Passes the faction class id and the faction id, which FactionActivity reads through
        // GSOUtils.getId when its intent has no link data.
        GSOUtils.LaunchActivity(getActivity(), getActivity(), FactionActivity.class, GSOClasses.ITEMCLASS.FACTION.id(), _character.faction().id());
        break;
    }

    return true;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.challenge:
        // No link data is passed, so ChallengeActivity takes its extras path and shows the current
        // challenge unless MODE_MET is set.
        GSOUtils.LaunchActivity(getActivity(), getActivity(), ChallengeActivity.class, 0, 0L);
        break;
    }
  }

  @Override
  public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
  {
    super.onGSODataChanged(webCall, error);
    onDataChanged();
  }

  public void onDataChanged()
  {
    {
      Bundle b = getArguments();
      com.renladex.gsoclient.Data.Character character = GSODataProvider.getInstance().getCharacter(GSOUtils.getId(b));
      if (character != null)
        _character = character;
    }

    // The page closes only if no character has ever loaded.
    if (_character == null)
    {
      finish();
      return;
    }

    TextView name = (TextView)findViewById(R.id.name);
    TextView factionName = (TextView)findViewById(R.id.faction);

    name.setText(_character.name());
    factionName.setText(_character.faction().shortName());
    GSOUtils.LinkifyAllText(factionName, GSOUtils.facPrefix, _character.factionid());

    Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_character.faction().largeImageUrl(), this);
    if (bg != null)
    {
      ImageView image = (ImageView)findViewById(R.id.image);
      image.setImageBitmap(bg);
    }

    TextView challengeLabel = (TextView)findViewById(R.id.challengeLabel);
    TextView challenge = (TextView)findViewById(R.id.challenge);
    // Both challenge views are hidden on every refresh, so they disappear when the character is
    // not the player's or the challenge is gone.
    challengeLabel.setVisibility(View.GONE);
    challenge.setVisibility(View.GONE);

    MyCharacter me = GSODataProvider.getInstance().myCharacter();
    // Shown only for the player's own character while it has a challenge.
    if (me != null && _character.id() == me.id() && me.challenge() != null)
    {
      challengeLabel.setVisibility(View.VISIBLE);
      challenge.setVisibility(View.VISIBLE);
      challenge.setText(me.challenge().name());
      GSOUtils.LinkifyAllText(challenge, GSOUtils.chalPrefix, me.challenge().id());
    }
  }

  @Override
  public void onImageDownloadComplete(String url, Bitmap bitmap)
  {
    onDataChanged();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    boolean secondary = true;
    MyCharacter me = GSODataProvider.getInstance().myCharacter();
    // secondary stays true when there is no own character or the ids match, which picks
    // general_secondary_menu. Another player's character gets character_secondary_menu.
    if (me != null && _character.id() != me.id())
      secondary = false;
    inflater.inflate(secondary?R.menu.general_secondary_menu:R.menu.character_secondary_menu, menu);
    return true;
  }

  @Override
  public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
  {
    super.onOptionsItemSelected(item);
    switch (item.getItemId())
    {
      case R.id.menu_switch_map:
        // Asks the provider to close its secondary activities.
        GSODataProvider.getInstance().closeSecondaryActivities();
        break;
      case R.id.menu_send_pm:
        // The conversation is addressed by the character's name.
        ConversationActivity.launchConversation(getActivity(), getActivity(), _character.name());
        break;
    }

    return true;
  }
}
