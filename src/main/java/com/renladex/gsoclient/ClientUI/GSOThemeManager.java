/*
 * Holds the process-wide theme choice and hostility-color flag, and maps abstract HUD color roles
 * to Android color resource ids. getHudColor switches on the current theme to one of five private
 * per-theme mappers, each with a case for every HUDCOLOR constant. getNoHostilityColor picks a
 * color by faction id, independent of the theme. The setters return whether the stored value
 * actually changed, so callers can redraw only on a real change.
 */
package com.renladex.gsoclient.ClientUI;

import com.renladex.gsoclient.R;

/**
 * Singleton class that keeps track of the current GSOClient Theme (color scheme).  
 * @see GSOTheme.THEME
 * @see GSOTheme
 */
public class GSOThemeManager {
	
	public static final int DEFAULT_COLOR_FACTION = 0;
	
	// min 1, max 3 supported
	public static final int MIN_COLOR_FACTIONS = 1;
	public static final int MAX_COLOR_FACTIONS = 3;	
	
	/**
	 * Drawing roles that callers request colors for. A new constant needs a case in each of the
	 * five theme mappers; otherwise that theme returns ERROR_COLOR for it.
	 */
	public enum HUDCOLOR {
	
		PLANT_OVERLAY_BG,
		PLANT_OVERLAY_MOVE,
		MY_OVERLAY_SPOT,
		MY_OVERLAY_SPOT_NOSAT,
		MY_OVERLAY_BG,
		MY_OVERLAY_TEXT,
		ACTIVE_ITEM_BORDER,
		MY_PLANT_INDICATOR,
		FRIENDLY_PLANT_INDICATOR,
		HOSTILE_PLANT_INDICATOR,
		BATTLE_PLANT_INDICATOR,
		CONTRAST,
		PLANT_SPOT
	}
	
	/**
	 * Created lazily by getInstance and then shared through this static field by every caller.
	 */
	private static GSOThemeManager _singleton = null;
	
	/**
	 * Starts as CLEAR, with hostility colors on, until a setter changes them.
	 */
	private GSOTheme.THEME _theme = GSOTheme.THEME.CLEAR;
	private boolean _hostilityColors = true;

	/**
	 * Returns the single shared manager, constructing it on the first call, so a theme set
	 * anywhere is seen everywhere.
	 */
	public static GSOThemeManager getInstance() {
		if (_singleton == null) {
			_singleton = new GSOThemeManager();
		}
		return _singleton;
	}
	
	/**
	 * Sets the current theme.
	 * @return true if the theme changed
	 */
	public boolean setTheme(GSOTheme.THEME theme) {
		
		// Enum constants are unique instances, so reference comparison detects a real change. With
		// the theme at CLEAR, setTheme(NATURE) returns true, and repeating it returns false.
		boolean updated = _theme != theme;

		_theme = theme;

		return updated;
	}
	
	public GSOTheme.THEME getTheme() {
		return _theme;
	}
	
	public boolean setHostilityColors(boolean on) {
		
		// Same change test as setTheme: with the flag already true, setHostilityColors(true)
		// returns false and leaves it unchanged.
		boolean updated = _hostilityColors != on;
		_hostilityColors  = on;
		return updated;
	}
	
	public boolean getHostilityColors() {
		return _hostilityColors;
	}

	/**
	 * @param color to get
	 * @return the mapped color
	 */	
	public int getHudColor(HUDCOLOR color) {
		// The result is an R.color resource id, not a packed ARGB value, so callers resolve it
		// through Resources before drawing. ERROR_COLOR is the fallback if no theme case assigns a
		// value.
		int retval = R.color.ERROR_COLOR;
		
		// Switching on a null theme throws NullPointerException, so setTheme must never be given
		// null.
		switch (_theme) {
		case CLEAR:
			retval = getClearHudColor(color);
			break;
		case NATURE:
			retval = getNatureHudColor(color);
			break;
		case KAWAII:
			retval = getKawaiiHudColor(color);
			break;
		case SHADES:
			retval = getShadesHudColor(color);
			break;
		case FORTUNE:
			retval = getRenegadeHudColor(color);
			break;
		default:
			break;
		}
		
		return retval;
	}
	
