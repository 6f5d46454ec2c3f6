/*
 * Stand-in game server: the mail part (main 11: the mail list, reading a mail, sending, deleting,
 * returning it and taking what it brings), answered from the World in the field order the client
 * reads.
 */
package server;

import java.io.IOException;
import java.util.Vector;

/**
 * Each role's mailbox is in World.Role (mails). What a mail brings leaves the sender's bag 0 and
 * pets when it is sent and reaches the taker's when it is taken; the client hears of it through
 * the bag (1790, 1791) and pet (3326, 3327) pushes.
 */
public final class MailPart {

	/** Mails a page of the list holds. */
	static final int PAGE = 3;

	private final World world;

	MailPart(World world) {
		this.world = world;
	}

	void handle(GameServer.Client c, Frame f) throws IOException {
		switch (f.command()) {
		case 2817:
			send(c, f);
			break;
		case 2818:
			c.send(page(f.reply(11, 2), c.role, f.readShort()));
			break;
		case 2819:
			read(c, f);
			break;
		case 2820:
			delete(c, f);
			break;
		case 2821:
			synchronized (world) {
				c.role.mails.removeAllElements();
			}
			c.send(f.reply(11, 5));
			break;
		case 2822:
			bounce(c, f);
			break;
		case 2823:
			take(c, f);
			break;
		default:
			System.err.println("server: no answer to " + f.command());
		}
	}

	/**
	 * (11,1) recipient, text, silver, 0, silver charged, 0, n attachments (bag, index, cate, id,
	 * count; a pet: -1, -1, "pet", id, 1) -> they leave the sender (1790 for the items, 3326 for a
	 * pet), the mail reaches the recipient's box (GM's: World.toGm), 2817. An unknown recipient: a
	 * refusal.
	 */
	private void send(GameServer.Client c, Frame f) throws IOException {
		String to = f.readString(), text = f.readString();
		int silver = f.readInt();
		f.readInt();
		int cod = f.readInt();
		f.readInt();
		World.Role r = world.role(to);
		if (r == null && !"GM".equals(to)) {
			c.send(LoginPart.refusal(f, "Không có người chơi tên " + to + "."));
			return;
		}
		Vector attachments = new Vector(), items = new Vector();
		for (int n = f.readShort(); n > 0; n--) {
			f.readByte();
			int index = f.readShort();
			String cate = f.readString();
			int id = f.readInt(), count = f.readShort();
			Object a = "pet".equals(cate) ? takePet(c.role, id) : takeItems(c.role, index, id, count);
			if (a != null)
				attachments.addElement(a);
			if (a instanceof World.Slot)
				items.addElement(a);
			else if (a != null)
				c.send(Frame.push(13, -2).writeInt(id));
		}
		if (!items.isEmpty()) {
			Frame removed = Frame.push(7, -2).writeShort(items.size());
			for (int i = 0; i < items.size(); i++) {
				World.Slot s = (World.Slot) items.elementAt(i);
				removed.writeByte(0).writeShort(s.index).writeString("prop").writeInt(s.item.id).writeShort(s.num);
			}
			c.send(removed);
		}
		synchronized (world) {
			c.role.silver -= silver;
		}
		World.Mail m = world.mail(c.role.name, text, silver, cod, attachments);
		if (r == null) {
			synchronized (world) {
				world.toGm.addElement(m);
			}
		} else {
			arrive(r, m);
		}
		c.send(f.reply(11, 1));
	}

	/**
	 * A mail from a role the server holds (the test's own call for a second player): count of the
	 * item of its first bag slot and, if pet, its first pet go with it.
	 */
	public World.Mail post(World.Role from, World.Role to, String text, int silver, int count, boolean pet) throws IOException {
		Vector attachments = new Vector();
		synchronized (world) {
			if (count > 0) {
				World.Slot s = (World.Slot) from.bag.elementAt(0);
				attachments.addElement(takeItems(from, s.index, s.item.id, count));
			}
			if (pet)
				attachments.addElement(takePet(from, ((World.Pet) from.pets.elementAt(0)).id));
			from.silver -= silver;
		}
		World.Mail m = world.mail(from.name, text, silver, 0, attachments);
		arrive(to, m);
		return m;
	}

