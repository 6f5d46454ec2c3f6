/*
 * Stand-in game server: the in-memory world the game parts answer from: the roles each account
 * made, where each role stands, and the field maps with their NPCs and the tasks they hand out.
 */
package server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Roles (by id and by account) and the maps (by id). All methods are synchronized on the world. */
public final class World {

	/** Role slots an account has. */
	static final int SLOTS = 3;

	/** Fly spots a role may save (travel). */
	static final int SPOTS = 3;

	/** Titles a new role holds: {name, description}; id = index + 1. */
	static final String[][] TITLES = { { "Tân thủ", "Người mới bước vào giang hồ." },
			{ "Hiệp khách", "Đã giúp trưởng thôn việc làng." }, { "Tiều phu", "Đã đốn tre ở Rừng trúc." },
			{ "Thợ săn", "Đã săn thú quanh làng." }, { "Du hiệp", "Đã đi khắp các vùng đất." },
			{ "Kiếm khách", "Đã thắng mười trận tỉ thí." }, { "Anh hùng", "Được dân làng tôn kính." } };

	/** Titles a page of the list holds. */
	static final int TITLE_PAGE = 2;

	/** One role and what it holds. */
	public static final class Role {
		public final int id;
		final int account;
		final String name, sex, job, head, clot;
		public int grade = 1, hp = 120, maxhp = 120, mp = 60, maxmp = 60;
		/** A new role has the exp of its first level: it may go up a level at once. */
		long exp = 100, mxexp = 100;
		/** Free stat points and the five stats, in the order of CharacterPart.STATS. */
		public int qiane;
		public final int[] stats = { 10, 10, 10, 10, 10 };
		/** Saved settings: the three flags of (2,21), the key/values of (2,25) (pushed at entering). */
		public final int[] flags = new int[3];
		public final Hashtable settings = new Hashtable();
		/** Map and tile where the role stands. */
		public int map = 1, col, row;
		/** The connection playing the role, or null (offline, or a role the server moves itself). */
		GameServer.Client client;
		/** Shown to others on its map (a test's second player, or a role in play). */
		boolean online;
		/** Saved fly spots by slot: {map name, col, row}, null = empty (travel). */
		final Object[][] spots = new Object[SPOTS][];
		/** Titles held: {Integer id, name, description}. */
		public final Vector titles = new Vector();
		/** The id of the title in use, 0 = none. */
		public int title;
		/** Effects on the role: {Integer id, name, state, description}. */
		public final Vector effects = new Vector();
		// profile (2,28-30): the name shown (null: the role's), city, description, charm, flowers and eggs received
		public String nick, city = "", desc = "";
		int charm, flowers, eggs;
		/** The profile picture (PNG or JPEG bytes), or null (none). */
		public byte[] picture;
		/** Ids of the roles it added as friends (16,1). */
		final Vector friends = new Vector();
		/** Worn equipment by slot key (head, bosom, feet, hand, wrist, belt, waist, finger, neck, fabao). */
		public final Hashtable worn = new Hashtable();
		// what mail takes and brings: silver, bag 0 (Slots in index order), pets, the mailbox (newest first)
		public int silver = 1000;
		public final Vector bag = new Vector();
		/** The four bags (Slots in index order): 0 and 1, 2 (special), 3 (the temporary bag; its items are collected into 0 and 1). */
		public final Vector[] bags = { bag, new Vector(), new Vector(), new Vector() };
		public final Vector pets = new Vector();
		// pets (PetPart): the pets the pet keeper keeps for the role (deposited), the pet slots open (peba; 8 at most)
		public final Vector kept = new Vector();
		public int peba = 3;
		public final Vector mails = new Vector();
		/** What reached the role (chat): "channel sender: text" lines, "invite sender" and "join sender" (team requests). */
		public final Vector received = new Vector();
		/** Tasks taken, by task id: {state ("doing", "fin"), Integer count of the objective done}. */
		public final Hashtable tasks = new Hashtable();
		/** The auto-battle settings of (2,23): role HP%, MP%, pet HP%, MP%, loyalty, two flags. */
		public final byte[] autoBattle = new byte[7];
		// skills (SkillPart): the level of each cultivation stage (SkillPart.STAGES), the grades of the skills
		// learned past a new role's (Integer id -> Integer), the life skills by tag {grade, proficiency}, the skill
		// ids on the shortcut keys 1, 3, 7, 9 (0: none), the guild contribution skill upgrades take
		public final int[] stages = { 1, 0 };
		public final Hashtable skills = new Hashtable();
		public final Hashtable lifeSkills = new Hashtable();
		public final int[] keys = new int[4];
		public int contribution = 100;
		// social (SocialPart): the team (null: none) and being away from it; the last team request that
		// reached the role {Role from, Boolean invite}; the blacklist, masters and apprentices (role ids);
		// the guild (null: none), the post and hall held in it, the day joined (its contribution: see skills)
		Team team;
		boolean away;
		Object[] teamRequest;
		final Vector blacklist = new Vector(), masters = new Vector(), apprentices = new Vector();
		Guild guild;
		String post = "", hall = "", joined = "";
		// trade (TradePart): the stall's name (null: no stall open), its goods {Slot (stall index, item, count),
		// Integer price} and pets {Pet, Integer price}, when they last changed; today's sales {text, count, silver}
		String stall;
		/** Rankings (TradePart): the days it has logged in on, when it was made (its time online counts from then). */
		int loginDays = 1;
		final long made = System.currentTimeMillis();
		/** Rewards (TradePart): the ids of the rewards it has claimed (the reward lists and the activity points' rewards). */
		final Vector claimed = new Vector();
		/** Recharge (TradePart): the payments asked for, each refused ("time what: bị từ chối"). */
		final Vector payments = new Vector();
		final Vector stallGoods = new Vector(), stallPets = new Vector(), sales = new Vector();
		long stallTick;