	/**
	 * Faction ids 1, 2 and 3 get their own colors. Every other id, including 0, 4, 5 and anything
	 * above 5, gets nohostile_other. For example, 2 gives nohostile_opus and 7 gives
	 * nohostile_other.
	 */
	public int getNoHostilityColor(long factionId) {
		
		int retval = R.color.nohostile_other;

		// Ids above 5 skip the switch entirely and keep the default color.
		if (factionId <= 5) {
			switch ((int) factionId) {
	
			case 1:
				retval = R.color.nohostile_insight;
				break;
			case 2:
				retval = R.color.nohostile_opus;
				break;
			case 3:
				retval = R.color.nohostile_node;
				break;
			default:
				break;
			}
		}
		
		return retval;
	}	
	
	/**
	 * Each per-theme mapper is a one-to-one table from role to that theme's color resource, and
	 * the five tables differ only in resource prefix. The ERROR_COLOR start covers any role
	 * without a case.
	 */
	private int getClearHudColor(HUDCOLOR color) {
		int retval = R.color.ERROR_COLOR;
		
		switch (color) {
		case PLANT_OVERLAY_BG:
			retval = R.color.clear_plant_overlay_bg;
			break;
		case PLANT_OVERLAY_MOVE:
			retval = R.color.clear_plant_overlay_move;
			break;
		case MY_OVERLAY_SPOT:
			retval = R.color.clear_my_overlay_spot;
			break;
		case MY_OVERLAY_SPOT_NOSAT:
			retval = R.color.clear_my_overlay_spot_nosat;
			break;
		case MY_OVERLAY_BG:
			retval = R.color.clear_my_overlay_bg;
			break;
		case MY_OVERLAY_TEXT:
			retval = R.color.clear_my_overlay_text;
			break;
		case ACTIVE_ITEM_BORDER:
			retval = R.color.clear_active_item_border;
			break;
		case MY_PLANT_INDICATOR:
			retval = R.color.clear_my_plant_indicator;
			break;
		case FRIENDLY_PLANT_INDICATOR:
			retval = R.color.clear_friendly_plant_indicator;
			break;
		case HOSTILE_PLANT_INDICATOR:
			retval = R.color.clear_hostile_plant_indicator;
			break;
		case BATTLE_PLANT_INDICATOR:
			retval = R.color.clear_battle_plant_indicator;
			break;		
		case CONTRAST:
			retval = R.color.clear_contrast;
			break;	
		case PLANT_SPOT:
			retval = R.color.clear_plant_spot;
			break;	
		default:
			break;
		}
		
		return retval;
	}
	
	private int getNatureHudColor(HUDCOLOR color) {
		int retval = R.color.ERROR_COLOR;
		
		switch (color) {
		case PLANT_OVERLAY_BG:
			retval = R.color.nature_plant_overlay_bg;
			break;
		case PLANT_OVERLAY_MOVE:
			retval = R.color.nature_plant_overlay_move;
			break;
		case MY_OVERLAY_SPOT:
			retval = R.color.nature_my_overlay_spot;
			break;
		case MY_OVERLAY_SPOT_NOSAT:
			retval = R.color.nature_my_overlay_spot_nosat;
			break;
		case MY_OVERLAY_BG:
			retval = R.color.nature_my_overlay_bg;
			break;
		case MY_OVERLAY_TEXT:
			retval = R.color.nature_my_overlay_text;
			break;
		case ACTIVE_ITEM_BORDER:
			retval = R.color.nature_active_item_border;
			break;
		case MY_PLANT_INDICATOR:
			retval = R.color.nature_my_plant_indicator;
			break;
		case FRIENDLY_PLANT_INDICATOR:
			retval = R.color.nature_friendly_plant_indicator;
			break;
		case HOSTILE_PLANT_INDICATOR:
			retval = R.color.nature_hostile_plant_indicator;
			break;
		case BATTLE_PLANT_INDICATOR:
			retval = R.color.nature_battle_plant_indicator;
			break;	
		case CONTRAST:
			retval = R.color.nature_contrast;
			break;	
		case PLANT_SPOT:
			retval = R.color.nature_plant_spot;
			break;	
		default:
			break;
		}
		
		return retval;
	}	
	
