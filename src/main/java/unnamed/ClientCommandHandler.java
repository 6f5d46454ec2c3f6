/*
 * Acts as one shared object that turns incoming packets and screen commands into UI updates and
 * outgoing requests. handlePacket first lets preHandlePacket process the map, player and route
 * packets, then offers the packet to the team cases and to the activity, friend, guild, stall,
 * ranking and payment handlers in a fixed order. handleCommand likewise tries handleGoAction, a
 * series of inline screen blocks and then the remaining screen handlers until one returns true.
 * Most handlers act only while their named screen is open, and they share selectedEntry, the
 * paging state in MainFrameHandler.instance and the static route fields. getRiskScreen has to
 * build the map HUD before code reads its widget fields, and unload releases them.
 */
package unnamed;

import com.ea.engine.core.EaMIDlet;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes UI actions and server packets to per-feature handlers. Each handler returns true only
 * when it has consumed the action or packet.
 * Handles server packets by command code and UI actions for the activity, reward and friend
 * screens. The static instance field refers to the object used by the static helpers.
 * Handles the "bgxl" settings commands and the guild, alliance and stall packets, keeping
 * per-session selection and counters.
 * Routes UI actions for the browse ("bsst") and stall ("stal") screens. Each handler returns false
 * when its screen is absent, so another handler can take the action.
 * Handles the shop, ranking-list and team menu commands and the server packets behind them.
 */
public final class ClientCommandHandler implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler {
    /**
     * Assigned by getInstance on its first call. refreshTaskScreen, showRebuildNotice and the 762
     * map-ready packet read it without a null check, so getInstance has to have run before those
     * paths.
     */
    public static ClientCommandHandler instance;
    /**
     * The only write to it in this class is in unload, which sets it to null.
     */
    public static Entity activeNpc;
    /**
     * Shared with MainMIDlet and read once when the class loads, so it holds whatever
     * packetBuilder was set at that point; later changes to MainMIDlet.packetBuilder are not
     * picked up here. All outgoing messages are built through it.
     */
    public static PacketBuilder packetBuilder = MainMIDlet.packetBuilder;
    /**
     * Created on the first showRebuildNotice call and reused after that. Its style and colors are
     * set once, while its text and bounds are rewritten on every call, so a repeated notice
     * replaces the previous text instead of stacking.
     */
    public static TextBox2 rebuildNotice;

    /**
     * The tag that refreshTab passes to enterState when it opens the friend tab. It becomes the
     * "tag" entry of the frdy screen data, which the sthylt and sthmdlt branches of handleCommand
     * compare with chatTag and mailTag to decide which row-menu items to show.
     */
    public static String commMenuKey = "comm";

    /**
     * Loaded once by getRiskScreen and reused. refreshTaskList does nothing while it is null, and
     * unload sets it back to null, so the next getRiskScreen call loads the risk screen and all
     * its HUD lookups again.
     */
    private static Menu2 riskUi;

    /**
     * When the frdy screen was opened with this tag, the friend row menu enables item7 and hides
     * item9 and item6, and the blacklist row action hides hmu0 and hmu9 instead of opening its
     * menu.
     */
    public static String chatTag = "chat";

    /**
     * When the frdy screen was opened with this tag, the friend row menu enables item8 instead of
     * item7 and hides item9 and item6, and the blacklist row action hides hmu0 and hmu9.
     */
    public static String mailTag = "fmail";

    /**
     * Indexed as rows of strings. showsme reads columns 0 and 1 of each row as the list's left and
     * right text, and the dljl "menu" action reads column 2 of the row whose number is stored
     * under "index" as the description.
     */
    public static String[][] loginRewardTable;

    /**
     * Pet HUD parts, looked up under the risk screen's "phead" child by getRiskScreen and set to
     * null by unload.
     */
    public Widget petHpGauge;
    public Widget petMpGauge;
    public Widget petExpGauge;
    public Widget petNameLabel;
    /**
     * Looked up as "padd" and "padd1" under the pet head and hidden right after lookup;
     * getRiskScreen skips the hide when the child is missing.
     */
    public Widget padAdd;
    public Widget padAdd1;

    /**
     * Pending route steps, oldest first: String entries are map names to cross and the last entry
     * is an int[]{x, y} tile. Packet 772 fills it, walkToNextTarget and advanceRoute remove
     * entries as they are reached, and clearRouteQueue empties it while keeping the same Vector.
     */
    public static Vector routeQueue;
    /**
     * The risk screen's "ppos" child, set by getRiskScreen and set to null by unload.
     */
    public Widget positionSlot;
    /**
     * Loaded from "ui_p_full.cpng" when getRiskScreen first builds the HUD.
     */
    public GameImage bagFullImage;
    /**
     * These slot fields are not assigned anywhere in this class; unload sets them to null along
     * with the HUD fields.
     */
    public Widget itemSlotA;
    public Widget itemSlotB;

    /**
     * Zero-based login day. showsme prints dayIndex + 1 and selects the reward row whose index
     * equals it; for example 2 prints day 3 and selects the third row.
     */
    public static int dayIndex;

    public Widget friendPanel;

    /**
     * The open route form ("fnwy"). It holds a TouchForm or a KeypadForm depending on
     * MainMIDlet.isTouchUi when it was opened, and advanceRoute casts it the same way, so the UI
     * mode must not change while a route is open.
     */
    public static Widget routeForm;
    /**
     * The "fnwy1" page taken from routeForm once the character finishes a route. Packet 762 and
     * the "cfind" command close it and reopen "fnwy" when walkToNextTarget still has a target.
     */
    public static Widget arrivalForm;

    /**
     * The active gang tab: "xx", "cy" or "sq", set by the matching commands and reset to "xx" by
     * resetGang. Packet 3075 fills the gang screen's member list only in "cy" mode, and gang
     * paging sends request 3 in "cy" mode and 15 otherwise.
     */
    protected static String gangMode = "xx";

    /**
     * The risk screen's "tkzy" page. refreshTaskList fills its "tasklt" list and does nothing
     * while this is null.
     */
    public Widget taskPage;

    /**
     * The risk screen's "mapn" child, set by getRiskScreen and set to null by unload.
     */
    public Widget mapNameLabel;

    /**
     * The risk screen's "onme" child. showRebuildNotice copies its x, y, width and height into the
     * notice, so the HUD has to be built before a 4095 packet or a 4368 timer tick.
     */
    public Widget noticeArea;

    public Widget itemSlotD;

    /**
     * These four are not assigned anywhere in this class; unload sets them to null.
     */
    public IconState sideMenuA;
    public IconState bottomButton;
    public IconState sideMenuB;
    public IconState rightButton;
    /**
     * The risk screen's "rtra" child, set by getRiskScreen.
     */
    public Widget headerPanel;
    public Action listView;
    /**
     * The risk screen's "roleupge" child, set by getRiskScreen.
     */
    public Widget panelV;
    /**
     * The risk screen's "sevshow" child, set by getRiskScreen.
     */
    public Widget loginRewardPanel;
    /**
     * Packet 3071 writes the action-power text here and shows the label only while the received
     * level is non-zero.
     */
    public Label actionPowerLabel;
    // Escort task type sent with a cancel request: "ps" or "hs"
    protected static String taskKind = "ps";

    /**
     * The reward row last picked with "jlmenu" on the hydf screen. "cklb" and "lqlb" send its "id"
     * and do nothing while it is null; opening hydf through "go" clears it.
     */
    protected Attributes cachedParams;
    /**
     * The ranking kind being shown: "grade", "money", "day", "time" and "charm" on pslt, "fgrade"
     * and "fmoney" on gglt, or "pet" on petlt. It is sent with every ranking page request and
     * decides how packet 4140 parses each row.
     */
    protected String currentKind;
    /**
     * The ranking row chosen by "lookinfo". "info", "igameinfo", "iroleinfo" and "zs" need it;
     * showGradeList and sendLookRequest clear it.
     */
    protected Record selectedRankRow;
    /**
     * Map name to version table backed by "mapv.bprp". getMapVersion loads it on first use, and
     * packet 776 writes a changed version into it and saves the table bytes back to the map cache.
     */
    private PropertyTable dataStore;
    /**
     * The recharge row sent with "cz" on the risk screen. Packet 5121 opens the paylt screen with
     * it as data and uses its "title", and the "pop" payment option reads its "type".
     */
    public Attributes currentParams;
    /**
     * These three hold the findw(map, x, y) arguments from an activity NPC link as strings; "senf"
     * parses them when it sends the position, so a non-numeric value throws there.
     */
    protected String pendingMapId;
    protected String pendingX;
    protected String pendingY;
    /**
     * Activity records keyed by their id. showActivity creates the table, packet 4117 adds a
     * record, and the acti "show" action reads from it before asking the server, so each activity
     * is fetched once per session.
     */
    protected Hashtable cachedLookups;
    /**
     * The formation row picked with "chose" on the zfxz screen; "setzf" sends its tag and does
     * nothing while it is null.
     */
    protected Record selectedFormation;
    /**
     * Seven arrays of activity rows, one per weekday block of packet 4116, in packet order. The
     * acti "set" action copies row set index into the list, so index has to be 0 to 6 and 4116
     * must have arrived first.
     */
    protected Attributes[][] cycleItems;

    /**
     * "hy" or "hmd", stored by the friend screen's "jump" command so that the following "onac"
     * knows whether to request a friend page (16/8) or a blacklist page (16/10).
     */
    String pageInput;

    /**
     * Counts shown as n/6 in the wptk row menu. Packet 3075 sets them from two trailing bytes,
     * 3091 raises the pending kind by one up to 6 and 3092 lowers it down to 0.
     */
    protected byte tradeTaskCount;
    protected byte escortTaskCount;
    /**
     * Marks that the last trade-kind action is waiting for a reply. The wptk request and the wpfn
     * "menups" row set it, row menus and "paos" or "hus" clear it, and 3091 and 3092 clear it
     * after adjusting tradeTaskCount.
     */
    protected boolean tradeTaskPending;

    /**
     * The escort counterpart of tradeTaskPending, set by "wphstk" and "menuhs" and cleared the
     * same way.
     */
    protected boolean escortTaskPending;
    /**
     * The list entry that 3079, 3080, 3086 and 3092 update. It is cleared by 3090, 4132, and by
     * 3092 when no update succeeded.
     * The entry the last menu or detail action targeted, or null when there is none. Entry actions
     * check for null first.
     * The row picked in the friend or gang lists. It is cleared whenever the list or page changes.
     */
    protected Record selectedEntry;
    /**
     * The current stall tab, which doubles as the pack id. "sell" stamps it on a new sale slot and
     * takes the sold quantity from Player.instance.getCachedEquip(packId).
     */
    protected int packId;
    /**
     * A mode flag with values 0 and 1. "salenum" and "saleprice" set 1, while "giveback", "frpet",
     * "shoutan" and packet 4132 set 0; "onac" moves the selected pet onto the sale list only when
     * it is 0, so price entry for an item never adds a pet.
     */
    protected int originY;
    /**
     * The long that ends packet 4135. Both purchase requests (16/38) send it back unchanged after
     * the stall owner id.
     */
    protected long lastTick;
    /**
     * The other player an action targets: set by "actrl", "slmytm" and "slfdtm", read by the
     * player and team commands. Many of the player commands clear it after sending, packet 4110
     * clears it, and unload sets it to null.
     */
    protected Player player;
    /**
     * Players near the local player, rebuilt by packet 771 and emptied by packet 767. The "inac"
     * command lists them; the local player is left out when the list is built.
     */
    protected Vector playersAround;
    /**
     * Returns the first visible sibling after `after`, or the first visible child of the list when
     * after is null, and null when none is left. Calling it again with its previous result walks
     * only the visible rows, which getItemAt and the stall loops in handleTradeCommand use.
     */
    private static Widget findVisibleChild(ItemList list, Widget after) {
        Widget current;
        if (after != null)
            current = after.nextSibling;
        else
            current = list.getFirst();
        while (current != null) {
            if (current.isVisible()) {
                return current;
            }
            current = current.nextSibling;
        }
        return null;
    }
    /**
     * HUD parts of the risk screen, looked up by getRiskScreen and set to null by unload.
     */
    public Widget miniMapPanel;
    public Widget activityScreen;
    public Widget killMeter;
    public Widget friendScreen;
    public Widget roleHead;
    public Widget petHead;
    public Widget unreadMailSlot;
    public Widget bagFullSlot;
    /** The map's recharge list ("rech"), a HUD part RiskScene draws and hit-tests. */
    public Widget rechargePanel;
    /**
     * Looked up under the role head as "hanmt", "hpc", "mpc", "expc" and "levc" by getRiskScreen;
     * roleHead has to exist there or these lookups throw.
     */
    public Widget headSlot;
    public Widget roleHpGauge;
    public Widget roleMpGauge;
    public Widget roleExpGauge;
    public Widget roleNameLabel;
    /**
     * The role head's "radd" and "radd1" children, hidden right after lookup when present.
     */
    public Widget roleAdd;
    public Widget roleAdd1;
    /**
     * The pet head's "hanmt" child, cast to Board. Packet 762 refreshes it with the team member
     * list, or with null when the player has no team.
     */
    public Board battleInfo;
    /**
     * The bid sent with request 12/34. Packet 3105 resets it to 0, touch input stores it through
     * "onac", and keypad UI parses it from the "bmfi" field at send time.
     */
    protected int bidAmount = 0;
    /**
     * The reward id that "sendrewa" sends. The reward "menu" action sets it from the chosen row,
     * and going to the reward screen or packet 4143 resets it to 0.
     */
    protected int rewardId = 0;
    public boolean isBusy = false;
    /**
     * Cleared by releaseGame.
     */
    public Hashtable lookup = new Hashtable();

    /**
     * Creates the object on first call and returns the same one afterwards; the static field is
     * public, so other code can also read instance directly.
     */
    public static ClientCommandHandler getInstance() {
        if (instance == null)
            instance = new ClientCommandHandler();
        return instance;
    }

    /**
     * Builds markup text for the info dialog: label and value pairs joined by <br/> tags, taken
     * from the record's name, type, grade and its "nop", "time", "npcn" and "desc" strings.
     */
    private static String buildActivityInfo(Record activity) {
        StringBuffer buf = new StringBuffer();
        buf.append("T\u00ean ho\u1ea1t \u0111\u1ed9ng:").append(activity.getName()).append("<br/>").append("Lo\u1ea1i ho\u1ea1t \u0111\u1ed9ng:").append(activity.getType()).append("<br/>").append("C\u1ea5p tham gia:").append(activity.getGrade()).append("<br/>").append("S\u1ed1 ng\u01b0\u1eddi tham gia:").append(activity.getString("nop")).append("<br/>").append("Th\u1eddi gian ho\u1ea1t \u0111\u1ed9ng:").append(activity.getString("time")).append("<br/>");
        String npcName = activity.getString("npcn");
        // The NPC line appears only when "npcn" is non-empty; its link action findw(map,x,y) is
        // caught by the inff branch of handleCommand, which stores the three values and offers a
        // menu to walk there.
        if (!"".equals(npcName)) {
            String npcLink = DateFormatter.wrapTag(npcName, "a", new String[]{"href", "findw(" + activity.getInt("npcm") + "," + activity.getInt("npcx") + "," + activity.getInt("npcy") + ")", "ct", "cgreen"});
            buf.append("NPC ho\u1ea1t \u0111\u1ed9ng:").append(npcLink).append("<br/>");
        }
        // The reward description comes last with no trailing <br/>.
        buf.append("Ph\u1ea7n th\u01b0\u1edfng ho\u1ea1t \u0111\u1ed9ng:").append(activity.getString("desc"));
        return buf.toString();
    }

    /**
     * Request 3/4: the map id as an int, then x and y written as single bytes through byteValue,
     * so only their low 8 bits travel; for example x = 300 goes out as 44.
     */
    public static void sendPosition(int mapId, Integer mapX, Integer mapY) {
        packetBuilder.createPacket((byte)3, (byte)4).writeInt(mapId).writeByte(mapX.byteValue()).writeByte(mapY.byteValue()).send();
    }

    /**
     * The page is written as a short, so only its low 16 bits reach the server.
     */
    private static void requestRankingPage(String kind, int page) {
        packetBuilder.createPacket((byte)16, (byte)44).writeString(kind).writeShort(page).send();
    }

