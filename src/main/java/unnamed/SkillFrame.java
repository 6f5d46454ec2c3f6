/*
 * Handles skill lists, shortcut keys, product making, a timed gather gauge and stage learning.
 * User commands read the open screen and send request packets, handlePacket fills screens and
 * shared fields from server replies, and onTimer advances progress gauges in between.
 * handleCommand tries handleGo, the skll handler, the scst, sclt and prgd blocks, the xfxx stage
 * handler and the fcsk block in that order, so a command name used by several screens goes to the
 * first one whose screen is found. Picks made by commands are kept in fields that later replies
 * read and expect to be set. Timed runs go through Scheduler under three task ids, and two of them
 * share the player's gauge record, which initGauge prepares and markGathered puts back into
 * loading.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

public final class SkillFrame implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler {
    /**
     * The single shared handler, created on the first getInstance call. Every reply, timer tick
     * and command works on this one object's fields.
     */
    public static SkillFrame instance;
    /**
     * Copied from MainMIDlet.packetBuilder when this class is initialised, so a later reassignment
     * of that field is not seen here. Every outgoing request in this class is built from it.
     */
    public static PacketBuilder packetBuilder = MainMIDlet.packetBuilder;
    /**
     * Skill picked on the fcsk screen by gdes or menu. It is cleared when a 1549 list arrives, and
     * it is read by the 1550 reply and by the fcsk study and mes commands, which all expect it to
     * be set.
     */
    protected GameItem upgradeSkill;
    /**
     * Stage rows from reply 1546. Each row holds the stage tag, then two numbers kept as strings:
     * exp and cost there, which are overwritten by the third and fourth fields of reply 1547.
     */
    protected Object[][] stageData;
    /**
     * Stage that stuxf will request. Empty means no stage is chosen; gdes and mes on the stage
     * screen set it back to empty, so a later stuxf sends nothing.
     */
    protected String currentStageName = "";
    /**
     * Level paired with currentStageName. It is taken from the player's skillTable and stays 0
     * when the table has no row with that name.
     */
    protected int currentStageLevel = 0;
    /**
     * Maps a shortcut key number to a skill id, both held as Integer. The set command fills it and
     * sends the whole map, so keys that were never assigned go out as 0.
     */
    public static Hashtable shortKeys = new Hashtable();
    /**
     * The four key numbers that the shortcut packet and the shok listing walk through, in this
     * order.
     */
    public static final int[] shortKeyIds = new int[]{1, 3, 7, 9};
    /**
     * Tag of the record picked by sclb. It is the tab in page requests, the name given to
     * gathering and the argument of forgetskill.
     */
    protected String currentTab = "";
    /**
     * Sub-type tag chosen through seltftype. sclb sets it back to empty, and makepr sends an empty
     * type whatever it holds.
     */
    protected String currentType = "";
    /**
     * Row picked on scst by des or sitem, or the tab record picked by sclb. Reply 1539 reads
     * columns back from it and reply 1543 writes its sld, so both need it set first.
     */
    protected Record selectedItem;
    /**
     * Skill picked on the skll screen. use, set and the rosk menu depend on it; handleGo clears it
     * each time the screen is rebuilt.
     */
    protected GameItem selectedSkill;
    /**
     * Tab tag saved when gathering starts. The full gauge sends it with 6/8, and reply 1544 uses
     * it to look up the tag record whose sld it updates.
     */
    protected String gatherName = "";
    /**
     * Product picked on the sclt list. produ opens prgd on it, and reply 1543 updates its
     * materials and production counter.
     */
    protected Record currentProduct;
    /**
     * The quality radio chosen on the prgd screen, compared by identity with pj0 to pj2.
     */
    ToggleOption selectedQuality;

    /**
     * Creates the instance lazily; every later call returns the same object.
     */
    public static SkillFrame getInstance() {
        if (instance == null) {
            instance = new SkillFrame();
        }
        return instance;
    }

    /**
     * Sends request 6/5 with the tab, the sub-type and the page as a short. Callers take the page
     * from MainFrameHandler, such as prevPage, nextPage or pageOffset.
     */
    private static void sendPageRequest(String tab, String type, int page) {
        packetBuilder.createPacket((byte) 6, (byte) 5).writeString(tab).writeString(type).writeShort(page).send();
    }

    /**
     * Re-renders each material's owned/needed label on the current prgd screen for the chosen
     * quality, and resets the quantity field to 1.
     */
    private static void refreshProductList() {
        Menu2 scene = Game.getCurrentScreen();
        ToggleGroup group = (ToggleGroup) scene.getChild("group");
        Widget option = group.getSelected();
        ((EditField) scene.getChild("scnum")).setText("1");
        Attributes attrs = scene.getData();
        // pj0, pj1 and pj2 map to 0, 1 and 2, the suffix of the pknum fields. With nothing
        // selected, or any other name, index 0 is used.
        int choiceId = 0;
        if (option != null) {
            if ("pj0".equals(option.name)) {
                choiceId = 0;
            } else if ("pj1".equals(option.name)) {
                choiceId = 1;
            } else if ("pj2".equals(option.name)) {
                choiceId = 2;
            }
        }
        // Materials and labels line up by position: the n-th node in clist writes label nm
        // followed by n, and a label that is not there is skipped.
        LinkedList materials = (LinkedList) attrs.get("clist");
        ListNode current = materials.first();
        int idx = 0;
        while (current != null) {
            Record material = (Record) current;
            Label countLabel = (Label) scene.getChild(new String(new StringBuffer("nm").append(idx).toString()));
            if (countLabel != null) {
                String numberText;
                // Only materials whose flag is 1 carry three needed amounts; the others have just
                // pknum0. Example: num 4, flag 1, pj1 chosen and pknum1 of 10 gives 4/10.
                if (material.getInt("flag") == 1) {
                    numberText = material.getString(new StringBuffer("pknum").append(choiceId).toString());
                } else {
                    numberText = material.getString("pknum0");
                }
                countLabel.setText(new StringBuffer().append(material.getString("num")).append("/").append(numberText).toString());
            }
            current = current.next();
            idx++;
        }
    }

    /**
     * Builds the text for skillTable row index. Row 0 gets a fixed prefix, then come the formatted
     * stage name, a <br/> break, a level line from column 1 and the text found under the stage
     * name. index must be a valid row of Player.instance.skillTable.
     */
    private static String buildStageDesc(int index) {
        StringBuffer sb = new StringBuffer();
        String stageName = (String) Player.instance.skillTable[index][0];
        if (index == 0) {
            sb.append("T\u00e2m ph\u00e1p ch\u00ednh:");
        }
        sb.append(Formatter.stageName(stageName)).append("<br/>");
        sb.append(GameItem.formatLine("C\u1ea5p \u0111\u1ed9", Player.instance.skillTable[index][1]));
        sb.append(Game.getText(stageName));
        return sb.toString();
    }

    /**
     * Prepares the player's shared gauge record for a new timed run and creates and stores it on
     * first use. It marks the player ready and the record not loading, which the timer cases and
     * reply 1544 check before touching it.
     */
    private static void initGauge() {
        Record gauge = (Record) Player.instance.get("gauge");
        if (gauge == null) {
            gauge = new Record();
            Player.instance.put("gauge", gauge);
        }
        Player.instance.ready = true;
        gauge.setLoading(false);
        // w is the full drawn width that dqcd is scaled against. wk, jdt and ds are fixed values
        // stored for the gauge.
        gauge.setInt("w", 50);
        gauge.setInt("h", 5);
        gauge.setInt("wk", 18077);
        gauge.setInt("jdt", 65535);
        gauge.setInt("ds", 41193);
        // Progress dqjd and drawn length dqcd start at zero for every run.
        gauge.setInt("dqjd", 0);
        gauge.setInt("dqcd", 0);
    }

    /**
     * Advances one of three timed runs, chosen by task id. It returns true only on the
     * early-return paths: in the production case when the main screen is not prgd, and in the
     * pickup case when the gauge has just reached 100. Every other path returns false.
     */
    @Override
    public final boolean onTimer(int timerId) {
        boolean updated = true;
        int gaugeValue = 100;
        switch (timerId) {
            // Production gauge, ticking every 160 ms once produce starts. Each tick adds 2 to
            // curgauge in the stpr screen's data until it reaches maxgauge. From 0 to 100 that is
            // 50 ticks, about 8 s; then one 6/7 request is sent and curgauge is pinned at
            // maxgauge, so no further request goes out until curgauge is set back below maxgauge.
            case 5256192: {
                Menu2 scene = Game.getMainScreen();
                // Ticks change nothing while the main screen is any screen other than prgd.
                if (!"prgd".equals(scene.name)) {
                    return updated;
                }
                Widget gaugeBox = MainMIDlet.findScreen("stpr");
                if (gaugeBox != null) {
                    Attributes attrs = gaugeBox.getData();
                    int current = attrs.getInt("curgauge");
                    int maxGauge = attrs.getInt("maxgauge");
                    if (current < maxGauge) {
                        current += 2;
                        if (current >= maxGauge) {
                            Record screenAttrs = (Record) scene.getData();
                            // Quality sent with the request: 0 when the product has no quality
                            // choice, otherwise 1 to 3 for pj0 to pj2, matched by identity against
                            // selectedQuality. This is one higher than the pknum index that
                            // refreshProductList uses.
                            int choiceId = 0;
                            if (screenAttrs.getInt("flag") == 1) {
                                ToggleOption radio0 = (ToggleOption) scene.getChild("pj0");
                                ToggleOption radio1 = (ToggleOption) scene.getChild("pj1");
                                ToggleOption radio2 = (ToggleOption) scene.getChild("pj2");
                                if (radio0 == selectedQuality) {
                                    choiceId = 1;
                                } else if (radio1 == selectedQuality) {
                                    choiceId = 2;
                                } else if (radio2 == selectedQuality) {
                                    choiceId = 3;
                                }
                            }
                            packetBuilder.createPacket((byte) 6, (byte) 7).writeInt(screenAttrs.getId()).writeByte(choiceId).send();
                            current = maxGauge;
                        }
                        attrs.put("curgauge", current);
                        ((ProgressBar) gaugeBox.getChild("gaug")).setProgress(current, maxGauge);
                        ((ProgressBar) gaugeBox.getChild("gaug")).setText(new StringBuffer().append(current).toString());
                    }
                }
                break;
            }
            // Gather gauge, ticking every 160 ms, where dqjd grows by 2 per tick. When it would
            // reach 100, gaugeValue keeps its starting 100, 6/8 is sent with gatherName and dqjd
            // stays at 100, so nothing more is sent until reply 1544 sets it back to 0.
            case 5256448: {
                Record gaugeData = (Record) Player.instance.get("gauge");
                // A loading gauge means markGathered has ended the run, so a late tick changes
                // nothing.
                if (gaugeData != null && !gaugeData.isLoading()) {
                    int progress = gaugeData.getInt("dqjd");
                    if (progress < 100) {
                        progress += 2;
                        if (progress >= 100) {
                            packetBuilder.createPacket((byte) 6, (byte) 8).writeString(gatherName).send();
                        } else {
                            gaugeValue = progress;
                        }
                        gaugeData.setInt("dqjd", gaugeValue);
                        // dqcd is the filled length scaled to w: at dqjd 40 and w 50 it is 40 * 50
                        // / 100 = 20.
                        gaugeData.setInt("dqcd", gaugeValue * gaugeData.getInt("w") / 100);
                    }
                }
                break;
            }
            // Pickup gauge from startProduction, ticking every 100 ms. It gains one point per
            // tick, so it needs 100 ticks, about 10 s, to fill.
            case 5256704: {
                Record pgData = (Record) Player.instance.get("gauge");
                if (pgData != null && !pgData.isLoading()) {
                    int pgValue = pgData.getInt("dqjd");
                    if (pgValue < 100) {
                        if (++pgValue >= 100) {
                            pgValue = 100;
                        }
                        pgData.setInt("dqjd", pgValue);
                        pgData.setInt("dqcd", pgData.getInt("w") * pgValue / 100);
                        // At exactly 100 it sends 12/27 with the player's npcId. dqjd then stays
                        // at 100 and fails the check above, so this request goes out once per run.
                        if (pgValue == 100) {
                            packetBuilder.createPacket((byte) 12, (byte) 27).writeInt(Player.instance.getInt("npcId")).send();
                            return updated;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Scheduler's stop callback for a task. markGathered cancels that task id and closes the
     * gather screens.
     */
    @Override
    public final void stopTask(int n) {
        markGathered(n);
    }

    /**
     * Dispatches server replies by command code, reading fields in the exact order they were
     * written. Each case must take its whole payload in sequence, because later reads continue on
     * the same stream. The codes listed return true and any other code returns false.
     */
    @Override
    public final boolean handlePacket(Packet packet) {
        boolean handled = true;
        int totalEntries;
        switch (packet.getCommand()) {
            // Skill definitions: a short count, then that many GameItems in the skil layout. They
            // are stored in the player's item list by id, so an id already present is replaced.
            case 1535:
                short skillNum = packet.readShort();
                totalEntries = 0;
                while (totalEntries < skillNum) {
                    Record item = new GameItem();
                    item.load(packet.reader.stream, "skil");
                    Player.instance.itemList.put(new Integer(item.getId()), item);
                    totalEntries++;
                }
                return handled;
            // Opens scst and adds one pskil row per entry, with the count sent as a byte. Each row
            // shows its name on the left and its grade on the right.
            case 1538:
                ItemList skillList = (ItemList) MainMIDlet.openScreen("scst", Player.instance).getChild("nlist");
                byte listCount = packet.readByte();
                Record[] records = new Record[listCount];
                totalEntries = 0;
                while (totalEntries < listCount) {
                    records[totalEntries] = new Record();
                    records[totalEntries].load(packet.reader.stream, "pskil");
                    records[totalEntries].put("left", records[totalEntries].getString("name"));
                    records[totalEntries].put("right", records[totalEntries].getString("grade"));
                    skillList.add(records[totalEntries]);
                    totalEntries++;
                }
                return handled;
            // Refresh of the selected skill row. The reply is loaded into a fresh record and copy
            // is called with selectedItem. The row's columns and the scst labels are then read
            // from selectedItem, so des or sitem must have set it. Last, the reply record is
            // registered as a player tag.
            case 1539:
                Widget infoPage = MainMIDlet.findScreen("scst");
                Record serverRecord = new Record();
                serverRecord.load(packet.reader.stream, "pskil");
                serverRecord.copy(selectedItem);
                selectedItem.put("left", selectedItem.getString("name"));
                selectedItem.put("right", selectedItem.getString("grade"));
                ((Label) infoPage.getChild("pslver")).setText(selectedItem.getString("slver"));
                ((Label) infoPage.getChild("pexp")).setText(selectedItem.getString("exp"));
                Player.instance.registerTag(serverRecord);
                return handled;
            // Sub-type menu for currentTab. The list on dxlt is rebuilt from tag/name pairs, and
            // each entry's action is a seltftype call bound to the current tab, e.g.
            // seltftype(ck,this.datapd) for tab ck.
            case 1540:
                MainMIDlet.closePopup();
                ItemList tabList = (ItemList) MainMIDlet.openScreen("dxlt", null).getChild("nmenu");
                tabList.clear();
                short tabCount = packet.readShort();
                totalEntries = 0;
                while (totalEntries < tabCount) {
                    Attributes tabData = new Attributes();
                    String tabTag = packet.readString();
                    String tabName = packet.readString();
                    tabData.put("tag", tabTag);
                    tabData.put("name", tabName);
                    tabData.put("txt", tabName);
                    Page tabPage = (Page) tabList.add(tabData);
                    tabPage.setAction(new StringBuffer("seltftype(").append(currentTab).append(",this.datapd)").toString());
                    totalEntries++;
                }
                // A fixed entry is always added last, and its action runs forgetskill for the
                // current tab.
                Attributes forgetData = new Attributes();
                forgetData.put("txt", "Qu\u00ean k\u0129 n\u0103ng");
                Page forgetPage = (Page) tabList.add(forgetData);
                forgetPage.setAction("forgetskill");
                return handled;
            // One page of products, on sclt. The current screen is reused when it is already sclt;
            // otherwise sclt is opened.
            case 1541:
                Menu2 listMenu = Game.getCurrentScreen();
                if (!("sclt".equals(listMenu.name))) {
                    listMenu = MainMIDlet.openScreen("sclt", null);
                }
                ItemList productList = (ItemList) listMenu.getChild("list");
                short currentPage = packet.readShort();
                // Layout: current page and total pages as shorts, a product count, then for each
                // product its id, name, icon and hlz, a byte count of materials, and the product's
                // own quality block.
                short totalPages = packet.readShort();
                // Paging is set up before the items are added, and finishList runs only after all of
                // them are in.
                MainFrameHandler.instance.updatePageLabel(productList, currentPage, totalPages, listMenu.getChild("pag"));
                short productCount = packet.readShort();
                totalEntries = 0;
                while (totalEntries < productCount) {
                    Record prod = new Record();
                    prod.setInt("id", packet.readInt());
                    prod.setString("name", packet.readString());
                    prod.setString("icon", packet.readString());
                    prod.setInt("hlz", packet.readShort());

                    // Each material: name, icon, owned num as a byte and a flag byte. Three needed
                    // amounts, pknum0 to pknum2, follow when the flag is 1; otherwise only pknum0
                    // follows.
                    byte componentCount = packet.readByte();
                    LinkedList components = new LinkedList();
                    for (int i = 0; i < componentCount; i++) {
                        Record comp = new Record();
                        comp.setString("name", packet.readString());
                        comp.setString("icon", packet.readString());
                        comp.setInt("num", packet.readByte());
                        byte hasPrice = packet.readByte();
                        comp.setInt("flag", hasPrice);
                        if (hasPrice == 1) {
                            for (int j = 0; j < 3; j++) {
                                comp.setInt(new StringBuffer("pknum").append(j).toString(), packet.readShort());
                            }
                        } else {
                            comp.setInt("pknum0", packet.readShort());
                        }
                        components.add(comp);
                    }
                    prod.put("clist", components);

                    // The product's quality block has the same shape as a material's, stored in
                    // pjnum0 to pjnum2 or in pjnum0 alone.
                    byte hasPrice = packet.readByte();
                    prod.setInt("flag", hasPrice);
                    if (hasPrice == 1) {
                        for (int k = 0; k < 3; k++) {
                            prod.setInt(new StringBuffer("pjnum").append(k).toString(), packet.readShort());
                        }
                    } else {
                        prod.setInt("pjnum0", packet.readShort());
                    }
                    // left and right feed the list's two columns: the name and hlz.
                    prod.put("left", prod.get("name"));
                    prod.put("right", prod.get("hlz"));
                    productList.add(prod);
                    totalEntries++;
                }
                MainFrameHandler.instance.finishList(productList);
                return handled;
            // Formula detail, loaded in the fmla layout. Dialog, menu and popup are closed before
            // the detail is shown.
            case 1542:
                GameItem formula = new GameItem();
                formula.load(packet.reader.stream, "fmla");
                MainMIDlet.closeDialog();
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                ItemMenuHandler.showDetail(formula.getDetail());
                return handled;
            // Result of one production step. A leading 1 carries a new sld for selectedItem, shown
            // as sld/msld; any other value carries no int. The rest of the payload is read only
            // while prgd is the main screen.
            case 1543:
                if (packet.readByte() == 1) {
                    int bonus = packet.readInt();
                    selectedItem.setInt("sld", bonus);
                    selectedItem.put("right", new StringBuffer().append(selectedItem.getInt("sld")).append("/").append(selectedItem.getInt("msld")).toString());
                }
                if ("prgd".equals(Game.getMainScreen().name)) {
                    byte itemCount = packet.readByte();
                    LinkedList currentList = (LinkedList) currentProduct.get("clist");
                    totalEntries = 0;
                    // Each entry is a material name, one string that is read and dropped, then
                    // num, flag and one or three pknum shorts. The entry is matched by name
                    // against currentProduct's clist.
                    while (totalEntries < itemCount) {
                        String itemName = packet.readString();
                        packet.readString();
                        Record material = null;
                        ListNode listNode = currentList.first();
                        while (listNode != null) {
                            if (itemName.equals(((Record) listNode).getName())) {
                                material = (Record) listNode;
                                break;
                            }
                            listNode = listNode.next();
                        }
                        // A material not in the list is read into a spare record, so the next
                        // one starts at its own name.
                        if (material == null) {
                            material = new Record();
                        }
                        if (material != null) {
                            material.setInt("num", packet.readByte());
                            byte hasPrice = packet.readByte();
                            material.setInt("flag", hasPrice);
                            if (hasPrice == 1) {
                                for (int l = 0; l < 3; l++) {
                                    material.setInt(new StringBuffer("pknum").append(l).toString(), packet.readShort());
                                }
                            } else {
                                material.setInt("pknum0", packet.readShort());
                            }
                        }
                        totalEntries++;
                    }
                    // curnum counts finished steps against maxnum. Example with maxnum 3: two
                    // replies take curnum to 1 and 2, set numb to 1/3 and 2/3 and reset curgauge
                    // to 0. The third reply reaches 3, cancels the production timer, closes the
                    // popup and refreshes the materials without storing curnum.
                    int currentCount = currentProduct.getInt("curnum");
                    int maxCount = currentProduct.getInt("maxnum");
                    if (currentCount < maxCount) {
                        currentCount++;
                        if (currentCount >= maxCount) {
                            MainMIDlet.closePopup();
                            Scheduler.instance.cancel(this, 5256192);
                            refreshProductList();
                        } else {
                            currentProduct.put("curnum", currentCount);
                            currentProduct.put("numb", new StringBuffer().append(currentCount).append("/").append(maxCount).toString());
                            currentProduct.put("curgauge", 0);
                            ((ProgressBar) Game.getCurrentScreen().getChild("gaug")).setText("0");
                        }
                    }
                }
                return handled;
            // Gather result: an optional new sld for the tag named by gatherName, then a byte
            // where 0 ends the run through markGathered.
            case 1544:
                if (packet.readByte() == 1) {
                    Record gatherSkill = Player.instance.getTag(gatherName);
                    int bonus = packet.readInt();
                    gatherSkill.setInt("sld", bonus);
                    gatherSkill.put("right", new StringBuffer().append(gatherSkill.getInt("sld")).append("/").append(gatherSkill.getInt("msld")).toString());
                }
                if (packet.readByte() == 0) {
                    markGathered(5256448);
                }
                // The gauge is zeroed only if it is still not loading. That lets the gather timer
                // fill it again, while a run that has just ended stays as it is.
                Record gauge = (Record) Player.instance.get("gauge");
                if (gauge != null && !gauge.isLoading()) {
                    gauge.setInt("dqjd", 0);
                    gauge.setInt("dqcd", 0);
                }
                return handled;
            // Starts gathering only when skll is found and the gather timer is not already
            // scheduled, so a repeated reply cannot start a second timer. Screens are closed and
            // gath is opened before initGauge and the 160 ms schedule begin.
            case 1545:
                if (MainMIDlet.findScreen("skll") != null && !Scheduler.instance.isScheduled(this, 5256448)) {
                    Game.dispatch(new Command("!back"));
                    MainMIDlet.closeDialog();
                    MainMIDlet.closePopup();
                    MainMIDlet.closeMenu();
                    MainMIDlet.openScreen("gath", null);
                    initGauge();
                    Scheduler.instance.schedule(this, 5256448, 0L, 160L);
                }
                return handled;
            // Stage list: a short count, then for each stage a tag and two ints, stored as strings
            // in a count by 3 array that replaces any earlier one.
            case 1546:
                int stageCount = packet.readShort();
                stageData = (Object[][]) Array.newInstance(Object.class, new int[]{stageCount, 3});
                totalEntries = 0;
                while (totalEntries < stageCount) {
                    String stageTag = packet.readString();
                    int exp = packet.readInt();
                    int cost = packet.readInt();
                    stageData[totalEntries][0] = stageTag;
                    stageData[totalEntries][1] = new StringBuffer().append(exp).toString();
                    stageData[totalEntries][2] = new StringBuffer().append(cost).toString();
                    totalEntries++;
                }
                // Row 0 fills the exp and price shown on xfxx, so the reply must carry at least
                // one stage.
                Player.instance.put("stexp", stageData[0][1]);
                Player.instance.put("stpri", stageData[0][2]);
                MainMIDlet.openScreen("xfxx", Player.instance);
                MainMIDlet.closePopup();
                MainMIDlet.closeMenu();
                return handled;
            // Stage learned: reads the name, the level, then two ints that go into columns 1 and 2
            // of the stageData row with that name. If no row matches, row 0 gives the values shown
            // and the index used below.
            case 1547:
                String stageName = packet.readString();
                int level = packet.readInt();
                int price = packet.readInt();
                int amount = packet.readInt();
                int idx = 0;
                while (true) {
                    if (idx >= stageData.length) {
                        // not found: fall back to the first stage
                        idx = 0;
                        break;
                    }
                    if (stageData[idx][0].equals(stageName)) {
                        stageData[idx][1] = new StringBuffer().append(price).toString();
                        stageData[idx][2] = new StringBuffer().append(amount).toString();
                        break;
                    }
                    idx++;
                }
                totalEntries = 0;
                // The new level also goes into the player's skillTable row with the same name. If
                // no row matches, skillTable is left unchanged.
                while (totalEntries < Player.instance.skillTable.length) {
                    if (Player.instance.skillTable[totalEntries][0].equals(stageName)) {
                        Player.instance.skillTable[totalEntries][1] = new Integer(level);
                        break;
                    }
                    totalEntries++;
                }
                currentStageLevel = level;
                currentStageName = stageName;
                Player.instance.put("stexp", stageData[idx][1]);
                Player.instance.put("stpri", stageData[idx][2]);
                // The change key is xf plus the row index, e.g. xf2, the same form that gxfi
                // parses back with substring(2).
                Player.instance.notifyChanged(new StringBuffer("xf").append(idx).toString());
                Widget page = MainMIDlet.findScreen("xfxx");
                if (page != null) {
                    totalEntries = 0;
                    // Redraws the icons of the skills that skillIndex lists for this stage and
                    // whose caus is 1. Each id listed there is looked up in the player's item
                    // list.
                    while (totalEntries < Player.instance.skillIndex[idx].length) {
                        int skillId = Player.instance.skillIndex[idx][totalEntries];
                        GameItem skill = (GameItem) Player.instance.itemList.get(new Integer(skillId));
                        if (skill.getByte("caus") == 1) {
                            ((IconState) skill.getIcon()).update();
                        }
                        totalEntries++;
                    }
                    page.getData().put("desc", buildStageDesc(idx));
                    // The stage's dialog (stud) still open, as the guide's "Học" leaves it, shows
                    // the learned stage too.
                    Widget stageDialog = MainMIDlet.findScreen("alert");
                    if (stageDialog != null && stageDialog.getChild("b0") != null && "stuxf".equals(stageDialog.getChild("b0").getAction())) {
                        stageDialog.getChild("text").setText(buildStageDesc(idx));
                    }
                }
                return handled;
            // Registers an extra icon path under its id with GameController.
            case 1548:
                int iconId = packet.readInt();
                String iconPath = packet.readString();
                GameController.instance.putExtra(iconId, iconPath);
                return handled;
            // Opens fcsk, stores plbg on the player and lists skills. Each skil record is followed
            // by three ints, kept as suoxll, suoexp and suobg. upgradeSkill is cleared, so a pick
            // from the old list is not carried over.
            case 1549:
                int bgId = packet.readInt();
                Player.instance.put("plbg", bgId);
                upgradeSkill = null;
                ItemList skillItems = (ItemList) MainMIDlet.openScreen("fcsk", Player.instance).getChild("nlist");
                skillItems.clear();
                short skillCount = packet.readShort();
                totalEntries = 0;
                while (totalEntries < skillCount) {
                    GameItem skill = new GameItem();
                    skill.load(packet.reader.stream, "skil");
                    int suoxll = packet.readInt();
                    int suoexp = packet.readInt();
                    int suobg = packet.readInt();
                    skill.put("left", skill.getName());
                    skill.put("right", skill.getGrade());
                    skill.put("suoxll", suoxll);
                    skill.put("suoexp", suoexp);
                    skill.put("suobg", suobg);
                    skillItems.add(skill);
                    totalEntries++;
                }
                return handled;
            // Upgrade result for upgradeSkill, which gdes or menu on fcsk must have set since the
            // last 1549. It stores the three new values, raises the grade by one and copies all
            // four numbers into the fcsk screen data when that screen is open.
            case 1550:
                int plbg = packet.readInt();
                int suoxll = packet.readInt();
                int suoexp = packet.readInt();
                int suobg = packet.readInt();
                upgradeSkill.put("suoxll", suoxll);
                upgradeSkill.put("suoexp", suoexp);
                upgradeSkill.put("suobg", suobg);
                upgradeSkill.setInt("grade", upgradeSkill.getShort("grade") + 1);
                upgradeSkill.put("right", upgradeSkill.getGrade());
                Widget fcskPage = MainMIDlet.findScreen("fcsk");
                if (fcskPage != null) {
                    Attributes fcskAttrs = fcskPage.getData();
                    fcskAttrs.put("suoxll", suoxll);
                    fcskAttrs.put("suoexp", suoexp);
                    fcskAttrs.put("suobg", suobg);
                    fcskAttrs.put("plbg", plbg);
                }
                return handled;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Claims no packet on this path.
     */
    @Override
    public final boolean handleOtherPacket(Packet packet) {
        return false;
    }

    /**
     * Tries each handler in turn and stops at the first that claims the command. handled is an int
     * flag, set to 1 when a block has taken the command.
     */
    @Override
    public final boolean handleCommand(Object command, Object[] args) {
        int handled;
        if (handleGo(command, args)) {
            return true;
        }
        if (handleSkillCommand(command, args)) {
            return true;
        }
        // The scst block runs whenever that screen is found, so its study takes the command ahead
        // of the fcsk study further down.
        Widget skillWidget = MainMIDlet.findScreen("scst");
        if (skillWidget != null) {
            if ("des".equals(command)) {
                selectedItem = (Record) args[0];
                ((Label) skillWidget.getChild("pslver")).setText(selectedItem.getString("slver"));
                ((Label) skillWidget.getChild("pexp")).setText(selectedItem.getString("exp"));
                MainMIDlet.closeMenu();
                MainMIDlet.closeDialog();
                MainMIDlet.closePopup();
                handled = 1;
            } else if ("sitem".equals(command)) {
                selectedItem = (Record) args[0];
                Menu menu = ((Menu2) skillWidget).getMenu("scmu");
                // A grade of 0 or less enables study and disables upgra; above 0 it is the other
                // way round. Example: grade 3 leaves only upgra enabled.
                byte level = (byte) selectedItem.getInt("grade");
                String[] enabled = new String[]{level <= 0 ? "study" : "upgra"};
                String[] disabled = new String[]{level > 0 ? "study" : "upgra"};
                MainFrameHandler.setButtonsEnabled(menu, enabled, disabled);
                MainMIDlet.show(menu);
                handled = 1;
            } else if ("detail".equals(command)) {
                if (selectedItem != null) {
                    MainMIDlet.showMessage(selectedItem.getString("desc"));
                }
                handled = 1;
            } else if ("study".equals(command) ||
                    "upgrage".equals(command)) {
                if (selectedItem != null) {
                    // Request 6/3 with the selected row's tag. Nothing is sent without a
                    // selection.
                    packetBuilder.createPacket((byte) 6, (byte) 3).writeString(selectedItem.getString("tag")).send();
                }
                handled = 1;
            } else {
                handled = 0;
            }
        } else {
            handled = 0;
        }
        if (handled != 0) {
            return true;
        }
        // The sclt and prgd blocks test the current screen, not just any open one, so they act
        // only while that screen is on top.
        Menu2 scene = Game.getCurrentScreen();
        if ("sclt".equals(scene.name)) {
            if ("selectpf".equals(command)) {
                currentProduct = (Record) args[0];
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                Menu pageMenu = scene.getMenu("scmu");
                // Page buttons appear only when MainFrameHandler reports a previous page, a next
                // page, or more than one page for jump.
                pageMenu.getChild("pgup").setVisible(MainFrameHandler.instance.hasPrevPage());
                pageMenu.getChild("pgdw").setVisible(MainFrameHandler.instance.hasNextPage());
                pageMenu.getChild("jump").setVisible(MainFrameHandler.instance.hasManyPages());
                MainMIDlet.show(pageMenu);
                handled = 1;
            } else if ("mesg".equals(command)) {
                ItemMenuHandler.sendRequest(currentProduct.getId());
                handled = 1;
            } else if ("produ".equals(command)) {
                if (currentProduct == null) {
                    handled = 1;
                } else {
                    // Opens prgd on currentProduct and fills the material labels by position, cl
                    // and nm followed by the index, first against pknum0.
                    Menu2 productMenu = MainMIDlet.openScreen("prgd", currentProduct);
                    ((Label) productMenu.getChild("name")).setText(currentProduct.getName());
                    LinkedList materials = (LinkedList) currentProduct.get("clist");
                    ListNode materialNode = materials.first();
                    int matIdx = 0;
                    while (materialNode != null) {
                        Record mat = (Record) materialNode;
                        Label materialLabel = (Label) productMenu.getChild(new String(new StringBuffer("cl").append(matIdx).toString()));
                        if (materialLabel != null) {
                            materialLabel.setText(mat.getName());
                        }
                        Label numberLabel = (Label) productMenu.getChild(new String(new StringBuffer("nm").append(matIdx).toString()));
                        if (numberLabel != null) {
                            numberLabel.setText(new StringBuffer().append(mat.getString("num")).append("/").append(mat.getString("pknum0")).toString());
                        }
                        materialNode = materialNode.next();
                        matIdx++;
                    }
                    // Products with flag 0 hide the quality row. Others preselect pj0 and store it
                    // in selectedQuality, which selt and the production timer compare against.
                    if (currentProduct.getByte("flag") == 0) {
                        ((Label) productMenu.getChild("cllv")).setVisible(false);
                        ((ToggleGroup) productMenu.getChild("group")).setVisible(false);
                    } else {
                        ToggleGroup radioGroup = (ToggleGroup) productMenu.getChild("group");
                        ToggleOption firstRadio = (ToggleOption) productMenu.getChild("pj0");
                        radioGroup.select(firstRadio, true);
                        selectedQuality = firstRadio;
                    }
                    ((EditField) productMenu.getChild("scnum")).setText("1");
                    handled = 1;
                }
            } else if ("pgup".equals(command)) {
                if (MainFrameHandler.instance.hasPrevPage()) {
                    sendPageRequest(currentTab, currentType, MainFrameHandler.instance.prevPage());
                }
                handled = 1;
            } else if ("pgdw".equals(command)) {
                if (MainFrameHandler.instance.hasNextPage()) {
                    sendPageRequest(currentTab, currentType, MainFrameHandler.instance.nextPage());
                }
                handled = 1;
            } else if ("jump".equals(command)) {
                MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nh\u1eadp s\u1ed1 trang");
                handled = 1;
            } else if (MainMIDlet.handleCommonCommand(command, args)) {
                handled = 1;
            } else if ("onac".equals(command)) {
                // Accepts a page from 1 to the page count and ignores anything else. The chosen
                // number goes into pageIndex, and the request uses pageOffset computed from it.
                int pageInput = MainMIDlet.getInputNumber();
                if (pageInput > 0 && pageInput <= MainFrameHandler.instance.getPageCount()) {
                    MainFrameHandler.instance.pageIndex = pageInput;
                    sendPageRequest(currentTab, currentType, MainFrameHandler.instance.pageOffset());
                }
                handled = 1;
            } else {
                handled = 0;
            }
        } else {
            handled = 0;
        }
        if (handled != 0) {
            return true;
        }
        Menu2 prodScene = Game.getCurrentScreen();
        if ("prgd".equals(prodScene.name)) {
            if ("scnumber".equals(command)) {
                EditField numField = (EditField) prodScene.getChild("scnum");
                MainMIDlet.showNumberInput("", 1, numField.getValue(), numField, null);
                handled = 1;
            } else if (MainMIDlet.handleCommonCommand(command, args)) {
                handled = 1;
            } else if ("selt".equals(command)) {
                ToggleOption selectedOption = ((ToggleGroup) prodScene.getChild("group")).getSelected();
                // The comparison is by identity, so selecting the same radio again skips the
                // refresh.
                if (selectedQuality != selectedOption) {
                    selectedQuality = selectedOption;
                    refreshProductList();
                }
                handled = 1;
            } else if ("produce".equals(command)) {
                Attributes prodAttrs = Game.getCurrentScreen().getData();
                EditField qtyField = (EditField) prodScene.getChild("scnum");
                // parseInt throws NumberFormatException when the field does not hold a number.
                int prodCount = Integer.parseInt(qtyField.getText());
                if (prodCount <= 0) {
                    MainMIDlet.showMessage("S\u1ed1 l\u01b0\u1ee3ng s\u1ea3n xu\u1ea5t v\u1eadt ph\u1ea9m hi\u1ec7n t\u1ea1i l\u00e0 0, kh\u00f4ng th\u1ec3 s\u1ea3n xu\u1ea5t");
                    handled = 1;
                } else {
                    // The gauge and counter fields go into the prgd screen's data, and stpr is
                    // opened with this same attributes object.
                    prodAttrs.put("curgauge", 0);
                    prodAttrs.put("maxgauge", 100);
                    prodAttrs.put("curnum", 0);
                    prodAttrs.put("maxnum", prodCount);
                    prodAttrs.put("numb", new StringBuffer("0/").append(prodCount).toString());
                    Widget stopMenu = MainMIDlet.openScreen("stpr", prodAttrs);
                    ((ProgressBar) stopMenu.getChild("gaug")).setProgress(0, 100);
                    ((ProgressBar) stopMenu.getChild("gaug")).setText("0");
                    ((Label) stopMenu.getChild("name")).setText(prodAttrs.getString("name"));
                    // Production timer: the first tick comes at once, then one every 160 ms.
                    Scheduler.instance.schedule(this, 5256192, 0L, 160L);
                    handled = 1;
                }
            } else if ("stop".equals(command)) {
                // The timer is cancelled before the popup closes and the materials are refreshed,
                // so no further 6/7 request is sent.
                Scheduler.instance.cancel(this, 5256192);
                MainMIDlet.closePopup();
                refreshProductList();
                handled = 1;
            } else {
                handled = 0;
            }
        } else {
            handled = 0;
        }
        if (handled != 0) {
            return true;
        }
        // Stage commands are tried before the fcsk block, so gdes and mes go to the stage screen
        // whenever xfxx is open.
        if (handleStageCommand(command, args)) {
            return true;
        }
        Widget upgradeScene = MainMIDlet.findScreen("fcsk");
        if (upgradeScene != null) {
            Attributes upgradeAttrs = upgradeScene.getData();
            if ("gdes".equals(command)) {
                GameItem skillItem = (GameItem) args[0];
                // Kept for reply 1550 and for the study and mes commands.
                upgradeSkill = skillItem;
                upgradeAttrs.put("suoxll", skillItem.get("suoxll"));
                upgradeAttrs.put("suoexp", skillItem.get("suoexp"));
                upgradeAttrs.put("suobg", skillItem.get("suobg"));
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                handled = 1;
            } else if ("menu".equals(command)) {
                upgradeSkill = (GameItem) args[0];
                Menu actionMenu = MainMIDlet.findMenu(upgradeScene, "menu");
                // Grade 0 enables study and disables upgra; any other grade does the reverse.
                String[] menuEnabled = new String[]{upgradeSkill.getInt("grade") == 0 ? "study" : "upgra"};
                String[] menuDisabled = new String[]{upgradeSkill.getInt("grade") == 0 ? "upgra" : "study"};
                MainFrameHandler.setButtonsEnabled(actionMenu, menuEnabled, menuDisabled);
                MainMIDlet.show(actionMenu);
                handled = 1;
            } else if ("study".equals(command)) {
                if (upgradeSkill == null) {
                    handled = 1;
                } else {
                    // Request 6/14 with the skill's id. Nothing is sent while no skill is picked.
                    packetBuilder.createPacket((byte) 6, (byte) 14).writeInt(upgradeSkill.getId()).send();
                    handled = 1;
                }
            } else if ("mes".equals(command)) {
                MainMIDlet.showDialog(upgradeSkill.getDetail(), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                handled = 1;
            } else {
                handled = 0;
            }
        } else {
            handled = 0;
        }
        return handled != 0;
    }

    /**
     * Shows an empty menu named createnullpop, resets the shared gauge and runs the pickup timer
     * every 100 ms. markGathered later finds that menu by name and closes it.
     */
    public final void startProduction() {
        Menu nullPop = new Menu();
        nullPop.name = "createnullpop";
        MainMIDlet.show(nullPop);
        initGauge();
        Scheduler.instance.schedule(this, 5256704, 0L, 100L);
    }

    // handles "go" to the skill screen
    public final boolean handleGo(Object command, Object[] args) {
        // Only go with target skll is handled here; any other target returns false so later
        // handlers can act.
        if (!"go".equals(command)) {
            return false;
        }
        String target = (String) args[0];
        if ("skll".equals(target)) {
            // Both picks are cleared, so commands on the rebuilt screen start with no selection.
            selectedSkill = null;
            selectedItem = null;
            Widget skillMenu = MainMIDlet.openScreen("skll", Player.instance);
            ItemList tagList = (ItemList) skillMenu.getChild("scil");
            // scil lists the player's tags, each showing name, grade and sld/msld.
            Enumeration tagEnum = Player.instance.tagMap.elements();
            while (true) {
                if (!tagEnum.hasMoreElements()) break;
                Record tag = (Record) tagEnum.nextElement();
                if (tag == null) break;
                tag.put("left", tag.getName());
                tag.put("mid", tag.getGrade());
                tag.put("right", new StringBuffer().append(tag.getString("sld")).append("/").append(tag.getString("msld")).toString());
                tagList.add(tag);
            }
            ItemList itemList = (ItemList) skillMenu.getChild("others");
            Enumeration itemEnum = Player.instance.itemList.elements();
            while (itemEnum.hasMoreElements()) {
                GameItem item = (GameItem) itemEnum.nextElement();
                if (item == null) break;
                // others lists only items whose caus is not 0 and whose type is fq, bp or qt.
                if (item.getByte("caus") == 0) continue;
                String itemType = item.getString("type");
                if (!"fq".equals(itemType) && !"bp".equals(itemType) && !"qt".equals(itemType)) continue;
                item.put("left", item.getName());
                item.put("right", item.getGrade());
                itemList.add(item);
            }
            // The first icon takes focus only when the autoFocus option is on.
            if (Options.getInstance().autoFocus) {
                skillMenu.setFocus((Icon) skillMenu.getChild("sk00"));
            }
            return true;
        }
        return false;
    }

    /**
     * Ends a timed gauge run: marks the player not ready, cancels the given task and puts the
     * gauge into loading, so any late tick or 1544 reply leaves it alone. It then closes the gath
     * screen and the createnullpop menu if either is present.
     */
    public final void markGathered(int taskId) {
        Player.instance.ready = false;
        Scheduler.instance.cancel(this, taskId);
        Record gathered = (Record) Player.instance.get("gauge");
        if (gathered != null && !gathered.isLoading()) {
            gathered.beginLoading();
        }
        Widget gatherWidget = MainMIDlet.findScreen("gath");
        if (gatherWidget != null) {
            gatherWidget.close();
        }
        Widget nullPopWidget = MainMIDlet.findScreen("createnullpop");
        if (nullPopWidget != null) {
            nullPopWidget.close();
        }
    }

    // handles commands of the stage ("xfxx") screen
    public final boolean handleStageCommand(Object command, Object[] args) {
        // Returns false when xfxx is not open, so handleCommand can move on.
        Widget stageWidget = MainMIDlet.findScreen("xfxx");
        if (stageWidget == null) {
            return false;
        }
        Attributes stageAttrs = stageWidget.getData();
        if ("stuxf".equals(command)) {
            // Nothing is sent while no stage is chosen.
            if ("".equals(currentStageName)) {
                return true;
            }
            // Request 6/11 with the chosen stage's name and the level found for it.
            packetBuilder.createPacket((byte) 6, (byte) 11).writeString(currentStageName).writeInt(currentStageLevel).send();
            return true;
        }
        if ("stud".equals(command)) {
            // args[0] is a row index as text, e.g. 2 for stageData[2]. The level falls back to 0
            // when skillTable has no row with that name.
            int stageIndex = Integer.parseInt((String) args[0]);
            currentStageName = (String) stageData[stageIndex][0];
            currentStageLevel = 0;
            int k = 0;
            while (k < Player.instance.skillTable.length) {
                if (((String) Player.instance.skillTable[k][0]).equals(currentStageName)) {
                    currentStageLevel = ((Integer) Player.instance.skillTable[k][1]).intValue();
                    break;
                }
                k++;
            }
            // The dialog's single button runs stuxf, which reply 1547 looks for in order to
            // refresh the dialog while it is open.
            MainMIDlet.showDialog(buildStageDesc(stageIndex), new String[]{"H\u1ecdc"}, new String[]{"stuxf"});
            return true;
        }
        if ("gpri".equals(command)) {
            int stageIndex = Integer.parseInt((String) args[0]);
            // Shows the stage's formatted name, exp and price, and makes it the stage that stuxf
            // will request.
            stageAttrs.put("gname", Formatter.stageName((String) stageData[stageIndex][0]));
            stageAttrs.put("stexp", stageData[stageIndex][1]);
            stageAttrs.put("stpri", stageData[stageIndex][2]);
            currentStageName = (String) stageData[stageIndex][0];
            currentStageLevel = 0;
            int k = 0;
            while (k < Player.instance.skillTable.length) {
                if (((String) Player.instance.skillTable[k][0]).equals(currentStageName)) {
                    currentStageLevel = ((Integer) Player.instance.skillTable[k][1]).intValue();
                    break;
                }
                k++;
            }
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            return true;
        }
        if ("gdes".equals(command)) {
            Record stageItem = (GameItem) args[0];
            // An item that is still loading is ignored and leaves the chosen stage unchanged.
            if (stageItem.isLoading()) {
                return true;
            }
            String stageDesc = !stageItem.isLoading() ? stageItem.getName() : "";
            stageAttrs.put("gname", stageDesc);
            // Clearing the stage name stops stuxf from sending until stud or gpri picks a stage
            // again.
            currentStageName = "";
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            return true;
        }
        if ("mes".equals(command)) {
            currentStageName = "";
            GameItem effect = (GameItem) args[0];
            if (!effect.isLoading()) {
                MainMIDlet.showDialog(effect.getDetail(), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
            }
            return true;
        }
        return false;
    }

    // handles commands of the skill ("skll") screen
    public final boolean handleSkillCommand(Object command, Object[] args) {
        // Returns false when skll is not open; otherwise each command named here is claimed even
        // when it does nothing.
        Widget skillWidget = MainMIDlet.findScreen("skll");
        if (skillWidget == null) {
            return false;
        }
        Attributes attrs = skillWidget.getData();
        if ("cgsk".equals(command)) {
            // Switches the page of the panel two containers down under inar.
            Page panel = (Page) ((Container) ((Container) skillWidget.getChild("inar")).getCurrent()).getCurrent();
            panel.switchPage();
            return true;
        }
        if ("odes".equals(command)) {
            selectedSkill = (GameItem) args[0];
            attrs.put("odes", selectedSkill.getDetail());
            return true;
        }
        if ("gxfi".equals(command)) {
            // args[0] has two characters before the row index, e.g. xf3 gives row 3.
            int stageIndex = Integer.parseInt(((String) args[0]).substring(2));
            attrs.put("desc", buildStageDesc(stageIndex));
            return true;
        }
        if ("use".equals(command)) {
            if (selectedSkill == null) {
                return true;
            }
            // Request 6/1 with the selected skill's id. Nothing is sent without a selection.
            packetBuilder.createPacket((byte) 6, (byte) 1).writeInt(selectedSkill.getId()).send();
            return true;
        }
        if ("setk".equals(command)) {
            MainMIDlet.show(((Menu2) skillWidget).getMenu("skey"));
            return true;
        }
        if ("set".equals(command)) {
            // The key comes from args[0] as text, e.g. 7. A skill with caus 0 or with zylx bdjn or
            // huic is refused. A skill of type fb is also refused when the loaded fabao's level is
            // below the skill's grade.
            Integer shortKey = Integer.valueOf((String) args[0]);
            if (selectedSkill.getByte("caus") == 0) {
                MainMIDlet.showDialog(Game.getText("shortkey_msg0"), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                return true;
            }
            String skillZylx = selectedSkill.getString("zylx");
            if ("bdjn".equals(skillZylx) || "huic".equals(skillZylx)) {
                MainMIDlet.showDialog(Game.getText("shortkey_msg1"), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                return true;
            }
            if ("fb".equals(selectedSkill.getString("type"))) {
                Record fabao = Player.getFabaoItem();
                if (fabao != null && !fabao.isLoading() && fabao.getInt("level") < selectedSkill.getShort("grade")) {
                    MainMIDlet.showDialog(Game.getText("shortkey_msg0"), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
                    return true;
                }
            }
            // The whole table is sent, not just the change: a short of 4, then key/id int pairs in
            // shortKeyIds order, with 0 for an empty key. Example: only key 3 set to skill 55
            // sends 1,0,3,55,7,0,9,0.
            shortKeys.put(shortKey, new Integer(selectedSkill.getId()));
            Packet packet = packetBuilder.createPacket((byte) 2, (byte) 22);
            packet.writeShort(shortKeyIds.length);
            int j = 0;
            while (j < shortKeyIds.length) {
                packet.writeInt(shortKeyIds[j]);
                Integer skillId = (Integer) shortKeys.get(new Integer(shortKeyIds[j]));
                if (skillId == null) {
                    packet.writeInt(0);
                } else {
                    packet.writeInt(skillId.intValue());
                }
                j++;
            }
            packet.send();
            return true;
        }
        // Lists the four keys one per line. An id found in the item list, or else through
        // findSkill, shows that skill's name; an empty key or an unknown id shows a fixed
        // placeholder.
        if ("shok".equals(command)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < shortKeyIds.length; i++) {
                sb.append("Ph\u00edm s\u1ed1 ").append(shortKeyIds[i]).append(":");
                Integer skillId = (Integer) shortKeys.get(new Integer(shortKeyIds[i]));
                if (skillId != null && skillId.intValue() != 0) {
                    Record skill;
                    if (Player.instance.itemList.containsKey(skillId)) {
                        skill = (GameItem) Player.instance.itemList.get(skillId);
                    } else {
                        skill = Player.instance.findSkill(skillId.intValue());
                    }
                    sb.append(skill == null ? "Kh\u00f4ng" : skill.getName());
                } else {
                    sb.append("Kh\u00f4ng");
                }
                if (i < shortKeyIds.length - 1) {
                    sb.append("<br/>");
                }
            }
            MainMIDlet.showDialog(sb.toString(), new String[]{"Quay l\u1ea1i"}, new String[]{"close"});
            return true;
        }
        if ("gdes".equals(command)) {
            selectedSkill = null;
            selectedSkill = (GameItem) args[0];
            attrs.put("desc", selectedSkill.getDetail());
            return true;
        }
        // Only the rosk menu opens here, and only when a skill is picked and loaded; any other
        // menu name is taken and ignored.
        if ("menu".equals(command)) {
            String menuName = (String) args[0];
            if (!"rosk".equals(menuName)) {
                return true;
            }
            if (selectedSkill == null || selectedSkill.isLoading()) {
                return true;
            }
            Menu2 skillScreen = (Menu2) skillWidget;
            MainMIDlet.show(skillScreen.getMenu("rosk"));
            return true;
        }
        // Choosing a tab resets the product, the sub-type and the paging. Tabs sl, fm, ck and pr
        // show the scme menu with only their own entry visible; any other tab sends request 6/4
        // with its tag.
        if ("sclb".equals(command)) {
            currentProduct = null;
            selectedItem = (Record) args[0];
            currentTab = selectedItem.getString("tag");
            currentType = "";
            MainFrameHandler.instance.reset();
            if ("sl".equals(currentTab)) {
                Menu2 skillScreen = (Menu2) skillWidget;
                Menu contextMenu = skillScreen.getMenu("scme");
                ((Label) contextMenu.getChild("sl")).setVisible(true);
                ((Label) contextMenu.getChild("fm")).setVisible(false);
                ((Label) contextMenu.getChild("ck")).setVisible(false);
                ((Label) contextMenu.getChild("pr")).setVisible(false);
                MainMIDlet.show(contextMenu);
                return true;
            } else if ("fm".equals(currentTab)) {
                Menu2 skillScreen = (Menu2) skillWidget;
                Menu contextMenu = skillScreen.getMenu("scme");
                ((Label) contextMenu.getChild("fm")).setVisible(true);
                ((Label) contextMenu.getChild("sl")).setVisible(false);
                ((Label) contextMenu.getChild("ck")).setVisible(false);
                ((Label) contextMenu.getChild("pr")).setVisible(false);
                MainMIDlet.show(contextMenu);
                return true;
            } else if ("ck".equals(currentTab)) {
                Menu2 skillScreen = (Menu2) skillWidget;
                Menu contextMenu = skillScreen.getMenu("scme");
                ((Label) contextMenu.getChild("ck")).setVisible(true);
                ((Label) contextMenu.getChild("sl")).setVisible(false);
                ((Label) contextMenu.getChild("fm")).setVisible(false);
                ((Label) contextMenu.getChild("pr")).setVisible(false);
                MainMIDlet.show(contextMenu);
                return true;
            } else if ("pr".equals(currentTab)) {
                Menu2 skillScreen = (Menu2) skillWidget;
                Menu contextMenu = skillScreen.getMenu("scme");
                ((Label) contextMenu.getChild("pr")).setVisible(true);
                ((Label) contextMenu.getChild("ck")).setVisible(false);
                ((Label) contextMenu.getChild("sl")).setVisible(false);
                ((Label) contextMenu.getChild("fm")).setVisible(false);
                MainMIDlet.show(contextMenu);
                return true;
            } else {
                packetBuilder.createPacket((byte) 6, (byte) 4).writeString(currentTab).send();
                return true;
            }
        }
        // Ignored while the gather timer is scheduled. Otherwise the current tab is saved as
        // gatherName and sent with request 6/9.
        if ("gather".equals(command)) {
            if (Scheduler.instance.isScheduled(this, 5256448)) {
                return true;
            }
            gatherName = currentTab;
            packetBuilder.createPacket((byte) 6, (byte) 9).writeString(gatherName).send();
            return true;
        }
        if ("makepr".equals(command)) {
            // First product page for the tab, with an empty sub-type.
            sendPageRequest(currentTab, "", MainFrameHandler.instance.pageOffset());
            return true;
        }
        if ("seltftype".equals(command)) {
            // The args come from the action bound in reply 1540: args[0] is the tab text and
            // args[1] is the entry's data, whose tag becomes currentType.
            currentType = ((Attributes) args[1]).getString("tag");
            sendPageRequest((String) args[0], currentType, MainFrameHandler.instance.pageOffset());
            return true;
        }
        if ("forgetskill".equals(command)) {
            // Request 2/12 with the current tab's tag.
            packetBuilder.createPacket((byte) 2, (byte) 12).writeString(currentTab).send();
            return true;
        }
        if ("jxdes".equals(command)) {
            attrs.put("descjx", "");
            return true;
        }
        // tjsk with a Player argument, a null item or an item not yet loaded clears the text; a
        // loaded item becomes selectedSkill and shows its detail.
        if (!"tjsk".equals(command)) {
            return false;
        }
        if (args[0] instanceof Player) {
            selectedSkill = null;
            attrs.put("descjx", "");
            return true;
        }
        GameItem jxItem = (GameItem) args[0];
        if (jxItem != null && !jxItem.isLoading()) {
            selectedSkill = jxItem;
            attrs.put("descjx", jxItem.getDetail());
            return true;
        }
        attrs.put("descjx", "");
        return true;
    }

    /**
     * Fixed name under which this handler identifies its tasks.
     */
    @Override
    public final String getTaskName() {
        return "SkillFrameWork";
    }
}
