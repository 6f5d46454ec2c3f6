package unnamed;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Routes UI actions and server packets to per-feature handlers. Each handler returns true only
 * when it has consumed the action or packet.
 */
public final class ClientCommandHandler implements GameCommandListener, Callback, GameInputListener, CommandHandler, GameResourceListener {
    public static Vector pendingItems;

    protected static String gangMode = "xx";

    protected DataMap formData;

    public DataMap currentParams;

    protected String currentKind;

    protected Record selectedInfo;

    public static Entity activeNpc;

    protected DataMap[][] cycleItems;

    protected Hashtable cachedLookups;

    protected byte phase;

    protected Player player;

    protected Vector items;

    public static ClientCommandHandler instance;

    public static Component activeScreen;

    public static Component bottomScreen;

    public static CanvasHandler canvasHandler = MainMIDlet.canvasHandler;

    public Component cachedPanel;

    public Component activityScreen;

    public Component killMeter;

    public Component itemPanel;

    public Component detailScreen;

    public Component eventPanel;

    public Component dungeonPanel;

    public Component panelY;

    public Layout battleInfo;

    protected int retryCount = 0;

    private boolean handlePayAction(Object action, Object[] args) {
        boolean handled = false;
        Component current = Game.currentScreen();
        if ("paylt".equals(current.name)) {
            DataMap item = current.getData();
            if ("select".equals(action)) {
                DataMap formData = (DataMap) args[0];
                formData.put("title", item.getString("title"));
                formData.put("type", item.getString("type"));
                String opt = item.getString("opt");
                formData.put("opt", opt);
                // The row gets title, type and opt copied in from the list screen's data before
                // the branch on opt. Any select on "paylt" counts as handled, even when opt
                // matches no branch.
                if ("scn".equals(opt)) {
                    MainMIDlet.resetScreenStack();
                    MainMIDlet.resetInputState();
                    MenuScreen pay = (MenuScreen) MainMIDlet.openScreen("rech", formData);
                    PriceWidget pw = (PriceWidget) pay.find("title");
                    pw.setText(pw.getText().substring(1));
                    // The description is a template. Its first two arguments are the row's money
                    // and jyb.
                    String desc = TextUtil.format(item.getString("desc"), new String[]{formData.getString("money"), formData.getString("jyb")});
                    PopupDialog dialog = (PopupDialog) pay.find("box");
                    dialog.setContent(desc);
                } else if ("brw".equals(opt)) {
                    String[] ps = TextUtil.split(formData.getString("pram"), '|');
                    for (int i = 0; i < ps.length; i++) {
                        String[] p = TextUtil.split(ps[i], ":=");
                        if ("url".equals(p[0])) {
                            MainMIDlet.openUrl("http://" + p[1]);
                            break;
                        }
                    }
                } else if ("clt".equals(opt)) {
                    MainMIDlet.showDialog(TextUtil.format(item.getString("desc"), new String[]{formData.getString("money"),
                            formData.getString("jyb")}), new String[]{"Xác nhận", "Quay lại"}, new String[]{"hfcz(#paylt.datapd)", "close"});
                } else if ("sms".endsWith(opt)) {
                    // The money amount and the channel id are sent in this order.
                    canvasHandler.newMessage((byte) 20, (byte) 6).writeString(formData.getString("money")).writeString(MainMIDlet.getChannelId()).send();
                } else if ("pop".endsWith(opt)) {
                    if ("dxyhk".equals(currentParams.getString("type"))) {
                        // This request is only sent when the kept parameters have type "dxyhk".
                        canvasHandler.newMessage((byte) 20, (byte) 7).writeString(formData.getString("money")).writeString(MainMIDlet.getChannelId()).send();
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    private boolean handleGradePacket(NetMessageReader reader) {
        int i = 0;
        boolean handled;
        switch (reader.getCommand()) {
            case 4140: {
                MenuScreen gradeScreen = Game.currentScreen();
                currentKind = reader.readString();
                ComponentList list;
                // The kinds grade, money, day, time and charm share the "pslt" screen. fgrade and
                // fmoney use "gglt" with the tab of the same name selected, and pet uses "petlt".
                // The screen on top is reused when it already matches, so a second copy is not
                // opened.
                if (!("grade".equals(currentKind) || "money".equals(currentKind) || "day".equals(currentKind)
                        || "time".equals(currentKind) || "charm".equals(currentKind))) {
                    if ("fgrade".equals(currentKind) || "fmoney".equals(currentKind)) {
                        if (!"gglt".equals(gradeScreen.name)) {
                            gradeScreen = (MenuScreen) MainMIDlet.openScreen("gglt", null);
                        }
                        list = (ComponentList) gradeScreen.find("list");
                        ((Page) gradeScreen.find(currentKind)).setSelected(true);
                    } else if ("pet".equals(currentKind)) {
                        gradeScreen = "petlt".equals(gradeScreen.name) ? gradeScreen : (MenuScreen) MainMIDlet.openScreen("petlt", null);
                        list = (ComponentList) gradeScreen.find("list");
                    } else {
                        list = null;
                    }
                } else {
                    gradeScreen = "pslt".equals(gradeScreen.name) ? gradeScreen : (MenuScreen) MainMIDlet.openScreen("pslt", null);
                    list = (ComponentList) gradeScreen.find("list");
                }
                list.clear();
                // The two paging shorts come before the row count and must be read first.
                GuildService.instance.setPaging(reader.readShort(), reader.readShort());
                short size = reader.readShort();
                for (; i < size; i++) {
                    Record temp = new Record();
                    temp.putInt("id", reader.readInt());
                    String name = reader.readString();
                    short value = reader.readShort();
                    // Every kind must read exactly its own trailing fields, even the ones it
                    // throws away, so that the next row starts at the right place in the packet.
                    // Each row begins with an int id, a string name and a short value.
                    if (currentKind.equals("grade")) {
                        reader.readShort();
                        reader.readString();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    } else if (currentKind.equals("money")) {
                        reader.readShort();
                        reader.readInt();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    } else if (currentKind.equals("day")) {
                        reader.readShort();
                        reader.readInt();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    } else if (currentKind.equals("time")) {
                        reader.readShort();
                        reader.readString();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    } else if (currentKind.equals("fgrade")) {
                        reader.readString();
                        reader.readShort();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    } else if (currentKind.equals("fmoney")) {
                        reader.readString();
                        reader.readInt();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    } else if (currentKind.equals("pet")) {
                        reader.readShort();
                        reader.readString();
                        String serverName = reader.readString();
                        temp.putString("left", new StringBuffer().append(value).append(".").append(name).toString());
                        temp.putString("right", serverName);
                        temp.putInt("right1", value);
                    } else if (currentKind.equals("charm")) {
                        reader.readShort();
                        reader.readInt();
                        reader.readInt();
                        temp.putString("left", name);
                        temp.putInt("right", value);
                    }
                    list.add(temp);
                }
                handled = true;
                break;
            }
            // A plain message from the server is shown with a single back button.
            case 4141:
                MainMIDlet.showDialog(reader.readString(), new String[]{"Quay lại"}, new String[]{"close"});
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private boolean handleRiskAction(Object action, Object[] args) {
        boolean handled = false;
        Component current = Game.currentScreen();
        if (("risk".equals(current.name)) && ("cz".equals(action))) {
            currentParams = (DataMap) args[0];
            // A null parameter map is consumed without sending anything. A non-null one is kept in
            // currentParams, where the pay handlers read its title and type.
            if (currentParams == null) {
                handled = true;
            } else {
                System.out.println(new StringBuffer("====>").append(currentParams.getString("type")).toString());
                canvasHandler.newMessage((byte) 20, (byte) 1).writeString(currentParams.getString("type")).send();
                handled = true;
            }
        }
        return handled;
    }

    private static void clearPendingActions() {
        // Safe to call before any route exists.
        if (pendingItems != null) {
            pendingItems.removeAllElements();
        }
    }

    private boolean handlePayPacket(NetMessageReader reader) {
        int i = 0;
        boolean handled;
        switch (reader.getCommand()) {
            case 5121: {
                MenuScreen payScreen = Game.currentScreen();
                if (!"paylt".equals(payScreen.name)) {
                    payScreen = MainMIDlet.openListScreen("paylt", currentParams);
                    MainMIDlet.resetScreenStack();
                    MainMIDlet.resetInputState();
                    String title = currentParams.getString("title");
                    Control tp = (Control) payScreen.find("title");
                    // The first character of the stored title is dropped before it is displayed,
                    // as it also is on "rech". The stored title comes from the parameters kept by
                    // the "cz" action.
                    tp.setText(title.substring(1));
                }
                DataMap item = payScreen.getData();
                ComponentList list = (ComponentList) payScreen.find("list");
                list.clear();
                item.put("desc", reader.readString());
                short size = reader.readShort();
                // Each entry is read in this order: short id, int money, short jyb, string label,
                // string pram. The "select" action later reads money, jyb and pram back from the
                // chosen row.
                for (int idx = 0; idx < size; idx++) {
                    DataMap dm = new DataMap();
                    dm.put("id", reader.readShort());
                    dm.put("money", reader.readInt());
                    dm.put("jyb", reader.readShort());
                    dm.put("left", reader.readString());
                    dm.put("pram", reader.readString());
                    list.add(dm);
                }
                // For the "pop" option, an empty list or no payment support shows the description
                // alone in a dialog instead of the list screen.
                if (("pop".equals(item.getString("opt"))) && (size <= 0 || !MainMIDlet.isPaymentAvailable())) {
                    MainMIDlet.showDialog(item.getString("desc"), new String[]{"Quay lại"}, new String[]{"close"});
                } else {
                    MainMIDlet.showScreen(payScreen);
                }
                handled = true;
                break;
            }
            case 5122: {
                handled = true;
                break;
            }
            case 5124: {
                ComponentList list = (ComponentList) Game.currentScreen().find("list");
                list.clear();
                short size = reader.readShort();
                for (; i < size; i++) {
                    Record temp = new Record();
                    temp.putString("left", reader.readString());
                    list.add(temp);
                }
                handled = true;
                break;
            }
            case 5126: {
                // The three strings are read in this order: the first two go to the log and the
                // third is shown to the player.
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

    private static boolean handleFindNpcAction(Object action, Object[] args) {
        boolean handled = false;
        Component screen = Game.topScreen();
        if ((screen != null) && ("npcl".equals(screen.name)) && ("findnpc".equals(action))) {
            DataMap param = (DataMap) args[0];
            // The row's mapid, x and y come from the rows built for "npcl" in handleGoAction.
            sendPosition(param.getInt("mapid"), new Integer(param.getInt("x")), new Integer(param.getInt("y")));
            handled = true;
        }
        return handled;
    }

    // Walks toward the first pending target: a map name or an {x, y} tile pair.
    private static boolean processPendingActions() {
        boolean handled;
        if ((pendingItems != null) && (pendingItems.size() != 0)) {
            Object item = pendingItems.elementAt(0);
            if (item instanceof String) {
                // A map-name entry that names the current map is already reached. It is dropped
                // and the next entry is processed straight away, and true is returned whatever
                // that inner call returns.
                if (item.equals(Config.current.getMapName())) {
                    pendingItems.removeElementAt(0);
                    processPendingActions();
                    return true;
                }
                String name = (String) item;
                Territory[][] t = Config.current.getMap().getTiles();
                Territory target = null;
                int outerIdx = 0;
                int outerLen = t.length;
                // The tiles are scanned row by row, and the first territory with this name is the
                // target.
                search:
                for (; outerIdx < outerLen; outerIdx++) {
                    int innerIdx = 0;
                    int innerLen = t[outerIdx].length;
                    for (; innerIdx < innerLen; innerIdx++) {
                        if ((t[outerIdx][innerIdx] != null) && (name.equals(t[outerIdx][innerIdx].getName()))) {
                            target = t[outerIdx][innerIdx];
                            break search;
                        }
                    }
                }
                // An unknown name abandons the whole route, not just this entry.
                if (target == null) {
                    clearPendingActions();
                    MainMIDlet.showMessage(Game.getText("findw_mes0"));
                    return false;
                }
                Config.current.moveTo(target.tileX, target.tileY);
            } else {
                int[] coords = (int[]) item;
                // Arriving at a coordinate target closes the screens and returns false. The entry
                // is not removed at this point.
                if ((Player.self.getPosition().getX() == coords[0]) && (Player.self.getPosition().getY() == coords[1])) {
                    disposeScreens();
                    return false;
                }
                Config.current.moveTo(coords[0], coords[1]);
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    private boolean handleUsprAction(Object action, Object[] args) {
        Component current = Game.topScreen();
        boolean handled;
        if (!((current != null) && ("uspop".equals(current.name)))) {
            handled = false;
        } else {
            if ("uspr".equals(action)) {
                // Rows built for "uspop" are Records that hold the goods under "item". Anything
                // else, including null, sends the 5/6 request instead.
                if ((args[0] != null) && ((args[0] instanceof Record))) {
                    Item theGoods = (Item) ((Record) args[0]).get("item");
                    int id = theGoods.getId();
                    canvasHandler.newMessage((byte) 5, (byte) 3).writeInt(id).send();
                    String clesp = theGoods.getAttribute("clesp");
                    // An item whose "clesp" attribute is non-empty also gets a non-blocking script
                    // aimed at the player.
                    if (!"".equals(clesp)) {
                        Script script = new Script(theGoods.getName(), clesp, theGoods);
                        script.setTarget(Player.self);
                        script.setBlocking(false);
                    }
                    handled = true;
                } else {
                    canvasHandler.newMessage((byte) 5, (byte) 6).send();
                    handled = true;
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    private static void resetGang() {
        // The mode goes back to "xx", its starting value, before the gang screen is reopened and
        // page 0 is requested.
        gangMode = "xx";
        GuildService.instance.reset();
        MainMIDlet.openScreen("gang", null);
        canvasHandler.newMessage((byte) 12, (byte) 13).writeInt(0).send();
    }

    private boolean handleGoAction(Object action, Object[] args) {
        boolean handled;
        if (!("go".equals(action))) {
            handled = false;
        } else {
            String kind = (String) args[0];
            if ("team".equals(kind)) {
                canvasHandler.newMessage((byte) 16, (byte) 14).send();
                handled = true;
            } else if ("rewa".equals(kind)) {
                // Asking for rewards starts the retry counter again from zero.
                retryCount = 0;
                canvasHandler.newMessage((byte) 16, (byte) 46).send();
                handled = true;
            } else if ("acti".equals(kind)) {
                MainMIDlet.closeCurrentScreen();
                showActivity();
                handled = true;
            } else if ("frdy".equals(kind)) {
                refreshTab("frdy");
                handled = true;
            } else if ("gang".equals(kind)) {
                MainMIDlet.closeCurrentScreen();
                resetGang();
                handled = true;
            } else if ("pslt".equals(kind)) {
                MainMIDlet.closeCurrentScreen();
                showGradeList();
                handled = true;
            } else if ("gglt".equals(kind)) {
                // currentKind must be set before the tab lookup, because the tab is found by that
                // name.
                currentKind = "fgrade";
                GuildService.instance.reset();
                MenuScreen menu = (MenuScreen) MainMIDlet.openScreen("gglt", null);
                Page p = (Page) menu.find(currentKind);
                p.press();
                handled = true;
            } else if ("petlt".equals(kind)) {
                // The page number comes from the shared paging state in GuildService, which
                // handleGradePacket updates.
                currentKind = "pet";
                MainMIDlet.openScreen("petlt", null);
                sendNamedInt(currentKind, GuildService.instance.getPage());
                handled = true;
            } else if ("payrd".equals(kind)) {
                MenuScreen target = (MenuScreen) MainMIDlet.openScreen("payrd", null);
                PriceWidget tp = (PriceWidget) target.find("title");
                tp.setText((String) args[1]);
                canvasHandler.newMessage((byte) 20, (byte) 4).send();
                handled = true;
            } else if ("wmap".equals(kind)) {
                // The world map refresh runs on its own thread, off the caller's thread.
                new Thread(new RefreshTask(this)).start();
                handled = true;
            } else if ("stal".equals(kind)) {
                if (Config.current.isStallAllowed()) {
                    MainMIDlet.findScreen("stal");
                    MainMIDlet.closeCurrentScreen();
                    TextBox tb;
                    // With no stall open, the stall screen is set up with a default name and 25
                    // empty goods slots. With a stall already open, the player's own id is stored
                    // as "lookid" and the stall contents are requested.
                    if (!Player.self.isStallOpen()) {
                        Component wp = MainMIDlet.openPlayerScreen("stal", Player.self);
                        tb = (TextBox) wp.find("twna");
                        tb.setText(new StringBuffer().append(Player.self.getName()).append("sạp hàng").toString());
                        ComponentList wplist = (ComponentList) wp.find("wplist");
                        wplist.clear();
                        int i = 0;
                        while (i < 25) {
                            wplist.add(new Goods());
                            i++;
                        }
                        MainMIDlet.closeCurrentScreen();
                    } else {
                        Player.self.putInt("lookid", Player.self.getId());
                        canvasHandler.newMessage((byte) 16, (byte) 39).writeInt(Player.self.getInt("lookid")).send();
                    }
                } else {
                    MainMIDlet.showMessage("Bản đồ nay không cho phép bày bán");
                }
                handled = true;
            } else if ("npcl".equals(kind)) {
                Menu screen = MainMIDlet.openMenu("risk", "npcl");
                Vector v = Config.current.getMap().getActors();
                ComponentList list1 = (ComponentList) screen.find("rllt");
                list1.clear();
                int i = 0;
                int len = v.size();
                while (i < len) {
                    Actor actor = ((ActorState) v.elementAt(i)).getActor();
                    // Empty slots, players and pets are skipped. Of the remaining NPCs, only those
                    // marked as listed are shown.
                    if (!((actor == null) || (((actor instanceof Player))) || (((actor instanceof Pet))))) {
                        Entity npc = (Entity) actor;
                        if (npc.isListed()) {
                            String name = npc.getName();
                            // Position text such as "12,7"; the raw x, y and the current map id
                            // are stored beside it for "findnpc".
                            String waypoint = new StringBuffer().append(npc.getPosition().getX()).append(",").append(
                                    npc.getPosition().getY()).toString();
                            DataMap d = new DataMap();
                            d.put("left", name);
                            d.put("right", waypoint);
                            d.put("x", npc.getPosition().getX());
                            d.put("y", npc.getPosition().getY());
                            d.put("mapid", Config.current.getMapId());
                            list1.add(d);
                        }
                    }
                    i++;
                }
                MainMIDlet.showScreen(screen);
                handled = true;
            } else if ("uspop".equals(kind)) {
                Menu screen = MainMIDlet.openMenu("risk", "uspop");
                IndexedMap map = new IndexedMap();
                for (int i = 0; i < 4; i++) {
                    // Bags 0 to 3 are checked. Bag 2 is always skipped, and bag 3 is only used
                    // when the player has the extra bag.
                    if (!((i == 2) || ((i == 3) && (!Player.self.hasExtraBag())))) {
                        ItemList itemList = (ItemList) Player.self.getBag(i).getContents((Record) null);
                        for (ListNode node = itemList.byType(11).first(); node != null; node = node.next()) {
                            Goods theGoods = (Goods) node;
                            if (theGoods.isHidden()) {
                                continue;
                            }
                            int id = theGoods.getTemplateId();
                            String name = theGoods.getDisplayName();
                            short size = theGoods.getShort("num");
                            Integer no = new Integer(id);
                            // Stacks with the same template id are merged into one row. The count
                            // is kept as a decimal string, so stacks of 3 and 5 give "8".
                            if (map.containsKey(no)) {
                                Object[] temp = (Object[]) map.get(no);
                                temp[2] = new StringBuffer().append(Integer.parseInt((String) temp[2]) + size).toString();
                                map.put(no, temp);
                            } else {
                                map.put(no, new Object[]{theGoods.getItem(), name, new StringBuffer().append(size)
                                        .toString()});
                            }
                        }
                    }
                }
                ComponentList list1 = (ComponentList) screen.find("ptlt");
                list1.clear();
                // This fixed row always comes first, so goods rows start at index 1 of the list.
                DataMap dm = new DataMap();
                dm.put("more", "1 phím khôi phục");
                list1.add(dm);
                int i = 0;
                int len = map.size();
                while (i < len) {
                    Object[] temp = (Object[]) map.valueAt(i);
                    Record d = new Record();
                    d.put("item", (Item) temp[0]);
                    d.put("left", temp[1]);
                    d.put("right", temp[2]);
                    list1.add(d);
                    i++;
                }
                MainMIDlet.showScreen(screen);
                handled = true;
            } else if ("gam".equals(kind)) {
                // keys and images are parallel arrays, so index i pairs a tab with its icon. For
                // example, the "acti" tab is found as "lacti" and gets "ui_ri_hd.cpng".
                String[] keys = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
                String[] images = {"ui_ri_hd", "ui_ri_lx", "ui_ri_jy", "ui_ri_bp",
                        "ui_ri_st", "ui_ri_ph"};
                Screen menu = MainMIDlet.openGridScreen("gam", new DataMap());
                int len = keys.length;
                for (int i = 0; i < len; i++) {
                    Page p = (Page) menu.find(new StringBuffer("l").append(keys[i]).toString());
                    p.setEnabled(false);
                    ImageWidget icon = (ImageWidget) p.find("icon");
                    icon.setImage(new StringBuffer().append(images[i]).append(".cpng").toString());
                }
                refreshTab("frdy");
                handled = true;
            } else if ("bgxl".equals(kind)) {
                MainMIDlet.closeCurrentScreen();
                // Every auto option on the settings screen is switched on when it opens.
                Component bgxl = MainMIDlet.openSettingsScreen("bgxl", null);
                Control c = (Control) bgxl.find("rolehp");
                c.setSelected(true);
                c = (Control) bgxl.find("rolemp");
                c.setSelected(true);
                c = (Control) bgxl.find("pethp");
                c.setSelected(true);
                c = (Control) bgxl.find("petmp");
                c.setSelected(true);
                c = (Control) bgxl.find("petzc");
                c.setSelected(true);
                c = (Control) bgxl.find("zdxg");
                c.setSelected(true);
                c = (Control) bgxl.find("zdbz");
                c.setSelected(true);
                handled = true;
            } else if ("hydf".equals(kind)) {
                // Leftover form data is cleared before the "hydf" screen is opened.
                formData = null;
                MainMIDlet.openScreen("hydf", new DataMap());
                canvasHandler.newMessage((byte) 16, (byte) 48).send();
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }
    private void showGradeList() {
        // The kind is set before the "grade" tab is pressed, so that grade rows are parsed when
        // the list arrives.
        currentKind = "grade";
        selectedInfo = null;
        Component gradeScreen = MainMIDlet.openScreen("pslt", null);
        GuildService.instance.bindList((ComponentList) gradeScreen.find("list"));
        MainMIDlet.closeCurrentScreen();
        MainMIDlet.resetScreenStack();
        MainMIDlet.resetInputState();
        Page page = (Page) gradeScreen.find(currentKind);
        page.press();
    }
    private boolean handleCycleAction(Object action, Object[] args) {
        boolean handled = false;
        Component activities = MainMIDlet.findScreen("acti");
        if (activities != null) {
            if ("setc".equals(action)) {
                Control sel = (Control) activities.find("cyclb");
                String day = sel.getText();
                // The day label is mapped to the id of a toggle option in "tmen": "Thứ 3" gives
                // "1", and so on up to "Chủ nhật", which gives "6". Any other label, "Thứ 2"
                // included, gives "0".
                String code = "Thứ 3".equals(day) ? "1" : "Thứ 4".equals(day) ? "2" : "Thứ 5"
                        .equals(day) ? "3" : "Thứ 6".equals(day) ? "4" : "Thứ 7"
                        .equals(day) ? "5" : "Chủ nhật".equals(day) ? "6" : "0";
                MenuScreen m = (MenuScreen) activities;
                Menu tm = m.getMenu("tmen");
                MainMIDlet.resetScreenStack();
                MainMIDlet.resetInputState();
                ToggleOption t = (ToggleOption) tm.find(code);
                ToggleGroup cp = (ToggleGroup) tm.find("cycle");
                cp.select(t, true);
                MainMIDlet.showScreen(tm);
                handled = true;
            } else if ("set".equals(action)) {
                // args[0] is a decimal index into cycleItems, and args[1] is the day label shown
                // in "cyclb".
                int index = Integer.parseInt((String) args[0]);
                String name = (String) args[1];
                Control sel = (Control) activities.find("cyclb");
                sel.setText(name);
                ComponentList list = (ComponentList) Game.currentScreen().find("list");
                list.clear();
                int i = 0;
                int len = cycleItems[index].length;
                while (i < len) {
                    list.add(cycleItems[index][i]);
                    i++;
                }
                handled = true;
            } else if ("show".equals(action)) {
                DataMap m = (DataMap) args[0];
                int id = m.getInt("cid");
                // Activity info is cached by cid, so only the first view of an activity sends
                // request 16/21.
                if (cachedLookups.containsKey(new Integer(id))) {
                    showInfoDialog(buildActivityInfo((Record) cachedLookups.get(new Integer(id))));
                } else {
                    canvasHandler.newMessage((byte) 16, (byte) 21).writeInt(id).send();
                }
                handled = true;
            }
        }
        return handled;
    }
    private void showActivity() {
        // The cache is created on first use and then kept between visits.
        if (cachedLookups == null) {
            cachedLookups = new Hashtable();
        }
        Component screen = MainMIDlet.openScreen("acti", null);
        MainMIDlet.closeCurrentScreen();
        Control sel = (Control) screen.find("cyclb");
        // The label starts on "Thứ 2", which "setc" maps to code "0".
        sel.setText("Thứ 2");
        canvasHandler.newMessage((byte) 16, (byte) 20).send();
    }
}
