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

	/** Asks another player (by name or role id) for a battle. */
	public static void requestBattle(String name, int roleId) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** A list of the player's pets with two column titles; opts is the list's data. */
	public static void showPetList(String title, String nameColumn, String levelColumn, Attributes opts) {
		throw new UnsupportedOperationException("pending: pets");
	}

	/** Hands the task in (a task script's paytask): (8,6) task id. */
	public void acceptTask(TaskRecord task) {
		MainMIDlet.packetBuilder.createPacket((byte) 8, (byte) 6).writeInt(task.getId()).send();
	}

	/** A choice among the pet's skills (or other entries) with two column titles. */
	public void showPetSelect(Pet pet, String title, String nameColumn, String kindColumn, boolean multiple) {
		throw new UnsupportedOperationException("pending: pets");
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
