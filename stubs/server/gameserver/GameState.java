/*
 * Stand-in for the game's server state: the game's real rules are not rebuilt. Everything lives in
 * memory and follows plain rules (see GameServer for the commands). Every answer is computed from
 * the calls made before: what a character planted, bought or sold shows in the next answers.
 */
package gameserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GameState {
	static final int SERVER_VERSION = 5;
	static final int SERVER_BUILD = 1;

	// Return types, as the client's GSODataError numbers them
	static final int SUCCESS = 0;
	static final int NOTFOUND = 3;
	static final int DUPLICATE = 4;
	static final int OVERLAP = 5;
	static final int OUTOFRANGE = 6;
	static final int CANTAFFORD = 7;
	static final int ILLEGAL = 8;
	static final int MAIL_ERROR = 11;

	// Entity classes, as the client's EntityClasses numbers them
	static final int EC_PLANT = 1;
	static final int EC_CHARACTER = 2;
	static final int EC_FACTION = 3;
	static final int EC_PLANTCLASS = 4;
	static final int EC_NOTIFICATION = 5;
	static final int EC_ACHIEVEMENT = 6;
	static final int EC_CHALLENGE = 7;
	static final int EC_CAMPAIGN = 8;
	static final int EC_REGION = 9;
	static final int EC_MESSAGE = 10;

	// Plain rules, all distances in microdegrees (E6) like the client's
	static final int PLANT_RANGE = 1000;		// how far from the player a seed may be planted or a plant harvested
	static final int REGION_SIZE = 25000;		// the client draws regions as squares of this size
	static final int GATHER_CELL = 2500;		// one gather per character per cell of this size
	static final int MIN_SPAN = 20000;			// smallest window side when the call gives none
	static final int QUANTUM = 1;
	static final int SEED_EXPONENT = 2;
	static final long START_CREDITS = 500;
	static final int START_SEEDS = 3;
	static final int HARVEST_TRIBUTE = 5;		// credits an owner gets when someone else harvests its plant
	static final int CITADEL_WEIGHT = 5;		// a citadel counts as this many plants for control

	static final long STARTER_FACTION = 4;
	static final long WILD_FACTION = 5;
	static final long SEEDLING_CLASS = 10;
	static final long WILD_SEED_CLASS = 11;

	// Achievement and challenge ids
	static final long FIRST_SPROUT = 1;
	static final long GATHERER = 2;
	static final long TRADER = 3;
	static final long ALLEGIANCE = 4;
	static final long CHALLENGE_PLANT = 1;
	static final long CHALLENGE_GATHER = 2;
	static final long CHALLENGE_TRADE = 3;

	/**
	 * Credit packs by SKU, from the client's InAppPurchases.
	 */
	static final Map<String, Integer> CREDIT_PACKS = new LinkedHashMap<String, Integer>();
	static {
		CREDIT_PACKS.put("gso_credits__0.99__5000", 5000);
		CREDIT_PACKS.put("gso_credits__4.99__30000", 30000);
		CREDIT_PACKS.put("gso_credits__9.99__70000", 70000);
		CREDIT_PACKS.put("gso_credits__29.99__250000", 250000);
		CREDIT_PACKS.put("gso_credits__49.99__500000", 500000);
	}

	static class Faction {
		long id; String name, shortName, bio; boolean starter, selectable, wild; int colour;
	}

	static class PlantClass {
		long id, faction, collects; String name, shortName, desc; int range, size, attack, defense, cost;
		boolean citadel, canAttack, canBuy, canSell, canPlant, wild, canHarvest;
	}

	/** An achievement, challenge, campaign or message of the day. */
	static class Info {
		long id; int entityClass; String name, shortName, text;
	}

	static class Char {
		long id, faction, credits, lastMet, newParticles, tribute; String name, password, email;
		Set<Long> achievements = new LinkedHashSet<Long>();
		Set<Long> metChallenges = new HashSet<Long>();
		Set<String> gatheredCells = new HashSet<String>();
	}

	/** A planted plant, or a seed in an inventory while planted is null. */
	static class Plant {
		long id, classId, owner; String name = ""; int lat, lng, attack, defense; Date planted;
		Set<Long> harvestedBy = new HashSet<Long>();
	}

	static class Region {
		long id; int x, y; String name = "";
	}

	static class Note {
		long id, charId; String message; Date time; int lat, lng; boolean seen;
	}

	/** What a call carries, read from its path like the client's GSODataCall.parseUri. */
	static class Call {
		String cmd; long charId, extraId; int lat, lng, height, width, extraLat, extraLng, quantity, startId;
		String extraString, email, productId, orderId, notificationId;
	}

	final Map<Long, Faction> factions = new LinkedHashMap<Long, Faction>();
	final Map<Long, PlantClass> plantClasses = new LinkedHashMap<Long, PlantClass>();
	final List<Info> infos = new ArrayList<Info>();
	final Map<Long, Char> chars = new LinkedHashMap<Long, Char>();
	final Map<Long, Plant> plants = new LinkedHashMap<Long, Plant>();
	final Map<String, Region> regions = new LinkedHashMap<String, Region>();
	final List<Note> notes = new ArrayList<Note>();
	final List<String> feedback = new ArrayList<String>();
	final List<String> reminders = new ArrayList<String>();
	final Set<String> orders = new HashSet<String>();
	/** Solid colour of every image the server hands out, by its name without size and ".png". */
	final Map<String, Integer> images = new LinkedHashMap<String, Integer>();

	private long nextId = 100;

	GameState() {
		faction(1, "Verdant Order", "VO", "Keepers of the green.", false, true, false, 0x2e9e3e);
		faction(2, "Crimson Bloom", "CB", "Gardeners of fire.", false, true, false, 0xc0302a);
		faction(3, "Azure Thorn", "AT", "Growers of the deep.", false, true, false, 0x2a5cc0);
		faction(STARTER_FACTION, "Seedlings", "SD", "New gardeners, not yet sworn to a faction.", true, false, false, 0x909090);
		faction(WILD_FACTION, "Wild", "WD", "What grows by itself.", false, false, true, 0x8a6a3a);

		plantClass(SEEDLING_CLASS, STARTER_FACTION, "Seedling", "Seedling", "A first seed for a new gardener.",
				300, 100, 0, 3, 10, false, false, true, true, true, false, false, 0);
		plantClass(WILD_SEED_CLASS, WILD_FACTION, "Wild seed", "Wild", "Seeds gathered in the wild; sold at the market.",
				200, 50, 0, 1, 5, false, false, false, true, false, true, false, 3);
		for (long f = 1; f <= 3; f++) {
			String fn = factions.get(f).name;
			plantClass(f * 100 + 1, f, fn + " Sprout", "Sprout", "A plain plant that can be harvested.",
					300, 100, 0, 3, 10, false, false, true, true, true, false, true, 0);
			plantClass(f * 100 + 2, f, fn + " Thorn", "Thorn", "Attacks hostile plants in its range when planted.",
					800, 100, 5, 2, 50, false, true, true, true, true, false, false, 0);
			plantClass(f * 100 + 3, f, fn + " Citadel", "Citadel", "Counts five times for the control of a region.",
					2000, 200, 0, 10, 200, true, false, true, true, true, false, false, 0);
		}

		info(FIRST_SPROUT, EC_ACHIEVEMENT, "First Sprout", "Sprout", "Planted a first seed.");
		info(GATHERER, EC_ACHIEVEMENT, "Gatherer", "Gather", "Gathered wild seeds.");
		info(TRADER, EC_ACHIEVEMENT, "Trader", "Trade", "Bought or sold at the market.");
		info(ALLEGIANCE, EC_ACHIEVEMENT, "Allegiance", "Sworn", "Joined a faction.");
		info(CHALLENGE_PLANT, EC_CHALLENGE, "Plant a seed", null, "Plant a seed from your inventory on the map.");
		info(CHALLENGE_GATHER, EC_CHALLENGE, "Gather wild seeds", null, "Gather the wild plant near you.");
		info(CHALLENGE_TRADE, EC_CHALLENGE, "Trade at the market", null, "Buy or sell seeds at the marketplace.");
		info(1, EC_CAMPAIGN, "Spring Planting", null, "Plant as many seeds as you can this spring.");
		info(1, EC_MESSAGE, "Gardeners", null, "Welcome to the garden. This is a test server.");
		info(2, EC_MESSAGE, "Gardeners", null, "The marketplace is open: buy seeds with your credits.");
	}

	private void faction(long id, String name, String shortName, String bio, boolean starter, boolean selectable, boolean wild, int colour) {
		Faction f = new Faction();
		f.id = id; f.name = name; f.shortName = shortName; f.bio = bio;
		f.starter = starter; f.selectable = selectable; f.wild = wild; f.colour = colour;
		factions.put(id, f);
		images.put("faction" + id, colour);
	}

	private void plantClass(long id, long faction, String name, String shortName, String desc, int range, int size, int attack,
			int defense, int cost, boolean citadel, boolean canAttack, boolean canBuy, boolean canSell, boolean canPlant,
			boolean wild, boolean canHarvest, long collects) {
		PlantClass pc = new PlantClass();
		pc.id = id; pc.faction = faction; pc.name = name; pc.shortName = shortName; pc.desc = desc;
		pc.range = range; pc.size = size; pc.attack = attack; pc.defense = defense; pc.cost = cost;
		pc.citadel = citadel; pc.canAttack = canAttack; pc.canBuy = canBuy; pc.canSell = canSell; pc.canPlant = canPlant;
		pc.wild = wild; pc.canHarvest = canHarvest; pc.collects = collects;
		plantClasses.put(id, pc);
		// a lighter or darker shade of the faction's colour for each kind of plant
		int c = factions.get(faction).colour;
		int shift = (int)(id % 100) * 24;
		images.put("plantclass" + id, ((Math.min(255, (c >> 16) + shift)) << 16) | ((Math.min(255, ((c >> 8) & 0xff) + shift)) << 8) | Math.min(255, (c & 0xff) + shift));
	}

	private void info(long id, int entityClass, String name, String shortName, String text) {
		Info i = new Info();
		i.id = id; i.entityClass = entityClass; i.name = name; i.shortName = shortName; i.text = text;
		infos.add(i);
		int[] palette = { 0xd4a017, 0x7b3fa0, 0x1f8a8a, 0xc05a1f };
		images.put(kind(entityClass) + id, palette[(int)((id + entityClass) % palette.length)]);
	}

	private static String kind(int entityClass) {
		switch (entityClass) {
		case EC_ACHIEVEMENT: return "achievement";
		case EC_CHALLENGE: return "challenge";
		case EC_CAMPAIGN: return "campaign";
		default: return "message";
		}
	}

	/**
	 * Relative image names: the client puts its image host in front of them. Plain file names, as
	 * the client keeps its disk copies under the same name in one directory.
	 */
	private static String small(String name) { return name + "_32.png"; }
	private static String large(String name) { return name + "_large.png"; }

	// ---------------------------------------------------------------- accounts

	synchronized Char authenticate(String name, String password) {
		Char c = findChar(name);
		return (c != null && password != null && c.password.equals(password)) ? c : null;
	}

	Char findChar(String name) {
		if (name == null) return null;
		for (Char c : chars.values()) {
			if (c.name.equalsIgnoreCase(name)) return c;
		}
		return null;
	}

	// ---------------------------------------------------------------- commands

	synchronized Map<String, Object> initialData() {
		Map<String, Object> r = reply(SUCCESS);
		r.put("newvitems", true);
		List<Object> v = new ArrayList<Object>();
		for (Faction f : factions.values()) v.add(factionJson(f));
		for (PlantClass pc : plantClasses.values()) v.add(plantClassJson(pc));
		for (Info i : infos) {
			if (i.entityClass != EC_ACHIEVEMENT) v.add(infoJson(i));
		}
		r.put("vitems", v);
		return r;
	}

	synchronized Map<String, Object> achievements() {
		Map<String, Object> r = reply(SUCCESS);
		r.put("newvitems", true);
		List<Object> v = new ArrayList<Object>();
		for (Info i : infos) {
			if (i.entityClass == EC_ACHIEVEMENT) v.add(infoJson(i));
		}
		r.put("vitems", v);
		return r;
	}

	synchronized Map<String, Object> createCharacter(Call call, String password) {
		String name = call.extraString;
		if (name == null || name.trim().length() == 0 || password == null || password.length() == 0) return reply(ILLEGAL);
		if (findChar(name) != null) return reply(DUPLICATE);
		Char c = new Char();
		c.id = nextId++;
		c.name = name; c.password = password; c.email = call.email == null ? "" : call.email;
		c.faction = STARTER_FACTION;
		c.credits = START_CREDITS;
		chars.put(c.id, c);
		for (int i = 0; i < START_SEEDS; i++) addItem(c, SEEDLING_CLASS);
		return world(c, call, true);
	}

	synchronized Map<String, Object> login(Char c, Call call) {
		return world(c, call, true);
	}

	synchronized Map<String, Object> joinFaction(Char c, Call call) {
		Faction f = factions.get(call.extraId);
		if (f == null || !f.selectable || !factions.get(c.faction).starter) return reply(ILLEGAL);
		c.faction = f.id;
		c.achievements.add(ALLEGIANCE);
		return withChar(reply(SUCCESS), c);
	}

	synchronized Map<String, Object> remindPassword(Call call) {
		Char c = findChar(call.extraString);
		if (c == null) return reply(NOTFOUND);
		if (c.email.indexOf('@') < 0) return reply(MAIL_ERROR);
		reminders.add(c.name);
		return reply(SUCCESS);
	}

	synchronized Map<String, Object> changeEmail(Char c, Call call) {
		if (call.extraString == null || call.extraString.indexOf('@') < 0) return reply(ILLEGAL);
		c.email = call.extraString;
		return withChar(reply(SUCCESS), c);
	}

	synchronized Map<String, Object> changePassword(Char c, Call call) {
		if (call.extraString == null || call.extraString.length() == 0) return reply(ILLEGAL);
		c.password = call.extraString;
		return withChar(reply(SUCCESS), c);
	}

	synchronized Map<String, Object> update(Char c, Call call) {
		return world(c, call, true);
	}

	synchronized Map<String, Object> regions(Char c, Call call) {
		return world(c, call, false);
	}

	/**
	 * Gathers the wild plant the client shows near the player: a few wild seeds, once per
	 * character and gather cell.
	 */
	synchronized Map<String, Object> gather(Char c, Call call) {
		if (!canGather(c, call.lat, call.lng)) return reply(ILLEGAL);
		c.gatheredCells.add(gatherCell(call.lat, call.lng));
		PlantClass wild = plantClasses.get(WILD_SEED_CLASS);
		for (int i = 0; i < wild.collects; i++) addItem(c, wild.id);
		c.newParticles += wild.collects;
		c.achievements.add(GATHERER);
		meet(c, CHALLENGE_GATHER);
		return world(c, call, true);
	}

	synchronized Map<String, Object> plant(Char c, Call call) {
		Plant p = plants.get(call.extraId);
		if (p == null || p.owner != c.id || p.planted != null) return reply(ILLEGAL);
		PlantClass pc = plantClasses.get(p.classId);
		if (!pc.canPlant) return reply(ILLEGAL);
		if (distance(call.lat, call.lng, call.extraLat, call.extraLng) > PLANT_RANGE) return reply(OUTOFRANGE);
		for (Plant q : planted()) {
			if (distance(q.lat, q.lng, call.extraLat, call.extraLng) <= pc.size + plantClasses.get(q.classId).size) return reply(OVERLAP);
		}
		p.lat = call.extraLat; p.lng = call.extraLng;
		p.attack = pc.attack; p.defense = pc.defense;
		p.planted = new Date();
		c.achievements.add(FIRST_SPROUT);
		meet(c, CHALLENGE_PLANT);

		// An attacking plant hits each hostile plant in its range once, while its attack lasts
		List<Long> affected = new ArrayList<Long>();
		List<Long> killed = new ArrayList<Long>();
		if (pc.canAttack) {
			for (Plant q : planted()) {
				if (p.attack == 0) break;
				Char owner = chars.get(q.owner);
				if (q == p || owner.faction == c.faction || plantClasses.get(q.classId).wild) continue;
				if (distance(q.lat, q.lng, p.lat, p.lng) > pc.range) continue;
				p.attack--;
				q.defense--;
				affected.add(q.id);
				if (q.defense <= 0) {
					plants.remove(q.id);
					killed.add(q.id);
					note(owner, c.name + "'s " + pc.name + " destroyed your " + plantName(q) + ".", q.lat, q.lng);
				} else {
					note(owner, c.name + "'s " + pc.name + " attacked your " + plantName(q) + ".", q.lat, q.lng);
				}
			}
			if (!affected.isEmpty()) affected.add(0, p.id);
		}
		Map<String, Object> r = world(c, call, true);
		if (!affected.isEmpty()) r.put("paffected", affected);
		if (!killed.isEmpty()) r.put("ditems", killed);
		return r;
	}

	synchronized Map<String, Object> killPlant(Char c, Call call) {
		Plant p = plants.get(call.extraId);
		if (p == null || p.planted == null) return reply(NOTFOUND);
		if (p.owner != c.id) return reply(ILLEGAL);
		plants.remove(p.id);
		Map<String, Object> r = world(c, call, true);
		r.put("ditems", list(p.id));
		return r;
	}

	/**
	 * A harvestable plant gives each character one seed of its class, once. The owner gets tribute
	 * and a notification when someone else harvests.
	 */
	synchronized Map<String, Object> harvest(Char c, Call call) {
		Plant p = plants.get(call.extraId);
		if (p == null || p.planted == null) return reply(NOTFOUND);
		if (!canHarvest(p, c)) return reply(ILLEGAL);
		if (distance(call.lat, call.lng, p.lat, p.lng) > PLANT_RANGE) return reply(OUTOFRANGE);
		p.harvestedBy.add(c.id);
		addItem(c, p.classId);
		c.newParticles++;
		if (p.owner != c.id) {
			Char owner = chars.get(p.owner);
			owner.credits += HARVEST_TRIBUTE;
			owner.tribute += HARVEST_TRIBUTE;
			note(owner, c.name + " harvested your " + plantName(p) + ".", p.lat, p.lng);
		}
		return world(c, call, true);
	}

	synchronized Map<String, Object> renamePlant(Char c, Call call) {
		Plant p = plants.get(call.extraId);
		if (p == null || p.planted == null) return reply(NOTFOUND);
		if (p.owner != c.id || call.extraString == null) return reply(ILLEGAL);
		p.name = call.extraString;
		return world(c, call, true);
	}

	synchronized Map<String, Object> renameRegion(Char c, Call call) {
		Region g = null;
		for (Region rg : regions.values()) {
			if (rg.id == call.extraId) g = rg;
		}
		if (g == null) return reply(NOTFOUND);
		long[] control = control(g);
		if (control == null || control[1] != c.id || call.extraString == null) return reply(ILLEGAL);
		g.name = call.extraString;
		return world(c, call, true);
	}

	synchronized Map<String, Object> listMyPlants(Char c) {
		List<Object> p = new ArrayList<Object>();
		for (Plant q : planted()) {
			if (q.owner == c.id) p.add(plantJson(q, c));
		}
		Map<String, Object> r = withChar(reply(SUCCESS), c);
		r.put("pitems", p);
		return r;
	}

	synchronized Map<String, Object> listMyRegions(Char c) {
		List<Object> p = new ArrayList<Object>();
		for (Region g : regions.values()) {
			long[] control = control(g);
			if (control != null && control[1] == c.id) p.add(regionJson(g, control));
		}
		Map<String, Object> r = withChar(reply(SUCCESS), c);
		r.put("pitems", p);
		return r;
	}

	/**
	 * Newest first. Listing them marks them seen.
	 */
	synchronized Map<String, Object> listMyNotifications(Char c) {
		List<Object> n = new ArrayList<Object>();
		for (int i = notes.size() - 1; i >= 0; i--) {
			Note note = notes.get(i);
			if (note.charId == c.id) {
				n.add(noteJson(note));
				note.seen = true;
			}
		}
		Map<String, Object> r = withChar(reply(SUCCESS), c);
		r.put("notifications", n);
		return r;
	}

	synchronized Map<String, Object> charSearch(Char c, Call call) {
		String term = call.extraString == null ? "" : call.extraString.toLowerCase();
		List<Object> p = new ArrayList<Object>();
		for (Char o : chars.values()) {
			if (o.name.toLowerCase().contains(term)) p.add(charJson(o));
		}
		Map<String, Object> r = withChar(reply(SUCCESS), c);
		r.put("pitems", p);
		return r;
	}

	synchronized Map<String, Object> purchasePlant(Char c, Call call) {
		PlantClass pc = plantClasses.get(call.extraId);
		if (pc == null || !pc.canBuy || (pc.faction != c.faction && !pc.wild) || call.quantity <= 0) return reply(ILLEGAL);
		long total = (long)pc.cost * call.quantity;
		if (total > c.credits) return reply(CANTAFFORD);
		c.credits -= total;
		for (int i = 0; i < call.quantity; i++) addItem(c, pc.id);
		c.achievements.add(TRADER);
		meet(c, CHALLENGE_TRADE);
		return world(c, call, true);
	}

	synchronized Map<String, Object> sellPlant(Char c, Call call) {
		PlantClass pc = plantClasses.get(call.extraId);
		if (pc == null || !pc.canSell || call.quantity <= 0) return reply(ILLEGAL);
		List<Plant> held = new ArrayList<Plant>();
		for (Plant p : inventory(c)) {
			if (p.classId == pc.id) held.add(p);
		}
		if (call.quantity > held.size()) return reply(ILLEGAL);
		for (int i = 0; i < call.quantity; i++) plants.remove(held.get(i).id);
		c.credits += (long)pc.cost * call.quantity;
		c.achievements.add(TRADER);
		meet(c, CHALLENGE_TRADE);
		return world(c, call, true);
	}

	/**
	 * Adds the credits of the pack the SKU names. An order already counted is answered again
	 * without adding its credits twice.
	 */
	synchronized Map<String, Object> purchaseCredits(Char c, Call call) {
		Integer credits = CREDIT_PACKS.get(call.productId);
		if (credits == null) return reply(ILLEGAL);
		if (orders.add(call.orderId)) c.credits += credits;
		return world(c, call, true);
	}

	synchronized Map<String, Object> feedback(Call call, Char c) {
		feedback.add(call.extraString);
		Map<String, Object> r = reply(SUCCESS);
		return c != null ? withChar(r, c) : r;
	}

	// ---------------------------------------------------------------- rules

	private Plant addItem(Char c, long classId) {
		Plant p = new Plant();
		p.id = nextId++;
		p.classId = classId;
		p.owner = c.id;
		p.attack = plantClasses.get(classId).attack;
		p.defense = plantClasses.get(classId).defense;
		plants.put(p.id, p);
		return p;
	}

	private List<Plant> inventory(Char c) {
		List<Plant> l = new ArrayList<Plant>();
		for (Plant p : plants.values()) {
			if (p.owner == c.id && p.planted == null) l.add(p);
		}
		return l;
	}

	private List<Plant> planted() {
		List<Plant> l = new ArrayList<Plant>();
		for (Plant p : plants.values()) {
			if (p.planted != null) l.add(p);
		}
		return l;
	}

	private void meet(Char c, long challenge) {
		if (c.metChallenges.add(challenge)) c.lastMet = challenge;
	}

	private long challenge(Char c) {
		for (long id = CHALLENGE_PLANT; id <= CHALLENGE_TRADE; id++) {
			if (!c.metChallenges.contains(id)) return id;
		}
		return 0;
	}

	private boolean canGather(Char c, int lat, int lng) {
		return !c.gatheredCells.contains(gatherCell(lat, lng));
	}

	private static String gatherCell(int lat, int lng) {
		return Math.floorDiv(lat, GATHER_CELL) + "," + Math.floorDiv(lng, GATHER_CELL);
	}

	private boolean canHarvest(Plant p, Char c) {
		return p.planted != null && plantClasses.get(p.classId).canHarvest && !p.harvestedBy.contains(c.id);
	}

	private String plantName(Plant p) {
		return p.name.length() > 0 ? p.name : plantClasses.get(p.classId).name;
	}

	private void note(Char c, String message, int lat, int lng) {
		Note n = new Note();
		n.id = nextId++;
		n.charId = c.id; n.message = message; n.time = new Date(); n.lat = lat; n.lng = lng;
		notes.add(n);
	}

	private Note latestUnseen(Char c) {
		Note latest = null;
		for (Note n : notes) {
			if (n.charId == c.id && !n.seen) latest = n;
		}
		return latest;
	}

	static long distance(int lat1, int lng1, int lat2, int lng2) {
		long dy = lat1 - lat2;
		long dx = lng1 - lng2;
		return (long)Math.sqrt(dx * dx + dy * dy);
	}

	private int weight(Plant p) {
		return plantClasses.get(p.classId).citadel ? CITADEL_WEIGHT : 1;
	}

	private Region regionAt(int lat, int lng) {
		int x = Math.floorDiv(lng, REGION_SIZE);
		int y = Math.floorDiv(lat, REGION_SIZE);
		String key = x + "," + y;
		Region g = regions.get(key);
		if (g == null) {
			g = new Region();
			g.id = nextId++;
			g.x = x; g.y = y;
			regions.put(key, g);
		}
		return g;
	}

	/**
	 * { faction, owner, weight } of a region: the faction with the most plants in it (a citadel
	 * counts five), and that faction's character with the most plants there; null while nothing
	 * grows in it. Ties go to the lower id.
	 */
	private long[] control(Region g) {
		Map<Long, Integer> byFaction = new LinkedHashMap<Long, Integer>();
		Map<Long, Integer> byChar = new LinkedHashMap<Long, Integer>();
		for (Plant p : planted()) {
			if (Math.floorDiv(p.lng, REGION_SIZE) != g.x || Math.floorDiv(p.lat, REGION_SIZE) != g.y) continue;
			long f = chars.get(p.owner).faction;
			byFaction.put(f, (byFaction.containsKey(f) ? byFaction.get(f) : 0) + weight(p));
			byChar.put(p.owner, (byChar.containsKey(p.owner) ? byChar.get(p.owner) : 0) + weight(p));
		}
		long faction = best(byFaction);
		if (faction == 0) return null;
		Map<Long, Integer> inFaction = new LinkedHashMap<Long, Integer>();
		for (Map.Entry<Long, Integer> e : byChar.entrySet()) {
			if (chars.get(e.getKey()).faction == faction) inFaction.put(e.getKey(), e.getValue());
		}
		return new long[] { faction, best(inFaction), byFaction.get(faction) };
	}

	private static long best(Map<Long, Integer> counts) {
		long best = 0;
		int most = 0;
		for (Map.Entry<Long, Integer> e : counts.entrySet()) {
			if (e.getValue() > most || (e.getValue() == most && e.getKey() < best)) {
				best = e.getKey();
				most = e.getValue();
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- answers

	static Map<String, Object> reply(int rtype) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("server", SERVER_VERSION);
		r.put("buildnumber", SERVER_BUILD);
		r.put("rtype", rtype);
		r.put("newvitems", false);
		r.put("quantum", QUANTUM);
		r.put("seedexp", SEED_EXPONENT);
		r.put("FEATURE_QUANTUM_DENSITY", true);
		return r;
	}

	/**
	 * Adds the character, its faction and the seeds of its inventory (which its "items" name), and
	 * its notification state. Particles and tribute are reported once.
	 */
	private Map<String, Object> withChar(Map<String, Object> r, Char c) {
		r.put("mychar", myCharJson(c));
		r.put("myfac", factionJson(factions.get(c.faction)));
		vitems(r).addAll(itemsJson(c));
		Note latest = latestUnseen(c);
		r.put("newnots", latest != null);
		if (latest != null) r.put("latestnotification", noteJson(latest));
		c.newParticles = 0;
		c.tribute = 0;
		return r;
	}

	/**
	 * A full answer about the window around the call's location: the character, every plant
	 * growing in the window (unless only regions are asked for), their owners, the regions in the
	 * window with theirs, the faction that controls the window, and whether the player can gather.
	 */
	private Map<String, Object> world(Char c, Call call, boolean withPlants) {
		Map<String, Object> r = reply(SUCCESS);
		r.put("newvitems", true);
		int latHalf = Math.max(call.width, MIN_SPAN) / 2;		// the client sends the latitude span as width
		int lngHalf = Math.max(call.height, MIN_SPAN) / 2;		// and the longitude span as height
		int south = call.lat - latHalf, north = call.lat + latHalf, west = call.lng - lngHalf, east = call.lng + lngHalf;

		List<Object> v = new ArrayList<Object>();
		Set<Long> owners = new LinkedHashSet<Long>();
		Map<Long, Integer> byFaction = new LinkedHashMap<Long, Integer>();
		Set<Region> cells = new LinkedHashSet<Region>();
		for (Plant p : planted()) {
			if (p.lat < south || p.lat > north || p.lng < west || p.lng > east) continue;
			if (withPlants) {
				v.add(plantJson(p, c));
				owners.add(p.owner);
			}
			long f = chars.get(p.owner).faction;
			byFaction.put(f, (byFaction.containsKey(f) ? byFaction.get(f) : 0) + weight(p));
		}
		// every region cell that meets the window and has something growing in it
		for (Plant p : planted()) {
			Region g = regionAt(p.lat, p.lng);
			int gs = g.y * REGION_SIZE, gw = g.x * REGION_SIZE;
			if (gs <= north && gs + REGION_SIZE >= south && gw <= east && gw + REGION_SIZE >= west) cells.add(g);
		}
		for (Region g : cells) {
			long[] control = control(g);
			v.add(regionJson(g, control));
			owners.add(control[1]);
		}
		owners.remove(c.id);
		for (long id : owners) v.add(charJson(chars.get(id)));
		r.put("vitems", v);
		r.put("widefield", best(byFaction));
		r.put("cangather", canGather(c, call.lat, call.lng));
		return withChar(r, c);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> vitems(Map<String, Object> r) {
		if (!r.containsKey("vitems")) r.put("vitems", new ArrayList<Object>());
		return (List<Object>)r.get("vitems");
	}

	private static List<Long> list(long id) {
		List<Long> l = new ArrayList<Long>();
		l.add(id);
		return l;
	}

	private static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
	}

	private static Map<String, Object> entity(long id, String name, int entityClass) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("id", id);
		o.put("name", name);
		o.put("entityclass", entityClass);
		return o;
	}

	private Map<String, Object> factionJson(Faction f) {
		Map<String, Object> o = entity(f.id, f.name, EC_FACTION);
		o.put("bio", f.bio);
		o.put("shortname", f.shortName);
		o.put("starter", f.starter);
		o.put("selectable", f.selectable);
		o.put("largeimage", large("faction" + f.id));
		o.put("smallimage", small("faction" + f.id));
		o.put("wild", f.wild);
		return o;
	}

	private Map<String, Object> plantClassJson(PlantClass pc) {
		Map<String, Object> o = entity(pc.id, pc.name, EC_PLANTCLASS);
		o.put("desc", pc.desc);
		o.put("shortname", pc.shortName);
		o.put("faction", pc.faction);
		o.put("range", pc.range);
		o.put("size", pc.size);
		o.put("attack", pc.attack);
		o.put("defense", pc.defense);
		o.put("canconquer", pc.citadel);
		o.put("canattack", pc.canAttack);
		// a plain plant, neither attacker, citadel nor wild, shields: the client draws it so
		o.put("canshield", pc.defense > 0 && !pc.canAttack && !pc.citadel && !pc.wild);
		o.put("cost", pc.cost);
		o.put("largeimage", large("plantclass" + pc.id));
		o.put("smallimage", small("plantclass" + pc.id));
		o.put("canbuy", pc.canBuy);
		o.put("cansell", pc.canSell);
		o.put("canplant", pc.canPlant);
		o.put("wild", pc.wild);
		o.put("canharvest", pc.canHarvest);
		o.put("collects", pc.collects);
		return o;
	}

	private Map<String, Object> infoJson(Info i) {
		Map<String, Object> o = entity(i.id, i.name, i.entityClass);
		String image = kind(i.entityClass) + i.id;
		if (i.entityClass == EC_MESSAGE) {
			o.put("message", i.text);
			o.put("image", large(image));
			return o;
		}
		o.put("description", i.text);
		if (i.entityClass == EC_ACHIEVEMENT) o.put("shortname", i.shortName);
		o.put("largeimage", large(image));
		o.put("smallimage", small(image));
		return o;
	}

	private Map<String, Object> charJson(Char c) {
		Map<String, Object> o = entity(c.id, c.name, EC_CHARACTER);
		o.put("faction", c.faction);
		o.put("achievements", new ArrayList<Long>(c.achievements));
		return o;
	}

	private Map<String, Object> myCharJson(Char c) {
		Map<String, Object> o = charJson(c);
		o.put("credits", c.credits);
		o.put("email", c.email);
		List<Long> items = new ArrayList<Long>();
		for (Plant p : inventory(c)) items.add(p.id);
		o.put("items", items);
		o.put("plantrange", PLANT_RANGE);
		o.put("challenge", challenge(c));
		o.put("metchallenge", c.lastMet);
		o.put("newparticles", c.newParticles);
		o.put("tribute", c.tribute);
		List<Long> campaigns = new ArrayList<Long>();
		for (Info i : infos) {
			if (i.entityClass == EC_CAMPAIGN) campaigns.add(i.id);
		}
		o.put("campaigns", campaigns);
		return o;
	}

	private List<Object> itemsJson(Char c) {
		List<Object> l = new ArrayList<Object>();
		for (Plant p : inventory(c)) l.add(plantJson(p, c));
		return l;
	}

	/** canharvest is what the asking character may do with the plant. */
	private Map<String, Object> plantJson(Plant p, Char viewer) {
		Map<String, Object> o = entity(p.id, p.name, EC_PLANT);
		o.put("itemclass", p.classId);
		o.put("lat", p.lat);
		o.put("lng", p.lng);
		o.put("attack", p.attack);
		o.put("defense", p.defense);
		o.put("canharvest", canHarvest(p, viewer));
		if (p.planted != null) {
			// plants grow at once: a planted seed is drawn as a plant
			o.put("planted", date(p.planted));
			o.put("grown", date(p.planted));
		}
		o.put("owner", p.owner);
		o.put("quantum", QUANTUM);
		return o;
	}

	private Map<String, Object> regionJson(Region g, long[] control) {
		Map<String, Object> o = entity(g.id, g.name, EC_REGION);
		o.put("faction", control[0]);
		o.put("x", g.x);
		o.put("y", g.y);
		o.put("south", g.y * REGION_SIZE);
		o.put("north", g.y * REGION_SIZE + REGION_SIZE);
		o.put("west", g.x * REGION_SIZE);
		o.put("east", g.x * REGION_SIZE + REGION_SIZE);
		o.put("intensity", (int)Math.min(100, 10 * control[2]));
		o.put("owner", control[1]);
		return o;
	}

	private Map<String, Object> noteJson(Note n) {
		Map<String, Object> o = entity(n.id, "", EC_NOTIFICATION);
		o.put("message", n.message);
		o.put("time", date(n.time));
		o.put("lat", n.lat);
		o.put("lng", n.lng);
		return o;
	}
}
