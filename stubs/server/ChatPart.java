/*
 * Stand-in game server: the chat part (main 15: lines on the channels and private lines), answered
 * from the World in the field order the client reads. The chat log's team invitation and request
 * and its friend by name (main 16) are SocialPart's.
 */
package server;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Relays chat: a line on a channel goes to the roles on that channel (3839), a private line to its
 * target (3839) and back to its sender (3841). A role the server holds (no connection) keeps what
 * reaches it in World.Role.received.
 */
public final class ChatPart {

	/** The channels a role may turn off (its saved setting "chat" names those on, joined by "|"). */
	private static final String[] TOGGLED = { "world", "map", "factn", "group", "prvte", "systm" };

	private final World world;

	ChatPart(World world) {
		this.world = world;
	}

	/** Whether the part answers the request (its command number). */
	boolean answers(int command) {
		switch (command) {
		case 3841:
			return true;
		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		case 3841:
			line(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	/**
	 * (15,1) channel, target, text: a private line goes to the target, and the sender gets 3841 (the
	 * target's id, its name, ""), or a refusal when the target is not online; any other line goes to
	 * the roles on the channel.
	 */
	private void line(GameServer.Client c, Frame f) throws IOException {
		String channel = f.readString();
		String target = f.readString();
		String text = f.readString();
		if (!"prvte".equals(channel)) {
			say(c.role, channel, target, text);
			return;
		}
		World.Role t = world.role(target);
		if (t == null || !t.online) {
			c.send(LoginPart.refusal(f, target + " không trực tuyến."));
			return;
		}
		say(c.role, channel, target, text);
		c.send(f.reply(15, 1).writeInt(t.id).writeString(t.name).writeString(""));
	}

	/**
	 * A line of the role on the channel (a test's second player speaks so too): 3839 (channel, the
	 * speaker's id and name, the text, "", "") to each role on it that has not turned it off. On
	 * "prvte": the target (by name); "map": the roles on the speaker's map; "group": its team's online
	 * members (the speaker alone without a team); "factn": its guild's (alone without one); any other
	 * (world, top, cast, systm): every online role.
	 */
	public void say(World.Role from, String channel, String target, String text) {
		Vector to;
		if ("prvte".equals(channel)) {
			to = new Vector();
			World.Role t = world.role(target);
			if (t != null && t.online)
				to.addElement(t);
		} else if ("factn".equals(channel) || "group".equals(channel)) {
			to = new Vector();
			synchronized (world) {
				Vector all = "group".equals(channel) ? (from.team == null ? null : from.team.members)
						: (from.guild == null ? null : from.guild.members);
				for (int i = 0; all != null && i < all.size(); i++)
					if (((World.Role) all.elementAt(i)).online)
						to.addElement(all.elementAt(i));
			}
			if (to.isEmpty())
				to.addElement(from);
		} else {
			to = world.online();
		}
		for (int i = 0; i < to.size(); i++) {
			World.Role r = (World.Role) to.elementAt(i);
			if (("map".equals(channel) && r.map != from.map) || !listens(r, channel))
				continue;
			try {
				deliver(r, Frame.push(15, -1).writeString(channel).writeInt(from.id).writeString(from.name).writeString(text)
						.writeString("").writeString(""), channel + " " + from.name + ": " + text);
			} catch (IOException e) {
				System.err.println("server: chat to " + r.name + ": " + e);
			}
		}
	}

	/** Whether the role has the channel on: its saved "chat" setting (2,25) names it, or it has none, or the channel is not one it may turn off. */
	private static boolean listens(World.Role r, String channel) {
		String on = (String) r.settings.get("chat");
		return on == null || !Arrays.asList(TOGGLED).contains(channel) || Arrays.asList(on.split("\\|")).contains(channel);
	}

	/** The role keeps what reached it; one in play is sent the frame. */
	private static void deliver(World.Role r, Frame f, String note) throws IOException {
		r.received.addElement(note);
		GameServer.Client c = r.client;
		if (c != null)
			c.send(f);
	}
}
