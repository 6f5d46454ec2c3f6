/*
 * Stand-in game server: the skills part (main 6: using a skill, the life skills an NPC teaches and
 * learning them, the crafting types, product pages, recipes and producing, gathering, the
 * cultivation stages and learning one, skill upgrades; main 2: saving the shortcut keys, forgetting
 * a life skill; the skills of the character load and the keys pushed at entering), answered from
 * the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A role's skills stay with it in World.Role (stages, skills, lifeSkills, keys, contribution);
 * what gathering brings and crafting takes and makes goes through its bag 0 (1790, 1791).
 */
public final class SkillPart {

	/** The cultivation stages (a role's skill groups), in the order of World.Role.stages. */
	static final String[] STAGES = { "xf01", "xf02" };

	/** The skills: id, stage (index of STAGES), name, icon, type, zylx (bdjn: passive), mp used, a new role's grade, description. */
	static final Object[][] SKILLS = {
			{ new Integer(3001), new Integer(0), "Kiếm khí", "skic_at", "fq", "zdjn", new Integer(10), new Integer(1),
					"Một đường kiếm khí đánh một kẻ địch." },
			{ new Integer(3002), new Integer(0), "Thân pháp", "skic_bd", "bp", "bdjn", new Integer(0), new Integer(1),
					"Thân pháp nhẹ nhàng, tăng né tránh." },
			{ new Integer(3003), new Integer(1), "Hồi xuân", "skic_at", "qt", "zdjn", new Integer(15), new Integer(0),
					"Hồi phục sinh lực cho một người." } };

	/** The life skills an NPC teaches: tag, name, description, what a round of gathering brings (null: crafting). */
	static final String[][] LIFE = { { "fm", "Đốn gỗ", "Đốn cây lấy gỗ.", "Gỗ" },
			{ "ck", "Đào quặng", "Đào quặng sắt.", "Quặng sắt" }, { "dz", "Rèn đúc", "Rèn vũ khí và công cụ từ gỗ và quặng.", null } };

	/** The crafting types of the craft skill dz: tag, name. */
	static final String[][] TYPES = { { "vk", "Vũ khí" }, { "cu", "Công cụ" } };

	/** The recipes of dz: id, type, product, materials and the count each takes. */
	static final Object[][] RECIPES = { { new Integer(4001), "vk", "Gậy gỗ", new Object[] { "Gỗ", new Integer(2) } },
			{ new Integer(4002), "vk", "Cung gỗ", new Object[] { "Gỗ", new Integer(3) } },
			{ new Integer(4003), "vk", "Kiếm sắt", new Object[] { "Gỗ", new Integer(1), "Quặng sắt", new Integer(2) } },
			{ new Integer(4004), "vk", "Đao sắt", new Object[] { "Quặng sắt", new Integer(3) } },
			{ new Integer(4005), "cu", "Rìu", new Object[] { "Gỗ", new Integer(1), "Quặng sắt", new Integer(1) } } };

	/** The vitality a product's unit is said to take (shown only). */
	static final int VITALITY = 5;

	/** Products a page of the list holds. */
	static final int PAGE = 3;

	private final World world;

	/** The materials and products (props), by name. */
	private final Hashtable items = new Hashtable();

	SkillPart(World world) {
		this.world = world;
		items.put("Gỗ", world.prop("cl", "Gỗ"));
		items.put("Quặng sắt", world.prop("cl", "Quặng sắt"));
		for (int i = 0; i < RECIPES.length; i++)
			items.put(RECIPES[i][2], world.prop("vk", (String) RECIPES[i][2]));
	}

