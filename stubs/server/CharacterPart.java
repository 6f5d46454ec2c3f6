/*
 * Stand-in game server: the character part (main 2 beyond the roles: stats, profiles, travel,
 * titles, effects, settings; and the requests of the character windows on other mains), answered
 * from the World in the field order the client reads.
 */
package server;

import java.io.IOException;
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

		// ---- profiles, another player's equipment
		case 523:
		case 540:
		case 541:
		case 542:
		case 1027:
		case 4097:
		case 4146:
			return true;

		// ---- travel, titles, effects

		default:
			return false;
		}
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		// ---- stats, settings, online time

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
		case 4097:
			addFriend(c, f);
			break;
		case 4146:
			gift(c, f);
			break;

		// ---- travel, titles, effects

		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	// ---- stats, settings, online time

	// ---- profiles, another player's equipment

	/** The role of the request's first field, or null after a refusal (no such role). */
	private World.Role target(GameServer.Client c, Frame f) throws IOException {
		World.Role r = world.role(f.readInt());
		if (r == null)
			c.send(LoginPart.refusal(f, "Không tìm thấy người chơi này."));
		return r;
	}

	/** A message box for the player (alert 251: title, text, no buttons). */
	private static Frame notice(String text) throws IOException {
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

	/** (16,1) role id: the role becomes a friend (a notice), or a refusal when it already is one. */
	private void addFriend(GameServer.Client c, Frame f) throws IOException {
		World.Role r = target(c, f);
		if (r == null)
			return;
		Integer id = new Integer(r.id);
		synchronized (world) {
			if (c.role.friends.contains(id)) {
				c.send(LoginPart.refusal(f, r.name + " đã là bạn của bạn."));
				return;
			}
			c.role.friends.addElement(id);
		}
		c.send(notice("Đã kết bạn với " + r.name + "."));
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
			for (Enumeration e = r.worn.elements(); e.hasMoreElements();) {
				World.Item it = (World.Item) e.nextElement();
				reply.writeString(it.type).writeInt(it.id).writeString(it.icon).writeString(it.name).writeString(it.color);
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
		Frame reply = f.reply(4, 3).writeInt(it.id).writeString(it.name).writeString(it.icon).writeString(it.type)
				.writeShort(it.grade).writeString(it.color).writeString("").writeString("");
		// lock, bind, god, cntra, cnuse, cnubt, petr; durability; price
		for (int i = 0; i < 7; i++)
			reply.writeByte(0);
		reply.writeShort(100).writeShort(100).writeInt(0);
		// lsxn, lsx (none), hsxm, hsxc, hsx, xhsx (none), suid, clesp, desc
		reply.writeByte(0).writeShort(0).writeByte(0).writeByte(0).writeShort(0).writeShort(0).writeInt(0).writeString("")
				.writeString("");
		c.send(reply);
	}

	// ---- travel, titles, effects
}
