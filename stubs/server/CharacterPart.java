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

		// ---- travel, titles, effects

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

		// ---- travel, titles, effects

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
	private static Frame stats(World.Role r) throws IOException {
		Frame f = Frame.push(2, -7).writeShort(r.grade).writeShort(r.qiane).writeLong(r.exp).writeLong(r.mxexp).writeInt(r.hp)
				.writeInt(r.maxhp).writeInt(r.mp).writeInt(r.maxmp);
		for (int k = 0; k < STATS.length; k++)
			f.writeShort(r.stats[k]);
		for (int i = 0; i < 10; i++)
			f.writeInt(10);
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

	// ---- travel, titles, effects
}
