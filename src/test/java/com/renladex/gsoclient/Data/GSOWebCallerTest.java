/*
 * Checks the web caller's queue while the first call is held at the server. The test builds the
 * caller service by hand and delivers each queued start itself, so the order of queueing and
 * sending is under its control. While one call is in flight it queues an update, two identical
 * achievements calls and a plants call. It then checks the paths the server received and the order
 * in which the data callback reports the answers.
 */
package com.renladex.gsoclient.Data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.maps.GeoPoint;
import com.renladex.gsoclient.ClientUI.IGSODataCallback;
import com.renladex.gsoclient.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The web caller's queue: a unique call is queued once, a call that updates drops the queued update. */
@RunWith(RobolectricTestRunner.class)
public class GSOWebCallerTest {

	@Test
	public void aQueuedUniqueCallIsNotQueuedAgainAndAnUpdatingCallDropsTheQueuedUpdate() {
		Host host = Host.player("wren");
		GSODataProvider data = (GSODataProvider) GSODataProvider.getInstance();
		// Built by hand, so intents reach it only through deliver, one at a time.
		ServiceController<GSOWebCaller> caller = Robolectric.buildService(GSOWebCaller.class).create();
		// The empty body drains every start made so far.
		while (shadowOf(host.app).getNextStartedService() != null) {
			// only the calls made below are delivered
		}
		int before = Host.server().requests().size();
		List<String> reported = new ArrayList<>();
		data.setDataCallback(new IGSODataCallback() {
			public void onGSODataChanged(GSODataCall call, GSODataError.ERROR error) { reported.add(call.getCmd().name()); }
			public void onStatusChanged(IGSODataProvider.STATUS status) {}
			public void onGSOServerDataChanged() {}
			public void finishActivity() {}
		});
		// Held requests keep the first call in flight while the later ones queue.
		Host.server().holdRequests();
		try {
			data.listMyNotifications();
			deliver(host, caller);
			// Waits until the notifications call reaches the server, which takes it off the queue.
			await(() -> Host.server().requests().size() > before);	// on its way, no longer queued
			data.doDataCall(GSODataCall.createUpdate(new GeoPoint(47620500, -122349300), 429, 382));
			data.listMyAchievements();
			data.listMyAchievements();
			data.listMyPlants();
			// One delivery for each of the four calls made above.
			for (int i = 0; i < 4; i++) {
				deliver(host, caller);
			}
		} finally {
			// Released in finally, so a failure above leaves no request held.
			Host.server().releaseRequests();
		}
		// Waits, up to 30 s, for every worker thread of the caller to end.
		await(() -> !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("GSOIntentService[")));
		List<String> sent = new ArrayList<>();
		for (String path : Host.server().requests().subList(before, Host.server().requests().size())) {
			// The first path segment is the command: "/listmyplants/..." splits into "",
			// "listmyplants" and the rest.
			sent.add(path.split("/")[1]);
		}
		assertEquals(List.of("listmynotifications", "achievements", "listmyplants"), sent);
		// The worker answered all three before the main thread took the first answer: each is
		// still reported as its own call.
		host.settle();
		assertEquals(List.of("LISTMYNOTIFICATIONS", "ACHIEVEMENTS", "LISTMYPLANTS"), reported.subList(0, 3));
	}

	/**
	 * Start ids keep increasing across deliveries in the run, as a service's start ids do.
	 */
	private static int _startId = 0;

	private static void deliver(Host host, ServiceController<GSOWebCaller> caller) {
		caller.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, ++_startId);
	}

	private static void await(BooleanSupplier done) {
		// Gives up after 30 s without failing; the assertions that follow decide the outcome.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.yield();
		}
	}
}
