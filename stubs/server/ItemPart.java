/*
 * Stand-in game server: the items part (the bag's requests: equip and take off (main 4, a fabao
 * 22), use (5,1), the quick use (5,3) and the one-key restore (5,6), learn a recipe (6,12), drop, arrange and collect (main 7), compare and take
 * out soul gems (4,4), (4,10), the VIP bag (14,9); the operations of the pet list (13,16), (13,17)),
 * answered from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A role's four bags and its worn equipment are in World.Role (bags, worn). Each change reaches
 * the client as the bag pushes (1790 taken out, 1791 put in, 1789 a whole bag), the worn slot (509,
 * a fabao 495) and the stats (505).
 */
public final class ItemPart {

	/** Slots a bag has. */
	static final int SIZE = 25;

	/** A stack holds at most this many of an item (numax). */
	static final int STACK = 99;

	private final World world;

	ItemPart(World world) {
		this.world = world;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		case 1025:
		case 1026:
		case 1028:
		case 1034:
		case 1281:
		case 1283:
		case 1286:
		case 1548:
		case 1793:
		case 1794:
		case 1803:
		case 3344:
		case 3345:
		case 3593:
		case 5634:
		case 5635:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		synchronized (world) {
			switch (f.command()) {
			case 1025:
			case 5634:
				equip(c, f);
				break;
			case 1026:
				takeOff(c, f, f.readString());
				break;
			case 5635:
				takeOff(c, f, "fabao");
				break;
			case 1028:
				compare(c, f);
				break;
			case 1283:
				quickUse(c, f);
				break;
			case 1286:
				restoreAll(c, f);
				break;
			case 1034:
				removeGem(c, f);
				break;
			case 1281:
				use(c, f);
				break;
			case 1548:
				learn(c, f);
				break;
			case 1793:
				drop(c, f);
				break;
			case 1794:
				arrange(c, f);
				break;
			case 1803:
				collect(c, f);
				break;
			case 3344:
				keepSkill(c, f);
				break;
			case 3345:
				petOperation(c, f);
				break;
			case 3593:
				f.readString();
				c.send(LoginPart.refusal(f, "Chưa thanh toán, không mở được Khu VIP."));
				break;
			default:
				System.err.println("server: no answer to " + f.command());
			}
		}
	}

	// ---- what the character load (508) carries

	/** The worn equipment but the fabao (sendFabao): count, equp records. */
	static void worn(Frame f, World.Role r) throws IOException {
		Vector worn = new Vector();
		for (Enumeration e = r.worn.keys(); e.hasMoreElements();) {
			String slot = (String) e.nextElement();
			if (!"fabao".equals(slot))
				worn.addElement(r.worn.get(slot));
		}
		f.writeShort(worn.size());
		for (int i = 0; i < worn.size(); i++)
			((World.Item) worn.elementAt(i)).writeEquip(f);
	}

	/** Each item of the role's bags once (their records go into the catalog). */
	static Vector catalog(World.Role r) {
		Vector items = new Vector();
		for (int bag = 0; bag < r.bags.length; bag++)
			for (int i = 0; i < r.bags[bag].size(); i++) {
				World.Item it = ((World.Slot) r.bags[bag].elementAt(i)).item;
				if (!items.contains(it))
					items.addElement(it);
			}
		return items;
	}

	/** A bag's slots: count, then index, category, item id, count each. */
	static Frame bag(Frame f, World.Role r, int bag) throws IOException {
		Vector slots = r.bags[bag];
		f.writeShort(slots.size());
		for (int i = 0; i < slots.size(); i++) {
			World.Slot s = (World.Slot) slots.elementAt(i);
			f.writeShort(s.index).writeString(s.item.cate).writeInt(s.item.id).writeShort(s.num);
		}
		return f;
	}

	/** After the character load: the worn fabao (495 state 1, its record, no skills) if there is one. */
	static void sendFabao(GameServer.Client c, World.Role r) throws IOException {
		World.Item fabao = (World.Item) r.worn.get("fabao");
		if (fabao != null)
			c.send(fabao.write(Frame.push(2, -17).writeByte(1)).writeShort(0));
	}

	// ---- the bags

