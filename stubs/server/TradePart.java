/*
 * Stand-in game server: the trade part (main 16: stalls and their trade records, rankings, the
 * activities calendar, rewards, activity points, the daily login table; main 20: recharge, always
 * refused), answered from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Vector;

/**
 * A role's stall holds the goods and pets taken out of its bags and pet list while it is open;
 * another role buys from it (the client, or a second player through the test's call buy) for
 * silver, which the owner's sales of the day record. The rankings are built from the roles, guilds
 * and pets of the world when asked for. Each reward (a gift item) is claimed once by a role: the
 * reward list's (one of them asks for a code) and those of the activity points, which a role earns
 * by logging in and selling. The activities of the week are held at the world's NPCs. Recharge
 * lists its methods' amounts, but every payment is refused (unpaid) and only noted in the role's
 * payment history.
 */
public final class TradePart {

	/** The stall state of 4132 and 4133 (flag 8: a stall is open). */
	static final int STALL_OPEN = 8;

	/** Rows a page of the trade records and of a ranking holds. */
	static final int PAGE = 4;

	/** The server's name a pet ranking's rows carry. */
	static final String SERVER = "Máy chủ 1";

	/** The code the reward list's code reward asks for. */
	static final String CODE = "TANTHU";

	/** The activity points: {name, how many count, points each, what to do}. */
	static final Object[][] ACTIVITIES = { { "Đăng nhập", new Integer(1), new Integer(10), "Mỗi ngày đăng nhập được 10 điểm hoạt động." },
			{ "Bày bán", new Integer(3), new Integer(10), "Mỗi món bán được ở sạp hàng được 10 điểm, tối đa 3 lần." } };

	/**
	 * The activities: {id, name, type, grade, participants, time, map id, NPC id (0: none), reward,
	 * the days it is held (a char a day, Monday first: 'x' held)}.
	 */
	static final Object[][] EVENTS = {
			{ new Integer(1), "Đốn tre", "Thu thập", new Integer(1), "1 người", "Cả ngày", new Integer(2), new Integer(201),
					"Cây tre, kinh nghiệm x50", "xxxxxxx" },
			{ new Integer(2), "Hỏi chuyện trưởng thôn", "Nhiệm vụ", new Integer(5), "1-5 người", "19:00-20:00", new Integer(1),
					new Integer(101), "Kinh nghiệm x200", "x.x.x.." },
			{ new Integer(3), "Chợ phiên", "Thương mại", new Integer(1), "Không giới hạn", "Cả ngày", new Integer(1), new Integer(0),
					"Bán hàng ở sạp được thêm điểm hoạt động", ".....xx" } };

	/**
	 * The recharge methods (the types of pay.bprp): {type, name, what the list says ({0} the money,
	 * {1} the ingots), the amounts {money, ingots}}.
	 */
	static final Object[][] METHODS = {
			{ "card", "Thẻ cào", "Nạp thẻ {0} đồng được {1} nguyên bảo.", new int[][] { { 10000, 100 }, { 50000, 500 } } },
			{ "sms", "Tin nhắn", "Gửi tin nhắn {0} đồng được {1} nguyên bảo.", new int[][] { { 15000, 150 } } },
			{ "dxyhk", "Thẻ ngân hàng", "Nạp qua thẻ ngân hàng chưa được hỗ trợ.", new int[0][] } };

	/** What looking at a role with no stall open gets. */
	static final String NO_STALL = "Người chơi này không bày bán.";

	/** What every payment gets: nothing is paid here. */
	static final String REFUSED = "Giao dịch bị từ chối: máy chủ này không nhận thanh toán.";

	/** The days of the daily login table. */
	static final int DAYS = 7;

	private final World world;

	/** The reward list's gifts (the second asks for the code), those of 10 and 40 activity points. */
	private final World.Item newbie, coded, points10, points40;

