package unnamed;

import com.ea.product.MainMIDlet;

/**
 * NPC dialogs: the NPC menu's entries (slmenu) and the say dialog's reply (slrply), the task
 * scripts' requests (take, hand in), pet lists and pet choice dialogs, team list refresh and battle
 * requests to other players.
 */
public class NpcFrameTask implements CommandHandler {
	public static final NpcFrameTask instance = new NpcFrameTask();
	/** The list or selection shown and waiting for the player's choice (showPetList, showPetSelect). */
	private Attributes pendingChoice;
	/** The say dialog shown and waiting for the player's reply (attach), or null. */
	private static Menu sayMenu;

	/** The say dialog just shown (its data holds the script) is the one the reply answers. */
	public static void attach(Menu menu) {
		sayMenu = menu;
	}

	/**
	 * "slmenu(type, entry)": an entry of the NPC menu was tapped; "talk" runs the NPC's talk
	 * script, "cscpt" the entry's own, "task" the task's script view (asked of the server, it runs
	 * when it comes). "slrply(cmd, data)": the player chose option cmd of the say
	 * dialog; the screen "say" hid shows again, cmd becomes the result of the script's host and the
	 * script goes on. Both windows are closed by ClientCommandHandler, which closes the open menu
	 * and dialog on every command before the others see it.
	 */
	public boolean handleCommand(Object cmd, Object[] args) {
		if ("slmenu".equals(cmd)) {
			Attributes entry = (Attributes) args[1];
			if ("talk".equals(args[0])) {
				((Entity) entry.get("npc")).getTalkScript().setBlocking(false);
			} else if ("cscpt".equals(args[0])) {
				((Script) entry.get("cscpt")).setBlocking(false);
			} else if ("task".equals(args[0])) {
				((TaskRecord) entry.get("task")).refreshView();
			} else {
				return false;
			}
			return true;
		}
		if ("slrply".equals(cmd)) {
			Menu menu = sayMenu;
			sayMenu = null;
			menu.getScreen().setVisible(true);
			Script script = (Script) menu.getData().get("script");
			((Entity) script.getTarget()).result = args[0];
			script.proceed();
			return true;
		}
		return false;
	}

	/** Asks the server for the task (a task script's gettask): (8,1) task id. */
	public static void sendTaskGet(TaskRecord task) {
		MainMIDlet.packetBuilder.createPacket((byte) 8, (byte) 1).writeInt(task.getId()).send();
	}

	/** Asks another player (by name or role id) for a battle: the challenge (9,10) carries the role id. */
	public static void requestBattle(String name, int roleId) {
		BattleScreenHandler.sendChallenge(roleId);
	}

	/**
	 * A list of the player's pets with two column titles; opts is the list's data. The rows are the
	 * pets' copies (Player.getEventMap), each with its level on the right; the list ("ptst") takes
	 * the input, so a row chosen ("stobj") goes to ItemMenuHandler.handleSpecialCommand with opts.
	 */
	public static void showPetList(String title, String nameColumn, String levelColumn, Attributes opts) {
		Menu menu = MainMIDlet.loadScreen("ptst", opts);
		ItemList list = fillChoice(menu, title, nameColumn, levelColumn);
		IndexedMap pets = Player.instance.getEventMap();
		for (int i = 0; i < pets.size(); i++) {
			Pet pet = (Pet) pets.getAt(i);
			pet.setString("right", pet.getGrade());
			list.add(pet);
		}
		Game.show(menu, Game.INPUT);
	}

	/** The choice list's title, its column titles, and its list emptied. */
	private static ItemList fillChoice(Menu menu, String title, String leftColumn, String rightColumn) {
		((Label) menu.getChild("title")).setText(title);
		((Label) menu.getChild("ltme")).setText(leftColumn);
		((Label) menu.getChild("rtme")).setText(rightColumn);
		ItemList list = (ItemList) menu.getChild("ptlt");
		list.clear();
		return list;
	}

	/** Hands the task in (a task script's paytask): (8,6) task id. */
	public void acceptTask(TaskRecord task) {
		MainMIDlet.packetBuilder.createPacket((byte) 8, (byte) 6).writeInt(task.getId()).send();
	}

	/**
	 * A choice among the pet's skills with two column titles, in place of the pet list: the list's
	 * data is the pet (a copy from the pet list: its skills are the player's pet's of that id), the
	 * rows are copies of the skills with their kind on the right (active, passive). Only a single
	 * choice is made (multiple is false for every caller).
	 */
	public void showPetSelect(Pet pet, String title, String nameColumn, String kindColumn, boolean multiple) {
		MainMIDlet.closeInput();
		Menu menu = MainMIDlet.loadScreen("ptst", pet);
		ItemList list = fillChoice(menu, title, nameColumn, kindColumn);
		Pet owned = (Pet) Player.instance.activeItems.get(new Integer(pet.getId()));
		for (ListNode node = owned.getSkills().first(); node != null; node = node.next()) {
			GameItem skill = (GameItem) ((GameItem) node).copy(null);
			skill.setString("right", "bdjn".equals(skill.getString("zylx")) ? "Bị động" : "Chủ động");
			list.add(skill);
		}
		Game.show(menu, Game.INPUT);
	}

	/** Rebuilds the team member list: asks for the team (16,14), whose member list (4110) fills it. */
	public void refreshTeamList() {
		MainMIDlet.packetBuilder.createPacket((byte) 16, (byte) 14).send();
	}

	/** Drops the dialogs waiting to be shown. */
	public void clearPending() {
		pendingChoice = null;
	}
}
