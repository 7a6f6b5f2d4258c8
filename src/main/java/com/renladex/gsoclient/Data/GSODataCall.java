/*
 * Describes one request to the game server as a command plus arguments, turns it into a URL path
 * with toUri, and rebuilds it from a path with parseUri. The static factories pick constructor
 * overloads, and every overload ends in the ten-argument constructor, which swaps the character-id
 * placeholder for the current character's id and replaces a missing location with (0,0). Most
 * paths read: base URL, command, client version, optional character id, latitude, longitude,
 * height, width, then command-specific segments; parseUri walks the same order, so the two
 * switches must change together. Equality and ordering compare the command, character, locations
 * and extra fields.
 */
package com.renladex.gsoclient.Data;

import android.net.Uri;

import com.renladex.gsoclient.Data.GSOCallCommands.COMMAND;
import com.google.android.maps.GeoPoint;

import java.util.List;

public class GSODataCall implements
		Comparable<GSODataCall>
{
	/**
	 * Sent as the segment after the command; parseUri parses it but keeps no value.
	 */
	public static final int GSOClientVersion = 5;
	
	/**
	 * Sentinel that the ten-argument constructor replaces with the current character's id, or 0
	 * when there is none.
	 */
	private static final long MY_CHARACTER_PLACEHOLDER_ID = -100;
	/**
	 * Static and rewritten by every construction, so all instances build URIs against the most
	 * recently read server base URL.
	 */
	private static String _base_url;
	
	private COMMAND _cmd;
	private long _charId;
	private GeoPoint _location;
	private long _extraId;
	private String _extraString;
	private GeoPoint _extraLocation;
	private int _quantity;
	private String _email;
	private String _name;
	private String _password;
	/**
	 * Used only by PURCHASECREDITS; set through setters after construction and not part of
	 * compareTo or equals.
	 */
	private int _startId;
	private String _notificationId;
	private String _orderId;
	private String _productId;
	
	/**
	 * Appended after latitude and longitude for every command in the general branch of toUri;
	 * public, so callers can change them before toUri runs.
	 */
	public int _height;
	public int _width;
	
	/**
	 * Reached by every other constructor through the ten-argument one, so each new call refreshes
	 * the shared base URL.
	 */
	public GSODataCall()
	{
		_base_url = GSOServer.getInstance().serverBaseUrl();
	}
	
	/**
	 * Example: a HARVEST call for character 7 at latitude 1000000, longitude 2000000 E6, height
	 * 480, width 320 and plant 42 yields base/<command>/5/7/1000000/2000000/480/320/42. Commands
	 * missing from both switches make it throw a plain Exception.
	 */
	public Uri toUri() throws Exception
	{
		Uri.Builder b = Uri.parse(_base_url).buildUpon();
		b.appendPath(_cmd.toString());
		b.appendPath(Integer.toString(GSOClientVersion));
		switch(_cmd)
		{
		// These commands carry only the command and version segments.
		case INITIALDATA:
		case ACHIEVEMENTS:
		{
		}
		break;
		case FEEDBACK:
		{
			// Falls back to a fixed name when no character is loaded; the message travels in
			// _extraString.
			String name = "Anonymous";
			if(GSODataProvider.getInstance().myCharacter()!=null)
			{
				name = GSODataProvider.getInstance().myCharacter().name();
			}
			// Each string is escaped with Uri.encode and then appended as already encoded, so the
			// builder does not escape it a second time.
			b.appendEncodedPath(Uri.encode(name));
			b.appendEncodedPath(Uri.encode(_extraString));
		}
		break;
		default:
		{
			if(usesCharId(_cmd))
			{
				b.appendPath(Long.toString(_charId));
			}
			// Coordinates are integer microdegrees, so 51.5 degrees is sent as 51500000.
			int lat=0;
			int lng=0;

			if(_location!=null){
				lat = _location.getLatitudeE6();
				lng = _location.getLongitudeE6();
			}
			b.appendPath(Integer.toString(lat));
			b.appendPath(Integer.toString(lng));
			b.appendPath(Integer.toString(_height));
			b.appendPath(Integer.toString(_width));
			switch(_cmd)
			{
			case UPDATE:
			case GATHER:
			case LISTMYPLANTS:
			case REGIONS:			
			case LISTMYREGIONS:
				//charId, lat, lng, height, width
			{
			}
			break;
			case LISTMYNOTIFICATIONS:
			{
				// A fixed zero segment, which parseUri reads back as extraId 0.
				b.appendPath("0");
			}
			break;
			case JOINFACTION:
			{
				b.appendPath(Long.toString(_extraId));
			}
			break;
			case CHANGEEMAIL:
			{
				b.appendEncodedPath(Uri.encode(_extraString));
			}
			break;
			case CHANGEPASSWORD:
			{
				b.appendEncodedPath(Uri.encode(_extraString));
			}
			break;
			case CREATECHAR:
			{
				b.appendEncodedPath(Uri.encode(_extraString));
				b.appendEncodedPath(Uri.encode(_email));
			}
			break;
			case RENAMEREGION:
			case RENAMEITEM:
			{
				b.appendPath(Long.toString(_extraId));
				b.appendEncodedPath(Uri.encode(_extraString));
			}
			break;
			case KILLPLANT:
			case HARVEST:
			{
				b.appendPath(Long.toString(_extraId));
			}
			break;
			case LOGIN:
			case REMINDPASSWORD:
			case SEARCHCHAR:
			{
				b.appendEncodedPath(Uri.encode(_extraString));
			}
			break;
			case PLANTSEED:
			{
				// Needs a non-null _extraLocation; the seed spot travels separately from the
				// call's own location.
				b.appendPath(Long.toString(_extraId));
				b.appendPath(Integer.toString(_extraLocation.getLatitudeE6()));
				b.appendPath(Integer.toString(_extraLocation.getLongitudeE6()));
			}
			break;
			case SELLPLANT:
			case PURCHASEPLANT:
			{
				b.appendPath(Long.toString(_extraId));
				// The int quantity is written through Long.toString, which gives the same digits.
				b.appendPath(Long.toString(_quantity));
			}
			break;
			case PURCHASECREDITS:
			{
				// These five segments must keep this order, since parseUri reads them back by
				// position.
				b.appendPath(Long.toString(_extraId));
				b.appendPath(Integer.toString(_startId));
				b.appendEncodedPath(Uri.encode(_productId));
				b.appendEncodedPath(Uri.encode(_orderId));
				b.appendEncodedPath(Uri.encode(_notificationId));
			}
			break;
			default:
				throw new Exception();
			}
		}

		}

		return b.build();
		
	}
	
	public COMMAND getCmd() {
		return _cmd;
	}
	public long getCharId() {
		return _charId;
	}
	public GeoPoint getLocation() {
		return _location;
	}
	
	public long getExtraId() {
		return _extraId;
	}
	
	public String getExtraString() {
		return _extraString;
	}
	
	public String getEmail() {
		return _email;
	}
	
	public GeoPoint getExtraLocation() {
		return _extraLocation;
	}
	
	public int getQuantity() {
		return _quantity;
	}
	
	/**
	 * Height and width are widened to long here even though the fields are int.
	 */
	public long getHeight() {
		return _height;
	}
	
	public long getWidth() {
		return _width;
	}
	
	/**
	 * Stored only; toUri never puts the name or password into the path.
	 */
	public void setLogin(String name, String password)
	{
		_name=name;
		_password=password;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getPassword()
	{
		return _password;
	}
	
	public void setStartId(int startId)
	{
		_startId = startId;
	}
	
	public int getStartId()
	{
		return _startId;
	}
	
	public void setNotificationId(String notificationId)
	{
		_notificationId=notificationId;
	}
	
	public String getNotificationId()
	{
		return _notificationId;
	}
	
	public void setOrderId(String orderId)
	{
		_orderId=orderId;
	}
	
	public String getOrderId()
	{
		return _orderId;
	}
	
	public void setProductId(String productId)
	{
		_productId=productId;
	}
	
	
	public String getProductId()
	{
		return _productId;
	}
	
	public static GSODataCall createFeedback(String feedbackMessage)
	{
		return new GSODataCall(COMMAND.FEEDBACK, 0, feedbackMessage, 0, 0);
	}
	
	/**
	 * The long argument becomes the extraId segment; start, product, order and notification ids
	 * must be set afterwards through the setters.
	 */
	public static GSODataCall createPurchaseCredits(long notificationId, int height, int width)
	{
		return new GSODataCall(COMMAND.PURCHASECREDITS, notificationId, height, width);
	}
	
	/**
	 * The GeoPoint overload uses the placeholder id, so the current character's id is filled in.
	 */
	public static GSODataCall createUpdate(GeoPoint currentLocation, int height, int width)
	{
		return new GSODataCall(COMMAND.UPDATE, currentLocation, height, width);
	}
	
	public static GSODataCall createRegions(GeoPoint curLocation, int height, int width)
	{
		return new GSODataCall(COMMAND.REGIONS, curLocation, height, width);
	}

	/**
	 * curLocation becomes the extra location, while the call's own location is chosen by the
	 * six-argument constructor from the command's setting.
	 */
	public static GSODataCall createPlantSeed(long plantId, GeoPoint curLocation, int height, int width)
	{
		return new GSODataCall(COMMAND.PLANTSEED, plantId, curLocation, height, width);
	}

	public static GSODataCall createHarvest(long plantId, int height, int width)
	{
		return new GSODataCall(COMMAND.HARVEST, plantId, height, width);
	}

	public static GSODataCall createKillPlant(long plantId, int height, int width)
	{
		return new GSODataCall(COMMAND.KILLPLANT, plantId, height, width);
	}
	
	public static GSODataCall createListMyPlants(int height, int width)
	{
		return new GSODataCall(COMMAND.LISTMYPLANTS, height, width);
	}

	public static GSODataCall createListMyRegions(int height, int width)
	{
		return new GSODataCall(COMMAND.LISTMYREGIONS, height, width);
	}
	
	public static GSODataCall createRename(long plantId, String name, int height, int width)
	{
		return new GSODataCall(COMMAND.RENAMEITEM, plantId, name, height, width);
	}
	
	public static GSODataCall createRenameRegion(long regionId, String name, int height, int width)
	{
		return new GSODataCall(COMMAND.RENAMEREGION, regionId, name, height, width);
	}

    public static GSODataCall createCreateCharacter(String name, String email, GeoPoint loc, int height, int width)
    {
    	// Character id 0 is passed directly because CREATECHAR carries no character segment; the
    	// name travels as the extra string.
    	return new GSODataCall(COMMAND.CREATECHAR, 0, loc, 0, name, email, null, 0, height, width);
    }
        
    public static GSODataCall createJoinFaction(Faction faction, GeoPoint geoPoint, int height, int width)
    {
    	// Reads the current character's id directly, so a character must already be loaded when
    	// this is called.
    	return new GSODataCall(COMMAND.JOINFACTION, GSODataProvider.getInstance().myCharacter().id(), geoPoint, faction.id(), null, null, null, 0, height, width);
    }
    
    public static GSODataCall createChangeEmail(String newEmail, int height, int width) 
    {
    	return new GSODataCall(COMMAND.CHANGEEMAIL, 0, newEmail, height, width);
	}
    
    public static GSODataCall createChangePassword(String newPw, int height, int width) 
    { 
    	return new GSODataCall(COMMAND.CHANGEPASSWORD, 0, newPw, height, width);
	}
    
    public static GSODataCall createLogin(String name, GeoPoint loc, int height, int width)
	{
		return new GSODataCall(COMMAND.LOGIN, 0, loc, 0, name, null, null, 0, height, width);
	}
    
    public static GSODataCall createRemindPassword(String name, GeoPoint loc, int height, int width)
    {
    	return new GSODataCall(COMMAND.REMINDPASSWORD, 0, loc, 0, name, null, null, 0, height, width);
    }
    
    public static GSODataCall createSearchChar(String term, GeoPoint loc, int height, int width)
    {
    	return new GSODataCall(COMMAND.SEARCHCHAR, 0, term, height, width);
    }
    
    public static GSODataCall createGather(int height, int width)
    {
    	return new GSODataCall(COMMAND.GATHER, height, width);
    }
    
    public static GSODataCall createPurchasePlant(long plantId, int quantity, int height, int width)
    {
    	GSODataCall c = new GSODataCall(COMMAND.PURCHASEPLANT, plantId, height, width);
    	// Quantity has no constructor parameter on this path, so it is set on the new object
    	// before returning.
    	c._quantity = quantity;
    	return c;
    }
    
    public static GSODataCall createSellPlant(long plantId, int quantity, int height, int width)
    {
    	GSODataCall c = new GSODataCall(COMMAND.SELLPLANT, plantId, height, width);
    	c._quantity = quantity;
    	return c;
    }
    
    public static GSODataCall createListAchievements()
    {
    	// All arguments are zero or null because the path holds only the command and version.
    	return new GSODataCall(COMMAND.ACHIEVEMENTS, 0, null, 0, null, null, null, 0, 0, 0);
    }
    
    public static GSODataCall createListPlantClasses()
    {
    	return new GSODataCall(COMMAND.INITIALDATA, 0, null, 0, null, null, null, 0, 0, 0);
    }

    public static GSODataCall createListMyNotifications(int height, int width)
    {
    	return new GSODataCall(COMMAND.LISTMYNOTIFICATIONS, height, width);
    }

    
	public GSODataCall(COMMAND cmd)
	{
		this(cmd, 0, null, null, 0, 0);
	}
	
	public GSODataCall(COMMAND cmd, int height, int width)
	{
		this(cmd, 0,null,null, height, width);
	}
	
	/**
	 * Uses the given location instead of looking one up, with the placeholder id for the
	 * character.
	 */
	public GSODataCall(COMMAND cmd, GeoPoint loc, int height, int width)
	{
		this(cmd, MY_CHARACTER_PLACEHOLDER_ID, loc, 0, null, null, null, 0, height, width);
	}
	
	public GSODataCall(COMMAND cmd, long extraId, int height, int width)
	{
		this(cmd, extraId,null,null, height, width);
	}
	
	public GSODataCall(COMMAND cmd, String str, int height, int width)
	{
		this(cmd, 0, str, null, height, width);
	}
	
	public GSODataCall(COMMAND cmd, long extraId, String extraString, int height, int width)
	{
		this(cmd, extraId, extraString,null, height, width);
	}


	public GSODataCall(COMMAND cmd, long extraId, GeoPoint loc, int height, int width)
	{
		this(cmd, extraId,null,loc, height, width);
	}


	public GSODataCall(COMMAND cmd, long extraId, String extraString, GeoPoint extraLocation, int height, int width)
	{
		// When the command uses the player location, the last known device position is converted
		// to a GeoPoint; otherwise the map window's centre is used. A null result still becomes
		// (0,0) in the ten-argument constructor.
		this(cmd, MY_CHARACTER_PLACEHOLDER_ID,
		    cmd.usePlayerLocation() ?
		          GSODataUtils.getGeoPointFromLocation(GSODataProvider.getInstance().getLastKnownLocation()) :
		          GSODataProvider.getInstance().getWindowCenter(),
		      extraId, extraString, null, extraLocation, 0, height, width);
	}
	
	/**
	 * The only constructor that assigns the fields; all others reach it.
	 */
	public GSODataCall(COMMAND cmd, long charId, GeoPoint location, long extraId, String extraString, String email, GeoPoint extraLocation, int quantity, int height, int width)
	{
		this();
		// With no current character the call carries character id 0, which the server refuses
		// where a command needs one.
		if(charId==MY_CHARACTER_PLACEHOLDER_ID)
		{
			MyCharacter me=GSODataProvider.getInstance().myCharacter();
			charId=(me==null)?0:me.id();
		}
		_charId=charId;
		
		_location=location;
		if(_location==null)
		{
			_location=new GeoPoint(0,0);
		}
		
		_cmd=cmd;
		_extraId=extraId;
		_extraString=extraString;
		_extraLocation=extraLocation;
		_quantity=quantity;
		_height=height;
		_width=width;
		_email=email;
	}


	public String getNotificationUrl(Notification notification)
	{
		// Share links depend only on the given objects' ids, not on this call's fields.
		return "http://share.garden.example/notification/" + Long.toString(notification.id());
	}
	
	public String getAchievementUrl(Character me, Achievement a)
	{
		return "http://share.garden.example/achievement/" + Long.toString(me.id()) + "/" + Long.toString(a.id());
	}
	
	public String getCampaignUrl(Character me, Campaign a)
	{
		return "http://share.garden.example/campaign/" + Long.toString(me.id()) + "/" + Long.toString(a.id());
	}
	
	
	public String toString()
	{
		// Only the command name, so different calls with the same command print the same.
		return _cmd.toString(); 
	}
	
	public boolean equals(Object that)
	{
		if (that == this) return true;
		if (!(that instanceof GSODataCall)) return false;
		GSODataCall t = (GSODataCall) that;

		// Equality follows compareTo, so two calls are equal when the command, character,
		// location, extra id, extra string and extra location all match.
		return (compareTo(t)==0);
	}

	public int hashCode()
	{
		// Hashes on the command id alone, which agrees with equals because equal calls always
		// share a command.
		return (0 | _cmd.id());
	}
	
	/**
	 * Compares field by field and stops at the first difference; two HARVEST calls that differ
	 * only in extraId 3 versus 5 give -1.
	 */
	public int compareTo(GSODataCall another)
	{
			long res = (_cmd.id()-another.getCmd().id());
			if(res>0) return 1;
			if(res<0) return -1;

			res=_charId-another.getCharId();
			if(res>0) return 1;
			if(res<0) return -1;

			// The location comparison result is returned as is once it is non-zero.
			res=GSODataUtils.geoPointCompareTo(_location, another.getLocation());
			if(res!=0) return (int)res;
			
			res=_extraId-another.getExtraId();
			if(res>0) return 1;
			if(res<0) return -1;
			
			// A null string sorts before a non-null one, whichever call holds it.
			if(this._extraString!=null || another.getExtraString()!=null)
			{
				if(this._extraString==null) return -1;
				if(another.getExtraString()==null) return 1;
				res=_extraString.compareTo(another.getExtraString());
				if(res!=0) return (int)res;
			}
			
			// Extra locations are compared last; height, width, quantity and email never affect
			// the order.
			res=GSODataUtils.geoPointCompareTo(_extraLocation, another.getExtraLocation());
			if(res!=0) return (int)res;
			return 0;
	}
	
	/**
	 * Shared by toUri and parseUri, so both add or skip the character segment for the same
	 * commands.
	 */
	private static boolean usesCharId(COMMAND cmd) 
	{
		switch(cmd)
		{
		// these calls carry no character id in their path
		case LOGIN:
		case REMINDPASSWORD:
		case INITIALDATA:
		case CREATECHAR:
		case FEEDBACK:
		case ACHIEVEMENTS:
			return false;
		}
		return true;
	}
	
	/**
	 * Reads path segments with a running index in toUri's order; too few segments make get throw,
	 * and a non-numeric segment where a number is expected throws NumberFormatException.
	 */
	public static GSODataCall parseUri(Uri u) throws Exception
	{
		COMMAND cmd;
		long charId=0;
		GeoPoint loc = new GeoPoint(0,0);
		long extraId=0;
		GeoPoint extraLocation=null;
		String extraString=null;
		String email=null;
		int quantity=0;
		int height=0;
		int width=0;

		int startId=0;
		String productId=null;
		String orderId=null;
		String notificationId=null;
		int i=0;
		List<String> seg = u.getPathSegments();
		cmd = COMMAND.fromString(seg.get(i++));
		// Parsed only so that a non-numeric version fails; the value is discarded.
		Integer.parseInt(seg.get(i++));
		
		switch(cmd)
		{
		case INITIALDATA:
		case ACHIEVEMENTS:
		{
		}
		break;
		case FEEDBACK:
		{
			// The sender-name segment is read and skipped; only the message is kept.
			seg.get(i++);
			extraString = seg.get(i++);
		}
		break;
		default:
		{
			if(usesCharId(cmd))
			{
				// This index step is skipped for commands without a character segment, which
				// shifts every later read.
				charId = Long.parseLong(seg.get(i++));
			}
			int lat = Integer.parseInt(seg.get(i++));
			int lng = Integer.parseInt(seg.get(i++));
			loc = new GeoPoint(lat,lng);
			height = Integer.parseInt(seg.get(i++));
			width = Integer.parseInt(seg.get(i++));
		
			switch(cmd)
			{
			case UPDATE:
			case GATHER:
			case LISTMYPLANTS:
			case REGIONS:
			case LISTMYREGIONS:
			{
				//charId, lat, lng, height, width
			}
			break;
			case LISTMYNOTIFICATIONS:
			{
				extraId = Long.parseLong(seg.get(i++));
			}
			break;
			case JOINFACTION:
			{
				extraId = Long.parseLong(seg.get(i++));
			}
			break;
			case CHANGEEMAIL:
			{
				extraString = seg.get(i++);
			}
			break;
			case CHANGEPASSWORD:
			{
				extraString = seg.get(i++);
			}
			break;
			case CREATECHAR:
			{
				extraString = seg.get(i++);
				email = seg.get(i++);
			}
			break;
			case RENAMEREGION:
			case RENAMEITEM:
			{
				extraId = Long.parseLong(seg.get(i++));
				extraString = seg.get(i++);
			}
			break;
			case KILLPLANT:
			case HARVEST:
			{
				extraId = Long.parseLong(seg.get(i++));
			}
			break;
			case LOGIN:
			case REMINDPASSWORD:
			case SEARCHCHAR:
			{
				extraString = seg.get(i++);
			}
			break;
			case PLANTSEED:
			{
				extraId = Long.parseLong(seg.get(i++));
				// Reuses the lat and lng variables for the seed spot after the call's own location
				// has already been built.
				lat = Integer.parseInt(seg.get(i++));
				lng = Integer.parseInt(seg.get(i++));
				extraLocation = new GeoPoint(lat,lng);
			}
			break;
			case SELLPLANT:
			case PURCHASEPLANT:
			{
				extraId = Long.parseLong(seg.get(i++));
				quantity = Integer.parseInt(seg.get(i++));
			}
			break;
			case PURCHASECREDITS:
			{
				extraId = Long.parseLong(seg.get(i++));
				startId = Integer.parseInt(seg.get(i++));
				productId = seg.get(i++);
				orderId = seg.get(i++);
				notificationId = seg.get(i++);
			}
			break;
			default:
				throw new Exception();
			}
		}
		}
		// charId goes in unchanged, so the placeholder lookup applies only if the path itself held
		// the sentinel value.
		GSODataCall result = new GSODataCall(cmd, charId, loc, extraId, extraString, email, extraLocation, quantity, height, width);
		
		// These four values have no constructor parameters, so they are copied over with setters.
		if(cmd == COMMAND.PURCHASECREDITS)
		{
			result.setStartId(startId);
			result.setOrderId(orderId);
			result.setProductId(productId);
			result.setNotificationId(notificationId);
		}
		
		return result;
	}
	
}
