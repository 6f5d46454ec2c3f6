/*
 * Stand-in game server: the pets part (main 13: points, rename, deploy and show, release, pet
 * equipment on and off, the pet's look; 7,7 and 7,8: the pet keeper's withdraw and deposit; an
 * item used on a pet and the expansion stone through ItemPart's (5,1)), answered from the World in
 * the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A role's pets are in World.Role (pets: carried, kept: at the pet keeper, peba: the slots open).
 * The client hears of a pet through the pet pushes: 3327 a pet comes, 3326 it goes, 3320 its skills,
 * 3321 its equipment, 3322 its stats, 3331 its batt.
 */
public final class PetPart {

	/** Pet slots there are at most (the pet list's rows). */
	static final int SLOTS = 8;

	private final World world;

	PetPart(World world) {
		this.world = world;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		case 1799:
		case 1800:
		case 3329:
		case 3330:
		case 3331:
		case 3332:
		case 3333:
		case 3334:
		case 3348:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		synchronized (world) {
			switch (f.command()) {
			case 1799:
				withdraw(c, f);
				break;
			case 1800:
				deposit(c, f);
				break;
			case 3329:
				points(c, f);
				break;
			case 3330:
				rename(c, f);
				break;
			case 3331:
				state(c, f);
				break;
			case 3332:
				release(c, f);
				break;
			case 3333:
				equip(c, f);
				break;
			case 3334:
				takeOff(c, f);
				break;
			case 3348:
				look(c, f);
				break;
			default:
				System.err.println("server: no answer to " + f.command());
			}
		}
	}

	/** The pet of that id among the pets, or null. */
	private static World.Pet find(Vector pets, int id) {
		for (int i = 0; i < pets.size(); i++)
			if (((World.Pet) pets.elementAt(i)).id == id)
				return (World.Pet) pets.elementAt(i);
		return null;
	}

	/** The role's carried pet of the request's id, or null after a refusal. */
	private static World.Pet pet(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = find(c.role.pets, f.readInt());
		if (p == null)
			c.send(LoginPart.refusal(f, "Không tìm thấy thú nuôi này."));
		return p;
	}

	/** The id of the role's pet shown on the map, or -1 (the players around, 771). */
	static int shown(World.Role r) {
		for (int i = 0; i < r.pets.size(); i++)
			if ((((World.Pet) r.pets.elementAt(i)).batt & 2) != 0)
				return ((World.Pet) r.pets.elementAt(i)).id;
		return -1;
	}

	/** 3322: the pet's stats in the client's order (grade, qiane, exp, mxexp, hp, maxhp, mp, maxmp, the five). */
	private static Frame stats(World.Pet p) throws IOException {
		Frame f = Frame.push(13, -6).writeInt(p.id).writeShort(p.grade).writeShort(p.qiane).writeLong(p.exp).writeLong(p.mxexp)
				.writeInt(p.hp).writeInt(p.maxhp).writeInt(p.mp).writeInt(p.maxmp);
		for (int k = 0; k < p.stats.length; k++)
			f.writeShort(p.stats[k]);
		return f;
	}

	/** 3331: byte n, n x (pet id, batt). */
	private static Frame batts(Frame f, Vector pets) throws IOException {
		f.writeByte(pets.size());
		for (int i = 0; i < pets.size(); i++)
			f.writeInt(((World.Pet) pets.elementAt(i)).id).writeByte(((World.Pet) pets.elementAt(i)).batt);
		return f;
	}

	/** A pet that leaves the role rests first (3331 batt 0), so the client's deployed and shown pets follow. */
	private static void rest(GameServer.Client c, World.Pet p) throws IOException {
		if (p.batt != 0) {
			p.batt = 0;
			Vector one = new Vector();
			one.addElement(p);
			c.send(batts(Frame.push(13, 3), one));
		}
	}

	/** The pet comes to the client: 3327 its record, 3320 its skills. */
	static void arrive(GameServer.Client c, World.Pet p) throws IOException {
		c.send(p.write(Frame.push(13, -1)));
		c.send(p.writeSkills(Frame.push(13, -8)));
	}

	/** (13,1) pet id, byte n, n x (stat, short points): the stats raised, the free points less (3322), 3329. */
	private void points(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		for (int n = f.readByte(); n > 0; n--) {
			int k = Arrays.asList(CharacterPart.STATS).indexOf(f.readString());
			int points = f.readShort();
			if (k >= 0) {
				p.stats[k] += points;
				p.qiane -= points;
			}
		}
		c.send(stats(p));
		c.send(f.reply(13, 1));
	}

	/** (13,2) pet id, name -> 3330 pet id, name; an empty name is refused. */
	private void rename(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		String name = f.readString().trim();
		if (name.length() == 0) {
			c.send(LoginPart.refusal(f, "Hãy nhập tên mới cho thú nuôi."));
			return;
		}
		p.name = name;
		c.send(f.reply(13, 2).writeInt(p.id).writeString(name));
	}

	/**
	 * (13,3) pet id, batt -> 3331 the pets whose batt changed: one pet is deployed (bit 0) and one
	 * shown (bit 1) at a time, so another that had the bit loses it.
	 */
	private void state(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		p.batt = f.readByte();
		Vector changed = new Vector();
		changed.addElement(p);
		for (int i = 0; i < c.role.pets.size(); i++) {
			World.Pet o = (World.Pet) c.role.pets.elementAt(i);
			if (o != p && (o.batt & p.batt) != 0) {
				o.batt &= ~p.batt;
				changed.addElement(o);
			}
		}
		c.send(batts(f.reply(13, 3), changed));
	}