    /**
     * Sends the recharge card entered on the "rech" screen; other commands and other screens fall
     * through with false.
     */
    private static boolean handleRecharge(Object cmd) {
        boolean handled = false;
        // These closes run for every command that reaches this handler in the chain, including
        // ones it then does not handle.
        MainMIDlet.closeMenu();
        MainMIDlet.closeDialog();
        MainMIDlet.closePopup();
        Widget widget = Game.getCurrentScreen();
        if (widget != null && "rech".equals(widget.name)) {
            if ("recharge".equals(cmd)) {
                Attributes params = null;
                // The rech screen's data is the pay row that handlePayAction copied title, type
                // and opt into, and it also carries that row's id and money.
                params = widget.getData();
                String number = ((EditField)widget.getChild("num")).getText();
                String password = ((EditField)widget.getChild("psd")).getText();
                // The card number is checked before the password; an empty field shows its message
                // and the command is still reported as handled, so nothing else processes it.
                if (number == null || "".equals(number)) {
                    MainMIDlet.showMessage("S\u1ed1 th\u1ebb n\u1ea1p kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng");
                    handled = true;
                } else if (password == null || "".equals(password)) {
                    MainMIDlet.showMessage("M\u1eadt kh\u1ea9u th\u1ebb n\u1ea1p kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng");
                    handled = true;
                } else {
                    MainMIDlet.closeMenu();
                    MainMIDlet.closeDialog();
                    MainMIDlet.closePopup();
                    // Backing out of the form happens before the request is built, and the request
                    // is built from values already read out of the fields.
                    Game.dispatch(new Command("!back"));
                    // Request 20/2: type string, id as a short, money as an int, then the card
                    // number and password strings.
                    packetBuilder.createPacket((byte)20, (byte)2).writeString(params.getString("type")).writeShort(params.getInt("id")).writeInt(params.getInt("money")).writeString(number).writeString(password).send();
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Does nothing unless a queue exists, the character has a route and the fnwy screen is open.
     * An empty queue closes both route forms; otherwise a finished route swaps in the arrival
     * page, and an int[] head is dropped once the character stands on its tile. A String head
     * stays for walkToNextTarget.
     */
    public static void advanceRoute() {
        if (routeQueue != null && Player.instance != null && Player.instance.getCharacter() != null && Player.instance.getCharacter().getRoute() != null && MainMIDlet.findScreen("fnwy") != null) {
            // A queue emptied earlier means the route is done, so both forms are closed here.
            if (routeQueue.size() == 0) {
                disposeScreens();
            } else {
                Object navElement = routeQueue.elementAt(0);
                // On a finished route the route form is swapped for "fnwy1" and routeForm is
                // cleared. The casts require routeForm to match the current UI mode.
                if (Player.instance.getCharacter().isRouteFinished()) {
                    if (MainMIDlet.isTouchUi()) {
                        arrivalForm = ((TouchForm)routeForm).getPage("fnwy1");
                        routeForm.close();
                        MainMIDlet.show((TouchForm)arrivalForm);
                    } else {
                        arrivalForm = ((KeypadForm)routeForm).getPage("fnwy1");
                        routeForm.close();
                        MainMIDlet.show((KeypadForm)arrivalForm);
                    }
                    routeForm = null;
                } else if (!(navElement instanceof String)) {
                    // Only a tile pair is compared with the character's position; map-name steps
                    // are removed in walkToNextTarget when the current map matches them.
                    int[] nav = (int[])navElement;
                    if (Player.instance.getCharacter().getTileX() == nav[0] && Player.instance.getCharacter().getTileY() == nav[1]) {
                        routeQueue.removeElementAt(0);
                    }
                }
            }
        }
    }

    /**
     * Handles two map display toggles and saves each change to the settings store; any other
     * command returns false so the chain goes on.
     */
    private static boolean handleToggles(Object cmd) {
        int off = 0;
        boolean handled = true;
        if ("shrm".equals(cmd)) {
            // sceneState and hudMode flip between 0 and 1 together; both are written as "uhmp" and
            // "umap" before saving.
            RiskScene.sceneState = RiskScene.sceneState == 0 ? 1 : 0;
            RiskScene.hudMode = RiskScene.hudMode == 0 ? 1 : off;
            MainMIDlet.settings.putInt("uhmp", RiskScene.sceneState);
            MainMIDlet.settings.putInt("umap", RiskScene.hudMode);
            MainMIDlet.saveSettings();
        } else if ("snrn".equals(cmd)) {
            // Both pan values advance by the RiskScene helpers and are stored under "oname" and
            // "uanmt"; the stored values are whatever the helpers left in panX and panY.
            RiskScene.increasePanX();
            RiskScene.increasePanY();
            MainMIDlet.settings.putInt("oname", RiskScene.panX);
            MainMIDlet.settings.putInt("uanmt", RiskScene.panY);
            MainMIDlet.saveSettings();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Handles the bid screen "bjbm": opening number entry, storing the entered number and sending
     * the bid. Nothing is handled while that screen is absent.
     */
    private boolean handleBidAction(Object cmd, Object[] args) {
        boolean handled = false;
        Widget widget = MainMIDlet.findScreen("bjbm");
        if (widget != null) {
            if ("inpp".equals(cmd)) {
                // Number entry starts from 100000 and is capped at the screen's "bpzj" value.
                MainMIDlet.showNumberInput("", 100000, widget.getData().getInt("bpzj"), widget.getChild("bmfi"), null);
                handled = true;
            } else if (MainMIDlet.handleCommonCommand(cmd, args)) {
                handled = true;
            } else if ("onac".equals(cmd)) {
                // Stores the number typed into the input dialog; the touch path of "bzbm" sends
                // this stored value.
                this.bidAmount = MainMIDlet.getInputNumber();
                handled = MainMIDlet.getInputTarget() != null ? true : true;
            } else if ("bzbm".equals(cmd)) {
                // On keypad UI the field text is parsed directly, and non-numeric or empty text
                // sends nothing. On touch UI the value stored by "onac" is sent.
                if (!MainMIDlet.isTouchUi()) {
                    EditField amountField = (EditField)widget.getChild("bmfi");
                    if (amountField != null) {
                        try {
                            // On keypad UI the field text replaces the stored bid before sending;
                            // an empty or non-numeric field ends the command here with nothing
                            // sent.
                            this.bidAmount = Integer.parseInt(amountField.getText());
                        } catch (NumberFormatException e) {
                            return true;
                        }
                    }
                }
                // Request 12/34 carrying the bid as an int.
                packetBuilder.createPacket((byte)12, (byte)34).writeInt(this.bidAmount).send();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Request 16/1 with the role id; addFriendByName below sends a name instead.
     */
    public static void addFriend(int roleId) {
        packetBuilder.createPacket((byte)16, (byte)1).writeInt(roleId).send();
    }

    /**
     * Handles the map, scene, player and route packets. It returns true only when the packet's
     * resultCode is 3, whatever the command, so for other result codes handlePacket still offers
     * the packet to the later handlers.
     */
    private boolean preHandlePacket(Packet packet) {
        switch (packet.getCommand()) {
            // 759: the map id for the current scene.
            case 759: {
                int mapId = packet.readInt();
                RiskScene.instance.setMapId(mapId);
                break;
            }
            // 760: a scene change announced by name. A fresh RiskScene is kept in
            // RiskScene.suspended while the map description opens, and the thread waits one second
            // unless skipsDelay says otherwise.
            case 760: {
                String sceneName = packet.readString();
                RiskScene.suspended = new RiskScene();
                RiskScene.openMapWithDescription(sceneName);
                if (!MainMIDlet.skipsDelay()) {
                    GameCanvas.delay(1000);
                }
                break;
            }
            // 761: places the character on a tile, then posts timer key 4369 to this object;
            // onTimer answers that key by updating the board.
            case 761: {
                int tileX = packet.readCoordinate();
                int tileY = packet.readCoordinate();
                Player.instance.getCharacter().setTile(tileX, tileY);
                GameCanvas.instance.postEvent(this, 4369);
                break;
            }
            // 762: the map is ready. The whole case is skipped while the scene has no board yet.
            case 762:
                if (RiskScene.instance.getBoard() != null) {
                    byte mode = packet.readByte();
                    // A mode byte of 0 gives view level 0 and any other value gives 3.
                    Player.instance.setViewLevel(mode == 0 ? 0 : 3);
                    EaMIDlet.getInstance().getDisplay();
                    MenuScreen current = ScreenManager.getCurrent();
                    // A text entry screen left open during loading keeps its text as the chat
                    // draft before the canvas is shown again.
                    if (current instanceof GameScreen) {
                        String text = ((EditItem)((GameScreen)current).getItem(0)).getText();
                        System.out.println(new StringBuffer("text=========").append(text).toString());
                        ChatController.getInstance().draft = text;
                        EaMIDlet.getInstance().getDisplay().setCurrent((GameCanvas)EaMIDlet.getCanvas());
                    }
                    // The player is re-added and followed before the risk screen is shown, so the
                    // first drawn frame is centered on the character.
                    RiskScene scene = RiskScene.instance;
                    scene.addEntity(Player.instance);
                    scene.getBoard().follow(Player.instance.getCharacter());
                    scene.restorePlayers();
                    Menu2 menu = getRiskScreen();
                    MainMIDlet.show(menu);
                    Widget mapItem = menu.getChild("rik");
                    mapItem.setHandler(1, scene);
                    // The root is invalidated before the map item's width and height are read, and
                    // the board is sized to those values.
                    Game.getRoot().invalidate();
                    RiskScene.viewWidth = mapItem.getWidth();
                    RiskScene.viewHeight = mapItem.getHeight();
                    scene.getBoard().setSize(RiskScene.viewWidth, RiskScene.viewHeight);
                    scene.getBoard().setActive(true);
                    scene.getBoard().refresh();
                    // Loading is marked finished and the suspended scene dropped only after the
                    // board is active.
                    MapCache.instance.finishLoading();
                    RiskScene.suspended = null;
                    MapCache.loading = false;
                    // A route in progress continues on the new map: when walking resumes and the
                    // arrival page is showing, that page is closed and the route form reopened in
                    // the current UI mode.
                    if (walkToNextTarget() && arrivalForm != null && arrivalForm.isShown()) {
                        arrivalForm.close();
                        if (MainMIDlet.isTouchUi()) {
                            routeForm = MainMIDlet.openTouchForm("fnwy", null);
                        } else {
                            routeForm = MainMIDlet.openKeypadForm("fnwy", null);
                        }
                    }
                    // Reads the static instance, so getInstance must have run.
                    if (instance.battleInfo != null) {
                        instance.battleInfo.update(Player.instance.getTeam() == null ? null : Player.instance.getTeam().getList());
                    }
                    RiskScene.instance.refreshMiniMap();
                    MainMIDlet.closeDialog();
                    GameCanvas.delay(50);
                }
                break;
            // 763: NPCs for the current map. Without a board the map is asked for by name with
            // request 3/8 and the NPC data is left unread.
            case 763: {
                if (RiskScene.instance.getBoard() == null) {
                    packetBuilder.createPacket((byte)3, (byte)8).writeString(RiskScene.instance.getMapName()).send();
                    break;
                }
                byte npcCount = packet.readByte();
                // Each NPC is an entity record followed by its menu data, both read straight from
                // the packet stream in that order.
                for (int n = 0; n < npcCount; n++) {
                    Entity npc = new Entity(packet.reader.stream, "npc");
                    npc.readMenuData(packet.reader.stream);
                    // The board is checked per NPC; the entities are read either way so the stream
                    // stays aligned.
                    if (RiskScene.instance.getBoard() != null) {
                        RiskScene.instance.addEntity(npc);
                    }
                }
                break;
            }
            // 764: sets the player's view level directly from an int.
            case 764:
                Player.instance.setViewLevel(packet.readInt());
                break;
            // 767: enter a new map. The old scene is disposed and released and nearby players are
            // cleared before the new scene is read, and the scene data comes before the two tile
            // coordinates in the stream.
            case 767: {
                if (RiskScene.instance != null) {
                    RiskScene.instance.dispose();
                    RiskScene.instance = null;
                }
                MainMIDlet.releaseScene();
                MapCache.instance.startLoading();
                if (this.playersAround != null) {
                    this.playersAround.removeAllElements();
                }
                System.gc();
                Thread.yield();
                // The loading flag is raised before the new scene is built; packet 762 lowers it
                // again.
                MapCache.loading = true;
                RiskScene scene = new RiskScene(packet.reader.stream);
                int tileX = packet.readCoordinate();
                int tileY = packet.readCoordinate();
                Player.instance.resetAll();
                Player.instance.getCharacter().getCamera().setTile(tileX, tileY);
                // The new scene is installed only after the camera is on its tile, and
                // Player.refreshAll then runs against it.
                RiskScene.instance = scene;
                Player.refreshAll();
                break;
            }
            // 771: players in the surrounding area, as groups that share a path. Groups in view
            // are placed on the board, the rest are skipped, and the collected list replaces
            // playersAround.
            case 771:
                try {
                    Vector others = new Vector();
                    byte groupCount = packet.readByte();
                    Hashtable shown = new Hashtable();
                    int ownGroupId = -1;
                    Hashtable ownGroup = new Hashtable();
                    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                        int groupId = packet.readInt();
                        String flag = packet.readString();
                        byte pointCount = packet.readByte();
                        // Array.newInstance with dimensions {pointCount, 2} gives an
                        // int[pointCount][2], one x, y pair per path point.
                        int[][] path = (int[][])Array.newInstance(int.class, new int[]{pointCount, 2});
                        int inView = 0;
                        int[] bounds;
                        if (RiskScene.instance.getBoard() != null) {
                            bounds = RiskScene.instance.getBoard().getViewport();
                        } else {
                            bounds = null;
                        }
                        for (int p = 0; p < pointCount; p++) {
                            path[p][0] = packet.readCoordinate();
                            path[p][1] = packet.readCoordinate();
                            // inView latches to 1 as soon as one path point falls inside the board
                            // viewport and does not return to 0; without a board it stays 0 for
                            // every group but the first.
                            inView = inView == 0 && bounds != null && Util.inRect(path[p][0], path[p][1], bounds[0], bounds[1], bounds[2], bounds[3])
                                    ? 1 : inView;
                        }
                        Entity leader = null;
                        byte memberCount = packet.readByte();
                        // the first group is the local player's own and is always shown
                        if (groupIndex == 0) {
                            Player.instance.batchUpdate = true;
                            inView = 1;
                            ownGroupId = groupId;
                        }
                        for (int m = 0; m < memberCount; m++) {
                            // Every member's three fields are read even when the group is out of
                            // view, so the stream stays aligned for the next group.
                            int playerId = packet.readInt();
                            int secondId = packet.readInt();
                            short look = packet.readShort();
                            if (inView != 0) {
                                // The third argument tells getPlayer whether the member belongs to
                                // the local player's group.
                                Player member = RiskScene.instance.getPlayer(playerId, secondId, ownGroupId == groupId);
                                member.setState(look);
                                if (ownGroupId == groupId) {
                                    ownGroup.put(new Integer(playerId), member);
                                }
                                shown.put(new Integer(playerId), member);
                                // A tile of -1 means the player has no position yet, so it starts
                                // on the first path point; when pointCount is 0 this index throws,
                                // which the catch at the end of the case logs.
                                if (member.getCharacter().getTileX() == -1 || member.getCharacter().getTileY() == -1) {
                                    member.getCharacter().setTile(path[0][0], path[0][1]);
                                }
                                member.setState(look);
                                // The first member becomes the leader and is added to the board
                                // directly; later members are moved to the leader's node before
                                // being added.
                                if (m == 0) {
                                    member.getCharacter().resetMotion();
                                    RiskScene.instance.addEntity(member);
                                    if (Player.instance == member) {
                                        // For the local player's group this ends the batch update
                                        // as soon as the local player is placed.
                                        Player.instance.batchUpdate = false;
                                        leader = member;
                                    } else {
                                        leader = member;
                                    }
                                } else {
                                    ActorState node = leader.getCharacter().getNode();
                                    RiskScene.instance.moveUnit(node, member.getCharacter());
                                    RiskScene.instance.addEntity(member);
                                }
                                // A member's pet is moved onto the member's own position.
                                if (member.getPet() != null) {
                                    RiskScene.instance.moveUnit(member.getCharacter(), member.getPet().getCharacter());
                                }
                                String currentFlag = member.getString("flyf");
                                Action action = member.getAnimation();
                                // The fly effect is refreshed only when the group's flag string
                                // differs from the stored "flyf" and the member has an animation.
                                if (!flag.equals(currentFlag) && action != null) {
                                    member.setString("flyf", flag);
                                    member.updateFlyEffect();
                                }
                                String treasure = member.getString("fbxx");
                                // A stored "fbxx" value starting with "fabao_" is compared with
                                // treasureKey; otherwise an empty value clears a leftover
                                // treasureKey and a changed fabaoName refreshes the animation when
                                // there is one.
                                if (!treasure.startsWith("fabao_")) {
                                    if ("".equals(treasure) && !"".equals(member.treasureKey)) {
                                        member.updateFabao();
                                    }
                                    if (!member.fabaoName.equals(treasure) && action != null) {
                                        member.updateFabaoAnim();
                                    }
                                } else if (!member.treasureKey.equals(treasure)) {
                                    member.updateFabao();
                                }
                                // The local player is left out of the nearby list.
                                if (member.getId() != Player.instance.getId()) {
                                    others.addElement(member);
                                }
                            }
                        }
                        // Only leaders of other groups get the group path as waypoints; the local
                        // player's own movement is not driven from this packet.
                        if (leader != null && leader != Player.instance) {
                            for (int p = 0; p < path.length; p++) {
                                leader.getCharacter().addWaypoint(path[p][0], path[p][1]);
                            }
                        }
                        if (groupIndex == 0) {
                            Player.instance.batchUpdate = false;
                        }
                    }
                    // Players listed by name only, with id, name, grade, job, sex and stall name
                    // "stanm". They are not placed on the board but are added to the nearby list.
                    byte listedCount = packet.readByte();
                    for (int n = 0; n < listedCount; n++) {
                        Player listed = new Player();
                        listed.setInt("id", packet.readInt());
                        listed.setString("name", packet.readString());
                        listed.setInt("grade", packet.readShort());
                        listed.setString("job", packet.readString());
                        listed.setString("sex", packet.readString());
                        listed.setString("stanm", packet.readString());
                        others.addElement(listed);
                    }
                    // Own-group players are applied before the wider shown set. On an exception,
                    // both updates and the assignment to playersAround are skipped, so the previous list
                    // stays.
                    RiskScene.instance.removeMissingPlayers(ownGroup, true);
                    RiskScene.instance.removeMissingPlayers(shown, false);
                    this.playersAround = others;
                    break;
                } catch (Exception e) {
                    Logger.error("riskFrame 3*3", e);
                    break;
                }
            // 772: a new route. The character's route and the old forms are cleared first, then
            // the queue is rebuilt from the step names plus the final tile pair.
            case 772: {
                Player.instance.getCharacter().clearRoute();
                disposeScreens();
                routeQueue = new Vector();
                short stepCount = packet.readShort();
                for (int n = 0; n < stepCount; n++) {
                    routeQueue.addElement(packet.readString());
                }
                int tileX = packet.readCoordinate();
                int tileY = packet.readCoordinate();
                routeQueue.addElement(new int[]{tileX, tileY});
                // The route form opens only when walking actually started; an unknown map name
                // clears the queue and shows a message instead.
                if (walkToNextTarget()) {
                    if (MainMIDlet.isTouchUi()) {
                        routeForm = MainMIDlet.openTouchForm("fnwy", null);
                        break;
                    }
                    routeForm = MainMIDlet.openKeypadForm("fnwy", null);
                }
                break;
            }
            case 774:
                MainMIDlet.showDialog(packet.readString(), new String[] {"Quay l\u1ea1i"}, new String[] {"close"});
                break;
            // 775: destinations for one target. Each row's action is senf(targetId,x,y); the
            // "splt" screen is loaded only when the count is positive.
            case 775: {
                int targetId = packet.readInt();
                short count = packet.readShort();
                KeypadForm form;
                ItemList list;
                if (count > 0) {
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    form = MainMIDlet.loadScreen("splt", null);
                    list = (ItemList)form.getChild("ptlt");
                } else {
                    form = null;
                    list = null;
                }
                for (int n = 0; n < count; n++) {
                    // Each label and coordinate pair is read whether or not a form exists, keeping
                    // the stream aligned.
                    String label = packet.readString();
                    int x = packet.readCoordinate();
                    int y = packet.readCoordinate();
                    if (form != null) {
                        Attributes attrs = new Attributes();
                        attrs.put("left", label);
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        (list.add(attrs))
                                .setAction(new StringBuffer("senf(").append(targetId).append(",").append(x).append(",").append(y)
                                .append(")").toString());
                    }
                }
                if (form != null) {
                    MainMIDlet.show(form);
                }
                break;
            }
            // 776: map data. The remaining bytes are copied out, the stream is reset to its mark
            // so readMap parses the same bytes, and the board is installed before caching.
            case 776:
                try {
                    DataInputStream input = packet.reader.stream;
                    byte[] data = new byte[packet.reader.size()];
                    try {
                        input.readFully(data);
                        input.reset();
                        MapBoard map = (MapBoard)MapCache.instance.readMap(input);
                        RiskScene.instance.setBoard(map);
                        // keep the raw map data and remember its version
                        if (MapCache.cacheEnabled) {
                            // The raw bytes are saved under the map's file name; the version table
                            // is rewritten only when that save succeeds and the stored version
                            // differs.
                            if (MapCache.instance.save(map.fileName, data)) {
                                String sceneName = RiskScene.instance.getMapName();
                                int version = map.version;
                                // getMapVersion loads dataStore on first use, which the put on the
                                // next line relies on; a map not yet stored reads as 0.
                                if (getMapVersion(sceneName) != version) {
                                    dataStore.put(sceneName, version);
                                    MapCache.instance.save("mapv.bprp", dataStore.toBytes());
                                }
                            } else {
                                Logger.warn("L\u01b0u d\u1eef li\u1ec7u b\u1ea3n \u0111\u1ed3 th\u1ea5t b\u1ea1i ");
                            }
                        }
                    } catch (Exception e) {
                        Logger.warn("3-8Th\u1ea5t b\u1ea1i", e);
                    } finally {
                        if (input != null) {
                            input.close();
                        }
                    }
                    break;
                } catch (Exception e) {
                    Logger.warn("RiskFram create board", e);
                    break;
                }
            default:
                break;
        }
        // resultCode 3 is the only case reported as consumed here.
        return packet.resultCode == 3;
    }

    /**
     * Handles the login reward screen "dljl": showing a row's description and asking for a reward
     * item's details.
     */
    private static boolean handleLoginRewardAction(Object cmd, Object[] args) {
        boolean handled = false;
        Widget widget = MainMIDlet.findScreen("dljl");
        if (widget != null) {
            if ("menu".equals(cmd)) {
                // A null row argument is consumed with no change.
                Attributes params = args[0] != null ? (Attributes)args[0] : null;
                if (params == null) {
                    handled = true;
                } else {
                    TextBox2 desc = (TextBox2)widget.getChild("desc");
                    if (desc != null) {
                        // The row's "index" picks the loginRewardTable row, and column 2 of that
                        // row is the description.
                        desc.setText(loginRewardTable[params.getInt("index")][2]);
                    }
                    handled = true;
                }
            } else if ("sech".equals(cmd)) {
                // The argument is parsed as the prop id; a non-numeric string throws
                // NumberFormatException out of this method.
                int pid = Integer.parseInt((String)args[0]);
                ItemMenuHandler.instance.sendPropRequest(pid);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Request 2/11 with the role id.
     */
    public static void requestGameInfo(int roleId) {
        packetBuilder.createPacket((byte)2, (byte)11).writeInt(roleId).send();
    }

    /**
     * Request 16/12 with the name; a null or empty name sends nothing.
     */
    public static void addFriendByName(String name) {
        if (name != null && !"".equals(name)) {
            packetBuilder.createPacket((byte)16, (byte)12).writeString(name).send();
        }
    }

    /**
     * Handles the activity list, activity details and the reward list packets.
     */
    private boolean handleActivityPacket(Packet packet) {
        boolean result = false;
        switch (packet.getCommand()) {
            case 4116: {
                Widget activityScreen = MainMIDlet.findScreen("acti");
                // With the activity screen closed the packet is still reported handled, but its
                // data is left unread.
                if (activityScreen == null) {
                    result = true;
                    break;
                }
                ItemList list = (ItemList) activityScreen.getChild("list");
                list.clear();
                // one list of entries per day of the week; only the first is shown
                cycleItems = new Attributes[7][];
                for (int day = 0; day < 7; day++) {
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
                        // Only day 0 fills the visible list at once, matching the label
                        // showActivity sets; the other days wait in cycleItems for the "set"
                        // action.
                        if (day == 0) {
                            list.add(entry);
                        }
                        cycleItems[day][index] = entry;
                    }
                }
                MainMIDlet.closeDialog();
                result = true;
                break;
            }
            // 4117: one activity record. It is cached by id, so the next "show" for the same
            // activity opens the dialog without asking the server.
            case 4117: {
                Record record = new Record();
                record.load(packet.reader.stream, "acti");
                cachedLookups.put(new Integer(record.getId()), record);
                showInfoDialog(buildActivityInfo(record));
                result = true;
                break;
            }
            case 4142: {
                short count = packet.readShort();
                // each row: id, tag, left text, right text
                String[][] rewards = new String[count][4];
                for (int index = 0; index < count; index++) {
                    rewards[index][0] = new StringBuffer().append(packet.readInt()).toString();
                    rewards[index][1] = packet.readString();
                    rewards[index][2] = packet.readString();
                    rewards[index][3] = packet.readString();
                }
                Widget rewardScreen = MainMIDlet.findScreen("rewa");
                // The reward screen opens on demand, after any dialog is closed.
                if (rewardScreen == null) {
                    MainMIDlet.closeDialog();
                    rewardScreen = MainMIDlet.openScreen("rewa", new Attributes());
                }
                ItemList list = (ItemList) rewardScreen.getChild("rewali");
                list.clear();
                for (int index = 0; index < rewards.length; index++) {
                    Attributes entry = new Attributes();
                    entry.put("left", rewards[index][2]);
                    entry.put("right", rewards[index][3]);
                    entry.put("id", rewards[index][0]);
                    entry.put("tag", rewards[index][1]);
                    list.add(entry);
                }
                result = true;
                break;
            }
            case 4143: {
                // Clearing rewardId drops any reward id picked earlier before the reward data is
                // requested again.
                rewardId = 0;
                packetBuilder.createPacket((byte) 16, (byte) 46).send();
                result = true;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Handles the rebuild countdown, friend and blacklist pages, the school list pages and the
     * hydf progress and reward lists.
     */
    private boolean handleFriendPacket(Packet packet) {
        boolean result;
        short count;
        switch (packet.getCommand()) {
            // 4095: a countdown in minutes. Any running timer 4368 is cancelled first so only one
            // runs.
            case 4095: {
                count = packet.readShort();
                if (Scheduler.instance.isScheduled(this, 4368)) {
                    Scheduler.instance.cancel(this, 4368);
                }
                if (count <= 0) {
                    result = true;
                    break;
                }
                // Timer 4368 fires every 60 seconds, count times. onTimer lowers pendingHits and
                // redraws the notice on each tick; for example count 3 shows 3, then 2 after a
                // minute.
                Scheduler.instance.schedule(this, 4368, 60000L, 60000L, count);
                RiskScene.pendingHits = count;
                showRebuildNotice();
                result = true;
                break;
            }
            // 4104: one page of friends. Each row is id, name, "yhdu" int, grade short, job, sex
            // and an online byte.
            case 4104: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen == null) {
                    result = true;
                    break;
                }
                int index = 0;
                friendScreen.getData().getString("tag");
                MainMIDlet.closeDialog();
                ItemList list = (ItemList) friendScreen.getChild("hylt");
                int page = packet.readShort();
                int pageSize = packet.readShort();
                MainFrameHandler.instance.updatePageLabel(list, page, pageSize, friendScreen.getChild("page"));
                count = packet.readShort();
                while (index < count) {
                    Record record = new Record();
                    record.setInt("id", packet.readInt());
                    record.setString("name", packet.readString());
                    record.setInt("yhdu", packet.readInt());
                    record.setInt("grade", packet.readShort());
                    record.setString("job", packet.readString());
                    record.setString("sex", packet.readString());
                    record.setInt("online", packet.readByte());
                    MainMIDlet.closeDialog();
                    // An online byte of 0 appends "(Offline)" to the name in the left column.
                    record.put("left", record.getName()
                            + (record.getInt("online") == 0 ? "(Offline)" : ""));
                    record.put("mid", record.getString("yhdu"));
                    record.put("right", record.getGrade());
                    list.add(record);
                    MainMIDlet.closeDialog();
                    index++;
                }
                MainFrameHandler.instance.finishList(list);
                // A row's menu (hymu) offers the pages around the one it was opened on: a new page closes it.
                MainMIDlet.closeMenu();
                result = true;
                break;
            }
            // 4105: the friend picked earlier is removed from the list and the selection cleared.
            case 4105: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen != null) {
                    ItemList list = (ItemList) friendScreen.getChild("hylt");
                    list.remove(this.selectedEntry);
                    selectedEntry = null;
                }

                result = true;
                break;
            }
            // 4106: one page of the blacklist. The field order differs from 4104: job comes before
            // grade and there is no "yhdu" value.
            case 4106: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen == null) {
                    result = true;
                    break;
                }
                ItemList blacklist = (ItemList) friendScreen.getChild("helt");
                int page = packet.readShort();
                int pageSize = packet.readShort();
                MainFrameHandler.instance.updatePageLabel(blacklist, page, pageSize, friendScreen.getChild("page"));
                friendScreen.getData().getString("tag");
                MainMIDlet.closeDialog();
                count = packet.readShort();
                for (int a = 0; a < count; a++) {
                    Record record = new Record();
                    record.setInt("id", packet.readInt());
                    record.setString("name", packet.readString());
                    record.setString("job", packet.readString());
                    record.setInt("grade", packet.readShort());
                    record.setString("sex", packet.readString());
                    record.setInt("online", packet.readByte());
                    // The icon name joins "ui_" with the job and sex strings.
                    record.setString("icon", new StringBuffer("ui_")
                            .append(record.getString("job")).append(record.getString("sex")).toString());
                    record.put("left", record.getName());
                    record.put("mid", Formatter.jobName(record.getString("job")));
                    MainMIDlet.closeDialog();
                    record.put("right", record.getGrade());
                    blacklist.add(record);
                    MainMIDlet.closeDialog();
                }
                MainFrameHandler.instance.finishList(blacklist);
                MainMIDlet.closeMenu();
                result = true;
                break;
            }
            // 4107: removes the picked entry from the blacklist.
            case 4107: {
                Widget friendScreen = MainMIDlet.findScreen("frdy");
                if (friendScreen != null) {
                    ItemList list = (ItemList) friendScreen.getChild("helt");
                    list.remove(this.selectedEntry);
                    selectedEntry = null;
                }
                result = true;
                break;
            }
            // 4108 and 4109 are acknowledged with no change.
            case 4108:
                result = true;
                break;
            // 4128: updates the picked row on the "bsst" list.
            case 4128: {
                Widget bangScreen = MainMIDlet.findScreen("bsst");
                if (bangScreen != null) {
                    // The menu and dialog close only when applyStatChange returns false.
                    boolean needsRefresh = !MainFrameHandler.instance.applyStatChange(bangScreen.getChild("list"),
                            selectedEntry, "", new Integer(0));
                    if (needsRefresh) {
                        selectedEntry = null;
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                    }
                }

                result = true;
                break;
            }
            case 4109:
                result = true;
                break;
            // 4125 and 4129 share one layout: page, page size, then rows of id, name, grade and
            // job.
            case 4125:
            case 4129: {
                Widget bangScreen = MainMIDlet.findScreen("bsst");
                if (bangScreen == null) {
                    result = true;
                    break;
                }
                ItemList list = (ItemList) bangScreen.getChild("list");

                int page = packet.readShort();
                int pageSize = packet.readShort();

                MainFrameHandler.instance.updatePageLabel(list, page, pageSize, bangScreen.getChild("page"));
                count = packet.readShort();

                for (int a = 0; a < count; a++) {
                    Record record = new Record();
                    record.setInt("id", packet.readInt());
                    record.setString("name", packet.readString());
                    record.setInt("grade", packet.readShort());
                    record.setString("job", packet.readString());

                    record.put("left", record.getName());
                    record.put("mid", record.getGrade());
                    record.put("right", Formatter.jobName(record.getString("job")));
                    list.add(record);
                }
                MainFrameHandler.instance.finishList(list);
                // As for the friends: the row menu (stmu) closes with the page it was opened on.
                MainMIDlet.closeMenu();
                result = true;
                break;
            }
            // 4144: two lists for the hydf screen. Progress rows are name, done, total and a
            // message, shown as done/total such as 3/5; reward rows are id, name and a state byte.
            case 4144: {
                Widget hydf = MainMIDlet.findScreen("hydf");
                if (hydf == null) {
                    result = true;
                    break;
                }

                Attributes attributes = hydf.getData();
                short hydCount = packet.readShort();
                ItemList hydList = (ItemList) hydf.getChild("hydlist");
                hydList.clear();
                for (int a = 0; a < hydCount; a++) {
                    String name = packet.readString();
                    short done = packet.readShort();
                    short total = packet.readShort();
                    String mes = packet.readString();
                    Attributes row = new Attributes();
                    row.put("name", name);
                    row.put("left", name);
                    row.put("right", "" + done + "/" + total);
                    row.put("mes", mes);
                    hydList.add(row);
                }

                // A single short between the two lists is stored as "mhyd" on the screen data.
                attributes.put("mhyd", packet.readShort());

                short jiCount = packet.readShort();
                ItemList jiList = (ItemList) hydf.getChild("jilist");
                jiList.clear();
                for (int a = 0; a < jiCount; a++) {
                    int id = packet.readInt();
                    String name = packet.readString();
                    byte state = packet.readByte();
                    Attributes row = new Attributes();
                    row.put("left", name);
                    // State 1 and state 2 each pick their own label, and any other value picks the
                    // third; "jlmenu" enables claiming only for state 1.
                    row.put("right", state == 1 ? "Có thể nhận" : (state == 2 ? "Đã nhận" : "Chưa đạt được"));

                    row.put("id", id);
                    row.put("name", name);
                    row.put("state", state);
                    jiList.add(row);
                }
                return true;

            }

            // 4145: asks for the hydf data again with 16/48, which arrives as 4144.
            case 4145: {
                packetBuilder.createPacket((byte) 16, (byte) 48).send();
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
     * Handles the hydf screen's tab switch, progress messages and reward claims; it returns false
     * while hydf is closed.
     */
    private boolean handleMenuEvent(Object action, Object[] arguments) {

        Widget hydf = MainMIDlet.findScreen("hydf");
        if (hydf == null) {
            return false;
        }
        if ("chag".equals(action)) {
            ((Container) ((Container) hydf.getChild("inar")).getCurrent().getContent()).nextTab();
            return true;
        } else if ("hydmenu".equals(action)) {
            // A null row argument is consumed with no dialog.
            Attributes selected = (Attributes) arguments[0];
            if (selected == null) {
                return true;
            }
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            MainMIDlet.closeDialog();
            MainMIDlet.showDialog(selected.getString("mes"), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
            return true;
        } else if ("jlmenu".equals(action)) {
            // The row is kept for "cklb" and "lqlb", which both do nothing until a row has been
            // picked.
            this.cachedParams = (Attributes) arguments[0];
            if (this.cachedParams == null) {
                return true;
            }
            int state = this.cachedParams.getInt("state");
            String[] active = new String[]{"lqitem"};
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            MainMIDlet.closeDialog();
            Menu menu = ((Menu2) hydf).getMenu("lqmenu");
            // the claim item is enabled only while the reward is claimable
            MainFrameHandler.setButtonsEnabled(menu, state == 1 ? active : null, state == 1 ? null : active);
            MainMIDlet.show(menu);
            return true;
        } else if ("cklb".equals(action)) {
            if (this.cachedParams == null) {
                return true;
            }
            // Asks for the item details of the chosen reward.
            ItemMenuHandler.sendPropRequest(this.cachedParams.getInt("id"));
            return true;
        } else if ("lqlb".equals(action)) {
            if (this.cachedParams == null) {
                return true;
            }
            // Request 16/49 claims the reward with the row's id.
            packetBuilder.createPacket((byte) 16, (byte) 49).writeInt(this.cachedParams.getInt("id")).send();
            return true;
        }
        return false;
    }

    /**
     * Only the screen lookup is done under the lock; the list rebuild runs after unlock and relies
     * on instance being set.
     */
    public static void refreshTaskScreen() {
        MainMIDlet.lock();
        boolean taskScreenOpen = MainMIDlet.findScreen("tkzy") != null;
        MainMIDlet.unlock();
        if (taskScreenOpen) {
            instance.refreshTaskList();
        }
    }

    /**
     * Handles the reward list actions while "rewa" is open: picking a reward and sending a code
     * for it.
     */
    private boolean handleRewardEvent(Object action, Object[] arguments) {
        boolean handled = false;
        if (MainMIDlet.findScreen("rewa") == null) {
            return handled;
        }
        if ("sendrewa".equals(action)) {
            String text = ((EditField) arguments[0]).getText();
            // Request 16/47: the chosen reward id and the typed text.
            packetBuilder.createPacket((byte) 16, (byte) 47).writeInt(this.rewardId).writeString(text).send();
            handled = true;
        } else if ("menu".equals(action)) {
            Attributes row = (Attributes) arguments[0];
            // rewardId holds the id of the chosen reward row. The later "sendrewa" action sends
            // this same value along with the typed code.
            this.rewardId = Integer.parseInt(row.getString("id"));
            // Rows tagged "code" ask for a code of up to 30 characters first; the field's action
            // "sendrewa(this)" passes the field back as the argument.
            if ("code".equals(row.getString("tag"))) {
                EditField editField = new EditField();
                editField.setMaxLength(30);
                editField.setAction("sendrewa(this)");
                editField.setTitle("Hãy nhập mã xác nhận nhận phần thưởng");
                editField.show();
            } else {
                // Rows without a code are claimed at once with an empty string.
                packetBuilder.createPacket((byte) 16, (byte) 47).writeInt(this.rewardId).writeString("").send();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Opens the "inff" screen with the text as its "desc"; handleCommand watches that screen for
     * the findw and senf link actions.
     */
    private static void showInfoDialog(String desc) {
        Attributes params = new Attributes();
        params.put("desc", desc);
        MainMIDlet.closeDialog();
        MainMIDlet.openScreen("inff", params);
    }

    /**
     * Each screen is closed if present, and both fields end up null either way. The route queue
     * is cleared last.
     */
    public static void disposeScreens() {
        if (routeForm != null) {
            routeForm.close();
        }
        routeForm = null;
        if (arrivalForm != null) {
            arrivalForm.close();
        }
        arrivalForm = null;
        clearRouteQueue();
    }

	/**
	 * Handles the "bgxl" settings screen: number entry for five thresholds and the save request.
	 */
	private static boolean handleMiscAction(Object command, Object[] args) {
		int noValue = -1;
		boolean handled = true;
		Widget widget = MainMIDlet.findScreen("bgxl");
		if(widget == null) {
			handled = false;
		} else if("setrhp".equals(command)) {
			// Each threshold accepts 1 to 99 and writes into the matching value field.
			MainMIDlet.showNumberInput("", 1, 99, widget.getChild("rolehpv"), null);
		} else if("setrmp".equals(command)) {
			MainMIDlet.showNumberInput("", 1, 99, widget.getChild("rolempv"), null);
		} else if("setphp".equals(command)) {
			MainMIDlet.showNumberInput("", 1, 99, widget.getChild("pethpv"), null);
		} else if("setpmp".equals(command)) {
			MainMIDlet.showNumberInput("", 1, 99, widget.getChild("petmpv"), null);
		} else if("setpzc".equals(command)) {
			MainMIDlet.showNumberInput("", 1, 99, widget.getChild("petzcv"), null);
		} else if(!MainMIDlet.handleCommonCommand(command, args)) {
			// While bgxl is open, "onac" ends here as handled, so handleBidAction later in the
			// chain does not receive it.
			if("onac".equals(command)) {
				if(MainMIDlet.getInputTarget() != null) {}
			} else if("setbgxl".equals(command)) {
				// Each setting is sent as its value when checked, or -1 when off
				Packet packet = packetBuilder.createPacket((byte)2, (byte)23);
				CheckBox roleHp = (CheckBox)widget.getChild("rolehp");
				EditField roleHpValue = (EditField)widget.getChild("rolehpv");
				// A checked box sends its field parsed as a byte and an unchecked one sends -1;
				// for example a checked "rolehp" with "50" sends 50. Text outside -128 to 127 or
				// non-numeric throws NumberFormatException.
				packet.writeByte(roleHp.isChecked() ? (int)Byte.parseByte(roleHpValue.getText()) : -1);
				CheckBox roleMp = (CheckBox)widget.getChild("rolemp");
				EditField roleMpValue = (EditField)widget.getChild("rolempv");
				packet.writeByte(roleMp.isChecked() ? (int)Byte.parseByte(roleMpValue.getText()) : -1);
				CheckBox petHp = (CheckBox)widget.getChild("pethp");
				EditField petHpValue = (EditField)widget.getChild("pethpv");
				packet.writeByte(petHp.isChecked() ? (int)Byte.parseByte(petHpValue.getText()) : -1);
				CheckBox petMp = (CheckBox)widget.getChild("petmp");
				EditField petMpValue = (EditField)widget.getChild("petmpv");
				packet.writeByte(petMp.isChecked() ? (int)Byte.parseByte(petMpValue.getText()) : -1);
				CheckBox petZc = (CheckBox)widget.getChild("petzc");
				EditField petZcValue = (EditField)widget.getChild("petzcv");
				packet.writeByte(petZc.isChecked() ? (int)Byte.parseByte(petZcValue.getText()) : -1);
				// The two final flags are sent as 1 when checked and -1 otherwise.
				packet.writeByte(((CheckBox)widget.getChild("zdxg")).isChecked() ? 1 : -1);
				packet.writeByte(((CheckBox)widget.getChild("zdbz")).isChecked() ? 1 : noValue);
				packet.send();
			} else {
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Handles the gang, alliance and building packets and the escort task counts.
	 */
	private boolean handleGuildPacket(Packet packet) {
		int i = 0;
		boolean handled;
		switch(packet.getCommand()) {
		// 3071: action power as a short; 0 empties and hides the label.
		case 3071:
			short level = packet.readShort();
			if(this.actionPowerLabel != null) {
				String statusText = level == 0 ? "" : new StringBuffer("L\u1ef1c h\u00e0nh \u0111\u1ed9ng:").append(level).toString();
				this.actionPowerLabel.setText(statusText);
				this.actionPowerLabel.setVisible(level != 0 ? true : i != 0);
			}
			handled = true;
			break;
		// 3075: one page of members, written to the gang screen's list when that screen is in "cy"
		// mode and otherwise to the "wptk" screen, which is opened if needed.
		case 3075:
			Widget widget = MainMIDlet.findScreen("gang");
			// i first serves as a flag for the gang case and is reused below as the row count.
			if(widget != null && "cy".equals(gangMode)) i = 1;
			if(i == 0) {
				widget = MainMIDlet.findScreen("wptk");
				if(widget == null) {
					widget = MainMIDlet.openScreen("wptk", null);
				}
			}
			ItemList list = (ItemList)widget.getChild("cylt");
			// Java evaluates arguments left to right, so the first short read becomes updatePageLabel's
			// second argument.
			MainFrameHandler.instance.updatePageLabel(list, packet.readShort(), packet.readShort(), widget.getChild("page"));
			i = packet.readShort();
			for(int j = 0; j < i; ++j) {
				// Each row is id, name, a short shown in the middle, then two names looked up
				// through Formatter; the right column joins the second with the first.
				Record record = new Record();
				record.setInt("id", packet.readInt());
				record.put("left", packet.readString());
				record.put("mid", packet.readShort());
				String post = Formatter.lookupName(packet.readString());
				String pash = Formatter.lookupName(packet.readString());
				MainMIDlet.closeDialog();
				StringBuffer rightText = new StringBuffer();
				// "Kh\u00f4ng" (none) is left out of the shown text
				if("Kh\u00f4ng".equals(pash)) {
					pash = "";
				}
				record.put("right", rightText.append(pash).append(post).toString());
				list.add(record);
			}
			// The two trailing bytes set the counters the wptk row menu shows.
			this.tradeTaskCount = packet.readByte();
			this.escortTaskCount = packet.readByte();
			MainFrameHandler.instance.finishList(list);
			MainMIDlet.closeMenu();
			MainMIDlet.closeDialog();
			MainMIDlet.closePopup();
			handled = true;
			break;
		// 3079: updates the picked member row on the gang member list.
		case 3079:
			Widget gangMenu = MainMIDlet.findScreen("gang");
			if(gangMenu != null && this.selectedEntry != null) {
				MainFrameHandler.instance.applyStatChange(gangMenu.getChild("cylt"), this.selectedEntry, "", new Integer(0));
			}
			handled = true;
			break;
		case 3080:
			// As in 3079: a selection cleared meanwhile (a list reloaded) leaves no row to change.
			if(this.selectedEntry == null) {
				handled = true;
				break;
			}
			// getParam reads values attached to the packet; the 12/8 requests in handleCommand
			// attach "tk" and "zw" with putParam and set this object as their listener.
			String pash = (String)packet.getParam("tk");
			String post = (String)packet.getParam("zw");
			// The raw tags are stored on the row before being turned into display names for the
			// right column.
			this.selectedEntry.setString("pash", pash);
			this.selectedEntry.setString("post", post);
			pash = Formatter.lookupName(pash);
			post = Formatter.lookupName(post);
			StringBuffer rightBuilder = new StringBuffer();
			if(pash.equals("Kh\u00f4ng")) {
				pash = "";
			}
			this.selectedEntry.put("right", rightBuilder.append(pash).append(post).toString());
			handled = true;
			break;
		// 3081: member details shown in the "qpif" screen as markup text with <br/> separators.
		case 3081:
			Menu infoMenu = MainMIDlet.openScreen("qpif", null);
			MainMIDlet.closeDialog();
			Label titleLabel = (Label)infoMenu.getChild("title");
			titleLabel.setText("Th\u00f4ng tin th\u00e0nh vi\u00ean");
			Record record = new Record();
			record.setInt("id", packet.readInt());
			record.setString("name", packet.readString());
			record.setString("sex", packet.readString());
			record.setString("job", packet.readString());
			// The two ints are shown as current/total contribution, for example 120/500.
			record.setInt("bpgxz", packet.readInt());
			record.setInt("tbpgxz", packet.readInt());
			record.setString("time", packet.readString());
			record.setString("zhiwei", packet.readString());
			record.setString("tang", packet.readString());
			StringBuffer text = new StringBuffer();
			text.append(new StringBuffer("T\u00ean :").append(record.getName()).toString());
			text.append("<br/>");
			text.append(new StringBuffer("ID:").append(record.getId()).toString());
			text.append("<br/>");
			text.append(new StringBuffer("Gi\u1edbi t\u00ednh:").append(Formatter.sexName(record.getString("sex"))).toString());
			text.append("<br/>");
			text.append(new StringBuffer("M\u00f4n ph\u00e1i:").append(Formatter.jobName(record.getString("job"))).toString());
			text.append("<br/>");
			text.append(new StringBuffer("C\u1ed1ng hi\u1ebfn bang:").append(record.getInt("bpgxz")).append("/").append(record.getInt("tbpgxz")).toString());
			text.append("<br/>");
			text.append(new StringBuffer("V\u00e0o bang:").append(record.getString("time")).toString());
			text.append("<br/>");
			text.append(new StringBuffer("Ch\u1ee9c nghi\u1ec7p:").append(Formatter.lookupName(record.getString("zhiwei"))).toString());
			text.append("<br/>");
			text.append(new StringBuffer("Thu\u1ed9c t\u00ednh:").append(Formatter.lookupName(record.getString("tang"))).toString());
			((TextBox2)infoMenu.getChild("box")).setText(text.toString());
			MainMIDlet.show(infoMenu);
			handled = true;
			break;
		// 3083: one page of gangs for the "sqga" screen, rows of id, name, grade, boss and member
		// count.
		case 3083:
			Widget allianceWidget = MainMIDlet.findScreen("sqga");
			if(allianceWidget == null) {
				allianceWidget = MainMIDlet.openScreen("sqga", null);
			}
			ItemList gangList = (ItemList)allianceWidget.getChild("bplt");
			MainFrameHandler.instance.updatePageLabel(gangList, packet.readShort(), packet.readShort(), allianceWidget.getChild("page"));
			i = packet.readShort();
			for(int j = 0; j < i; ++j) {
				Record gang = new Record();
				gang.setInt("id", packet.readInt());
				gang.setString("name", packet.readString());
				gang.setInt("grade", packet.readShort());
				gang.setString("boss", packet.readString());
				gang.setInt("num", packet.readShort());
				gang.put("left", gang.getName());
				gang.put("mid", gang.getGrade());
				gang.put("right", gang.getInt("num"));
				gangList.add(gang);
			}
			MainFrameHandler.instance.finishList(gangList);
			// As for the friends: the row menu (sqjb) closes with the page it was opened on.
			MainMIDlet.closeMenu();
			handled = true;
			break;
		// 3085: gang details loaded onto the gang screen; "mu" and "page" are then disabled, which
		// the "cy" and "sq" tabs enable again.
		case 3085:
			Widget gangWidget = MainMIDlet.findScreen("gang");
			if(gangWidget != null) {
				Record gangInfo = new Record();
				gangInfo.load(packet.reader.stream, "gang");
				gangInfo.applyTo(gangWidget, true);
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				MainFrameHandler guild = MainFrameHandler.instance;
				MainFrameHandler.setButtonsEnabled(gangWidget, null, new String[]{"mu", "page"});
			}
			handled = true;
			break;
		// 3086: updates the picked applicant row.
		case 3086:
			Widget gangRef = MainMIDlet.findScreen("gang");
			if(gangRef != null && this.selectedEntry != null) {
				MainFrameHandler.instance.applyStatChange(gangRef.getChild("sqlt"), this.selectedEntry, "", new Integer(0));
			}
			handled = true;
			break;
		// 3087: one page of applicants; "sqid" is kept separately from "id" because the approve
		// and reject requests send "sqid".
		case 3087:
			Widget applicantGang = MainMIDlet.findScreen("gang");
			if(applicantGang != null) {
				ItemList applicants = (ItemList)applicantGang.getChild("sqlt");
				MainFrameHandler.instance.updatePageLabel(applicants, packet.readShort(), packet.readShort(), applicantGang.getChild("page"));
				i = packet.readShort();
				for(int j = 0; j < i; ++j) {
					Record applicant = new Record();
					applicant.setInt("sqid", packet.readInt());
					applicant.setInt("id", packet.readInt());
					applicant.setString("name", packet.readString());
					applicant.setInt("grade", packet.readShort());
					applicant.setString("sqname", packet.readString());
					applicant.put("left", applicant.getName());
					applicant.put("mid", applicant.getGrade());
					applicant.put("right", applicant.get("sqname"));
					applicants.add(applicant);
				}
				MainFrameHandler.instance.finishList(applicants);
				MainMIDlet.closeMenu();
			}
			handled = true;
			break;
		// 3088: empties the applicant list.
		case 3088:
			Widget clearedGang = MainMIDlet.findScreen("gang");
			if(clearedGang != null) {
				ItemList applicants = (ItemList)clearedGang.getChild("sqlt");
				applicants.clear();
			}
			handled = true;
			break;
		// 3089: gang search results, laid out like 3083.
		case 3089:
			Widget applyScreen = MainMIDlet.findScreen("sqga");
			if(applyScreen == null) {
				applyScreen = MainMIDlet.openScreen("sqga", null);
			}
			ItemList gangs = (ItemList)applyScreen.getChild("bplt");
			// Unlike 3083, this replaces the whole list without updatePageLabel or finishList paging.
			gangs.clear();
			// Page numbers are read and ignored
			packet.readShort();
			packet.readShort();
			i = packet.readShort();
			for(int j = 0; j < i; ++j) {
				Record gang = new Record();
				gang.setInt("id", packet.readInt());
				gang.setString("name", packet.readString());
				gang.setInt("grade", packet.readShort());
				gang.setString("boss", packet.readString());
				gang.setInt("num", packet.readShort());
				MainMIDlet.closeDialog();
				gang.put("left", gang.getName());
				gang.put("mid", gang.getGrade());
				gang.put("right", gang.getInt("num"));
				gangs.add(gang);
			}
			handled = true;
			break;
		// 3090: the two task lists of the "wpfn" screen, the "ps" list first and then "hs", each a
		// byte count and rows of id, name, "zhiwei", "tang", count and grade.
		case 3090:
			this.selectedEntry = null;
			Widget wpfnScreen = MainMIDlet.findScreen("wpfn");
			if(wpfnScreen == null) {
				wpfnScreen = MainMIDlet.openScreen("wpfn", null);
			}
			String[] tabKeys = {"ps", "hs"};
			for(i = 0; i < tabKeys.length; ++i) {
				ItemList target = null;
				if("ps".equals(tabKeys[i])) {
					target = (ItemList)wpfnScreen.getChild("pslt");
				} else if("hs".equals(tabKeys[i])) {
					target = (ItemList)wpfnScreen.getChild("hslt");
				}
				// target is always set because the key array holds just "ps" and "hs".
				target.clear();
				byte count = packet.readByte();
				for(int j = 0; j < count; ++j) {
					Record member = new Record();
					member.setInt("id", packet.readInt());
					member.setString("name", packet.readString());
					member.setString("zhiwei", packet.readString());
					member.setString("tang", packet.readString());
					member.setInt("count", packet.readShort());
					member.setInt("grade", packet.readShort());
					member.put("left", member.getName());
					String tangName = Formatter.lookupName(member.getString("tang"));
					StringBuffer tangRight = new StringBuffer();
					if("Kh\u00f4ng".equals(tangName)) {
						tangName = "";
					}
					// The middle column joins the looked-up "tang" name, blank when it is the none
					// value, with the "zhiwei" name.
					member.put("mid", tangRight.append(tangName).append(Formatter.lookupName(member.getString("zhiwei"))).toString());
					member.put("right", member.get("count"));
					target.add(member);
				}
			}
			handled = true;
			break;
		case 3091:
			// Each flag is cleared when used, so a repeated 3091 counts only once. tradeTaskCount and
			// escortTaskCount stop at 6; a value of 6 stays 6.
			if(this.tradeTaskPending) {
				this.tradeTaskPending = false;
				if(this.tradeTaskCount < 6) {
					++this.tradeTaskCount;
				}
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				MainMIDlet.closeDialog();
			}
			if(this.escortTaskPending) {
				this.escortTaskPending = false;
				if(this.escortTaskCount < 6) {
					++this.escortTaskCount;
				}
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				MainMIDlet.closeDialog();
			}
			handled = true;
			break;
		// 3092: the reverse of 3091 for the pending kind: its counter drops by one, not below 0,
		// and the picked row is updated on that kind's list.
		case 3092:
			Widget wpfn = MainMIDlet.findScreen("wpfn");
			boolean refreshed = false;
			if(this.tradeTaskPending) {
				this.tradeTaskPending = false;
				if(this.tradeTaskCount > 0) {
					--this.tradeTaskCount;
				}
				refreshed = MainFrameHandler.instance.applyStatChange(wpfn.getChild("pslt"), this.selectedEntry, "", new Integer(0));
			}
			if(this.escortTaskPending) {
				this.escortTaskPending = false;
				if(this.escortTaskCount > 0) {
					--this.escortTaskCount;
				}
				refreshed = MainFrameHandler.instance.applyStatChange(wpfn.getChild("hslt"), this.selectedEntry, "", new Integer(0));
			}
			// The selection is dropped unless an applyStatChange call reported success.
			if(!refreshed) {
				this.selectedEntry = null;
			}
			handled = true;
			break;
		// 3099: stops the SkillFrame task with this id, the same call as 3098 in
		// handleOtherPacket.
		case 3099:
			SkillFrame.instance.stopTask(5256704);
			handled = true;
			break;
		// 3101: leaves the "bpjs" screen when it is open.
		case 3101:
			Widget bpjsScreen = MainMIDlet.findScreen("bpjs");
			MainMIDlet.closeMenu();
			MainMIDlet.closePopup();
			if(bpjsScreen != null) {
				MainMIDlet.closeDialog();
				Game.dispatch(new Command("!back"));
			}
			handled = true;
			break;
		// 3102: building data. A missing bpjs screen is opened with an empty "list_buf" list;
		// entries are appended to that list, so repeated packets add to the entries already there.
		case 3102:
			Widget jsWidget = MainMIDlet.findScreen("bpjs");
			if(jsWidget == null) {
				Attributes p = new Attributes();
				p.put("list_buf", new LinkedList());
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				jsWidget = MainMIDlet.openScreen("bpjs", p);
			}
			Attributes attrs = jsWidget.getData();
			LinkedList tagList = (LinkedList)attrs.get("list_buf");
			i = packet.readByte();
			for(int j = 0; j < i; ++j) {
				Record tagEntry = new Record();
				tagEntry.setString("tag", packet.readString());
				tagEntry.setInt("xhzj", packet.readInt());
				tagEntry.setInt("xhwz", packet.readInt());
				tagEntry.setInt("grade", packet.readShort());
				tagList.add(tagEntry);
			}
			String tag = packet.readString();
			// The current tag is stored as both "curTag" and "updateflag"; handleBuildAction
			// refuses to change building while "updateflag" is non-empty and sends 1 with
			// "upgrade".
			attrs.put("curTag", tag);
			attrs.put("updateflag", tag);
			attrs.put("proc", packet.readString());
			attrs.put("xyzj", packet.readInt());
			attrs.put("xywz", packet.readInt());
			String tagName = Formatter.lookupName(tag);
			attrs.put("name", tagName);
			MainMIDlet.closeDialog();
			if(!"Kh\u00f4ng".equals(tagName)) {
				// Copy the costs of the current tag from its list entry
				for(ListNode node = tagList.first(); node != null; node = node.next()) {
					Record tagEntry = (Record)node;
					if(tag.equals(tagEntry.getString("tag"))) {
						attrs.put("xhzj", tagEntry.getString("xhzj"));
						attrs.put("xhwz", tagEntry.getString("xhwz"));
						break;
					}
				}
			}
			handled = true;
			break;
		case 3105:
			// Each 3105 starts the form with bidAmount 0 and "bmfi" 0.
			this.bidAmount = 0;
			Widget bidWidget = MainMIDlet.findScreen("bjbm");
			if(bidWidget == null) {
				bidWidget = MainMIDlet.openScreen("bjbm", new Attributes());
			}
			Attributes bidAttrs = bidWidget.getData();
			// "bpzj" caps the bid the "inpp" number entry allows.
			bidAttrs.put("bpzj", packet.readInt());
			bidAttrs.put("bmfi", 0);
			handled = true;
			break;
		// 3106: closes the bid screen.
		case 3106:
			Widget bid = MainMIDlet.findScreen("bjbm");
			if(bid != null) {
				bid.close();
			}
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Handles the stall packets: stall closing, stall contents and the sales record pages.
	 */
	private boolean handleStallPacket(Packet packet) {
		boolean handled = true;
		int i = 0;
		switch(packet.getCommand()) {
		// 4132: the local stall ends. The stall, movement, selection and originY are reset before
		// the new state and stall name are read.
		case 4132:
			Player.instance.getStall().reset();
			if(MainMIDlet.findScreen("stal") != null) {
				Game.dispatch(new Command("!back"));
			}
			Player.instance.resetMovement();
			Player.instance.refreshSprites();
			this.selectedEntry = null;
			this.originY = 0;
			Player.instance.setState(packet.readShort());
			Player.instance.setString("stanm", packet.readString());
			break;
		// 4133: leaves the stall screen and clears the stall name.
		case 4133:
			if(MainMIDlet.findScreen("stal") != null) {
				Game.dispatch(new Command("!back"));
			}
			Player.instance.setState(packet.readShort());
			Player.instance.setString("stanm", "");
			break;
		// 4134: asks again for the stall of the player in "lookid" with 16/39.
		case 4134: {
			packetBuilder.createPacket((byte)16, (byte)39).writeInt(Player.instance.getInt("lookid")).send();
			break;
		}
		// 4135: stall contents. The local player's own stall opens "stal" with its name field
		// locked; another player's opens "vwbt" with blank price and description. Both read a
		// name, 25 slots of items and a pet list, and lastTick is read after either branch.
		case 4135:
			if(Player.instance.getInt("lookid") == Player.instance.getId()) {
				// Own stall
				Menu2 stallMenu = (Menu2)Game.getCurrentScreen();
				if(!"stal".equals(stallMenu.name)) {
					stallMenu = MainMIDlet.openScreen("stal", Player.instance);
				}
				((EditField)stallMenu.getChild("twna")).setEnabled(false);
				stallMenu.getChild("ipitm").setVisible(false);
				stallMenu.getChild("ippet").setVisible(false);
				stallMenu.getChild("ctan").setVisible(false);
				stallMenu.getChild("stan").setVisible(true);
				((EditField)stallMenu.getChild("twna")).setText(packet.readString());
				ItemList itemList = (ItemList)stallMenu.getChild("wplist");
				itemList.clear();
				// Fill the slots with empty items before placing the received ones
				for(int slot = 0; slot < 25; slot++) {
					itemList.add(new ItemSlot());
				}
				short itemCount = packet.readByte();
				for(int n = 0; n < itemCount; n++) {
					ItemSlot item = new ItemSlot();
					item.load(packet.reader.stream, "itmz");
					item.setInt("price", packet.readInt());
					// getItemAt counts visible rows from 0; an index past the last visible row
					// gives null and the item is dropped.
					Widget cell = getItemAt(itemList, item.getInt("index"));
					if(cell != null) {
						ItemSlot cellItem = (ItemSlot)cell.getData();
						// The received data is copied into the existing slot's object, so the row
						// widget stays and only its data changes.
						item.copy(cellItem);
						cellItem.refresh();
					}
				}
				ItemList petList = (ItemList)stallMenu.getChild("ptlist");
				petList.clear();
				short petCount = packet.readByte();
				for(int n = 0; n < petCount; n++) {
					ItemSlot item = new ItemSlot();
					item.load(packet.reader.stream, "itmz");
					int price = packet.readInt();
					// Every entry's price is read, but only entries whose "cate" is "pet" become
					// Pet rows.
					if("pet".equals(item.getString("cate"))) {
						Pet pet = new Pet();
						pet.setLoading(false);
						// The item's properties are copied into the pet before initCharacter, so
						// the character is built from them.
						item.getProperties().copy(pet.getPropertyTable());
						pet.initCharacter();
						pet.setString("left", pet.getName());
						pet.setInt("price", price);
						petList.add(pet);
					}
				}
			} else {
				// Another player's stall
				Menu2 viewMenu = (Menu2)Game.getCurrentScreen();
				if(!"vwbt".equals(viewMenu.name)) {
					viewMenu = MainMIDlet.openScreen("vwbt", Player.instance);
				}
				((Label)viewMenu.getChild("name2")).setText(packet.readString());
				((Label)viewMenu.getChild("ptpric")).setText("");
				TextBox2 description = (TextBox2)viewMenu.getChild("desc");
				if(description != null) {
					description.setText("");
				}
				ItemList itemList = (ItemList)viewMenu.getChild("imlist");
				itemList.clear();
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				for(int slot = 0; slot < 25; slot++) {
					itemList.add(new ItemSlot());
				}
				short itemCount = packet.readByte();
				for(int n = 0; n < itemCount; n++) {
					ItemSlot item = new ItemSlot();
					item.load(packet.reader.stream, "itmz");
					item.setInt("price", packet.readInt());
					Widget cell = getItemAt(itemList, item.getInt("index"));
					if(cell != null) {
						ItemSlot cellItem = (ItemSlot)cell.getData();
						item.copy(cellItem);
						cellItem.refresh();
					}
				}
				ItemList petList = (ItemList)viewMenu.getChild("ptlist");
				petList.clear();
				short petCount = packet.readByte();
				for(int n = 0; n < petCount; n++) {
					ItemSlot item = new ItemSlot();
					item.load(packet.reader.stream, "itmz");
					int price = packet.readInt();
					if("pet".equals(item.getString("cate"))) {
						Pet pet = new Pet();
						pet.setLoading(false);
						item.getProperties().copy(pet.getPropertyTable());
						pet.initCharacter();
						pet.setString("left", pet.getName());
						pet.setInt("price", price);
						petList.add(pet);
					}
				}
			}
			this.lastTick = packet.readLong();
			break;
		// 4139: one page of sales records, shown on "tdjy"; when that screen is closed it is taken
		// from the stall screen's page, so "stal" has to be open.
		case 4139: {
			Widget tradeRecords = MainMIDlet.findScreen("tdjy");
			if(tradeRecords == null) {
				tradeRecords = ((Menu2)MainMIDlet.findScreen("stal")).getPage("tdjy");
				MainMIDlet.closeDialog();
				MainMIDlet.show((Menu2)tradeRecords);
			}
			ItemList recordList = (ItemList)tradeRecords.getChild("tdrdlist");
			MainFrameHandler.instance.updatePageLabel(recordList, packet.readShort(), packet.readShort(), tradeRecords.getChild("page"));
			MainMIDlet.closeMenu();
			MainMIDlet.closeDialog();
			MainMIDlet.closePopup();
			((CheckBox)tradeRecords.getChild("lfmu")).setEnabled(MainFrameHandler.instance.getPageCount() > 1);
			short count = packet.readShort();
			for(; i < count; i++) {
				// Each record row is a string, a short and an int.
				Record entry = new Record();
				entry.setString("left", packet.readString());
				entry.setInt("mid", packet.readShort());
				entry.setInt("right", packet.readInt());
				recordList.add(entry);
			}
			MainFrameHandler.instance.finishList((ItemList)null);
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled;
	}

    /**
     * Handles picking a payment row on the "paylt" screen; the row's data gets the screen's title,
     * type and option before the option decides what happens.
     */
    private boolean handlePayAction(Object action, Object[] args) {
        boolean handled = false;
        Widget current = Game.getCurrentScreen();
        if ("paylt".equals(current.name)) {
            Attributes item = current.getData();
            if ("select".equals(action)) {
                Attributes formData = (Attributes) args[0];
                formData.put("title", item.getString("title"));
                formData.put("type", item.getString("type"));
                String opt = item.getString("opt");
                formData.put("opt", opt);
                // "scn" opens the recharge form with the row as its data; that form's submit is
                // handled by handleRecharge.
                if ("scn".equals(opt)) {
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    Menu2 pay = (Menu2) MainMIDlet.openScreen("rech", formData);
                    Label titleLabel = (Label) pay.getChild("title");
                    // Titles are built in getRiskScreen as a number followed by the name, such as
                    // "2" plus the name; substring(1) drops that first character.
                    titleLabel.setText(titleLabel.getText().substring(1));
                    // The screen's description is filled with the row's money and "jyb" values.
                    String desc = DateFormatter.format(item.getString("desc"), new String[]{formData.getString("money"), formData.getString("jyb")});
                    TextBox2 dialog = (TextBox2) pay.getChild("box");
                    dialog.setText(desc);
                } else if ("brw".equals(opt)) {
                    // "pram" is split on '|' into key:=value pairs, and the first pair whose key
                    // is "url" opens its value with the scheme prefix added.
                    String[] pairs = DateFormatter.split(formData.getString("pram"), '|');
                    for (int i = 0; i < pairs.length; i++) {
                        String[] pair = DateFormatter.split(pairs[i], ":=");
                        if ("url".equals(pair[0])) {
                            MainMIDlet.openUrl("http://" + pair[1]);
                            break;
                        }
                    }
                } else if ("clt".equals(opt)) {
                    // "clt" asks for confirmation; the confirm button runs hfcz(#paylt.datapd).
                    MainMIDlet.showDialog(DateFormatter.format(item.getString("desc"), new String[]{formData.getString("money"),
                            formData.getString("jyb")}), new String[]{"Xác nhận", "Quay lại"}, new String[]{"hfcz(#paylt.datapd)", "close"});
                } else if ("sms".endsWith(opt)) {
                    // Request 20/6 with the row's money and the channel id.
                    packetBuilder.createPacket((byte) 20, (byte) 6).writeString(formData.getString("money")).writeString(MainMIDlet.channelId).send();
                } else if ("pop".endsWith(opt)) {
                    // Request 20/7 is sent only when the params stored by "cz" have type "dxyhk".
                    if ("dxyhk".equals(currentParams.getString("type"))) {
                        packetBuilder.createPacket((byte) 20, (byte) 7).writeString(formData.getString("money")).writeString(MainMIDlet.channelId).send();
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Handles a ranking page (4140) and a ranking message dialog (4141).
     */
    private boolean handleGradePacket(Packet packet) {
        int i = 0;
        boolean handled;
        switch (packet.getCommand()) {
            case 4140: {
                Menu2 gradeScreen = Game.getMainScreen();
                currentKind = packet.readString();
                ItemList list;
                // Five kinds use the "pslt" screen with the kind's page selected, "fgrade" and
                // "fmoney" use "gglt", and "pet" uses "petlt"; a screen already showing is reused.
                if (!("grade".equals(currentKind) || "money".equals(currentKind) || "day".equals(currentKind)
                        || "time".equals(currentKind) || "charm".equals(currentKind))) {
                    if ("fgrade".equals(currentKind) || "fmoney".equals(currentKind)) {
                        if (!"gglt".equals(gradeScreen.name)) {
                            gradeScreen = MainMIDlet.openScreen("gglt", null);
                        }
                        list = (ItemList) gradeScreen.getChild("list");
                        ((Page) gradeScreen.getChild(currentKind)).setSelected(true);
                    } else if ("pet".equals(currentKind)) {
                        gradeScreen = "petlt".equals(gradeScreen.name) ? gradeScreen : (Menu2) MainMIDlet.openScreen("petlt", null);
                        list = (ItemList) gradeScreen.getChild("list");
                    } else {
                        list = null;
                    }
                } else {
                    gradeScreen = "pslt".equals(gradeScreen.name) ? gradeScreen : (Menu2) MainMIDlet.openScreen("pslt", null);
                    list = (ItemList) gradeScreen.getChild("list");
                    ((Page) gradeScreen.getChild(currentKind)).setSelected(true);
                }
                list.clear();
                // The page label is updated before the arrow buttons, which read the paging state
                // it sets.
                MainFrameHandler.instance.updatePageLabel(list, packet.readShort(), packet.readShort(), gradeScreen.getChild("page"));
                gradeScreen.getChild("pgup").setEnabled(MainFrameHandler.instance.hasPrevPage());
                gradeScreen.getChild("pgdw").setEnabled(MainFrameHandler.instance.hasNextPage());
                short rowCount = packet.readShort();
                for (; i < rowCount; i++) {
                    Record row = new Record();
                    row.setInt("id", packet.readInt());
                    // Each row starts with id, name and a short value; the fields after that
                    // differ per kind and are read and dropped so the stream stays aligned.
                    String name = packet.readString();
                    short value = packet.readShort();
                    if (currentKind.equals("grade")) {
                        packet.readShort();
                        packet.readString();
                        row.setString("left", name);
                        row.setInt("right", value);
                    } else if (currentKind.equals("money")) {
                        packet.readShort();
                        packet.readInt();
                        row.setString("left", name);
                        row.setInt("right", value);
                    } else if (currentKind.equals("day")) {
                        packet.readShort();
                        packet.readInt();
                        row.setString("left", name);
                        row.setInt("right", value);
                    } else if (currentKind.equals("time")) {
                        packet.readShort();
                        packet.readString();
                        row.setString("left", name);
                        row.setInt("right", value);
                    } else if (currentKind.equals("fgrade")) {
                        packet.readString();
                        packet.readShort();
                        row.setString("left", name);
                        row.setInt("right", value);
                    } else if (currentKind.equals("fmoney")) {
                        packet.readString();
                        packet.readInt();
                        row.setString("left", name);
                        row.setInt("right", value);
                    } else if (currentKind.equals("pet")) {
                        packet.readShort();
                        packet.readString();
                        String serverName = packet.readString();
                        // Pet rows show value then name, for example "5.name", put the extra
                        // string in the right column and keep the value in "right1", which
                        // "lookinfo" sends for pets.
                        row.setString("left", new StringBuffer().append(value).append(".").append(name).toString());
                        row.setString("right", serverName);
                        row.setInt("right1", value);
                    } else if (currentKind.equals("charm")) {
                        packet.readShort();
                        packet.readInt();
                        packet.readInt();
                        row.setString("left", name);
                        row.setInt("right", value);
                    }
                    list.add(row);
                }
                handled = true;
                break;
            }
            case 4141:
                MainMIDlet.showDialog(packet.readString(), new String[]{"Quay lại"}, new String[]{"close"});
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Handles "cz" on the risk screen: the chosen recharge row is kept in currentParams and its
     * type sent with request 20/1. A null row is consumed with nothing sent.
     */
    private boolean handleRiskAction(Object action, Object[] args) {
        boolean handled = false;
        Widget current = Game.getCurrentScreen();
        if (("risk".equals(current.name)) && ("cz".equals(action))) {
            currentParams = (Attributes) args[0];
            if (currentParams == null) {
                handled = true;
            } else {
                System.out.println(new StringBuffer("====>").append(currentParams.getString("type")).toString());
                packetBuilder.createPacket((byte) 20, (byte) 1).writeString(currentParams.getString("type")).send();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Empties the queue but keeps the Vector object, so code holding routeQueue sees the same, now
     * empty, list.
     */
    private static void clearRouteQueue() {
        if (routeQueue != null) {
            routeQueue.removeAllElements();
        }
    }

    /**
     * Handles the payment list, the payment record list and payment result messages.
     */
    private boolean handlePayPacket(Packet reader) {
        int i = 0;
        boolean handled;
        switch (reader.getCommand()) {
            // 5121: the payment list. paylt opens with currentParams as data when it is not
            // already the current screen, so a "cz" must have set currentParams first.
            case 5121: {
                Menu2 payScreen = (Menu2)Game.getCurrentScreen();
                if (!"paylt".equals(payScreen.name)) {
                    payScreen = (Menu2)MainMIDlet.openScreen("paylt", currentParams);
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    String title = currentParams.getString("title");
                    Label titleLabel = (Label) payScreen.getChild("title");
                    titleLabel.setText(title.substring(1));
                }
                Attributes item = payScreen.getData();
                ItemList list = (ItemList) payScreen.getChild("list");
                list.clear();
                item.put("desc", reader.readString());
                short size = reader.readShort();
                // Each row is id as a short, money as an int, "jyb" as a short, a label and a
                // "pram" string.
                for (int idx = 0; idx < size; idx++) {
                    Attributes dm = new Attributes();
                    dm.put("id", reader.readShort());
                    dm.put("money", reader.readInt());
                    dm.put("jyb", reader.readShort());
                    dm.put("left", reader.readString());
                    dm.put("pram", reader.readString());
                    list.add(dm);
                }
                // For the "pop" option an empty list, or payment not being available, shows the
                // description in a dialog instead of the list.
                if (("pop".equals(item.getString("opt"))) && (size <= 0 || !MainMIDlet.isPaymentAvailable())) {
                    MainMIDlet.showDialog(item.getString("desc"), new String[]{"Quay lại"}, new String[]{"close"});
                } else {
                    MainMIDlet.show(payScreen);
                }
                handled = true;
                break;
            }
            // 5122 is acknowledged with no change.
            case 5122: {
                handled = true;
                break;
            }
            // 5124: one label per row, written to the current screen's "list"; the "payrd" go
            // action opens that screen and asks for this data.
            case 5124: {
                ItemList list = (ItemList) Game.getCurrentScreen().getChild("list");
                list.clear();
                short size = reader.readShort();
                for (; i < size; i++) {
                    Record temp = new Record();
                    temp.setString("left", reader.readString());
                    list.add(temp);
                }
                handled = true;
                break;
            }
            // 5126: the first two strings go to the log and the third is shown to the player.
            case 5126: {
                String msg = reader.readString();
                String appid = reader.readString();
                String ref = reader.readString();
                Logger.write(msg, appid);
                MainMIDlet.showMessage(ref);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Handles "findnpc" on the NPC list; the rows built by the "npcl" go action carry the map id
     * and tile used here.
     */
    private static boolean handleFindNpcAction(Object action, Object[] args) {
        boolean handled = false;
        Widget screen = Game.getCurrentScreen();
        if ((screen != null) && ("npcl".equals(screen.name)) && ("findnpc".equals(action))) {
            Attributes param = (Attributes) args[0];
            sendPosition(param.getInt("mapid"), new Integer(param.getInt("x")), new Integer(param.getInt("y")));
            handled = true;
        }
        return handled;
    }

    // Walks toward the first pending target: a map name or an {x, y} tile pair.
    private static boolean walkToNextTarget() {
        boolean handled;
        // Returns true when walking was started or the route continues, which callers use to open
        // the route form.
        if ((routeQueue != null) && (routeQueue.size() != 0)) {
            Object item = routeQueue.elementAt(0);
            if (item instanceof String) {
                // A step naming the map already loaded is dropped and the next entry is handled by
                // the recursive call; this call then returns true whatever that call returned.
                if (item.equals(RiskScene.instance.getMapName())) {
                    routeQueue.removeElementAt(0);
                    walkToNextTarget();
                    return true;
                }
                String name = (String) item;
                Territory[][] tiles = RiskScene.instance.getBoard().getTiles();
                Territory target = null;
                int outerIdx = 0;
                int outerLen = tiles.length;
                // The labeled break leaves both loops at the first territory with that name,
                // scanning row by row.
                search:
                for (; outerIdx < outerLen; outerIdx++) {
                    int innerIdx = 0;
                    int innerLen = tiles[outerIdx].length;
                    for (; innerIdx < innerLen; innerIdx++) {
                        if ((tiles[outerIdx][innerIdx] != null) && (name.equals(tiles[outerIdx][innerIdx].getName()))) {
                            target = tiles[outerIdx][innerIdx];
                            break search;
                        }
                    }
                }
                // An unknown map name ends the route: the queue is cleared and a message shown.
                if (target == null) {
                    clearRouteQueue();
                    MainMIDlet.showMessage(Game.getText("findw_mes0"));
                    return false;
                }
                RiskScene.instance.moveTo(target.tileX, target.tileY);
            } else {
                int[] coords = (int[]) item;
                // Standing on the final tile already ends the route and closes its forms.
                if ((Player.instance.getCharacter().getTileX() == coords[0]) && (Player.instance.getCharacter().getTileY() == coords[1])) {
                    disposeScreens();
                    return false;
                }
                RiskScene.instance.moveTo(coords[0], coords[1]);
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Handles "uspr" on the "uspop" quick-use list; other commands and screens return false.
     */
    private boolean handleUsprAction(Object action, Object[] args) {
        Widget current = Game.getCurrentScreen();
        boolean handled;
        if (!((current != null) && ("uspop".equals(current.name)))) {
            handled = false;
        } else {
            if ("uspr".equals(action)) {
                if ((args[0] != null) && ((args[0] instanceof Record))) {
                    // A Record row sends 5/3 with the item's id; when the item's "clesp" text is
                    // non-empty a Script is created for it aimed at the player and set
                    // non-blocking.
                    GameItem goods = (GameItem) ((Record) args[0]).get("item");
                    int id = goods.getId();
                    packetBuilder.createPacket((byte) 5, (byte) 3).writeInt(id).send();
                    String clesp = goods.getString("clesp");
                    if (!"".equals(clesp)) {
                        Script script = new Script(goods.getName(), clesp, goods);
                        script.setTarget(Player.instance);
                        script.setBlocking(false);
                    }
                    handled = true;
                } else {
                    // Any other argument, including a null one, sends 5/6.
                    packetBuilder.createPacket((byte) 5, (byte) 6).send();
                    handled = true;
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Opens the gang screen on its "xx" tab with paging reset, then asks for gang data with 12/13
     * and a 0.
     */
    private static void resetGang() {
        gangMode = "xx";
        MainFrameHandler.instance.reset();
        MainMIDlet.openScreen("gang", null);
        packetBuilder.createPacket((byte) 12, (byte) 13).writeInt(0).send();
    }

    /**
     * Handles "go" commands; args[0] names the destination screen, and "payrd" and "bsst" also
     * read args[1].
     */
    private boolean handleGoAction(Object action, Object[] args) {
        boolean handled;
        if (!("go".equals(action))) {
            handled = false;
        } else {
            String kind = (String) args[0];
            if ("team".equals(kind)) {
                // The team screen opens (unless it is open) and its member list (4110) fills it.
                if (MainMIDlet.findScreen("team") == null) {
                    MainMIDlet.openScreen("team", new Attributes());
                }
                packetBuilder.createPacket((byte) 16, (byte) 14).send();
                handled = true;
            } else if ("rewa".equals(kind)) {
                // Asking for rewards clears the reward id chosen earlier.
                rewardId = 0;
                packetBuilder.createPacket((byte) 16, (byte) 46).send();
                handled = true;
            } else if ("acti".equals(kind)) {
                MainMIDlet.closeDialog();
                showActivity();
                handled = true;
            } else if ("frdy".equals(kind)) {
                refreshTab("frdy");
                handled = true;
            } else if ("gang".equals(kind)) {
                MainMIDlet.closeDialog();
                resetGang();
                handled = true;
            } else if ("pslt".equals(kind)) {
                MainMIDlet.closeDialog();
                showGradeList();
                handled = true;
            } else if ("gglt".equals(kind)) {
                // The guild ranking opens on the "fgrade" page.
                currentKind = "fgrade";
                MainFrameHandler.instance.reset();
                Menu2 menu = MainMIDlet.openScreen("gglt", null);
                ((Page) menu.getChild(currentKind)).show();
                handled = true;
            } else if ("petlt".equals(kind)) {
                // The page number comes from the shared paging state in MainFrameHandler, which
                // handleGradePacket updates.
                currentKind = "pet";
                MainMIDlet.openScreen("petlt", null);
                requestRankingPage(currentKind, MainFrameHandler.instance.pageOffset());
                handled = true;
            } else if ("payrd".equals(kind)) {
                Menu2 target = (Menu2) MainMIDlet.openScreen("payrd", null);
                Label titleLabel = (Label) target.getChild("title");
                // The title comes from the second go argument; the records arrive as 5124.
                titleLabel.setText((String) args[1]);
                packetBuilder.createPacket((byte) 20, (byte) 4).send();
                handled = true;
            } else if ("wmap".equals(kind)) {
                // Runs RefreshTask on a new thread instead of within the command call.
                new Thread(new RefreshTask(this)).start();
                handled = true;
            } else if ("stal".equals(kind)) {
                // When the map allows stalls, a player without an open stall gets an empty stall
                // form, and one with an open stall asks for the stall's contents, answered by 4135
                // in its own-stall branch.
                if (RiskScene.instance.isStallAllowed()) {
                    MainMIDlet.findScreen("stal");
                    MainMIDlet.closeDialog();
                    EditField nameField;
                    if (!Player.instance.isStallOpen()) {
                        Widget stallScreen = MainMIDlet.openScreen("stal", Player.instance);
                        nameField = (EditField) stallScreen.getChild("twna");
                        // The default stall name is the player's name followed by a fixed suffix.
                        nameField.setText(new StringBuffer().append(Player.instance.getName()).append("sạp hàng").toString());
                        ItemList wplist = (ItemList) stallScreen.getChild("wplist");
                        wplist.clear();
                        int i = 0;
                        // 25 empty slots, the same number 4135 lays out.
                        while (i < 25) {
                            wplist.add(new ItemSlot());
                            i++;
                        }
                        MainMIDlet.closeDialog();
                    } else {
                        // Setting lookid to the player's own id makes 4135 show the own-stall
                        // form.
                        Player.instance.setInt("lookid", Player.instance.getId());
                        packetBuilder.createPacket((byte) 16, (byte) 39).writeInt(Player.instance.getInt("lookid")).send();
                    }
                } else {
                    MainMIDlet.showMessage("Bản đồ nay không cho phép bày bán");
                }
                handled = true;
            } else if ("npcl".equals(kind)) {
                // Lists the visible units on the board that are neither players nor pets, with
                // their tile as "x,y" text and the current map id for "findnpc".
                Menu screen = MainMIDlet.openMenu("risk", "npcl");
                Vector units = RiskScene.instance.getBoard().getUnits();
                ItemList npcList = (ItemList) screen.getChild("rllt");
                npcList.clear();
                int i = 0;
                int len = units.size();
                while (i < len) {
                    Entity actor = ((ActorState) units.elementAt(i)).getOwner();
                    if (!((actor == null) || (((actor instanceof Player))) || (((actor instanceof Pet))))) {
                        Entity npc = (Entity) actor;
                        if (npc.isVisible()) {
                            String name = npc.getName();
                            String waypoint = new StringBuffer().append(npc.getCharacter().getTileX()).append(",").append(
                                    npc.getCharacter().getTileY()).toString();
                            Attributes d = new Attributes();
                            d.put("left", name);
                            d.put("right", waypoint);
                            d.put("x", npc.getCharacter().getTileX());
                            d.put("y", npc.getCharacter().getTileY());
                            d.put("mapid", RiskScene.instance.getMapId());
                            npcList.add(d);
                        }
                    }
                    i++;
                }
                MainMIDlet.show(screen);
                handled = true;
            } else if ("uspop".equals(kind)) {
                Menu screen = MainMIDlet.openMenu("risk", "uspop");
                IndexedMap map = new IndexedMap();
                for (int i = 0; i < 4; i++) {
                    // Bags 0, 1 and 3 are scanned, bag 3 only for VIP players; bag 2 is skipped.
                    if (!((i == 2) || ((i == 3) && (!Player.instance.isVip())))) {
                        // Each bag is copied and list 11 of the copy is read, leaving the player's
                        // own bag untouched.
                        ItemBag itemList = (ItemBag) Player.instance.getEquipSlot(i).copy(null);
                        for (ListNode node = itemList.getSlots(11).first(); node != null; node = node.next()) {
                            ItemSlot goods = (ItemSlot) node;
                            if (goods.isLoading()) {
                                continue;
                            }
                            int id = goods.getItemId();
                            String name = goods.getItemName();
                            short size = goods.getShort("num");
                            Integer templateKey = new Integer(id);
                            // Counts are kept as strings and summed per item id; for example
                            // stacks of 5 and 3 of one item give "8".
                            if (map.containsKey(templateKey)) {
                                Object[] goodsRow = (Object[]) map.get(templateKey);
                                goodsRow[2] = new StringBuffer().append(Integer.parseInt((String) goodsRow[2]) + size).toString();
                                map.put(templateKey, goodsRow);
                            } else {
                                map.put(templateKey, new Object[]{goods.getItem(), name, new StringBuffer().append(size)
                                        .toString()});
                            }
                        }
                    }
                }
                ItemList goodsList = (ItemList) screen.getChild("ptlt");
                goodsList.clear();
                // The first row is a restore entry with no item, which "uspr" answers with 5/6.
                Attributes restoreRow = new Attributes();
                restoreRow.put("more", "1 phím khôi phục");
                goodsList.add(restoreRow);
                int i = 0;
                int len = map.size();
                while (i < len) {
                    Object[] goodsRow = (Object[]) map.getAt(i);
                    Record row = new Record();
                    row.put("item", (GameItem) goodsRow[0]);
                    row.put("left", goodsRow[1]);
                    row.put("right", goodsRow[2]);
                    goodsList.add(row);
                    i++;
                }
                MainMIDlet.show(screen);
                handled = true;
            } else if ("gam".equals(kind)) {
                String[] keys = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
                String[] images = {"ui_ri_hd", "ui_ri_lx", "ui_ri_jy", "ui_ri_bp",
                        "ui_ri_st", "ui_ri_ph"};
                // The six tab pages are disabled and given their icons before refreshTab opens the
                // friend tab.
                Widget menu = MainMIDlet.openScreen("gam", new Attributes());
                int len = keys.length;
                for (int i = 0; i < len; i++) {
                    Page p = (Page) menu.getChild(new StringBuffer("l").append(keys[i]).toString());
                    p.setEnabled(false);
                    ImageWidget icon = (ImageWidget) p.getChild("icon");
                    icon.setImagePath(new StringBuffer().append(images[i]).append(".cpng").toString());
                }
                refreshTab("frdy");
                handled = true;
            } else if ("bgxl".equals(kind)) {
                MainMIDlet.closeDialog();
                // The settings screen opens with its seven boxes checked, so "setbgxl" sends every
                // value unless the player unchecks some.
                Widget bgxl = MainMIDlet.openScreen("bgxl", null);
                CheckBox checkBox = (CheckBox) bgxl.getChild("rolehp");
                checkBox.setSelected(true);
                checkBox = (CheckBox) bgxl.getChild("rolemp");
                checkBox.setSelected(true);
                checkBox = (CheckBox) bgxl.getChild("pethp");
                checkBox.setSelected(true);
                checkBox = (CheckBox) bgxl.getChild("petmp");
                checkBox.setSelected(true);
                checkBox = (CheckBox) bgxl.getChild("petzc");
                checkBox.setSelected(true);
                checkBox = (CheckBox) bgxl.getChild("zdxg");
                checkBox.setSelected(true);
                checkBox = (CheckBox) bgxl.getChild("zdbz");
                checkBox.setSelected(true);
                handled = true;
            } else if ("hydf".equals(kind)) {
                // The previous reward pick is dropped, and the data arrives as 4144.
                cachedParams = null;
                MainMIDlet.openScreen("hydf", new Attributes());
                packetBuilder.createPacket((byte) 16, (byte) 48).send();
                handled = true;
            } else if ("bsst".equals(kind)) {
                showSchoolList((String) args[1]);
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * The masters ("wybs") or the apprentices ("tdlt") on "bsst" (the menu it was chosen from
     * closes): the tag goes into the player's options ("optionSTTag"), which the list's page
     * requests (16,29) and its menu read; the first page is asked for.
     */
    private void showSchoolList(String tag) {
        MainMIDlet.closeMenu();
        Player.instance.setString("optionSTTag", tag);
        MainFrameHandler.instance.reset();
        Attributes data = new Attributes();
        data.put("title", "wybs".equals(tag) ? "S\u01b0 ph\u1ee5" : "\u0110\u1ed3 \u0111\u1ec7");
        MainMIDlet.openScreen("bsst", data);
        // The list byte is 0 for "wybs" and 1 otherwise, followed by the first page's offset after
        // the reset.
        packetBuilder.createPacket((byte) 16, (byte) 29).writeByte("wybs".equals(tag) ? 0 : 1).writeShort(MainFrameHandler.instance.pageOffset()).send();
    }

    /**
     * Opens the level ranking on "pslt" with no ranking row picked and shows its "grade" page.
     */
    private void showGradeList() {
        currentKind = "grade";
        selectedRankRow = null;
        Widget gradeScreen = MainMIDlet.openScreen("pslt", null);
        MainFrameHandler.instance.finishList((ItemList) gradeScreen.getChild("list"));
        MainMIDlet.closeDialog();
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        Page page = (Page) gradeScreen.getChild(currentKind);
        page.show();
    }
    /**
     * Handles the weekday picker and activity details on the "acti" screen.
     */
    private boolean handleCycleAction(Object action, Object[] args) {
        boolean handled = false;
        Widget activities = MainMIDlet.findScreen("acti");
        if (activities != null) {
            if ("setc".equals(action)) {
                Label dayLabel = (Label) activities.getChild("cyclb");
                String day = dayLabel.getText();
                // Maps the label to a menu option id: "Thứ 3" gives "1" through "Chủ nhật" giving
                // "6", and any other label, including the one showActivity sets, gives "0".
                String code = "Thứ 3".equals(day) ? "1" : "Thứ 4".equals(day) ? "2" : "Thứ 5"
                        .equals(day) ? "3" : "Thứ 6".equals(day) ? "4" : "Thứ 7"
                        .equals(day) ? "5" : "Chủ nhật".equals(day) ? "6" : "0";
                Menu cycleMenu = ((Menu2) activities).getMenu("tmen");
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                ToggleOption option = (ToggleOption) cycleMenu.getChild(code);
                ToggleGroup cycleGroup = (ToggleGroup) cycleMenu.getChild("cycle");
                cycleGroup.select(option, true);
                MainMIDlet.show(cycleMenu);
                handled = true;
            } else if ("set".equals(action)) {
                // args[0] is the day index as a string and args[1] its label; the list is refilled
                // from cycleItems for that day.
                int index = Integer.parseInt((String) args[0]);
                String name = (String) args[1];
                Label dayLabel = (Label) activities.getChild("cyclb");
                dayLabel.setText(name);
                ItemList list = (ItemList) activities.getChild("list");
                list.clear();
                int i = 0;
                int len = cycleItems[index].length;
                while (i < len) {
                    list.add(cycleItems[index][i]);
                    i++;
                }
                handled = true;
            } else if ("show".equals(action)) {
                Attributes activity = (Attributes) args[0];
                int id = activity.getInt("cid");
                // A cached activity is shown at once; otherwise 16/21 asks for it and the reply
                // 4117 shows it.
                if (cachedLookups.containsKey(new Integer(id))) {
                    showInfoDialog(buildActivityInfo((Record) cachedLookups.get(new Integer(id))));
                } else {
                    packetBuilder.createPacket((byte) 16, (byte) 21).writeInt(id).send();
                }
                handled = true;
            }
        }
        return handled;
    }
    /**
     * Opens the activity screen on its first weekday label and asks for the week's activities with
     * 16/20; the lookup cache is created only once.
     */
    private void showActivity() {
        if (cachedLookups == null) {
            cachedLookups = new Hashtable();
        }
        Widget screen = MainMIDlet.openScreen("acti", null);
        MainMIDlet.closeDialog();
        Label dayLabel = (Label) screen.getChild("cyclb");
        dayLabel.setText("Thứ 2");
        packetBuilder.createPacket((byte) 16, (byte) 20).send();
    }

    /**
     * Handles the team screen: formations, the member menu and member actions. It returns false
     * while the team screen is closed, and because handleCommand calls it before the friend and
     * gang blocks, shared names such as "igameinfo" go here while the team screen is open.
     */
    private boolean handleTeamAction(Object action, Object[] params) {
        Widget team = MainMIDlet.findScreen("team");
        if(team == null) {
            return false;
        } else {
            Attributes teamData = team.getData();
            if("chgtm".equals(action)) {
                ((Container)
                        ((Container)Game.getMainScreen().getChild("inar")).getCurrent().getContent()).nextTab();
                return true;
            } else if("fdtm".equals(action)) {
                // Asks for teams to join with 16/15; the rows arrive as 4111.
                packetBuilder.createPacket((byte)16, (byte)15).send();
                return true;
            } else if("chsezf".equals(action)) {
                // Without any formation flags the list is not opened.
                if(Player.instance.getFlagSet().size() == 0) {
                    return true;
                } else {
                    Menu formationMenu = MainMIDlet.openScreen("zfxz", new Attributes());
                    ItemList formationList = (ItemList)formationMenu.getChild("mlst");
                    formationList.clear();
                    // The first row has an empty tag and stands for no formation.
                    Record noneEntry = new Record();
                    noneEntry.setString("txt", "Không");
                    noneEntry.setString("tag", "");
                    formationList.add(noneEntry);

                    for(int i = 0; i < Player.instance.getFlagSet().size(); ++i) {
                        String flag = (String)Player.instance.getFlagSet().getAt(i);
                        Record entry = new Record();
                        entry.setString("txt", Formatter.lookupName(flag));
                        entry.setString("tag", flag);
                        Widget item = formationList.add(entry);
                        // Mark the formation the team currently uses
                        if(flag.equals(teamData.get("zftag"))) {
                            ((CheckBox)item).setSelected(true);
                        }
                    }

                    MainMIDlet.show(formationMenu);
                    return true;
                }
            } else {
                String formationTag;
                if("chose".equals(action)) {
                    this.selectedFormation = (Record)params[0];
                    formationTag = this.selectedFormation.getString("tag");
                    teamData = MainMIDlet.findScreen("zfxz").getData();
                    // The description text key is the tag followed by "_mes"; an empty tag gives
                    // an empty description.
                    teamData.put("desc", formationTag.equals("")?"":Game.getText((new StringBuffer()).append(formationTag).append("_mes").toString()));
                    return true;
                } else if("setzf".equals(action)) {
                    if(this.selectedFormation == null) {
                        return true;
                    } else {
                        formationTag = this.selectedFormation.getString("tag");
                        // Request 16/40 with the formation tag, after which the team screen's
                        // name, tag and description are updated locally.
                        packetBuilder.createPacket((byte)16, (byte)40).writeString(formationTag).send();
                        teamData.put("zfnam", Formatter.lookupName(formationTag) == null?"":Formatter.lookupName(formationTag));
                        teamData.put("zftag", formationTag);
                        teamData.put("desc", formationTag.equals("")?"":Game.getText((new StringBuffer()).append(formationTag).append("_mes").toString()));
                        return true;
                    }
                } else if("setz".equals(action)) {
                    formationTag = ((Record)params[0]).getString("tag");
                    packetBuilder.createPacket((byte)16, (byte)40).writeString(formationTag).send();
                    teamData.put("zfnam", Formatter.lookupName(formationTag) == null?"":Formatter.lookupName(formationTag));
                    teamData.put("zftag", formationTag);
                    return true;
                } else if("ck".equals(action)) {
                    formationTag = ((Record)params[0]).getString("tag");
                    if(!formationTag.equals("")) {
                        MainMIDlet.showDialog(Game.getText((new StringBuffer()).append(formationTag).append("_mes").toString()), new String[]{"Quay lại"}, new String[]{"close"});
                    }

                    return true;
                } else if("slmytm".equals(action)) {
                    player = (Player)params[0];
                    // A "memb" of 1 means the team list has a single member, so no member menu is
                    // shown.
                    if(player.getInt("memb") == 1) {
                        return true;
                    } else {
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        Menu memberMenu = Game.getMainScreen().getMenu("mytmmn");
                        String[] unavailableItems;
                        String[] availableItems;
                        // The two arrays in every branch below split the same seven item ids
                        // between them: rinftm, prvtm, apptm, kicktm, awaytm, retntm and leavtm. A
                        // new menu item has to be added to one array in every branch, or it keeps
                        // whatever state the loaded menu gives it. The branch depends on whether
                        // the row is the local player, then on isAwayFromTeam, then on isLeader.
                        if(player.getId() == Player.instance.getId()) {
                            if(Player.instance.isAwayFromTeam()) {
                                availableItems = new String[]{"retntm", "leavtm"};
                                unavailableItems = new String[]{"rinftm", "prvtm", "apptm", "kicktm", "awaytm"};
                            } else if(Player.instance.isLeader()) {
                                availableItems = new String[]{"leavtm"};
                                unavailableItems = new String[]{"rinftm", "prvtm", "apptm", "kicktm", "awaytm", "retntm"};
                            } else {
                                availableItems = new String[]{"awaytm", "leavtm"};
                                unavailableItems = new String[]{"rinftm", "prvtm", "apptm", "kicktm", "retntm"};
                            }
                        } else if(!Player.instance.isAwayFromTeam() && Player.instance.isLeader()) {
                            availableItems = new String[]{"rinftm", "prvtm", "leavtm", "apptm", "kicktm"};
                            unavailableItems = new String[]{"awaytm", "retntm"};
                        } else {
                            availableItems = new String[]{"rinftm", "prvtm", "leavtm"};
                            unavailableItems = new String[]{"awaytm", "retntm", "apptm", "kicktm"};
                        }

                        MainFrameHandler.setButtonsEnabled(memberMenu, availableItems, unavailableItems);
                        MainMIDlet.show(memberMenu);
                        return true;
                    }
                } else if("slfdtm".equals(action)) {
                    player = (Player)params[0];
                    if(player == null) {
                        return true;
                    } else {
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        MainMIDlet.show(Game.getMainScreen().getMenu("fdtmmn"));
                        return true;
                    }
                } else if("apptm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        // Request 16/16 with the chosen member's id.
                        packetBuilder.createPacket((byte)16, (byte)16).writeInt(player.getId()).send();
                        return true;
                    }
                } else if("kicktm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        // Request 16/5 with the chosen member's id; "leavtm" sends the same
                        // request with the local player's id.
                        packetBuilder.createPacket((byte)16, (byte)5).writeInt(player.getId()).send();
                        return true;
                    }
                } else if("leavtm".equals(action)) {
                    packetBuilder.createPacket((byte)16, (byte)5).writeInt(Player.instance.getId()).send();
                    return true;
                } else if("awaytm".equals(action)) {
                    // "awaytm" and "retntm" send 16/17 and 16/19 with no data.
                    packetBuilder.createPacket((byte)16, (byte)17).send();
                    return true;
                } else if("retntm".equals(action)) {
                    packetBuilder.createPacket((byte)16, (byte)19).send();
                    return true;
                } else if("tminfo".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        packetBuilder.createPacket((byte)16, (byte)18).writeInt(player.getId()).send();
                        return true;
                    }
                } else if("prvtm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        ChatController.instance.openPrivateChat(player.getName());
                        return true;
                    }
                } else if("rinftm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        GameController.openItemMenu();
                        return true;
                    }
                } else if("igameinfo".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        requestGameInfo(player.getId());
                        return true;
                    }
                } else if("iroleinfo".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        GameController.instance.openRoleMenu(player.getId());
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Rebuilds the task list from tempList. This does nothing unless both menuScreen and taskPage
     * are set, and it shows taskPage first if the "tkzy" screen is not open.
     */
    private void refreshTaskList() {
        // Tasks whose optflag is non-zero are tracked; a tracked task whose active quest is in
        // state "fin" uses the "zyyfn" row widget and the rest use "zywfn".
        if(riskUi != null && this.taskPage != null) {
            if(MainMIDlet.findScreen("tkzy") == null) {
                MainMIDlet.show(this.taskPage);
            }

            if(this.taskPage != null) {
                ItemList taskList = (ItemList)this.taskPage.getChild("tasklt");
                taskList.clear();
                int size = Player.instance.tempList.size();
                CheckBox firstTracked = null;
                MainMIDlet.closeDialog();

                for(int i = 0; i < size; ++i) {
                    Record task = (TaskRecord)Player.instance.tempList.elementAt(i);
                    if(task != null) {
                        int optFlag = task.getInt("optflag");
                        boolean finished;
                        if(optFlag != 0) {
                            int taskId = task.getId();
                            TaskRecord quest = (TaskRecord)Player.instance.activeQuests.get(new Integer(taskId));
                            finished = quest != null && "fin".equals(quest.getState());
                        } else {
                            finished = false;
                        }

                        CheckBox item = (CheckBox)taskList.add(task, (Widget)Game.loadWidget(finished?"zyyfn":"zywfn"));
                        // Choosing a task row runs taskfindways with the row's data, which sends
                        // its map and tile with sendPosition.
                        item.setAction("taskfindways(this.datapd)");
                        item.setSelected(optFlag != 0);
                        // Remember the first tracked task
                        if(optFlag != 0 && firstTracked == null) {
                            firstTracked = item;
                        }
                    }
                }

                // The guide starts only when at least one tracked task was listed and the task
                // page is showing.
                if(firstTracked != null && this.taskPage.isShown()) {
                    GuideManager.init();
                }
            }
        }
    }

    /**
     * Handles the gang search screen "sqga": paging with request 12/11, the row menu, searching by
     * gang number and applying.
     */
    private boolean handleSquadAction(Object action, Object[] params) {
        Widget squad = MainMIDlet.findScreen("sqga");
        if(squad == null) {
            return false;
        } else if("menu".equals(action)) {
            // The paging row asks for the next page instead of opening a menu, and the selection
            // is cleared.
            if(MainFrameHandler.instance.isPageEntry((Record)params[0])) {
                packetBuilder.createPacket((byte)12, (byte)11).writeShort(MainFrameHandler.instance.nextPage()).send();
                this.selectedEntry = null;
                return true;
            } else {
                this.selectedEntry = (Record)params[0];
                MainMIDlet.closeMenu();
                MainMIDlet.closeDialog();
                MainMIDlet.closePopup();
                Menu sqjb = ((Menu2)squad).getMenu("sqjb");
                // The three paging items follow the shared paging state, which 3083 updated for
                // this list.
                sqjb.getChild("it1").setEnabled(MainFrameHandler.instance.hasPrevPage());
                sqjb.getChild("it2").setEnabled(MainFrameHandler.instance.hasNextPage());
                sqjb.getChild("it3").setEnabled(MainFrameHandler.instance.hasManyPages());
                MainMIDlet.show(sqjb);
                return true;
            }
        } else if("pgup".equals(action)) {
            packetBuilder.createPacket((byte)12, (byte)11).writeShort(MainFrameHandler.instance.prevPage()).send();
            return true;
        } else if("pgdw".equals(action)) {
            packetBuilder.createPacket((byte)12, (byte)11).writeShort(MainFrameHandler.instance.nextPage()).send();
            return true;
        } else if("jump".equals(action)) {
            MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
            return true;
        } else if(MainMIDlet.handleCommonCommand(action, params)) {
            return true;
        } else if("onac".equals(action)) {
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.closePopup();
            MainMIDlet.closeInput();
            // With an input target the number belongs to the "srbp" search field; without one it
            // is a page number to jump to.
            if(MainMIDlet.getInputTarget() != null) {
                int number = MainMIDlet.getInputNumber();
                Widget srbp = MainMIDlet.findScreen("srbp");
                if(srbp != null) {
                    ((EditField)srbp.getChild("txt")).setText((new StringBuffer()).append(number).toString());
                }

                return true;
            } else {
                MainFrameHandler.instance.pageIndex = MainMIDlet.getInputNumber();
                packetBuilder.createPacket((byte)12, (byte)11).writeShort(MainFrameHandler.instance.pageOffset()).send();
                return true;
            }
        } else if("findbp".equals(action)) {
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.closePopup();
            MainMIDlet.openScreen("srbp", null);
            return true;
        } else if("bpbh".equals(action)) {
            EditField textBox = (EditField)Game.getDialog().getChild("txt");
            // The allowed maximum passed is the field's maximum length value.
            MainMIDlet.showNumberInput("", 0, textBox.getMaxLength(), textBox, "Số hiệu bang phái");
            return true;
        } else if("srchok".equals(action)) {
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.closePopup();
            String text = ((EditField)Game.getDialog().getChild("txt")).getText();
            if(text != null && !"".equals(text)) {
                // The typed number is parsed as an int, so non-numeric text throws; an empty field
                // sends nothing.
                int guildNumber = Integer.parseInt(text);
                packetBuilder.createPacket((byte)12, (byte)17).writeInt(guildNumber).send();
                return true;
            } else {
                return true;
            }
        } else if("sqjoy".equals(action)) {
            if(this.selectedEntry != null) {
                // Opens the "jyif" screen with the picked gang row.
                MainMIDlet.openScreen("jyif", this.selectedEntry);
            }

            return true;
        } else if("sqjybp".equals(action)) {
            if(this.selectedEntry != null) {
                // Request 12/12 with the picked gang's id.
                packetBuilder.createPacket((byte)12, (byte)12).writeInt(this.selectedEntry.getId()).send();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the countdown notice from pendingHits with the number and the reward word marked red;
     * the text box is created on first use and then reused.
     */
    private static void showRebuildNotice() {
        StringBuffer notice = new StringBuffer();
        notice.append("Tái thiết ").append(DateFormatter.wrapTag((new StringBuffer()).append(RiskScene.pendingHits).toString(), "sp", new String[]{"ct", "red"})).append("phút, có một đợt lớn ").append(DateFormatter.wrapTag("Thưởng phẩm ", "sp", new String[]{"ct", "red"})).append("tặng cho ngươi! ");
        if(rebuildNotice == null) {
            rebuildNotice = new TextBox2();
            rebuildNotice.setStyle((byte)3);
            rebuildNotice.setTextColor(16777215);
            rebuildNotice.setBackgroundColor(0);
        }

        MainMIDlet.closeDialog();
        rebuildNotice.setLineSpacing(8);
        rebuildNotice.setText(notice.toString());
        // The notice takes the bounds of the HUD notice area, so getRiskScreen has to have run.
        rebuildNotice.setBounds(instance.noticeArea.x, instance.noticeArea.y, instance.noticeArea.width, instance.noticeArea.height);
        // The notice stays up until something replaces it.
        rebuildNotice.setDuration(Integer.MAX_VALUE);
    }

    /**
     * Handles the "wptk" member screen: paging with request 12/3, the row menu and the two task
     * requests.
     */
    private boolean handleWarPanelAction(Object action, Object[] params) {
        Widget warPanel = MainMIDlet.findScreen("wptk");
        if(warPanel == null) {
            return false;
        } else if("menu".equals(action)) {
            // The paging row asks for the next page instead of opening the menu.
            if(MainFrameHandler.instance.isPageEntry((Record)params[0])) {
                packetBuilder.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.nextPage()).send();
                this.selectedEntry = null;
                return true;
            } else {
                this.selectedEntry = (Record)params[0];
                MainMIDlet.closeMenu();
                MainMIDlet.closeDialog();
                MainMIDlet.closePopup();
                Menu menu = ((Menu2)warPanel).getMenu("wpmn");
                menu.getChild("pgup").setEnabled(MainFrameHandler.instance.hasPrevPage());
                menu.getChild("pgdw").setEnabled(MainFrameHandler.instance.hasNextPage());
                menu.getChild("jump").setEnabled(MainFrameHandler.instance.hasManyPages());
                MainMIDlet.show(menu);
                CheckBox paos = (CheckBox)menu.getChild("paos");
                // The counters come from tradeTaskCount and escortTaskCount and are shown as, for example,
                // "3/6".
                StringBuffer label = (new StringBuffer()).append("Nhiệm vụ uỷ thác chạy thương ").append(this.tradeTaskCount);
                MainMIDlet.closeDialog();
                paos.setText(label.append("/6 ").toString());
                CheckBox hus = (CheckBox)menu.getChild("hus");
                label = (new StringBuffer()).append("Nhiệm vụ uỷ thác hộ tống ").append(this.escortTaskCount);
                MainMIDlet.closeDialog();
                hus.setText(label.append("/6 ").toString());
                // Opening a row menu clears both pending flags, so a later 3091 changes a counter
                // only after a task request from this menu.
                this.tradeTaskPending = false;
                this.escortTaskPending = false;
                return true;
            }
        } else if("pgup".equals(action)) {
            packetBuilder.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.prevPage()).send();
            return true;
        } else if("pgdw".equals(action)) {
            packetBuilder.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.nextPage()).send();
            return true;
        } else if("jump".equals(action)) {
            MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
            return true;
        } else if(MainMIDlet.handleCommonCommand(action, params)) {
            return true;
        } else if("onac".equals(action)) {
            MainFrameHandler.instance.pageIndex = MainMIDlet.getInputNumber();
            packetBuilder.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.pageOffset()).send();
            return true;
        } else if("wppstk".equals(action)) {
            if(this.selectedEntry != null) {
                // The task kind "ps" and the entry id go in one request. tradeTaskPending records
                // that this kind was sent.
                packetBuilder.createPacket((byte)12, (byte)19).writeInt(this.selectedEntry.getId()).writeString("ps").send();
                this.tradeTaskPending = true;
            }

            return true;
        } else if("wphstk".equals(action)) {
            if(this.selectedEntry != null) {
                // The same request with kind "hs". escortTaskPending records that this kind was sent.
                packetBuilder.createPacket((byte)12, (byte)19).writeInt(this.selectedEntry.getId()).writeString("hs").send();
                this.escortTaskPending = true;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the "wpfn" task screen: tab switching, picking a row and cancelling a task of the
     * current kind.
     */
    private boolean handleWarFunctionAction(Object action, Object[] params) {
        Widget wpfn = MainMIDlet.findScreen("wpfn");
        if(wpfn == null) {
            return false;
        } else if("chag".equals(action)) {
            ((Container)((Container)wpfn.getChild("iner")).getCurrent().getContent()).nextTab();
            return true;
        } else if("paos".equals(action)) {
            taskKind = "ps";
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.closePopup();
            this.selectedEntry = null;
            // selectedEntry was cleared on the line above, so this always sets tradeTaskPending to false.
            this.tradeTaskPending = this.selectedEntry != null;
            this.escortTaskPending = false;
            return true;
        } else if("hus".equals(action)) {
            taskKind = "hs";
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.closePopup();
            this.selectedEntry = null;
            // selectedEntry was cleared on the line above, so this always sets escortTaskPending to false.
            this.escortTaskPending = this.selectedEntry != null;
            this.tradeTaskPending = false;
            return true;
        } else if(!"menups".equals(action) && !"menuhs".equals(action)) {
            if("cxwptk".equals(action)) {
                if(this.selectedEntry != null) {
                    // Request 12/20 with the picked row's id and taskKind, which "paos" or "hus"
                    // last set.
                    packetBuilder.createPacket((byte)12, (byte)20).writeInt(this.selectedEntry.getId()).writeString(taskKind).send();
                }

                return true;
            } else {
                return false;
            }
        } else {
            // Picking a row sets the pending flag for that row's list, so 3092 knows which counter
            // and list to update.
            this.selectedEntry = (Record)params[0];
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            MainMIDlet.closePopup();
            MainMIDlet.show(((Menu2)wpfn).getMenu("wpmu"));
            this.tradeTaskPending = false;
            this.escortTaskPending = false;
            if("menups".equals(action)) {
                this.tradeTaskPending = true;
            }

            if("menuhs".equals(action)) {
                this.escortTaskPending = true;
            }

            return true;
        }
    }

    /**
     * Handles the "bpjs" building screen: choosing a building, upgrading and applying a choice.
     */
    private static boolean handleBuildAction(Object action, Object[] params) {
        Widget bpjs = MainMIDlet.findScreen("bpjs");
        if(bpjs == null) {
            return false;
        } else {
            Attributes buildData = bpjs.getData();
            if("chagbuild".equals(action)) {
                if(!"".equals(buildData.getString("updateflag"))) {
                    MainMIDlet.showMessage("Công trình đang xây dựng, không thể đổi");
                    return true;
                } else {
                    Menu buildMenu = MainMIDlet.openScreen("ptst", buildData);
                    ((Label)buildMenu.getChild("title")).setText("Chọn công trình");
                    ((Label)buildMenu.getChild("ltme")).setText("Tên công trình");
                    ((Label)buildMenu.getChild("rtme")).setText("Cấp độ công trình");
                    ItemList buildList = (ItemList)buildMenu.getChild("ptlt");

                    // The same records from "list_buf" are added to the new list each time, with
                    // their left and right text set again before adding.
                    for(ListNode node = ((LinkedList)buildData.get("list_buf")).first(); node != null; node = node.next()) {
                        Record building = (Record)node;
                        building.setString("left", Formatter.getBuildingName(building.getString("tag")));
                        building.setInt("right", building.getShort("grade"));
                        buildList.add(building);
                    }

                    MainMIDlet.show(buildMenu);
                    return true;
                }
            } else if("upgrade".equals(action)) {
                // Request 12/29 with the current tag and 1 while "updateflag" is non-empty, else
                // 0.
                packetBuilder.createPacket((byte)12, (byte)29).writeString(buildData.getString("curTag")).writeByte(!"".equals(buildData.getString("updateflag"))?1:0).send();
                return true;
            } else if("stobj".equals(action)) {
                Record building = (Record)params[0];
                // The chosen building's tag, name and two costs are copied into the screen data.
                buildData.put("curTag", building.getString("tag"));
                buildData.put("name", Formatter.getBuildingName(building.getString("tag")));
                buildData.put("xhzj", building.getInt("xhzj"));
                buildData.put("xhwz", building.getInt("xhwz"));
                MainMIDlet.closePopup();
                MainMIDlet.closeDialog();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handles the school list screen "bsst": paging with request 16/29, the row menu and per-row
     * actions.
     */
    private boolean handleBrowseCommand(Object action, Object[] data)
    {
        boolean handled = true;
        Widget screen = MainMIDlet.findScreen("bsst");
        if (screen == null) return false;

        if ("menu".equals(action))
        {
            if (MainFrameHandler.instance.isPageEntry((Record) data[0]))
            {
                // The "more" row: request the next page of the listing
                String sttag = Player.instance.getString("optionSTTag");
                packetBuilder.createPacket((byte) 16, (byte) 29)
                    .writeByte("wybs".equals(sttag) ? 0 : 1)
                    .writeShort(MainFrameHandler.instance.nextPage())
                    .send();
                // For the "more" row the next page is requested instead of showing a menu. Clearing
                // selectedEntry makes the later entry actions ("sliao", "zcsm", and so on) do
                // nothing.
                selectedEntry = null;
            }
            else
            {
                // Any other row: show the context menu
                selectedEntry = (Record) data[0];
                // The paging flags are read before any menus are closed.
                boolean hasPrev = MainFrameHandler.instance.hasPrevPage();
                boolean hasNext = MainFrameHandler.instance.hasNextPage();
                boolean canJump = MainFrameHandler.instance.hasManyPages();
                String sttag = Player.instance.getString("optionSTTag");
                boolean tdlt = "tdlt".equals(sttag);

                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                Menu stmu = ((Menu2) screen).getMenu("stmu");
                MainMIDlet.show(stmu);
                MainFrameHandler.setButtonsEnabled(stmu,
                    new String[] {
                        hasPrev ? "item1" : null,
                        hasNext ? "item2" : null,
                        canJump ? "item3" : null,
                        "item4", "item5",
                        tdlt ? "item6" : null
                    },
                    new String[] {
                        !hasPrev ? "item1" : null,
                        !hasNext ? "item2" : null,
                        !canJump ? "item3" : null,
                        !tdlt ? "item6" : null
                    });
            }
        }
        else if ("pgup".equals(action))
        {
            // The list byte follows the tag stored by showSchoolList: 0 for "wybs", 1 otherwise.
            String sttag = Player.instance.getString("optionSTTag");
            packetBuilder.createPacket((byte) 16, (byte) 29)
                .writeByte("wybs".equals(sttag) ? 0 : 1)
                .writeShort(MainFrameHandler.instance.prevPage())
                .send();
        }
        else if ("pgdw".equals(action))
        {
            String sttag = Player.instance.getString("optionSTTag");
            packetBuilder.createPacket((byte) 16, (byte) 29)
                .writeByte("wybs".equals(sttag) ? 0 : 1)
                .writeShort(MainFrameHandler.instance.nextPage())
                .send();
        }
        else if ("jump".equals(action))
        {
            MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
        }
        else if (!MainMIDlet.handleCommonCommand(action, data))
        {
            if ("onac".equals(action))
            {
                int input = MainMIDlet.getInputNumber();
                if (MainFrameHandler.instance.isValidPage(input))
                {
                    String sttag = Player.instance.getString("optionSTTag");
                    // pageIndex is assigned before the message is built, and pageOffset() is
                    // read after that assignment. The request is sent only when isValidPage(input)
                    // accepts the number.
                    MainFrameHandler.instance.pageIndex = input;
                    packetBuilder.createPacket((byte) 16, (byte) 29)
                        .writeByte("wybs".equals(sttag) ? 0 : 1)
                        .writeShort(MainFrameHandler.instance.pageOffset())
                        .send();
                }
            }
            else if ("sliao".equals(action))
            {
                if (selectedEntry != null)
                    ChatController.instance.openPrivateChat(selectedEntry.getName());
            }
            else if ("lookinfo".equals(action))
            {
                if (selectedEntry != null)
                    GameController.openItemMenu();
            }
            else if ("igameinfo".equals(action))
            {
                if (selectedEntry != null)
                    requestGameInfo(selectedEntry.getId());
            }
            else if ("iroleinfo".equals(action))
            {
                if (selectedEntry != null)
                    GameController.instance.openRoleMenu(selectedEntry.getId());
            }
            else if ("zcsm".equals(action))
            {
                if (selectedEntry != null)
                    packetBuilder.createPacket((byte) 16, (byte) 32).writeInt(selectedEntry.getId()).send();
            }
            else handled = false;
        }
        return handled;
    }

    /**
     * Handles the local stall screen "stal": slot and pet menus, moving goods and pets on and off
     * sale, price and quantity entry, record paging, and opening or closing the stall. Slots whose
     * data reports isLoading count as empty here.
     */
    private boolean handleTradeCommand(Object action, Object[] data)
    {
        Widget screen = MainMIDlet.findScreen("stal");
        if (screen == null) return false;

        if ("chagbt".equals(action))
        {
            Container iner = (Container) screen.getChild("iner");
            // Presses the focused widget of the current tab.
            iner.getCurrent().getFocused().press();
        }
        else if ("wpmenu".equals(action))
        {
            // The item is kept as the selection even when its slot is empty, but no menu opens for
            // an empty slot.
            selectedEntry = (ItemSlot) data[0];
            if (selectedEntry.isLoading()) { return true; }
            Menu stmu = ((Menu2) screen).getMenu("stmu");
            // "fr" is disabled and "xj" is enabled only while the stall is not open.
            MainFrameHandler.setButtonsEnabled(stmu,
                new String[] { Player.instance.isStallOpen() ? null : "xj" },
                new String[] { "fr", Player.instance.isStallOpen() ? "xj" : null });
            MainMIDlet.closePopup();
            MainMIDlet.closeMenu();
            MainMIDlet.show(stmu);
        }
        else if ("cwmenu".equals(action))
        {
            Pet pet = (Pet) data[0];
            selectedEntry = pet;
            if (!pet.isLoading())
            {
                // describePet runs before the menu opens, for the pet just picked.
                ItemSlot.describePet(pet);
                Menu stmu = ((Menu2) screen).getMenu("stmu");
                MainFrameHandler.setButtonsEnabled(stmu,
                    new String[] { Player.instance.isStallOpen() ? null : "xj" },
                    new String[] { "fr", Player.instance.isStallOpen() ? "xj" : null });
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                MainMIDlet.show(stmu);
            }
            else
            {
                // An empty slot shows no menu.
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
            }
        }
        else if ("desc".equals(action))
        {
            if (selectedEntry != null)
            {
                if (selectedEntry instanceof ItemSlot)
                    ItemMenuHandler.showDetail(((ItemSlot) selectedEntry).getDetail());
                else if (selectedEntry instanceof Pet)
                {
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    PetPanel.instance.openPetMenu((Pet) selectedEntry, true);
                }
            }
        }
        else if ("shelf".equals(action))
        {
            if (selectedEntry != null)
            {
                if (selectedEntry instanceof ItemSlot)
                {
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    ((Label) screen.getChild("wplb")).setText("");
                    ItemSlot item = (ItemSlot) selectedEntry;
                    // The item returns to the pack named by its "packid", and its sale slot is
                    // marked empty with beginLoading.
                    ItemBag backpack = Player.instance.getCachedEquip(item.getInt("packid"));
                    backpack.merge(item);
                    selectedEntry.beginLoading();
                }
                else if (selectedEntry instanceof Pet)
                {
                    ItemList ptlist = (ItemList) screen.getChild("ptlist");
                    Pet pet = (Pet) selectedEntry;
                    // A pet comes off the sale list and is registered back with the player.
                    ptlist.remove(pet);
                    Player.registerSubItem(pet);
                }
            }
        }
        else if ("inputitem".equals(action))
        {
            // Open the quantity/price input for the selected entry
            if (selectedEntry != null)
            {
                if (selectedEntry instanceof ItemSlot)
                {
                    boolean tradeable = false;
                    ItemSlot item = (ItemSlot) selectedEntry;
                    GameItem goods = (GameItem) item.getItem();
                    // Props and "fmla" goods need "cntra" 1, "fb" goods need "bind" 0, and
                    // equipped goods need both "god" and "bind" at 0; other goods stay
                    // untradeable.
                    if (goods.isModule("prop") || goods.isModule("fmla"))
                        tradeable = goods.getInt("cntra") == 1;
                    else if (goods.isModule("fb"))
                        tradeable = goods.getInt("bind") == 0;
                    else if (goods.isEquipped())
                    {
                        tradeable = goods.getInt("god") == 0 && goods.getInt("bind") == 0;
                    }
                    if (!tradeable)
                    {
                        MainMIDlet.showMessage(item.getItem().getName() + "Không thể giao dịch");
                        return true;
                    }
                    Menu iptnum = ((Menu2) screen).getMenu("iptnum");
                    EditField mcnum = (EditField) iptnum.getChild("mcnum");
                    short inum = item.getShort("num");
                    // The quantity field starts at the stack size and the price field at 1.
                    mcnum.setValue(inum);
                    mcnum.setText(inum + "");
                    EditField mcdj = (EditField) iptnum.getChild("mcdj");
                    mcdj.setText("1");
                    MainMIDlet.show(iptnum);
                }
                else if (selectedEntry instanceof Pet)
                {
                    Pet pet = (Pet) selectedEntry;
                    // A deployed or displayed pet cannot be put on sale.
                    if (pet.isDeployed() || pet.isDisplayed())
                    {
                        MainMIDlet.showMessage("Chiến đấu hoặc có thú không thể bày bán");
                        return true;
                    }
                    // The price typed here arrives as "onac" with originY 0, which puts the pet on
                    // sale.
                    MainMIDlet.showNumberInput("", 1, Integer.MAX_VALUE, null, "Nhập giá cả ");
                }
            }
        }
        else
        {
            // Every other action closes the open menu, popup and dialog first.
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            MainMIDlet.closeDialog();

            if ("salenum".equals(action))
            {
                // Setting originY to 1 stops the following "onac" from treating the number as a
                // pet price.
                originY = 1;
                MainMIDlet.showNumberInput("", 1, ((ItemSlot) selectedEntry).getShort("num"), Game.getDialog().getChild("mcnum"), null);
            }
            else if ("saleprice".equals(action))
            {
                originY = 1;
                MainMIDlet.showNumberInput("", 1, Integer.MAX_VALUE, Game.getDialog().getChild("mcdj"), "Nhập giá cả ");
            }
            else if (!MainMIDlet.handleCommonCommand(action, data))
            {
                if ("onac".equals(action))
                {
                    int price = MainMIDlet.getInputNumber();
                    if (price <= 0)
                    {
                        MainMIDlet.showMessage("Giá bán không thể là 0 hoặc số âm");
                    }
                    else if (originY == 0)
                    {
                        // Move the selected pet from the pet list to the sale list at the entered price
                        Pet pet = new Pet();
                        // The pet is copied into a new Pet that goes on the sale list, and the
                        // original row is removed from the "ptst" pet list and unregistered.
                        selectedEntry.copy(pet);
                        pet.setInt("price", price);
                        ItemList ptlist = (ItemList) screen.getChild("ptlist");
                        pet.setString("left", pet.getName());
                        ptlist.add(pet);
                        Menu ptstMenu = MainMIDlet.findScreen("ptst");
                        ItemList petlist = (ItemList) ptstMenu.getChild("ptlt");
                        petlist.remove(selectedEntry);
                        Player.unregisterSubItem((Pet) selectedEntry);
                    }
                }
                else if ("sell".equals(action))
                {
                    MainMIDlet.closeInput();
                    Widget inputMenu = ((Menu2) screen).getMenu("iptnum");
                    String mcnumStr = ((EditField) inputMenu.getChild("mcnum")).getText();
                    // The quantity is parsed as an int, so non-numeric text throws; 0 or less
                    // shows a message.
                    int num = Integer.parseInt(mcnumStr);
                    if (num <= 0)
                    {
                        MainMIDlet.showMessage("Số lượng vật phẩm không thể là 0 hoặc số âm");
                    }
                    else
                    {
                        String mcdjStr = ((EditField) inputMenu.getChild("mcdj")).getText();
                        // An empty price field counts as 0 and is refused like any price below 1.
                        int djin = (mcdjStr == null || "".equals(mcdjStr)) ? 0 : Integer.parseInt(mcdjStr);
                        if (djin <= 0)
                        {
                            MainMIDlet.showMessage("Giá bán không thể là 0 hoặc số âm");
                        }
                        else
                        {
                            // Find the first empty slot in the sale list
                            ItemList wplist = (ItemList) screen.getChild("wplist");
                            Widget freeSlot = null;
                            // Takes the first visible empty slot; when none is left a message is
                            // shown and nothing changes.
                            for (Widget slot = findVisibleChild(wplist, null); slot != null; slot = findVisibleChild(wplist, slot))
                                if (((ItemSlot) slot.getData()).isLoading())
                                {
                                    freeSlot = slot;
                                    break;
                                }
                            if (freeSlot == null)
                            {
                                MainMIDlet.showMessage("Vật phẩm đã đầy, không thể tiếp tục bày");
                                return true;
                            }
                            ItemSlot src = (ItemSlot) selectedEntry;
                            ItemSlot dst = (ItemSlot) freeSlot.getData();
                            // The copy from src would otherwise keep the source's pack, stack size
                            // and price, so those three fields are overwritten with packId and
                            // the entered quantity and price.
                            src.copy(dst);
                            dst.setInt("packid", packId);
                            dst.setInt("num", num);
                            dst.setInt("price", djin);
                            dst.refresh();
                            ItemBag equip = Player.instance.getCachedEquip(packId);
                            // The sold quantity is taken out of the pack that packId names. The
                            // label then shows what is left, or an empty string once the source is
                            // empty.
                            equip.consume(src.getShort("index"), src.getString("cate"),
                                src.getItemId(), num, "Bày bán");
                            MainMIDlet.closeInput();
                            // The label shows what is left of the source, such as "name x3", or is
                            // cleared once the source slot is empty.
                            String goodsText = (!src.isLoading()) ? src.getItemName() + "x" + src.getShort("num") : "";
                            ((Label) screen.getChild("gname")).setText(goodsText);
                            src.refresh();
                        }
                    }
                }
                else if ("giveback".equals(action))
                {
                    // Leaving the stall form resets the mode and selection and clears the equip
                    // cache and event map before backing out.
                    originY = 0;
                    selectedEntry = null;
                    Player.instance.clearEquipCache();
                    Player.instance.clearEventMap();
                    Game.dispatch(new Command("!back"));
                }
                else if ("mdes".equals(action))
                {
                    ItemSlot currentitem = (ItemSlot) data[0];
                    selectedEntry = currentitem;
                    String goodsText = (currentitem != null && !currentitem.isLoading()) ? currentitem.getItemName() + "x" + currentitem.getShort("num") : "";
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    ((Label) screen.getChild("wplb")).setText(goodsText);
                }
                else if ("fritem".equals(action))
                {
                    PetPanel.instance.showTab(1);
                }
                else if ("chag".equals(action))
                {
                    // Tab switch: direct id, or cycle to the next tab (2 -> 3 or 0, >3 -> 0)
                    if (data.length > 0)
                    {
                        int page = Integer.parseInt((String) data[0]);
                        // A tab id given directly is narrowed to short before it is stored in
                        // packId.
                        packId = (short) page;
                        MainMIDlet.closeInput();
                        ItemMenuHandler.fillPage(page, 1);
                    }
                    else
                    {
                        // packId serves both as the current tab and as the pack id that "sell"
                        // stamps on new slots and reads the equip cache from. Stepping from 1
                        // gives 2, which becomes 3 only when isVip() is true and otherwise
                        // 0. Stepping from 3 gives 4, which becomes 0, and stepping from 0 gives
                        // 1.
                        int cur = packId + 1;
                        if (cur == 2) cur = Player.instance.isVip() ? 3 : 0;
                        else if (cur > 3) cur = 0;
                        packId = cur;
                        Page pag = (Page) Game.getMainScreen().getChild("pag" + packId);
                        pag.show();
                    }
                }
                else if ("menu".equals(action))
                {
                    // An empty slot becomes the selection but opens no menu.
                    ItemSlot currentitem = (ItemSlot) data[0];
                    selectedEntry = currentitem;
                    if (currentitem.isLoading()) { return true; }
                    Menu stmu = ((Menu2) screen).getMenu("stmu");
                    // The menu carries the item as its data.
                    stmu.setData(currentitem);
                    MainFrameHandler.setButtonsEnabled(stmu,
                        new String[] { "fr" },
                        new String[] { "xj" });
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    MainMIDlet.show(stmu);
                }
                else if ("gdes".equals(action))
                {
                    ItemSlot currentitem = (ItemSlot) data[0];
                    selectedEntry = currentitem;
                    // The text goes to the "gname" label of the open dialog.
                    String gname = (currentitem != null && !currentitem.isLoading()) ? currentitem.getItemName() + "x" + currentitem.getShort("num") : "";
                    ((Label) Game.getDialog().getChild("gname")).setText(gname);
                }
                else if ("frpet".equals(action))
                {
                    originY = 0;
                    // Opens the pet picker; originY 0 makes the price entered later put the pet on
                    // sale.
                    NpcFrameTask.showPetList("Danh sách thú nuôi", "Tên thú nuôi", "Cấp thú nuôi", new Attributes());
                }
                else if ("stobj".equals(action))
                {
                    selectedEntry = (Pet) data[0];
                    Pet pet = (Pet) selectedEntry;
                    if (pet.isLoading()) { return true; }
                    Menu stmu = ((Menu2) screen).getMenu("stmu");
                    MainFrameHandler.setButtonsEnabled(stmu,
                        new String[] { "fr" },
                        new String[] { "xj" });
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    MainMIDlet.show(stmu);
                }
                else if ("todayrd".equals(action))
                {
                    // Records start from the first page; they arrive as 4139.
                    MainFrameHandler.instance.reset();
                    packetBuilder.createPacket((byte) 16, (byte) 43)
                        .writeShort(MainFrameHandler.instance.pageOffset())
                        .send();
                }
                else if ("rdmenu".equals(action))
                {
                    // Page menu: page up / page down / jump, enabled as available
                    Menu menu = ((Menu2) screen).getMenu("rdmu");
                    Widget item = menu.getChild("pgup");
                    item.setEnabled(MainFrameHandler.instance.hasPrevPage());
                    item = menu.getChild("pgdw");
                    item.setEnabled(MainFrameHandler.instance.hasNextPage());
                    item = menu.getChild("jump");
                    item.setEnabled(MainFrameHandler.instance.hasManyPages());
                    MainMIDlet.show(menu);
                }
                else if ("pgup".equals(action))
                {
                    packetBuilder.createPacket((byte) 16, (byte) 43)
                        .writeShort(MainFrameHandler.instance.prevPage())
                        .send();
                }
                else if ("pgdw".equals(action))
                {
                    packetBuilder.createPacket((byte) 16, (byte) 43)
                        .writeShort(MainFrameHandler.instance.nextPage())
                        .send();
                }
                else if ("jump".equals(action))
                {
                    // Prefill the jump dialog with the current page and route its OK key to "inputpage"
                    MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
                    // The number entry opens first, then its field is prefilled with the current
                    // page and its OK key is pointed at "inputpage".
                    Widget dialog = Game.getDialog();
                    EditField numField = (EditField) dialog.getChild("num");
                    numField.setText(String.valueOf(MainFrameHandler.instance.pageIndex));
                    Widget okKey = dialog.getChild("inok");
                    okKey.setAction("inputpage");
                }
                else if ("inputpage".equals(action))
                {
                    // Confirm the jump: re-query the requested page.
                    Widget dialog = Game.getDialog();
                    EditField numField = (EditField) dialog.getChild("num");
                    // The typed page is parsed as an int, so non-numeric text throws before
                    // anything is sent.
                    MainFrameHandler.instance.pageIndex = Integer.parseInt(numField.getText());
                    MainMIDlet.closeInput();
                    packetBuilder.createPacket((byte) 16, (byte) 43)
                        .writeShort(MainFrameHandler.instance.pageOffset())
                        .send();
                }
                else if ("chutan".equals(action))
                {
                    // Open a stall: the name must be non-empty, and wplist and
                    // ptlist together must hold at least one entry.
                    EditField twna = (EditField) screen.getChild("twna");
                    String stallName = twna.getText();
                    if (stallName == null || "".equals(stallName))
                    {
                        MainMIDlet.showMessage("Hãy nhập tên sạp hàng");
                        return true;
                    }
                    // The first pass counts entries so the count can be written before the
                    // entries; the second pass walks the same visible rows, so the count matches
                    // what is written. For example two goods and one pet give 3.
                    int added = 0;
                    Packet packet = packetBuilder.createPacket((byte) 16, (byte) 36);
                    packet.writeString(stallName);
                    ItemList wplist = (ItemList) screen.getChild("wplist");
                    for (Widget row = findVisibleChild(wplist, null); row != null; row = findVisibleChild(wplist, row))
                    {
                        ItemSlot goods = (ItemSlot) row.getData();
                        if (!goods.isLoading())
                            added++;
                    }
                    ItemList ptlist = (ItemList) screen.getChild("ptlist");
                    for (Widget row = findVisibleChild(ptlist, null); row != null; row = findVisibleChild(ptlist, row))
                    {
                        Pet pet = (Pet) row.getData();
                        if (!pet.isLoading())
                            added++;
                    }
                    if (added == 0)
                    {
                        MainMIDlet.showMessage("Hãy cho vào vật phẩm hoặc thú nuôi");
                        return true;
                    }
                    packet.writeShort(added);
                    wplist = (ItemList) screen.getChild("wplist");
                    for (Widget row = findVisibleChild(wplist, null); row != null; row = findVisibleChild(wplist, row))
                    {
                        ItemSlot goods = (ItemSlot) row.getData();
                        if (goods.isLoading()) continue;
                        // Each good is pack id byte, index short, category, item id, quantity
                        // short and price.
                        packet.writeByte(goods.getInt("packid"));
                        packet.writeShort(goods.getShort("index"));
                        packet.writeString(goods.getString("cate"));
                        packet.writeInt(goods.getItemId());
                        packet.writeShort(goods.getShort("num"));
                        packet.writeInt(goods.getInt("price"));
                    }
                    ptlist = (ItemList) screen.getChild("ptlist");
                    for (Widget row = findVisibleChild(ptlist, null); row != null; row = findVisibleChild(ptlist, row))
                    {
                        Record pet = (Pet) row.getData();
                        if (pet.isLoading()) continue;
                        // Each pet uses -1 for pack and index, "pet" as its category, its id, a
                        // quantity of 1 and its price.
                        packet.writeByte(-1);
                        packet.writeShort(-1);
                        packet.writeString("pet");
                        packet.writeInt(pet.getId());
                        packet.writeShort(1);
                        packet.writeInt(pet.getInt("price"));
                    }
                    packet.send();
                }
                else if ("shoutan".equals(action))
                {
                    // Close the stall
                    packetBuilder.createPacket((byte) 16, (byte) 37).send();
                    Player.instance.clearEquipCache();
                    Player.instance.clearEventMap();
                    selectedEntry = null;
                    originY = 0;
                }
                else return false;
            }
        }
        // Every branch not returning earlier reports the action as handled.
        return true;
    }

  /**
   * Handles another player's stall, the "vwbt" screen: switching between goods and pets, showing
   * details and buying. It returns false for other screens.
   */
  private boolean handleShopCommand(Object command, Object[] args) {
    Menu2 menu = Game.getMainScreen();
    boolean handled = false;
    if ("vwbt".equals(menu.name)) {
      if ("tabitem".equals(command)) {
        // The "xq" child is hidden on the goods tab and shown on the pets tab, and the selection
        // follows each tab's selected row.
        menu.getChild("xq").setVisible(false);
        Widget selected = ((ToggleGroup)menu.getChild("imlist")).getSelected();
        if (selected != null) {
          this.selectedEntry = (ItemSlot)selected.getData();
        } else {
          this.selectedEntry = null;
        }

        handled = true;
      } else if ("tabpet".equals(command)) {
        menu.getChild("xq").setVisible(true);
        Widget selected = ((ToggleGroup)menu.getChild("ptlist")).getSelected();
        if (selected != null) {
          this.selectedEntry = (Pet)selected.getData();
        } else {
          this.selectedEntry = null;
        }

        handled = true;
      } else if ("chag".equals(command)) {
        // Switching tabs clears the selection before activating the new tab's content.
        this.selectedEntry = null;
        ((Container)menu.getChild("iner")).getCurrent().getContent().activate();
        handled = true;
      } else if ("mdes".equals(command)) {
        ItemSlot item = (ItemSlot)args[0];
        this.selectedEntry = item;
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        String description = "";
        int price = 0;
        // An empty slot shows an empty description and a price of 0.
        if (!item.isLoading()) {
          description = (new StringBuffer()).append(item.getItemName()).append("x").append(item.getShort("num")).toString();
          price = item.getInt("price");
        }

        ((Label)menu.getChild("wpdes")).setText(description);
        ((Label)menu.getChild("wpric")).setText((new StringBuffer()).append(price).toString());
        handled = true;
      } else if ("pdes".equals(command)) {
        Pet pet = (Pet)args[0];
        this.selectedEntry = pet;
        int price = 0;
        if (pet != null && !pet.isLoading()) {
          price = pet.getInt("price");
        }

        ((Label)menu.getChild("ptpric")).setText((new StringBuffer()).append(price).toString());
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        handled = true;
      } else if ("immenu".equals(command)) {
        // The row chosen shows its description and price first.
        this.handleShopCommand("mdes", args);
        ItemSlot item = (ItemSlot)args[0];
        this.selectedEntry = item;
        if (!item.isLoading()) {
          MainMIDlet.show(menu.getMenu("buymu"));
        }

        handled = true;
      } else if ("ptmenu".equals(command)) {
        this.handleShopCommand("pdes", args);
        Pet pet = (Pet)args[0];
        this.selectedEntry = pet;
        if (pet != null && !pet.isLoading()) {
          MainMIDlet.show(menu.getMenu("buymu"));
        }

        handled = true;
      } else if ("desc".equals(command)) {
        if (this.selectedEntry == null) {
          handled = true;
        } else {
          if (this.selectedEntry instanceof ItemSlot) {
            ItemMenuHandler.showDetail(((ItemSlot)this.selectedEntry).getDetail());
          } else if (this.selectedEntry instanceof Pet) {
            PetPanel.instance.openPetMenu((Pet)this.selectedEntry, true);
          }

          handled = true;
        }
      } else if ("buy".equals(command)) {
        if (this.selectedEntry == null) {
          handled = true;
        } else {
          if (this.selectedEntry instanceof ItemSlot) {
            short count = ((ItemSlot)this.selectedEntry).getShort("num");
            // The quantity entry starts at the stack size and is capped by it.
            MainMIDlet.showNumberInput("", count, count, null, null);
          } else if (this.selectedEntry instanceof Pet) {
            // Buying a pet sends 16/38: stall owner id, lastTick, -1 as the index, the pet id and
            // a quantity of 1.
            packetBuilder.createPacket((byte)16, (byte)38).writeInt(Player.instance.getInt("lookid")).writeLong(this.lastTick).writeShort(-1).writeInt(((Pet)this.selectedEntry).getId()).writeShort(1).send();
          }

          handled = true;
        }
      } else if (MainMIDlet.handleCommonCommand(command, args)) {
        handled = true;
      } else if ("onac".equals(command)) {
        // Confirms the quantity entered for the selected item
        ItemSlot item = (ItemSlot)this.selectedEntry;
        int count = MainMIDlet.getInputNumber();
        if (count > 0 && count <= item.getShort("num")) {
          packetBuilder.createPacket((byte)16, (byte)38).writeInt(Player.instance.getInt("lookid")).writeLong(this.lastTick).writeShort(item.getShort("index")).writeShort(count).send();
        }
      }

      return handled;
    } else {
      return false;
    }
  }

  /**
   * Handles the ranking screens "pslt", "gglt" and "petlt": switching kind, paging and actions on
   * a picked row.
   */
  private boolean handlePetListCommand(Object command, Object[] args) {
    Menu2 menu = Game.getMainScreen();
    boolean handled = false;
    if (!"pslt".equals(menu.name) && !"gglt".equals(menu.name) && !"petlt".equals(menu.name)) {
      return handled;
    } else if ("chag".equals(command)) {
      if (args.length > 0) {
        // An explicit kind restarts paging from the first page before asking for it.
        this.currentKind = (String)args[0];
        MainFrameHandler.instance.reset();
        requestRankingPage(this.currentKind, MainFrameHandler.instance.pageOffset());
      } else {
        // Cycle to the next ranking of the current list
        if ("pslt".equals(menu.name)) {
          // Without an argument, pslt cycles grade, money, day, time, charm and back to grade, and
          // gglt switches between fgrade and fmoney; petlt keeps its kind.
          if ("grade".equals(this.currentKind)) {
            this.currentKind = "money";
          } else if ("money".equals(this.currentKind)) {
            this.currentKind = "day";
          } else if ("day".equals(this.currentKind)) {
            this.currentKind = "time";
          } else if ("time".equals(this.currentKind)) {
            this.currentKind = "charm";
          } else if ("charm".equals(this.currentKind)) {
            this.currentKind = "grade";
          }
        } else if ("gglt".equals(menu.name)) {
          if ("fgrade".equals(this.currentKind)) {
            this.currentKind = "fmoney";
          } else if ("fmoney".equals(this.currentKind)) {
            this.currentKind = "fgrade";
          }
        }

        ((Page)menu.getChild(this.currentKind)).refresh();
      }

      handled = true;
      return handled;
    } else {
      if ("lookinfo".equals(command)) {
        this.selectedRankRow = (Record)args[0];
        if ("pslt".equals(menu.name)) {
          MainMIDlet.show(menu.getMenu("pmenu"));
          handled = true;
        } else {
          // Pet rows send "right1" because their right column holds a string.
          if (this.currentKind.equals("pet")) {
            packetBuilder.createPacket((byte)16, (byte)45).writeString(this.currentKind).writeInt(((Record)args[0]).getId()).writeShort(((Record)args[0]).getShort("right1")).send();
          } else {
            packetBuilder.createPacket((byte)16, (byte)45).writeString(this.currentKind).writeInt(((Record)args[0]).getId()).writeShort(((Record)args[0]).getShort("right")).send();
          }

          handled = true;
        }
      } else if ("zsxh".equals(command)) {
        MainMIDlet.show(menu.getMenu("xhmenu"));
        handled = true;
      } else if ("zsegg".equals(command)) {
        MainMIDlet.show(menu.getMenu("eggmenu"));
        handled = true;
      } else if ("info".equals(command)) {
        if (this.selectedRankRow != null) {
          GameController.instance.openItemMenu();
        }

        handled = true;
      } else if ("igameinfo".equals(command)) {
        if (this.selectedRankRow != null) {
          packetBuilder.createPacket((byte)16, (byte)45).writeString(this.currentKind).writeInt(this.selectedRankRow.getId()).writeShort(this.selectedRankRow.getShort("right")).send();
        }

        handled = true;
      } else if ("iroleinfo".equals(command)) {
        if (this.selectedRankRow != null) {
          GameController.instance.openRoleMenu(this.selectedRankRow.getId());
        }

        handled = true;
      } else if ("zs".equals(command)) {
        String kind = (String)args[0];
        int value = Integer.parseInt((String)args[1]);
        if (this.selectedRankRow != null) {
          // args[0] is the kind and args[1] the value as a string, parsed before the selection is
          // checked.
          this.sendLookRequest(this.selectedRankRow.getId(), kind, value);
        }
        handled = true;
      } else if ("pgup".equals(command)) {
        requestRankingPage(this.currentKind, MainFrameHandler.instance.prevPage());
        handled = true;
      } else if ("pgdw".equals(command)) {
        requestRankingPage(this.currentKind, MainFrameHandler.instance.nextPage());
        handled = true;
      } else if ("seltphbtype".equals(command)) {
        MainMIDlet.show(menu.getMenu("pspop"));
        handled = true;
      } else if ("chags".equals(command)) {
        String title = (String)args[1];
        ((Label)menu.getChild("phbty")).setText(MainFrameHandler.trimAfterLast(title, "B\u1ea3ng x\u1ebfp h\u1ea1ng"));
        this.currentKind = (String)args[0];
        requestRankingPage(this.currentKind, MainFrameHandler.instance.pageOffset());
        handled = true;
      }

      return handled;
    }
  }

  /**
   * Returns the visible row at a zero-based position, counting only visible rows. An index of 2
   * returns the third visible row, an index below 1 returns the first, and an index past the end
   * returns null.
   */
  public final Widget getItemAt(ItemList list, int index) {
    Widget item = findVisibleChild(list, null);

    for(; item != null; item = findVisibleChild(list, item)) {
      --index;
      if (index < 0) {
        return item;
      }
    }

    return null;
  }

  public final void sendLookRequest(int id, String kind, int value) {
    // Request 16/50: row id, kind string and value.
    packetBuilder.createPacket((byte)16, (byte)50).writeInt(id).writeString(kind).writeInt(value).send();
    // Clearing the selection makes "info", "igameinfo", "iroleinfo" and "zs" do nothing until the
    // next "lookinfo".
    this.selectedRankRow = null;
  }

  /**
   * Walks the six tab screens from last to first, closing every open one other than the named tab
   * and opening the named tab only when it is not already open. For example refreshTab("frdy")
   * with the gang screen open closes it and opens the friend screen through enterState.
   */
  public final void refreshTab(String tab) {
    String[] tabs = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
    int index = tabs.length;

    while(true) {
      --index;
      if (index < 0) {
        return;
      }

      Widget screen = MainMIDlet.findScreen(tabs[index]);
      if (screen != null) {
        if (!tabs[index].equals(tab)) {
          screen.close();
        }
      } else if (tabs[index].equals(tab)) {
        if ("acti".equals(tab)) {
          this.showActivity();
        } else if ("magm".equals(tab)) {
          GameController.instance.openMagicMenu();
        } else if ("frdy".equals(tab)) {
          this.enterState(commMenuKey);
        } else if ("gang".equals(tab)) {
          resetGang();
        } else if ("tdlb".equals(tab)) {
          NpcFrameTask.instance.refreshTeamList();
        } else if ("pslt".equals(tab)) {
          this.showGradeList();
        }
      }
    }
  }

  /**
   * Timer 4369 updates the board and reports true. Timer 4368 lowers pendingHits while it is 0 or
   * more, so 0 becomes -1, and redraws the notice, reporting false.
   */
  @Override
  public final boolean onTimer(int key) {
    if (key == 4369) {
      RiskScene.instance.getBoard().update();
      return true;
    } else {
      if (key == 4368) {
        if (RiskScene.pendingHits >= 0) {
          RiskScene.pendingHits--;
        }

        showRebuildNotice();
      }

      return false;
    }
  }

  /**
   * The team cases are tried after preHandlePacket and before the chain of feature handlers.
   */
  @Override
  public final boolean handlePacket(Packet packet) {
    if (this.preHandlePacket(packet)) {
      return true;
    } else {
      boolean handled;
      switch(packet.getCommand()) {
        case 4101:
        case 4112:
        case 4113:
        case 4115:
          this.handleGoAction("go", new String[]{"team"});
          handled = true;
          break;
        case 4110: {
          Widget teamScreen = MainMIDlet.findScreen("team");
          // The player targeted earlier is dropped whenever the team list is rebuilt.
          this.player = null;
          if (teamScreen == null) {
            teamScreen = MainMIDlet.loadScreen("team", new Attributes());
          }

          ItemList members = (ItemList)teamScreen.getChild("mytmlt");
          members.clear();
          // Each row is id, name, a flags short, two display strings and a pet id, and all of them
          // are read whatever the count.
          short count = packet.readShort();
          // The same members, leader first, become the local player's team (none below two).
          ListRef team = count > 1 ? new ListRef() : null;

          for(int index = 0; index < count; ++index) {
            Player member = new Player();
            int id = packet.readInt();
            String name = packet.readString();
            short flags = packet.readShort();
            String right = packet.readString();
            String mid = packet.readString();
            int petId = packet.readInt();
            if (count > 1) {
              member.setInt("id", id);
              member.setString("name", name);
              member.setInt("petid", petId);
              member.setInt("memb", count);
              // The first entry is the leader unless flag 2 marks the member as temporarily away
              if (index == 0 && (flags & 2) != 2) {
                member.setString("left", name + "[\u0110\u1ed9i tr\u01b0\u1edfng]");
              } else if ((flags & 2) == 2) {
                member.setString("left", name + "[T\u1ea1m tho\u00e1t]");
              } else {
                member.setString("left", name);
              }

              member.setString("right", right);
              member.setString("mid", mid);
              members.add(member);
              team.getList().add(member);
            }
          }
          // With fewer than two members team is null, so the player's team is cleared.
          Player.instance.setTeam(team);

          String tag = packet.readString();
          // The trailing string is the team's formation tag, stored with its name and its "_mes"
          // description on the team screen data.
          teamScreen.getData().put("zfnam", Formatter.lookupName(tag) == null ? "" : Formatter.lookupName(tag));
          teamScreen.getData().put("zftag", tag);
          teamScreen.getData().put("desc", tag.equals("") ? "" : Game.getText(tag + "_mes"));
          MainMIDlet.closeMenu();
          MainMIDlet.closePopup();
          handled = true;
          break;
        }
        case 4111: {
          // The rows go to the current screen's "fdtmlt" list, answering request 16/15.
          ItemList list = (ItemList)Game.getCurrentScreen().getChild("fdtmlt");
          list.clear();
          short count = packet.readShort();

          for(int index = 0; index < count; ++index) {
            Player entry = new Player();
            entry.setInt("id", packet.readInt());
            entry.setString("left", packet.readString());
            entry.setString("mid", packet.readString());
            entry.setString("right", packet.readString());
            list.add(entry);
          }

          handled = true;
          break;
        }
        case 4114:
          MainMIDlet.showDialog(packet.readString(), new String[]{"Quay l\u1ea1i"},
                  new String[]{"close"});
          handled = true;
          break;
        default:
          handled = false;
          break;
      }

      // The remaining handlers are tried in this order, and the first to return true ends the
      // chain.
      return handled ? true : (this.handleActivityPacket(packet) ? true : (this.handleFriendPacket(packet) ? true : (this.handleGuildPacket(packet) ? true : (this.handleStallPacket(packet) ? true : (this.handleGradePacket(packet) ? true : this.handlePayPacket(packet))))));
    }
  }

   // Passes the command to each screen's handler in turn; returns true once one of them takes it.
   @Override
   public final boolean handleCommand(Object cmd, Object[] params) {
      // Groups are tried in a fixed order and several screens can be open at once, so the first
      // group that knows a command takes it; shared names such as "chag", "pgup" or "igameinfo" go
      // to the earliest open screen in this order.
      boolean handled = false;

      if (this.handleGoAction(cmd, params)) {
         return true;
      }

      // Another player's action menu is done when one of its entries runs (they drop this.player).
      Widget top = Game.getCurrentScreen();
      if (top != null && "acmn".equals(top.name)) {
         top.close();
      }

      Menu menu;
      ItemList playerList;
      // The task list is rebuilt only while the risk screen is open.
      if ("showtaskzy".equals(cmd)) {
         if (MainMIDlet.findScreen("risk") != null) {
            this.refreshTaskList();
         }

         handled = true;
      } else if ("taskfindways".equals(cmd)) {
         Record target = (Record)params[0];
         sendPosition(target.getInt("mapid"), new Integer(target.getInt("x")), new Integer(target.getInt("y")));
         handled = true;
      } else if ("taskzyclose".equals(cmd)) {
         Widget taskPanel = MainMIDlet.findScreen("tkzy");
         if (taskPanel != null) {
            taskPanel.close();
         }

         handled = true;
      } else if ("inac".equals(cmd)) {
         menu = this.getRiskScreen().getMenu("acrl");
         playerList = (ItemList)menu.getChild("rllt");
         // Cleared before refilling so reopening the menu does not duplicate rows. When playersAround is
         // null, the menu opens with an empty list.
         playerList.clear();
         if (this.playersAround != null) {
            int count = this.playersAround.size();

            for(int i = 0; i < count; ++i) {
               Player p = (Player)this.playersAround.elementAt(i);
               // Nameless players are skipped; when isFlag16Set is true, players with the same
               // "fana" value as the local player are skipped too.
               if (!"".equals(p.getName()) && (!RiskScene.instance.isFlag16Set() || !p.getString("fana").equals(Player.instance.getString("fana")))) {
                  // The stall name is preferred as the row's label when the player has one.
                  p.put("left", "".equals(p.getStallName()) ? p.getName() : p.getStallName());
                  p.put("right", p.getInfo());
                  playerList.add(p);
               }
            }
         }

         MainMIDlet.closeMenu();
         MainMIDlet.show(menu);
         handled = true;
      } else if ("actrl".equals(cmd)) {
         this.player = (Player)params[0];
         // A player with a stall name gets the "batmu" menu. Only alias-less players get
         // "acmn" with team and follow items.
         if (!this.player.getStallName().equals("")) {
            menu = this.getRiskScreen().getMenu("batmu");
         } else {
            String[] enablecmds;
            String[] disablecmds;
            if (this.player.isFollowed()) {
               menu = this.getRiskScreen().getMenu("acmn");
               enablecmds = new String[]{"yqdw", "jrdw", "qcuo"};
               disablecmds = new String[]{"guanz"};
            } else {
               menu = this.getRiskScreen().getMenu("acmn");
               enablecmds = new String[]{"yqdw", "jrdw", "qcuo", "guanz"};
               disablecmds = enablecmds;
               if (Player.instance.hasTeam()) {
                  disablecmds = null;
               } else {
                  enablecmds = new String[]{"guanz"};
               }
            }

            // The call passes disablecmds first. Traced: a followed player gives {guanz} first and
            // {yqdw, jrdw, qcuo} second; an unfollowed one with a team gives null and all four;
            // without a team, all four and {guanz}.
            MainFrameHandler.setButtonsEnabled(menu, disablecmds, enablecmds);
         }

         MainMIDlet.show(menu);
         handled = true;
      } else if ("looktanwei".equals(cmd)) {
         // lookid is set to the other player before the request, so the 4135 reply takes the
         // other-player branch.
         Player.instance.setInt("lookid", this.player.getId());
         packetBuilder.createPacket((byte)16, (byte)39).writeInt(this.player.getId()).send();
         handled = true;
      } else if ("ivteam".equals(cmd)) {
         if (this.player != null) {
            // Request 16/4 with the player's id; "jnteam" sends 16/3.
            packetBuilder.createPacket((byte)16, (byte)4).writeInt(this.player.getId()).send();
            this.player = null;
         }

         handled = true;
      } else if ("jnteam".equals(cmd)) {
         if (this.player != null) {
            packetBuilder.createPacket((byte)16, (byte)3).writeInt(this.player.getId()).send();
            this.player = null;
         }

         handled = true;
      } else if ("jngang".equals(cmd)) {
         // Request 12/4 with the player's id.
         packetBuilder.createPacket((byte)12, (byte)4).writeInt(this.player.getId()).send();
         this.player = null;
         handled = true;
      } else if ("bpk".equals(cmd)) {
         // The nearby players list closes before the challenge goes out.
         Widget playerListPanel = MainMIDlet.findScreen("acrl");
         if (playerListPanel != null) {
            playerListPanel.close();
         }

         BattleScreenHandler.sendChallenge(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("riskadd".equals(cmd)) {
         addFriend(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("riskprv".equals(cmd)) {
         ChatController.instance.openPrivateChat(this.player.getName());
         this.player = null;
         handled = true;
      } else if ("riskps".equals(cmd)) {
         if (this.player != null) {
            MainMIDlet.show(riskUi.getMenu("ckmes"));
         }

         handled = true;
      } else if ("gameinfo".equals(cmd)) {
         this.requestGameInfo(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("roleinfo".equals(cmd)) {
         GameController.instance.openRoleMenu(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("ribt".equals(cmd)) {
         NpcFrameTask.requestBattle("", this.player.getId());
         this.player = null;
         handled = true;
      } else if ("guanz".equals(cmd)) {
         int roleId = this.player.getId();
         // Request 9/12 with the player's id; unlike the other player actions this one keeps the
         // player.
         packetBuilder.createPacket((byte)9, (byte)12).writeInt(roleId).send();
         handled = true;
      } else if ("minico".equals(cmd)) {
         Menu2 riskMenu = MainMIDlet.findScreen("risk");
         // With the map child showing, this closes it and releases the backdrop; otherwise the
         // mini map opens.
         Widget mapWidget = riskMenu.getChild("bmap");
         if (mapWidget != null && mapWidget.isShown()) {
            mapWidget.close();
            RiskScene.instance.releaseMapBackdrop();
         } else {
            RiskScene.instance.openMiniMap();
         }

         handled = true;
      } else if ("clbmap".equals(cmd)) {
         RiskScene.instance.releaseMapBackdrop();
         handled = true;
      } else if ("findways".equals(cmd)) {
         Record target = (Record)params[0];
         if (target != null) {
            Widget mapScreen = MainMIDlet.findScreen("bmap");
            if (mapScreen != null) {
               mapScreen.close();
            }

            sendPosition(target.getInt("mapid"), new Integer(target.getInt("x")), new Integer(target.getInt("y")));
         }

         handled = true;
      } else if ("cats".equals(cmd)) {
         String id = (String)params[0];
         String type = (String)params[1];
         ItemMenuHandler.instance.dispatchByType(id, type);
         handled = true;
      } else if ("playup".equals(cmd)) {
         // The four directions send key code 10 with 1 for up, 2 for down, 8 for right and 4 for
         // left; "playlose" sends code 11.
         RiskScene.instance.onKey(1, (byte)10, 1);
         handled = true;
      } else if ("playdown".equals(cmd)) {
         RiskScene.instance.onKey(1, (byte)10, 2);
         handled = true;
      } else if ("playright".equals(cmd)) {
         RiskScene.instance.onKey(1, (byte)10, 8);
         handled = true;
      } else if ("playleft".equals(cmd)) {
         RiskScene.instance.onKey(1, (byte)10, 4);
         handled = true;
      } else if ("playlose".equals(cmd)) {
         RiskScene.instance.onKey(1, (byte)11, 1);
         handled = true;
      } else if ("showsme".equals(cmd)) {
         Widget loginScreen = MainMIDlet.openScreen("dljl", new Attributes());
         Label dayLabel = (Label)loginScreen.getChild("desc1");
         if (dayLabel != null) {
            dayLabel.setText("Đăng nhập thành công! Hiện là ngày thứ " + (dayIndex + 1));
         }

         ItemList dayList = (ItemList)loginScreen.getChild("dlist");
         dayList.clear();
         Widget todayRow = null;

         // Each loginRewardTable row needs at least two columns. Only the row at dayIndex is kept for
         // selection; if dayIndex is outside the table, nothing is selected or scrolled.
         for(int day = 0; day < loginRewardTable.length; ++day) {
            Attributes itemAttrs = new Attributes();
            itemAttrs.put("index", day);
            itemAttrs.put("left", loginRewardTable[day][0]);
            itemAttrs.put("right", loginRewardTable[day][1]);
            if (day == dayIndex) {
               todayRow = dayList.add(itemAttrs);
            } else {
               dayList.add(itemAttrs);
            }
         }

         if (todayRow != null) {
            todayRow.select();
            todayRow.scrollIntoView();
         }

         handled = true;
      }

      if (handled) {
         return true;
      }

      if ("oprt".equals(cmd)) {
         // Opens the risk screen's "opmn" menu.
         menu = this.getRiskScreen().getMenu("opmn");
         MainMIDlet.show(menu);
         handled = true;
      }

      if (handled) {
         return true;
      } else if (this.handleTeamAction(cmd, params)) {
         return true;
      }

      if ("exrlok".equals(cmd)) {
         // In state 6 the exit request is replaced by a message.
         if (Player.instance.hasState(6)) {
            MainMIDlet.showMessage(Game.getText("role_exit"));
         } else {
            packetBuilder.createPacket((byte)2, (byte)14).send();
         }

         handled = true;
      }

      if (handled) {
         return true;
      } else if (this.handleCycleAction(cmd, params)) {
         return true;
      }

      Widget infWd = MainMIDlet.findScreen("inff");
      if (infWd != null) {
         // The link arguments are strings and are parsed only when "senf" sends them.
         if ("findw".equals(cmd)) {
            this.pendingMapId = (String)params[0];
            this.pendingX = (String)params[1];
            this.pendingY = (String)params[2];
            MainMIDlet.show(((Menu2)infWd).getMenu("menu"));
            handled = true;
         } else if ("senf".equals(cmd)) {
            MainMIDlet.show(ClientCommandHandler.instance.getRiskScreen());
            sendPosition(Integer.parseInt(this.pendingMapId), Integer.valueOf(this.pendingX), Integer.valueOf(this.pendingY));
            handled = true;
         }
      }

      if (handled) {
         return true;
      }

      // Ends route finding: both forms close, the queue empties and the scene's active target is
      // cleared.
      if ("efind".equals(cmd)) {
         this.disposeScreens();
         if (RiskScene.instance != null) {
            RiskScene.instance.clearActive();
         }

         handled = true;
      } else if ("cfind".equals(cmd)) {
         // When not finding a way, this behaves like "efind". Otherwise the arrival form is
         // closed and dropped, and "fnwy" is reopened only if route targets remain.
         if (!Player.instance.isFindingWay()) {
            this.disposeScreens();
            if (RiskScene.instance != null) {
               RiskScene.instance.clearActive();
            }
         } else {
            arrivalForm.close();
            arrivalForm = null;
            if (this.walkToNextTarget()) {
               if (MainMIDlet.isTouchUi()) {
                  routeForm = MainMIDlet.openTouchForm("fnwy", null);
               } else {
                  routeForm = MainMIDlet.openKeypadForm("fnwy", null);
               }
            }
         }

         handled = true;
      }

      if (handled) {
         return true;
      }

      if ("gathstop".equals(cmd)) {
         // Stops the SkillFrame task with this id.
         SkillFrame.instance.stopTask(5256448);
         handled = true;
      }

      if (handled) {
         return true;
      }

      Widget frWd = MainMIDlet.findScreen("frdy");
      if (frWd != null) {
         Attributes frameAttrs = frWd.getData();
         if ("chag".equals(cmd)) {
            Container friendTabs = (Container)((Container)frWd.getChild("iner")).getCurrent().getContent();
            friendTabs.nextTab();
            handled = true;
         } else if ("sthyou".equals(cmd)) {
            // Switching to the friend list clears the selection and list paging and asks for its
            // first page with 16/8; "sthmd" does the same for the blacklist with 16/10.
            this.selectedEntry = null;
            MainFrameHandler.instance.resetList((ItemList)frWd.getChild("hylt"));
            packetBuilder.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.pageOffset()).send();
            handled = true;
         } else if ("sthmd".equals(cmd)) {
            this.selectedEntry = null;
            MainFrameHandler.instance.resetList((ItemList)frWd.getChild("helt"));
            packetBuilder.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.pageOffset()).send();
            handled = true;
         } else if ("schat".equals(cmd)) {
            // The menu closes and the screen backs out before the picked name becomes the chat
            // target, so a selection is needed here.
            MainMIDlet.closeMenu();
            Game.dispatch(new Command("!back"));
            ChatController.instance.setTarget(this.selectedEntry.getName());
            handled = true;
         } else if ("smail".equals(cmd)) {
            MainMIDlet.closeMenu();
            Game.dispatch(new Command("!back"));
            // The name is written into the data of the screen that is current after backing out.
            Attributes screenData = Game.getCurrentScreen().getData();
            screenData.put("snam", this.selectedEntry.getName());
            handled = true;
         } else if ("sthylt".equals(cmd)) {
            String[] chatMailItems = new String[]{"item9", "item6"};
            boolean hasPrev = MainFrameHandler.instance.hasPrevPage();
            boolean hasNext = MainFrameHandler.instance.hasNextPage();
            boolean canJump = MainFrameHandler.instance.hasManyPages();
            // The paging row asks for the next page and clears the selection instead of opening a
            // menu.
            if (MainFrameHandler.instance.isPageEntry((Record)params[0])) {
               packetBuilder.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.nextPage()).send();
               this.selectedEntry = null;
            } else {
               this.selectedEntry = (Record)params[0];
               MainMIDlet.closeInput();
               MainMIDlet.closeDialog();
               MainMIDlet.closeMenu();
               Menu friendMenu = ((Menu2)frWd).getMenu("hymu");
               MainMIDlet.show(friendMenu);
               String[] enablecmds;
               String[] disablecmds;
               if (frameAttrs.getString("tag").equals(chatTag)) {
                  enablecmds = new String[]{hasPrev ? "item3" : null, hasNext ? "item4" : null, canJump ? "item5" : null, "item7"};
                  disablecmds = new String[]{"item1", "item0", "item2", hasPrev ? null : "item3", hasNext ? null : "item4", canJump ? null : "item5", "item8", "item10", "item11", "item12"};
                  // For chat and mail tags, "item9" and "item6" are passed to setButtonsVisible first,
                  // before the per-tag arrays are applied below.
                  MainFrameHandler.setButtonsVisible(friendMenu, null, chatMailItems);
               } else if (frameAttrs.getString("tag").equals(mailTag)) {
                  enablecmds = new String[]{hasPrev ? "item3" : null, hasNext ? "item4" : null, canJump ? "item5" : null, "item8"};
                  disablecmds = new String[]{"item1", "item0", "item2", hasPrev ? null : "item3", hasNext ? null : "item4", canJump ? null : "item5", "item6", "item7", "item10", "item11", "item12"};
                  MainFrameHandler.setButtonsVisible(friendMenu, null, chatMailItems);
               } else {
                  enablecmds = new String[]{"item1", "item0", "item2", hasPrev ? "item3" : null, hasNext ? "item4" : null, canJump ? "item5" : null, "item6", "item9", "item10", "item11", "item12"};
                  disablecmds = new String[]{hasPrev ? null : "item3", hasNext ? null : "item4", canJump ? null : "item5", "item7", "item8"};
               }

               // The same two arrays set both enabled state and visibility.
               MainFrameHandler.setButtonsEnabled(friendMenu, enablecmds, disablecmds);
               MainFrameHandler.setButtonsVisible(friendMenu, enablecmds, disablecmds);
            }

            handled = true;
         } else if ("sthmdlt".equals(cmd)) {
            String tag = frameAttrs.getString("tag");
            // For the chat and mail tags the blacklist row opens no menu; hmu0 and hmu9 are hidden
            // on the screen instead.
            if (!chatTag.equals(tag) && !mailTag.equals(tag)) {
               boolean hasPrevPage = MainFrameHandler.instance.hasPrevPage();
               boolean hasNextPage = MainFrameHandler.instance.hasNextPage();
               boolean canJumpPage = MainFrameHandler.instance.hasManyPages();
               if (MainFrameHandler.instance.isPageEntry((Record)params[0])) {
                  packetBuilder.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.nextPage()).send();
                  this.selectedEntry = null;
               } else {
                  this.selectedEntry = (Record)params[0];
                  String[] enablecmds = new String[]{"hmu0", "hmu1", "hmu2", hasPrevPage ? "hmu3" : null, hasNextPage ? "hmu4" : null, canJumpPage ? "hmu5" : null, "hmu9"};
                  String[] disablecmds = new String[]{hasPrevPage ? null : "hmu3", hasNextPage ? null : "hmu4", canJumpPage ? null : "hmu5"};
                  MainMIDlet.closeInput();
                  MainMIDlet.closeDialog();
                  MainMIDlet.closeMenu();
                  Menu blacklistMenu = ((Menu2)frWd).getMenu("hmdmu");
                  MainMIDlet.show(blacklistMenu);
                  MainFrameHandler.setButtonsEnabled(blacklistMenu, enablecmds, disablecmds);
                  MainFrameHandler.setButtonsVisible(blacklistMenu, enablecmds, disablecmds);
               }
            } else {
               MainFrameHandler.setButtonsVisible(frWd, null, new String[]{"hmu0", "hmu9"});
            }

            handled = true;
         } else if ("addfrid".equals(cmd)) {
            MainMIDlet.closeInput();
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            EditField nameField = new EditField();
            // Input type 6 is used for the name field, whose text comes back through "addfridtx".
            nameField.setInputType(6);
            nameField.setAction("addfridtx(this)");
            nameField.show();
            handled = true;
         } else if ("addfridtx".equals(cmd)) {
            this.addFriendByName(((EditField)params[0]).getText());
            handled = true;
         } else if ("addhmd".equals(cmd)) {
            MainMIDlet.closeInput();
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            EditField nameField = new EditField();
            nameField.setInputType(6);
            nameField.setAction("addhmdtx(this)");
            nameField.show();
            handled = true;
         } else if ("addhmdtx".equals(cmd)) {
            String name = ((EditField)params[0]).getText();
            if (name != null && !"".equals(name)) {
               // Request 16/13 adds the name to the blacklist; an empty name sends nothing.
               packetBuilder.createPacket((byte)16, (byte)13).writeString(name).send();
            }

            handled = true;
         } else if ("look".equals(cmd)) {
            MainMIDlet.closeMenu();
            if (this.selectedEntry != null) {
               GameController.openItemMenu();
            }

            handled = true;
         } else if ("igameinfo".equals(cmd)) {
            if (this.selectedEntry != null) {
               this.requestGameInfo(this.selectedEntry.getId());
            }

            handled = true;
         } else if ("iroleinfo".equals(cmd)) {
            if (this.selectedEntry != null) {
               GameController.instance.openRoleMenu(this.selectedEntry.getId());
            }

            handled = true;
         } else if ("chat".equals(cmd)) {
            MainMIDlet.closeMenu();
            if (this.selectedEntry != null) {
               ChatController.instance.openPrivateChat(this.selectedEntry.getName());
            }

            handled = true;
         } else if ("delfrid".equals(cmd)) {
            MainMIDlet.closeMenu();
            if (this.selectedEntry != null) {
               // Request 16/9 removes the picked friend; "delhmd" sends 16/11 for the blacklist.
               // The replies are 4105 and 4107, which remove the row.
               packetBuilder.createPacket((byte)16, (byte)9).writeInt(this.selectedEntry.getId()).send();
            }

            handled = true;
         } else if ("delhmd".equals(cmd)) {
            MainMIDlet.closeMenu();
            if (this.selectedEntry != null) {
               packetBuilder.createPacket((byte)16, (byte)11).writeInt(this.selectedEntry.getId()).send();
            }

            handled = true;
         } else {
            String tagName;
            if ("pgup".equals(cmd)) {
               // The first argument, "hy" or "hmd", picks between the friend and blacklist page
               // requests.
               tagName = (String)params[0];
               if ("hy".equals(tagName)) {
                  packetBuilder.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.prevPage()).send();
               } else if ("hmd".equals(tagName)) {
                  packetBuilder.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.prevPage()).send();
               }

               handled = true;
            } else if ("pgdw".equals(cmd)) {
               tagName = (String)params[0];
               if ("hy".equals(tagName)) {
                  packetBuilder.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.nextPage()).send();
               } else if ("hmd".equals(tagName)) {
                  packetBuilder.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.nextPage()).send();
               }

               handled = true;
            } else if ("jump".equals(cmd)) {
               this.pageInput = (String)params[0];
               MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
               handled = true;
            } else if (MainMIDlet.handleCommonCommand(cmd, params)) {
               handled = true;
            } else if ("onac".equals(cmd)) {
               int page = MainMIDlet.getInputNumber();
               // A page isValidPage rejects sends nothing but is still consumed.
               if (MainFrameHandler.instance.isValidPage(page)) {
                  MainFrameHandler.instance.pageIndex = page;
                  if ("hy".equals(this.pageInput)) {
                     packetBuilder.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.pageOffset()).send();
                  } else if ("hmd".equals(this.pageInput)) {
                     packetBuilder.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.pageOffset()).send();
                  }
               }

               handled = true;
            } else if ("cgam".equals(cmd)) {
               this.releaseGame();
               handled = true;
            } else if ("addteam".equals(cmd)) {
               if (this.selectedEntry != null) {
                  packetBuilder.createPacket((byte)16, (byte)3).writeInt(this.selectedEntry.getId()).send();
               }

               handled = true;
            } else if ("yqteam".equals(cmd)) {
               if (this.selectedEntry != null) {
                  packetBuilder.createPacket((byte)16, (byte)4).writeInt(this.selectedEntry.getId()).send();
               }

               handled = true;
            } else if ("addbt".equals(cmd) && this.selectedEntry != null) {
               NpcFrameTask.requestBattle("", this.selectedEntry.getId());
               handled = true;
            }
         }
      }

      if (handled) {
         return true;
      }

      Widget widget;
      if ("exitgang".equals(cmd)) {
         // Request 12/7 with the player's own id; the same request with another member's id is
         // sent by "zcbp".
         packetBuilder.createPacket((byte)12, (byte)7).writeInt(Player.instance.getId()).send();
         handled = true;
      } else if ("disgang".equals(cmd)) {
         packetBuilder.createPacket((byte)12, (byte)2).send();
         handled = true;
      } else {
         widget = MainMIDlet.findScreen("gang");
         if (widget != null) {
            if ("chag".equals(cmd)) {
               Container gangTabs = (Container)((Container)widget.getChild("iner")).getCurrent().getContent();
               gangTabs.nextTab();
               handled = true;
            } else if ("xx".equals(cmd)) {
               this.selectedEntry = null;
               gangMode = "xx";
               MainFrameHandler.setButtonsEnabled(widget, null, new String[]{"mu", "page"});
               handled = true;
            } else if ("cy".equals(cmd)) {
               this.selectedEntry = null;
               gangMode = "cy";
               MainFrameHandler.setButtonsEnabled(widget, new String[]{"mu", "page"}, null);
               MainFrameHandler.instance.resetList((ItemList)widget.getChild("cylt"));
               packetBuilder.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.pageOffset()).send();
               handled = true;
            } else if ("sq".equals(cmd)) {
               this.selectedEntry = null;
               gangMode = "sq";
               MainFrameHandler.setButtonsEnabled(widget, new String[]{"mu", "page"}, null);
               MainFrameHandler.instance.resetList((ItemList)widget.getChild("sqlt"));
               packetBuilder.createPacket((byte)12, (byte)15).writeShort(MainFrameHandler.instance.pageOffset()).send();
               handled = true;
            } else if ("cymenu".equals(cmd)) {
               if (MainFrameHandler.instance.isPageEntry((Record)params[0])) {
                  packetBuilder.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.nextPage()).send();
                  this.selectedEntry = null;
               } else {
                  this.selectedEntry = (Record)params[0];
                  Menu memberMenu = ((Menu2)widget).getMenu("cymu");
                  MainMIDlet.closeInput();
                  MainMIDlet.closeDialog();
                  // The first three items follow the paging state and the other five are enabled.
                  String[] enablecmds = new String[]{MainFrameHandler.instance.hasPrevPage() ? "it0" : null, MainFrameHandler.instance.hasNextPage() ? "it1" : null, MainFrameHandler.instance.hasManyPages() ? "it2" : null, "it3", "it4", "it5", "it6", "it7"};
                  String[] disablecmds = new String[]{MainFrameHandler.instance.hasPrevPage() ? null : "it0", MainFrameHandler.instance.hasNextPage() ? null : "it1", MainFrameHandler.instance.hasManyPages() ? null : "it2"};
                  MainFrameHandler.setButtonsEnabled(memberMenu, enablecmds, disablecmds);
                  MainMIDlet.show(memberMenu);
               }

               handled = true;
            } else if ("sqmenu".equals(cmd)) {
               if (MainFrameHandler.instance.isPageEntry((Record)params[0])) {
                  packetBuilder.createPacket((byte)12, (byte)15).writeShort(MainFrameHandler.instance.nextPage()).send();
                  this.selectedEntry = null;
               } else {
                  this.selectedEntry = (Record)params[0];
                  Menu applicantMenu = ((Menu2)widget).getMenu("sqmu");
                  MainMIDlet.closeInput();
                  MainMIDlet.closeDialog();
                  String[] enablecmds = new String[]{MainFrameHandler.instance.hasPrevPage() ? "sq0" : null, MainFrameHandler.instance.hasNextPage() ? "sq1" : null, MainFrameHandler.instance.hasManyPages() ? "sq2" : null};
                  String[] disablecmds = new String[]{MainFrameHandler.instance.hasPrevPage() ? null : "sq0", MainFrameHandler.instance.hasNextPage() ? null : "sq1", MainFrameHandler.instance.hasManyPages() ? null : "sq2"};
                  MainFrameHandler.setButtonsEnabled(applicantMenu, enablecmds, disablecmds);
                  MainMIDlet.show(applicantMenu);
               }

               handled = true;
            } else {
               int request;
               if ("pgup".equals(cmd)) {
                  // Paging asks for members (12/3) in "cy" mode and applicants (12/15) in any
                  // other mode.
                  request = "cy".equals(gangMode) ? 3 : 15;
                  packetBuilder.createPacket((byte)12, (byte)request).writeShort(MainFrameHandler.instance.prevPage()).send();
                  handled = true;
               } else if ("pgdw".equals(cmd)) {
                  request = "cy".equals(gangMode) ? 3 : 15;
                  packetBuilder.createPacket((byte)12, (byte)request).writeShort(MainFrameHandler.instance.nextPage()).send();
                  handled = true;
               } else if ("jump".equals(cmd)) {
                  MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
                  handled = true;
               } else if (MainMIDlet.handleCommonCommand(cmd, params)) {
                  handled = true;
               } else if ("onac".equals(cmd)) {
                  MainFrameHandler.instance.pageIndex = MainMIDlet.getInputNumber();
                  request = "cy".equals(gangMode) ? 3 : 15;
                  packetBuilder.createPacket((byte)12, (byte)request).writeShort(MainFrameHandler.instance.pageOffset()).send();
                  handled = true;
               } else if ("cyif".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     GameController.openItemMenu();
                  }

                  handled = true;
               } else if ("igameinfo".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)9).writeInt(this.selectedEntry.getId()).send();
                  }

                  handled = true;
               } else if ("iroleinfo".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     GameController.instance.openRoleMenu(this.selectedEntry.getId());
                  }

                  handled = true;
               } else if ("addhy".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     addFriend(this.selectedEntry.getId());
                  }

                  handled = true;
               } else if ("pftk".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     menu = ((Menu2)widget).getMenu("pfmu");
                     MainMIDlet.show(menu);
                  }

                  handled = true;
               } else if ("rmzw".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     menu = ((Menu2)widget).getMenu("rmmu");
                     MainMIDlet.show(menu);
                  }

                  handled = true;
               } else if ("zcbp".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)7).writeInt(this.selectedEntry.getId()).send();
                  }

                  handled = true;
               } else if ("zqt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     // Request 12/8 carries the member id, a "tk" tag and a "zw" tag, and the same
                     // two values are attached with putParam, which the 3080 case reads back. The
                     // branches that follow send the same request with their own pair.
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("zq").writeString("bz").putParam("tk", "zq").putParam("zw", "bz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("bht".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("bh").writeString("bz").putParam("tk", "bh").putParam("zw", "bz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("xwt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("xw").writeString("bz").putParam("tk", "xw").putParam("zw", "bz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("qlt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("ql").writeString("bz").putParam("tk", "ql").putParam("zw", "bz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("none".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("").writeString("bz").putParam("tk", "").putParam("zw", "bz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmhbz".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("").writeString("vboss").putParam("tk", "").putParam("zw", "vboss").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmzqt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("zq").writeString("tz").putParam("tk", "zq").putParam("zw", "tz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmbht".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("bh").writeString("tz").putParam("tk", "bh").putParam("zw", "tz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmxwt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("xw").writeString("tz").putParam("tk", "xw").putParam("zw", "tz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmqlt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("ql").writeString("tz").putParam("tk", "ql").putParam("zw", "tz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmbz".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("").writeString("bz").putParam("tk", "").putParam("zw", "bz").setListener(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("pzsq".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     // Request 12/14 with the applicant's "sqid" and 1; "jjsq" sends 0.
                     packetBuilder.createPacket((byte)12, (byte)14).writeInt(this.selectedEntry.getInt("sqid")).writeByte(1).send();
                  }

                  handled = true;
               } else if ("jjsq".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     packetBuilder.createPacket((byte)12, (byte)14).writeInt(this.selectedEntry.getInt("sqid")).writeByte(0).send();
                  }

                  handled = true;
               } else if ("qklb".equals(cmd)) {
                  // Request 12/16 with no data.
                  packetBuilder.createPacket((byte)12, (byte)16).send();
                  handled = true;
               }
            }
         }
      }

      if (handled) {
         return true;
      } else if (this.handleSquadAction(cmd, params)) {
         return true;
      } else if (this.handleWarPanelAction(cmd, params)) {
         return true;
      } else if (this.handleWarFunctionAction(cmd, params)) {
         return true;
      } else if (this.handleBuildAction(cmd, params)) {
         return true;
      } else if (this.handlePetListCommand(cmd, params)) {
         return true;
      }

      widget = MainMIDlet.findScreen("wmap");
      if (widget != null) {
         if ("wmpb".equals(cmd)) {
            // Releasing the world map happens before backing out of it.
            RiskScene.instance.releaseWorldMap();
            Game.dispatch(new Command("!back"));
            handled = true;
         } else if ("menu".equals(cmd)) {
            MainMIDlet.show(((Menu2)widget).getMenu("menu"));
            handled = true;
         } else if ("mapm".equals(cmd)) {
            // Requests 3/6 and 3/7 both carry the name selected on the world map.
            packetBuilder.createPacket((byte)3, (byte)6).writeString(RiskScene.instance.getSelectedName()).send();
            handled = true;
         } else if ("findw".equals(cmd)) {
            packetBuilder.createPacket((byte)3, (byte)7).writeString(RiskScene.instance.getSelectedName()).send();
            handled = true;
         } else if ("senf".equals(cmd)) {
            int mapId = Integer.parseInt((String)params[0]);
            Integer x = Integer.valueOf((String)params[1]);
            Integer y = Integer.valueOf((String)params[2]);
            // The world map is released and the risk screen shown before the position goes out.
            RiskScene.instance.releaseWorldMap();
            MainMIDlet.show(ClientCommandHandler.instance.getRiskScreen());
            sendPosition(mapId, x, y);
            handled = true;
         }
      }

      if (handled) {
         return true;
      } else if (this.handleUsprAction(cmd, params)) {
         return true;
      } else if (ItemMenuHandler.handleSpecialCommand(cmd, params)) {
         return true;
      } else if (this.handleBrowseCommand(cmd, params)) {
         return true;
      } else if (this.handleTradeCommand(cmd, params)) {
         return true;
      } else if (this.handleShopCommand(cmd, params)) {
         return true;
      } else if (this.handleToggles(cmd)) {
         return true;
      } else if (this.handleRiskAction(cmd, params)) {
         return true;
      } else if (this.handlePayAction(cmd, params)) {
         return true;
      } else if (handleRecharge(cmd)) {
         return true;
      } else if (this.handleMiscAction(cmd, params)) {
         return true;
      } else if (this.handleRewardEvent(cmd, params)) {
         return true;
      } else if (this.handleFindNpcAction(cmd, params)) {
         return true;
      } else if (this.handleMenuEvent(cmd, params)) {
         return true;
      } else if (handleLoginRewardAction(cmd, params)) {
         return true;
      } else {
         // The bid screen handler is last, so it gets only commands nothing earlier took.
         return this.handleBidAction(cmd, params);
      }
   }

    /**
     * Stopping task 4368 sets pendingHits to -1, the value onTimer leaves unchanged.
     */
    @Override
    public final void stopTask(int eventId) {
        if (eventId == 4368) {
            RiskScene.pendingHits = -1;
        }
    }

    public final void enterState(String tag) {
        // The reset must come before pageOffset() below, so the packet carries the offset of the first page.
        MainFrameHandler.instance.reset();
        Attributes attributes = new Attributes();
        // The tag decides which row menus the friend screen offers; the selection is cleared
        // before the screen opens, and the first page arrives as 4104.
        attributes.put("tag", tag);
        selectedEntry = null;
        MainMIDlet.openScreen("frdy", attributes);
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        packetBuilder.createPacket((byte) 16, (byte) 8).writeShort(MainFrameHandler.instance.pageOffset()).send();
    }

    /**
     * 3098 stops the same SkillFrame task as 3099; any other command returns false.
     */
    @Override
    public final boolean handleOtherPacket(Packet packet) {
        boolean handled;
        switch (packet.getCommand()) {
            case 3098:
                SkillFrame.instance.stopTask(5256704);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Loads the version table once, trying the ImageLoader object cache first and the stored file
     * second; a name not in the table gives 0.
     */
    public final int getMapVersion(String name) {
        if (this.dataStore == null) {
            this.dataStore = (PropertyTable) ImageLoader.instance.getObject("mapv.bprp");
        }
        if (this.dataStore == null) {
            this.dataStore = PropertyTable.load("mapv.bprp");
        }
        return this.dataStore.getInt(name, 0);
    }

    /**
     * Loads the risk screen and its HUD lookups once; later calls return the stored screen until
     * unload clears it.
     */
    public final Menu2 getRiskScreen()
    {
        if (riskUi == null) {
            riskUi = MainMIDlet.loadScreen("risk", null);
            miniMapPanel = riskUi.getChild("smap");
            activityScreen = riskUi.getChild("rtme");
            killMeter = riskUi.getChild("rtkm");
            friendScreen = riskUi.getChild("rtsy");
            this.roleHead = riskUi.getChild("rhead");
            petHead = riskUi.getChild("phead");
            unreadMailSlot = riskUi.getChild("mured");
            bagFullSlot = riskUi.getChild("bful");
            rechargePanel = riskUi.getChild("rech");
            positionSlot = riskUi.getChild("ppos");
            headerPanel = riskUi.getChild("rtra");
            noticeArea = riskUi.getChild("onme");
            mapNameLabel = riskUi.getChild("mapn");
            taskPage = riskUi.getPage("tkzy");
            panelV = riskUi.getChild("roleupge");
            loginRewardPanel = riskUi.getChild("sevshow");
            actionPowerLabel = (Label) riskUi.getChild("bzxd");
            MainMIDlet.showLoading();
            MainMIDlet.collectGarbage();
            MainMIDlet.closePopup();

            PropertyTable payTable = (PropertyTable) ImageLoader.instance.getObject("pay.bprp");
            // Item list key is "mitems." followed by the channel id up to its first dot
            String itemsKey = new StringBuffer("mitems.")
                    .append(MainMIDlet.channelId.indexOf(".") == -1 ? MainMIDlet.channelId
                    : MainMIDlet.channelId.substring(0, MainMIDlet.channelId.indexOf("."))).toString();
            Object value = payTable.get(itemsKey);
            String[] items;
            // A single string value becomes a one-item list; when the channel key gives nothing,
            // the plain "mitems" key is used.
            if (value instanceof String) {
                items = new String[]{(String) value};
            } else {
                items = payTable.getStrings(itemsKey);
            }
            if (items == null) {
                items = payTable.getStrings("mitems");
            }
            if (items != null) {
                ItemList rechargeList = (ItemList) riskUi.getChild("rech");
                if (rechargeList != null) {
                    Widget chargeRecord = rechargeList.getChild("czjl");
                    int[] keyCodes = {0, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288};
                    // Rows are numbered from 1 and row n gets keyCodes[n]; the record row is added
                    // last with the next number, so three items take 1 to 3 and the record row 4.
                    int index = 1;
                    for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                        Attributes attributes = new Attributes();
                        attributes.put("type", items[itemIndex]);
                        String[] itemInfo = payTable.getStrings(items[itemIndex]);
                        // Each item's strings give the title in slot 0 and the option in slot 1,
                        // which handlePayAction switches on.
                        attributes.put("opt", itemInfo[1]);
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        // The row number is put in front of the title; handlePayAction and packet
                        // 5121 strip that first character again.
                        attributes.put("title", new StringBuffer().append(index).append(itemInfo[0]).toString());
                        Widget item = rechargeList.add(attributes);
                        item.setData(attributes);
                        item.setValue(keyCodes[index], "key");
                        index++;
                    }
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    String title = ((Label) chargeRecord.getChild("title")).getText();
                    ((Label) chargeRecord.getChild("title")).setText(new StringBuffer().append(index).append(title).toString());
                    rechargeList.append(chargeRecord).setValue(keyCodes[index], "key");
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                }
            }
            // The six bar images are loaded into RiskScene statics, which the scene draws with.
            RiskScene.hudBarTop = ImageLoader.instance.load("ui_hp_1.cpng").getImage();
            RiskScene.hudBarMid = ImageLoader.instance.load("ui_mp_1.cpng").getImage();
            RiskScene.hudBarBottom = ImageLoader.instance.load("ui_ex_1.cpng").getImage();
            RiskScene.enemyBarTop = ImageLoader.instance.load("ui_hp_01.cpng").getImage();
            RiskScene.enemyBarMid = ImageLoader.instance.load("ui_mp_01.cpng").getImage();
            RiskScene.enemyBarBottom = ImageLoader.instance.load("ui_ex_01.cpng").getImage();
            this.headSlot = this.roleHead.getChild("hanmt");
            roleHpGauge = this.roleHead.getChild("hpc");
            roleMpGauge = this.roleHead.getChild("mpc");
            roleExpGauge = this.roleHead.getChild("expc");
            this.roleNameLabel = this.roleHead.getChild("levc");
            roleAdd = this.roleHead.getChild("radd");
            roleAdd1 = this.roleHead.getChild("radd1");
            if (roleAdd != null) {
                roleAdd.setVisible(false);
            }
            if (roleAdd1 != null) {
                roleAdd1.setVisible(false);
            }
            battleInfo = (Board) petHead.getChild("hanmt");
            petHpGauge = petHead.getChild("hpc");
            petMpGauge = petHead.getChild("mpc");
            petExpGauge = petHead.getChild("expc");
            petNameLabel = petHead.getChild("levc");
            padAdd = petHead.getChild("padd");
            padAdd1 = petHead.getChild("padd1");
            if (padAdd != null) {
                padAdd.setVisible(false);
            }
            if (padAdd1 != null) {
                padAdd1.setVisible(false);
            }
            bagFullImage = ImageLoader.instance.load("ui_p_full.cpng").getImage();
            MainMIDlet.closeMenu();
            MainMIDlet.collectGarbage();
            MainMIDlet.closePopup();
        }
        return riskUi;
    }

    /**
     * Closes the "gam" screen when it is open and clears the lookup table.
     */
    public final void releaseGame() {
        Widget game = MainMIDlet.findScreen("gam");
        if (game != null) {
            game.close();
        }
        lookup.clear();
    }

    /**
     * Drops every HUD reference, disposes the scene, cancels the rebuild timer and clears riskUi,
     * so the next getRiskScreen call builds everything again.
     */
    public final void unload() {
        miniMapPanel = null;
        activityScreen = null;
        killMeter = null;
        friendScreen = null;
        roleHead = null;
        petHead = null;
        unreadMailSlot = null;
        bagFullSlot = null;
        rechargePanel = null;
        headSlot = null;
        roleHpGauge = null;
        roleMpGauge = null;
        roleExpGauge = null;
        roleNameLabel = null;
        battleInfo = null;
        petHpGauge = null;
        petMpGauge = null;
        petExpGauge = null;
        petNameLabel = null;
        positionSlot = null;
        bagFullImage = null;
        itemSlotA = null;
        itemSlotB = null;
        friendPanel = null;
        taskPage = null;
        itemSlotD = null;
        sideMenuA = null;
        bottomButton = null;
        sideMenuB = null;
        rightButton = null;
        headerPanel = null;
        mapNameLabel = null;
        listView = null;
        noticeArea = null;
        panelV = null;
        loginRewardPanel = null;
        roleAdd = null;
        roleAdd1 = null;
        padAdd = null;
        padAdd1 = null;
        actionPowerLabel = null;
        if (RiskScene.instance != null) {
            RiskScene.instance.clearSelection(true);
            RiskScene.instance.dispose();
            RiskScene.instance = null;
        }
        if (Scheduler.instance.isScheduled(this, 4368)) {
            Scheduler.instance.cancel(this, 4368);
        }
        riskUi = null;
        activeNpc = null;
        player = null;
        taskPage = null;
    }

    /**
     * The name this object reports for its task.
     */
    @Override
    public final String getTaskName() {
        return "RiskFrameTask";
    }
}
