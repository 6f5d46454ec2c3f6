/*
 * Stand-in game server: the battle part (main 9: a monster encounter on the forest map (9,1), a
 * challenge to another player (9,10), the round commands (9,2), watching a battle (9,12) and leaving
 * it (9,13)), answered from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A fight has 18 slots: 0-8 the side of the role that started it, 9-17 the other side. The role
 * stands in slot 4, its pet (deployed, or once summoned) in slot 3, the monsters in 13 and 11, the
 * challenged player in 13. Each round the role (and its pet) send one command each; then the other
 * side hits back and the round goes out: 2300 what each unit did, 2301 the units' hp and mp, 2303
 * the units again when one came or went, then 2299 (the next commands) or the end: 2302 the outcome
 * and the rewards, the stats (505), a notice (251) and 2297.
 */
public final class BattlePart {

	/** The role's slot, its pet's, the first enemy's. */
	static final int ROLE = 4, PET = 3, ENEMY = 13;

	/** The forest's monsters: name, grade, hp, the damage of a hit. */
	static final Object[][] MONSTERS = { { "Heo rừng", new Integer(2), new Integer(60), new Integer(8) },
			{ "Rắn tre", new Integer(1), new Integer(40), new Integer(6) } };

	/** Command actions (the client's command states): attack, defend, catch, protect, item, skill, summon, flee. */
	static final int ATTACK = 1, DEFEND = 3, CATCH = 4, PROTECT = 5, ITEM = 6, SKILL = 7, SUMMON = 8, FLEE = 9;

	/** A unit in a slot: a role (type 0), a pet (1) or a monster (2), with its hp and mp in the fight. */
	static final class Unit {
		final int slot, type, id, grade, atk;
		final String name, anmt;
		final World.Role role;
		int hp, maxhp, mp, maxmp;

		Unit(int slot, int type, int id, String name, int grade, String anmt, World.Role role, int hp, int maxhp, int mp, int maxmp,
				int atk) {
			this.slot = slot;
			this.type = type;
			this.id = id;
			this.name = name;
			this.grade = grade;
			this.anmt = anmt;
			this.role = role;
			this.hp = hp;
			this.maxhp = maxhp;
			this.mp = mp;
			this.maxmp = maxmp;
			this.atk = atk;
		}

		/** Its slot, type and record (brle for a role, bpet, mnst). */
		Frame write(Frame f) throws IOException {
			f.writeShort(slot).writeByte(type);
			if (type == 0)
				f.writeInt(id).writeString(name).writeString(role.sex).writeString(role.job).writeShort(grade).writeString(role.head)
						.writeString(role.clot).writeString("").writeString("");
			else
				f.writeInt(id).writeString(name).writeShort(grade).writeString(anmt);
			return f.writeInt(hp).writeInt(maxhp).writeInt(mp).writeInt(maxmp);
		}
	}

	/** A fight: its kind (1 monsters, 2 a challenge), units, side names, the role playing it, the commands of the round, who watches. */
	static final class Fight {
		final int kind;
		final Unit[] units = new Unit[18];
		final String[] names = new String[2];
		final World.Role role;
		final Hashtable orders = new Hashtable();
		final Vector watchers = new Vector();

		Fight(int kind, World.Role role) {
			this.kind = kind;
			this.role = role;
		}

		Frame roster(Frame f) throws IOException {
			int n = 0;
			for (int i = 0; i < units.length; i++)
				if (units[i] != null)
					n++;
			f.writeShort(n);
			for (int i = 0; i < units.length; i++)
				if (units[i] != null)
					units[i].write(f);
			return f.writeString(names[0]).writeString(names[1]);
		}

		boolean enemiesLeft() {
			for (int i = 9; i < units.length; i++)
				if (units[i] != null && units[i].hp > 0)
					return true;
			return false;
		}
	}

	private final World world;

	/** The fights under way, by role. */
	private final Hashtable fights = new Hashtable();

	BattlePart(World world) {
		this.world = world;
	}