	/** The mail goes to the top of the box; an online recipient's mail indicator lights (2815). */
	private void arrive(World.Role to, World.Mail m) throws IOException {
		synchronized (world) {
			to.mails.insertElementAt(m, 0);
		}
		if (to.client != null)
			to.client.send(Frame.push(11, -1).writeByte(1));
	}

	/** At entering: the mail indicator (2815) is lit while the role has unread mail, else out. */
	static void sendIndicator(GameServer.Client c, World.Role r) throws IOException {
		c.send(Frame.push(11, -1).writeByte(unread(r) ? 1 : 0));
	}

	private static boolean unread(World.Role r) {
		for (int i = 0; i < r.mails.size(); i++)
			if (!((World.Mail) r.mails.elementAt(i)).read)
				return true;
		return false;
	}

	/** count of the item at index of the role's bag 0 leave it (the slot empties at 0): that many as a Slot of that index, or null. */
	private World.Slot takeItems(World.Role r, int index, int id, int count) {
		synchronized (world) {
			for (int i = 0; i < r.bag.size(); i++) {
				World.Slot s = (World.Slot) r.bag.elementAt(i);
				if (s.index == index && s.item.id == id && count > 0) {
					count = Math.min(count, s.num);
					s.num -= count;
					if (s.num == 0)
						r.bag.removeElementAt(i);
					return new World.Slot(index, s.item, count);
				}
			}
			return null;
		}
	}

	/** The role's pet of that id leaves it: the pet, or null. */
	private World.Pet takePet(World.Role r, int id) {
		synchronized (world) {
			for (int i = 0; i < r.pets.size(); i++) {
				World.Pet p = (World.Pet) r.pets.elementAt(i);
				if (p.id == id) {
					r.pets.removeElementAt(i);
					return p;
				}
			}
			return null;
		}
	}

	/** 2818: total, page size, the page's mails from the row offset (id, 1 = read, sender, time); past the end, the last page. */
	private Frame page(Frame f, World.Role r, int offset) throws IOException {
		synchronized (world) {
			if (offset >= r.mails.size())
				offset = Math.max(0, (r.mails.size() - 1) / PAGE * PAGE);
			int end = Math.min(r.mails.size(), offset + PAGE);
			f.writeShort(r.mails.size()).writeShort(PAGE).writeShort(end - offset);
			for (int i = offset; i < end; i++) {
				World.Mail m = (World.Mail) r.mails.elementAt(i);
				f.writeInt(m.id).writeByte(m.read ? 1 : 0).writeString(m.from).writeString(m.time);
			}
		}
		return f;
	}

	/** The role's mail of the request's id, or null after a refusal (it is gone). */
	private World.Mail find(GameServer.Client c, Frame f) throws IOException {
		int id = f.readInt();
		synchronized (world) {
			for (int i = 0; i < c.role.mails.size(); i++) {
				World.Mail m = (World.Mail) c.role.mails.elementAt(i);
				if (m.id == id)
					return m;
			}
		}
		c.send(LoginPart.refusal(f, "Thư này không còn nữa."));
		return null;
	}

	/**
	 * (11,3) mail id -> 2819 the mail (mail.cxml: id, title (none: the client writes none),
	 * sender, time, text, silver, silver charged, its attachments as slots): it is read; with no
	 * unread mail left the indicator goes out (2815).
	 */
	private void read(GameServer.Client c, Frame f) throws IOException {
		World.Mail m = find(c, f);
		if (m == null)
			return;
		Frame reply = f.reply(11, 3);
		synchronized (world) {
			m.read = true;
			reply.writeInt(m.id).writeString("").writeString(m.from).writeString(m.time).writeString(m.text).writeInt(m.silver)
					.writeInt(m.cod).writeShort(m.attachments.size());
			for (int i = 0; i < m.attachments.size(); i++)
				slot(reply, i, m.attachments.elementAt(i));
		}
		c.send(reply);
		if (!unread(c.role))
			c.send(Frame.push(11, -1).writeByte(0));
	}

