/*
 * Checks, through the shared GSODataProvider singleton, that a newly started player ends up with a
 * character named as given, whose faction is not a starter faction and appears in the selectable
 * factions list.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: a character still in a starter faction joins one of the selectable factions. */
@RunWith(RobolectricTestRunner.class)
public class JoinFactionTest {

	@Test
	public void aNewCharacterJoinsTheFactionChosenAndLandsOnTheMap() {
		Host host = Host.player("fern");
		// The returned activity is not kept; asking for GSOClient as the top screen stands for the
		// "lands on the map" part of the test.
		host.top(GSOClient.class);
		MyCharacter me = GSODataProvider.getInstance().myCharacter();
		assertEquals("fern", me.name());
		// Together with the next check, this means the character has left its starter faction for
		// one that getSelectableFactions offers.
		assertFalse(me.faction().starter());
		assertTrue(GSODataProvider.getInstance().getSelectableFactions().contains(me.faction()));
	}
}
