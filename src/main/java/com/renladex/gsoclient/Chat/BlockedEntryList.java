/*
 * A list of blocked entries that can also return only their display names, in the list's current
 * order.
 */
package com.renladex.gsoclient.Chat;

import java.util.ArrayList;
import java.util.List;

public class BlockedEntryList extends ArrayList<BlockedEntryItem> {


	private static final long serialVersionUID = 1288684618684275409L;

	public List<String> strings()
	{
		// A new list is built on each call, so changing it does not affect the entries.
		ArrayList<String> s = new ArrayList<String>();
		for (BlockedEntryItem item: this) {
			s.add(item.name());
		}
		return s;
	}
}