	boolean answers(int command) {
		switch (command) {
		case 2305:
		case 2306:
		case 2314:
		case 2316:
		case 2317:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		synchronized (world) {
			switch (f.command()) {
			case 2305:
				c.send(f.reply(9, 1));
				if (c.role != null && c.role.map == 2 && c.role.col >= 11 && fights.get(c.role) == null)
					start(c, monsters(c.role));
				break;
			case 2306:
				order(c, f);
				break;
			case 2314:
				challenge(c, f);
				break;
			case 2316:
				watch(c, f);
				break;
			case 2317:
				for (Enumeration e = fights.elements(); e.hasMoreElements();)
					((Fight) e.nextElement()).watchers.removeElement(c);
				c.send(f.reply(9, 13));
				break;
			default:
				System.err.println("server: no answer to " + f.command());
			}
		}
	}

	/** The role's own unit in slot ROLE. */
	private static Unit roleUnit(World.Role r) {
		return new Unit(ROLE, 0, r.id, r.name, r.grade, "", r, r.hp, r.maxhp, r.mp, r.maxmp, 30);
	}

	/** The role's pet in slot PET. */
	private static Unit petUnit(World.Pet p) {
		return new Unit(PET, 1, p.id, p.name, p.grade, p.anmt, null, p.hp, p.maxhp, p.mp, p.maxmp, 15);
	}

	/** The role meets the forest's monsters (the east of Rừng trúc). */
	private Fight monsters(World.Role r) {
		Fight fight = new Fight(1, r);
		fight.units[ROLE] = roleUnit(r);
		for (int i = 0; i < MONSTERS.length; i++) {
			Object[] m = MONSTERS[i];
			int hp = ((Integer) m[2]).intValue();
			fight.units[ENEMY - 2 * i] = new Unit(ENEMY - 2 * i, 2, 80001 + i, (String) m[0], ((Integer) m[1]).intValue(), "pt_tho", null, hp, hp, 0, 0,
					((Integer) m[3]).intValue());
		}
		fight.names[0] = r.name;
		fight.names[1] = "Quái Rừng trúc";
		return fight;
	}

	/** 2298: kind, 0 (a new battle), the units (the role's deployed pet too), the side names; the fight is the role's from now. */
	private void start(GameServer.Client c, Fight fight) throws IOException {
		for (int i = 0; i < fight.role.pets.size(); i++)
			if ((((World.Pet) fight.role.pets.elementAt(i)).batt & 1) != 0)
				fight.units[PET] = petUnit((World.Pet) fight.role.pets.elementAt(i));
		fights.put(fight.role, fight);
		c.send(fight.roster(Frame.push(9, -6).writeShort(fight.kind).writeByte(0)));
	}

	/**
	 * A test's call (the second player of a watch): the role (held by the server) meets the forest's
	 * monsters; it gives no commands, so the fight waits.
	 */
	public void encounter(World.Role r) {
		synchronized (world) {
			fights.put(r, monsters(r));
		}
	}

	/** (9,10) role id -> 2314; the challenged player (acting by itself) stands against the role: 2298 kind 2. */
	private void challenge(GameServer.Client c, Frame f) throws IOException {
		World.Role other = world.role(f.readInt());
		if (other == null || other == c.role || fights.get(other) != null || fights.get(c.role) != null) {
			c.send(LoginPart.refusal(f, "Không thể tỉ thí với người này lúc này."));
			return;
		}
		c.send(f.reply(9, 10));
		Fight fight = new Fight(2, c.role);
		fight.units[ROLE] = roleUnit(c.role);
		fight.units[ENEMY] = new Unit(ENEMY, 0, other.id, other.name, other.grade, "", other, other.hp, other.maxhp, other.mp,
				other.maxmp, 10);
		fight.names[0] = c.role.name;
		fight.names[1] = other.name;
		start(c, fight);
	}

	/** (9,12) role id -> 2316 the watched id, the kind, the units, the names; the watcher gets the fight's rounds. */
	private void watch(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		Fight fight = null;
		for (Enumeration e = fights.elements(); e.hasMoreElements();) {
			Fight each = (Fight) e.nextElement();
			for (int i = 0; i < each.units.length; i++)
				if (each.units[i] != null && each.units[i].type == 0 && each.units[i].id == id)
					fight = each;
		}
		if (fight == null) {
			c.send(LoginPart.refusal(f, "Người này không ở trong trận đấu."));
			return;
		}
		fight.watchers.addElement(c);
		c.send(fight.roster(f.reply(9, 12).writeInt(id).writeShort(fight.kind)));
	}

	/**
	 * (9,2) short actor slot, byte action, short target slot, int param (skill id, pet id), byte bag,
	 * short index (an item's place): kept until the role's units have all given theirs, then the round.
	 */
	private void order(GameServer.Client c, Frame f) throws IOException {
		Fight fight = (Fight) fights.get(c.role);
		if (fight == null)
			return;
		int actor = f.readShort();
		fight.orders.put(new Integer(actor), new int[] { f.readByte(), f.readShort(), f.readInt(), f.readByte(), f.readShort() });
		Unit pet = fight.units[PET];
		int[] role = (int[]) fight.orders.get(new Integer(ROLE));
		if (role != null && (role[0] == FLEE || pet == null || pet.hp <= 0 || fight.orders.get(new Integer(PET)) != null))
			round(c, fight);
	}

	private static void event(Vector events, int actor, int action, int target, int value, String text) {
		events.addElement(new Object[] { new Integer(actor), new Integer(action), new Integer(target), new Integer(value), text });
	}

	/** The unit in the slot, or when it is gone or down the first living one of that side. */
	private static Unit target(Fight fight, int slot) {
		Unit u = slot >= 0 && slot < 18 ? fight.units[slot] : null;
		if (u != null && u.hp > 0)
			return u;
		for (int i = slot < 9 ? 0 : 9, end = i + 9; i < end; i++)
			if (fight.units[i] != null && fight.units[i].hp > 0)
				return fight.units[i];
		return null;
	}

	private static int hit(Unit u, int damage, boolean defended) {
		int d = defended ? damage / 2 : damage;
		u.hp = Math.max(0, u.hp - d);
		return -d;
	}

	/** One round: the role's and its pet's commands, then the other side's hits; then it goes out or ends. */
	private void round(GameServer.Client c, Fight fight) throws IOException {
		World.Role r = fight.role;
		Vector events = new Vector();
		boolean defended = false, changed = false, fled = false;
		int protectedSlot = -1;
		int[] slots = { ROLE, PET };
		for (int k = 0; k < slots.length; k++) {
			int[] o = (int[]) fight.orders.get(new Integer(slots[k]));
			Unit me = fight.units[slots[k]];
			if (o == null || me == null || me.hp <= 0)
				continue;
			Unit t = target(fight, o[1]);
			switch (o[0]) {
			case ATTACK:
				if (t != null)
					event(events, me.slot, ATTACK, t.slot, hit(t, me.atk, false), "");
				break;
			case SKILL: {
				Object[] s = null;
				for (int i = 0; i < SkillPart.SKILLS.length; i++)
					if (((Integer) SkillPart.SKILLS[i][0]).intValue() == o[2])
						s = SkillPart.SKILLS[i];
				String name = s == null ? "Kỹ năng" : (String) s[2];
				int cost = s == null ? 0 : ((Integer) s[6]).intValue();
				if (me.mp < cost || t == null) {
					event(events, me.slot, SKILL, me.slot, 0, name + ": không đủ pháp lực");
				} else if (s != null && "qt".equals(s[4])) {
					me.mp -= cost;
					Unit healed = target(fight, o[1] < 9 ? o[1] : ROLE);
					int before = healed.hp;
					healed.hp = Math.min(healed.maxhp, healed.hp + 40);
					event(events, me.slot, SKILL, healed.slot, healed.hp - before, name);
				} else {
					me.mp -= cost;
					event(events, me.slot, SKILL, t.slot, hit(t, me.atk + 15, false), name);
				}
				break;
			}
			case ITEM: {
				World.Slot s = null;
				for (int i = 0; o[3] >= 0 && o[3] < r.bags.length && i < r.bags[o[3]].size(); i++)
					if (((World.Slot) r.bags[o[3]].elementAt(i)).index == o[4])
						s = (World.Slot) r.bags[o[3]].elementAt(i);
				Unit on = target(fight, o[1] < 9 ? o[1] : ROLE);
				if (s == null || s.item.value == 0) {
					event(events, me.slot, ITEM, me.slot, 0, "Không dùng được vật phẩm");
					break;
				}
				c.send(ItemPart.removed(ItemPart.one(ItemPart.take(r, o[3], s, 1))));
				int before = "hp".equals(s.item.type) ? on.hp : on.mp;
				if ("hp".equals(s.item.type))
					on.hp = Math.min(on.maxhp, on.hp + s.item.value);
				else
					on.mp = Math.min(on.maxmp, on.mp + s.item.value);
				event(events, me.slot, ITEM, on.slot, ("hp".equals(s.item.type) ? on.hp : on.mp) - before, s.item.name);
				break;
			}
			case DEFEND:
				defended |= me.slot == ROLE;
				event(events, me.slot, DEFEND, me.slot, 0, "Phòng thủ");
				break;
			case PROTECT:
				protectedSlot = o[1] < 9 && o[1] != me.slot ? o[1] : -1;
				event(events, me.slot, PROTECT, o[1], 0, "Bảo vệ");
				break;
			case CATCH:
				if (t == null || t.type != 2) {
					event(events, me.slot, CATCH, me.slot, 0, "Không bắt được");
				} else if (t.hp * 2 > t.maxhp) {
					event(events, me.slot, CATCH, t.slot, 0, "Bắt hụt");
				} else {
					World.Pet p = world.newPet(t.name, t.grade);
					r.pets.addElement(p);
					if (r.client != null) {
						r.client.send(p.write(Frame.push(13, -1)));
						r.client.send(p.writeSkills(Frame.push(13, -8)));
					}
					fight.units[t.slot] = null;
					changed = true;
					event(events, me.slot, CATCH, t.slot, 0, "Bắt được");
				}
				break;
			case SUMMON: {
				World.Pet p = null;
				for (int i = 0; i < r.pets.size(); i++)
					if (((World.Pet) r.pets.elementAt(i)).id == o[2])
						p = (World.Pet) r.pets.elementAt(i);
				if (p == null || fight.units[PET] != null) {
					event(events, me.slot, SUMMON, me.slot, 0, "Không gọi được thú nuôi");
					break;
				}
				fight.units[PET] = petUnit(p);
				changed = true;
				event(events, me.slot, SUMMON, PET, 0, "Gọi " + p.name);
				break;
			}
			case FLEE:
				fled = true;
				event(events, me.slot, FLEE, me.slot, 0, "Bỏ chạy");
				break;
			}
		}
		fight.orders.clear();
		// the other side hits back: the first enemy the role, the second the pet while it stands (the role when it protects it)
		for (int i = 9, n = 0; !fled && i < 18; i++) {
			Unit e = fight.units[i];
			if (e == null || e.hp <= 0)
				continue;
			Unit t = n++ % 2 == 1 && fight.units[PET] != null && fight.units[PET].hp > 0 ? fight.units[PET] : fight.units[ROLE];
			if (t.slot == protectedSlot)
				t = fight.units[ROLE];
			if (t.hp > 0)
				event(events, e.slot, ATTACK, t.slot, hit(t, e.atk, defended && t.slot == ROLE), "");
		}
		Frame result = Frame.push(9, -4).writeShort(events.size());
		for (int i = 0; i < events.size(); i++) {
			Object[] e = (Object[]) events.elementAt(i);
			result.writeShort(((Integer) e[0]).intValue()).writeByte(((Integer) e[1]).intValue()).writeShort(((Integer) e[2]).intValue())
					.writeInt(((Integer) e[3]).intValue()).writeString((String) e[4]);
		}
		Vector units = new Vector();
		for (int i = 0; i < 18; i++)
			if (fight.units[i] != null)
				units.addElement(fight.units[i]);
		Frame update = Frame.push(9, -3).writeShort(units.size());
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			update.writeShort(u.slot).writeInt(u.hp).writeInt(u.mp);
		}
		send(c, fight, result);
		send(c, fight, update);
		if (changed)
			send(c, fight, fight.roster(Frame.push(9, -1).writeByte(1)));
		Unit me = fight.units[ROLE];
		r.hp = Math.max(1, me.hp);
		r.mp = me.mp;
		if (fled)
			end(c, fight, 2, 0, 0, "Đã chạy thoát.");
		else if (me.hp <= 0)
			end(c, fight, 0, 0, 0, "Thất bại! Hãy nghỉ ngơi rồi quay lại.");
		else if (!fight.enemiesLeft())
			end(c, fight, 1, fight.kind == 1 ? 40 : 20, fight.kind == 1 ? 15 : 0, "Chiến thắng!");
		else
			send(c, fight, Frame.push(9, -5));
	}

	private static void send(GameServer.Client c, Fight fight, Frame f) throws IOException {
		c.send(f);
		for (int i = 0; i < fight.watchers.size(); i++)
			((GameServer.Client) fight.watchers.elementAt(i)).send(f);
	}

	/** 2302 outcome (0 lost, 1 won, 2 fled), exp, silver, text; the rewards go to the role: 505, a notice (251); 2297. */
	private void end(GameServer.Client c, Fight fight, int outcome, int exp, int silver, String text) throws IOException {
		fights.remove(fight.role);
		World.Role r = fight.role;
		r.exp += exp;
		r.silver += silver;
		send(c, fight, Frame.push(9, -2).writeByte(outcome).writeInt(exp).writeInt(silver).writeString(text));
		c.send(CharacterPart.stats(r));
		if (exp > 0)
			c.send(CharacterPart.notice("Nhận được " + exp + " kinh nghiệm và " + silver + " bạc."));
		send(c, fight, Frame.push(9, -7));
	}
}
