package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.ea.engine.core.ScreenHandler;
import com.ea.product.MainMIDlet;

/**
 * A running battle: the layer drawn over the map while two sides of up to nine units fight, and
 * the commands the player gives each turn. Battle.instance is the running battle or null.
 * <p>
 * Slots are global: 0-8 side A, 9-17 side B (Entity.position). Each round the role, then its pet
 * (mode 1, while one stands in the battle), gives one command: (9,2) short actor slot, byte action
 * (the command state: 1 attack, 3 defend, 4 catch, 5 protect, 6 item, 7 skill, 8 summon, 9 flee),
 * short target slot, int param (skill id, pet id), byte bag, short index (an item's place). Then
 * the round comes: 2300 short n, n x (short actor, byte action, short target, int hp change,
 * string text); 2301 short n, n x (short slot, int hp, int mp); 2299 asks the next commands; the
 * end is 2302 byte outcome (0 lost, 1 won, 2 fled), int exp, int silver, string text, then 2297.
 */
public class Battle implements ScreenHandler, Listener {
	public static Battle instance;
	/** Cleared on the way back to the main menu. */
	public static boolean active;
	/** Drawn 20 px above a marked unit. */
	public static GameImage markerImage;
	/** Screen origin of the battle area. */
	public static int offsetX;
	public static int offsetY;
	/** Centres of the layout markers "baro" and "bati" (the two formations). */
	public static int baroCenterX;
	public static int baroCenterY;
	public static int batiCenterX;
	public static int batiCenterY;

	/** The target is shown by the marker and chosen with the keys (a command from a list, the guide). */
	private static boolean autoFlag;
	/** Auto battle: each round's commands go out by themselves (attack the first enemy). */
	private static boolean autoBattle;
	/** Pets summoned in this battle (ids). */
	private static final Vector usedPets = new Vector();

	/** How long a round's show lasts before the next commands are asked (ms); the timer that waits for it. */
	private static final int SHOW = 600;
	private static final int NEXT = 1;

	/** States of sendAction. */
	static final int MENU = 0, ATTACK = 1, WATCH = 2, WAIT = 3, CATCH = 4, PROTECT = 5, ITEM = 6, SKILL = 7;
	static final int DEFEND = 3, SUMMON = 8, FLEE = 9;

	private final boolean fresh;
	private final short kind;
	private Entity[] own = new Entity[9];
	private Entity[] other = new Entity[9];
	private boolean ownIsB;
	private String ownName = "";
	private String otherName = "";
	private boolean watching;
	private boolean guided;
	private boolean running;
	private boolean finished;
	private boolean waiting;
	private int state;
	private int mode;
	/** Global slot of the target the cursor is on, -1: none. */
	private int cursor = -1;
	private GameItem selected;
	private short propBag;
	private ItemSlot prop;
	/** The last round's lines, and the hp change each unit showed (slot -> text). */
	private final Vector log = new Vector();
	private final Hashtable changes = new Hashtable();
	private String result;
	/** When the last round came; the next commands wait for its show. */
	private long shownAt;
	private boolean asking;

	/** fresh: the server's reserved byte was 0 (a new battle); kind: the battle kind or turn. */
	public Battle(boolean fresh, short kind) {
		this.fresh = fresh;
		this.kind = kind;
	}

	/** Resets the per-battle static state of a new battle. */
	public static void initNewBattle() {
		autoFlag = false;
		autoBattle = false;
		usedPets.removeAllElements();
		BattleScreenHandler.battleRound = 1;
		if (markerImage == null) {
			markerImage = ImageLoader.instance.load("ba_icon.cpng").getImage();
		}
	}

	/** Whether the skill may be used in skill mode 0 (role's turn). */
	public static boolean roleCanUse(GameItem skill) {
		Entity role = instance == null ? null : instance.ownRole();
		int mp = role != null ? role.getMp() : Player.instance.getInt("mp");
		return usable(skill) && mp >= skill.getInt("mpuse");
	}

	/** Whether the skill may be used in skill mode 1 (pet's turn). */
	public static boolean petCanUse(GameItem skill) {
		Entity pet = instance == null ? null : instance.ownPet();
		return usable(skill) && pet != null && pet.getMp() >= skill.getInt("mpuse");
	}

	/** A learned active skill. */
	private static boolean usable(GameItem skill) {
		return skill != null && !skill.isLoading() && skill.getByte("caus") != 0 && !"bdjn".equals(skill.getString("zylx"));
	}

