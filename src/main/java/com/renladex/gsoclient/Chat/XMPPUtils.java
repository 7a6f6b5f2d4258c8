/*
 * Static helpers for chat addresses: they complete a bare user name into a full address and split
 * out the account part or the part after the last '/'. encodeName and decodeName return their
 * input unchanged.
 */
package com.renladex.gsoclient.Chat;

public class XMPPUtils 
{
	public static String canonicizeContact(String user)
	{
		String cleansedUser = XMPPUtils.encodeName(user);
		if (!cleansedUser.contains("@"))
		{
			// Only names without '@' are lowercased, so 'Bob' becomes 'bob@' followed by the chat
			// server domain.
			cleansedUser = user.toLowerCase();
			cleansedUser += "@";
			cleansedUser += "chat.gameserver.example";
		} 
		return cleansedUser;
	}
	
	public static String encodeName(String name)
	{
		return name;
	}
	
	public static String decodeName(String name)
	{
		return name;
	}
	
	public static String accountName(String address)
	{
		String[] tokens = address.split("@");
		return decodeName(tokens[0]);
	}
	
	public static String groupChatFrom(String address)
	{
		String[] tokens = address.split("/");
		// Returns the last '/'-separated part, such as 'nick' in 'room@host/nick', or the whole
		// address when there is no '/'.
		return tokens[tokens.length-1];		
	}
}
