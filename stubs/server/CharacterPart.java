/*
 * Stand-in game server: the character part (main 2 beyond the roles: stats, profiles, travel,
 * titles, effects, settings; and the requests of the character windows on other mains), answered
 * from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

/** The character windows' requests; state a role holds stays with it in World.Role. */
final class CharacterPart {

	private final World world;

	CharacterPart(World world) {
		this.world = world;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		// ---- stats, settings, online time
		case 517:
		case 518:
		case 533:
		case 537:
			return true;

		// ---- profiles, another player's equipment
		case 523:
		case 540:
		case 541:
		case 542:
		case 1027:
		case 4146:
			return true;

		// ---- travel, titles, effects
		case 520:
		case 521:
		case 522:
		case 773:
		case 528:
		case 529:
		case 530:
		case 531:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		// ---- stats, settings, online time
		case 517:
			levelUp(c, f);
			break;
		case 518:
			addPoints(c, f);
			break;
		case 533:
			c.role.flags[0] = f.readByte();
			c.role.flags[1] = f.readByte();
			c.role.flags[2] = f.readByte();
			c.send(f.reply(2, 21));
			break;
		case 537:
			c.role.settings.put(f.readString(), f.readString());
			break;

		// ---- profiles, another player's equipment
		case 523:
			equipment(c, f);
			break;
		case 540:
			profile(c, f);
			break;
		case 541:
			picture(c, f);
			break;
		case 542:
			saveProfile(c, f);
			break;
		case 1027:
			itemDetail(c, f);
			break;
		case 4146:
			gift(c, f);
			break;

		// ---- travel, titles, effects
		case 520:
			c.send(flyPlaces(f.reply(2, 8), c.role));
			break;
		case 521:
			saveSpot(c, f);
			break;
		case 522:
			deleteSpot(c, f);
			break;
		case 773:
			fly(c, f);
			break;
		case 528:
			c.send(titles(f.reply(2, 16), c.role, f.readShort()));
			break;
		case 529:
			useTitle(c, f);
			break;
		case 530:
			c.send(effects(f.reply(2, 18), c.role));
			break;
		case 531:
			removeEffect(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	// ---- stats, settings, online time

	/** The five stats points go to, in the role record's order. */
	static final String[] STATS = { "strth", "sprit", "habit", "endur", "agil" };

	/** Free points a level brings. */
	static final int LEVEL_POINTS = 5;

	/** (2,5) -> with the level's exp: the next level (505, more points) and 517 saying so; else 517 with a refusal. */
	private void levelUp(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		if (r.exp < r.mxexp) {
			c.send(f.reply(2, 5).writeString("Chưa đủ kinh nghiệm để thăng cấp."));
			return;
		}
		r.exp -= r.mxexp;
		r.grade++;
		r.mxexp = r.grade * 100L;
		r.qiane += LEVEL_POINTS;
		c.send(stats(r));
		c.send(f.reply(2, 5).writeString("Chúc mừng! Bạn đã lên cấp " + r.grade + "."));
	}

	/** (2,6) byte n, n x (stat, short points) -> the stats raised, the free points less (505), and 518. */
	private void addPoints(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		int[] add = new int[STATS.length];
		int total = 0;
		for (int n = f.readByte(); n > 0; n--) {
			int k = Arrays.asList(STATS).indexOf(f.readString());
			int points = f.readShort();
			if (k >= 0) {
				add[k] += points;
				total += points;
			}
		}
		for (int k = 0; k < STATS.length; k++)
			r.stats[k] += add[k];
		r.qiane -= total;
		c.send(stats(r));
		c.send(f.reply(2, 6));
	}

	/** 505: the role's stats in the client's order (grade, qiane, exp, mxexp, hp, maxhp, mp, maxmp, the five, ten fight values). */
	static Frame stats(World.Role r) throws IOException {
		Frame f = Frame.push(2, -7).writeShort(r.grade).writeShort(r.qiane).writeLong(r.exp).writeLong(r.mxexp).writeInt(r.hp)
				.writeInt(r.maxhp).writeInt(r.mp).writeInt(r.maxmp);
		for (int k = 0; k < STATS.length; k++)
			f.writeShort(r.stats[k]);
		return fights(f, r);
	}

	/** The ten fight values, in the role record's order. */
	static final String[] FIGHTS = { "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk" };

	/** The role's fight values: 10 each, raised by what it wears. */
	static Frame fights(Frame f, World.Role r) throws IOException {
		for (int i = 0; i < FIGHTS.length; i++) {
			int value = 10;
			for (Enumeration e = r.worn.elements(); e.hasMoreElements();) {
				World.Item it = (World.Item) e.nextElement();
				if (FIGHTS[i].equals(it.attr))
					value += it.value;
			}
			f.writeInt(value);
		}
		return f;
	}

	/** At entering, after the character (508): the saved flags (501) and each saved key/value, e.g. the chat channels (497). */
	static void sendSettings(GameServer.Client c, World.Role r) throws IOException {
		c.send(Frame.push(2, -11).writeByte(r.flags[0]).writeByte(r.flags[1]).writeByte(r.flags[2]));
		for (Enumeration e = r.settings.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			c.send(Frame.push(2, -15).writeString(key).writeString((String) r.settings.get(key)));
		}
	}

	// ---- profiles, another player's equipment

	/** The role of the request's first field, or null after a refusal (no such role). */
	private World.Role target(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		if (r == null)
			c.send(LoginPart.refusal(f, "Không tìm thấy người chơi này."));
		return r;
	}

	/** A message box for the player (alert 251: title, text, no buttons). */
	static Frame notice(String text) throws IOException {
		return Frame.push(1, -5).writeString("").writeString(text).writeShort(0);
	}

	/** (2,28) role id -> 540 id, name, city, charm, flowers, eggs, description. */
	private void profile(GameServer.Client c, Frame f) throws IOException {
		World.Role r = target(c, f);
		if (r == null)
			return;
		synchronized (world) {
			c.send(f.reply(2, 28).writeInt(r.id).writeString(r.nick == null ? r.name : r.nick).writeString(r.city)
					.writeInt(r.charm).writeInt(r.flowers).writeInt(r.eggs).writeString(r.desc));
		}
	}

	/**
	 * (2,29) role id, mode -> 541 flag 0, length, the picture's bytes (length 0: none). Asked to show
	 * it (mode 1), a role without a picture gets a refusal.
	 */
	private void picture(GameServer.Client c, Frame f) throws IOException {
		World.Role r = target(c, f);
		if (r == null)
			return;
		int mode = f.readByte();
		byte[] picture = r.picture;
		if (picture == null && mode == 1) {
			c.send(LoginPart.refusal(f, r.name + " chưa có ảnh."));
			return;
		}
		picture = picture == null ? new byte[0] : picture;
		c.send(f.reply(2, 29).writeByte(0).writeInt(picture.length).writeBytes(picture));
	}

	/** (2,30) name, city, description -> the own profile is kept, 542. */
	private void saveProfile(GameServer.Client c, Frame f) throws IOException {
		String nick = f.readString(), city = f.readString(), desc = f.readString();
		synchronized (world) {
			c.role.nick = nick;
			c.role.city = city;
			c.role.desc = desc;
		}
		c.send(f.reply(2, 30));
	}

	/** (16,50) role id, kind ("xh" flowers, "jd" eggs), amount: the role receives them (a notice). */
	private void gift(GameServer.Client c, Frame f) throws IOException {
		World.Role r = target(c, f);
		if (r == null)
			return;
		boolean flowers = "xh".equals(f.readString());
		int amount = f.readInt();
		synchronized (world) {
			if (flowers)
				r.flowers += amount;
			else
				r.eggs += amount;
		}
		c.send(notice(flowers ? "Đã tặng " + r.name + " " + amount + " đóa hoa." : "Đã ném " + amount + " quả trứng vào " + r.name + "."));
	}

	/**
	 * (2,11) role id -> 523 short n, n worn items (slot, id, icon, name, color); the role's name,
	 * grade, job, id and five strings.
	 */
	private void equipment(GameServer.Client c, Frame f) throws IOException {
		World.Role r = target(c, f);
		if (r == null)
			return;
		Frame reply = f.reply(2, 11);
		synchronized (world) {
			reply.writeShort(r.worn.size());
			for (Enumeration e = r.worn.keys(); e.hasMoreElements();) {
				String slot = (String) e.nextElement();
				World.Item it = (World.Item) r.worn.get(slot);
				reply.writeString(slot).writeInt(it.id).writeString(it.icon).writeString(it.name).writeString(it.color);
			}
		}
		reply.writeString(r.name).writeShort(r.grade).writeString(r.job).writeInt(r.id);
		for (int i = 0; i < 5; i++)
			reply.writeString("");
		c.send(reply);
	}

	/** (4,3) item id, type -> 1027 the item's record (equp.cxml), or a refusal for an unknown item. */
	private void itemDetail(GameServer.Client c, Frame f) throws IOException {
		World.Item it = world.item(f.readInt());
		if (it == null) {
			c.send(LoginPart.refusal(f, "Vật phẩm không tồn tại."));
			return;
		}
		c.send(it.writeEquip(f.reply(4, 3)));
	}

	// ---- travel, titles, effects

	/**
	 * 520: the places (each map by name, at its start), then the saved spots (slot, map name,
	 * tile) and the number of slots.
	 */
	private Frame flyPlaces(Frame f, World.Role r) throws IOException {
		World.GameMap[] places = { world.map(1), world.map(2) };
		f.writeShort(places.length);
		for (int i = 0; i < places.length; i++)
			f.writeString(places[i].name).writeShort(places[i].startCol).writeShort(places[i].startRow);
		int saved = 0;
		for (int i = 0; i < r.spots.length; i++)
			if (r.spots[i] != null)
				saved++;
		f.writeShort(saved).writeShort(r.spots.length);
		for (int i = 0; i < r.spots.length; i++)
			if (r.spots[i] != null)
				f.writeInt(i).writeString((String) r.spots[i][0]).writeShort(((Integer) r.spots[i][1]).intValue())
						.writeShort(((Integer) r.spots[i][2]).intValue());
		return f;
	}

	/** (2,9) slot, x, y -> 521 slot, map name, x, y: the spot is saved under the role's map; refused on a no-fly map. */
	private void saveSpot(GameServer.Client c, Frame f) throws IOException {
		int slot = f.readInt();
		int x = f.readByte(), y = f.readByte();
		if (world.map(c.role.map).noFly) {
			c.send(LoginPart.refusal(f, "Đang bị cấm bay, không thể lưu vị trí."));
			return;
		}
		String map = world.map(c.role.map).name;
		c.role.spots[slot] = new Object[] { map, new Integer(x), new Integer(y) };
		c.send(f.reply(2, 9).writeInt(slot).writeString(map).writeShort(x).writeShort(y));
	}

	/** (2,10) slot, name, x, y -> 522 slot: the spot is emptied. */
	private void deleteSpot(GameServer.Client c, Frame f) throws IOException {
		int slot = f.readInt();
		c.role.spots[slot] = null;
		c.send(f.reply(2, 10).writeInt(slot));
	}

	/** (3,5) map id, place name, x, y: the role goes to that tile of the map of that name (767, the map packets, 535). */
	private void fly(GameServer.Client c, Frame f) throws IOException {
		f.readInt();
		World.GameMap m = world.map(f.readString());
		int x = f.readByte(), y = f.readByte();
		if (c.role == null || m == null)
			return;
		c.role.map = m.id;
		world.moveRole(c.role, x, y);
		new RolePart(world).enterMap(c, c.role);
	}

	/** 528: total, page size, the page's titles from the row offset (id, name, 1 = in use, description). */
	private Frame titles(Frame f, World.Role r, int offset) throws IOException {
		int end = Math.min(r.titles.size(), offset + World.TITLE_PAGE);
		f.writeShort(r.titles.size()).writeShort(World.TITLE_PAGE).writeShort(Math.max(0, end - offset));
		for (int i = offset; i < end; i++) {
			Object[] t = (Object[]) r.titles.elementAt(i);
			int id = ((Integer) t[0]).intValue();
			f.writeInt(id).writeString((String) t[1]).writeByte(id == r.title ? 1 : 0).writeString((String) t[2]);
		}
		return f;
	}

	/** (2,17) title id, 1 = use / 0 = cancel -> 529. */
	private void useTitle(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		if (f.readByte() == 1)
			c.role.title = id;
		else if (c.role.title == id)
			c.role.title = 0;
		c.send(f.reply(2, 17));
	}

	/** 530: the role's effects (id, name, state, description). */
	private Frame effects(Frame f, World.Role r) throws IOException {
		f.writeShort(r.effects.size());
		for (int i = 0; i < r.effects.size(); i++) {
			Object[] e = (Object[]) r.effects.elementAt(i);
			f.writeInt(((Integer) e[0]).intValue()).writeString((String) e[1]).writeString((String) e[2]).writeString((String) e[3]);
		}
		return f;
	}

	/** (2,19) effect id -> 531: the effect is gone. */
	private void removeEffect(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		for (int i = 0; i < c.role.effects.size(); i++)
			if (((Integer) ((Object[]) c.role.effects.elementAt(i))[0]).intValue() == id)
				c.role.effects.removeElementAt(i--);
		c.send(f.reply(2, 19));
	}
}
