package unnamed;

import com.ea.engine.core.EaMIDlet;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientCommandHandler implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler {

    public static ClientCommandHandler instance = null;
    public static Entity activeNpc;
    public static PacketBuilder canvasHandler = MainMIDlet.packetBuilder;
    public static TextBox2 popupDialog;

    public static String commMenuKey = "comm";

    private static Menu2 chatMenu;

    public static String chatTag = "chat";

    public static String mailTag = "fmail";

    public static String[][] npcDescTable;

    public Widget hpGauge;
    public Widget chatPanel;
    public Widget expGauge;
    public Widget guildPanel;
    public Widget padAdd;
    public Widget padAdd1;

    public static Vector pendingItems;
    public Widget bagPanel;
    public GameImage formState;
    public Widget itemSlotA;
    public Widget itemSlotB;

    public static int dayIndex;

    public Widget friendPanel;

    public static Widget activeScreen;
    public static Widget bottomScreen;

    protected static String gangMode = "xx";

    public Widget killZone;

    public Widget mapName;

    public Widget onMeter;

    public Widget itemSlotD;

    public IconState sideMenuA;
    public IconState bottomButton;
    public IconState sideMenuB;
    public IconState rightButton;
    public Widget headerPanel;
    public Action listView;
    public Widget panelV;
    public Widget footerPanel;
    public Label bonusZone;
    protected static String pageKind = "ps";

    protected Attributes cachedParams;
    protected String currentKind;
    protected Record selectedInfo;
    private SettingsStore dataStore;
    public Attributes currentParams;
    protected String accountName;
    protected String pendingX;
    protected String pendingY;
    protected Hashtable cachedLookups;
    protected Record selectedParams;
    protected Attributes[][] cycleItems;

    String pageInput;

    protected byte phase;
    protected byte guildTaskCount;
    protected boolean paused;

    protected boolean dirty;
    protected Record selectedEntry;
    protected int originX;
    protected int originY;
    protected long lastTick;
    protected Player player;
    protected Vector items;
    /**
     * Returns the first visible widget after the given one, or the first visible child when after
     * is null; null when none is visible.
     */
    private static Widget findVisibleChild(ItemList list, Widget after) {
        Widget current;
        if (after != null)
            current = after.nextSibling;
        else
            current = list.firstChild();
        while (current != null) {
            if (current.isVisible()) {
                return current;
            }
            current = current.nextSibling;
        }
        return null;
    }
    public Widget cachedPanel;
    public Widget activityScreen;
    public Widget killMeter;
    public Widget friendScreen;
    public Widget itemPanel;
    public Widget padHead;
    public Widget bpPanel;
    public Widget bufferFull;
    public Widget detailScreen;
    public Widget eventPanel;
    public Widget mpBar;
    public Widget expBar;
    public Widget inviteScreen;
    public Widget dungeonPanel;
    public Widget panelY;
    public Board battleInfo;
    protected int pageOffset = 0;
    protected int retryCount = 0;
    public boolean isBusy = false;
    public Hashtable lookup = new Hashtable();

    /**
     * Created on first call and reused afterwards.
     */
    public static ClientCommandHandler getInstance() {
        if (instance == null)
            instance = new ClientCommandHandler();
        return instance;
    }

    /**
     * Builds markup with a break after each field. The NPC link is added only when "npcn" is
     * non-empty: map 5 at 10,20 gives href "findw(5,10,20)". The reward description ends the text
     * with no trailing break.
     */
    private static String buildActivityInfo(Record activity) {
        StringBuffer buf = new StringBuffer();
        buf.append("T\u00ean ho\u1ea1t \u0111\u1ed9ng:").append(activity.getName()).append("<br/>").append("Lo\u1ea1i ho\u1ea1t \u0111\u1ed9ng:").append(activity.getType()).append("<br/>").append("C\u1ea5p tham gia::").append(activity.getGrade()).append("<br/>").append("S\u1ed1 ng\u01b0\u1eddi tham gia::").append(activity.getString("nop")).append("<br/>").append("Th\u1eddi gian ho\u1ea1t \u0111\u1ed9ng:").append(activity.getString("time")).append("<br/>");
        String npcName = activity.getString("npcn");
        if (!"".equals(npcName)) {
            String npcLink = DateFormatter.wrapTag(npcName, "a", new String[]{"href", "findw(" + activity.getInt("npcm") + "," + activity.getInt("npcx") + "," + activity.getInt("npcy") + ")", "ct", "cgreen"});
            buf.append("NPC ho\u1ea1t \u0111\u1ed9ng:").append(npcLink).append("<br/>");
        }
        buf.append("Ph\u1ea7n th\u01b0\u1edfng ho\u1ea1t \u0111\u1ed9ng:").append(activity.getString("desc"));
        return buf.toString();
    }

    /**
     * Only the low 8 bits of each coordinate are sent; a null coordinate throws.
     */
    public static void sendPosition(int mapId, Integer mapX, Integer mapY) {
        canvasHandler.begin((byte)3, (byte)4).writeInt(mapId).writeByte(mapX.byteValue()).writeByte(mapY.byteValue()).send();
    }

    /**
     * The value is written as a short, so only its low 16 bits reach the server.
     */
    private static void sendNamedInt(String name, int value) {
        canvasHandler.begin((byte)16, (byte)44).writeString(name).writeShort(value).send();
    }

    /**
     * Menu, dialog and popup are hidden for every command, even ones this method does not handle.
     * Returns false unless the "rech" screen is current and the command is "recharge".
     */
    private static boolean handleRecharge(Object cmd) {
        boolean handled = false;
        MainMIDlet.hideMenu();
        MainMIDlet.hideDialog();
        MainMIDlet.hidePopup();
        Widget widget = Game.getCurrentScreen();
        if (widget != null && "rech".equals(widget.key)) {
            if ("recharge".equals(cmd)) {
                Attributes params = null;
                params = widget.getParams();
                String number = ((EditField)widget.findChild("num")).getText();
                String password = ((EditField)widget.findChild("psd")).getText();
                // Empty card number or password only shows an alert; nothing is sent, but the
                // command still counts as handled.
                if (number == null || "".equals(number)) {
                    MainMIDlet.showAlert("S\u1ed1 th\u1ebb n\u1ea1p kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng");
                    handled = true;
                } else if (password == null || "".equals(password)) {
                    MainMIDlet.showAlert("M\u1eadt kh\u1ea9u th\u1ebb n\u1ea1p kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng");
                    handled = true;
                } else {
                    MainMIDlet.hideMenu();
                    MainMIDlet.hideDialog();
                    MainMIDlet.hidePopup();
                    // The form is closed before the request is sent. The id goes out as a short
                    // and the amount as an int.
                    Game.dispatch(new Command("!back"));
                    canvasHandler.begin((byte)20, (byte)2).writeString(params.getString("type")).writeShort(params.getInt("id")).writeInt(params.getInt("money")).writeString(number).writeString(password).send();
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Advances the route queue by at most one element per call, and only while the queue, the
     * player's character, its route and the "fnwy" screen all exist. An empty queue disposes the
     * route screens.
     */
    public static void updateFnwy() {
        if (pendingItems != null && Player.instance != null && Player.instance.getCharacter() != null && Player.instance.getCharacter().getRoute() != null && MainMIDlet.findScreen("fnwy") != null) {
            if (pendingItems.size() == 0) {
                disposeScreens();
            } else {
                Object navElement = pendingItems.elementAt(0);
                // On a finished route the active form is swapped for "fnwy1" and activeScreen is
                // cleared. The casts require activeScreen to match the current UI mode.
                if (Player.instance.getCharacter().isRouteFinished()) {
                    if (MainMIDlet.isTouchUi()) {
                        bottomScreen = ((TouchForm)activeScreen).switchTo((Object)"fnwy1");
                        activeScreen.close();
                        MainMIDlet.showTouchForm((TouchForm)bottomScreen);
                    } else {
                        bottomScreen = ((KeypadForm)activeScreen).switchTo((Object)"fnwy1");
                        activeScreen.close();
                        MainMIDlet.showKeypadForm((KeypadForm)bottomScreen);
                    }
                    activeScreen = null;
                } else if (!(navElement instanceof String)) {
                    int[] nav = (int[])navElement;
                    if (Player.instance.getCharacter().getTileX() == nav[0] && Player.instance.getCharacter().getTileY() == nav[1]) {
                        pendingItems.removeElementAt(0);
                    }
                }
            }
        }
    }

    /**
     * Returns false for any command other than "shrm" and "snrn", so other handlers can take it.
     */
    private static boolean handleToggles(Object cmd) {
        int off = 0;
        boolean handled = true;
        if ("shrm".equals(cmd)) {
            // Both values flip between 0 and 1 and are saved at once.
            RiskScene.sceneState = RiskScene.sceneState == 0 ? 1 : 0;
            RiskScene.hudMode = RiskScene.hudMode == 0 ? 1 : off;
            MainMIDlet.settings.putInt("uhmp", RiskScene.sceneState);
            MainMIDlet.settings.putInt("umap", RiskScene.hudMode);
            MainMIDlet.saveSettings();
        } else if ("snrn".equals(cmd)) {
            RiskScene.stepPanXForward();
            RiskScene.stepPanYForward();
            MainMIDlet.settings.putInt("oname", RiskScene.panX);
            MainMIDlet.settings.putInt("oname", RiskScene.panY);
            MainMIDlet.saveSettings();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Acts only while the "bjbm" screen is open. Common commands are tried after "inpp", so "onac"
     * and "bzbm" reach their branches only when handleCommonCommand declines them.
     */
    private boolean handleBindEvent(Object cmd, Object[] args) {
        boolean handled = false;
        Widget widget = MainMIDlet.findScreen("bjbm");
        if (widget != null) {
            if ("inpp".equals(cmd)) {
                // Number entry is capped at 100000 and starts from the screen's "bpzj" value.
                MainMIDlet.showNumberInput("", 100000, widget.getParams().getInt("bpzj"), widget.findChild("bmfi"), null);
                handled = true;
            } else if (MainMIDlet.handleCommonCommand(cmd, args)) {
                handled = true;
            } else if ("onac".equals(cmd)) {
                this.pageOffset = MainMIDlet.getInputValue();
                handled = MainMIDlet.getActiveInput() != null ? true : true;
            } else if ("bzbm".equals(cmd)) {
                // On keypad UI the field text is parsed directly, and non-numeric or empty text
                // throws NumberFormatException. On touch UI the value stored by "onac" is sent.
                if (!MainMIDlet.isTouchUi()) {
                    ViewItem edt = (EditField)widget.findChild("bmfi");
                    if (edt != null)
                        this.pageOffset = Integer.parseInt(edt.getText());
                }
                canvasHandler.begin((byte)12, (byte)34).writeInt(this.pageOffset).send();
                handled = true;
            }
        }
        return handled;
    }

    public static void sendInt16(int value) {
        canvasHandler.begin((byte)16, (byte)1).writeInt(value).send();
    }

    /**
     * Dispatches one server packet by command number; unknown numbers are ignored. Returns true
     * only when the packet's status is 3 after handling, whatever the branch did.
     */
    private boolean handlePacket2(Packet packet) {
        switch (packet.getCommand()) {
            case 759: {
                int mapId = packet.readInt();
                RiskScene.instance.setMapId(mapId);
                break;
            }
            case 760: {
                String sceneName = packet.readString();
                RiskScene.pending = new RiskScene();
                RiskScene.prepare(sceneName);
                // Waits one second after preparing the scene unless the platform skips delays.
                if (!MainMIDlet.skipsDelay()) {
                    GameCanvas.delay(1000);
                }
                break;
            }
            case 761: {
                int tileX = packet.readCoordinate();
                int tileY = packet.readCoordinate();
                Player.instance.getCharacter().setTile(tileX, tileY);
                GameCanvas.instance.postEvent(this, 4369);
                break;
            }
            // Runs only when the map view exists; otherwise the mode byte is left unread.
            case 762:
                if (RiskScene.instance.getMapView() != null) {
                    byte mode = packet.readByte();
                    // Mode 0 maps to status 0; any other value maps to status 3.
                    Player.instance.setStatus(mode == 0 ? 0 : 3);
                    EaMIDlet.getInstance().getDisplay();
                    ScreenView current = ScreenStack.current();
                    // If a form is on top, its first text input is copied into InputState and the
                    // display returns to the canvas before the map menu is shown.
                    if (current instanceof FormView) {
                        String text = ((TextInput)((FormView)current).itemAt(0)).getText();
                        System.out.println(new StringBuffer("text=========").append(text).toString());
                        InputState.getInstance().text = text;
                        EaMIDlet.getInstance().getDisplay().setCurrent((ScreenView)EaMIDlet.getCanvas());
                    }
                    RiskScene scene = RiskScene.instance;
                    scene.addEntity(Player.instance);
                    scene.getMapView().follow(Player.instance.getCharacter());
                    scene.initView();
                    Menu2 menu = buildRiskMenu();
                    MainMIDlet.showMenu(menu);
                    ViewItem mapItem = (ViewItem)menu.getItem("rik");
                    mapItem.setContent(1, scene);
                    // The root is invalidated before reading the "rik" item size, so the view is
                    // sized from the new layout.
                    Game.getRoot().invalidate();
                    RiskScene.viewWidth = mapItem.getWidth();
                    RiskScene.viewHeight = mapItem.getHeight();
                    scene.getMapView().setViewSize(RiskScene.viewWidth, RiskScene.viewHeight);
                    scene.getMapView().setActive(true);
                    scene.getMapView().refresh();
                    MapCache.instance.finishLoading();
                    RiskScene.pending = null;
                    MapCache.loading = false;
                    // A route form that was showing at the bottom is closed and "fnwy" is reopened
                    // for the new map.
                    if (isFindWayEnabled() && bottomScreen != null && bottomScreen.isShown()) {
                        bottomScreen.close();
                        if (MainMIDlet.isTouchUi()) {
                            activeScreen = MainMIDlet.openTouchForm("fnwy", null);
                        } else {
                            activeScreen = MainMIDlet.openKeypadForm("fnwy", null);
                        }
                    }
                    if (instance.battleInfo != null) {
                        instance.battleInfo.update(Player.instance.getTeam() == null ? null : Player.instance.getTeam().getMemberList());
                    }
                    RiskScene.instance.onLoaded();
                    MainMIDlet.hideDialog();
                    GameCanvas.delay(50);
                }
                break;
            case 763: {
                // Without a map view, the map name is requested and the rest of the packet is not
                // read.
                if (RiskScene.instance.getMapView() == null) {
                    canvasHandler.begin((byte)3, (byte)8).writeString(RiskScene.instance.getMapName()).send();
                    break;
                }
                byte npcCount = packet.readByte();
                // A negative count from the signed byte skips the loop. Each NPC is built from the
                // stream and then reads its own data, so reads must stay in this order.
                for (int n = 0; n < npcCount; n++) {
                    Entity npc = new Entity(packet.body.stream, "npc");
                    npc.read(packet.body.stream);
                    if (RiskScene.instance.getMapView() != null) {
                        RiskScene.instance.addEntity(npc);
                    }
                }
                break;
            }
            case 764:
                Player.instance.setStatus(packet.readInt());
                break;
            // The old scene is disposed and memory reclaimed before the new scene is built from
            // the same stream. The scene must read its data before the two start coordinates,
            // because they follow it in the body.
            case 767: {
                if (RiskScene.instance != null) {
                    RiskScene.instance.dispose();
                    RiskScene.instance = null;
                }
                MainMIDlet.releaseScene();
                MapCache.instance.startLoading();
                if (this.items != null) {
                    this.items.removeAllElements();
                }
                System.gc();
                Thread.yield();
                MapCache.loading = true;
                RiskScene scene = new RiskScene(packet.body.stream);
                int tileX = packet.readCoordinate();
                int tileY = packet.readCoordinate();
                Player.instance.resetForMap();
                Player.instance.getCharacter().getCamera().moveTo(tileX, tileY);
                // The new scene is published only after the player has been reset and the camera
                // moved.
                RiskScene.instance = scene;
                Player.refreshView();
                break;
            }
            // Body layout: a group count; per group an id, a flag string, a point count with that
            // many coordinate pairs, then a member count with (id, second id, look) per member;
            // after the groups, a list of plain player records. Every field is read even for
            // hidden groups so the stream stays aligned for the next group.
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
                        int[][] path = (int[][])Array.newInstance(int.class, new int[]{pointCount, 2});
                        int inView = 0;
                        int[] bounds;
                        if (RiskScene.instance.getMapView() != null) {
                            bounds = RiskScene.instance.getMapView().getBounds();
                        } else {
                            bounds = null;
                        }
                        for (int p = 0; p < pointCount; p++) {
                            path[p][0] = packet.readCoordinate();
                            path[p][1] = packet.readCoordinate();
                            // A group counts as in view once any one of its path points lies
                            // inside the map view bounds; without a map view nothing is in view
                            // except the first group.
                            inView = inView == 0 && bounds != null && Geometry.contains(path[p][0], path[p][1], bounds[0], bounds[1], bounds[2], bounds[3])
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
                            int playerId = packet.readInt();
                            int secondId = packet.readInt();
                            short look = packet.readShort();
                            if (inView != 0) {
                                Player member = RiskScene.instance.obtainPlayer(playerId, secondId, ownGroupId == groupId);
                                member.setLook(look);
                                if (ownGroupId == groupId) {
                                    ownGroup.put(new Integer(playerId), member);
                                }
                                shown.put(new Integer(playerId), member);
                                // A member with no tile yet (-1 on either axis) is placed at the
                                // group's first path point.
                                if (member.getCharacter().getTileX() == -1 || member.getCharacter().getTileY() == -1) {
                                    member.getCharacter().setTile(path[0][0], path[0][1]);
                                }
                                member.setLook(look);
                                // The first shown member of a group becomes its leader. Every
                                // later member is linked to the leader's scene node, so the leader
                                // must be set before any follower is handled.
                                if (m == 0) {
                                    member.getCharacter().resetMotion();
                                    RiskScene.instance.addEntity(member);
                                    if (Player.instance == member) {
                                        Player.instance.batchUpdate = false;
                                        leader = member;
                                    } else {
                                        leader = member;
                                    }
                                } else {
                                    SceneNode node = leader.getCharacter().getNode();
                                    RiskScene.instance.link(node, member.getCharacter());
                                    RiskScene.instance.addEntity(member);
                                }
                                if (member.getPet() != null) {
                                    RiskScene.instance.link(member.getCharacter(), member.getPet().getCharacter());
                                }
                                String currentFlag = member.getString("flyf");
                                Action action = member.getAction();
                                if (!flag.equals(currentFlag) && action != null) {
                                    member.setString("flyf", flag);
                                    member.updateFlag();
                                }
                                // "fabao_" values are compared with treasureKey. Any other value
                                // refreshes the treasure only when it is empty while treasureKey
                                // is not, and refreshes the effect when it differs from
                                // treasureEffectKey and the member has an action.
                                String treasure = member.getString("fbxx");
                                if (!treasure.startsWith("fabao_")) {
                                    if ("".equals(treasure) && !"".equals(member.treasureKey)) {
                                        member.updateTreasure();
                                    }
                                    if (!member.treasureEffectKey.equals(treasure) && action != null) {
                                        member.updateTreasureEffect();
                                    }
                                } else if (!member.treasureKey.equals(treasure)) {
                                    member.updateTreasure();
                                }
                                if (member.getId() != Player.instance.getId()) {
                                    others.addElement(member);
                                }
                            }
                        }
                        // Only leaders other than the local player receive the group path as
                        // waypoints; the local player's own position is left alone.
                        if (leader != null && leader != Player.instance) {
                            for (int p = 0; p < path.length; p++) {
                                leader.getCharacter().addWaypoint(path[p][0], path[p][1]);
                            }
                        }
                        if (groupIndex == 0) {
                            Player.instance.batchUpdate = false;
                        }
                    }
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
                    // both updates and the assignment to items are skipped, so the previous list
                    // stays.
                    RiskScene.instance.updatePlayers(ownGroup, true);
                    RiskScene.instance.updatePlayers(shown, false);
                    this.items = others;
                    break;
                } catch (Exception e) {
                    Log.error("riskFrame 3*3", e);
                    break;
                }
            // The new queue holds one string per step, followed by the destination tile as an
            // int[], so the int[] is always the last element.
            case 772: {
                Player.instance.getCharacter().clearRoute();
                disposeScreens();
                pendingItems = new Vector();
                short stepCount = packet.readShort();
                for (int n = 0; n < stepCount; n++) {
                    pendingItems.addElement(packet.readString());
                }
                int tileX = packet.readCoordinate();
                int tileY = packet.readCoordinate();
                pendingItems.addElement(new int[]{tileX, tileY});
                if (isFindWayEnabled()) {
                    if (MainMIDlet.isTouchUi()) {
                        activeScreen = MainMIDlet.openTouchForm("fnwy", null);
                        break;
                    }
                    activeScreen = MainMIDlet.openKeypadForm("fnwy", null);
                }
                break;
            }
            case 774:
                MainMIDlet.showChoice(packet.readString(), new String[] {"Quay l\u1ea1i"}, new String[] {"close"});
                break;
            case 775: {
                int targetId = packet.readInt();
                short count = packet.readShort();
                KeypadForm form;
                ItemList list;
                if (count > 0) {
                    MainMIDlet.hideMenu();
                    MainMIDlet.hidePopup();
                    form = MainMIDlet.createKeypadForm("splt", null);
                    list = (ItemList)form.findChild("ptlt");
                } else {
                    form = null;
                    list = null;
                }
                // Entries are read even when no form is created. Each action has the form
                // "senf(target,x,y)": target 7 at tile 12,30 gives "senf(7,12,30)".
                for (int n = 0; n < count; n++) {
                    String label = packet.readString();
                    int x = packet.readCoordinate();
                    int y = packet.readCoordinate();
                    if (form != null) {
                        Attributes attrs = new Attributes();
                        attrs.put("left", label);
                        MainMIDlet.hideMenu();
                        MainMIDlet.hidePopup();
                        ((ViewItem)list.addItem(attrs))
                                .setAction(new StringBuffer("senf(").append(targetId).append(",").append(x).append(",").append(y)
                                .append(")").toString());
                    }
                }
                if (form != null) {
                    MainMIDlet.showKeypadForm(form);
                }
                break;
            }
            case 776:
                try {
                    // The whole body is first copied into data and then the stream is rewound with
                    // reset, so the map parser reads the same bytes again from the start. This
                    // depends on the body stream supporting reset.
                    DataInputStream input = packet.body.stream;
                    byte[] data = new byte[packet.body.size()];
                    try {
                        input.readFully(data);
                        input.reset();
                        MapData map = (MapData)MapCache.instance.readMap(input);
                        RiskScene.instance.setMapData(map);
                        // keep the raw map data and remember its version
                        if (MapCache.cacheEnabled) {
                            // The version is recorded only after the raw bytes are saved, and only
                            // when it differs from the stored one. The whole version store is then
                            // rewritten to "mapv.bprp".
                            if (MapCache.instance.save(map.fileName, data)) {
                                String sceneName = RiskScene.instance.getMapName();
                                int version = map.version;
                                if (getMapVersion(sceneName) != version) {
                                    dataStore.putInt(sceneName, version);
                                    MapCache.instance.save("mapv.bprp", dataStore.toBytes());
                                }
                            } else {
                                Log.warn("L\u01b0u d\u1eef li\u1ec7u b\u1ea3n \u0111\u1ed3 th\u1ea5t b\u1ea1i ");
                            }
                        }
                    } catch (Exception e) {
                        Log.warn("3-8Th\u1ea5t b\u1ea1i", e);
                    } finally {
                        // The stream is always closed, even when parsing fails. An exception from
                        // close itself is caught by the outer handler.
                        if (input != null) {
                            input.close();
                        }
                    }
                    break;
                } catch (Exception e) {
                    Log.warn("RiskFram create board", e);
                    break;
                }
            default:
                break;
        }
        return packet.status == 3;
    }

    /**
     * Acts only on the "dljl" screen. "menu" with a null first argument is swallowed. Otherwise
     * the row at "index" supplies its third column as the description.
     */
    private static boolean handleSech(Object cmd, Object[] args) {
        boolean handled = false;
        Widget widget = MainMIDlet.findScreen("dljl");
        if (widget != null) {
            if ("menu".equals(cmd)) {
                Attributes params = args[0] != null ? (Attributes)args[0] : null;
                if (params == null) {
                    handled = true;
                } else {
                    TextBox2 desc = (TextBox2)widget.findChild("desc");
                    if (desc != null) {
                        desc.setText(npcDescTable[params.getInt("index")][2]);
                    }
                    handled = true;
                }
            } else if ("sech".equals(cmd)) {
                // A non-numeric argument throws NumberFormatException.
                int pid = Integer.parseInt((String)args[0]);
                ItemMenuHandler.instance.sendPropRequest(pid);
                handled = true;
            }
        }
        return handled;
    }

    public static void sendByteInt(int value) {
        canvasHandler.begin((byte)2, (byte)11).writeInt(value).send();
    }

    /**
     * Null or empty values send nothing.
     */
    public static void sendString(String value) {
        if (value != null && !"".equals(value)) {
            canvasHandler.begin((byte)16, (byte)12).writeString(value).send();
        }
    }

}
