/*
 * Stand-in game server: the tasks part (main 8: taking, sharing, abandoning and handing in a task,
 * the tasks a role may take, a task's script and the replies of scripts; the pushes of a task, its
 * progress, its state and of notices) and the guide's auto-battle defaults (2,23), answered from
 * the World in the field order the client reads.
 */
package server;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** A role's tasks stay with it in World.Role.tasks: {state, count done} by task id. */
final class TaskPart {

	private final World world;

	TaskPart(World world) {
		this.world = world;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		// ---- tasks
		case 2049:
		case 2050:
		case 2051:
		case 2053:
		case 2054:
		case 2056:
		case 2057:
			return true;

		// ---- the guide
		case 535:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		// ---- tasks
		case 2049:
			take(c, f);
			break;
		case 2050:
			share(c, f);
			break;
		case 2051:
			abandon(c, f);
			break;
		case 2053:
			f.readInt();
			c.send(available(f.reply(8, 5), c.role));
			break;
		case 2054:
			handIn(c, f);
			break;
		case 2056:
			view(c, f);
			break;
		case 2057:
			reply(c, f);
			break;

		// ---- the guide
		case 535:
			autoBattle(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	// ---- tasks

	/** The role's state of the task: "new" (not taken), "doing" or "fin". */
	static String state(World.Role r, World.Task t) {
		Object[] taken = (Object[]) r.tasks.get(new Integer(t.id));
		return taken == null ? "new" : (String) taken[0];
	}

	/**
	 * A task's record in the fields of task.cxml: id, name, grade, type, state, beac; the objective
	 * (dsts: type, id (the task's), name, count done, count); where it is done (tkpt: the helper's
	 * tile); where it is handed in (fpos: the giver); where to go next (jpos: the helper while it is
	 * being done, else the giver); the rewards (awds; awdc: none); the description.
	 */
	static Frame record(Frame f, World.Task t, String state, int done) throws IOException {
		f.writeInt(t.id).writeString(t.name).writeShort(t.grade).writeString("main").writeString(state).writeByte(0);
		f.writeShort(1).writeString("item").writeInt(t.id).writeString(t.item).writeShort(done).writeShort(t.count);
		f.writeShort(1).writeString(t.item).writeInt(t.helperMap.id).writeShort(t.helper.col).writeShort(t.helper.row + 1);
		place(f.writeShort(1), t.giverMap, t.giver);
		if ("doing".equals(state))
			place(f.writeShort(1), t.helperMap, t.helper);
		else
			place(f.writeShort(1), t.giverMap, t.giver);
		f.writeShort(t.rewards.length);
		for (int i = 0; i < t.rewards.length; i++)
			f.writeString(t.rewards[i][0]).writeShort(Integer.parseInt(t.rewards[i][1]));
		return f.writeShort(0).writeString(t.desc);
	}

	/** A place (tpos): map id and name, the NPC's id and name, the tile below the NPC. */
	private static void place(Frame f, World.GameMap m, World.Npc n) throws IOException {
		f.writeInt(m.id).writeString(m.name).writeInt(n.id).writeString(n.name).writeShort(n.col).writeShort(n.row + 1);
	}

	/** The role's tasks in the character load (508): short n, n records. */
	static Frame tasks(Frame f, World world, World.Role r) throws IOException {
		synchronized (r.tasks) {
			f.writeShort(r.tasks.size());
			for (Enumeration e = r.tasks.keys(); e.hasMoreElements();) {
				World.Task t = world.task(((Integer) e.nextElement()).intValue());
				Object[] taken = (Object[]) r.tasks.get(new Integer(t.id));
				record(f, t, (String) taken[0], ((Integer) taken[1]).intValue());
			}
		}
		return f;
	}

	/** The task, read from the request, is the role's now, not done yet. */
	private static void give(World.Role r, World.Task t) {
		r.tasks.put(new Integer(t.id), new Object[] { "doing", new Integer(0) });
	}

	/** 2043: the message, whom to see (name, map, tile), two fields unused, 1 = its button walks there. */
	private static Frame notice(World.Task t) throws IOException {
		return Frame.push(8, -5).writeString("Hãy đến " + t.helperMap.name + " gặp " + t.helper.name + " để xin " + t.item + ".")
				.writeString(t.helper.name).writeInt(t.helperMap.id).writeShort(t.helper.col).writeShort(t.helper.row + 1).writeInt(0)
				.writeString("").writeByte(1);
	}

	/** (8,1) task id: the role takes the task (2049, the task 2045, a notice whom to see 2043); a refusal when it has it. */
	private void take(GameServer.Client c, Frame f) throws IOException {
		World.Task t = world.task(f.readInt());
		if (!"new".equals(state(c.role, t))) {
			c.send(LoginPart.refusal(f, "Ngươi đã nhận nhiệm vụ này rồi."));
			return;
		}
		give(c.role, t);
		c.send(f.reply(8, 1));
		c.send(record(Frame.push(8, -3), t, "doing", 0));
		c.send(notice(t));
	}

	/**
	 * (8,2) task id: each role on the map that lacks the task takes it (pushed to it when it plays;
	 * the roles on the map stand in for the team); 2050 and a notice naming them, or a refusal when
	 * there is none.
	 */
	private void share(GameServer.Client c, Frame f) throws IOException {
		World.Task t = world.task(f.readInt());
		Vector others = world.others(c.role);
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < others.size(); i++) {
			World.Role o = (World.Role) others.elementAt(i);
			if (!"new".equals(state(o, t)))
				continue;
			give(o, t);
			names.append(names.length() > 0 ? ", " : "").append(o.name);
			if (o.client != null)
				o.client.send(record(Frame.push(8, -3), t, "doing", 0));
		}
		if (names.length() == 0) {
			c.send(LoginPart.refusal(f, "Không có ai ở gần để chia sẻ nhiệm vụ."));
			return;
		}
		c.send(f.reply(8, 2));
		c.send(CharacterPart.notice("Đã chia sẻ nhiệm vụ " + t.name + " với " + names + "."));
	}

	/** (8,3) task id: the role drops the task (2051, then its state "none" 2047). */
	private void abandon(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		c.role.tasks.remove(new Integer(id));
		c.send(f.reply(8, 3));
		c.send(Frame.push(8, -1).writeInt(id).writeString("none"));
	}

	/** 2053: byte n, the n tasks the role has not taken (state "new"). */
	private Frame available(Frame f, World.Role r) throws IOException {
		Vector all = world.tasks();
		Vector open = new Vector();
		for (int i = 0; i < all.size(); i++)
			if ("new".equals(state(r, (World.Task) all.elementAt(i))))
				open.addElement(all.elementAt(i));
		f.writeByte(open.size());
		for (int i = 0; i < open.size(); i++)
			record(f, (World.Task) open.elementAt(i), "new", 0);
		return f;
	}

	/**
	 * (8,6) task id: a finished task is handed in (2054, state "over" 2047; its silver and exp go to
	 * the role: 503, 505; a notice of the rewards); else a refusal.
	 */
	private void handIn(GameServer.Client c, Frame f) throws IOException {
		World.Task t = world.task(f.readInt());
		if (!"fin".equals(state(c.role, t))) {
			c.send(LoginPart.refusal(f, "Nhiệm vụ " + t.name + " chưa hoàn thành."));
			return;
		}
		c.role.tasks.remove(new Integer(t.id));
		c.send(f.reply(8, 6));
		c.send(Frame.push(8, -1).writeInt(t.id).writeString("over"));
		StringBuffer got = new StringBuffer("Nhận được: ");
		for (int i = 0; i < t.rewards.length; i++) {
			got.append(i > 0 ? ", " : "").append(t.rewards[i][0]).append(" x").append(t.rewards[i][1]);
			if ("Bạc".equals(t.rewards[i][0]))
				c.role.silver += Integer.parseInt(t.rewards[i][1]);
			else if ("Kinh nghiệm".equals(t.rewards[i][0]))
				c.role.exp += Integer.parseInt(t.rewards[i][1]);
		}
		c.send(Frame.push(2, -9).writeInt(c.role.silver));
		c.send(CharacterPart.stats(c.role));
		c.send(CharacterPart.notice(got.toString()));
	}

	/** (8,8) task id, state -> 2056 the script the giver runs for the role's state of the task. */
	private void view(GameServer.Client c, Frame f) throws IOException {
		World.Task t = world.task(f.readInt());
		f.readString();
		c.send(f.reply(8, 8).writeString(script(t, state(c.role, t))));
	}

	/** The giver's script (the client's Script format): offered, take it; being done, the way again; finished, hand it in. */
	private static String script(World.Task t, String state) {
		String say = "say(\"" + t.giver.name + "\", \"";
		if ("new".equals(state))
			return say + t.desc + " Ngươi giúp chứ?\", \"npc\", \"yes=Nhận việc|no=Để sau\")\nyes: gettask";
		if ("doing".equals(state))
			return say + t.item + " đâu rồi? " + t.helper.name + " ở " + t.helperMap.name + ".\", \"npc\", \"way=Chỉ đường|bye=Tạm biệt\")\n"
					+ "way: replytask(\"way\")";
		return say + "Tốt lắm! Đây là phần thưởng của ngươi.\", \"npc\", \"pay=Trả nhiệm vụ\")\npay: paytask";
	}

	/**
	 * (8,9) task id, reply: "way" (the giver's script) brings the notice whom to see again; "give"
	 * (the helper's talk) does the objective of a task being done: the count (2046), then the state
	 * "fin" (2047); to a role without it, a refusal.
	 */
	private void reply(GameServer.Client c, Frame f) throws IOException {
		World.Task t = world.task(f.readInt());
		String reply = f.readString();
		if ("way".equals(reply)) {
			c.send(notice(t));
			return;
		}
		if (!"doing".equals(state(c.role, t))) {
			c.send(LoginPart.refusal(f, t.helper.name + ": Ta không có gì cho ngươi."));
			return;
		}
		c.role.tasks.put(new Integer(t.id), new Object[] { "fin", new Integer(t.count) });
		c.send(Frame.push(8, -2).writeInt(t.id).writeString("item").writeInt(t.id).writeInt(t.count));
		c.send(Frame.push(8, -1).writeInt(t.id).writeString("fin"));
	}

	// ---- the guide

	/** (2,23) seven bytes: the auto-battle settings are kept; 535 the role's state (0, 0, 1 = no spot may be saved here). */
	private void autoBattle(GameServer.Client c, Frame f) throws IOException {
		for (int i = 0; i < c.role.autoBattle.length; i++)
			c.role.autoBattle[i] = f.readByte();
		c.send(f.reply(2, 23).writeByte(0).writeByte(0).writeByte(world.map(c.role.map).noFly ? 1 : 0));
	}
}
