/*
 * Stand-in game server: the social part (main 16: teams, friends and the blacklist, masters and
 * apprentices; main 12: guilds, their members and applications, delegated tasks, construction and
 * bidding), answered from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * What one role does shows in the others' lists: a team is shared by its members, a friend or a
 * guild member is another role. A second player the server holds (no connection) keeps the team
 * requests that reach it (World.Role.received) and answers them through answer (the test's call).
 */
public final class SocialPart {

	/** Rows a page of a list holds (friends, blacklist, masters, apprentices, members, guilds, applications). */
	static final int PAGE = 4;

	/** Delegated tasks of one kind a guild may have. */
	static final int DELEGATED = 6;

	/** The team formations every role knows (packet 502) and their names. */
	static final String[][] FORMATIONS = { { "hyz", "Hạc Dực trận" }, { "ylz", "Ngư Lân trận" } };

	/** The guild buildings: tag, cost in silver and in materials. */
	static final Object[][] BUILDINGS = { { "tyt", new Integer(100000), new Integer(500) }, { "lgf", new Integer(80000), new Integer(300) } };

	private final World world;

	private final RolePart rolePart;

	SocialPart(World world, RolePart rolePart) {
		this.world = world;
		this.rolePart = rolePart;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		// ---- team (16,3-5, 14-19, 40)
		case 4099:
		case 4100:
		case 4101:
		case 4110:
		case 4111:
		case 4112:
		case 4113:
		case 4114:
		case 4115:
		case 4136:
			return true;

		// ---- friends and the blacklist (16,1, 8-13), masters and apprentices (16,29, 32)
		case 4097:
		case 4104:
		case 4105:
		case 4106:
		case 4107:
		case 4108:
		case 4109:
		case 4125:
		case 4128:
			return true;

		// ---- guild (main 12)
		case 3074:
		case 3075:
		case 3076:
		case 3079:
		case 3080:
		case 3081:
		case 3083:
		case 3084:
		case 3085:
		case 3086:
		case 3087:
		case 3088:
		case 3089:
		case 3090:
		case 3091:
		case 3092:
		case 3101:
		case 3102:
		case 3105:
		case 3106:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		// ---- team
		case 4099:
			request(c, f, false);
			break;
		case 4100:
			request(c, f, true);
			break;
		case 4101:
			kick(c, f);
			break;
		case 4110:
			c.send(team(f.reply(16, 14), c.role));
			break;
		case 4111:
			findTeams(c, f);
			break;
		case 4112:
			makeLeader(c, f);
			break;
		case 4113:
			away(c, f, true);
			break;
		case 4114:
			teamInfo(c, f);
			break;
		case 4115:
			away(c, f, false);
			break;
		case 4136:
			formation(c, f);
			break;

		// ---- friends and the blacklist, masters and apprentices
		case 4097:
			addFriend(c, f, world.role(f.readInt()));
			break;
		case 4104:
			c.send(friends(f.reply(16, 8), c.role.friends, f.readShort(), true));
			break;
		case 4105:
			remove(c, f, c.role.friends, f.reply(16, 9));
			break;
		case 4106:
			c.send(friends(f.reply(16, 10), c.role.blacklist, f.readShort(), false));
			break;
		case 4107:
			remove(c, f, c.role.blacklist, f.reply(16, 11));
			break;
		case 4108:
			addFriend(c, f, world.role(f.readString()));
			break;
		case 4109:
			blacklist(c, f);
			break;
		case 4125:
			school(c, f);
			break;
		case 4128:
			expelApprentice(c, f);
			break;

		// ---- guild
		case 3074:
			disband(c, f);
			break;
		case 3075:
			members(c, f);
			break;
		case 3076:
			inviteToGuild(c, f);
			break;
		case 3079:
			expel(c, f);
			break;
		case 3080:
			appoint(c, f);
			break;
		case 3081:
			memberInfo(c, f);
			break;
		case 3083:
			c.send(guilds(f.reply(12, 11), f.readShort()));
			break;
		case 3084:
			apply(c, f);
			break;
		case 3085:
			myGuild(c, f);
			break;
		case 3086:
			answerApplication(c, f);
			break;
		case 3087:
			applications(c, f);
			break;
		case 3088:
			clearApplications(c, f);
			break;
		case 3089:
			search(c, f);
			break;
		case 3090:
			delegated(c, f);
			break;
		case 3091:
			delegate(c, f);
			break;
		case 3092:
			cancelDelegated(c, f);
			break;
		case 3101:
			build(c, f);
			break;
		case 3102:
			construction(c, f);
			break;
		case 3105:
			bidForm(c, f);
			break;
		case 3106:
			bid(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	/** At entering, after the settings: the formations the role knows (502) and, in a guild, its action power (3071). */
	static void sendEntering(GameServer.Client c, World.Role r) throws IOException {
		Frame f = Frame.push(2, -10).writeShort(FORMATIONS.length);
		for (int i = 0; i < FORMATIONS.length; i++)
			f.writeString(FORMATIONS[i][0]);
		c.send(f);
		if (r.guild != null)
			c.send(power(r.guild.power));
	}

	/** A frame to a role in play (none to a role the server holds). */
	private static void push(World.Role r, Frame f) throws IOException {
		GameServer.Client c = r.client;
		if (c != null)
			c.send(f);
	}

	/** The grade as the lists show it. */
	private static String grade(World.Role r) {
		return "Cấp " + r.grade;
	}

	// ---- team

	/**
	 * 4110: short n, n members (id, name, flags: 2 away, right: grade, mid: school, pet id), the
	 * formation; no team: none.
	 */
	private Frame team(Frame f, World.Role r) throws IOException {
		synchronized (world) {
			Vector m = r.team == null ? new Vector() : r.team.members;
			f.writeShort(m.size());
			for (int i = 0; i < m.size(); i++) {
				World.Role o = (World.Role) m.elementAt(i);
				f.writeInt(o.id).writeString(o.name).writeShort(o.away ? 2 : 0).writeString(grade(o)).writeString(o.job).writeInt(-1);
			}
			return f.writeString(r.team == null ? "" : r.team.formation);
		}
	}

	/** The roles (a team's members) but skip get their member list again (4110), so their team stays current. */
	private void refreshTeam(Vector roles, World.Role skip) throws IOException {
		Vector m = (Vector) roles.clone();
		for (int i = 0; i < m.size(); i++) {
			World.Role o = (World.Role) m.elementAt(i);
			if (o != skip)
				push(o, team(Frame.push(16, 14), o));
		}
	}

	/**
	 * (16,4) role id: the role is invited into the sender's team; (16,3) role id: the sender asks to
	 * join the role's team. The role keeps it ("invite NAME", "join NAME") until it answers; the
	 * sender gets a notice, or a refusal when the role is not online.
	 */
	private void request(GameServer.Client c, Frame f, boolean invite) throws IOException {
		World.Role r = world.role(f.readInt());
		if (r == null || !r.online) {
			c.send(LoginPart.refusal(f, "Người chơi này không trực tuyến."));
			return;
		}
		synchronized (world) {
			r.received.addElement((invite ? "invite " : "join ") + c.role.name);
			r.teamRequest = new Object[] { c.role, Boolean.valueOf(invite) };
		}
		c.send(CharacterPart.notice(invite ? "Đã mời " + r.name + " vào đội." : "Đã xin vào đội của " + r.name + "."));
	}

	/**
	 * The second player's answer to the last team request that reached it (the test's call): yes to
	 * an invitation, it joins the sender's team; to a request, the sender joins its team (a team
	 * forms around whoever leads). The sender gets a notice and the members their list (4110).
	 */
	public void answer(World.Role r, boolean yes) throws IOException {
		World.Role from;
		World.Team t;
		synchronized (world) {
			if (r.teamRequest == null)
				return;
			from = (World.Role) r.teamRequest[0];
			boolean invite = ((Boolean) r.teamRequest[1]).booleanValue();
			r.teamRequest = null;
			if (!yes) {
				push(from, CharacterPart.notice(r.name + " đã từ chối."));
				return;
			}
			t = invite ? join(r, from) : join(from, r);
		}
		push(from, CharacterPart.notice(r.name + " đã đồng ý, đội đã lập."));
		refreshTeam(t.members, null);
	}

	/** The member joins the team of lead (the test's call for two players it holds). */
	public void team(World.Role lead, World.Role member) {
		synchronized (world) {
			join(member, lead);
		}
	}

	/** The role joins the team of lead (who leads a new one when it has none). */
	private static World.Team join(World.Role r, World.Role lead) {
		World.Team t = lead.team;
		if (t == null) {
			t = new World.Team();
			t.members.addElement(lead);
			lead.team = t;
		}
		if (r.team != t) {
			t.members.addElement(r);
			r.team = t;
			r.away = false;
		}
		return t;
	}

	/** The role leaves its team; a team left with one member ends. */
	private static void leave(World.Role r) {
		World.Team t = r.team;
		t.members.removeElement(r);
		r.team = null;
		r.away = false;
		if (t.members.size() == 1) {
			World.Role last = (World.Role) t.members.firstElement();
			t.members.removeAllElements();
			last.team = null;
			last.away = false;
		}
	}

	/** The sender's team, or null after a refusal (no team). */
	private World.Team ownTeam(GameServer.Client c, Frame f) throws IOException {
		World.Team t = c.role.team;
		if (t == null)
			c.send(LoginPart.refusal(f, "Bạn chưa có đội."));
		return t;
	}

	/** Whether the sender leads its team; else a refusal. */
	private boolean leads(GameServer.Client c, Frame f, World.Team t) throws IOException {
		if (t.members.firstElement() == c.role)
			return true;
		c.send(LoginPart.refusal(f, "Chỉ đội trưởng mới làm được việc này."));
		return false;
	}

	/** (16,5) role id: the sender leaves (its own id), or the leader puts the member out -> 4101. */
	private void kick(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		World.Team t = ownTeam(c, f);
		if (t == null || r == null || r.team != t)
			return;
		if (r != c.role && !leads(c, f, t))
			return;
		Vector was = (Vector) t.members.clone();
		synchronized (world) {
			leave(r);
		}
		c.send(f.reply(16, 5));
		refreshTeam(was, c.role);
	}

	/** (16,15) -> 4111 the other teams: n, n rows (the leader's id, "Đội của" the leader, its school, the members). */
	private void findTeams(GameServer.Client c, Frame f) throws IOException {
		Vector leads = new Vector();
		synchronized (world) {
			Vector all = world.online();
			for (int i = 0; i < all.size(); i++) {
				World.Role r = (World.Role) all.elementAt(i);
				if (r.team != null && r.team != c.role.team && r.team.members.firstElement() == r)
					leads.addElement(r);
			}
			Frame reply = f.reply(16, 15).writeShort(leads.size());
			for (int i = 0; i < leads.size(); i++) {
				World.Role r = (World.Role) leads.elementAt(i);
				reply.writeInt(r.id).writeString("Đội của " + r.name).writeString(r.job).writeString(r.team.members.size() + " người");
			}
			c.send(reply);
		}
	}

	/** (16,16) member id: the leader hands the lead to the member -> 4112. */
	private void makeLeader(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		World.Team t = ownTeam(c, f);
		if (t == null || r == null || r.team != t || !leads(c, f, t))
			return;
		synchronized (world) {
			t.members.removeElement(r);
			t.members.insertElementAt(r, 0);
		}
		c.send(f.reply(16, 16));
		refreshTeam(t.members, c.role);
	}

	/**
	 * (16,17) away from the team for a while -> 4113; (16,19) back -> 4115; the leader may not go
	 * away. The role's look on the map (771) carries it.
	 */
	private void away(GameServer.Client c, Frame f, boolean away) throws IOException {
		World.Team t = ownTeam(c, f);
		if (t == null)
			return;
		if (away && t.members.firstElement() == c.role) {
			c.send(LoginPart.refusal(f, "Đội trưởng không thể tạm rời đội."));
			return;
		}
		c.role.away = away;
		c.send(rolePart.around(Frame.push(3, 3), c.role));
		c.send(f.reply(16, away ? 17 : 19));
		refreshTeam(t.members, c.role);
	}

	/** (16,18) leader id -> 4114 the text of its team: members, the leader first, and the formation. */
	private void teamInfo(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		StringBuffer b = new StringBuffer();
		synchronized (world) {
			if (r == null || r.team == null) {
				c.send(LoginPart.refusal(f, "Đội này không còn nữa."));
				return;
			}
			World.Team t = r.team;
			b.append("Đội của ").append(((World.Role) t.members.firstElement()).name).append(": ");
			for (int i = 0; i < t.members.size(); i++)
				b.append(i > 0 ? ", " : "").append(((World.Role) t.members.elementAt(i)).name);
			b.append(". Trận pháp: ").append(formationName(t.formation)).append('.');
		}
		c.send(f.reply(16, 18).writeString(b.toString()));
	}

	private static String formationName(String tag) {
		for (int i = 0; i < FORMATIONS.length; i++)
			if (FORMATIONS[i][0].equals(tag))
				return FORMATIONS[i][1];
		return "không";
	}

	/** (16,40) tag: the team uses the formation (no reply; the other members get their list). */
	private void formation(GameServer.Client c, Frame f) throws IOException {
		String tag = f.readString();
		World.Team t = ownTeam(c, f);
		if (t == null)
			return;
		t.formation = tag;
		refreshTeam(t.members, c.role);
	}

	// ---- friends and the blacklist, masters and apprentices

	/**
	 * (16,1) role id, (16,12) name: the role becomes a friend: a notice, then (16,12) 4108 and the
	 * first page of friends (4104); a refusal when there is no such role or it already is one.
	 */
	private void addFriend(GameServer.Client c, Frame f, World.Role r) throws IOException {
		if (r == null) {
			c.send(LoginPart.refusal(f, "Không tìm thấy người chơi này."));
			return;
		}
		Integer id = new Integer(r.id);
		synchronized (world) {
			if (c.role.friends.contains(id)) {
				c.send(LoginPart.refusal(f, r.name + " đã là bạn của bạn."));
				return;
			}
			c.role.friends.addElement(id);
		}
		c.send(CharacterPart.notice("Đã kết bạn với " + r.name + "."));
		if (f.command() == 4108) {
			c.send(f.reply(16, 12));
			c.send(friends(Frame.push(16, 8), c.role.friends, 0, true));
		}
	}

	/** Makes other a friend of the role (the test's call). */
	public void addFriend(World.Role r, World.Role other) {
		synchronized (world) {
			r.friends.addElement(new Integer(other.id));
		}
	}

	/** (16,13) name: the role goes on the blacklist -> 4109, a notice and its first page (4106); a refusal when there is none or it is on it. */
	private void blacklist(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readString());
		if (r == null) {
			c.send(LoginPart.refusal(f, "Không tìm thấy người chơi này."));
			return;
		}
		Integer id = new Integer(r.id);
		synchronized (world) {
			if (c.role.blacklist.contains(id)) {
				c.send(LoginPart.refusal(f, r.name + " đã ở trong sổ đen."));
				return;
			}
			c.role.blacklist.addElement(id);
		}
		c.send(f.reply(16, 13));
		c.send(CharacterPart.notice("Đã đưa " + r.name + " vào sổ đen."));
		c.send(friends(Frame.push(16, 10), c.role.blacklist, 0, false));
	}

	/**
	 * A page of friends (4104: total, page size, n rows of id, name, friendship, grade, school, sex,
	 * online) or of the blacklist (4106: id, name, school, grade, sex, online) from the offset (below
	 * 0: the first page).
	 */
	private Frame friends(Frame f, Vector ids, int offset, boolean friends) throws IOException {
		offset = Math.max(0, offset);
		synchronized (world) {
			int n = Math.max(0, Math.min(PAGE, ids.size() - offset));
			f.writeShort(ids.size()).writeShort(PAGE).writeShort(n);
			for (int i = offset; i < offset + n; i++) {
				World.Role r = world.role(((Integer) ids.elementAt(i)).intValue());
				f.writeInt(r.id).writeString(r.name);
				if (friends)
					f.writeInt(0).writeShort(r.grade).writeString(r.job);
				else
					f.writeString(r.job).writeShort(r.grade);
				f.writeString(r.sex).writeByte(r.online ? 1 : 0);
			}
			return f;
		}
	}

	/** (16,9) friend id, (16,11) blacklisted id: it leaves the list -> the reply. */
	private void remove(GameServer.Client c, Frame f, Vector ids, Frame reply) throws IOException {
		Integer id = new Integer(f.readInt());
		synchronized (world) {
			ids.removeElement(id);
		}
		c.send(reply);
	}

	/** (16,29) kind (0 masters, 1 apprentices), offset (below 0: the first page) -> 4125 total, page size, n rows (id, name, grade, school). */
	private void school(GameServer.Client c, Frame f) throws IOException {
		Vector ids = f.readByte() == 0 ? c.role.masters : c.role.apprentices;
		int offset = Math.max(0, f.readShort());
		synchronized (world) {
			int n = Math.max(0, Math.min(PAGE, ids.size() - offset));
			Frame reply = f.reply(16, 29).writeShort(ids.size()).writeShort(PAGE).writeShort(n);
			for (int i = offset; i < offset + n; i++) {
				World.Role r = world.role(((Integer) ids.elementAt(i)).intValue());
				reply.writeInt(r.id).writeString(r.name).writeShort(r.grade).writeString(r.job);
			}
			c.send(reply);
		}
	}

	/** Makes the apprentice the master's (the test's call). */
	public void apprentice(World.Role master, World.Role apprentice) {
		synchronized (world) {
			master.apprentices.addElement(new Integer(apprentice.id));
			apprentice.masters.addElement(new Integer(master.id));
		}
	}

	/** (16,32) apprentice id: it leaves the school -> 4128; a refusal when it is none of the sender's. */
	private void expelApprentice(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		synchronized (world) {
			if (r == null || !c.role.apprentices.removeElement(new Integer(r.id))) {
				c.send(LoginPart.refusal(f, "Người này không phải đồ đệ của bạn."));
				return;
			}
			r.masters.removeElement(new Integer(c.role.id));
		}
		c.send(f.reply(16, 32));
	}

	// ---- guild

	/** 3071: the action power shown on the map (0 hides it). */
	private static Frame power(int power) throws IOException {
		return Frame.push(12, -1).writeShort(power);
	}

	/** A new guild led by the boss (the test's call). */
	public World.Guild found(World.Role boss, String name) throws IOException {
		World.Guild g;
		synchronized (world) {
			g = new World.Guild(world.nextGuild++, name);
			world.guilds.addElement(g);
			enter(boss, g, "boss");
		}
		push(boss, power(g.power));
		return g;
	}

	/** The role joins the guild with that post (the test's call for "bz", a member). */
	public void enter(World.Role r, World.Guild g, String post) {
		synchronized (world) {
			g.members.addElement(r);
			r.guild = g;
			r.post = post;
			r.hall = "";
			r.contribution = 0;
			r.joined = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		}
	}

	/** The role's application to the guild (the test's call, as (12,12) does). */
	public void apply(World.Role r, World.Guild g) {
		synchronized (world) {
			g.applications.addElement(new Object[] { new Integer(world.nextApplication++), r,
					new SimpleDateFormat("dd/MM HH:mm").format(new Date()) });
		}
	}

	/** The role leaves its guild and sees no action power. */
	private void quit(World.Role r) throws IOException {
		World.Guild g = r.guild;
		synchronized (world) {
			g.members.removeElement(r);
			r.guild = null;
			r.post = r.hall = "";
			removeDelegated(g.ps, r);
			removeDelegated(g.hs, r);
		}
		push(r, power(0));
	}

	/** The sender's guild, or null after a refusal (none). */
	private World.Guild ownGuild(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = c.role.guild;
		if (g == null)
			c.send(LoginPart.refusal(f, "Bạn chưa có bang phái."));
		return g;
	}

	/** Whether the sender is its guild's boss; else a refusal. */
	private boolean isBoss(GameServer.Client c, Frame f) throws IOException {
		if ("boss".equals(c.role.post))
			return true;
		c.send(LoginPart.refusal(f, "Chỉ bang chủ mới làm được việc này."));
		return false;
	}

	/** (12,13) 0: the own guild (3085, gang.cxml: id, name, grade, boss, members, description); without one the guild list (3083). */
	private void myGuild(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = c.role.guild;
		if (g == null) {
			c.send(guilds(f.reply(12, 11), 0));
			return;
		}
		synchronized (world) {
			c.send(f.reply(12, 13).writeInt(g.id).writeString(g.name).writeShort(g.grade)
					.writeString(((World.Role) g.members.firstElement()).name).writeShort(g.members.size()).writeString(g.desc));
		}
	}

	/** A guild's row: id, name, grade, the boss, the members. */
	private static Frame guildRow(Frame f, World.Guild g) throws IOException {
		return f.writeInt(g.id).writeString(g.name).writeShort(g.grade).writeString(((World.Role) g.members.firstElement()).name)
				.writeShort(g.members.size());
	}

	/** (12,11) offset (below 0: the first page) -> 3083 total, page size, n guild rows. */
	private Frame guilds(Frame f, int offset) throws IOException {
		offset = Math.max(0, offset);
		synchronized (world) {
			Vector all = world.guilds;
			int n = Math.max(0, Math.min(PAGE, all.size() - offset));
			f.writeShort(all.size()).writeShort(PAGE).writeShort(n);
			for (int i = offset; i < offset + n; i++)
				guildRow(f, (World.Guild) all.elementAt(i));
			return f;
		}
	}

	/** (12,17) guild number -> 3089 (total, page size ignored) n, the guild of that number or none. */
	private void search(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		synchronized (world) {
			World.Guild found = null;
			for (int i = 0; i < world.guilds.size(); i++)
				if (((World.Guild) world.guilds.elementAt(i)).id == id)
					found = (World.Guild) world.guilds.elementAt(i);
			Frame reply = f.reply(12, 17).writeShort(found == null ? 0 : 1).writeShort(PAGE).writeShort(found == null ? 0 : 1);
			c.send(found == null ? reply : guildRow(reply, found));
		}
	}

	/** (12,12) guild id: the sender applies to it (a notice); a refusal with a guild or for an unknown one. */
	private void apply(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		World.Guild g = null;
		for (int i = 0; i < world.guilds.size(); i++)
			if (((World.Guild) world.guilds.elementAt(i)).id == id)
				g = (World.Guild) world.guilds.elementAt(i);
		if (c.role.guild != null || g == null) {
			c.send(LoginPart.refusal(f, c.role.guild != null ? "Bạn đã có bang phái." : "Không tìm thấy bang này."));
			return;
		}
		apply(c.role, g);
		c.send(CharacterPart.notice("Đã gửi đơn xin vào bang " + g.name + "."));
	}

	/**
	 * (12,3) offset (below 0: the first page) -> 3075 total, page size, n members (id, name, grade,
	 * post, hall), then the delegated trade runs and escorts (bytes).
	 */
	private void members(GameServer.Client c, Frame f) throws IOException {
		int offset = Math.max(0, f.readShort());
		World.Guild g = ownGuild(c, f);
		if (g == null)
			return;
		synchronized (world) {
			int n = Math.max(0, Math.min(PAGE, g.members.size() - offset));
			Frame reply = f.reply(12, 3).writeShort(g.members.size()).writeShort(PAGE).writeShort(n);
			for (int i = offset; i < offset + n; i++) {
				World.Role r = (World.Role) g.members.elementAt(i);
				reply.writeInt(r.id).writeString(r.name).writeShort(r.grade).writeString(r.post).writeString(r.hall);
			}
			c.send(reply.writeByte(count(g.ps)).writeByte(count(g.hs)));
		}
	}

	/** (12,9) member id -> 3081 id, name, sex, school, contribution and the guild's, joined, post, hall. */
	private void memberInfo(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		World.Guild g = ownGuild(c, f);
		if (g == null || r == null || r.guild != g)
			return;
		int total = 0;
		synchronized (world) {
			for (int i = 0; i < g.members.size(); i++)
				total += ((World.Role) g.members.elementAt(i)).contribution;
		}
		c.send(f.reply(12, 9).writeInt(r.id).writeString(r.name).writeString(r.sex).writeString(r.job).writeInt(r.contribution)
				.writeInt(total).writeString(r.joined).writeString(r.post).writeString(r.hall));
	}

	/** (12,8) member id, hall, post: the boss appoints -> 3080; the boss's own post stays. */
	private void appoint(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		String hall = f.readString(), post = f.readString();
		World.Guild g = ownGuild(c, f);
		if (g == null || r == null || r.guild != g || !isBoss(c, f))
			return;
		if (r == c.role) {
			c.send(LoginPart.refusal(f, "Không thể tự bổ nhiệm mình."));
			return;
		}
		r.hall = hall;
		r.post = post;
		c.send(f.reply(12, 8));
	}

	/**
	 * (12,7) member id: the boss puts the member out -> 3079 (the client takes its chosen row off the
	 * members), or the sender leaves (its own id; the boss disbands instead) -> a notice; whoever left
	 * sees no action power.
	 */
	private void expel(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		World.Guild g = ownGuild(c, f);
		if (g == null || r == null || r.guild != g)
			return;
		if (r == c.role && "boss".equals(r.post)) {
			c.send(LoginPart.refusal(f, "Bang chủ không thể rời bang, hãy giải tán bang."));
			return;
		}
		if (r != c.role && !isBoss(c, f))
			return;
		quit(r);
		if (r == c.role)
			c.send(CharacterPart.notice("Bạn đã rời bang " + g.name + "."));
		else
			c.send(f.reply(12, 7));
	}

	/** (12,2): the boss disbands the guild; its members leave it (a notice). */
	private void disband(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = ownGuild(c, f);
		if (g == null || !isBoss(c, f))
			return;
		Vector m = (Vector) g.members.clone();
		for (int i = 0; i < m.size(); i++)
			quit((World.Role) m.elementAt(i));
		synchronized (world) {
			world.guilds.removeElement(g);
		}
		c.send(CharacterPart.notice("Bang " + g.name + " đã giải tán."));
	}

	/** (12,4) role id: the role is invited into the sender's guild (it keeps "guild NAME"; a notice). */
	private void inviteToGuild(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		World.Guild g = ownGuild(c, f);
		if (g == null || r == null)
			return;
		synchronized (world) {
			r.received.addElement("guild " + c.role.name);
		}
		c.send(CharacterPart.notice("Đã mời " + r.name + " vào bang " + g.name + "."));
	}

	/** (12,15) offset (below 0: the first page) -> 3087 total, page size, n applications (id, role id, name, grade, time). */
	private void applications(GameServer.Client c, Frame f) throws IOException {
		int offset = Math.max(0, f.readShort());
		World.Guild g = ownGuild(c, f);
		if (g == null)
			return;
		synchronized (world) {
			Vector a = g.applications;
			int n = Math.max(0, Math.min(PAGE, a.size() - offset));
			Frame reply = f.reply(12, 15).writeShort(a.size()).writeShort(PAGE).writeShort(n);
			for (int i = offset; i < offset + n; i++) {
				Object[] e = (Object[]) a.elementAt(i);
				World.Role r = (World.Role) e[1];
				reply.writeInt(((Integer) e[0]).intValue()).writeInt(r.id).writeString(r.name).writeShort(r.grade).writeString((String) e[2]);
			}
			c.send(reply);
		}
	}

	/** (12,14) application id, 1 approve or 0 reject: the boss answers it -> 3086; approved, the role joins. */
	private void answerApplication(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		boolean yes = f.readByte() == 1;
		World.Guild g = ownGuild(c, f);
		if (g == null || !isBoss(c, f))
			return;
		World.Role r = null;
		synchronized (world) {
			for (int i = 0; i < g.applications.size(); i++) {
				Object[] e = (Object[]) g.applications.elementAt(i);
				if (((Integer) e[0]).intValue() == id) {
					g.applications.removeElementAt(i);
					r = (World.Role) e[1];
					break;
				}
			}
			if (r != null && yes && r.guild == null)
				enter(r, g, "bz");
			else
				yes = false;
		}
		if (yes)
			push(r, power(g.power));
		c.send(f.reply(12, 14));
	}

	/** (12,16): the boss clears the applications -> 3088. */
	private void clearApplications(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = ownGuild(c, f);
		if (g == null || !isBoss(c, f))
			return;
		synchronized (world) {
			g.applications.removeAllElements();
		}
		c.send(f.reply(12, 16));
	}

	// ---- delegated tasks, construction, bidding

	/** The tasks of one kind delegated: the sum of the counts. */
	private static int count(Vector kind) {
		int n = 0;
		for (int i = 0; i < kind.size(); i++)
			n += ((Integer) ((Object[]) kind.elementAt(i))[1]).intValue();
		return n;
	}

	private static void removeDelegated(Vector kind, World.Role r) {
		for (int i = kind.size() - 1; i >= 0; i--)
			if (((Object[]) kind.elementAt(i))[0] == r)
				kind.removeElementAt(i);
	}

	/** (12,18) -> 3090 the delegated trade runs, then the escorts: byte n, n rows (id, name, post, hall, count, grade). */
	private void delegated(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = ownGuild(c, f);
		if (g == null)
			return;
		Frame reply = f.reply(12, 18);
		synchronized (world) {
			Vector[] kinds = { g.ps, g.hs };
			for (int k = 0; k < kinds.length; k++) {
				reply.writeByte(kinds[k].size());
				for (int i = 0; i < kinds[k].size(); i++) {
					Object[] e = (Object[]) kinds[k].elementAt(i);
					World.Role r = (World.Role) e[0];
					reply.writeInt(r.id).writeString(r.name).writeString(r.post).writeString(r.hall).writeShort(((Integer) e[1]).intValue())
							.writeShort(r.grade);
				}
			}
		}
		c.send(reply);
	}

	/** (12,19) member id, kind ("ps", "hs"): the boss delegates a task of that kind -> 3091; at most six a kind. */
	private void delegate(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		String kind = f.readString();
		World.Guild g = ownGuild(c, f);
		if (g == null || r == null || r.guild != g || !isBoss(c, f))
			return;
		synchronized (world) {
			Vector v = "ps".equals(kind) ? g.ps : g.hs;
			if (count(v) >= DELEGATED) {
				c.send(LoginPart.refusal(f, "Đã uỷ thác đủ " + DELEGATED + " nhiệm vụ loại này."));
				return;
			}
			Object[] e = null;
			for (int i = 0; i < v.size(); i++)
				if (((Object[]) v.elementAt(i))[0] == r)
					e = (Object[]) v.elementAt(i);
			if (e == null)
				v.addElement(new Object[] { r, new Integer(1) });
			else
				e[1] = new Integer(((Integer) e[1]).intValue() + 1);
		}
		c.send(f.reply(12, 19));
	}

	/** (12,20) member id, kind: the member's delegated tasks of that kind are taken back -> 3092. */
	private void cancelDelegated(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		String kind = f.readString();
		World.Guild g = ownGuild(c, f);
		if (g == null || r == null || !isBoss(c, f))
			return;
		synchronized (world) {
			removeDelegated("ps".equals(kind) ? g.ps : g.hs, r);
		}
		c.send(f.reply(12, 20));
	}

	/**
	 * (12,30) -> 3102 byte n buildings (tag, silver, materials, grade), the building under way ("" none),
	 * its progress, the guild's silver and materials.
	 */
	private void construction(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = ownGuild(c, f);
		if (g == null)
			return;
		Frame reply = f.reply(12, 30).writeByte(BUILDINGS.length);
		synchronized (world) {
			for (int i = 0; i < BUILDINGS.length; i++) {
				Integer grade = (Integer) g.buildings.get(BUILDINGS[i][0]);
				reply.writeString((String) BUILDINGS[i][0]).writeInt(((Integer) BUILDINGS[i][1]).intValue())
						.writeInt(((Integer) BUILDINGS[i][2]).intValue()).writeShort(grade == null ? 0 : grade.intValue());
			}
			reply.writeString(g.building).writeString(g.progress).writeInt(g.funds).writeInt(g.materials);
		}
		c.send(reply);
	}

	/**
	 * (12,29) tag, flag (1: the building under way): the boss starts building it (its grade goes up,
	 * its cost is paid) -> 3101; a refusal while another is under way or without the silver or materials.
	 */
	private void build(GameServer.Client c, Frame f) throws IOException {
		String tag = f.readString();
		f.readByte();
		World.Guild g = ownGuild(c, f);
		if (g == null || !isBoss(c, f))
			return;
		synchronized (world) {
			Object[] b = null;
			for (int i = 0; i < BUILDINGS.length; i++)
				if (BUILDINGS[i][0].equals(tag))
					b = BUILDINGS[i];
			String refused = b == null ? "Hãy chọn công trình." : !"".equals(g.building) ? "Đang xây dựng công trình khác."
					: g.funds < ((Integer) b[1]).intValue() || g.materials < ((Integer) b[2]).intValue() ? "Quỹ bang không đủ." : null;
			if (refused != null) {
				c.send(LoginPart.refusal(f, refused));
				return;
			}
			g.funds -= ((Integer) b[1]).intValue();
			g.materials -= ((Integer) b[2]).intValue();
			Integer grade = (Integer) g.buildings.get(tag);
			g.buildings.put(tag, new Integer(grade == null ? 1 : grade.intValue() + 1));
			g.building = tag;
			g.progress = "Đang xây dựng";
		}
		c.send(f.reply(12, 29));
	}

	/** (12,33) -> 3105 the guild's silver (the bid goes up to it). */
	private void bidForm(GameServer.Client c, Frame f) throws IOException {
		World.Guild g = ownGuild(c, f);
		if (g != null && isBoss(c, f))
			c.send(f.reply(12, 33).writeInt(g.funds));
	}

	/** (12,34) amount: the guild's bid -> 3106 and a notice; a refusal above the guild's silver. */
	private void bid(GameServer.Client c, Frame f) throws IOException {
		int amount = f.readInt();
		World.Guild g = ownGuild(c, f);
		if (g == null || !isBoss(c, f))
			return;
		if (amount > g.funds) {
			c.send(LoginPart.refusal(f, "Quỹ bang không đủ."));
			return;
		}
		g.bid = amount;
		c.send(f.reply(12, 34));
		c.send(CharacterPart.notice("Bang " + g.name + " đã báo danh đấu thầu với " + amount + " bạc."));
	}
}
