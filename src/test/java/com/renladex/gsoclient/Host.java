package com.renladex.gsoclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.JoinFactionActivity;
import com.renladex.gsoclient.ClientUI.NewCharacterActivity;
import com.renladex.gsoclient.Data.GSOServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

/**
 * The host's part when the app runs under Robolectric, and nothing more: it starts the stand-in
 * game server and points the app at it (the gso.local.url setting, server LOCAL), creates
 * GSOClient as the launcher does, runs the activities and services that the app starts (Robolectric
 * only records them), hands activity results back, delivers location fixes and idles the main
 * looper. Used by the start and by the tests.
 */
public class Host {
	public static final double START_LAT = 47.6205, START_LNG = -122.3493;
	private static GameServer _server;
	private static Application _lastApp;
	/** The maps made so far, whose timers (updates, animation) end with their process. */
	private static final List<Activity> _maps = new ArrayList<>();
	private static final Class<?>[] SINGLETONS = {
		GSOClient.class,
		com.renladex.gsoclient.Data.GSODataProvider.class,
		com.renladex.gsoclient.Data.GSODataImageProvider.class,
		com.renladex.gsoclient.Data.Analytics.class,
		com.renladex.gsoclient.ClientUI.GSOAudioManager.class,
		com.renladex.gsoclient.ClientUI.GSOThemeManager.class,
		com.renladex.gsoclient.ClientUI.GSOErrorUtils.class,
		com.renladex.gsoclient.ClientUI.GSOHelpItems.class,
		com.renladex.gsoclient.Chat.GSOChatProvider.class,
		com.renladex.gsoclient.location.SmartLocationManager.class,
		com.renladex.gsoclient.Billing.ResponseHandler.class,
	};

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
	private final Map<ActivityController<?>, Intent> _forResult = new HashMap<>();
	private final java.util.Set<ActivityController<?>> _stopped = new java.util.HashSet<>();
	private final List<Intent> _starts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> _services = new HashMap<>();
	private int _startId = 0;

