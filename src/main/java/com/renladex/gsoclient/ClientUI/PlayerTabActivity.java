/*
 * Builds a tabbed profile screen for one character, whose id comes either from a link in the
 * launching intent's data or from its extras bundle. It checks whether that id is the signed-in
 * character by comparing it with GSOClient's current character, and takes the title from that
 * character or from the character cached by GSODataProvider. A TabsAdapter ties the TabHost to the
 * ViewPager. Character and achievements tabs are always added; inventory, and campaigns when the
 * player has any, are added only on the player's own profile. Every tab gets the same bundle,
 * built from the character class id and the player id.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

public class PlayerTabActivity extends GSOTabActivity {
	TabHost _tabHost;
	ViewPager _viewPager;
	TabsAdapter _tabsAdapter;	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playertab);
        ActionBar ab = getSupportActionBar();
        if (ab != null){
        	ab.setDisplayShowTitleEnabled(false);
        	ab.setDisplayShowHomeEnabled(false);
        }
        
        // The TabHost comes from the layout rather than a TabActivity, so setup() must run before
        // any tab spec is added or the host has no tab widget to fill.
        _tabHost = (TabHost) findViewById(android.R.id.tabhost);
        _tabHost.setup();

        _viewPager = (ViewPager) findViewById(R.id.pager);

        _tabsAdapter = new TabsAdapter(this, _tabHost, _viewPager);
        
        
        long playerId = 0;
        
        Uri data = getIntent().getData();
    	// With no data URI the id is read from the extras; otherwise it is parsed from the link
    	// text using the character prefix.
    	if (data == null){
    		Bundle b = getIntent().getExtras();
    		playerId = GSOUtils.getId(b);
    	} else {
    		String uri = data.toString();
    		playerId = GSOUtils.idFromLink(uri, GSOUtils.charPrefix);
    	}
        boolean isMe = false;
        String name;
        // The name defaults to the signed-in character's name and is replaced below whenever the
        // id belongs to someone else.
        MyCharacter me = GSOClient.getInstance().myCharacter();
        if (me != null){
        	isMe = (playerId == me.id());
    		name = me.name();
        } else {
        	name = "";
        }
        // Covers other players and also the case where no current character exists; a null lookup
        // leaves the title empty.
        if (!isMe){
        	com.renladex.gsoclient.Data.Character character = GSODataProvider.getInstance().getCharacter(playerId);
        	if (character == null){
        		name = "";
        	} else 
            	name = character.name();        	
        }
        setTitle(name);
        Resources res = getResources();
        
        _tabsAdapter.addTab(_tabHost.newTabSpec("character").setIndicator(res.getString(R.string.tab_character), 
        		res.getDrawable(R.drawable.ic_tab_character)),CharacterActivity.class, GSOUtils.createBundleWithIds(GSOClasses.ITEMCLASS.CHARACTER.id(), playerId));
        // isMe can only be true when me is non-null, so me.campaigns() below can be called.
        if (isMe){
           _tabsAdapter.addTab(_tabHost.newTabSpec("inventory").setIndicator(res.getString(R.string.tab_inventory), 
        		   res.getDrawable(R.drawable.ic_tab_inventory)), InventoryFragment.class, GSOUtils.createBundleWithIds(GSOClasses.ITEMCLASS.CHARACTER.id(), playerId));
           if (!me.campaigns().isEmpty()){
            	   _tabsAdapter.addTab(_tabHost.newTabSpec("campaigns").setIndicator(res.getString(R.string.tab_campaigns), 
        		   res.getDrawable(R.drawable.ic_tab_campaigns)), CampaignListActivity.class, GSOUtils.createBundleWithIds(GSOClasses.ITEMCLASS.CHARACTER.id(), playerId));
           }
        } 
        _tabsAdapter.addTab(_tabHost.newTabSpec("achievements").setIndicator(res.getString(R.string.tab_achievements), 
        		res.getDrawable(R.drawable.ic_tab_achievements)), AchievementListActivity.class, GSOUtils.createBundleWithIds(GSOClasses.ITEMCLASS.CHARACTER.id(), playerId));

        // Own profile tabs run character(0), inventory(1), optional campaigns, achievements, so
        // index 1 opens the inventory; other players get character(0), achievements(1) and open on
        // the character tab.
        _tabHost.setCurrentTab((isMe)?1:0);

   }
   
}
