/*
 * Shows one help item and rebuilds the whole screen on every create and resume. The item comes
 * either from extras (id, plus a mode under the class key) or from a help link whose tail is the
 * item's title. When a tutorial is running the screen shows cancel, previous and next; otherwise
 * it shows a single OK. Each button tells GSOHelpItems what to do next and then closes the screen.
 * The don't-show box appears only for items that support it when opened in context mode, and its
 * state is saved on OK.
 */
package com.renladex.gsoclient.ClientUI;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.ClientUI.GSOHelpItems.HELPITEM;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends GSOActivity 
{
	/**
	 * Stays null when neither source names a known item, which closes the screen.
	 */
	HELPITEM _item = null;
	private List<HELPITEM> linkedItems = new ArrayList<HELPITEM>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.help);
        
        // onResume also runs after onCreate, so on a first start the screen is filled twice.
        onDataChanged();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		onDataChanged();
	}
	
	private void onDataChanged()
	{
		boolean tutorial = GSOHelpItems.inTutorial();
		int mode = GSOHelpItems.MODE_HELP;
        Uri uri = getIntent().getData();
        
        if (uri == null)
        {
        	Bundle b = getIntent().getExtras();
        	// A missing id key reads as 0, and the missing class key reads as mode 0.
        	_item = HELPITEM.fromId(GSOUtils.getId(b));
        	mode = GSOUtils.getClass(b);
        	// The tutorial controls stay on only if the item shown is one of the tutorial pages.
        	if (!GSOHelpItems.isTutorial(_item))
        		tutorial = false;
        }
        else
        {
        	String str = uri.toString();
        	Log.i("GSOHelp", "Got " + str);
        	if (str.startsWith(GSOUtils.helpPrefix))
        	{
        		_item = GSOHelpItems.fromTitle(str.substring(GSOUtils.helpPrefix.length()));
        		// Pages opened from a link never show tutorial navigation.
        		tutorial = false;
        	}
        }
        
        if (_item == null)
        {
        	finish();
        	return;
        }
        
		TextView title = (TextView) findViewById(R.id.title);
		TextView message = (TextView) findViewById(R.id.message);
		ImageView image = (ImageView) findViewById(R.id.image);
		TextView second_message = (TextView) findViewById(R.id.second_message);
		Button links = (Button) findViewById(R.id.links);
		Button ok = (Button) findViewById(R.id.ok);
		Button cancel = (Button) findViewById(R.id.cancel);
		Button prev = (Button) findViewById(R.id.prev);
		Button next = (Button) findViewById(R.id.next);
		CheckBox dontShow = (CheckBox) findViewById(R.id.dontshow);
		
		title.setText(_item.title());
		// A resource id of 0 means the item has no such part, so the view is hidden.
		if (_item.message() > 0)
		{
			message.setVisibility(View.VISIBLE);
			message.setText(_item.message());
			GSOUtils.LinkifyText(message);
		}
		else
		{
			message.setVisibility(View.GONE);
		}
		
		if (_item.second_message() > 0)
		{
			second_message.setVisibility(View.VISIBLE);
			second_message.setText(_item.second_message());
			GSOUtils.LinkifyText(second_message);
		}
		else
		{
			second_message.setVisibility(View.GONE);
		}
		
		if (_item.image() > 0)
		{
			image.setVisibility(View.VISIBLE);
			image.setImageResource(_item.image());
		}
		else
		{
			image.setVisibility(View.GONE);
		}
		
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) findViewById(R.id.dontshow);
				// Stores the choice only when the box was shown; a checked box means the item
				// should stop appearing.
				if (_item.hasCanShow() && cb.getVisibility() == View.VISIBLE)
				{
					_item.setCanShow(!cb.isChecked());
				}
				
				finish();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GSOHelpItems.leaveTutorial();
				finish();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GSOHelpItems.nextTutorial();
				finish();
			}
		});

		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        GSOHelpItems.prevTutorial();
				finish();
			}
		});

		links.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HelpListActivity.launchHelpList(GSOClient.getInstance(), GSOClient.getInstance(), _item);
			}
		});

		if (tutorial)
		{
			cancel.setVisibility(View.VISIBLE);
			prev.setVisibility(View.VISIBLE);
			next.setVisibility(View.VISIBLE);
			// Previous is shown but disabled on the first tutorial page.
			prev.setEnabled(GSOHelpItems.hasTutorialPrev());
			ok.setVisibility(View.GONE);
		}
		else
		{
			cancel.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			prev.setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);
		}

		if (_item.hasCanShow() && (mode == GSOHelpItems.MODE_CONTEXT))
		{
			dontShow.setVisibility(View.VISIBLE);
			dontShow.setChecked(false);
		}
		else
		{
			dontShow.setVisibility(View.GONE);
		}
		
		// With no linked items the links button is hidden.
		linkedItems = _item.links();
		if (linkedItems.size() == 0)
			links.setVisibility(View.GONE);
	}
}