	/** The stand-in game server, started once for the whole run. */
	public static GameServer server() {
		if (_server == null) {
			try {
				_server = GameServer.start(Integer.getInteger("gso.server.port", 0));
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			System.setProperty("gso.local.url", _server.baseUrl());
			System.setProperty("gso.image.url", _server.baseUrl() + "/");
			// The chat server (stubs/prosody) runs on this machine.
			System.setProperty("gso.chat.host", "127.0.0.1");
		}
		return _server;
	}

	/**
	 * Brings the app up as a fresh install on a device: the app's static state of an earlier run
	 * in this JVM is dropped, location is on with a fix at the start place, and GSOClient is
	 * launched.
	 */
	public static Host launch() {
		server();
		// The earlier run's process ends: its threads (image downloads, a web call) finish, and
		// what it left on the main queue (a delayed update, their answers) goes with it, and so
		// do its timers.
		for (Activity map : _maps) {
			cancelTimer(map);
			cancelTimer(field(map, "_gsoMapOverlay"));
		}
		_maps.clear();
		for (long end = System.currentTimeMillis() + 30000; workerRunning() && System.currentTimeMillis() < end; ) {
			sleep(5);
		}
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		// Each test (a new application) meets a server of its own, as if newly started.
		if (_lastApp != RuntimeEnvironment.getApplication()) {
			_lastApp = RuntimeEnvironment.getApplication();
			_server.reset();
		}
		for (Class<?> c : SINGLETONS) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive() && f.getType() != String.class
						&& f.getType() != android.os.Handler.class) {	// a Handler on the main looper is no state
					try {
						f.setAccessible(true);
						f.set(null, null);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		GSOServer.getInstance().setServer(GSOServer.SERVER.LOCAL);
		// The device's media decoder: every sound the app opens plays for 300 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Its storage is mounted (the image cache is kept there).
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Host host = new Host();
		// The market app is installed: its billing service (the stand-in, unpaid) answers binds.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new android.content.ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"),
				new com.android.vending.billing.MarketBillingService());
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		host.fix(START_LAT, START_LNG);
		host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, GSOClient.class));
		host.settle();
		return host;
	}

	/**
	 * A new player, as a user makes one on a first run: accepts the terms, leaves the tutorial,
	 * creates the character (password "secret1"), joins the first faction offered and closes the
	 * screens shown on the way, until the map is on top.
	 */
	public static Host player(String name) {
		// A first run: nothing kept from an earlier player of this test (terms accepted, saved login).
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		Host host = launch();
		host.click(R.id.accept);
		host.backUntil(NewCharacterActivity.class);
		host.type(R.id.name, name);
		host.type(R.id.passwordFirst, "secret1");
		host.type(R.id.password, "secret1");
		host.type(R.id.email, name + "@mail.example");
		host.click(R.id.ok);
		host.backUntil(JoinFactionActivity.class);
		ListView list = ((JoinFactionActivity) host.top()).getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.join).performClick();
		host.settle();
		host.backUntil(GSOClient.class);
		return host;
	}

	/** Presses back until a screen of the class is on top. */
	public void backUntil(Class<? extends Activity> cls) {
		while (!cls.isInstance(top())) {
			back();
		}
	}

	public void click(int id) {
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " on " + top().getClass().getSimpleName());
		}
		v.performClick();
		settle();
	}

	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** A location fix from the GPS, handed to whoever listens for it. */
	public void fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix(fix);
	}

	/**
	 * A fix from its provider (GPS, network), five seconds after the one before: the app asks for
	 * fixes no more often, and the LocationManager drops one that comes sooner.
	 */
	public void fix(Location fix) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Stamped on the device's clock, as a GPS fix is: a listener's minimum time counts on it.
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		settle();
	}

	public Activity top() {
		return _stack.isEmpty() ? null : topController().get();
	}

	private ActivityController<?> topController() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (!cls.isInstance(a)) {
			throw new AssertionError("on top: " + (a == null ? "nothing" : a.getClass().getSimpleName()) + ", not " + cls.getSimpleName());
		}
		return (T) a;
	}

	public List<Activity> activities() {
		List<Activity> ret = new ArrayList<>();
		for (ActivityController<?> c : _stack) {
			ret.add(c.get());
		}
		return ret;
	}

	/** Runs what the app started until nothing is left to do. */
	public void settle() {
		int quiet = 0;
		long end = System.currentTimeMillis() + 30000;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			boolean busy = idle();
			busy |= finishActivities();
			busy |= startActivities();
			if (!busy && !workerRunning()) {
				// One started service at a time, each run to its end and its answer handed to the
				// main thread, as a device's main thread keeps up with the worker.
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null) {
					// Robolectric lists bind intents here too: only the app's own services are run.
					if (service.getComponent() != null && app.getPackageName().equals(service.getComponent().getPackageName())) {
						startService(service);
					}
					busy = true;
				}
			}
			quiet = (busy || workerRunning()) ? 0 : quiet + 1;
			if (workerRunning()) {
				sleep(5);
			}
		}
	}

	private boolean idle() {
		boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ran;
	}

	private static boolean workerRunning() {
		// The app's background tasks (image downloads) post their answers to the main thread too.
		if (((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			return true;
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getName().startsWith("GSOIntentService[")) {
				return true;
			}
		}
		return false;
	}

	private void startService(Intent intent) {
		Class<? extends Service> cls = classOf(intent, Service.class);
		ServiceController<? extends Service> c = _services.get(cls);
		if (c == null) {
			c = Robolectric.buildService(cls, intent).create();
			_services.put(cls, c);
		}
		c.withIntent(intent).startCommand(0, ++_startId);
	}

	private boolean startActivities() {
		// Robolectric hands out the latest start first: a device runs them in the order made.
		for (int at = _starts.size(); shadowOf(app).peekNextStartedActivity() != null; ) {
			_starts.add(at, shadowOf(app).getNextStartedActivity());
		}
		if (_starts.isEmpty()) {
			return false;
		}
		Intent intent = _starts.remove(0);
		ActivityController<?> below = topController();
		ActivityController<?> c = start(intent);
		if (below != null && c != null) {
			_forResult.put(c, intent);
		}
		return true;
	}

	private ActivityController<?> start(Intent intent) {
		if (intent.getComponent() == null) {
			// An implicit intent: the activity of this app whose filter takes it, as the
			// system resolves it, or none (a share or a web page: not this app's screen).
			android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
				return null;
			}
			// A copy: the intent as started stays as Robolectric recorded it, for the result.
			intent = new Intent(intent).setClassName(app, ri.activityInfo.name);
		}
		ActivityController<?> below = topController();
		if (below != null && below.get().getComponentName().equals(intent.getComponent()) && launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TOP) {
			// As a device does: the screen is paused before it gets the intent, then resumed.
			below.pause().newIntent(intent).resume();
			return null;
		}
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(intent, Activity.class), intent);
		_stack.add(c);
		if (c.get() instanceof GSOClient) {
			_maps.add(c.get());
		}
		c.setup();
		// A screen that floats (a dialog theme) leaves the one below it visible: paused, not stopped.
		if (below != null && !c.get().getWindow().isFloating()) {
			below.stop();
			_stopped.add(below);
		}
		idle();
		return c;
	}

	private int launchMode(Intent intent) {
		try {
			return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean finishActivities() {
		boolean any = false;
		for (int i = _stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = _stack.get(i);
			if (!c.get().isFinishing()) {
				continue;
			}
			any = true;
			boolean wasTop = i == _stack.size() - 1;
			_stack.remove(i);
			if (wasTop) {
				c.pause();
				ActivityController<?> below = topController();
				Intent request = _forResult.remove(c);
				if (below != null && !below.get().isFinishing()) {
					if (request != null) {
						ShadowActivity s = shadowOf(c.get());
						shadowOf(below.get()).receiveResult(request, s.getResultCode(), s.getResultIntent());
					}
					if (_stopped.remove(below)) {
						below.restart();
					}
					below.resume();
				}
				c.stop();
			} else {
				_forResult.remove(c);
				if (!_stopped.remove(c)) {
					c.stop();
				}
			}
			c.destroy();
		}
		return any;
	}

	/** The user presses back on the screen on top. */
	public void back() {
		top().onBackPressed();
		settle();
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> classOf(Intent intent, Class<T> base) {
		try {
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(base);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void cancelTimer(Object owner) {
		java.util.Timer timer = owner == null ? null : (java.util.Timer) field(owner, "updateTimer");
		if (timer != null) {
			timer.cancel();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A device's TabHost and TabSpec (registered in robolectric.properties): Robolectric's own
	 * shadows of them keep the tabs in a list and never put the tab headers in the TabWidget.
	 */
	@org.robolectric.annotation.Implements(android.widget.TabHost.class)
	public static class DeviceTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}
}