		Role(int id, int account, String name, String sex, String job, String head, String clot) {
			this.id = id;
			this.account = account;
			this.name = name;
			this.sex = sex;
			this.job = job;
			this.head = head;
			this.clot = clot;
			for (int i = 0; i < TITLES.length; i++)
				titles.addElement(new Object[] { new Integer(i + 1), TITLES[i][0], TITLES[i][1] });
			effects.addElement(new Object[] { new Integer(1), "Tân thủ hộ thể", "Còn 60 phút", "Người mới không bị người khác tấn công." });
			effects.addElement(new Object[] { new Integer(2), "Nhân đôi kinh nghiệm", "Còn 30 phút", "Kinh nghiệm nhận được tăng gấp đôi." });
			lifeSkills.put("fm", new int[] { 1, 0 });
			lifeSkills.put("dz", new int[] { 1, 0 });
		}
	}

	/** A team: its members (Roles), the leader first, and the formation it uses ("" none). */
	public static final class Team {
		final Vector members = new Vector();
		String formation = "";
	}

	/**
	 * A guild: number (id), name, grade, description; its members (Roles, the boss first); the
	 * applications {Integer id, Role, time}; funds and materials; the buildings' grades by tag, the
	 * one under way ("" none) and its progress; the bid; the action power its members see; the
	 * delegated tasks by kind ("ps" trade runs, "hs" escorts): {Role, Integer count}.
	 */
	public static final class Guild {
		public final int id;
		final String name;
		int grade = 1, funds = 500000, materials = 2000, bid, power = 10;
		String desc = "Chưa có giới thiệu.", building = "", progress = "";
		final Vector members = new Vector(), applications = new Vector(), ps = new Vector(), hs = new Vector();
		final Hashtable buildings = new Hashtable();

