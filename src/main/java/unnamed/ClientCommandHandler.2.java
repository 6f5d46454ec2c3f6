package unnamed;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles server packets by command code and UI actions for the activity, reward and friend
 * screens. The static instance field refers to the object used by the static helpers.
 */
public final class ClientCommandHandler implements GameCommandListener,
        Listener, PacketListener, SceneNames, CommandHandler {

    public static ClientCommandHandler instance;
    public static GameSession session;
    public static Vector pendingItems;
    public static Widget activeScreen;
    public static Widget bottomScreen;
    public static PacketBuilder canvasHandler = MainMIDlet.packetBuilder;
    protected Attributes cachedParams;
    protected Hashtable cachedLookups;
    protected Attributes[][] cycleItems;
    protected byte phase;
    protected Record selectedEntry;
    protected Player player;
    protected Vector items;
    public Widget cachedPanel;
    public Widget itemPanel;
    public Widget detailScreen;
    public Widget inviteScreen;
    public Widget menuPanel;
    public Board battleInfo;

    protected int retryCount = 0;

    /**
     * Returns true for every command this method recognises, even when nothing is shown, and false
     * for all others. This lets the caller try another handler.
     */
    private boolean handleActivityPacket(Packet packet) {
        boolean result = false;
        switch (packet.getCommand()) {
            case 4116: {
                Widget activityScreen = MainMIDlet.findScreen("acti");
                // If the activity screen is not open, the payload is left unread. True is still
                // returned, so the packet counts as handled.
                if (activityScreen == null) {
                    result = true;
                    break;
                }
                ItemList list = (ItemList) activityScreen.findChild("list");
                list.clear();
                // one list of entries per day of the week; only the first is shown
                cycleItems = new Attributes[7][];
                for (int day = 0; day < 7; day++) {
                    // A negative count would make the array allocation throw
                    // NegativeArraySizeException.
                    short count = packet.readShort();
                    cycleItems[day] = new Attributes[count];
                    for (int index = 0; index < count; index++) {
                        int cid = packet.readInt();
                        String left = packet.readString();
                        String left1 = packet.readString();
                        String right = packet.readString();
                        String right1 = packet.readString();
                        Attributes entry = new Attributes();
                        entry.put("cid", cid);
                        entry.put("left", left);
                        entry.put("left1", left1);
                        entry.put("right", right);
                        entry.put("right1", right1);
                        // Only day 0 goes into the visible list. All seven days stay in
                        // cycleItems, indexed by day and then position.
                        if (day == 0) {
                            list.addItem(entry);
                        }
                        cycleItems[day][index] = entry;
                    }
                }
                MainMIDlet.refresh();
                result = true;
                break;
            }
            case 4117: {
                Record record = new Record();
                record.load(packet.reader.input, "acti");
                // The record is cached by its id, so a later record with the same id replaces the
                // earlier one. cachedLookups must be set before this packet arrives.
                cachedLookups.put(new Integer(record.getId()), record);
                showInfoDialog(describeRecord(record));
                result = true;
                break;
            }
            case 4142: {
                short count = packet.readShort();
                // each row: id, tag, left text, right text
                String[][] rewards = new String[count][4];
                for (int index = 0; index < count; index++) {
                    // The id is stored as a decimal string so it fits the string row. The reward
                    // menu turns it back into a number with Integer.parseInt, and since it always
                    // comes from readInt, that parse succeeds.
                    rewards[index][0] = new StringBuffer().append(packet.readInt()).toString();
                    rewards[index][1] = packet.readString();
                    rewards[index][2] = packet.readString();
                    rewards[index][3] = packet.readString();
                }
                Widget rewardScreen = MainMIDlet.findScreen("rewa");
                // If the reward screen is not open, it is opened with empty attributes, so the
                // rows are always shown.
                if (rewardScreen == null) {
                    MainMIDlet.refresh();
                    rewardScreen = MainMIDlet.openScreen("rewa", new Attributes());
                }
                ItemList list = (ItemList) rewardScreen.findChild("rewali");
                // The list is cleared first, so a repeated packet replaces the rows instead of
                // appending to them.
                list.clear();
                for (int index = 0; index < rewards.length; index++) {
                    Attributes entry = new Attributes();
                    entry.put("left", rewards[index][2]);
                    entry.put("right", rewards[index][3]);
                    entry.put("id", rewards[index][0]);
                    entry.put("tag", rewards[index][1]);
                    list.addItem(entry);
                }
                result = true;
                break;
            }
            case 4143: {
                // Clearing retryCount drops any reward id picked earlier before the reward data is
                // requested again.
                retryCount = 0;
                canvasHandler.create((byte) 16, (byte) 46).send();
                result = true;
                break;
            }
            default:
                break;
        }
        return result;
    }

    private boolean handleFriendPacket(Packet packet) {
        boolean result;
        short count;
        switch (packet.getCommand()) {
            case 4095: {
                count = packet.readShort();
                // Any pending task 4368 is cancelled first, so at most one is scheduled. A count
                // of zero or less leaves it cancelled and shows nothing.
                if (Scheduler.instance.contains(this, 4368)) {
                    Scheduler.instance.cancel(this, 4368);
                }
                if (count <= 0) {
                    result = true;
                    break;
                }
                cz_schedule:
                Scheduler.instance.schedule(this, 4368, 60000L, 60000L, count);
                Canvas.pendingHits = count;
                showRewardDialog();
                result = true;
                break;
            }
            case 4104: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen == null) {
                    result = true;
                    break;
                }
                int index = 0;
                friendScreen.getAttributes().getString("tag");
                MainMIDlet.refresh();
                ItemList list = (ItemList) friendScreen.findChild("hylt");
                // Fields must be read in exactly the order the server writes them: page, page
                // size, count, then the rows. Any reordering misreads everything that follows.
                int page = packet.readShort();
                int pageSize = packet.readShort();
                MainFrameHandler.instance.updatePaging(list, page, pageSize, friendScreen.findChild("page"));
                count = packet.readShort();
                while (index < count) {
                    Record record = new Record();
                    record.setNumber("id", packet.readInt());
                    record.setText("name", packet.readString());
                    record.setNumber("yhdu", packet.readInt());
                    record.setNumber("grade", packet.readShort());
                    record.setText("job", packet.readString());
                    record.setText("sex", packet.readString());
                    record.setNumber("online", packet.readByte());
                    MainMIDlet.refresh();
                    // Only an online value of 0 adds the "(Offline)" suffix; any other byte counts
                    // as online.
                    record.put("left", record.getName()
                            + (record.getNumber("online") == 0 ? "(Offline)" : ""));
                    record.put("mid", record.getNumberText("yhdu"));
                    record.put("right", record.getGradeText());
                    list.addItem(record);
                    MainMIDlet.refresh();
                    index++;
                }
                MainFrameHandler.instance.refreshList(list);
                result = true;
                break;
            }
            case 4105: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen != null) {
                    ItemList list = (ItemList) friendScreen.findChild("hylt");
                    // selectedEntry must have been set by an earlier selection. It is cleared
                    // afterwards so the same row is not removed twice.
                    list.removeItem(this.selectedEntry);
                    selectedEntry = null;
                }

                result = true;
                break;
            }
            case 4106: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen == null) {
                    result = true;
                    break;
                }
                ItemList helpList = (ItemList) friendScreen.findChild("helt");
                int page = packet.readShort();
                int pageSize = packet.readShort();
                MainFrameHandler.instance.updatePaging(helpList, page, pageSize, friendScreen.findChild("page"));
                friendScreen.getAttributes().getString("tag");
                MainMIDlet.refresh();
                count = packet.readShort();
                for (int a = 0; a < count; a++) {
                    Record record = new Record();
                    record.setNumber("id", packet.readInt());
                    record.setText("name", packet.readString());
                    record.setText("job", packet.readString());
                    record.setNumber("grade", packet.readShort());
                    record.setText("sex", packet.readString());
                    record.setNumber("online", packet.readByte());
                    record.setText("icon", new StringBuffer("ui_")
                            .append(record.getText("job")).append(record.getText("sex")).toString());
                    record.put("left", record.getName());
                    record.put("mid", ResourceManager.getJobName(record.getText("job")));
                    MainMIDlet.refresh();
                    record.put("right", record.getGradeText());
                    helpList.addItem(record);
                    MainMIDlet.refresh();
                }
                MainFrameHandler.instance.refreshList(helpList);
                result = true;
                break;
            }
            case 4107: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen != null) {
                    ItemList list = (ItemList) friendScreen.findChild("helt");
                    list.removeItem(this.selectedEntry);
                    selectedEntry = null;
                }
                result = true;
                break;
            }
            case 4108:
                result = true;
                break;
            case 4128: {
                Widget bangScreen = MainMIDlet.findScreen("bsst");
                if (bangScreen != null) {
                    // The menu and dialog close only when removeEntry returns false.
                    boolean needsRefresh = !MainFrameHandler.instance.removeEntry(bangScreen.findChild("list"),
                            selectedEntry, "", new Integer(0));
                    if (needsRefresh) {
                        selectedEntry = null;
                        MainMIDlet.closeMenu();
                        MainMIDlet.closeDialog();
                    }
                }

                result = true;
                break;
            }
            case 4109:
                result = true;
                break;
            // Both commands carry the same row layout: id, name, grade, job.
            case 4125:
            case 4129: {
                Widget bangScreen = MainMIDlet.findScreen("bsst");
                ItemList list = (ItemList) bangScreen.findChild("list");

                int page = packet.readShort();
                int pageSize = packet.readShort();

                MainFrameHandler.instance.updatePaging(list, page, pageSize, bangScreen.findChild("page"));
                count = packet.readShort();

                for (int a = 0; a < count; a++) {
                    Record record = new Record();
                    record.setNumber("id", packet.readInt());
                    record.setText("name", packet.readString());
                    record.setNumber("grade", packet.readShort());
                    record.setText("job", packet.readString());

                    record.put("left", record.getName());
                    record.put("mid", record.getGradeText());
                    record.put("right", ResourceManager.getJobName(record.getText("job")));
                    list.addItem(record);
                }
                MainFrameHandler.instance.refreshList(list);
                result = true;
                break;
            }
            case 4144: {
                Widget hydf = MainMIDlet.findScreen("hydf");
                if (hydf == null) {
                    result = true;
                    break;
                }

                Attributes attributes = hydf.getAttributes();
                short count1 = packet.readShort();
                ItemList hydList = (ItemList) hydf.findChild("hydlist");
                hydList.clear();
                for (int a = 0; a < count1; a++) {
                    String name = packet.readString();
                    short sus = packet.readShort();
                    short amt = packet.readShort();
                    String mes = packet.readString();
                    Attributes attributes_hydl = new Attributes();
                    attributes_hydl.put("name", name);
                    attributes_hydl.put("left", name);
                    // The right column shows the two shorts as a fraction, for example 3 and 10
                    // give "3/10".
                    attributes_hydl.put("right", "" + sus + "/" + amt);
                    attributes_hydl.put("mes", mes);
                    hydList.addItem(attributes_hydl);
                }

                // This value sits between the two lists in the packet, so it must be read after
                // the first list and before the second count.
                attributes.put("mhyd", packet.readShort());

                short count2 = packet.readShort();
                ItemList jiList = (ItemList) hydf.findChild("jilist");
                jiList.clear();
                for (int a = 0; a < count2; a++) {
                    int id = packet.readInt();
                    String name = packet.readString();
                    byte state = packet.readByte();
                    Attributes attributes_hydl = new Attributes();
                    attributes_hydl.put("left", name);
                    // A state of 1 means the reward can be claimed and 2 means it was already
                    // claimed. Any other value means it has not been reached yet.
                    attributes_hydl.put("right", state == 1 ? "Có thể nhận" : (state == 2 ? "Đã nhận" : "Chưa đạt được"));

                    attributes_hydl.put("id", id);
                    attributes_hydl.put("name", name);
                    attributes_hydl.put("state", state);
                    jiList.addItem(attributes_hydl);
                }
                return true;

            }

            case 4145: {
                canvasHandler.create((byte) 16, (byte) 48).send();
                return true;
            }
            default: {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing unless the "hydf" screen is open. Recognised actions return true even when no
     * row is selected.
     */
    private boolean handleMenuEvent(Object action, Object[] arguments) {

        Widget v = MainMIDlet.findScreen("hydf");
        if (v == null) {
            return false;
        }
        if ("chag".equals(action)) {
            ((TabPanel) ((Container) v.findChild("inar")).getActiveTab().getView()).switchTab();
            return true;
        } else if ("hydmenu".equals(action)) {
            Attributes selected = (Attributes) arguments[0];
            if (selected == null) {
                return true;
            }
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.refresh();
            MainMIDlet.showMessage(selected.getString("mes"), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
            return true;
        } else if ("jlmenu".equals(action)) {
            // The chosen row is kept so that the later "cklb" and "lqlb" actions act on it. Those
            // actions do nothing until a row has been chosen here.
            this.cachedParams = (Attributes) arguments[0];
            if (this.cachedParams == null) {
                return true;
            }
            int state = this.cachedParams.getInt("state");
            String[] active = new String[]{"lqitem"};
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.refresh();
            Menu menu = ((Form) v).getMenu("lqmenu");
            // the claim item is enabled only while the reward is claimable
            MainFrameHandler.setMenuItems(menu, state == 1 ? active : null, state == 1 ? null : active);
            MainMIDlet.showMenu(menu);
            return true;
        } else if ("cklb".equals(action)) {
            if (this.cachedParams == null) {
                return true;
            }
            ItemMenuHandler.sendPropRequest(this.cachedParams.getInt("id"));
            return true;
        } else if ("lqlb".equals(action)) {
            if (this.cachedParams == null) {
                return true;
            }
            canvasHandler.create((byte) 16, (byte) 49).writeInt(this.cachedParams.getInt("id")).send();
            return true;
        }
        return false;
    }

    public static void refreshTaskScreen() {
        // Only the screen lookup runs under the lock. refreshTaskList is called after unlocking,
        // so it needs instance to be set.
        MainMIDlet.lock();
        boolean hac = MainMIDlet.findScreen("tkzy") != null;
        MainMIDlet.unlock();
        if (hac) {
            instance.refreshTaskList();
        }
    }

    /**
     * Handles reward actions only while the "rewa" screen is open; otherwise it returns false.
     */
    private boolean handleRewardEvent(Object action, Object[] arguments) {
        boolean handled = false;
        if (MainMIDlet.findScreen("rewa") == null) {
            return handled;
        }
        if ("sendrewa".equals(action)) {
            String text = ((EditField) arguments[0]).getText();
            canvasHandler.create((byte) 16, (byte) 47).writeInt(this.retryCount).writeString(text).send();
            handled = true;
        } else if ("menu".equals(action)) {
            Attributes params = (Attributes) arguments[0];
            // retryCount holds the id of the chosen reward row, not a count. The later "sendrewa"
            // action sends this same value along with the typed code.
            this.retryCount = Integer.parseInt(params.getString("id"));
            // Rows tagged "code" ask for a code of up to 30 characters before sending. All other
            // rows send an empty string at once.
            if ("code".equals(params.getString("tag"))) {
                EditField editField = new EditField();
                editField.setMaxLength(30);
                editField.setAction("sendrewa(this)");
                editField.setTitle("Hãy nhập mã xác nhận nhận phần thưởng");
                editField.show();
            } else {
                canvasHandler.create((byte) 16, (byte) 47).writeInt(this.retryCount).writeString("").send();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Opens the "inff" screen with the text under the "desc" key.
     */
    private static void showInfoDialog(String desc) {
        Attributes params = new Attributes();
        params.put("desc", desc);
        MainMIDlet.refresh();
        MainMIDlet.openScreen("inff", params);
    }

    /**
     * Each screen is closed if present, and both fields end up null either way. Pending actions
     * are cleared last.
     */
    public static void releaseScreens() {
        if (activeScreen != null) {
            activeScreen.close();
        }
        activeScreen = null;
        if (bottomScreen != null) {
            bottomScreen.close();
        }
        bottomScreen = null;
        clearPendingActions();
    }
}
