/*
 * A fixed table of in-app credit packs. Each pack has a numeric id, a store sku, a display label,
 * a price string, a credit count and its display text. Linear lookups by label, sku or id return
 * null when nothing matches.
 */
package com.renladex.gsoclient.Data;

public class InAppPurchases {

	/**
	 * PURCHASE enum.
	 */
	public enum PURCHASE {
			CREDITS__099__2500  (1, "gso_credits__0.99__5000", "0.99", 5000, "5,000", "gso_credits__0.99__5000"),
			CREDITS__499__15000 (2, "gso_credits__4.99__30000", "4.99", 30000, "30,000", "gso_credits__4.99__30000"),
			CREDITS__999__35000 (3, "gso_credits__9.99__70000", "9.99", 70000, "70,000", "gso_credits__9.99__70000"),
			CREDITS__2999__125000 (4, "gso_credits__29.99__250000", "29.99", 250000, "250,000", "gso_credits__29.99__250000"),
			CREDITS__4999__250000  (5, "gso_credits__49.99__500000", "49.99", 500000, "500,000", "gso_credits__49.99__500000");
		
		private final int id;
		private final String sku;
		private final String label;
		private final String cost;
		private final int credits;
		private final String creditsString;
		
		/**
		 * Arguments come in the order id, label, cost, credits, credits text, sku, so the label is
		 * second and the sku last; in every constant here those two hold the same string.
		 */
		PURCHASE(final int _id, final String _label, final String _cost, final int _credits, final String _creditsString, final String _sku) {
			id = _id;
			label = _label;
			cost = _cost;
			credits = _credits;
			creditsString = _creditsString;
			sku = _sku;
		}
		
		public int id() {
			return id;
		}

		/**
		 * Returns the label, which is what fromString compares against.
		 */
		public String toString() {
			return label;
		}
		
		public String sku() {
			return sku;
		}
		
		public String cost() {
			return cost;
		}
		
		public int credits() {
			return credits;
		}

		public String creditsString() {
			return creditsString;
		}
		
		// Get an enum from a string
		public static PURCHASE fromString(String str)
		{
			// Case-insensitive match on the label; a null or unknown string returns null.
			for(PURCHASE s : PURCHASE.values())
			{
			    if (s.toString().equalsIgnoreCase(str)) {
			       return s;
			    }
			}

			return null;
		}
		
		// Get an enum from a sku
		public static PURCHASE fromSku(String sku)
		{
			for(PURCHASE s : PURCHASE.values())
			{
			    if (s.sku().equalsIgnoreCase(sku)) {
			       return s;
			    }
			}

			return null;
		}
		
		// Get an enum from an ID 
		public static PURCHASE fromId(int id)
		{
			for(PURCHASE s : PURCHASE.values())
			{
			    // Exact integer match; ids run from 1 to 5, so 0 returns null.
			    if (s.id == id) {
			       return s;
			    }
			}

			return null;
		}
	}
}