	/** The slot of that index of the bag, or null. */
	private static World.Slot slot(World.Role r, int bag, int index) {
		Vector slots = r.bags[bag];
		for (int i = 0; i < slots.size(); i++)
			if (((World.Slot) slots.elementAt(i)).index == index)
				return (World.Slot) slots.elementAt(i);
		return null;
	}

	/** The slot the request names (bag, index, item id; a bag out of 0-3 names none), or null after a refusal. */
	static World.Slot named(GameServer.Client c, Frame f, int bag, int index, int id) throws IOException {
		World.Slot s = bag >= 0 && bag < 4 ? slot(c.role, bag, index) : null;
		if (s == null || s.item.id != id) {
			c.send(LoginPart.refusal(f, "Không tìm thấy vật phẩm này."));
			return null;
		}
		return s;
	}

	/** Puts the slot into the bag in index order. */
	static void insert(World.Role r, int bag, World.Slot s) {
		Vector slots = r.bags[bag];
		int at = 0;
		while (at < slots.size() && ((World.Slot) slots.elementAt(at)).index < s.index)
			at++;
		slots.insertElementAt(s, at);
	}

	/**
	 * num of the item join bag 0 or 1: the stack of that item with room for them, else the first
	 * free slot. What was added as {Integer bag, Slot of that index holding num}, or null (full).
	 */
	static Object[] store(World.Role r, World.Item item, int num) {
		for (int bag = 0; bag < 2; bag++)
			for (int i = 0; i < r.bags[bag].size(); i++) {
				World.Slot s = (World.Slot) r.bags[bag].elementAt(i);
				if (s.item == item && "prop".equals(item.cate) && s.num + num <= STACK) {
					s.num += num;
					return new Object[] { new Integer(bag), new World.Slot(s.index, item, num) };
				}
			}
		for (int bag = 0; bag < 2; bag++)
			for (int index = 0; index < SIZE; index++)
				if (slot(r, bag, index) == null) {
					insert(r, bag, new World.Slot(index, item, num));
					return new Object[] { new Integer(bag), new World.Slot(index, item, num) };
				}
		return null;
	}

	/** num leave the slot of the bag (the slot empties at 0): an entry of 1790. */
	static Object[] take(World.Role r, int bag, World.Slot s, int num) {
		num = Math.min(num, s.num);
		s.num -= num;
		if (s.num == 0)
			r.bags[bag].removeElement(s);
		return new Object[] { new Integer(bag), new World.Slot(s.index, s.item, num) };
	}

	/** 1790: what left the bags ({Integer bag, Slot} each: bag, index, category, item id, count). */
	static Frame removed(Vector entries) throws IOException {
		Frame f = Frame.push(7, -2).writeShort(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			Object[] e = (Object[]) entries.elementAt(i);
			World.Slot s = (World.Slot) e[1];
			f.writeByte(((Integer) e[0]).intValue()).writeShort(s.index).writeString(s.item.cate).writeInt(s.item.id).writeShort(s.num);
		}
		return f;
	}

	/** 1791: what reached the bags ({Integer bag, Slot} each: kind 1, bag, the slot's itmz record with its item's). */
	static Frame added(Vector entries) throws IOException {
		Frame f = Frame.push(7, -1).writeShort(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			Object[] e = (Object[]) entries.elementAt(i);
			World.Slot s = (World.Slot) e[1];
			f.writeByte(1).writeByte(((Integer) e[0]).intValue()).writeShort(s.index).writeString(s.item.cate).writeShort(s.num)
					.writeByte(1);
			s.item.write(f).writeString("");
		}
		return f;
	}

	static Vector one(Object[] entry) {
		Vector v = new Vector();
		v.addElement(entry);
		return v;
	}

	/**
	 * num of the item reach the role's bags (a reward or a find; the test's own call): the stack
	 * of that item or the first free slot of bags 0 and 1, else the temporary bag 3 (1791).
	 */
	public void give(World.Role r, World.Item item, int num) throws IOException {
		Object[] entry;
		synchronized (world) {
			entry = store(r, item, num);
			if (entry == null) {
				int index = 0;
				while (slot(r, 3, index) != null)
					index++;
				insert(r, 3, new World.Slot(index, item, num));
				entry = new Object[] { new Integer(3), new World.Slot(index, item, num) };
			}
		}
		if (r.client != null)
			r.client.send(added(one(entry)));
	}

