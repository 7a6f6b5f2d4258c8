/*
 * An ArrayList of roster rows, where strings() collects each row's display text in list order.
 */
package com.renladex.gsoclient.Chat;

import java.util.ArrayList;
import java.util.List;

public class RosterEntryList extends ArrayList<RosterEntryItem>
{
	private static final long serialVersionUID = 7162228083744211888L;

	public List<String> strings()
	{
		ArrayList<String> s = new ArrayList<String>();
		for (RosterEntryItem r : this)
		{
			s.add(r.text());
		}
		return s;
	}	
}
