package unnamed;

/**
 * NPC dialogs: task offers from an NPC menu (get, accept), pet lists and pet choice dialogs, team
 * list refresh and battle requests to other players.
 */
public class NpcFrameTask {
	public static final NpcFrameTask instance = new NpcFrameTask();
	/** The list or selection shown and waiting for the player's choice (showPetList, showPetSelect). */
	private Attributes pendingChoice;

	/** Hooks the task entries of an NPC menu. */
	public static void attach(Menu menu) {
		throw new UnsupportedOperationException("pending: tasks");
	}

	/** Asks the server for the task (the NPC menu's "get" entry). */
	public static void sendTaskGet(TaskRecord task) {
		throw new UnsupportedOperationException("pending: tasks");
	}

	/** Asks another player (by name or role id) for a battle. */
	public static void requestBattle(String name, int roleId) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** A list of the player's pets with two column titles; opts is the list's data. */
	public static void showPetList(String title, String nameColumn, String levelColumn, Attributes opts) {
		throw new UnsupportedOperationException("pending: pets");
	}

	/** Accepts the offered task. */
	public void acceptTask(TaskRecord task) {
		throw new UnsupportedOperationException("pending: tasks");
	}

	/** A choice among the pet's skills (or other entries) with two column titles. */
	public void showPetSelect(Pet pet, String title, String nameColumn, String kindColumn, boolean multiple) {
		throw new UnsupportedOperationException("pending: pets");
	}

	/** Rebuilds the team member list. */
	public void refreshTeamList() {
		throw new UnsupportedOperationException("pending: social");
	}

	/** Drops the dialogs waiting to be shown. */
	public void clearPending() {
		pendingChoice = null;
	}
}