	/** (7,1) bag, index, category, item id, count: they leave the bag (1790). */
	private void drop(GameServer.Client c, Frame f) throws IOException {
		int bag = f.readShort(), index = f.readShort();
		f.readString();
		int id = f.readInt(), num = f.readShort();
		World.Slot s = named(c, f, bag, index, id);
		if (s != null)
			c.send(removed(one(take(c.role, bag, s, num))));
	}

	/** (7,2) bag: its stacks of an item join and its slots close up from index 0 (1789 the bag), 1794 bag. */
	private void arrange(GameServer.Client c, Frame f) throws IOException {
		int bag = f.readShort();
		Vector slots = c.role.bags[bag], sorted = new Vector();
		for (int i = 0; i < slots.size(); i++) {
			World.Slot s = (World.Slot) slots.elementAt(i);
			World.Slot joined = null;
			for (int j = 0; j < sorted.size() && "prop".equals(s.item.cate); j++) {
				World.Slot t = (World.Slot) sorted.elementAt(j);
				if (t.item == s.item && t.num + s.num <= STACK)
					joined = t;
			}
			if (joined != null)
				joined.num += s.num;
			else
				sorted.addElement(new World.Slot(sorted.size(), s.item, s.num));
		}
		slots.removeAllElements();
		for (int i = 0; i < sorted.size(); i++)
			slots.addElement(sorted.elementAt(i));
		c.send(bag(Frame.push(7, -3).writeShort(bag), c.role, bag));
		c.send(f.reply(7, 2).writeByte(bag));
	}

	/**
	 * (7,11): the temporary bag's items join bags 0 and 1 as far as they have room (1790, 1791);
	 * 1803 1 when it is empty then (0: some stay).
	 */
	private void collect(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		Vector out = new Vector(), in = new Vector();
		Object[] slots = r.bags[3].toArray();
		for (int i = 0; i < slots.length; i++) {
			World.Slot s = (World.Slot) slots[i];
			Object[] entry = store(r, s.item, s.num);
			if (entry != null) {
				in.addElement(entry);
				out.addElement(take(r, 3, s, s.num));
			}
		}
		if (!out.isEmpty()) {
			c.send(removed(out));
			c.send(added(in));
		}
		c.send(f.reply(7, 11).writeByte(r.bags[3].isEmpty() ? 1 : 0));
	}

	// ---- using

	/**
	 * (5,1) bag, index, item id, mode, target: a prop that restores hp or mp is used up by one (1790), the role's stats (505);
	 * used on a pet (mode 1) or an expansion stone: PetPart.
	 */
	private void use(GameServer.Client c, Frame f) throws IOException {
		int bag = f.readShort(), index = f.readShort(), id = f.readInt();
		World.Slot s = named(c, f, bag, index, id);
		if (s == null || PetPart.use(c, f, bag, s, f.readByte(), f.readInt()))
			return;
		World.Role r = c.role;
		if (s.item.value == 0 || !"prop".equals(s.item.cate)) {
			c.send(LoginPart.refusal(f, s.item.name + " không dùng được."));
			return;
		}
		c.send(removed(one(restore(r, bag, s))));
		c.send(CharacterPart.stats(r));
	}

	/** One of the prop in the slot is used up: it restores the role's hp or mp (its kind). The entry of 1790. */
	private static Object[] restore(World.Role r, int bag, World.Slot s) {
		if ("hp".equals(s.item.type))
			r.hp = Math.min(r.maxhp, r.hp + s.item.value);
		else
			r.mp = Math.min(r.maxmp, r.mp + s.item.value);
		return take(r, bag, s, 1);
	}

	/** The first slot of bags 0, 1 and 3 holding a prop that restores: of that item id (0: any of that kind), or null. */
	private static World.Slot restorer(World.Role r, int id, String kind) {
		int[] bags = { 0, 1, 3 };
		for (int b = 0; b < bags.length; b++)
			for (int i = 0; i < r.bags[bags[b]].size(); i++) {
				World.Slot s = (World.Slot) r.bags[bags[b]].elementAt(i);
				if ("prop".equals(s.item.cate) && s.item.value > 0 && (id == 0 ? s.item.type.equals(kind) : s.item.id == id))
					return s;
			}
		return null;
	}

	/** The bag of bags 0, 1 and 3 holding the slot. */
	private static int bagOf(World.Role r, World.Slot s) {
		return r.bags[0].contains(s) ? 0 : r.bags[1].contains(s) ? 1 : 3;
	}