	/** A slot (itmz.cxml) at index holding the attachment: its items (prop.cxml) or a pet (pet.cxml). */
	static Frame slot(Frame f, int index, Object a) throws IOException {
		if (a instanceof World.Pet)
			((World.Pet) a).write(f.writeShort(index).writeString("pet").writeShort(1).writeByte(1));
		else
			((World.Slot) a).item.writeProp(f.writeShort(index).writeString("prop").writeShort(((World.Slot) a).num).writeByte(1));
		return f.writeString("");
	}

	/** (11,4) mail id -> 2820: the mail is gone. */
	private void delete(GameServer.Client c, Frame f) throws IOException {
		World.Mail m = find(c, f);
		if (m == null)
			return;
		synchronized (world) {
			c.role.mails.removeElement(m);
		}
		c.send(f.reply(11, 4));
	}

	/** (11,6) mail id -> 2822: the mail goes back to its sender with what it brings; a sender no longer there: a refusal. */
	private void bounce(GameServer.Client c, Frame f) throws IOException {
		World.Mail m = find(c, f);
		if (m == null)
			return;
		World.Role sender = world.role(m.from);
		if (sender == null) {
			c.send(LoginPart.refusal(f, "Không trả lại được thư này."));
			return;
		}
		synchronized (world) {
			c.role.mails.removeElement(m);
		}
		arrive(sender, world.mail(c.role.name, m.text, m.silver, m.cod, m.attachments));
		c.send(f.reply(11, 6));
	}

	/**
	 * (11,7) mail id -> what it brings reaches the role: the items its bag 0 (1791, each joining a
	 * slot of the same item or the first free one), a pet (3327), the silver (less the silver
	 * charged, which goes to the sender); 2823.
	 */
	private void take(GameServer.Client c, Frame f) throws IOException {
		World.Mail m = find(c, f);
		if (m == null)
			return;
		Vector items = new Vector(), pets = new Vector();
		synchronized (world) {
			for (int i = 0; i < m.attachments.size(); i++) {
				Object a = m.attachments.elementAt(i);
				if (a instanceof World.Pet) {
					c.role.pets.addElement(a);
					pets.addElement(a);
				} else {
					items.addElement(store(c.role, ((World.Slot) a).item, ((World.Slot) a).num));
				}
			}
			c.role.silver += m.silver - m.cod;
			World.Role sender = world.role(m.from);
			if (sender != null)
				sender.silver += m.cod;
			m.attachments.removeAllElements();
			m.silver = 0;
			m.cod = 0;
		}
		if (!items.isEmpty()) {
			Frame added = Frame.push(7, -1).writeShort(items.size());
			for (int i = 0; i < items.size(); i++) {
				World.Slot s = (World.Slot) items.elementAt(i);
				slot(added.writeByte(1).writeByte(0), s.index, s);
			}
			c.send(added);
		}
		for (int i = 0; i < pets.size(); i++)
			c.send(((World.Pet) pets.elementAt(i)).write(Frame.push(13, -1)));
		c.send(f.reply(11, 7));
	}

	/** num of the item join the role's bag 0 (the slot of that item, else the first free index): what was added, as a Slot of that index. */
	static World.Slot store(World.Role r, World.Item item, int num) {
		int free = 0;
		for (int i = 0; i < r.bag.size(); i++) {
			World.Slot s = (World.Slot) r.bag.elementAt(i);
			if (s.item == item) {
				s.num += num;
				return new World.Slot(s.index, item, num);
			}
			if (s.index == free)
				free++;
		}
		World.Slot s = new World.Slot(free, item, num);
		int at = 0;
		while (at < r.bag.size() && ((World.Slot) r.bag.elementAt(at)).index < free)
			at++;
		r.bag.insertElementAt(s, at);
		return new World.Slot(free, item, num);
	}
}
