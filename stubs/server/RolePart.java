/*
 * Stand-in game server: the roles-and-map part (main 2: role list, creation, deletion, entering
 * and leaving the game, a player's record; main 3: the field map, positions, players around,
 * routes, places and travel), answered from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Vector;

/**
 * Coordinates on the wire are tiles (short); positions in records (mapx, mapy) are the centre
 * pixel of the tile (tiles are 32 px).
 */
final class RolePart {

	private final World world;

	RolePart(World world) {
		this.world = world;
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		case 513:
			c.account = f.readInt();
			c.send(roleList(f.reply(2, 1), c.account));
			break;
		case 514:
			create(c, f);
			break;
		case 516:
			enter(c, f);
			break;
		case 526:
			leave(c);
			c.send(roleList(f.reply(2, 1), c.account));
			break;
		case 527:
			c.send(role(f.reply(2, 15), world.role(f.readInt())));
			break;
		case 532:
			delete(c, f);
			break;
		case 768:
			position(c, f);
			break;
		case 771:
			c.send(around(f.reply(3, 3), c.role));
			break;
		case 772:
			route(c, f);
			break;
		case 774:
			c.send(f.reply(3, 6).writeString(placeInfo(f.readString())));
			break;
		case 775:
			travelPoints(c, f);
			break;
		case 776:
			sendMap(c, f.reply(3, 8));
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	/** 513: short slots, short n, n role rows (srle: id, name, sex, job, grade, head, clot, wea, fbxx). */
	private Frame roleList(Frame f, int account) throws IOException {
		Vector roles = world.roles(account);
		f.writeShort(World.SLOTS).writeShort(roles.size());
		for (int i = 0; i < roles.size(); i++) {
			World.Role r = (World.Role) roles.elementAt(i);
			f.writeInt(r.id).writeString(r.name).writeString(r.sex).writeString(r.job).writeShort(r.grade)
					.writeString(r.head).writeString(r.clot).writeString("").writeString("");
		}
		return f;
	}

	/** (2,2) job, sex, head, clothes, name -> 514, then the new list; a taken name or full slots -> a refusal. */
	private void create(GameServer.Client c, Frame f) throws IOException {
		String job = f.readString(), sex = f.readString(), head = f.readString(), clot = f.readString();
		String name = f.readString();
		if (world.addRole(c.account, name, sex, job, head, clot) == null) {
			c.send(LoginPart.refusal(f, "Tên " + name + " đã có người dùng hoặc đã hết chỗ."));
			return;
		}
		c.send(f.reply(2, 2));
		c.send(roleList(Frame.push(2, 1), c.account));
	}

	/** (2,20) role id -> 532 (the client asks for the list again). */
	private void delete(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		if (r != null && r.account == c.account)
			world.removeRole(r);
		c.send(f.reply(2, 20));
	}

	/** (2,4) role id, session -> 516, the character (508), then the role's map. */
	private void enter(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		if (r == null || r.account != c.account)
			return;
		leave(c);
		c.role = r;
		r.client = c;
		r.online = true;
		c.send(f.reply(2, 4));
		Frame load = role(Frame.push(2, -4).writeByte(0).writeByte(0), r);
		// the skill groups and skills (SkillPart); the pets with their equipment
		SkillPart.skills(load, r);
		synchronized (world) {
			load.writeShort(r.pets.size());
			for (int i = 0; i < r.pets.size(); i++)
				((World.Pet) r.pets.elementAt(i)).writeWithEquipment(load);
			// the worn equipment (a fabao comes after, 495), the item catalog (each item of the bags once), the four bags
			ItemPart.worn(load, r);
			Vector catalog = ItemPart.catalog(r);
			load.writeShort(catalog.size());
			for (int i = 0; i < catalog.size(); i++) {
				World.Item it = (World.Item) catalog.elementAt(i);
				it.write(load.writeString(it.cate));
			}
			for (int bag = 0; bag < 4; bag++)
				ItemPart.bag(load.writeShort(bag), r, bag);
		}
		// the role's tasks, life skills and recipes (SkillPart); the worn fabao, the pets' skills, the shortcut keys
		c.send(SkillPart.lifeSkills(TaskPart.tasks(load, world, r), r));
		ItemPart.sendFabao(c, r);
		for (int i = 0; i < r.pets.size(); i++)
			c.send(((World.Pet) r.pets.elementAt(i)).writeSkills(Frame.push(13, -8)));
		SkillPart.sendKeys(c, r);
		CharacterPart.sendSettings(c, r);
		MailPart.sendIndicator(c, r);
		SocialPart.sendEntering(c, r);
		TradePart.sendEntering(c, r);
		enterMap(c, r);
	}

	/** (2,14): the role leaves the game. */
	private void leave(GameServer.Client c) {
		if (c.role != null) {
			c.role.online = false;
			c.role.client = null;
			c.role = null;
		}
	}

	/** A role's record in the fields of role.cxml. */
	private static Frame role(Frame f, World.Role r) throws IOException {
		if (r == null)
			return f;
		f.writeInt(r.id).writeString(r.name).writeString(r.sex).writeString(r.job).writeShort(r.grade).writeString("")
				.writeString("").writeString(r.head).writeString(r.clot).writeString("").writeString("").writeString("")
				.writeString("").writeShort(0).writeShort(r.col * 32 + 16).writeShort(r.row * 32 + 16).writeByte(r.peba).writeInt(0)
				.writeShort(r.qiane);
		f.writeLong(r.exp).writeLong(r.mxexp).writeInt(r.hp).writeInt(r.maxhp).writeInt(r.mp).writeInt(r.maxmp).writeInt(0)
				.writeInt(0);
		for (int i = 0; i < 5; i++)
			f.writeShort(r.stats[i]);
		return CharacterPart.fights(f, r);
	}

	/**
	 * 767: the map record (id, name, mapv, mpty, mnmp) and the role's tile, then NPCs (763) and done (762), then
	 * the role's state (535: state, sub-state, 1 = no spot may be saved here), whichever way the role came.
	 */
	void enterMap(GameServer.Client c, World.Role r) throws IOException {
		World.GameMap m = world.map(r.map);
		c.send(Frame.push(3, -1).writeInt(m.id).writeString(m.name).writeInt(m.version).writeByte(m.mpty).writeString(m.minimap)
				.writeShort(r.col).writeShort(r.row));
		sendNpcs(c, m);
		c.send(Frame.push(2, 23).writeByte(0).writeByte(0).writeByte(m.noFly ? 1 : 0));
	}

	/** 763 (the client without the map asks for it, 776) and 762; a task entry carries the role's state of the task. */
	private void sendNpcs(GameServer.Client c, World.GameMap m) throws IOException {
		Frame f = Frame.push(3, -5).writeByte(m.npcs.size());
		for (int i = 0; i < m.npcs.size(); i++) {
			World.Npc n = (World.Npc) m.npcs.elementAt(i);
			f.writeInt(n.id).writeString(n.name).writeString(n.anmt).writeString("").writeShort(n.col * 32 + 16)
					.writeShort(n.row * 32 + 16).writeByte(0).writeString(n.icon).writeByte(n.menu.size());
			for (int j = 0; j < n.menu.size(); j++) {
				String[] e = (String[]) n.menu.elementAt(j);
				f.writeInt(Integer.parseInt(e[0])).writeString(e[1]).writeString(e[2]);
				if ("task".equals(e[2])) {
					// the task's id, name and the role's state of it
					World.Task t = world.task(Integer.parseInt(e[3]));
					f.writeInt(t.id).writeString(t.name).writeString(TaskPart.state(c.role, t));
				} else
					f.writeString(e[3]);
			}
		}
		c.send(f);
		c.send(Frame.push(3, -6).writeByte(0));
	}

	/** (3,8) map name -> 776 the map file, then the NPCs and 762 again. */
	private void sendMap(GameServer.Client c, Frame f) throws IOException {
		World.GameMap m = world.map(c.role.map);
		c.send(f.writeBytes(m.bord().getBytes("UTF-8")));
		sendNpcs(c, m);
	}

	/** (3,0) map id, n, n-1 walked tiles, tile, then the current tile or -1,-1: the role's tile. */
	private void position(GameServer.Client c, Frame f) throws IOException {
		f.readInt();
		int n = f.readInt();
		for (int i = 0; i < n; i++) {
			f.readInt();
			f.readInt();
		}
		int col = f.readInt(), row = f.readInt();
		if (c.role != null && col >= 0 && row >= 0)
			world.moveRole(c.role, col, row);
	}

	/**
	 * 771: groups (id, flag, path points, members: id, the shown pet's id or -1, look), own group first, then the
	 * listed players (id, name, grade, job, sex, the name of the stall it has open). A member's look carries 2 while it is away from its
	 * team (SocialPart) and 8 while its stall is open (TradePart).
	 */
	Frame around(Frame f, World.Role self) throws IOException {
		if (self == null)
			return f.writeByte(0).writeByte(0);
		Vector others = world.others(self);
		f.writeByte(others.size() + 1);
		group(f, self);
		for (int i = 0; i < others.size(); i++)
			group(f, (World.Role) others.elementAt(i));
		f.writeByte(others.size());
		for (int i = 0; i < others.size(); i++) {
			World.Role r = (World.Role) others.elementAt(i);
			f.writeInt(r.id).writeString(r.name).writeShort(r.grade).writeString(r.job).writeString(r.sex).writeString(r.stall == null ? "" : r.stall);
		}
		return f;
	}

	private static void group(Frame f, World.Role r) throws IOException {
		f.writeInt(r.id).writeString("").writeByte(1).writeShort(r.col).writeShort(r.row).writeByte(1).writeInt(r.id)
				.writeInt(PetPart.shown(r)).writeShort((r.away ? 2 : 0) | (r.stall != null ? TradePart.STALL_OPEN : 0));
	}

	/** (3,4) map id, x, y: on another map the role travels there (767); on its own map a route (772). */
	private void route(GameServer.Client c, Frame f) throws IOException {
		int map = f.readInt();
		int x = f.readByte(), y = f.readByte();
		World.Role r = c.role;
		if (r == null || world.map(map) == null)
			return;
		if (map != r.map) {
			r.map = map;
			world.moveRole(r, x, y);
			enterMap(c, r);
			return;
		}
		c.send(f.reply(3, 4).writeShort(0).writeShort(x).writeShort(y));
	}

	/** 774: the text of the place (a map) of that name. */
	private String placeInfo(String name) {
		World.GameMap m = world.map(name);
		return m == null ? name + ": chưa có tin tức." : m.info;
	}

	/** (3,7) place name -> 775 map id, short n, n travel points (label, x, y): its start and its NPCs. */
	private void travelPoints(GameServer.Client c, Frame f) throws IOException {
		World.GameMap m = world.map(f.readString());
		Frame r = f.reply(3, 7);
		if (m == null) {
			c.send(r.writeInt(0).writeShort(0));
			return;
		}
		r.writeInt(m.id).writeShort(m.npcs.size() + 1).writeString("Cổng " + m.name).writeShort(m.startCol).writeShort(m.startRow);
		for (int i = 0; i < m.npcs.size(); i++) {
			World.Npc n = (World.Npc) m.npcs.elementAt(i);
			r.writeString(n.name).writeShort(n.col).writeShort(n.row + 1);
		}
		c.send(r);
	}
}