	TradePart(World world) {
		this.world = world;
		newbie = world.prop("gift", "Túi quà tân thủ");
		coded = world.prop("gift", "Túi quà mã kích hoạt");
		points10 = world.prop("gift", "Túi quà 10 điểm");
		points40 = world.prop("gift", "Túi quà 40 điểm");
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		// ---- stalls (16,36-39, 43)
		case 4132:
		case 4133:
		case 4134:
		case 4135:
		case 4139:
			return true;

		// ---- rankings (16,44-45)
		case 4140:
		case 4141:
			return true;

		// ---- activities (16,20-21)
		case 4116:
		case 4117:
			return true;

		// ---- rewards (16,46-47), activity points (16,48-49)
		case 4142:
		case 4143:
		case 4144:
		case 4145:
			return true;

		// ---- recharge (20,1-2, 4, 6-7)
		case 5121:
		case 5122:
		case 5124:
		case 5126:
		case 5127:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		case 4132:
			open(c, f);
			break;
		case 4133:
			close(c, f);
			break;
		case 4134:
			buy(c, f);
			break;
		case 4135:
			c.send(stall(f, world.role(f.readInt())));
			break;
		case 4139:
			records(c, f);
			break;
		case 4140:
			ranking(c, f);
			break;
		case 4141:
			details(c, f);
			break;
		case 4116:
			c.send(week(f.reply(16, 20)));
			break;
		case 4117:
			c.send(event(f.reply(16, 21), f.readInt()));
			break;
		case 4142:
			c.send(rewards(f.reply(16, 46), c.role));
			break;
		case 4143:
			claimReward(c, f);
			break;
		case 4144:
			c.send(points(f.reply(16, 48), c.role));
			break;
		case 4145:
			claimPoints(c, f);
			break;
		case 5121:
			c.send(method(f.reply(20, 1), f.readString()));
			break;
		case 5122:
			refuse(c, f, f.readString() + " " + f.readShort() + " " + f.readInt());
			break;
		case 5124:
			history(c, f);
			break;
		case 5126:
			refuse(c, f, "sms " + f.readString());
			break;
		case 5127:
			refuse(c, f, "dxyhk " + f.readString());
			break;
		}
	}

	// ---- stalls

	/**
	 * (16,36) name, short n, n x (bag, index, cate, item id, count, price; a pet: -1, -1, "pet",
	 * pet id, 1, price): the goods leave the bags (1790), the pets the pet list (3326); 4132 the
	 * state (open) and the name. Goods the role does not hold: a refusal, nothing moves.
	 */
	private void open(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		String name = f.readString();
		Vector goods = new Vector(), pets = new Vector(), taken = new Vector();
		synchronized (world) {
			for (int n = f.readShort(); n > 0; n--) {
				int bag = f.readByte(), index = f.readShort();
				String cate = f.readString();
				int id = f.readInt(), num = f.readShort(), price = f.readInt();
				if ("pet".equals(cate)) {
					World.Pet p = pet(r.pets, id);
					if (p == null) {
						c.send(LoginPart.refusal(f, "Không tìm thấy thú nuôi này."));
						return;
					}
					pets.addElement(new Object[] { p, new Integer(price) });
					continue;
				}
				World.Slot s = ItemPart.named(c, f, bag, index, id);
				if (s == null)
					return;
				if (num <= 0 || num > s.num) {
					c.send(LoginPart.refusal(f, "Không đủ vật phẩm này."));
					return;
				}
				goods.addElement(new Object[] { new Integer(bag), s, new Integer(num), new Integer(price) });
			}
			for (int i = 0; i < goods.size(); i++) {
				Object[] g = (Object[]) goods.elementAt(i);
				World.Slot s = (World.Slot) g[1];
				int num = ((Integer) g[2]).intValue();
				taken.addElement(ItemPart.take(r, ((Integer) g[0]).intValue(), s, num));
				r.stallGoods.addElement(new Object[] { new World.Slot(i, s.item, num), g[3] });
			}
			for (int i = 0; i < pets.size(); i++) {
				Object[] p = (Object[]) pets.elementAt(i);
				r.pets.removeElement(p[0]);
				r.stallPets.addElement(p);
			}
			r.stall = name;
			r.stallTick = System.currentTimeMillis();
		}
		if (taken.size() > 0)
			c.send(ItemPart.removed(taken));
		for (int i = 0; i < pets.size(); i++)
			c.send(Frame.push(13, -2).writeInt(((World.Pet) ((Object[]) pets.elementAt(i))[0]).id));
		c.send(f.reply(16, 36).writeShort(STALL_OPEN).writeString(name));
	}

	/** (16,37): the stall closes; what is left goes back to the bags (1791) and the pet list (3327); 4133 the state. */
	private void close(GameServer.Client c, Frame f) throws IOException {
		World.Role r = c.role;
		Vector back = new Vector(), pets = new Vector();
		synchronized (world) {
			for (int i = 0; i < r.stallGoods.size(); i++) {
				World.Slot s = (World.Slot) ((Object[]) r.stallGoods.elementAt(i))[0];
				Object[] entry = ItemPart.store(r, s.item, s.num);
				if (entry != null)
					back.addElement(entry);
			}
			for (int i = 0; i < r.stallPets.size(); i++) {
				World.Pet p = (World.Pet) ((Object[]) r.stallPets.elementAt(i))[0];
				r.pets.addElement(p);
				pets.addElement(p);
			}
			r.stallGoods.removeAllElements();
			r.stallPets.removeAllElements();
			r.stall = null;
		}
		if (back.size() > 0)
			c.send(ItemPart.added(back));
		for (int i = 0; i < pets.size(); i++)
			PetPart.arrive(c, (World.Pet) pets.elementAt(i));
		c.send(f.reply(16, 37).writeShort(0));
	}

	/**
	 * 4135: the stall's name, its goods (itmz.cxml at their stall index, price), its pets (itmz
	 * with the pet record, price), when it last changed. No stall open: refused (NO_STALL).
	 */
	private Frame stall(Frame request, World.Role owner) throws IOException {
		synchronized (world) {
			if (owner == null || owner.stall == null)
				return LoginPart.refusal(request, NO_STALL);
			Frame f = request.reply(16, 39).writeString(owner.stall).writeByte(owner.stallGoods.size());
			for (int i = 0; i < owner.stallGoods.size(); i++) {
				Object[] g = (Object[]) owner.stallGoods.elementAt(i);
				World.Slot s = (World.Slot) g[0];
				s.item.write(f.writeShort(s.index).writeString(s.item.cate).writeShort(s.num).writeByte(1)).writeString("");
				f.writeInt(((Integer) g[1]).intValue());
			}
			f.writeByte(owner.stallPets.size());
			for (int i = 0; i < owner.stallPets.size(); i++) {
				Object[] p = (Object[]) owner.stallPets.elementAt(i);
				((World.Pet) p[0]).write(f.writeShort(i).writeString("pet").writeShort(1).writeByte(1)).writeString("");
				f.writeInt(((Integer) p[1]).intValue());
			}
			return f.writeLong(owner.stallTick);
		}
	}

	/**
	 * (16,38) owner id, the tick the buyer saw, stall index (a pet: -1 and its id), count: the
	 * buyer pays, the goods reach its bags (1791) or the pet its list (3327), the owner is paid and
	 * its sale recorded; 4134. Refused: no such stall or goods, a stall changed since, too little silver.
	 */
	private void buy(GameServer.Client c, Frame f) throws IOException {
		World.Role owner = world.role(f.readInt());
		long tick = f.readLong();
		int index = f.readShort();
		int id = index < 0 ? f.readInt() : 0;
		String refused = sell(owner, c.role, tick, index, id, f.readShort());
		if (refused != null) {
			c.send(LoginPart.refusal(f, refused));
			return;
		}
		c.send(f.reply(16, 38));
	}

	/** A second player buys count of the goods at the stall index of owner's stall (the test's call). */
	public String buy(World.Role buyer, World.Role owner, int index, int count) throws IOException {
		return sell(owner, buyer, owner.stallTick, index, 0, count);
	}

	/** The sale; null, or why it is refused. */
	private String sell(World.Role owner, World.Role buyer, long tick, int index, int petId, int count) throws IOException {
		Object[] entry = null;
		World.Pet pet = null;
		synchronized (world) {
			if (owner == null || owner.stall == null)
				return "Sạp hàng này đã thu.";
			if (tick != owner.stallTick)
				return "Hàng trong sạp đã thay đổi, hãy xem lại.";
			Object[] g = null;
			Vector list = index < 0 ? owner.stallPets : owner.stallGoods;
			for (int i = 0; i < list.size(); i++) {
				Object[] e = (Object[]) list.elementAt(i);
				if (index < 0 ? ((World.Pet) e[0]).id == petId : ((World.Slot) e[0]).index == index)
					g = e;
			}
			if (g == null || count <= 0 || index >= 0 && count > ((World.Slot) g[0]).num)
				return "Không còn món hàng này.";
			int cost = ((Integer) g[1]).intValue() * count;
			if (buyer.silver < cost)
				return "Không đủ bạc.";
			String what;
			if (index < 0) {
				pet = (World.Pet) g[0];
				list.removeElement(g);
				buyer.pets.addElement(pet);
				what = pet.name;
			} else {
				World.Slot s = (World.Slot) g[0];
				entry = ItemPart.store(buyer, s.item, count);
				if (entry == null)
					return "Hành trang đã đầy.";
				s.num -= count;
				if (s.num == 0)
					list.removeElement(g);
				what = s.item.name;
			}
			buyer.silver -= cost;
			owner.silver += cost;
			owner.stallTick++;
			owner.sales.addElement(new Object[] { buyer.name + " mua " + what, new Integer(count), new Integer(cost) });
		}
		if (buyer.client != null && entry != null)
			buyer.client.send(ItemPart.added(ItemPart.one(entry)));
		if (buyer.client != null && pet != null)
			PetPart.arrive(buyer.client, pet);
		return null;
	}

	/** A second player opens a stall of count of the item at a price (the test's call). */
	public void openStall(World.Role r, String name, World.Item item, int count, int price) {
		synchronized (world) {
			r.stallGoods.addElement(new Object[] { new World.Slot(0, item, count), new Integer(price) });
			r.stall = name;
			r.stallTick = System.currentTimeMillis();
		}
	}

	/** (16,43) page offset -> 4139: total, page size, the sales of the page (text, count, silver). */
	private void records(GameServer.Client c, Frame f) throws IOException {
		int offset = Math.max(0, f.readShort());
		Frame r = f.reply(16, 43);
		synchronized (world) {
			Vector sales = c.role.sales;
			int n = Math.max(0, Math.min(PAGE, sales.size() - offset));
			r.writeShort(sales.size()).writeShort(PAGE).writeShort(n);
			for (int i = offset; i < offset + n; i++) {
				Object[] s = (Object[]) sales.elementAt(i);
				r.writeString((String) s[0]).writeShort(((Integer) s[1]).intValue()).writeInt(((Integer) s[2]).intValue());
			}
		}
		c.send(r);
	}

	// ---- rankings

	/** The figure a row of the kind ranks by: roles (grade, money, day, time, charm), guilds (fgrade, fmoney), pets (pet). */
	private static long figure(String kind, Object o) {
		if (o instanceof World.Guild) {
			World.Guild g = (World.Guild) o;
			return "fgrade".equals(kind) ? g.grade : g.funds;
		}
		if (o instanceof World.Pet)
			return ((World.Pet) o).grade;
		World.Role r = (World.Role) o;
		if ("money".equals(kind))
			return r.silver;
		if ("day".equals(kind))
			return r.loginDays;
		if ("time".equals(kind))
			return (System.currentTimeMillis() - r.made) / 60000;
		if ("charm".equals(kind))
			return r.charm;
		return r.grade;
	}

	/** What the kind ranks, best first ({owner Role, Pet} for pets). */
	private Vector ranked(String kind) {
		Vector all = new Vector();
		synchronized (world) {
			Vector roles = world.roles();
			if ("fgrade".equals(kind) || "fmoney".equals(kind))
				all.addAll(world.guilds);
			else if ("pet".equals(kind)) {
				for (int i = 0; i < roles.size(); i++) {
					World.Role r = (World.Role) roles.elementAt(i);
					for (int j = 0; j < r.pets.size(); j++)
						all.addElement(new Object[] { r, r.pets.elementAt(j) });
				}
			} else
				all.addAll(roles);
		}
		Vector sorted = new Vector();
		for (int i = 0; i < all.size(); i++) {
			Object o = all.elementAt(i);
			long v = figure(kind, o instanceof Object[] ? ((Object[]) o)[1] : o);
			int at = 0;
			while (at < sorted.size()) {
				Object s = sorted.elementAt(at);
				if (figure(kind, s instanceof Object[] ? ((Object[]) s)[1] : s) < v)
					break;
				at++;
			}
			sorted.insertElementAt(o, at);
		}
		return sorted;
	}

	/**
	 * (16,44) kind, page offset -> 4140: kind, total, page size, the rows of the page: id, name,
	 * the value shown (the figure; a pet: its place), then the kind's own fields.
	 */
	private void ranking(GameServer.Client c, Frame f) throws IOException {
		String kind = f.readString();
		int offset = Math.max(0, f.readShort());
		Vector rows = ranked(kind);
		int n = Math.max(0, Math.min(PAGE, rows.size() - offset));
		Frame r = f.reply(16, 44).writeString(kind).writeShort(rows.size()).writeShort(PAGE).writeShort(n);
		for (int i = offset; i < offset + n; i++) {
			Object o = rows.elementAt(i);
			if (o instanceof World.Guild) {
				World.Guild g = (World.Guild) o;
				String boss = g.members.isEmpty() ? "" : ((World.Role) g.members.elementAt(0)).name;
				r.writeInt(g.id).writeString(g.name).writeShort((int) Math.min(Short.MAX_VALUE, figure(kind, g))).writeString(boss);
				if ("fgrade".equals(kind))
					r.writeShort(g.members.size());
				else
					r.writeInt(g.funds);
				continue;
			}
			if (o instanceof Object[]) {
				World.Role owner = (World.Role) ((Object[]) o)[0];
				World.Pet p = (World.Pet) ((Object[]) o)[1];
				r.writeInt(p.id).writeString(p.name).writeShort(i + 1).writeShort(p.grade).writeString(owner.name).writeString(SERVER);
				continue;
			}
			World.Role role = (World.Role) o;
			r.writeInt(role.id).writeString(role.name).writeShort((int) Math.min(Short.MAX_VALUE, figure(kind, role))).writeShort(role.grade);
			if ("grade".equals(kind))
				r.writeString(role.job);
			else if ("money".equals(kind))
				r.writeInt(role.silver);
			else if ("day".equals(kind))
				r.writeInt(role.loginDays);
			else if ("time".equals(kind))
				r.writeString(figure(kind, role) + " phút");
			else
				r.writeInt(role.flowers).writeInt(role.eggs);
		}
		c.send(r);
	}

	/** (16,45) kind, id, the value shown -> 4141: the text about that row (a role, guild or pet). */
	private void details(GameServer.Client c, Frame f) throws IOException {
		String kind = f.readString();
		int id = f.readInt();
		String text = "Không tìm thấy.";
		synchronized (world) {
			if ("fgrade".equals(kind) || "fmoney".equals(kind)) {
				for (int i = 0; i < world.guilds.size(); i++) {
					World.Guild g = (World.Guild) world.guilds.elementAt(i);
					if (g.id == id)
						text = g.name + ": cấp " + g.grade + ", " + g.members.size() + " thành viên, quỹ " + g.funds + " bạc.";
				}
			} else if ("pet".equals(kind)) {
				Vector roles = world.roles();
				for (int i = 0; i < roles.size(); i++) {
					World.Role r = (World.Role) roles.elementAt(i);
					World.Pet p = pet(r.pets, id);
					if (p != null)
						text = p.name + ": cấp " + p.grade + ", chủ nhân " + r.name + ".";
				}
			} else {
				World.Role r = world.role(id);
				if (r != null)
					text = r.name + ": cấp " + r.grade + ", " + r.silver + " bạc, mị lực " + r.charm + ", " + r.flowers + " hoa, "
							+ r.eggs + " trứng.";
			}
		}
		c.send(f.reply(16, 45).writeString(text));
	}

	// ---- activities

	/** 4116: each day of the week, Monday first: the activities held (id, name, time, grade, type). */
	private Frame week(Frame f) throws IOException {
		for (int day = 0; day < 7; day++) {
			Vector held = new Vector();
			for (int i = 0; i < EVENTS.length; i++)
				if (((String) EVENTS[i][9]).charAt(day) == 'x')
					held.addElement(EVENTS[i]);
			f.writeShort(held.size());
			for (int i = 0; i < held.size(); i++) {
				Object[] e = (Object[]) held.elementAt(i);
				f.writeInt(((Integer) e[0]).intValue()).writeString((String) e[1]).writeString((String) e[5])
						.writeString("Cấp " + e[3]).writeString((String) e[2]);
			}
		}
		return f;
	}

	/**
	 * (16,21) activity id -> 4117: its record (acti.cxml): id, name, type, grade, participants,
	 * time, its NPC (name, map, the tile before it; no NPC: "", 0, 0, 0), reward.
	 */
	private Frame event(Frame f, int id) throws IOException {
		for (int i = 0; i < EVENTS.length; i++) {
			Object[] e = EVENTS[i];
			if (((Integer) e[0]).intValue() != id)
				continue;
			f.writeInt(id).writeString((String) e[1]).writeString((String) e[2]).writeShort(((Integer) e[3]).intValue())
					.writeString((String) e[4]).writeString((String) e[5]);
			World.Npc npc = null;
			synchronized (world) {
				World.GameMap m = world.map(((Integer) e[6]).intValue());
				for (int j = 0; m != null && j < m.npcs.size(); j++)
					if (((World.Npc) m.npcs.elementAt(j)).id == ((Integer) e[7]).intValue())
						npc = (World.Npc) m.npcs.elementAt(j);
			}
			if (npc == null)
				f.writeString("").writeInt(0).writeShort(0).writeShort(0);
			else
				f.writeString(npc.name).writeInt(((Integer) e[6]).intValue()).writeShort(npc.col).writeShort(npc.row + 1);
			return f.writeString((String) e[8]);
		}
		return f.writeInt(id).writeString("").writeString("").writeShort(0).writeString("").writeString("").writeString("")
				.writeInt(0).writeShort(0).writeShort(0).writeString("");
	}

	// ---- rewards, activity points, the daily login table

	/** 4142: the rewards not yet claimed: id (the gift's item id), tag ("code": asks for a code), name, what it gives. */
	private Frame rewards(Frame f, World.Role r) throws IOException {
		Object[][] all = { { newbie, "", "Quà tân thủ" }, { coded, "code", "Quà mã kích hoạt" } };
		Vector open = new Vector();
		synchronized (world) {
			for (int i = 0; i < all.length; i++)
				if (!r.claimed.contains(new Integer(((World.Item) all[i][0]).id)))
					open.addElement(all[i]);
		}
		f.writeShort(open.size());
		for (int i = 0; i < open.size(); i++) {
			Object[] w = (Object[]) open.elementAt(i);
			f.writeInt(((World.Item) w[0]).id).writeString((String) w[1]).writeString((String) w[2]).writeString(((World.Item) w[0]).name);
		}
		return f;
	}

	/** (16,47) reward id, code: its gift reaches the bags (1791); 4143. Refused: claimed already, no such reward, a wrong code. */
	private void claimReward(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		String code = f.readString();
		World.Item gift = id == newbie.id ? newbie : id == coded.id ? coded : null;
		if (gift == null || c.role.claimed.contains(new Integer(id))) {
			c.send(LoginPart.refusal(f, "Phần thưởng này đã nhận."));
			return;
		}
		if (gift == coded && !CODE.equals(code)) {
			c.send(LoginPart.refusal(f, "Mã xác nhận không đúng."));
			return;
		}
		give(c, gift);
		c.send(f.reply(16, 47));
	}

	/** The gift reaches the role's bags (1791); it is claimed. */
	private void give(GameServer.Client c, World.Item gift) throws IOException {
		synchronized (world) {
			c.role.claimed.addElement(new Integer(gift.id));
		}
		Object[] entry;
		synchronized (world) {
			entry = ItemPart.store(c.role, gift, 1);
		}
		if (entry != null)
			c.send(ItemPart.added(ItemPart.one(entry)));
	}

	/** How many times the role has done the activity of that row today. */
	private static int done(World.Role r, int row) {
		int n = row == 0 ? 1 : r.sales.size();
		return Math.min(n, ((Integer) ACTIVITIES[row][1]).intValue());
	}

	/** The role's activity points today. */
	private static int points(World.Role r) {
		int sum = 0;
		for (int i = 0; i < ACTIVITIES.length; i++)
			sum += done(r, i) * ((Integer) ACTIVITIES[i][2]).intValue();
		return sum;
	}

	/** The gifts of the activity points and the points each needs. */
	private Object[][] pointRewards() {
		return new Object[][] { { points10, new Integer(10) }, { points40, new Integer(40) } };
	}

	/**
	 * 4144: the activities (name, done, how many count, what to do), the points, the rewards (gift
	 * item id, name, state: 0 not reached, 1 may be claimed, 2 claimed).
	 */
	private Frame points(Frame f, World.Role r) throws IOException {
		synchronized (world) {
			f.writeShort(ACTIVITIES.length);
			for (int i = 0; i < ACTIVITIES.length; i++)
				f.writeString((String) ACTIVITIES[i][0]).writeShort(done(r, i)).writeShort(((Integer) ACTIVITIES[i][1]).intValue())
						.writeString((String) ACTIVITIES[i][3]);
			int points = points(r);
			f.writeShort(points);
			Object[][] rewards = pointRewards();
			f.writeShort(rewards.length);
			for (int i = 0; i < rewards.length; i++) {
				World.Item gift = (World.Item) rewards[i][0];
				int state = r.claimed.contains(new Integer(gift.id)) ? 2 : points >= ((Integer) rewards[i][1]).intValue() ? 1 : 0;
				f.writeInt(gift.id).writeString(rewards[i][1] + " điểm: " + gift.name).writeByte(state);
			}
		}
		return f;
	}

	/** (16,49) gift item id: the gift of enough points reaches the bags (1791); 4145. Refused: too few points, claimed already. */
	private void claimPoints(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		Object[][] rewards = pointRewards();
		for (int i = 0; i < rewards.length; i++) {
			World.Item gift = (World.Item) rewards[i][0];
			if (gift.id != id)
				continue;
			if (c.role.claimed.contains(new Integer(id)))
				c.send(LoginPart.refusal(f, "Phần thưởng này đã nhận."));
			else if (points(c.role) < ((Integer) rewards[i][1]).intValue())
				c.send(LoginPart.refusal(f, "Chưa đủ điểm hoạt động."));
			else {
				give(c, gift);
				c.send(f.reply(16, 49));
			}
			return;
		}
		c.send(LoginPart.refusal(f, "Không có phần thưởng này."));
	}

	/**
	 * At entering: the role's money, its silver (503); the daily login table (496): 0 (its button
	 * shown), the days (name, 2 reached, 1 today, 0 not yet; what the day gives).
	 */
	static void sendEntering(GameServer.Client c, World.Role r) throws IOException {
		c.send(Frame.push(2, -9).writeInt(r.silver));
		Frame f = Frame.push(2, -16).writeByte(0).writeShort(DAYS);
		for (int day = 1; day <= DAYS; day++)
			f.writeString("Ngày " + day).writeByte(day < r.loginDays ? 2 : day == r.loginDays ? 1 : 0)
					.writeString("Đăng nhập ngày " + day + " nhận " + day + " Túi quà đăng nhập.");
		c.send(f);
	}

	// ---- recharge

	/** (20,1) type -> 5121: what the method's list says, its amounts (id, money, ingots, label, its parameters: none). */
	private Frame method(Frame f, String type) throws IOException {
		for (int i = 0; i < METHODS.length; i++) {
			if (!METHODS[i][0].equals(type))
				continue;
			int[][] amounts = (int[][]) METHODS[i][3];
			f.writeString((String) METHODS[i][2]).writeShort(amounts.length);
			for (int j = 0; j < amounts.length; j++)
				f.writeShort(j + 1).writeInt(amounts[j][0]).writeShort(amounts[j][1]).writeString(METHODS[i][1] + " " + amounts[j][0])
						.writeString("");
			return f;
		}
		return f.writeString("Không có phương thức nạp này.").writeShort(0);
	}

	/** A payment ((20,2) card: type, amount id, money, card number, password; (20,6), (20,7) money): refused, noted in the history. */
	private void refuse(GameServer.Client c, Frame f, String what) throws IOException {
		synchronized (world) {
			c.role.payments.addElement(new java.text.SimpleDateFormat("dd/MM HH:mm").format(new java.util.Date()) + " " + what + ": bị từ chối");
		}
		c.send(LoginPart.refusal(f, REFUSED));
	}

	/** (20,4) -> 5124: the role's payments, newest first. */
	private void history(GameServer.Client c, Frame f) throws IOException {
		Frame r = f.reply(20, 4);
		synchronized (world) {
			r.writeShort(c.role.payments.size());
			for (int i = c.role.payments.size() - 1; i >= 0; i--)
				r.writeString((String) c.role.payments.elementAt(i));
		}
		c.send(r);
	}

	private static World.Pet pet(Vector pets, int id) {
		for (int i = 0; i < pets.size(); i++)
			if (((World.Pet) pets.elementAt(i)).id == id)
				return (World.Pet) pets.elementAt(i);
		return null;
	}
}
