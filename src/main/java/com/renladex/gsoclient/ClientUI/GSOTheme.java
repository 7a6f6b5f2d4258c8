/*
 * Defines the selectable color themes, each carrying a numeric id and a label, with lookups by
 * label or by id that both fall back to CLEAR.
 */
package com.renladex.gsoclient.ClientUI;

public class GSOTheme {

	public enum THEME {
		CLEAR (1, "CLEAR"),
		NATURE (2, "NATURE"),
		KAWAII (3, "KAWAII"),
		SHADES (4, "SHADES"),
		FORTUNE(5, "FORTUNE");

		private final String label;
		private final int id;

		private THEME(int id, String label) {
			this.id = id;
			this.label = label;
		}

		public int id() {
			return id;
		}

		@Override
		public String toString() {
			return label;
		}

		public static THEME fromString(String label) {
			for(THEME reqType:THEME.values()){
				// The match ignores case, so "nature" gives NATURE; a null or unknown label
				// matches nothing and returns CLEAR.
				if(reqType.toString().equalsIgnoreCase(label))
					return reqType;
			}
			return THEME.CLEAR;
		}

		public static THEME fromId(int id) {
			for(THEME reqType:THEME.values()){
				// An unmatched id, for example 0 or 9, returns CLEAR.
				if(reqType.id() == id)
					return reqType;
			}
			return THEME.CLEAR;
		}
	}
}