	private int getKawaiiHudColor(HUDCOLOR color) {
		int retval = R.color.ERROR_COLOR;
		
		switch (color) {
		case PLANT_OVERLAY_BG:
			retval = R.color.kawaii_plant_overlay_bg;
			break;
		case PLANT_OVERLAY_MOVE:
			retval = R.color.kawaii_plant_overlay_move;
			break;
		case MY_OVERLAY_SPOT:
			retval = R.color.kawaii_my_overlay_spot;
			break;
		case MY_OVERLAY_SPOT_NOSAT:
			retval = R.color.kawaii_my_overlay_spot_nosat;
			break;
		case MY_OVERLAY_BG:
			retval = R.color.kawaii_my_overlay_bg;
			break;
		case MY_OVERLAY_TEXT:
			retval = R.color.kawaii_my_overlay_text;
			break;
		case ACTIVE_ITEM_BORDER:
			retval = R.color.kawaii_active_item_border;
			break;
		case MY_PLANT_INDICATOR:
			retval = R.color.kawaii_my_plant_indicator;
			break;
		case FRIENDLY_PLANT_INDICATOR:
			retval = R.color.kawaii_friendly_plant_indicator;
			break;
		case HOSTILE_PLANT_INDICATOR:
			retval = R.color.kawaii_hostile_plant_indicator;
			break;		
		case BATTLE_PLANT_INDICATOR:
			retval = R.color.kawaii_battle_plant_indicator;
			break;	
		case CONTRAST:
			retval = R.color.kawaii_contrast;
			break;	
		case PLANT_SPOT:
			retval = R.color.kawaii_plant_spot;
			break;	
		default:
			break;
		}
		
		return retval;
	}	
	
	private int getShadesHudColor(HUDCOLOR color) {
		int retval = R.color.ERROR_COLOR;
		
		switch (color) {
		case PLANT_OVERLAY_BG:
			retval = R.color.shades_plant_overlay_bg;
			break;
		case PLANT_OVERLAY_MOVE:
			retval = R.color.shades_plant_overlay_move;
			break;
		case MY_OVERLAY_SPOT:
			retval = R.color.shades_my_overlay_spot;
			break;
		case MY_OVERLAY_SPOT_NOSAT:
			retval = R.color.shades_my_overlay_spot_nosat;
			break;
		case MY_OVERLAY_BG:
			retval = R.color.shades_my_overlay_bg;
			break;
		case MY_OVERLAY_TEXT:
			retval = R.color.shades_my_overlay_text;
			break;
		case ACTIVE_ITEM_BORDER:
			retval = R.color.shades_active_item_border;
			break;
		case MY_PLANT_INDICATOR:
			retval = R.color.shades_my_plant_indicator;
			break;
		case FRIENDLY_PLANT_INDICATOR:
			retval = R.color.shades_friendly_plant_indicator;
			break;
		case HOSTILE_PLANT_INDICATOR:
			retval = R.color.shades_hostile_plant_indicator;
			break;	
		case BATTLE_PLANT_INDICATOR:
			retval = R.color.shades_battle_plant_indicator;
			break;	
		case CONTRAST:
			retval = R.color.shades_contrast;
			break;	
		case PLANT_SPOT:
			retval = R.color.shades_plant_spot;
			break;
		default:
			break;
		}
		
		return retval;
	}		
	
	/**
	 * Table used for the FORTUNE theme, whose color resources carry the renegade prefix rather
	 * than the theme's own name.
	 */
	private int getRenegadeHudColor(HUDCOLOR color) {
		int retval = R.color.ERROR_COLOR;
		
		switch (color) {
		case PLANT_OVERLAY_BG:
			retval = R.color.renegade_plant_overlay_bg;
			break;
		case PLANT_OVERLAY_MOVE:
			retval = R.color.renegade_plant_overlay_move;
			break;
		case MY_OVERLAY_SPOT:
			retval = R.color.renegade_my_overlay_spot;
			break;
		case MY_OVERLAY_SPOT_NOSAT:
			retval = R.color.renegade_my_overlay_spot_nosat;
			break;
		case MY_OVERLAY_BG:
			retval = R.color.renegade_my_overlay_bg;
			break;
		case MY_OVERLAY_TEXT:
			retval = R.color.renegade_my_overlay_text;
			break;
		case ACTIVE_ITEM_BORDER:
			retval = R.color.renegade_active_item_border;
			break;
		case MY_PLANT_INDICATOR:
			retval = R.color.renegade_my_plant_indicator;
			break;
		case FRIENDLY_PLANT_INDICATOR:
			retval = R.color.renegade_friendly_plant_indicator;
			break;
		case HOSTILE_PLANT_INDICATOR:
			retval = R.color.renegade_hostile_plant_indicator;
			break;
		case BATTLE_PLANT_INDICATOR:
			retval = R.color.renegade_battle_plant_indicator;
			break;	
		case CONTRAST:
			retval = R.color.renegade_contrast;
			break;	
		case PLANT_SPOT:
			retval = R.color.renegade_plant_spot;
			break;
		default:
			break;
		}
		
		return retval;
	}		
	
	
}
