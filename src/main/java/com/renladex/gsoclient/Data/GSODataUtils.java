/*
 * Static helpers for map geometry, player standing and date strings used by the data classes. Map
 * positions are GeoPoints in microdegrees (degrees times 1,000,000); the range helpers project a
 * point offset by a microdegree range through the map Projection to turn it into a pixel distance,
 * and the standing helpers compare character ids, then faction ids.
 */
package com.renladex.gsoclient.Data;

import android.graphics.Point;
import android.location.Location;

import com.renladex.gsoclient.ClientUI.GSOUtils.STANDING;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GSODataUtils {

	private static String _dateFmt = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Straight-line distance in microdegrees, treating latitude and longitude as flat axes; for dx
	 * = 3000 and dy = 4000 it returns 5000, and it returns 0 when either point is null.
	 */
	static public long geoRange(GeoPoint one, GeoPoint two) {
		long l = 0;
		if ((one!= null) && (two != null))
		{
			long dx = one.getLongitudeE6() - two.getLongitudeE6();
			long dy = one.getLatitudeE6() - two.getLatitudeE6();
			long val = (dx*dx) + (dy*dy);
			l = (long)Math.sqrt(val);
		}
		return l;
	}
	
	static public int getRadius(Projection proj, Point point, GeoPoint loc, int range) {
		return getLatitudeRange(proj,point,loc,range);
	}


	/**
	 * Offsets loc northward by range microdegrees, projects that point and returns its vertical
	 * pixel gap from point; for the result to measure range on screen, point must be loc's own
	 * projected position. getRadius() uses this latitude form.
	 */
	static public int getLatitudeRange(Projection proj, Point point, GeoPoint loc, int range) {
		GeoPoint gpRange = new GeoPoint(loc.getLatitudeE6()+range, loc.getLongitudeE6());
		Point ptRange = new Point();
		proj.toPixels(gpRange, ptRange);
		return Math.abs(ptRange.y - point.y);
	}
	
	static public int getLongitudeRange(Projection proj, Point point, GeoPoint loc, int range) {
		GeoPoint gpRange = new GeoPoint(loc.getLatitudeE6(), loc.getLongitudeE6()+range);
		Point ptRange = new Point();
		proj.toPixels(gpRange, ptRange);
		return Math.abs(ptRange.x - point.x);		
	}
	
	/**
	 * Converts degrees to microdegrees with truncation toward zero, so 51.5 becomes 51500000; a
	 * null Location gives the point 0,0.
	 */
	static public GeoPoint getGeoPointFromLocation(Location loc) {
		
		GeoPoint point;
		if (loc == null)
			point = new GeoPoint(0,0);
		else {
			Double latitude = loc.getLatitude()*1000000;
			Double longitude = loc.getLongitude()*1000000;
			point = new GeoPoint(latitude.intValue(),
					longitude.intValue());
		}
		return point;
	}

	/**
	 * Pixel distance, with the squares taken as long so large coordinates cannot overflow before
	 * the square root.
	 */
	static public int pointToPointRange(Point pOne, Point pTwo) {
		long dx = pOne.x - pTwo.x;
		long dy = pOne.y - pTwo.y;
		long val = (dx*dx) + (dy*dy);		
		return (int)Math.sqrt(val);		
	}

	/**
	 * Null characters and the same character id both count as ME; otherwise the answer comes from
	 * the two factions.
	 */
	static public STANDING getStanding(Character base, Character other) {
		
		if ((base == null) || (other == null)) return STANDING.ME;
		if (base.id() == other.id()) return STANDING.ME;
		return getStanding(base.faction(), other.faction());
		
	}

	static public STANDING getStanding(Faction base, Faction other) {
		
		// The same faction id is FRIENDLY, any other id is HOSTILE, and a missing faction falls
		// back to ME.
		if ((base == null) || (other == null)) return STANDING.ME;
		if (base.id() == other.id()) return STANDING.FRIENDLY;
		return STANDING.HOSTILE;
		
	}

	static public String dateToString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(_dateFmt);
		if (formatter != null)
			return formatter.format(date);
		return "";
	}
	
	static public String dateToShortString(Date date) {
		// No pattern is given, so the default pattern and locale of SimpleDateFormat apply.
		SimpleDateFormat formatter = new SimpleDateFormat();
		if (formatter != null)
			return formatter.format(date);
		return "";
	}
	
	/**
	 * The parse runs in the default time zone; text that does not match the pattern throws
	 * ParseException.
	 */
	static public Date stringToDate(String strDate) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(_dateFmt);
		if (formatter != null)
			return formatter.parse(strDate);
		return new Date();
	};
	
	/**
	 * Times less than a second apart count as equal, so 12:00:00.200 and 12:00:00.900 give 0;
	 * otherwise the usual Date ordering applies.
	 */
	static public int compareDate(Date from, Date to){
		if (Math.abs(from.getTime() - to.getTime())< 1000)
			return 0;
		return from.compareTo(to);
	}
	
	/**
	 * Null sorts before any point; then latitude decides, and longitude only breaks ties.
	 */
	static public int geoPointCompareTo(GeoPoint g1, GeoPoint g2) {
		
		if (g1 == null)
			if (g2 == null)
				return 0;
			else return -1;
		if (g2 == null)
			if (g1 != null)
				return 1;
			else return 0;
			
		long res = g1.getLatitudeE6() - g2.getLatitudeE6();
		
		if (res > 0) return 1;
		if (res < 0) return -1;    	

		res = g1.getLongitudeE6() - g2.getLongitudeE6();
		
		if (res > 0) return 1;
		if (res < 0) return -1;    	
		
		return 0;
	}

	static public String readStringFromStream(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine() drops line breaks, so the lines are joined with nothing between them.
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		return total.toString();
	}


}