	/** (5,3) item id (the quick use): one of that prop is used up (1790), the role's stats (505). */
	private void quickUse(GameServer.Client c, Frame f) throws IOException {
		World.Slot s = restorer(c.role, f.readInt(), null);
		if (s == null) {
			c.send(LoginPart.refusal(f, "Không còn vật phẩm này."));
			return;
		}
		c.send(removed(one(restore(c.role, bagOf(c.role, s), s))));
		c.send(CharacterPart.stats(c.role));
	}

	/** (5,6) (the one-key restore): props restoring hp, then mp, are used up until both are full (1790), the stats (505). */
	private void restoreAll(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		Vector used = new Vector();
		for (World.Slot s; r.hp < r.maxhp && (s = restorer(r, 0, "hp")) != null;)
			used.addElement(restore(r, bagOf(r, s), s));
		for (World.Slot s; r.mp < r.maxmp && (s = restorer(r, 0, "mp")) != null;)
			used.addElement(restore(r, bagOf(r, s), s));
		if (used.isEmpty()) {
			c.send(LoginPart.refusal(f, r.hp < r.maxhp || r.mp < r.maxmp ? "Không có thuốc để dùng." : "Sinh lực và pháp lực đã đầy."));
			return;
		}
		c.send(removed(used));
		c.send(CharacterPart.stats(r));
	}

	/** (6,12) bag, index, recipe id: the recipe is used up (1790) and learned: 1548 its id and life skill. */
	private void learn(GameServer.Client c, Frame f) throws IOException {
		int bag = f.readShort(), index = f.readShort(), id = f.readInt();
		World.Slot s = named(c, f, bag, index, id);
		if (s == null)
			return;
		c.send(removed(one(take(c.role, bag, s, 1))));
		c.send(f.reply(6, 12).writeInt(id).writeString(s.item.tag));
	}

	// ---- the worn equipment

	/** The worn slot of an item: its type, "fabao" for a fabao. */
	private static String wornSlot(World.Item it) {
		return "fb".equals(it.cate) ? "fabao" : it.type;
	}

	/** The worn slot's push: a fabao's 495 (1 and its record with no skills; 0: none), else 509 (type, 0 and its record; -1: none). */
	private static Frame wornPush(World.Item it, boolean on) throws IOException {
		if ("fb".equals(it.cate))
			return on ? it.write(Frame.push(2, -17).writeByte(1)).writeShort(0) : Frame.push(2, -17).writeByte(0);
		Frame f = Frame.push(2, -3).writeString(it.type).writeByte(on ? 0 : -1);
		return on ? it.writeEquip(f) : f;
	}

	/**
	 * (4,1), a fabao (22,2): bag, index, item id: the item leaves the bag (1790) for its worn slot
	 * (509 / 495); what was worn there takes its place in the bag (1791); the stats (505).
	 */
	private void equip(GameServer.Client c, Frame f) throws IOException {
		int bag = f.readShort(), index = f.readShort(), id = f.readInt();
		World.Slot s = named(c, f, bag, index, id);
		if (s == null)
			return;
		World.Role r = c.role;
		World.Item old = (World.Item) r.worn.put(wornSlot(s.item), s.item);
		c.send(removed(one(take(r, bag, s, 1))));
		c.send(wornPush(s.item, true));
		if (old != null) {
			World.Slot back = new World.Slot(index, old, 1);
			insert(r, bag, back);
			c.send(added(one(new Object[] { new Integer(bag), back })));
		}
		c.send(CharacterPart.stats(r));
	}

	/**
	 * (4,2) slot key, a fabao (22,3): what is worn there goes into the bags (1791), the slot
	 * empties (509 / 495), the stats (505), 1026; with the bags full it stays (a refusal).
	 */
	private void takeOff(GameServer.Client c, Frame f, String slot) throws IOException {
		World.Role r = c.role;
		World.Item it = (World.Item) r.worn.get(slot);
		if (it == null) {
			c.send(LoginPart.refusal(f, "Không có trang bị ở chỗ này."));
			return;
		}
		Object[] entry = store(r, it, 1);
		if (entry == null) {
			c.send(LoginPart.refusal(f, "Hành trang đã đầy."));
			return;
		}
		r.worn.remove(slot);
		c.send(added(one(entry)));
		c.send(wornPush(it, false));
		c.send(CharacterPart.stats(r));
		if (f.main == 4)
			c.send(f.reply(4, 2));
	}

