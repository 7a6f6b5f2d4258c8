/*
 * Lists the optional server features; each has an id that indexes the response's feature list, a
 * label used as its JSON key, and a default taken when a reply omits it.
 */
package com.renladex.gsoclient.Data;

public class GSOFeature {

	
	public enum FEATURE {
		
		FEATURE_QUANTUM_DENSITY(0,"FEATURE_QUANTUM_DENSITY", false),
		;
;
		
		private final int id;
		private final String label;
		private final boolean defaultValue;
		
		private FEATURE(int id, String label, boolean defaultValue) {
			this.id=id;
			this.label=label;
			this.defaultValue = defaultValue;
		}
		
		public int id() { return id; }
		
		public String toString() { return label; }
		
		public boolean defaultValue() { return defaultValue; }
		
	    /**
	     * Matches the label ignoring case and returns null when nothing matches.
	     */
	    public static FEATURE fromString(String str)
	    {
	    	FEATURE[] types = FEATURE.values();
	    	for (FEATURE e : types) {
	    		if (e.toString().equalsIgnoreCase(str))
	    			return e;
	    	}
	    	return null;
	    }

	    public static FEATURE fromId(int id)
	    {
	    	FEATURE[] types = FEATURE.values();
	    	for (FEATURE e : types) {
	    		if (e.id == id)
	    			return e;
	    	}
	    	return null;
	    }
	}

}