	public static void setAutoFlag(boolean auto) {
		autoFlag = auto;
	}

	/** Opens the battle item menu "baup". */
	public static void showPropMenu() {
		Menu2 menu = MainMIDlet.openScreen("baup", new Attributes());
		BattleScreenHandler.instance.pageIndex = 0;
		((Page) menu.getChild("pag0")).activate();
	}

	/** Goes on after a sub-screen opened from the battle was closed with "!back". */
	public static void close() {
		if (instance != null) {
			instance.resume();
		}
	}

	public void setWatchMode(boolean watching) {
		this.watching = watching;
	}

	/** Nine-slot unit arrays; ownIsB: the player's side is side B. */
	public void setSides(Entity[] own, Entity[] other, boolean ownIsB) {
		this.own = own;
		this.other = other;
		this.ownIsB = ownIsB;
	}

	public void setNames(String ownName, String otherName) {
		this.ownName = ownName;
		this.otherName = otherName;
	}

	public void setGuideMode(boolean guided) {
		this.guided = guided;
	}

	/**
	 * The layer runs: a new battle asks for the first commands now; a battle sent again (2303: a unit
	 * came or went) keeps the round's lines of the one it replaces and waits for 2299.
	 */
	public void start() {
		if (!fresh && !watching && instance != null) {
			log.addAll(instance.log);
			changes.putAll(instance.changes);
			shownAt = instance.shownAt;
		}
		running = true;
		active = true;
		waiting = !fresh && !watching;
		if (!waiting && !watching) {
			sendAction(MENU);
		} else {
			refresh();
		}
	}

	/** Enters a command state: 0 menu, 1 attack, 2 watch, 4 catch, 5 protect, 6 item, 7 skill. */
	public void sendAction(int code) {
		state = code;
		cursor = -1;
		if (code == MENU && running && !waiting && autoBattle && !watching) {
			Entity target = first(other);
			if (target != null) {
				command(ATTACK, target.position, 0, 0, 0);
				return;
			}
		}
		if (code != MENU && code != WATCH && code != WAIT) {
			Entity target = first(targets(code));
			cursor = target == null ? -1 : target.position;
		}
		refresh();
	}

	/** Opens the battle skill menu "baus". */
	public void showSkillMenu() {
		Menu2 menu = MainMIDlet.openScreen("baus", new Attributes());
		ItemList list = (ItemList) menu.getChild("skli");
		list.clear();
		if (mode == 0) {
			for (Enumeration e = Player.instance.itemList.elements(); e.hasMoreElements(); ) {
				GameItem skill = (GameItem) e.nextElement();
				if (usable(skill)) {
					list.add(skill);
				}
			}
			// The guide's steps choose no skill: its "Tự động" (BattleScreenHandler.exitBattle)
			// uses the first one.
			if (guided && list.getFirst() != null) {
				selected = (GameItem) list.getFirst().getData();
			}
		} else {
			Pet pet = (Pet) Player.instance.activeItems.get(new Integer(ownPet().getId()));
			for (ListNode n = pet == null ? null : pet.getSkills().first(); n != null; n = n.next()) {
				list.add((GameItem) n);
			}
		}
	}

	/** 0 or 1: which skill check (roleCanUse/1) applies. */
	public int getMode() {
		return mode;
	}

	public GameItem getSelected() {
		return selected;
	}

	public void setSelected(GameItem skill) {
		selected = skill;
	}

	/** The item chosen from bag page bag. */
	public void useProp(short bag, ItemSlot slot) {
		propBag = bag;
		prop = slot;
	}

	public boolean isWaiting() {
		return waiting;
	}