	/** The role's equipment in its bags of that id, or null. */
	private static World.Item equipment(World.Role r, int id) {
		for (int bag = 0; bag < r.bags.length; bag++)
			for (int i = 0; i < r.bags[bag].size(); i++) {
				World.Item it = ((World.Slot) r.bags[bag].elementAt(i)).item;
				if (it.id == id && "pequp".equals(it.cate))
					return it;
			}
		return null;
	}

	/** (4,4) item id, category -> 1028 the item against what is worn in its slot. */
	private void compare(GameServer.Client c, Frame f) throws IOException {
		World.Item it = equipment(c.role, f.readInt());
		f.readString();
		if (it == null) {
			c.send(LoginPart.refusal(f, "Không tìm thấy vật phẩm này."));
			return;
		}
		World.Item worn = (World.Item) c.role.worn.get(wornSlot(it));
		int diff = it.value - (worn == null ? 0 : worn.value);
		c.send(f.reply(4, 4).writeString(it.name + " so với " + (worn == null ? "chỗ đang để trống" : worn.name) + ": "
				+ (diff >= 0 ? "+" : "") + diff + "."));
	}

	/** (4,10) item id, gem id: the gem leaves the equipment: 1023 its gems (hsxc, hsx) and a notice. */
	private void removeGem(GameServer.Client c, Frame f) throws IOException {
		World.Item it = equipment(c.role, f.readInt());
		int gem = f.readInt();
		for (int i = 0; it != null && i < it.gems.size(); i++)
			if (((Integer) ((Object[]) it.gems.elementAt(i))[0]).intValue() == gem) {
				it.gems.removeElementAt(i);
				// one item, two of its fields: hsxc (a byte), hsx (a grup of gem.cxml)
				Frame update = Frame.push(4, -1).writeShort(1).writeInt(it.id).writeShort(2).writeString("hsxc").writeByte(it.gems.size());
				c.send(it.gems(update.writeString("hsx")));
				c.send(CharacterPart.notice("Đã tháo hồn thạch khỏi " + it.name + "."));
				return;
			}
		c.send(LoginPart.refusal(f, "Không tìm thấy hồn thạch này."));
	}

	// ---- the pet list's operations

	/** The role's pet of the request's id, or null after a refusal. */
	private static World.Pet pet(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		for (int i = 0; i < c.role.pets.size(); i++)
			if (((World.Pet) c.role.pets.elementAt(i)).id == id)
				return (World.Pet) c.role.pets.elementAt(i);
		c.send(LoginPart.refusal(f, "Không tìm thấy thú nuôi này."));
		return null;
	}

	/** (13,17) pet id, operation: "zc" makes the pet fully loyal (3325 zc, a notice); another operation is refused. */
	private void petOperation(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		if (!"zc".equals(f.readString())) {
			c.send(LoginPart.refusal(f, "Người nuôi thú không làm việc này."));
			return;
		}
		p.zc = 100;
		c.send(Frame.push(13, -3).writeInt(p.id).writeString("zc").writeInt(p.zc));
		c.send(CharacterPart.notice(p.name + " đã trung thành tuyệt đối."));
	}

	/** (13,16) pet id, skill id, "djd": the pet keeps that skill, its others go (3319 their ids, a notice). */
	private void keepSkill(GameServer.Client c, Frame f) throws IOException {
		World.Pet p = pet(c, f);
		if (p == null)
			return;
		int keep = f.readInt();
		Vector gone = new Vector();
		String kept = "";
		for (int i = p.skills.size() - 1; i >= 0; i--) {
			Object[] k = (Object[]) p.skills.elementAt(i);
			if (((Integer) k[0]).intValue() == keep)
				kept = (String) k[1];
			else
				gone.addElement(p.skills.remove(i));
		}
		Frame out = Frame.push(13, -9).writeInt(p.id).writeShort(gone.size());
		for (int i = 0; i < gone.size(); i++)
			out.writeInt(((Integer) ((Object[]) gone.elementAt(i))[0]).intValue());
		c.send(out);
		c.send(CharacterPart.notice(p.name + " chỉ còn kĩ năng " + kept + "."));
	}
}