	/** Whether the part answers the request (its command number): main 6, (2,12) and (2,22). */
	boolean answers(int command) {
		return command >> 8 == 6 || command == 524 || command == 534;
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		case 534:
			saveKeys(c, f);
			break;
		case 524:
			forget(c, f);
			break;
		case 1537:
			use(c, f);
			break;
		case 1538:
			c.send(teachable(f.reply(6, 2), c.role));
			break;
		case 1539:
			learn(c, f);
			break;
		case 1540:
			c.send(types(f.reply(6, 4), f.readString()));
			break;
		case 1541:
			products(c, f);
			break;
		case 1542:
			c.send(formula(f.reply(6, 6), recipe(f.readInt())));
			break;
		case 1543:
			produce(c, f);
			break;
		case 1544:
			gather(c, f);
			break;
		case 1545:
			startGathering(c, f);
			break;
		case 1546:
			c.send(stages(f.reply(6, 10), c.role));
			break;
		case 1547:
			learnStage(c, f);
			break;
		case 1549:
			c.send(upgrades(f.reply(6, 13), c.role));
			break;
		case 1550:
			upgrade(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	// ---- the character load and entering

	/** The role's grade of the skill (a row of SKILLS); 0: not learned. */
	static int grade(World.Role r, Object[] s) {
		Integer g = (Integer) r.skills.get(s[0]);
		return g == null ? ((Integer) s[7]).intValue() : g.intValue();
	}

	/** The skill's record (skil.cxml); a learned one can be used (caus 1). */
	static Frame skill(Frame f, World.Role r, Object[] s) throws IOException {
		int grade = grade(r, s);
		// id, name, icon, type, grade, zylx, caus, mpuse, lquse, hluse, kyx, bound, efcts (none), desc
		return f.writeInt(((Integer) s[0]).intValue()).writeString((String) s[2]).writeString((String) s[3]).writeString((String) s[4])
				.writeShort(grade).writeString((String) s[5]).writeByte(grade > 0 ? 1 : 0).writeInt(((Integer) s[6]).intValue()).writeInt(0)
				.writeInt(0).writeString("").writeInt(0).writeShort(0).writeString((String) s[8]);
	}

	/** 508: the stages (tag, the role's level, the stage's skills), then the skills of no stage (none). */
	static Frame skills(Frame f, World.Role r) throws IOException {
		f.writeShort(STAGES.length);
		for (int i = 0; i < STAGES.length; i++) {
			Vector of = new Vector();
			for (int j = 0; j < SKILLS.length; j++)
				if (((Integer) SKILLS[j][1]).intValue() == i)
					of.addElement(SKILLS[j]);
			f.writeString(STAGES[i]).writeInt(r.stages[i]).writeShort(of.size());
			for (int j = 0; j < of.size(); j++)
				skill(f, r, (Object[]) of.elementAt(j));
		}
		return f.writeShort(0);
	}

	/**
	 * 508's end: the life skills learned (a byte count; tag, name, grade, proficiency, its most),
	 * then the recipes known (recipe id, the skill's tag): those of dz while it is learned.
	 */
	static Frame lifeSkills(Frame f, World.Role r) throws IOException {
		Vector known = new Vector();
		for (int i = 0; i < LIFE.length; i++)
			if (r.lifeSkills.containsKey(LIFE[i][0]))
				known.addElement(LIFE[i]);
		f.writeByte(known.size());
		for (int i = 0; i < known.size(); i++) {
			String[] l = (String[]) known.elementAt(i);
			int[] g = (int[]) r.lifeSkills.get(l[0]);
			f.writeString(l[0]).writeString(l[1]).writeByte(g[0]).writeInt(g[1]).writeInt(most(g[0]));
		}
		boolean dz = r.lifeSkills.containsKey("dz");
		f.writeShort(dz ? RECIPES.length : 0);
		for (int i = 0; dz && i < RECIPES.length; i++)
			f.writeInt(((Integer) RECIPES[i][0]).intValue()).writeString("dz");
		return f;
	}

	/** The most proficiency a life skill of that grade holds. */
	private static int most(int grade) {
		return grade * 100;
	}

	/** At entering, after the character (508): the skills on the shortcut keys 1, 3, 7, 9 (500; 0 = none). */
	static void sendKeys(GameServer.Client c, World.Role r) throws IOException {
		Frame f = Frame.push(2, -12).writeShort(KEYS.length);
		for (int i = 0; i < KEYS.length; i++)
			f.writeInt(KEYS[i]).writeInt(r.keys[i]);
		c.send(f);
	}

	/** The shortcut keys, in the order of World.Role.keys. */
	private static final int[] KEYS = { 1, 3, 7, 9 };

	/** (2,22) short n, n x (key, skill id): the keys are kept (no reply). */
	private void saveKeys(GameServer.Client c, Frame f) throws IOException {
		for (int n = f.readShort(); n > 0; n--) {
			int key = f.readInt(), id = f.readInt();
			for (int i = 0; i < KEYS.length; i++)
				if (KEYS[i] == key)
					c.role.keys[i] = id;
		}
	}

	// ---- using a skill

	private static Object[] skillOf(int id) {
		for (int i = 0; i < SKILLS.length; i++)
			if (((Integer) SKILLS[i][0]).intValue() == id)
				return SKILLS[i];
		return null;
	}

	/** (6,1) skill id: a learned active skill takes its mp (505) and says so; else a refusal. */
	private void use(GameServer.Client c, Frame f) throws IOException {
		Object[] s = skillOf(f.readInt());
		World.Role r = c.role;
		int mp = ((Integer) s[6]).intValue();
		if (grade(r, s) == 0 || "bdjn".equals(s[5])) {
			c.send(LoginPart.refusal(f, "Không thể dùng " + s[2] + "."));
			return;
		}
		if (r.mp < mp) {
			c.send(LoginPart.refusal(f, "Không đủ pháp lực."));
			return;
		}
		r.mp -= mp;
		c.send(CharacterPart.stats(r));
		c.send(CharacterPart.notice("Đã dùng " + s[2] + "."));
	}

	// ---- life skills

	private static String[] life(String tag) {
		for (int i = 0; i < LIFE.length; i++)
			if (LIFE[i][0].equals(tag))
				return LIFE[i];
		return null;
	}

	/** The role's {grade, proficiency} of the life skill; {0, 0} when it has not learned it. */
	private static int[] lifeOf(World.Role r, String tag) {
		int[] g = (int[]) r.lifeSkills.get(tag);
		return g == null ? new int[2] : g;
	}

	/**
	 * A life skill's record (pskil.cxml): id, name, tag, the role's grade and proficiency, its
	 * most, the silver and exp the next grade costs, description.
	 */
	private static Frame pskil(Frame f, World.Role r, int i) throws IOException {
		int[] g = lifeOf(r, LIFE[i][0]);
		return f.writeInt(i + 1).writeString(LIFE[i][1]).writeString(LIFE[i][0]).writeShort(g[0]).writeInt(g[1]).writeInt(most(g[0]))
				.writeInt(100 * (g[0] + 1)).writeInt(20 * g[0]).writeString(LIFE[i][2]);
	}

	/** 1538: byte n, the life skills an NPC teaches with the role's grades. */
	private static Frame teachable(Frame f, World.Role r) throws IOException {
		f.writeByte(LIFE.length);
		for (int i = 0; i < LIFE.length; i++)
			pskil(f, r, i);
		return f;
	}

	/**
	 * (6,3) tag: the life skill is learned or goes up a grade for its silver and exp (505, 1539 its
	 * record; dz learned brings its recipes, 1548 each); without them a refusal.
	 */
	private void learn(GameServer.Client c, Frame f) throws IOException {
		String tag = f.readString();
		World.Role r = c.role;
		int[] g = lifeOf(r, tag);
		int silver = 100 * (g[0] + 1), exp = 20 * g[0];
		if (r.silver < silver || r.exp < exp) {
			c.send(LoginPart.refusal(f, r.silver < silver ? "Không đủ bạc." : "Không đủ kinh nghiệm."));
			return;
		}
		r.silver -= silver;
		r.exp -= exp;
		r.lifeSkills.put(tag, new int[] { g[0] + 1, g[1] });
		for (int i = 0; g[0] == 0 && "dz".equals(tag) && i < RECIPES.length; i++)
			c.send(Frame.push(6, 12).writeInt(((Integer) RECIPES[i][0]).intValue()).writeString(tag));
		c.send(CharacterPart.stats(r));
		for (int i = 0; i < LIFE.length; i++)
			if (LIFE[i][0].equals(tag))
				c.send(pskil(f.reply(6, 3), r, i));
	}

	/** (2,12) tag: the role forgets the life skill (524). */
	private void forget(GameServer.Client c, Frame f) throws IOException {
		c.role.lifeSkills.remove(f.readString());
		c.send(f.reply(2, 12));
	}

	// ---- crafting

	/** 1540: short n, the crafting types (tag, name) of the skill (dz); another has none. */
	private static Frame types(Frame f, String tag) throws IOException {
		int n = "dz".equals(tag) ? TYPES.length : 0;
		f.writeShort(n);
		for (int i = 0; i < n; i++)
			f.writeString(TYPES[i][0]).writeString(TYPES[i][1]);
		return f;
	}

	private static Object[] recipe(int id) {
		for (int i = 0; i < RECIPES.length; i++)
			if (((Integer) RECIPES[i][0]).intValue() == id)
				return RECIPES[i];
		return null;
	}

	/** How many of the item the role's bag 0 holds. */
	private static int count(World.Role r, World.Item item) {
		int n = 0;
		for (int i = 0; i < r.bag.size(); i++) {
			World.Slot s = (World.Slot) r.bag.elementAt(i);
			if (s.item == item)
				n += s.num;
		}
		return n;
	}

	/**
	 * A product (1541): id, name, icon, vitality, byte m, m materials (name, icon, the count the
	 * bag holds, flag 0: one count needed), flag 0 (no quality choice) and its count.
	 */
	private Frame product(Frame f, World.Role r, Object[] p) throws IOException {
		Object[] needs = (Object[]) p[3];
		f.writeInt(((Integer) p[0]).intValue()).writeString((String) p[2]).writeString("it_prop").writeShort(VITALITY)
				.writeByte(needs.length / 2);
		materials(f, r, needs);
		return f.writeByte(0).writeShort(1);
	}

	/** Each material of a recipe: name, icon, the count the bag holds (a byte), flag 0, the count needed. */
	private void materials(Frame f, World.Role r, Object[] needs) throws IOException {
		for (int i = 0; i < needs.length; i += 2)
			f.writeString((String) needs[i]).writeString("it_prop").writeByte(Math.min(127, count(r, (World.Item) items.get(needs[i]))))
					.writeByte(0).writeShort(((Integer) needs[i + 1]).intValue());
	}

	/** (6,5) tab, type ("": all), item offset -> 1541 total, page size, the page's products; past the end, the last page. */
	private void products(GameServer.Client c, Frame f) throws IOException {
		f.readString();
		String type = f.readString();
		int offset = f.readShort();
		Vector of = new Vector();
		for (int i = 0; i < RECIPES.length; i++)
			if ("".equals(type) || type.equals(RECIPES[i][1]))
				of.addElement(RECIPES[i]);
		if (offset >= of.size())
			offset = Math.max(0, (of.size() - 1) / PAGE * PAGE);
		int end = Math.min(of.size(), offset + PAGE);
		Frame reply = f.reply(6, 5).writeShort(of.size()).writeShort(PAGE).writeShort(end - offset);
		synchronized (world) {
			for (int i = offset; i < end; i++)
				product(reply, c.role, (Object[]) of.elementAt(i));
		}
		c.send(reply);
	}

	/**
	 * 1542: the recipe's record (fmla.cxml): id, name, icon, type, grade, color, lock, bind, cntra,
	 * skill tag, its grade, vitality, the materials.
	 */
	private static Frame formula(Frame f, Object[] p) throws IOException {
		Object[] needs = (Object[]) p[3];
		StringBuffer desc = new StringBuffer("Nguyên liệu:");
		for (int i = 0; i < needs.length; i += 2)
			desc.append(i > 0 ? "," : "").append(' ').append(needs[i]).append(" x").append(needs[i + 1]);
		return f.writeInt(((Integer) p[0]).intValue()).writeString((String) p[2]).writeString("it_prop").writeString("fmla").writeShort(1)
				.writeString("").writeByte(0).writeByte(0).writeByte(1).writeString("dz").writeShort(1).writeInt(VITALITY)
				.writeString(desc.append('.').toString());
	}

	/**
	 * (6,7) recipe id, quality: one unit is made: its materials leave bag 0 (1790), the product
	 * joins it (1791), dz's proficiency rises; 1543 ok, the proficiency, the materials the bag
	 * holds now. Without the materials a refusal.
	 */
	private void produce(GameServer.Client c, Frame f) throws IOException {
		Object[] p = recipe(f.readInt());
		f.readByte();
		World.Role r = c.role;
		Object[] needs = (Object[]) p[3];
		Frame removed = Frame.push(7, -2).writeShort(needs.length / 2);
		synchronized (world) {
			for (int i = 0; i < needs.length; i += 2)
				if (count(r, (World.Item) items.get(needs[i])) < ((Integer) needs[i + 1]).intValue()) {
					c.send(LoginPart.refusal(f, "Không đủ nguyên liệu."));
					return;
				}
			for (int i = 0; i < needs.length; i += 2) {
				World.Slot s = take(r, (World.Item) items.get(needs[i]), ((Integer) needs[i + 1]).intValue());
				removed.writeByte(0).writeShort(s.index).writeString("prop").writeInt(s.item.id).writeShort(s.num);
			}
		}
		c.send(removed);
		add(c, r, (World.Item) items.get(p[2]));
		Frame reply = f.reply(6, 7).writeByte(1).writeInt(practise(r, "dz")).writeByte(needs.length / 2);
		synchronized (world) {
			materials(reply, r, needs);
		}
		c.send(reply);
	}

	/** num of the item leave the role's bag 0 (its one slot; empty, it goes): the slot's index, item and num. */
	private static World.Slot take(World.Role r, World.Item item, int num) {
		for (int i = 0; i < r.bag.size(); i++) {
			World.Slot s = (World.Slot) r.bag.elementAt(i);
			if (s.item == item) {
				s.num -= num;
				if (s.num == 0)
					r.bag.removeElementAt(i);
				return new World.Slot(s.index, item, num);
			}
		}
		return null;
	}

	/** One of the item joins the role's bag 0 (1791 when it plays). */
	private void add(GameServer.Client c, World.Role r, World.Item item) throws IOException {
		World.Slot s;
		synchronized (world) {
			s = MailPart.store(r, item, 1);
		}
		if (c != null)
			c.send(MailPart.slot(Frame.push(7, -1).writeShort(1).writeByte(1).writeByte(0), s.index, s));
	}

	/** The life skill's proficiency rises by one, up to its most: the new proficiency. */
	private static int practise(World.Role r, String tag) {
		int[] g = lifeOf(r, tag);
		g[1] = Math.min(most(g[0]), g[1] + 1);
		return g[1];
	}

	/**
	 * Materials a role gets (the test's own call, as from a shop): num of the named one join its
	 * bag 0, pushed (1791) when it plays.
	 */
	public void give(World.Role r, String name, int num) throws IOException {
		for (int i = 0; i < num; i++)
			add(r.client, r, (World.Item) items.get(name));
	}

	// ---- gathering

	/** (6,9) tag: a gathering skill the role has starts its rounds (1545); else a refusal. */
	private void startGathering(GameServer.Client c, Frame f) throws IOException {
		String[] l = life(f.readString());
		if (l == null || l[3] == null || !c.role.lifeSkills.containsKey(l[0])) {
			c.send(LoginPart.refusal(f, "Ngươi chưa học kỹ năng này."));
			return;
		}
		c.send(f.reply(6, 9));
	}

	/** (6,8) tag: a round brings one of the skill's material (1791) and proficiency; 1544 ok, the proficiency, 1 (go on). */
	private void gather(GameServer.Client c, Frame f) throws IOException {
		String[] l = life(f.readString());
		add(c, c.role, (World.Item) items.get(l[3]));
		c.send(f.reply(6, 8).writeByte(1).writeInt(practise(c.role, l[0])).writeByte(1));
	}

	// ---- cultivation stages, skill upgrades

	/** The exp the next level of a stage at that level costs (its silver: the half). */
	private static int stageExp(int level) {
		return 50 * (level + 1);
	}

	/** 1546: short n, the stages (tag, the exp and silver their next level costs). */
	private static Frame stages(Frame f, World.Role r) throws IOException {
		f.writeShort(STAGES.length);
		for (int i = 0; i < STAGES.length; i++)
			f.writeString(STAGES[i]).writeInt(stageExp(r.stages[i])).writeInt(stageExp(r.stages[i]) / 2);
		return f;
	}

	/**
	 * (6,11) tag, level: the stage goes up a level for its exp and silver (505; 1547 tag, level, the
	 * next level's exp and silver); without them a refusal.
	 */
	private void learnStage(GameServer.Client c, Frame f) throws IOException {
		String tag = f.readString();
		f.readInt();
		World.Role r = c.role;
		int i = java.util.Arrays.asList(STAGES).indexOf(tag);
		int exp = stageExp(r.stages[i]);
		if (r.exp < exp || r.silver < exp / 2) {
			c.send(LoginPart.refusal(f, r.exp < exp ? "Không đủ kinh nghiệm." : "Không đủ bạc."));
			return;
		}
		r.exp -= exp;
		r.silver -= exp / 2;
		r.stages[i]++;
		c.send(CharacterPart.stats(r));
		c.send(f.reply(6, 11).writeString(tag).writeInt(r.stages[i]).writeInt(stageExp(r.stages[i])).writeInt(stageExp(r.stages[i]) / 2));
	}

	/** What the next grade of a skill at that grade costs: the stage level it takes, exp, guild contribution. */
	private static Frame costs(Frame f, int grade) throws IOException {
		return f.writeInt(grade).writeInt(30 * (grade + 1)).writeInt(10 * (grade + 1));
	}

	/** 1549: the role's contribution, short n, the skills (record, then the costs of their next grade). */
	private static Frame upgrades(Frame f, World.Role r) throws IOException {
		f.writeInt(r.contribution).writeShort(SKILLS.length);
		for (int i = 0; i < SKILLS.length; i++)
			costs(skill(f, r, SKILLS[i]), grade(r, SKILLS[i]));
		return f;
	}

	/**
	 * (6,14) skill id: the skill is learned or goes up a grade for its exp and contribution (1550
	 * the contribution and the next grade's costs, 1535 the skill, 505); a stage below the level
	 * it takes, too little exp or contribution: a refusal.
	 */
	private void upgrade(GameServer.Client c, Frame f) throws IOException {
		Object[] s = skillOf(f.readInt());
		World.Role r = c.role;
		int grade = grade(r, s), exp = 30 * (grade + 1), contribution = 10 * (grade + 1);
		String refused = r.stages[((Integer) s[1]).intValue()] < grade ? "Tâm pháp chưa đủ cấp."
				: r.exp < exp ? "Không đủ kinh nghiệm." : r.contribution < contribution ? "Không đủ bang cống." : null;
		if (refused != null) {
			c.send(LoginPart.refusal(f, refused));
			return;
		}
		r.exp -= exp;
		r.contribution -= contribution;
		r.skills.put(s[0], new Integer(grade + 1));
		c.send(costs(f.reply(6, 14).writeInt(r.contribution), grade + 1));
		c.send(skill(Frame.push(6, -1).writeShort(1), r, s));
		c.send(CharacterPart.stats(r));
	}
}