	/** (13,4) pet id: the pet is set free: it rests, leaves the role (3326). */
	private void release(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		rest(c, p);
		c.role.pets.removeElement(p);
		c.send(Frame.push(13, -2).writeInt(p.id));
	}

	/** (7,8) pet id: the pet keeper keeps it: it rests, leaves the carried pets (3326), 1800. */
	private void deposit(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		rest(c, p);
		c.role.pets.removeElement(p);
		c.role.kept.addElement(p);
		c.send(Frame.push(13, -2).writeInt(p.id));
		c.send(f.reply(7, 8));
	}

	/**
	 * (7,7) 0 (the keeper's entry): the pets it keeps come to the client's list (3327, 3320), which
	 * opens to withdraw one (498); none kept: a notice. (7,7) pet id (the list's choice): the pet is
	 * carried again: 1799 (the list's row empties), it comes back (3327, 3320), the other kept pets
	 * leave the list (3326).
	 */
	private void withdraw(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		int id = f.readInt();
		if (id == 0) {
			if (r.kept.isEmpty()) {
				c.send(CharacterPart.notice("Người nuôi thú không giữ thú nuôi nào của bạn."));
				return;
			}
			for (int i = 0; i < r.kept.size(); i++)
				arrive(c, (World.Pet) r.kept.elementAt(i));
			c.send(Frame.push(2, -14).writeString("go(\"plst\", \"pickpet\")"));
			return;
		}
		World.Pet p = find(r.kept, id);
		if (p == null) {
			c.send(LoginPart.refusal(f, "Thú nuôi này không gửi ở chỗ người nuôi thú."));
			return;
		}
		r.kept.removeElement(p);
		r.pets.addElement(p);
		c.send(f.reply(7, 7));
		arrive(c, p);
		for (int i = 0; i < r.kept.size(); i++)
			c.send(Frame.push(13, -2).writeInt(((World.Pet) r.kept.elementAt(i)).id));
	}

	/**
	 * (13,5) pet id, bag, index, item id: pet equipment (petr 1) leaves the bag (1790) for the pet's
	 * slot (3321 its record); what it wore there takes its place in the bag (1791); 3333.
	 */
	private void equip(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		int bag = f.readByte(), index = f.readShort(), id = f.readInt();
		World.Slot s = ItemPart.named(c, f, bag, index, id);
		if (s == null)
			return;
		if (s.item.petr != 1) {
			c.send(LoginPart.refusal(f, "Thú nuôi không mặc được " + s.item.name + "."));
			return;
		}
		World.Role r = c.role;
		World.Item old = (World.Item) p.worn.put(s.item.type, s.item);
		c.send(ItemPart.removed(ItemPart.one(ItemPart.take(r, bag, s, 1))));
		if (old != null) {
			World.Slot back = new World.Slot(index, old, 1);
			ItemPart.insert(r, bag, back);
			c.send(ItemPart.added(ItemPart.one(new Object[] { new Integer(bag), back })));
		}
		c.send(s.item.writeEquip(Frame.push(13, -7).writeInt(p.id).writeString(s.item.type).writeByte(0)));
		c.send(f.reply(13, 5));
	}

	/** (13,6) pet id, slot key: what the pet wears there goes into the bags (1791), the slot empties (3321 -1), 3334. */
	private void takeOff(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		String slot = f.readString();
		World.Item it = (World.Item) p.worn.get(slot);
		if (it == null) {
			c.send(LoginPart.refusal(f, "Không có trang bị ở chỗ này."));
			return;
		}
		Object[] entry = ItemPart.store(c.role, it, 1);
		if (entry == null) {
			c.send(LoginPart.refusal(f, "Hành trang đã đầy."));
			return;
		}
		p.worn.remove(slot);
		c.send(ItemPart.added(ItemPart.one(entry)));
		c.send(Frame.push(13, -7).writeInt(p.id).writeString(slot).writeByte(-1));
		c.send(f.reply(13, 6));
	}

	/** (13,20) pet id -> 3348 its name and look. */
	private void look(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p != null)
			c.send(f.reply(13, 20).writeString(p.name).writeString(p.anmt));
	}

	/**
	 * ItemPart's (5,1) bag, index (the slot s), mode, target: an expansion stone (kind kzs) opens a
	 * pet slot (1790, 511 peba); a prop that restores hp or mp used on a pet (mode 1, target its id)
	 * restores the pet's (1790, 3322). False: not a pet's use (ItemPart answers it).
	 */
	static boolean use(GameServer.Client c, Frame f, int bag, World.Slot s, int mode, int target) throws IOException {
		World.Role r = c.role;
		if ("kzs".equals(s.item.type)) {
			if (r.peba >= SLOTS) {
				c.send(LoginPart.refusal(f, "Các ô thú nuôi đã mở hết."));
				return true;
			}
			r.peba++;
			c.send(ItemPart.removed(ItemPart.one(ItemPart.take(r, bag, s, 1))));
			c.send(Frame.push(2, -1).writeString("peba").writeByte(r.peba));
			return true;
		}
		if (mode != 1)
			return false;
		World.Pet p = find(r.pets, target);
		if (p == null || s.item.value == 0 || !"prop".equals(s.item.cate)) {
			c.send(LoginPart.refusal(f, p == null ? "Không tìm thấy thú nuôi này." : s.item.name + " không dùng được cho thú nuôi."));
			return true;
		}
		c.send(ItemPart.removed(ItemPart.one(ItemPart.take(r, bag, s, 1))));
		if ("hp".equals(s.item.type))
			p.hp = Math.min(p.maxhp, p.hp + s.item.value);
		else
			p.mp = Math.min(p.maxmp, p.mp + s.item.value);
		c.send(stats(p));
		return true;
	}
}