		Guild(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * An item: the fields of its record (equp.cxml; prop.cxml for a prop, fmla.cxml for a recipe,
	 * fb.cxml for a fabao) the stand-in fills; type is its slot key ("fb": the fabao; a prop's kind).
	 */
	public static final class Item {
		final int id, grade;
		final String type, name, icon, color;
		// its category in a bag ("prop", "pequp", "fmla", "fb"); lock 1 or 2: locked (0: not); what it gives: a prop the hp or
		// mp (its kind) it restores, equipment or a fabao the fight value attr it raises, by value; a recipe's life skill
		String cate = "prop";
		// petr 1: equipment a pet wears (PetPart)
		int lock, value, petr;
		String attr = "", tag = "";
		/** Equipment: its soul-gem places and the gems in them ({Integer id, attribute, Integer value}). */
		int sockets;
		public final Vector gems = new Vector();

		Item(int id, String type, String name, String icon, String color, int grade) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.icon = icon;
			this.color = color;
			this.grade = grade;
		}

		/** Its record in the schema of its category. */
		Frame write(Frame f) throws IOException {
			if ("pequp".equals(cate))
				return writeEquip(f);
			if ("fmla".equals(cate)) {
				f.writeInt(id).writeString(name).writeString(icon).writeString(type).writeShort(grade).writeString(color).writeByte(lock);
				// bind, cntra, life skill, its level, vitality, desc
				return f.writeByte(0).writeByte(1).writeString(tag).writeShort(1).writeInt(10).writeString("");
			}
			if ("fb".equals(cate)) {
				f.writeInt(id).writeString(name).writeString(icon).writeString(type).writeShort(grade).writeString(color).writeByte(lock);
				// bind, level, ls (the attribute it raises), juex (none), desc
				return attrs(f.writeByte(0).writeShort(1)).writeShort(0).writeString("");
			}
			return writeProp(f);
		}

		/** Its record as a prop (prop.cxml): it may be traded and mailed (cntra 1), a stack holds 99; one restoring hp or mp may be used. */
		Frame writeProp(Frame f) throws IOException {
			f.writeInt(id).writeString(name).writeString(icon).writeString(type).writeShort(grade).writeString(color);
			// lock, bind, cntra, cnuse, cnubt (used in a battle too), petr; price, numax; effects (what it restores), clesp, desc
			f.writeByte(lock).writeByte(0).writeByte(1).writeByte(value > 0 ? 1 : 0).writeByte(value > 0 ? 1 : 0).writeByte(0).writeInt(0).writeShort(99);
			if (value > 0)
				f.writeShort(1).writeString(type).writeString("Hồi " + value + ("hp".equals(type) ? " sinh lực" : " pháp lực"));
			else
				f.writeShort(0);
			return f.writeString("").writeString("");
		}

		/** Its record as equipment (equp.cxml). */
		Frame writeEquip(Frame f) throws IOException {
			f.writeInt(id).writeString(name).writeString(icon).writeString(type).writeShort(grade).writeString(color).writeString("")
					.writeString("");
			// lock, bind, god, cntra, cnuse, cnubt, petr; durability; price; lsxn, lsx
			f.writeByte(lock);
			for (int i = 0; i < 5; i++)
				f.writeByte(0);
			f.writeByte(petr);
			attrs(f.writeShort(100).writeShort(100).writeInt(0).writeByte(0));
			// hsxm, hsxc, hsx (the gems: id, attribute, value, 1 = may be removed), xhsx (none), suid, clesp, desc
			gems(f.writeByte(sockets).writeByte(gems.size()));
			return f.writeShort(0).writeInt(0).writeString("").writeString("");
		}

		/** The attributes it raises (a grup of attr.cxml: tag, value, value1). */
		private Frame attrs(Frame f) throws IOException {
			return "".equals(attr) ? f.writeShort(0) : f.writeShort(1).writeString(attr).writeInt(value).writeInt(0);
		}

		/** Its gems (hsx): a grup of gem.cxml records. */
		Frame gems(Frame f) throws IOException {
			f.writeShort(gems.size());
			for (int i = 0; i < gems.size(); i++) {
				Object[] g = (Object[]) gems.elementAt(i);
				f.writeInt(((Integer) g[0]).intValue()).writeString((String) g[1]).writeString(String.valueOf(g[2])).writeByte(1);
			}
			return f;
		}
	}

	/** A bag slot: count of an item at an index of a bag. */
	public static final class Slot {
		int index;
		public final Item item;
		public int num;

		Slot(int index, Item item, int num) {
			this.index = index;
			this.item = item;
			this.num = num;
		}
	}

	/** A pet: the fields of its record (pet.cxml) the stand-in fills. */
	public static final class Pet {
		public final int id, grade;
		public String name;
		/** Its loyalty (of 100). */
		public int zc = 60;
		/** Its skills: {Integer id, name}. */
		public final Vector skills = new Vector();
		// PetPart: its look (an animation name), batt (bit 0 deployed, bit 1 shown), free points and the five stats
		// (CharacterPart.STATS), hp, mp and exp, the equipment it wears by slot key (bosom, neckp, hufu)
		public String anmt = "pt_tho";
		public int batt, qiane = 3;
		public final int[] stats = { 5, 5, 5, 5, 5 };
		public int hp = 50, maxhp = 50, mp = 20, maxmp = 20;
		long exp, mxexp = 100;
		public final Hashtable worn = new Hashtable();

		Pet(int id, String name, int grade) {
			this.id = id;
			this.name = name;
			this.grade = grade;
		}

		/** Its record (pet.cxml). */
		Frame write(Frame f) throws IOException {
			// id, name, grade, anmt, race, cary, yaol, zc, zcm, life, batt, binds, qiane
			f.writeInt(id).writeString(name).writeShort(grade).writeString(anmt).writeString("").writeShort(grade).writeString("")
					.writeInt(zc).writeInt(100).writeInt(100).writeByte(batt).writeInt(-1).writeShort(qiane);
			// strth, sprit, habit, endur, agil; hp, maxhp, mp, maxmp; exp, mxexp
			for (int i = 0; i < 5; i++)
				f.writeShort(stats[i]);
			return f.writeInt(hp).writeInt(maxhp).writeInt(mp).writeInt(maxmp).writeLong(exp).writeLong(mxexp);
		}

		/** Its record and the equipment it wears (the character load: count, equp records). */
		Frame writeWithEquipment(Frame f) throws IOException {
			write(f).writeShort(worn.size());
			for (Enumeration e = worn.elements(); e.hasMoreElements();)
				((Item) e.nextElement()).writeEquip(f);
			return f;
		}

		/** Its skills (3320): id, count, the records (skil.cxml: active skills without cost). */
		Frame writeSkills(Frame f) throws IOException {
			f.writeInt(id).writeShort(skills.size());
			for (int i = 0; i < skills.size(); i++) {
				Object[] k = (Object[]) skills.elementAt(i);
				// id, name, icon, type, grade, zylx, caus, mpuse, lquse, hluse, kyx, bound, efcts (none), desc
				f.writeInt(((Integer) k[0]).intValue()).writeString((String) k[1]).writeString("").writeString("").writeShort(1)
						.writeString("zdjn").writeByte(1).writeInt(0).writeInt(0).writeInt(0).writeString("").writeInt(0).writeShort(0)
						.writeString("");
			}
			return f;
		}
	}

	/**
	 * A mail in a mailbox: sender, time, text, the silver sent with it and the silver charged for
	 * it, attachments {Slot (item and count) or Pet}; read or not.
	 */
	public static final class Mail {
		public final int id;
		public final String from, time, text;
		public int silver, cod;
		public final Vector attachments;
		public boolean read;

		Mail(int id, String from, String text, int silver, int cod, Vector attachments) {
			this.id = id;
			this.from = from;
			this.time = new java.text.SimpleDateFormat("dd/MM HH:mm").format(new java.util.Date());
			this.text = text;
			this.silver = silver;
			this.cod = cod;
			this.attachments = attachments;
		}
	}

	/** An NPC: its record fields and its menu (entries of id, label, type "talk"/"cscpt", script; type "task", task id). */
	static final class Npc {
		final int id, col, row;
		final String name, anmt, icon;
		final Vector menu = new Vector();

		Npc(int id, String name, String anmt, int col, int row, String icon) {
			this.id = id;
			this.name = name;
			this.anmt = anmt;
			this.col = col;
			this.row = row;
			this.icon = icon;
		}

		Npc entry(int id, String label, String type, String script) {
			menu.addElement(new String[] { String.valueOf(id), label, type, script });
			return this;
		}
	}

	/**
	 * A task the giver (an NPC) hands out: its objective is count of item, got from the helper (an
	 * NPC on another map); it is handed back to the giver for the rewards ({name, number}).
	 */
	static final class Task {
		final int id, grade, count;
		final String name, item, desc;
		final GameMap giverMap, helperMap;
		final Npc giver, helper;
		final String[][] rewards;

		Task(int id, String name, int grade, String desc, GameMap giverMap, Npc giver, GameMap helperMap, Npc helper, String item,
				int count, String[][] rewards) {
			this.id = id;
			this.name = name;
			this.grade = grade;
			this.desc = desc;
			this.giverMap = giverMap;
			this.giver = giver;
			this.helperMap = helperMap;
			this.helper = helper;
			this.item = item;
			this.count = count;
			this.rewards = rewards;
		}
	}

	/** A field map: its tiles in the client's ".bord" text, its places and NPCs. */
	static final class GameMap {
		final int id, version, startCol, startRow;
		final String name, minimap, info;
		/** No fly spot may be saved on the map (travel). */
		boolean noFly;
		/** The map's kind flags (mpty): 8 = stalls may be set up. */
		int mpty;
		final String[] rows;
		/** Places: {type, col, row, name}. */
		final Vector places = new Vector();
		final Vector npcs = new Vector();

		GameMap(int id, String name, int version, String minimap, String info, int startCol, int startRow, String[] rows) {
			this.id = id;
			this.name = name;
			this.version = version;
			this.minimap = minimap;
			this.info = info;
			this.startCol = startCol;
			this.startRow = startRow;
			this.rows = rows;
		}

		/** The map file the client reads (packet 776): name, version and tile size, rows, places. */
		String bord() {
			StringBuffer b = new StringBuffer(name).append(".bord\n").append(version).append(" 32 32\n");
			for (int i = 0; i < rows.length; i++)
				b.append(rows[i]).append('\n');
			for (int i = 0; i < places.size(); i++) {
				Object[] p = (Object[]) places.elementAt(i);
				b.append("@ ").append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append(' ').append(p[3]).append('\n');
			}
			return b.toString();
		}

		boolean walkable(int col, int row) {
			return row >= 0 && row < rows.length && col >= 0 && col < rows[row].length()
					&& ".,".indexOf(rows[row].charAt(col)) >= 0;
		}
	}

	private final Hashtable roles = new Hashtable();

	private final Hashtable maps = new Hashtable();

	private int nextRole = 5001;

	/** Items by id. */
	private final Hashtable items = new Hashtable();

	private int nextItem = 70001;

	/** The props a new role carries (in bag 0: 5 and 3 of them), the soul gem and the recipe of its other bags. */
	private final Item potion, elixir, stone, recipe;

	private int nextPet = 90001, nextMail = 1;

	/** The mails sent to "GM" (what reaches it). */
	public final Vector toGm = new Vector();
	/** The tasks NPCs hand out, by id. */
	private final Hashtable tasks = new Hashtable();
	/** The guilds, oldest first (SocialPart). */
	final Vector guilds = new Vector();
	int nextGuild = 1, nextApplication = 1;

	World() {
		GameMap village = new GameMap(1, "Phổ thiên thôn", 1, "mini", "Phổ thiên thôn: làng nhỏ bên bờ suối, nơi mọi người bắt đầu.", 9, 9,
				new String[] { "TTTTTTTTTTTTTTTTTTTT", "T..................T", "T..###......###....T", "T..###......###....T",
						"T...,........,.....T", "T...,,,,,,,,,,.....T", "T...,....~~..,.....T", "T...,....~~..,.....T",
						"T...,,,,,,,,,,,,,,,,", "T........,.........T", "T..###...,...###...T", "T..###...,...###...T",
						"T........,.........T", "T........,.........T", "TTTTTTTTTTTTTTTTTTTT" });
		village.places.addElement(new Object[] { "1", "19", "8", "Rừng trúc" });
		// the client's script format (unnamed.Script): a call a line; "value:" runs on the choice made
		Npc head = new Npc(101, "Trưởng thôn", "npc", 7, 5, "ques").entry(1, "Trò chuyện", "talk",
				"say(\"\", \"Chào ngươi! Ngươi cần gì?\", \"\", \"info=Hỏi về Rừng trúc|map=Xem bản đồ|bye=Tạm biệt\")\n"
						+ "info: sendpt(3, 6, \"Rừng trúc\")\nmap: go(\"wmap\")\nbye: say(\"Hẹn gặp lại.\")");
		// a task entry: its script slot holds the task's id (RolePart writes the task and the role's state)
		village.npcs.addElement(head.entry(2, "Tre cho làng", "task", "1"));
		village.npcs.addElement(new Npc(102, "Thợ rèn", "npc", 14, 9, "").entry(1, "Trò chuyện", "talk",
				"say(\"Lò rèn hôm nay đóng cửa.\")"));
		// the pet keeper's entries open the pet list of an operation (ItemPart: (13,17), (13,16)); it keeps pets
		// (PetPart): the pet list to deposit one (7,8), the pets it keeps to withdraw one ((7,7) 0 asks for them)
		village.npcs.addElement(new Npc(103, "Người nuôi thú", "npc", 12, 12, "").entry(1, "Tăng trung thành", "cscpt",
				"go(\"ptst\", \"zc\")").entry(2, "Giữ một kĩ năng", "cscpt", "go(\"ptst\", \"djd\")")
				.entry(3, "Gửi thú nuôi", "cscpt", "go(\"plst\", \"savepet\")").entry(4, "Nhận thú nuôi", "cscpt", "sendpt(7, 7, 0)"));
		// the master's entries (each its own script) ask for the life skills it teaches (6,2), the cultivation
		// stages (6,10), the skill upgrades (6,13)
		village.npcs.addElement(new Npc(104, "Sư phụ", "npc", 9, 12, "").entry(1, "Học kỹ năng sống", "cscpt", "sendpt(6, 2)")
				.entry(2, "Tu luyện tâm pháp", "cscpt", "sendpt(6, 10)").entry(3, "Nâng cấp kỹ năng", "cscpt", "sendpt(6, 13)"));
		// the guild steward: a guild's delegated tasks, construction and bidding (SocialPart: (12,3) page
		// offset, a short: the script's int 0 reads so; (12,18), (12,30), (12,33))
		village.npcs.addElement(new Npc(105, "Tổng quản bang", "npc", 6, 13, "").entry(1, "Uỷ thác nhiệm vụ", "cscpt", "sendpt(12, 3, 0)")
				.entry(2, "Nhiệm vụ đã uỷ thác", "cscpt", "sendpt(12, 18)").entry(3, "Xây dựng bang", "cscpt", "sendpt(12, 30)")
				.entry(4, "Đấu thầu", "cscpt", "sendpt(12, 33)"));
		village.mpty = 8;
		maps.put(new Integer(village.id), village);
		GameMap forest = new GameMap(2, "Rừng trúc", 1, "mini", "Rừng trúc: rừng tre phía đông làng, có tiều phu.", 2, 8,
				new String[] { "TTTTTTTTTTTTTTTT", "T..T....T.....TT", "T......~~~.....T", "T..T...~~~..T..T", "T..............T",
						"T.T......T.....T", "T..............T", "T.......,,,,...T", ",,,,,,,,,,.....T", "T.....T........T",
						"T..............T", "TTTTTTTTTTTTTTTT" });
		forest.places.addElement(new Object[] { "1", "0", "8", "Phổ thiên thôn" });
		forest.noFly = true;
		// "give" answers the task of the village head (TaskPart: (8,9) task id, reply)
		Npc woodcutter = new Npc(201, "Tiều phu", "npc", 9, 6, "").entry(1, "Trò chuyện", "talk",
				"say(\"\", \"Tre ở đây tốt lắm.\", \"\", \"tre=Xin tre cho làng|bye=Tạm biệt\")\ntre: sendpt(8, 9, 1, \"give\")");
		forest.npcs.addElement(woodcutter);
		maps.put(new Integer(forest.id), forest);
		potion = prop("hp", "Bình máu");
		potion.value = 50;
		elixir = prop("mp", "Bình pháp lực");
		elixir.value = 30;
		stone = prop("ps", "Hồn thạch");
		recipe = item("fmla", "fmla", "Phối phương: Bình máu", "green");
		recipe.tag = "ly";
		Task bamboo = new Task(1, "Tre cho làng", 1, "Nhà trong làng cần sửa mà thiếu tre; Tiều phu ở Rừng trúc có tre tốt.", village, head,
				forest, woodcutter, "Cây tre", 3, new String[][] { { "Bạc", "100" }, { "Kinh nghiệm", "50" } });
		tasks.put(new Integer(bamboo.id), bamboo);
	}

	/** A prop of that kind (its record's type): a new item id (a test's own call makes more). */
	public synchronized Item prop(String kind, String name) {
		return item("prop", kind, name, "");
	}

	/** A new pet of that name and grade (a monster caught in a battle). */
	synchronized Pet newPet(String name, int grade) {
		return new Pet(nextPet++, name, grade);
	}

	/** A new item of that category and type (a slot key for equipment, "fb" a fabao; a prop's kind). */
	private Item item(String cate, String type, String name, String color) {
		Item it = new Item(nextItem++, type, name, "prop".equals(cate) || "fmla".equals(cate) ? "it_prop" : "eq_worn", color, 1);
		it.cate = cate;
		items.put(new Integer(it.id), it);
		return it;
	}

	/** New equipment (a fabao: type "fb") raising the fight value attr by value. */
	private Item equip(String type, String name, String color, String attr, int value) {
		Item it = item("fb".equals(type) ? "fb" : "pequp", type, name, color);
		it.attr = attr;
		it.value = value;
		return it;
	}

	synchronized GameMap map(int id) {
		return (GameMap) maps.get(new Integer(id));
	}

	/** The map named so, or null. */
	synchronized GameMap map(String name) {
		for (Enumeration e = maps.elements(); e.hasMoreElements();) {
			GameMap m = (GameMap) e.nextElement();
			if (m.name.equals(name))
				return m;
		}
		return null;
	}

	synchronized Task task(int id) {
		return (Task) tasks.get(new Integer(id));
	}

	/** All the tasks NPCs hand out. */
	synchronized Vector tasks() {
		return new Vector(tasks.values());
	}

	synchronized Role role(int id) {
		return (Role) roles.get(new Integer(id));
	}

	/** The role of that name, or null. */
	public synchronized Role role(String name) {
		for (Enumeration e = roles.elements(); e.hasMoreElements();) {
			Role r = (Role) e.nextElement();
			if (r.name.equals(name))
				return r;
		}
		return null;
	}

	/** All roles, oldest first. */
	synchronized Vector roles() {
		Vector v = new Vector();
		for (int id = 5001; id < nextRole; id++)
			if (role(id) != null)
				v.addElement(role(id));
		return v;
	}

	/** The roles of the account, oldest first. */
	synchronized Vector roles(int account) {
		Vector v = new Vector();
		for (int id = 5001; id < nextRole; id++) {
			Role r = role(id);
			if (r != null && r.account == account)
				v.addElement(r);
		}
		return v;
	}

	/** Makes a role standing at its map's start; null when the account's slots are full or the name is taken. */
	public synchronized Role addRole(int account, String name, String sex, String job, String head, String clot) {
		if (roles(account).size() >= SLOTS)
			return null;
		if (role(name) != null)
			return null;
		Role r = new Role(nextRole++, account, name, sex, job, head, clot);
		r.bag.addElement(new Slot(0, potion, 5));
		r.bag.addElement(new Slot(1, elixir, 3));
		// bag 1: its own equipment (the coat locked, with two soul gems), a fabao, a recipe; bag 3: a gift to collect
		r.bags[1].addElement(new Slot(0, equip("hand", "Kiếm gỗ", "green", "wlgj", 8), 1));
		Item coat = equip("bosom", "Áo vải", "blue", "wlfy", 5);
		coat.lock = 1;
		coat.sockets = 2;
		coat.gems.addElement(new Object[] { new Integer(1), "hp", new Integer(20) });
		coat.gems.addElement(new Object[] { new Integer(2), "mp", new Integer(10) });
		r.bags[1].addElement(new Slot(1, coat, 1));
		r.bags[1].addElement(new Slot(2, equip("fb", "Hồ lô", "purpl", "fsgj", 6), 1));
		r.bags[1].addElement(new Slot(3, recipe, 1));
		r.bags[3].addElement(new Slot(0, potion, 2));
		r.bags[3].addElement(new Slot(1, stone, 1));
		Pet pet = new Pet(nextPet++, "Thỏ trắng", 1);
		pet.skills.addElement(new Object[] { new Integer(pet.id * 10 + 1), "Cắn" });
		pet.skills.addElement(new Object[] { new Integer(pet.id * 10 + 2), "Nhảy vồ" });
		r.pets.addElement(pet);
		GameMap m = map(r.map);
		r.col = m.startCol;
		r.row = m.startRow;
		roles.put(new Integer(r.id), r);
		return r;
	}

	synchronized void removeRole(Role r) {
		roles.remove(new Integer(r.id));
	}

	/** The online roles on the map, other than self. */
	synchronized Vector others(Role self) {
		Vector v = new Vector();
		for (Enumeration e = roles.elements(); e.hasMoreElements();) {
			Role r = (Role) e.nextElement();
			if (r != self && r.online && r.map == self.map)
				v.addElement(r);
		}
		return v;
	}

	/** The online roles, on every map. */
	synchronized Vector online() {
		Vector v = new Vector();
		for (Enumeration e = roles.elements(); e.hasMoreElements();) {
			Role r = (Role) e.nextElement();
			if (r.online)
				v.addElement(r);
		}
		return v;
	}

	/**
	 * A second player for a job that needs one: a role of its own account, shown on the map at that
	 * tile (the test's own call; the server moves it with moveRole).
	 */
	public synchronized Role addPlayer(String name, int map, int col, int row) {
		Role r = addRole(-nextRole, name, "f", "ty", "01", "01");
		r.map = map;
		moveRole(r, col, row);
		r.online = true;
		return r;
	}

	public synchronized void moveRole(Role r, int col, int row) {
		r.col = col;
		r.row = row;
	}

	/** New equipment a pet wears in that slot (bosom, neckp, hufu) (a test's own call gives it to a role). */
	public synchronized Item petEquip(String slot, String name) {
		Item it = item("pequp", slot, name, "green");
		it.petr = 1;
		return it;
	}

	/** A new item of that slot type worn by the role in place of what it wore there (the test's own call). */
	public synchronized Item wear(Role r, String slot, String name, String color, int grade) {
		Item it = new Item(nextItem++, slot, name, "eq_worn", color, grade);
		it.cate = "pequp";
		items.put(new Integer(it.id), it);
		r.worn.put(slot, it);
		return it;
	}

	synchronized Item item(int id) {
		return (Item) items.get(new Integer(id));
	}

	/** A new mail (its attachments already taken from the sender). */
	synchronized Mail mail(String from, String text, int silver, int cod, Vector attachments) {
		return new Mail(nextMail++, from, text, silver, cod, attachments);
	}
}
