/*
 * Opens PlantActivity for three kinds of plant: the player's own, another player's and a wild one.
 * For each it checks the label on useplant (kill, harvest, gather) and what the action changes in
 * GSODataProvider and in the requests sent. open launches the screen by the plant item class id
 * and the plant's id and returns it once it is on top. ownedBy finds a plant in plantList by its
 * owner's name. follow fires the first URLSpan of a text view. The harvest test starts two players
 * in turn and reads the shared singleton after each.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.IGSODataProvider;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Data.PlantClass;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: the plant screen offers the one action the rules allow, sends it and shows the result. */
@RunWith(RobolectricTestRunner.class)
public class PlantTest {

	@Test
	public void myPlantIsRenamedButNotToAnEmptyNameAndKilled() throws Exception {
		Host host = Host.player("rowan");
		host.fix(Host.START_LAT - 0.001, Host.START_LNG);	// clear of the wild plant shown near the start
		PlantingTest.plantFirstSeed(host);
		// get throws unless the freshly planted plant is already in plantList under rowan's name.
		Plant mine = ownedBy("rowan");
		PlantActivity screen = open(host, mine);
		assertEquals("rowan", ((TextView) screen.findViewById(R.id.owner)).getText().toString());
		assertTrue(screen.findViewById(R.id.quantum_icon).isShown());
		// Kill is the label useplant carries for the player's own plant.
		assertEquals(screen.getString(R.string.button_kill_plant), ((TextView) screen.findViewById(R.id.useplant)).getText());

		host.click(R.id.rename);
		// Pressing OK with the name empty only shows the toast: RenameActivity stays on top and no
		// /renameplant/ request is sent.
		host.click(R.id.ok);
		assertEquals(screen.getString(R.string.error_name_cant_be_null), ShadowToast.getTextOfLatestToast());
		host.top(RenameActivity.class);
		assertFalse(Host.server().requests().stream().anyMatch(r -> r.contains("/renameplant/")));
		host.type(R.id.name, "Bramble");
		host.click(R.id.ok);
		host.backUntil(GSOClient.class);
		// The screen is opened again to read the new name, because the rename returned to the map.
		assertTrue(((TextView) open(host, mine).findViewById(R.id.name)).getText().toString().contains("Bramble"));
		host.click(R.id.useplant);
		// Killing asks for confirmation; only the dialog's positive button sends the kill.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(GSOClient.class);
		assertTrue(Host.server().requests().stream().anyMatch(r -> r.contains("/killplant/")));
		// After the kill the provider no longer knows the plant, so getPlant gives null.
		assertNull(GSODataProvider.getInstance().getPlant(mine.id()));
	}

	@Test
	public void anotherPlayersPlantIsHarvestedOnceAndLinksToItsOwnerAndClass() throws Exception {
		Host oak = Host.player("oak");
		oak.fix(Host.START_LAT, Host.START_LNG - 0.0007);	// clear of the wild plant shown near the start
		// The first class of oak's faction that canHarvest is bought, so the plant elm meets later
		// can be harvested.
		PlantClass sprout = GSODataProvider.getInstance().plantClassListForFaction(
				GSODataProvider.getInstance().myCharacter().faction()).stream().filter(PlantClass::canHarvest).findFirst().get();
		GSODataProvider.getInstance().purchasePlant(sprout, 1);
		oak.settle();
		oak.backUntil(GSOClient.class);	// the challenge met is shown on top
		GSOUtils.LaunchActivity(PlantClassActivity.class, GSOClasses.ITEMCLASS.PLANTCLASS.id(), sprout.id());
		oak.settle();
		oak.click(R.id.plant);
		// Pressing plant on the class screen puts the provider into PREPLANT, and button_plant
		// then places the plant at oak's fix.
		assertEquals(IGSODataProvider.STATUS.PREPLANT, GSODataProvider.getInstance().getStatus());
		oak.click(R.id.button_plant);
		oak.backUntil(GSOClient.class);

		// From here myCharacter is elm, as the inventory check at the end relies on, while oak's
		// plant is still found in plantList.
		Host elm = Host.player("elm");
		Plant theirs = ownedBy("oak");
		PlantActivity screen = open(elm, theirs);
		TextView owner = (TextView) screen.findViewById(R.id.owner);
		assertEquals("oak", owner.getText().toString());
		follow(elm, owner);
		// The id read from the player screen's intent data, after the char content prefix, must be
		// the plant's owner id.
		assertEquals(theirs.ownerid(), GSOUtils.idFromLink(elm.top(PlayerTabActivity.class).getIntent().getDataString(), "content://com.renladex.gso.char/"));
		elm.back();
		follow(elm, (TextView) screen.findViewById(R.id.plantclass));
		elm.top(PlantClassActivity.class);
		elm.back();

		assertEquals(screen.getString(R.string.button_harvest_plant), ((TextView) screen.findViewById(R.id.useplant)).getText());
		// Another player's plant offers no rename.
		assertFalse(screen.findViewById(R.id.rename).isShown());
		elm.click(R.id.useplant);
		elm.top(GSOClient.class);
		// One harvest puts exactly one sprout in elm's inventory and leaves the plant unable to be
		// harvested again, which is the "once" in the test name.
		assertEquals(1, GSODataProvider.getInstance().myCharacter().quantityInInventory(sprout));
		assertFalse(GSODataProvider.getInstance().getPlant(theirs.id()).canHarvest());
	}

	@Test
	public void theWildPlantNearbyIsGathered() throws Exception {
		Host host = Host.player("fennel");
		Plant wild = GSODataProvider.getInstance().plantList().stream().filter(p -> p.plantClass().wild()).findFirst().get();
		PlantActivity screen = open(host, wild);
		assertEquals(screen.getString(R.string.button_gather_plant), ((TextView) screen.findViewById(R.id.useplant)).getText());
		host.click(R.id.useplant);
		host.backUntil(GSOClient.class);	// the challenge met is shown on top
		assertTrue(GSODataProvider.getInstance().myCharacter().quantityInInventory(wild.plantClass()) > 0);
		// After the gather, plantList holds no wild plant at all.
		assertFalse(GSODataProvider.getInstance().plantList().stream().anyMatch(p -> p.plantClass().wild()));
	}

	private static Plant ownedBy(String name) {
		// owner() may be null, so it is checked before name() is read.
		return GSODataProvider.getInstance().plantList().stream().filter(p -> p.owner() != null && name.equals(p.owner().name())).findFirst().get();
	}

	private static PlantActivity open(Host host, Plant plant) {
		GSOUtils.LaunchActivity(PlantActivity.class, GSOClasses.ITEMCLASS.PLANT.id(), plant.id());
		host.settle();
		return host.top(PlantActivity.class);
	}

	/** A tap on the link of a text view. */
	private static void follow(Host host, TextView view) {
		((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)[0].onClick(view);
		// settle lets the screen opened by the link come up before the caller asks for it.
		host.settle();
	}
}
