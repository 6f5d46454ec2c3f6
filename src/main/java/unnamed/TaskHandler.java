/*
 * Handles quest packets from the server and quest commands from the UI. handlePacket reads each
 * packet by its command number. It can show a notice with a route button, refill the "kjlt" list,
 * add a quest to Player.instance, update a quest's progress, or remove a quest or change its
 * state. When a quest reaches "fin" it offers a route prompt. handleCommand handles the actions
 * those screens and buttons send. It stores the chosen quest in selectedTask so that later
 * commands act on it, and sends module 8 packets through dispatcher.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

public final class TaskHandler implements GameCommandListener, PacketListener, SceneNames, CommandHandler {

	/**
	 * Created on first call to getInstance and reused after that.
	 */
	public static TaskHandler instance;
	/**
	 * Read from MainMIDlet.packetBuilder once, when the class initializes, so it keeps whatever
	 * that field held at that moment.
	 */
	public static PacketBuilder dispatcher = MainMIDlet.packetBuilder;
	/**
	 * Set by "yjtk" and "kjtk". Cleared when "tklt" opens, or when the quest is removed while that
	 * screen exists. "sharetk", "retk" and "findpth" do nothing while it is null or its quest is
	 * complete.
	 */
	protected TaskRecord selectedTask;
	/**
	 * Set when "tklt" opens and cleared by the first "kjtab". This means at most one module 8,
	 * command 5 request is sent per opening.
	 */
	protected boolean tabOpened = false;

	public static TaskHandler getInstance() {
		if (instance == null)
			instance = new TaskHandler();
		return instance;
	}

	/**
	 * Returns true when the packet is consumed. Any other command still counts as handled if its
	 * module is 8.
	 */
	@Override
	public final boolean handlePacket(Packet packet) {
		int i;
		TaskRecord task;
		switch (packet.getCommand()) {
			case 2043:
				String message = packet.readString();
				String npcName = packet.readString();
				int mapId = packet.readInt();
				int npcX = packet.readShort();
				int npcY = packet.readShort();
				// These two values are read only to move the reader past them, so that showNotice
				// comes from the right position.
				packet.readInt();
				packet.readString();
				byte showNotice = packet.readByte();

				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				if (showNotice != 0) {
					// Only one "ntif" is shown at a time. A notice that arrives while one is open
					// is dropped, but the packet still counts as handled.
					if (MainMIDlet.findScreen("ntif") == null) {
						Attributes data = new Attributes();
						data.put("mess", message);
						Widget dialog = MainMIDlet.loadScreen("ntif", data);

						Widget button = dialog.getChild("bunam");
						button.setText(npcName);
						// For map 12 at 30,40 this builds "findn(12,30,40)". handleCommand's
						// "findn" branch parses that back into numbers.
						button.setAction("findn(" + mapId + "," + npcX + "," + npcY + ")");

						MainMIDlet.show(dialog);
					}
				}
				return true;
			case 2052:
				ClientCommandHandler.refreshTaskScreen();
				return true;
			case 2053:
				Widget questPane = MainMIDlet.findScreen("tklt");
				// The list is refilled only while the "kjbu" page is shown. Otherwise the count
				// and records stay unread.
				if (questPane != null && ((Page) questPane.getChild("kjbu")).isShown()) {
					ItemList completableQuests = (ItemList) questPane.getChild("kjlt");
					completableQuests.clear();
					// The count is a signed byte, so a value above 127 reads as negative and no
					// records are loaded.
					int completableQuestCount = packet.readByte();
					i = 0;
					while (i < completableQuestCount) {
						task = new TaskRecord();
						task.load(packet.reader.stream, "task");
						// "left" and "right" set the two columns of the row, just as in the "tklt"
						// branch of handleCommand.
						task.setString("left", task.getName());
						task.setString("right", task.getGrade());
						completableQuests.add(task);
						i++;
					}
					MainMIDlet.closeDialog();
					return true;
				}
				// otherwise handled like any other packet type
				return packet.module == 8;
			case 2045:
				task = new TaskRecord();
				task.load(packet.reader.stream, "task");
				Player.instance.addQuest(task);
				MainMIDlet.closeDialog();
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				return true;
			case 2046:
				int taskId = packet.readInt();
				// If no quest has this id, the remaining fields are left unread and the packet
				// still counts as handled.
				task = Player.instance.findQuest(taskId);
				if (task != null) {
					task.updateProgress(packet.readString(), packet.readInt(), packet.readInt());
					MainMIDlet.closeDialog();
					MainMIDlet.closeMenu();
					MainMIDlet.closePopup();
				}
				return true;
			case 2047:
				taskId = packet.readInt();
				task = Player.instance.findQuest(taskId);
				String taskState = packet.readString();
				if (task != null) {
					// A state of "over" or "none" removes the quest. Any other state is stored on
					// the quest instead.
					if ("over".equals(taskState) || "none".equals(taskState)) {
						Player.instance.removeQuest(task);
						Widget questList = MainMIDlet.findScreen("tklt");
						if (questList != null) {
							((ItemList) questList.getChild("yjlt")).remove(task);
							selectedTask = null;
							MainMIDlet.closeDialog();
						}
					}
					else
						task.setString("state", taskState);
					MainMIDlet.closeDialog();
					MainMIDlet.closeMenu();
					MainMIDlet.closePopup();
					MainMIDlet.closeDialog();
					MainMIDlet.closeDialog();
					// The route prompt uses only the first hand-in point and is skipped while a
					// guide is active.
					if ("fin".equals(taskState)) {
						LinkedList handInPoints = task.getFixedPoints();
						if (handInPoints != null && handInPoints.first() != null && !GuideManager.getInstance().guideActive) {
							Record handInPoint = (Record) handInPoints.first();
							mapId = handInPoint.getInt("mapid");
							npcX = handInPoint.getInt("npcx");
							npcY = handInPoint.getInt("npcy");
							StringBuffer prompt = new StringBuffer();
							prompt.append(task.getName()).append(": Nhiệm vụ đã hoàn thành, có tìm đường về trả nhiệm vụ không?");
							Menu taskPrompt = MainMIDlet.createPrompt(prompt.toString(), new String[] { "Tìm đường", "Quay lại" }, new String[] { "findn(" + mapId + "," + npcX + "," + npcY + ")", "close" });
							ClientCommandHandler.instance.getRiskScreen().showMenu(taskPrompt);
						}
					}
				}
				return true;
			// These commands are accepted without any action.
			case 2049:
			case 2050:
			case 2058:
				return true;
			case 2051:
				return true;
			default:
				return packet.module == 8;
		}
	}

	/**
	 * "go" and "findn" work whenever they are called. Most other commands need "tklt" to exist,
	 * and "findw" and "fbfly" need "tkif" or "tklt". Anything unmatched returns false.
	 */
	@Override
	public final boolean handleCommand(Object command, Object[] params) {
		if ("go".equals(command)) {
			String target = (String) params[0];
			if ("tklt".equals(target)) {
				selectedTask = null;
				tabOpened = true;
				Widget taskTab = MainMIDlet.openScreen("tklt", new Attributes());
				ItemList list = (ItemList) taskTab.getChild("yjlt");
				list.clear();
				int i = 0;
				// Fills "yjlt" from Player.instance.activeQuests. Each row shows the quest's name
				// and its state as formatted by Formatter.
				for (int count = Player.instance.activeQuests.size(); i < count; i++) {
					TaskRecord quest = (TaskRecord) Player.instance.activeQuests.getAt(i);
					quest.setString("left", quest.getName());
					quest.setString("right", Formatter.formatState(quest.getString("state")));
					list.add(quest);
				}
				MainMIDlet.closeDialog();
				return true;
			}
			else if ("tkif".equals(target)) {
				MainMIDlet.openScreen(target, selectedTask);
				return true;
			}
		}
		else if ("findn".equals(command)) {
			// Params arrive as text from an action string. A non-numeric value throws
			// NumberFormatException.
			int mapId = Integer.parseInt((String) params[0]);
			int npcX = Integer.parseInt((String) params[1]);
			int npcY = Integer.parseInt((String) params[2]);
			ClientCommandHandler.sendPosition(mapId, new Integer(npcX), new Integer(npcY));
			return true;
		}
		else {
			Widget screen = MainMIDlet.findScreen("tklt");
			if (screen != null) {
				if ("chag".equals(command)) {
					((Container) screen.getChild("inar")).getCurrent().getFocused().activate();
					return true;
				}
				else if ("yjtk".equals(command)) {
					selectedTask = (TaskRecord) params[0];
					MainMIDlet.show(((Menu2) screen).getMenu("ppyj"));
					return true;
				}
				else if ("kjtk".equals(command)) {
					selectedTask = (TaskRecord) params[0];
					MainMIDlet.show(((Menu2) screen).getMenu("ppkj"));
					return true;
				}
				else if ("sharetk".equals(command)) {
					if (selectedTask != null && !selectedTask.isComplete())
						dispatcher.createPacket((byte) 8, (byte) 2).writeInt(selectedTask.getId()).send();
					return true;
				}
				else if ("retk".equals(command)) {
					if (selectedTask != null && !selectedTask.isComplete())
						dispatcher.createPacket((byte) 8, (byte) 3).writeInt(selectedTask.getId()).send();
					return true;
				}
				else if ("menu".equals(command)) {
					Widget selected = ((Container) screen.getChild("inar")).getCurrent().getFocused();
					// Picks the popup menu from the name of the focused widget. Any other name
					// shows nothing.
					if ("yjtk".equals(selected.name))
						MainMIDlet.show(((Menu2) screen).getMenu("ppyj"));
					else if ("kjtk".equals(selected.name))
						MainMIDlet.show(((Menu2) screen).getMenu("ppkj"));
					return true;
				}
				else if ("findpth".equals(command)) {
					if (selectedTask != null && !selectedTask.isComplete()) {
						MainMIDlet.closeDialog();
						MainMIDlet.show(ClientCommandHandler.instance.getRiskScreen());
						// Routes only to the first jump point. If the list is empty, the screen
						// switch still happens but no position is sent.
						ListNode entry = selectedTask.getJumpPoints().first();
						if (entry != null) {
							Record portal = (Record) entry;
							int mapId = portal.getInt("mapid");
							int npcX = portal.getInt("npcx");
							int npcY = portal.getInt("npcy");
							ClientCommandHandler.sendPosition(mapId, new Integer(npcX), new Integer(npcY));
						}
					}
					return true;
				}
				else if ("kjtab".equals(command)) {
					if (tabOpened) {
						dispatcher.createPacket((byte) 8, (byte) 5).writeInt(0).send();
						tabOpened = false;
					}
					return true;
				}
			}
			// "tkif" is checked first, then "tklt".
			Widget miniPanel = MainMIDlet.findScreen("tkif");
			if (miniPanel == null)
				miniPanel = MainMIDlet.findScreen("tklt");
			if (miniPanel != null) {
				if ("findw".equals(command)) {
					MainMIDlet.closeDialog();
					MainMIDlet.show(ClientCommandHandler.instance.getRiskScreen());
					int mapId = Integer.parseInt((String) params[0]);
					int npcX = Integer.parseInt((String) params[1]);
					int npcY = Integer.parseInt((String) params[2]);
					ClientCommandHandler.sendPosition(mapId, new Integer(npcX), new Integer(npcY));
					return true;
				}
				else if ("fbfly".equals(command)) {
					// The task id comes from the action text and is sent as module 8, command 10.
					int taskId = Integer.parseInt((String) params[0]);
					dispatcher.createPacket((byte) 8, (byte) 10).writeInt(taskId).send();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Always returns false, so no packet is taken here.
	 */
	@Override
	public final boolean handleOtherPacket(Packet packet) {
		return false;
	}

}
