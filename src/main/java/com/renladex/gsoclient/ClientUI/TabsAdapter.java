package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * The tab adapter of the tab activities (PlayerTabActivity,
 * MarketplaceTabActivity). The TabHost only shows the tab headers, each tab's content being an
 * empty view; the ViewPager shows one fragment per tab. Picking a tab moves the pager, and paging
 * moves the tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private final Context _context;
	private final TabHost _tabHost;
	private final ViewPager _viewPager;
	private final ArrayList<TabInfo> _tabs = new ArrayList<TabInfo>();

	/**
	 * What a tab's fragment is built from, in tab order.
	 */
	private static final class TabInfo {
		private final Class<?> _class;
		private final Bundle _args;

		TabInfo(Class<?> clss, Bundle args) {
			_class = clss;
			_args = args;
		}
	}

	/**
	 * The TabHost's own content for every tab: an empty view of no size.
	 */
	private static class EmptyTabFactory implements TabHost.TabContentFactory {
		private final Context _context;

		public EmptyTabFactory(Context context) {
			_context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(_context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		_context = activity;
		_tabHost = tabHost;
		_viewPager = pager;
		_tabHost.setOnTabChangedListener(this);
		_viewPager.setAdapter(this);
		_viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Adds a tab whose page is a fragment of the given class, built with the given arguments.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new EmptyTabFactory(_context));
		_tabs.add(new TabInfo(clss, args));
		// The pager learns of the new page before the TabHost adds the tab, because adding the
		// first tab selects it and moves the pager.
		notifyDataSetChanged();
		_tabHost.addTab(tabSpec);
	}

	@Override
	public int getCount() {
		return _tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = _tabs.get(position);
		return Fragment.instantiate(_context, info._class.getName(), info._args);
	}

	@Override
	public void onTabChanged(String tabId) {
		_viewPager.setCurrentItem(_tabHost.getCurrentTab());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		_tabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