	/** While a target is being chosen. */
	public boolean canGoBack() {
		return running && !waiting && !watching && state != MENU;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isRunning() {
		return running && !finished;
	}

	public void defend() {
		command(DEFEND, actor().position, 0, 0, 0);
	}

	public void flee() {
		command(FLEE, actor().position, 0, 0, 0);
	}

	/** Cancels auto battle. */
	public void handleQxzd() {
		autoBattle = false;
		refresh();
	}

	/** Starts auto battle: the commands of this round go out now when they are asked. */
	public void handleZdzd() {
		autoBattle = true;
		if (running && !waiting && !watching) {
			sendAction(MENU);
		} else {
			refresh();
		}
	}

	public void resume() {
		if (running && !waiting && !watching) {
			sendAction(MENU);
		}
	}

	/** Disposes this battle. */
	public void clear() {
		running = false;
		cursor = -1;
		Scheduler.instance.cancel(this, NEXT);
	}

	/** The input of the round closes: a round plays, or the next input or the end comes. */
	public void prepare() {
		waiting = true;
		cursor = -1;
		refresh();
	}

	/** The next commands are asked; after the end (or when watching) the map comes back. */
	public void setReady(boolean ready) {
		if (!ready) {
			return;
		}
		if (finished || watching) {
			end();
			return;
		}
		asking = true;
		Scheduler.instance.schedule(this, NEXT, Math.max(1, shownAt + SHOW - System.currentTimeMillis()));
	}

	/** The round's show is over: the next round's commands are asked. */
	public boolean onTimer(int id) {
		if (asking && running && !finished) {
			BattleScreenHandler.battleRound++;
			mode = 0;
			waiting = false;
			sendAction(MENU);
		}
		return true;
	}

	public void stopTask(int id) {
		asking = false;
	}

	public String getTaskName() {
		return "Battle";
	}

	/** Plays the round packets (2300, 2302). */
	public void handlePackets(Packet[] packets) {
		for (int i = 0; i < packets.length; i++) {
			Packet p = packets[i];
			if (p.getCommand() == 2300) {
				shownAt = System.currentTimeMillis();
				changes.clear();
				log.removeAllElements();
				for (int n = p.readShort(); n > 0; n--) {
					Entity actor = find(p.readShort());
					byte action = p.readByte();
					Entity target = find(p.readShort());
					int value = p.readInt();
					String text = p.readString();
					if (target != null && value != 0) {
						target.setInt("hp", Math.max(0, Math.min(target.getMaxHp(), target.getHp() + value)));
						changes.put(new Integer(target.position), value > 0 ? "+" + value : String.valueOf(value));
					}
					StringBuffer line = new StringBuffer(actor == null ? "" : actor.getName()).append(": ");
					line.append("".equals(text) ? action == ATTACK ? "Đánh" : "" : text);
					if (target != null && target != actor) {
						line.append(" → ").append(target.getName());
					}
					if (value != 0) {
						line.append(" (").append(value > 0 ? "+" : "").append(value).append(')');
					}
					log.addElement(line.toString());
				}
			} else if (p.getCommand() == 2302) {
				byte outcome = p.readByte();
				int exp = p.readInt();
				int silver = p.readInt();
				String text = p.readString();
				finished = true;
				result = exp > 0 || silver > 0 ? text + " Kinh nghiệm +" + exp + ", bạc +" + silver + "." : text;
				log.removeAllElements();
				log.addElement(outcome == 1 ? "Chiến thắng" : outcome == 2 ? "Bỏ chạy" : "Thất bại");
			}
		}
		refresh();
	}

	/** Reads a state update (2301) from the raw stream. */
	public void readUpdate(DataInputStream in) {
		try {
			for (int n = in.readShort(); n > 0; n--) {
				Entity e = find(in.readShort());
				int hp = in.readInt();
				int mp = in.readInt();
				if (e != null) {
					e.setInt("hp", hp);
					e.setInt("mp", mp);
				}
			}
		} catch (IOException ex) {
			Logger.error("Battle.readUpdate", ex);
		}
		refresh();
	}

	/** A pet already summoned in this battle, or standing in it. */
	public boolean isPetUsed(int petId) {
		Entity pet = ownPet();
		return usedPets.contains(new Integer(petId)) || pet != null && pet.getId() == petId;
	}

	public void selectPet(int petId) {
		usedPets.addElement(new Integer(petId));
		command(SUMMON, actor().position, petId, 0, 0);
	}

	@Override
	public void paint(int layer, Painter g, int width, int height) {
		Entity[][] sides = { other, own };
		for (int s = 0; s < 2; s++) {
			for (int i = 0; i < 9; i++) {
				Entity e = sides[s][i];
				if (e == null) {
					continue;
				}
				int[] at = place(e);
				Action body = e.getCharacter() == null ? null : e.getCharacter().getAction();
				if (e.getHp() <= 0) {
					// fallen: a grey shape lying where it stood, without its name and bar
					g.setColor(0x606060);
					g.fillRect(at[0] - 16, at[1] - 8, 32, 8);
				} else if (body != null) {
					body.paint(g, at[0], at[1]);
					e.drawHpBar(g, at[0], at[1]);
					// a monster's name stands 10 px lower than the others' (Entity.drawName, made for the game's
					// small font): in this font it would cover its hp bar, so it stands as high as theirs
					e.drawName(g, at[0], e.isModule("mnst") ? at[1] - 10 : at[1]);
				} else {
					g.setColor(0x808080);
					g.fillRect(at[0] - 12, at[1] - 30, 24, 30);
					Draw.drawText(g, e.getName(), at[0], at[1] - 32, 33, 0, 0xFFFFFF, 40);
				}
				String change = (String) changes.get(new Integer(e.position));
				if (change != null) {
					Draw.drawText(g, change, at[0] + 18, at[1] - 20, 36, 0, change.startsWith("-") ? 0xFF4040 : 0x40FF40, 40);
				}
				if (e.position == cursor) {
					// the frame around the sprite (its frame's height), the marker over the name
					int top = body == null ? 30 : Math.abs(body.frame.offsetY);
					if (autoFlag || guided) {
						Draw.drawImage(g, markerImage, 0, at[0], at[1] - top - 26, 33);
					}
					g.setColor(0xFFFF00);
					g.drawRect(at[0] - 20, at[1] - top + 2, 40, top + 2);
				}
			}
		}
		Draw.drawText(g, otherName, batiCenterX, batiCenterY - 80, 33, 0, 0xFFD080, 40);
		Draw.drawText(g, ownName, baroCenterX, baroCenterY - 80, 33, 0, 0x80D0FF, 40);
		Draw.drawText(g, (watching ? "Đang xem · " : kind == 2 ? "Tỉ thí · " : "") + "Hiệp " + BattleScreenHandler.battleRound, width - 4,
				4, 24, 0, 0xFFFFFF, 40);
	}

	@Override
	public boolean onKey(int layer, byte action, int key) {
		if (action != 10 || cursor < 0 || waiting) {
			return false;
		}
		if (key == 16) {
			confirm(cursor);
		} else {
			Entity[] targets = targets(state);
			int at = 0;
			for (int i = 0; i < 9; i++) {
				if (targets[i] != null && targets[i].position == cursor) {
					at = i;
				}
			}
			int step = key == 1 || key == 4 ? 8 : 1;
			for (int i = 1; i <= 9; i++) {
				Entity e = targets[(at + step * i) % 9];
				if (e != null && e.getHp() > 0) {
					cursor = e.position;
					break;
				}
			}
		}
		return true;
	}

	@Override
	public boolean onPointer(int layer, byte action, int x, int y) {
		if ((action != 21 && action != 23) || cursor < 0 || waiting) {
			return false;
		}
		Entity[] targets = targets(state);
		for (int i = 0; i < 9; i++) {
			Entity e = targets[i];
			if (e != null && e.getHp() > 0) {
				int[] at = place(e);
				if (Math.abs(x - at[0]) <= 24 && y <= at[1] + 6 && y >= at[1] - 50) {
					confirm(e.position);
					return true;
				}
			}
		}
		return false;
	}

	// ---- the units, the commands, the widgets

	/** Where the unit stands: a 3 x 3 grid around its formation's centre, the own side mirrored. */
	private int[] place(Entity e) {
		int i = e.position % 9;
		int dx = (i % 3 - 1) * 80;
		int dy = (i / 3 - 1) * 48;
		return isOwn(e) ? new int[] { baroCenterX + dx, baroCenterY + dy } : new int[] { batiCenterX - dx, batiCenterY - dy };
	}

	/** Whether the unit stands on the player's side (slots 9-17 when it is side B). */
	private boolean isOwn(Entity e) {
		return e.position >= 9 == ownIsB;
	}

	private Entity find(int slot) {
		for (int i = 0; i < 9; i++) {
			if (own[i] != null && own[i].position == slot) {
				return own[i];
			}
			if (other[i] != null && other[i].position == slot) {
				return other[i];
			}
		}
		return null;
	}

	/** The first living unit of the side, or null. */
	private static Entity first(Entity[] side) {
		for (int i = 0; i < 9; i++) {
			if (side[i] != null && side[i].getHp() > 0) {
				return side[i];
			}
		}
		return null;
	}

	/** The side a command state chooses its target on: the own side for protect, an item, a healing skill. */
	private Entity[] targets(int code) {
		boolean ownSide = code == PROTECT || code == ITEM || code == SKILL && selected != null && "qt".equals(selected.getString("type"));
		return ownSide ? own : other;
	}

	/** The player's role on its side (the first unit in watch mode). */
	private Entity ownRole() {
		for (int i = 0; i < 9; i++) {
			if (own[i] instanceof Player && (watching || own[i].getId() == Player.instance.getId())) {
				return own[i];
			}
		}
		return null;
	}

	/** The player's pet standing in the battle, or null. */
	private Entity ownPet() {
		for (int i = 0; i < 9; i++) {
			if (own[i] != null && own[i].isModule("bpet")) {
				return own[i];
			}
		}
		return null;
	}

	/** The unit whose command is asked: the role, or its pet in mode 1. */
	private Entity actor() {
		return mode == 1 ? ownPet() : ownRole();
	}

	/** The target of the command state is chosen. */
	private void confirm(int target) {
		switch (state) {
			case ITEM:
				command(ITEM, target, prop.getItemId(), propBag, prop.getIndex());
				break;
			case SKILL:
				command(SKILL, target, selected.getId(), 0, 0);
				break;
			case ATTACK:
			case CATCH:
			case PROTECT:
				command(state, target, 0, 0, 0);
				break;
		}
	}

	/** Sends the actor's command; the pet's is asked next while it stands, else the round is awaited. */
	private void command(int action, int target, int param, int bag, int index) {
		MainMIDlet.packetBuilder.createPacket((byte) 9, (byte) 2).writeShort(actor().position).writeByte(action).writeShort(target)
				.writeInt(param).writeByte(bag).writeShort(index).send();
		Entity pet = ownPet();
		if (mode == 0 && pet != null && pet.getHp() > 0 && action != FLEE) {
			mode = 1;
			sendAction(MENU);
		} else {
			waiting = true;
			sendAction(WAIT);
		}
	}

	/** The battle is over: the map comes back with the result, then the notices that came meanwhile. */
	private void end() {
		clear();
		finished = true;
		active = false;
		instance = null;
		ClientCommandHandler.instance.getRiskScreen().showMap();
		RiskScene.instance.getBoard().setActive(true);
		RiskScene.instance.getBoard().setMaskColor(0);
		if (result != null) {
			MainMIDlet.showToast(result, 3000);
		}
		Vector queued = MainFrameHandler.instance.pendingPackets;
		Object[] all = queued.toArray();
		queued.removeAllElements();
		for (int i = 0; i < all.length; i++) {
			PacketBuilder.dispatch((Packet) all[i]);
		}
	}

	/** The command panels, the heads and the round's lines as the state is now. */
	private void refresh() {
		Widget scene = MainMIDlet.findScreen("batl");
		if (scene == null) {
			return;
		}
		boolean input = running && !finished && !waiting && !watching;
		scene.getChild("rome").setVisible(input && state == MENU && mode == 0 && !autoBattle);
		scene.getChild("peme").setVisible(input && state == MENU && mode == 1 && !autoBattle);
		scene.getChild("tgbar").setVisible(input && cursor >= 0);
		scene.getChild("qxzd").setVisible(autoBattle && !watching && !finished);
		scene.getChild("viback").setVisible(watching);
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < log.size(); i++) {
			lines.append(i > 0 ? "<br/>" : "").append(log.elementAt(i));
		}
		scene.getChild("balog").setText(lines.toString());
		BattleScreenHandler h = BattleScreenHandler.instance;
		head(ownRole(), h.roleHead, h.roleLevelBar, h.roleHpBar, h.roleMpBar);
		head(ownPet(), h.petHead, h.petLevelBar, h.petHpBar, h.petMpBar);
	}

	private static void head(Entity e, Widget panel, Widget level, Widget hp, Widget mp) {
		panel.setVisible(e != null);
		if (e != null) {
			level.setText(e.getName() + " · Cấp " + e.getInt("grade"));
			((ProgressBar) hp).setProgress(e.getHp(), e.getMaxHp());
			((ProgressBar) mp).setProgress(e.getMp(), e.getInt("maxmp"));
			hp.setText(e.getHp() + "/" + e.getMaxHp());
			mp.setText(e.getMp() + "/" + e.getInt("maxmp"));
		}
	}
}
