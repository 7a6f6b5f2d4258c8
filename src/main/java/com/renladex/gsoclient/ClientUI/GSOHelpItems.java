/*
 * Keeps the catalogue of help topics and tutorial pages, and runs a step-by-step tutorial over
 * eight of those pages using static state. Each HELPITEM constant holds string and drawable
 * resource ids; 0 means "none". The static helpers walk ids upward from 0 through fromId and stop
 * at the first id that is missing, so ids must stay contiguous from 0. The tutorial methods share
 * _tutorial, _tutorialStep and _inTutorial, and the list fills itself lazily on first use. "Don't
 * show again" flags and the tutorial-done flag live in the default SharedPreferences of the
 * GSOClient instance.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.List;

public class GSOHelpItems {
	/**
	 * Each flag key is this prefix followed by the item's label, so two items that share a label
	 * and both have hasCanShow would share one flag.
	 */
	private static final String _prefDontShowAgainPrefix = "showhelp_";
	private static final String _prefDoneTutorial = "donetut";
	public static final int MODE_CONTEXT = 0;
	public static final int MODE_HELP= 1;
	public static final int MODE_TUTORIAL = 2;
	
	/**
	 * True between startTutorial (or a next/prev step) and leaveTutorial. Only inTutorial reads it
	 * back.
	 */
	private static boolean _inTutorial = false;
	private static ArrayList<HELPITEM> _tutorial = null;
	/**
	 * Index into _tutorial of the page now shown. It stays in 0..size-1 because next and prev
	 * check the bounds first.
	 */
	private static int _tutorialStep = 0;
	/**
	 * Built once by helpList and then returned on every call.
	 */
	private static ArrayList<HELPITEM> _helpList = null;

	/**
	 * Setting a flag to true only takes effect for items with hasCanShow; in the table below that
	 * is NOTIFICATION alone, so only its flag is reset.
	 */
	public static void clearShowHelp() {
		HELPITEM item;
		// With ids 0..42 and no gaps, the loop visits all 43 constants. A gap would silently end
		// it early.
		for (int i = 0; (item = HELPITEM.fromId(i)) != null; ++i)
		{
			item.setCanShow(true);
		}
	}
	
	/**
	 * Titles come back in id order and are resolved through titleString, so the first call reads
	 * each title from resources.
	 */
	public static ArrayList<String> titles() {
		HELPITEM item;
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; (item = HELPITEM.fromId(i)) != null; ++i)
		{
			ret.add(item.titleString());
		}
		return(ret);
	}
	
	/**
	 * The match is exact and case-sensitive, and the lowest id wins. Returns null when nothing
	 * matches.
	 */
	public static HELPITEM fromTitle(String title) {
		HELPITEM item;
		for (int i = 0; (item = HELPITEM.fromId(i)) != null; ++i)
		{
			if (item.titleString().equals(title)) return(item);
		}
		return(null);
	}
	
	/**
	 * Stays false until startTutorial writes it.
	 */
	public static boolean doneTutorial() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance());
		return(prefs.getBoolean(_prefDoneTutorial, false));
	}

	public static boolean inTutorial() {
		return(_inTutorial);
	}
	
	/**
	 * The done flag is saved as soon as the tutorial begins, so leaving after the first page still
	 * counts as done. It then resets to page 0 and shows TUTORIAL; TUTORIAL has no show flag, so
	 * canShow never blocks it.
	 */
	public static void startTutorial() {
		if (_tutorial == null) populateTutorial();
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance()).edit();
		prefs.putBoolean(_prefDoneTutorial, true);
		prefs.commit();
		_inTutorial = true;
		_tutorialStep = 0;
		_tutorial.get(_tutorialStep).showTutorial();
	}
	
	/**
	 * _tutorialStep is left as it is, so a later nextTutorial carries on from the same page;
	 * startTutorial resets it to 0.
	 */
	public static void leaveTutorial() {
		_inTutorial = false;
		GSOClient.getInstance().notifyTutorialDone();
	}
	
	public static boolean hasTutorialNext() {
		if (_tutorial == null) populateTutorial();
		// With 8 pages this stays true up to step 6. At step 7 it is false.
		return(_tutorialStep + 1 < _tutorial.size());
	}
	
	public static boolean hasTutorialPrev() {
		if (_tutorial == null) populateTutorial();
		return(_tutorialStep > 0);
	}
	
	/**
	 * On the last page the step does not move; the call ends the tutorial instead. It also sets
	 * _inTutorial again, so calling it after leaveTutorial re-enters the tutorial at the saved
	 * step.
	 */
	public static void nextTutorial() {
		if (_tutorial == null) populateTutorial();
		if (hasTutorialNext()) {
			_inTutorial = true;
			_tutorialStep += 1;
			_tutorial.get(_tutorialStep).showTutorial();
		} else {
			leaveTutorial();
		}
		
	}
	
	/**
	 * At step 0 this does nothing, unlike nextTutorial at the far end, which leaves the tutorial.
	 */
	public static void prevTutorial() {
		if (_tutorial == null) populateTutorial();
		if (hasTutorialPrev()) {
			_inTutorial = true;
			_tutorialStep -= 1;
			_tutorial.get(_tutorialStep).showTutorial();
		}
	}
	
	/**
	 * The order of the adds is the order of the pages. Each call replaces the list, but callers
	 * only call it while _tutorial is null.
	 */
	private static void populateTutorial() {
		_tutorial = new ArrayList<HELPITEM>();
		_tutorial.add(HELPITEM.TUTORIAL);
		_tutorial.add(HELPITEM.TUTORIAL2);
		_tutorial.add(HELPITEM.TUTORIAL3);
		_tutorial.add(HELPITEM.TUTORIAL4);
		_tutorial.add(HELPITEM.TUTORIAL5);
		_tutorial.add(HELPITEM.TUTORIAL6);
		_tutorial.add(HELPITEM.TUTORIAL7);
		_tutorial.add(HELPITEM.TUTORIAL8);		
	}
	
	/**
	 * Ids are unique, so comparing ids picks out the same constant. Example: TUTORIAL5 (id 39)
	 * returns true and CREDITS (id 11) returns false.
	 */
	public static boolean isTutorial(HELPITEM item) {
		if (_tutorial == null) populateTutorial();
		for (HELPITEM tutItem: _tutorial) {
			if (tutItem.id() == item.id()) return(true);
		}
		return(false);
	}
	
	/**
	 * The list is built once, in id order, from items with inHelpList set. It leaves out sub-pages
	 * such as CITADELPLANT and TUTORIAL2 to TUTORIAL8 but keeps TUTORIAL. Callers get the shared
	 * cached list itself, so any change they make to it shows up in every later call.
	 */
	public static List<HELPITEM> helpList() {
		if (_helpList == null) {
			_helpList = new ArrayList<HELPITEM>();
			HELPITEM item;
			for (int i = 0; (item = HELPITEM.fromId(i)) != null; ++i) {
				if (item.inHelpList) _helpList.add(item);
			}
		}
		return(_helpList);
	}

	/**
	 * Constructor arguments, in order: id, label used for the flag key, primary item (null for a
	 * top-level item), shown in help list, has a "don't show again" flag, title string, message
	 * string, image drawable, second message string. A resource id of 0 means none; TUTORIAL and
	 * TUTORIAL8 have no main message.
	 */
	public enum HELPITEM {
		DEFENSEPLANTS(0, "defense plants", null, true, false, R.string.helptitle_defense, R.string.help_defense, 0, 0),
		LOCATION(1, "location services", null, true, false, R.string.helptitle_location, R.string.help_location, 0, 0),
		NOTIFICATION(2, "notifications", null, true, true, R.string.helptitle_notifications, R.string.help_notifications, 0, 0),
		CONQUER(3, "conquer", null, false, false, R.string.helptitle_conquerwidefield, R.string.help_conquerwidefield, R.drawable.conquer, 0),
		CITADELPLANTS(4, "citadel plants", null, true, false, R.string.helptitle_citadels, R.string.help_citadel, R.drawable.ss_nearfield, R.string.help_citadel2),
		CITADELPLANT(5, "citadel plants", CITADELPLANTS, false, false, R.string.helptitle_citadel, R.string.help_citadel, R.drawable.ss_nearfield, R.string.help_citadel2),
		ATTACKPLANTS(6, "attack plants", null, true, false, R.string.helptitle_attackplants, R.string.help_attack, 0, 0),
		ATTACK(7, "attack", ATTACKPLANTS, false, false, R.string.helptitle_attack, R.string.help_attack, 0, 0),
		DEFENSEPLANT(8, "defense plants", DEFENSEPLANTS, false, false, R.string.helptitle_ward, R.string.help_defense, 0, 0),
		GATHERING(9, "gather", null, true, false, R.string.helptitle_gather, R.string.help_gather, R.drawable.ss_wildseed, 0),
		MARKETPLACE(10, "marketplace", null, true, false, R.string.helptitle_marketplace, R.string.help_marketplace, 0, 0),
		CREDITS(11, "credits", null, true, false, R.string.helptitle_credits, R.string.help_credits, 0, 0),
		PURCHASECREDITS(12, "purchase credits", null, true, false, R.string.helptitle_purchasecredits, R.string.help_purchasecredits, 0, 0),
		WILDSEEDS(13, "wild seeds", null, true, false, R.string.helptitle_wildseeds, R.string.help_wildseeds, R.drawable.ss_wildseed, 0),
		INFLUENCE(14, "influence", null, true, false, R.string.helptitle_influence, R.string.help_influence, 0, 0),
		NODEEMITTERCODES(15, "nodeemittercodes", null, true, false, R.string.helptitle_nodeemittercodes, R.string.help_nodeemittercodes, R.drawable.nodeemittercode, R.string.help_nodeemittercodes2),
		NEARFIELD(16, "near field", null, true, false, R.string.helptitle_nearfield, R.string.help_nearfield, R.drawable.ss_nearfield, 0),
		TACTICS(17, "tactics", null, true, false, R.string.helptitle_tactics, R.string.help_tactics, 0, 0),
		ADVANCEDATTACK(18, "advanced attack tactics", null, true, false, R.string.helptitle_advancedattack, R.string.help_advancedattack, R.drawable.ss_attackfromhere, 0),
		ADVANCEDDEFENSE(19, "advanced defense tactics", null, true, false, R.string.helptitle_advanceddefense, R.string.help_advanceddefense, R.drawable.ss_welldefended, R.string.help_advanceddefense2),
		WILDPLANTS(20, "wild plants", null, true, false, R.string.helptitle_wildplants, R.string.help_wildplants, 0, 0),
		PLANTTYPES(21, "plant types", null, true, false, R.string.helptitle_planttypes, R.string.help_planttypes, 0, 0),
		PASSWORDS(22, "passwords", null, true, false, R.string.helptitle_passwords, R.string.help_passwords, 0, 0),
		EMAIL(23, "email", null, true, false, R.string.helptitle_email, R.string.help_email, 0, 0),
		ASSOCIATIONS(24, "growers association", null, true, false, R.string.helptitle_associations, R.string.help_associations, 0, 0),
		ASSOCIATION(25, "growers association", ASSOCIATIONS, false, false, R.string.helptitle_association, R.string.help_associations, 0, 0),
		ACHIEVEMENTS(26, "achievements", null, true, false, R.string.helptitle_achievements, R.string.help_achievements, 0, 0),
		REACH(27, "reach", null, true, false, R.string.helptitle_reach, R.string.help_reach, 0, 0),
		RANGE(28, "range", null, true, false, R.string.helptitle_range, R.string.help_range, R.drawable.ss_nearfield, 0),
		QUANTUMFLUX(29, "quantum probability flux", null, true, false, R.string.helptitle_quantumflux, R.string.help_quantumflux, 0, 0),
		UNCERTAINTY(30, "heisenberg uncertainty principle", null, true, false, R.string.helptitle_uncertainty, R.string.help_uncertainty, 0, 0),
		GHOSTMODE(31, "ghost mode", null, true, false, R.string.helptitle_ghostmode, R.string.help_ghostmode, 0, 0),
		BOSONBURSTS(32, "massive boson bursts", null, true, false, R.string.helptitle_bosonbursts, R.string.help_wildseeds, R.drawable.ss_wildseed, 0),
		HEALTH(33, "health", null, true, false, R.string.helptitle_health, R.string.help_health, 0, 0),
		QUANTUMDENSITY(34, "quantum density", null, true, false, R.string.helptitle_quantumdensity, R.string.help_quantumdensity, 0, 0),
		TUTORIAL(35, "tutorial", null, true, false, R.string.tuttitle_1, 	0, R.drawable.icon, 							R.string.tut_1),
		TUTORIAL2(36, "tutorial2", TUTORIAL, false, false, R.string.tuttitle_2, R.string.tut_2,R.drawable.ss_youonthemap, R.string.tut_22),
		TUTORIAL3(37, "tutorial3", TUTORIAL, false, false, R.string.tuttitle_3, R.string.tut_3,R.drawable.ss_wildseed, R.string.tut_32),
		TUTORIAL4(38, "tutorial4", TUTORIAL, false, false, R.string.tuttitle_4, R.string.tut_4,R.drawable.ss_fort, R.string.tut_42),
		TUTORIAL5(39, "tutorial5", TUTORIAL, false, false, R.string.tuttitle_5, R.string.tut_5,R.drawable.ss_welldefended, R.string.tut_52),
		TUTORIAL6(40, "tutorial6", TUTORIAL, false, false, R.string.tuttitle_6, R.string.tut_6,R.drawable.finiteprobabilityalgorithms, R.string.tut_62),
		TUTORIAL7(41, "tutorial7", TUTORIAL, false, false, R.string.tuttitle_7, R.string.tut_7,R.drawable.ss_social, R.string.tut_72),
		TUTORIAL8(42, "tutorial8", TUTORIAL, false, false, R.string.tuttitle_8, 0, R.drawable.icon, R.string.tut_8)
		;
		
		/**
		 * Passed to HelpActivity when the item is shown, and matched by fromId when an item is
		 * looked up from its id.
		 */
		private final long id;
		private final String label;
		private final int title;
		private final int message;
		private final boolean hasCanShow;
		/**
		 * Filled on first use and never refreshed, so it keeps the title in the locale that was
		 * active at that moment.
		 */
		private String titleString = null;
		private final int image;
		private final int second_message;
		private final boolean inHelpList;
		/**
		 * Never null: a top-level item points to itself and a sub-page points to its parent, for
		 * example CITADELPLANT to CITADELPLANTS.
		 */
		private HELPITEM primaryHelpItem;
		
		HELPITEM(long id, String label, HELPITEM primaryHelpItem, boolean inHelpList, boolean hasCanShow, int title, int message, int image, int second_message) {
			this.id = id;
			this.label = label;
			this.title = title;
			this.message = message;
			this.inHelpList = inHelpList;
			this.hasCanShow = hasCanShow;
			this.image = image;
			this.second_message = second_message;
			if (primaryHelpItem == null) {
				this.primaryHelpItem = this;
			} else {
				this.primaryHelpItem = primaryHelpItem;
			}
		}

		public long id() {
			return(this.id);
		}
		
		@Override
		public String toString() {
			return(this.titleString());
		}

		public int title() {
			return(this.title);
		}
		
		public String titleString() {
			if (titleString == null) {
				titleString = GSOClient.getInstance().getString(this.title);
			}
			return(titleString);
		}

		public int message() {
			return(this.message);
		}

		public int image() {
			return(this.image);
		}

		public int second_message() {
			return(this.second_message);
		}
		
		public boolean hasCanShow() {
			return(this.hasCanShow);
		}
		
		/**
		 * Items without hasCanShow always return true. The others read their flag, which is true
		 * until something sets it to false.
		 */
		public boolean canShow() {
			boolean showAgain = true;
			if (this.hasCanShow) {
				String pref = _prefDontShowAgainPrefix + this.label;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance());
				showAgain = prefs.getBoolean(pref, true);
			}
			return(showAgain);
		}
		
		
		/**
		 * Does nothing for items without hasCanShow, so their canShow result never changes.
		 */
		public void setCanShow(boolean canShow) {
			if (this.hasCanShow) {
				String pref = _prefDontShowAgainPrefix + this.label;
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance()).edit();
				prefs.putBoolean(pref, canShow);
				prefs.commit();				
			}
		}

		public HELPITEM primaryHelpItem() {
			return(this.primaryHelpItem);
		}
		
		/**
		 * When canShow is false nothing opens. Otherwise it passes the mode and this item's id on
		 * to HelpActivity through GSOUtils.LaunchActivity.
		 */
		private void _show(int mode) {
			if (this.canShow())
				GSOUtils.LaunchActivity(GSOClient.getInstance(), GSOClient.getInstance(), HelpActivity.class, mode, this.id);
		}
		
		public void showHelp() {
			this._show(MODE_HELP);
		}

		public void showTutorial() {
			this._show(MODE_TUTORIAL);
		}
		
		public void showContext() {
			this._show(MODE_CONTEXT);
		}
		
		/**
		 * Compares the localized title, ignoring case, in declaration order, so the first of any
		 * items with equal titles wins. Returns null for no match.
		 */
		public static HELPITEM fromString(String str) {
			for (HELPITEM item: values()) {
				if (item.toString().equalsIgnoreCase(str)) return(item);
			}
			return(null);
		}
		/**
		 * A linear scan that returns null for an unknown id; the id loops above rely on this null
		 * to stop.
		 */
		public static HELPITEM fromId(long id) {
			for (HELPITEM item: values()) {
				if (item.id == id) return(item);
			}
			return(null);			
		}
		
		/**
		 * Finds related topics by searching this item's text for the titles of other items. Each
		 * match is mapped to its primary item and added only once, in id order. Example: if the
		 * citadel text contains the titles of both CITADELPLANTS and CITADELPLANT, one
		 * CITADELPLANTS entry results. Skipping the item's own title ignores case, but the
		 * contains test is case-sensitive.
		 */
		List<HELPITEM> links() {
			String text = "";
			// A message id of 0 adds nothing. For TUTORIAL8 the text is then just a space followed
			// by the second message, which does not change the contains test.
			if (message > 0) text += GSOClient.getInstance().getString(message);
				// Although it is indented, this is a separate statement. It runs whether or not
				// the main message was added.
				if (second_message > 0) text += " "+GSOClient.getInstance().getString(second_message);
			String ourTitle = this.titleString();
			ArrayList<String> titles = GSOHelpItems.titles();
			ArrayList<HELPITEM> helpList = new ArrayList<HELPITEM>();
			for (String tit: titles) {
				if (ourTitle.equalsIgnoreCase(tit)) continue;
				if (text.contains(tit)) {
					HELPITEM item = GSOHelpItems.fromTitle(tit);
					if (item != null) {
						HELPITEM canonItem = item.primaryHelpItem();
						if (!helpList.contains(canonItem)) helpList.add(canonItem);
					}
				}
			}
			return(helpList);
		}

	}
}
