package unnamed;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientCommandHandler implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler
{
    private static Menu2 riskUi;
    public static ClientCommandHandler instance;
    public static Entity activeEntity;
    public static Vector entityList;
    public static Widget cachedWidget;
    public static Widget spareWidget;
    /**
     * This is read from MainMIDlet when the class loads, so it holds whatever packetBuilder was
     * set at that point.
     */
    public static PacketBuilder canvasHandler = MainMIDlet.packetBuilder;
    public Widget pheadHp;
    public Widget pheadMp;
    public Widget pheadExp;
    public Widget pheadLevel;
    public Widget pheadAdd;
    public Widget pheadAdd1;
    public Widget pposView;
    public GameImage fullImage;
    public Widget extraWidget;
    public Widget overlayWidget;
    public Widget popupWidget;
    public Widget tkzyView;
    public Widget mapNameView;
    public Widget onmeView;
    public Widget dialogWidget;
    public IconState firstIcon;
    public IconState secondIcon;
    public IconState thirdIcon;
    public IconState fourthIcon;
    public Widget rtraView;
    public Action action;
    public Widget roleUpgradeView;
    public Widget sevshowView;
    public Label bzxdLabel;
    private PropertyTable canvas;
    protected byte fsm_state;
    protected Equipment selectedEquipment;
    protected Player currentPlayer;
    public Widget smapView;
    public Widget rtmeView;
    public Widget rtkmView;
    public Widget rtsyView;
    public Widget rheadPanel;
    public Widget pheadPanel;
    public Widget muredView;
    public Widget bfulView;
    public Widget rheadAnim;
    public Widget rheadHp;
    public Widget rheadMp;
    public Widget rheadExp;
    public Widget rheadLevel;
    public Widget rheadAdd;
    public Widget rheadAdd1;
    public Board pheadAnim;
    public Hashtable lookupTable = new Hashtable<>();

    @Override
    public final void handleEvent(int eventId) {
        // This is the same event id that unload() cancels, so pendingHits is not reset after the
        // scene is torn down.
        if (eventId == 4368) {
            RiskScene.pendingHits = -1;
        }
    }

    public final void enterState(String tag) {
        // The commit must come before getValue() below, so the packet carries the committed value.
        Editable.current.commit();
        Attributes attributes = new Attributes();
        attributes.put("tag", tag);
        selectedEquipment = null;
        MainMIDlet.postEvent("frdy", attributes);
        MainMIDlet.updateScreen();
        MainMIDlet.serviceRepaints();
        canvasHandler.newPacket((byte) 16, (byte) 8).put(Editable.current.getValue()).send();
    }

    @Override
    public final boolean handleMessage(Packet packet) {
        boolean handled;
        switch (packet.getType()) {
            case 3098:
                SkillFrame.instance.stopTask(5256704);
                handled = true;
                break;
            // Returning false leaves other packet types to other listeners.
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public final int getConfigInt(String name) {
        // The table is taken from the resource cache first, and loaded from the file only if the
        // cache has none. After that it is kept for later calls.
        if (this.canvas == null) {
            this.canvas = (PropertyTable) ResourceManager.instance.getObject("mapv.bprp");
        }
        if (this.canvas == null) {
            this.canvas = PropertyTable.load("mapv.bprp");
        }
        // A name missing from the table gives 0.
        return this.canvas.getInt(name, 0);
    }

    public final Menu2 loadRiskUi()
    {
        // riskUi is static and built only once, so the widget fields and the numbered titles are
        // set only on the call that creates it. unload() clears riskUi so the next call loads the
        // menu again.
        if (riskUi == null) {
            riskUi = MainMIDlet.loadMenu("risk", null);
            smapView = riskUi.find("smap");
            rtmeView = riskUi.find("rtme");
            rtkmView = riskUi.find("rtkm");
            rtsyView = riskUi.find("rtsy");
            this.rheadPanel = riskUi.find("rhead");
            pheadPanel = riskUi.find("phead");
            muredView = riskUi.find("mured");
            bfulView = riskUi.find("bful");
            pposView = riskUi.find("ppos");
            rtraView = riskUi.find("rtra");
            onmeView = riskUi.find("onme");
            mapNameView = riskUi.find("mapn");
            tkzyView = riskUi.findByKey((Object) "tkzy");
            roleUpgradeView = riskUi.find("roleupge");
            sevshowView = riskUi.find("sevshow");
            bzxdLabel = (Label) riskUi.find("bzxd");
            MainMIDlet.showLoading();
            MainMIDlet.collectGarbage();
            MainMIDlet.resetKeys();

            PropertyTable payTable = (PropertyTable) ResourceManager.instance.getObject("pay.bprp");
            // Item list key is "mitems." followed by the channel id up to its first dot
            String itemsKey = new StringBuffer("mitems.")
                    .append(MainMIDlet.channelId.indexOf(".") == -1 ? MainMIDlet.channelId
                    : MainMIDlet.channelId.substring(0, MainMIDlet.channelId.indexOf("."))).toString();
            Object value = payTable.get((Object) itemsKey);
            String[] items;
            // A single string entry is wrapped as a one-item list. If the channel key gives
            // nothing, the plain "mitems" list is used.
            if (value instanceof String) {
                items = new String[]{(String) value};
            } else {
                items = payTable.getStrings(itemsKey);
            }
            if (items == null) {
                items = payTable.getStrings("mitems");
            }
            if (items != null) {
                ItemList rechargeList = (ItemList) riskUi.find("rech");
                if (rechargeList != null) {
                    Widget chargeRecord = rechargeList.find("czjl");
                    // Index 0 is never used, so items get 1024, 2048 and so on, and the charge
                    // record takes the next code. This fits at most nine items: with three items
                    // the keys are 1024, 2048, 4096 and the record gets 8192.
                    int[] keyCodes = {0, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288};
                    int index = 1;
                    for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
                        Attributes attributes = new Attributes();
                        attributes.put("type", items[itemIndex]);
                        // Each item entry needs at least two strings: [0] is the title and [1] is
                        // the option.
                        String[] itemInfo = payTable.getStrings(items[itemIndex]);
                        attributes.put("opt", itemInfo[1]);
                        MainMIDlet.updateScreen();
                        MainMIDlet.serviceRepaints();
                        // Titles get a 1-based number in front, so "Gold" becomes "1Gold".
                        attributes.put("title", new StringBuffer().append(index).append(itemInfo[0]).toString());
                        Widget item = rechargeList.addItem(attributes);
                        item.setAttributes(attributes);
                        item.setValue(keyCodes[index], "key");
                        index++;
                    }
                    MainMIDlet.updateScreen();
                    MainMIDlet.serviceRepaints();
                    // The record title is numbered after the items. With three items it becomes
                    // "4" plus its title. Since the menu is built once, the number is added only
                    // once.
                    String title = ((TextBox) chargeRecord.find("title")).getText();
                    ((TextBox) chargeRecord.find("title")).setText(new StringBuffer().append(index).append(title).toString());
                    rechargeList.append(chargeRecord).setValue(keyCodes[index], "key");
                    MainMIDlet.updateScreen();
                    MainMIDlet.serviceRepaints();
                }
            }
            RiskScene.hudBarTop = ResourceManager.instance.loadImage("ui_hp_1.cpng").toImage();
            RiskScene.hudBarMid = ResourceManager.instance.loadImage("ui_mp_1.cpng").toImage();
            RiskScene.hudBarBottom = ResourceManager.instance.loadImage("ui_ex_1.cpng").toImage();
            RiskScene.enemyBarTop = ResourceManager.instance.loadImage("ui_hp_01.cpng").toImage();
            RiskScene.enemyBarMid = ResourceManager.instance.loadImage("ui_mp_01.cpng").toImage();
            RiskScene.enemyBarBottom = ResourceManager.instance.loadImage("ui_ex_01.cpng").toImage();
            this.rheadAnim = this.rheadPanel.find("hanmt");
            rheadHp = this.rheadPanel.find("hpc");
            rheadMp = this.rheadPanel.find("mpc");
            rheadExp = this.rheadPanel.find("expc");
            this.rheadLevel = this.rheadPanel.find("levc");
            rheadAdd = this.rheadPanel.find("radd");
            rheadAdd1 = this.rheadPanel.find("radd1");
            // The add widgets may be absent from the layout. When present, they start hidden.
            if (rheadAdd != null) {
                rheadAdd.setVisible(false);
            }
            if (rheadAdd1 != null) {
                rheadAdd1.setVisible(false);
            }
            pheadAnim = (Board) pheadPanel.find("hanmt");
            pheadHp = pheadPanel.find("hpc");
            pheadMp = pheadPanel.find("mpc");
            pheadExp = pheadPanel.find("expc");
            pheadLevel = pheadPanel.find("levc");
            pheadAdd = pheadPanel.find("padd");
            pheadAdd1 = pheadPanel.find("padd1");
            if (pheadAdd != null) {
                pheadAdd.setVisible(false);
            }
            if (pheadAdd1 != null) {
                pheadAdd1.setVisible(false);
            }
            fullImage = ResourceManager.instance.loadImage("ui_p_full.cpng").toImage();
            MainMIDlet.updateScreen();
            MainMIDlet.collectGarbage();
            MainMIDlet.serviceRepaints();
        }
        return riskUi;
    }

    public final void releaseGame() {
        Widget game = MainMIDlet.findWidget("gam");
        if (game != null) {
            game.close();
        }
        lookupTable.clear();
    }

    public final void unload() {
        smapView = null;
        rtmeView = null;
        rtkmView = null;
        rtsyView = null;
        rheadPanel = null;
        pheadPanel = null;
        muredView = null;
        bfulView = null;
        rheadAnim = null;
        rheadHp = null;
        rheadMp = null;
        rheadExp = null;
        rheadLevel = null;
        pheadAnim = null;
        pheadHp = null;
        pheadMp = null;
        pheadExp = null;
        pheadLevel = null;
        pposView = null;
        fullImage = null;
        extraWidget = null;
        overlayWidget = null;
        popupWidget = null;
        tkzyView = null;
        dialogWidget = null;
        firstIcon = null;
        secondIcon = null;
        thirdIcon = null;
        fourthIcon = null;
        rtraView = null;
        mapNameView = null;
        action = null;
        onmeView = null;
        roleUpgradeView = null;
        sevshowView = null;
        rheadAdd = null;
        rheadAdd1 = null;
        pheadAdd = null;
        pheadAdd1 = null;
        bzxdLabel = null;
        if (RiskScene.instance != null) {
            // The selection is cleared before dispose, and the static instance is dropped so a
            // later scene can be created.
            RiskScene.instance.clearSelection(true);
            RiskScene.instance.dispose();
            RiskScene.instance = null;
        }
        // This stops a pending 4368 event from reaching handleEvent after the scene is gone.
        if (Scheduler.instance.isScheduled(this, 4368)) {
            Scheduler.instance.cancel(this, 4368);
        }
        riskUi = null;
        activeEntity = null;
        currentPlayer = null;
        tkzyView = null;
    }

    @Override
    public final String getTaskName() {
        return "RiskFrameTask";
    }
}
