/*
 * Hosts the marketplace as two swipeable tabs, buy and sell, each holding a MarketplaceActivity
 * fragment. Each tab's arguments turn on exactly one mode. The intent's sell flag picks which tab
 * opens first.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import com.renladex.gsoclient.R;

public class MarketplaceTabActivity extends GSOTabActivity
{    
	TabHost _tabHost;
    ViewPager  _viewPager;
    TabsAdapter _tabsAdapter;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playertab);
        
        // Mode is the initial tab
        int tab = 0;
        
        // Extract the mode from the intent, default to buy
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        boolean sell = b.getBoolean(MarketplaceActivity.MODE_SELL, false);
        // Tab indices follow the order of addTab below: buy is tab 0 and sell is tab 1.
        if (sell) tab = 1;
        
        Resources res = getResources();
        
        setTitle(R.string.marketplace_title);
        _tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // TabHost.setup() is required before tabs are added to a TabHost found through
        // findViewById.
        _tabHost.setup();

        _viewPager = (ViewPager)findViewById(R.id.pager);
        _tabsAdapter = new TabsAdapter(this, _tabHost, _viewPager);

        Bundle buyBundle = new Bundle();
        // The buy tab turns selling off, so it lists only plants that can be bought.
        buyBundle.putBoolean(MarketplaceActivity.MODE_BUY, true);
        buyBundle.putBoolean(MarketplaceActivity.MODE_SELL, false);        
        _tabsAdapter.addTab(_tabHost.newTabSpec("buy").setIndicator(res.getString(R.string.buy),  res.getDrawable(R.drawable.ic_tab_buy)),
                MarketplaceActivity.class, buyBundle);
        Bundle sellBundle = new Bundle();
        sellBundle.putBoolean(MarketplaceActivity.MODE_BUY, false);
        // The sell tab turns buying off, so it lists only plants that can be sold, and a tap there
        // opens the sell screen.
        sellBundle.putBoolean(MarketplaceActivity.MODE_SELL, true);
        _tabsAdapter.addTab(_tabHost.newTabSpec("sell").setIndicator(res.getString(R.string.sell), res.getDrawable(R.drawable.ic_tab_sell)), 
                MarketplaceActivity.class, sellBundle);
        
        // The current tab is set after both tabs exist, so that index 1 refers to a tab that has
        // been added.
        _tabHost.setCurrentTab(tab);
    }
}
