package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Vector;

/**
 * Routes UI actions for the browse ("bsst") and stall ("stal") screens. Each handler returns false
 * when its screen is absent, so another handler can take the action.
 */
public final class ClientCommandHandler implements GameCommandListener, Callback, GameInputListener, CommandHandler, GameResourceListener {
    /**
     * Shared with MainMIDlet and read once when the class loads. All outgoing messages are built
     * through it.
     */
    public static CanvasHandler canvasHandler = MainMIDlet.canvasHandler;

    // === STATE FIELDS ===
    protected byte phase;
    /**
     * The entry the last menu or detail action targeted, or null when there is none. Entry actions
     * check for null first.
     */
    protected Equipment selectedEntry;
    protected int originX;
    protected int originY;
    protected Vector items;

    public Component cachedPanel;
    public Component activityScreen;
    public Component friendScreen;
    public Component bufferFull;
    public Component detailScreen;

    // === HANDLE_BROWSE_COMMAND ===
    private boolean handleBrowseCommand(Object action, Object[] data)
    {
        // This becomes false only when no browse action matches.
        boolean handled = true;
        Component screen = MainMIDlet.findScreen("bsst");
        if (screen == null) return false;

        if ("menu".equals(action))
        {
            if (GuildService.instance.isOwn((DataMap) (Equipment) data[0]))
            {
                // Own entry: request the next page of the listing
                String sttag = DataMap2.instance.getConfig("optionSTTag");
                // Every page request in the browse screen uses message 16/29 with the same layout:
                // a byte that is 0 when the tag is "wybs" and 1 otherwise, then the page as a
                // short.
                canvasHandler.createMessage((byte) 16, (byte) 29)
                    .writeByte("wybs".equals(sttag) ? 0 : 1)
                    .writeShort(GuildService.instance.nextPage())
                    .send();
                // For an own entry the next page is requested instead of showing a menu. Clearing
                // selectedEntry makes the later entry actions ("sliao", "zcsm", and so on) do
                // nothing.
                selectedEntry = null;
            }
            else
            {
                // Other entry: show the context menu
                selectedEntry = (Equipment) data[0];
                boolean hasPrev = GuildService.instance.hasPrevPage();
                boolean hasNext = GuildService.instance.hasNextPage();
                boolean canJump = GuildService.instance.canJump();
                String sttag = DataMap2.instance.getValue("optionSTTag");
                boolean tdlt = "tdlt".equals(sttag);

                MainMIDlet.hideMenu();
                MainMIDlet.hidePopup();
                Menu stmu = ((MenuScreen) screen).getPopup("stmu");
                MainMIDlet.showPopup(stmu);
                // Each optional item lands in exactly one of the two arrays, and null fills the
                // other position. "item4" and "item5" always appear in the first array.
                GuildService.configureMenu(stmu,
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
            String sttag = DataMap2.instance.getConfig("optionSTTag");
            canvasHandler.createMessage((byte) 16, (byte) 29)
                .writeByte("wybs".equals(sttag) ? 0 : 1)
                .writeShort(GuildService.instance.prevPage())
                .send();
        }
        else if ("pgdw".equals(action))
        {
            String sttag = DataMap2.instance.getConfig("optionSTTag");
            canvasHandler.createMessage((byte) 16, (byte) 29)
                .writeByte("wybs".equals(sttag) ? 0 : 1)
                .writeShort(GuildService.instance.nextPage())
                .send();
        }
        else if ("jump".equals(action))
        {
            MainMIDlet.showNumberInput("", 1, GuildService.instance.pageCount(), null, "Nhập số trang");
        }
        else if (!MainMIDlet.handleCommonCommand(action, data))
        {
            if ("onac".equals(action))
            {
                int input = MainMIDlet.getInputNumber();
                if (GuildService.instance.isValidPage(input))
                {
                    String sttag = DataMap2.instance.getConfig("optionSTTag");
                    // targetPage is assigned before the message is built, and currentPage() is
                    // read after that assignment. The request is sent only when isValidPage(input)
                    // accepts the number.
                    GuildService.instance.targetPage = input;
                    canvasHandler.createMessage((byte) 16, (byte) 29)
                        .writeByte("wybs".equals(sttag) ? 0 : 1)
                        .writeShort(GuildService.instance.currentPage())
                        .send();
                }
            }
            else if ("sliao".equals(action))
            {
                if (selectedEntry != null)
                    ChatController.instance.setPrivateTarget(selectedEntry.getName());
            }
            else if ("lookinfo".equals(action))
            {
                if (selectedEntry != null)
                    InfoPanel.openItemMenu();
            }
            else if ("igameinfo".equals(action))
            {
                if (selectedEntry != null)
                    requestGameInfo(selectedEntry.getId());
            }
            else if ("iroleinfo".equals(action))
            {
                if (selectedEntry != null)
                    InfoPanel.instance.removeExtraByValue(selectedEntry.getId());
            }
            else if ("zcsm".equals(action))
            {
                if (selectedEntry != null)
                    canvasHandler.createMessage((byte) 16, (byte) 32).writeInt(selectedEntry.getId()).send();
            }
            else handled = false;
        }
        return handled;
    }

    // === HANDLE_TRADE_COMMAND ===
    private boolean handleTradeCommand(Object action, Object[] data)
    {
        Component screen = MainMIDlet.findScreen("stal");
        if (screen == null) return false;

        if ("chagbt".equals(action))
        {
            // Pressing the focused button inside "iner" repeats that button's own action.
            Container iner = (Container) screen.getChild("iner");
            ((Button2) iner.getContent().getFocused()).press();
        }
        else if ("wpmenu".equals(action))
        {
            selectedEntry = (Goods) data[0];
            // An empty slot counts as handled, so the action is consumed without showing a menu.
            if (selectedEntry.isEmpty()) { return true; }
            Menu stmu = ((MenuScreen) screen).getPopup("stmu");
            // "xj" goes in the first array only while the stall is closed and in the second while
            // it is open. "fr" is always in the second array.
            GuildService.configureMenu(stmu,
                new String[] { DataMap2.instance.isStallOpen() ? null : "xj" },
                new String[] { "fr", DataMap2.instance.isStallOpen() ? "xj" : null });
            MainMIDlet.hidePopup();
            MainMIDlet.hideMenu();
            MainMIDlet.showPopup(stmu);
        }
        else if ("cwmenu".equals(action))
        {
            Pet slug = (Pet) data[0];
            selectedEntry = slug;
            if (!slug.isEmpty())
            {
                Goods.describePet(slug);
                Menu stmu = ((MenuScreen) screen).getPopup("stmu");
                GuildService.configureMenu(stmu,
                    new String[] { DataMap2.instance.isStallOpen() ? null : "xj" },
                    new String[] { "fr", DataMap2.instance.isStallOpen() ? "xj" : null });
                MainMIDlet.hideMenu();
                MainMIDlet.hidePopup();
                MainMIDlet.showPopup(stmu);
            }
            MainMIDlet.hideMenu();
            MainMIDlet.hidePopup();
        }
        else if ("desc".equals(action))
        {
            if (selectedEntry != null)
            {
                if (selectedEntry instanceof Goods)
                    DescriptionDialog.showDetail(((Goods) selectedEntry).getDetail());
                else if (selectedEntry instanceof Pet)
                {
                    MainMIDlet.hideMenu();
                    MainMIDlet.hidePopup();
                    DetailView.instance.openPetMenu((Pet) selectedEntry, true);
                }
            }
        }
        else if ("shelf".equals(action))
        {
            if (selectedEntry != null)
            {
                if (selectedEntry instanceof Goods)
                {
                    MainMIDlet.hideMenu();
                    MainMIDlet.hidePopup();
                    Component wplb = screen.getChild("wplb");
                    ((Label) wplb).setText("");
                    Goods item = (Goods) selectedEntry;
                    Equip backpack = DataMap2.instance.getCachedEquip(item.getInt("packid"));
                    // The goods go back into the pack named by their "packid", and then the stall
                    // slot is cleared.
                    backpack.addItem(item);
                    selectedEntry.clear();
                }
                else if (selectedEntry instanceof Pet)
                {
                    ComponentList sellmine = (ComponentList) screen.getChild("ptlist");
                    Pet slug = (Pet) selectedEntry;
                    sellmine.removeItem(slug);
                    DataMap2.registerSubItem(slug);
                }
            }
        }
        else if ("inputitem".equals(action))
        {
            // Open the quantity/price input for the selected entry
            if (selectedEntry != null)
            {
                if (selectedEntry instanceof Goods)
                {
                    boolean tradeable = false;
                    Goods item = (Goods) selectedEntry;
                    Item det = (Item) item.getItem();
                    // An item is tradeable only if one of these rules holds. "prop" and "fmla"
                    // need cntra == 1. "fb" needs bind == 0. Equipped items need both god and bind
                    // to be 0. Anything else stays untradeable and is refused.
                    if (det.hasTag("prop") || det.hasTag("fmla"))
                        tradeable = det.getFlag("cntra") == 1;
                    else if (det.hasTag("fb"))
                        tradeable = det.getFlag("bind") == 0;
                    else if (det.isEquipped())
                    {
                        tradeable = det.getFlag("god") == 0 && det.getFlag("bind") == 0;
                    }
                    if (!tradeable)
                    {
                        MainMIDlet.showMessage(item.getItem().getName() + "Không thể giao dịch");
                        return true;
                    }
                    Menu iptnum = ((MenuScreen) screen).getPopup("iptnum");
                    TextBox mcnum = (TextBox) iptnum.getChild("mcnum");
                    // The quantity field is prefilled with the whole stack and the price field
                    // with 1.
                    short inum = item.getShort("num");
                    mcnum.setValue(inum);
                    mcnum.setText(inum + "");
                    TextBox mcdj = (TextBox) iptnum.getChild("mcdj");
                    mcdj.setText("1");
                    MainMIDlet.showPopup(iptnum);
                }
                else if (selectedEntry instanceof Pet)
                {
                    Pet pet = (Pet) selectedEntry;
                    // A pet that is fighting or following cannot be listed. Otherwise the price
                    // may range from 1 to Integer.MAX_VALUE.
                    if (pet.isFighting() || pet.isFollowing())
                    {
                        MainMIDlet.showMessage("Chiến đấu hoặc có thú không thể bày bán");
                        return true;
                    }
                    MainMIDlet.showNumberInput("", 1, Integer.MAX_VALUE, null, "Nhập giá cả ");
                }
            }
        }
        else
        {
            // Menu, popup and dialog are hidden before each remaining action, including actions
            // that fall through and return false.
            MainMIDlet.hideMenu();
            MainMIDlet.hidePopup();
            MainMIDlet.hideDialog();

            if ("salenum".equals(action))
            {
                originY = 1;
                // The quantity is limited to 1 through the selected stack size and is written into
                // the dialog's "mcnum" box.
                MainMIDlet.showNumberInput("", 1, ((Goods) selectedEntry).getShort("num"), Game.getDialog().getChild("mcnum"), null);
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
                        // The pet is copied into a new Pet that carries the price and uses its
                        // name as "left". That copy goes into this screen's "ptlist", while the
                        // original leaves the "ptst" list and is unregistered. "shelf" reverses
                        // this by removing it from "ptlist" and registering it again.
                        selectedEntry.copyTo(pet);
                        pet.setInt("price", price);
                        ComponentList sellmine = (ComponentList) screen.getChild("ptlist");
                        pet.setString("left", pet.getName());
                        sellmine.addItem(pet);
                        Menu ptstMenu = (Menu) MainMIDlet.findScreen("ptst");
                        ComponentList petlist = (ComponentList) ptstMenu.getChild("ptlt");
                        petlist.removeItem(selectedEntry);
                        DataMap2.unregisterSubItem((Pet) selectedEntry);
                    }
                }
                else if ("sell".equals(action))
                {
                    MainMIDlet.hideInput();
                    Component aform = Game.getDialog();
                    String mcnumStr = ((TextBox) aform.getChild("mcnum")).getText();
                    int num = Integer.parseInt(mcnumStr);
                    if (num <= 0)
                    {
                        MainMIDlet.showMessage("Số lượng vật phẩm không thể là 0 hoặc số âm");
                    }
                    else
                    {
                        String mcdjStr = ((TextBox) aform.getChild("mcdj")).getText();
                        // A missing or empty price counts as 0, so it is refused by the
                        // non-positive check below.
                        int djin = (mcdjStr == null || "".equals(mcdjStr)) ? 0 : Integer.parseInt(mcdjStr);
                        if (djin <= 0)
                        {
                            MainMIDlet.showMessage("Giá bán không thể là 0 hoặc số âm");
                        }
                        else
                        {
                            // Find the first empty slot in the sale list
                            ComponentList wplist = (ComponentList) screen.getChild("wplist");
                            Component freeSlot = null;
                            // Children are walked by passing the previous one, and null both
                            // starts and ends the walk. The first visible slot whose Goods is
                            // empty receives the new entry.
                            for (Component slot = findVisibleChild(wplist, null); slot != null; slot = findVisibleChild(wplist, slot))
                                if (((Goods) slot.getData()).isEmpty())
                                {
                                    freeSlot = slot;
                                    break;
                                }
                            if (freeSlot == null)
                            {
                                MainMIDlet.showMessage("Vật phẩm đã đầy, không thể tiếp tục bày");
                                return true;
                            }
                            Goods src = (Goods) selectedEntry;
                            Goods dst = (Goods) freeSlot.getData();
                            // The copy from src would otherwise keep the source's pack, stack size
                            // and price, so those three fields are overwritten with originX and
                            // the entered quantity and price.
                            src.copyTo(dst);
                            dst.setInt("packid", originX);
                            dst.setInt("num", num);
                            dst.setInt("price", djin);
                            dst.refresh();
                            Equip equip = DataMap2.instance.getCachedEquip(originX);
                            // The sold quantity is taken out of the pack that originX names. The
                            // label then shows what is left, or an empty string once the source is
                            // empty.
                            equip.removeItem(src.getShort("index"), src.getString("cate"),
                                src.getItemId(), num, "Bày bán");
                            MainMIDlet.hideInput();
                            String glbStr = (!src.isEmpty()) ? src.getItemName() + "x" + src.getShort("num") : "";
                            Component glb = screen.getChild("gname");
                            ((Label) glb).setText(glbStr);
                            src.refresh();
                        }
                    }
                }
                else if ("giveback".equals(action))
                {
                    originY = 0;
                    selectedEntry = null;
                    // Both caches and the selection are dropped before posting "!back", so nothing
                    // from this stall is carried over.
                    DataMap2.instance.clearEquipCache();
                    DataMap2.instance.clearEventMap();
                    Game.post(new Command("!back"));
                }
                else if ("mdes".equals(action))
                {
                    Goods currentitem = (Goods) data[0];
                    selectedEntry = currentitem;
                    // The label shows "namexcount", or an empty string for a null or empty slot.
                    String gnameStr = (currentitem != null && !currentitem.isEmpty()) ? currentitem.getItemName() + "x" + currentitem.getShort("num") : "";
                    MainMIDlet.hideMenu();
                    MainMIDlet.hidePopup();
                    Component wplb = screen.getChild("wplb");
                    ((Label) wplb).setText(gnameStr);
                }
                else if ("fritem".equals(action))
                {
                    DetailView.instance.showTab(1);
                }
                else if ("chag".equals(action))
                {
                    // Tab switch: direct id, or cycle to the next tab (2 -> 3 or 0, >3 -> 0)
                    if (data.length > 0)
                    {
                        int page = Integer.parseInt((String) data[0]);
                        // A tab id given directly is narrowed to short before it is stored in
                        // originX.
                        originX = (short) page;
                        MainMIDlet.hideInput();
                        DescriptionDialog.fillPage(page, 1);
                    }
                    else
                    {
                        // originX serves both as the current tab and as the pack id that "sell"
                        // stamps on new slots and reads the equip cache from. Stepping from 1
                        // gives 2, which becomes 3 only when hasExtraPage() is true and otherwise
                        // 0. Stepping from 3 gives 4, which becomes 0, and stepping from 0 gives
                        // 1.
                        int cur = originX + 1;
                        if (cur == 2) cur = DataMap2.instance.hasExtraPage() ? 3 : 0;
                        else if (cur > 3) cur = 0;
                        originX = cur;
                        Page pag = (Page) Game.getScreen().getChild("pag" + originX);
                        pag.select();
                    }
                }
                else if ("menu".equals(action))
                {
                    Goods currentitem = (Goods) data[0];
                    selectedEntry = currentitem;
                    if (currentitem.isEmpty()) { return true; }
                    Menu stmu = ((MenuScreen) screen).getPopup("stmu");
                    // The item is attached to the popup so the popup's actions can see which item
                    // was chosen.
                    stmu.setData((Equipment) currentitem);
                    GuildService.configureMenu(stmu,
                        new String[] { "fr" },
                        new String[] { "xj" });
                    MainMIDlet.hideMenu();
                    MainMIDlet.hidePopup();
                    MainMIDlet.showPopup(stmu);
                }
                else if ("gdes".equals(action))
                {
                    Goods currentitem = (Goods) data[0];
                    selectedEntry = currentitem;
                    String gname = (currentitem != null && !currentitem.isEmpty()) ? currentitem.getItemName() + "x" + currentitem.getShort("num") : "";
                    Component dect = Game.getDialog().getChild("gname");
                    ((Label) dect).setText(gname);
                }
                else if ("frpet".equals(action))
                {
                    originY = 0;
                    PetDialog.showPetList("Danh sách thú nuôi", "Tên thú nuôi", "Cấp thú nuôi", new DataMap());
                }
                else if ("stobj".equals(action))
                {
                    selectedEntry = (Pet) data[0];
                    Pet slug = (Pet) selectedEntry;
                    if (slug.isEmpty()) { return true; }
                    Menu stmu = ((MenuScreen) screen).getPopup("stmu");
                    GuildService.configureMenu(stmu,
                        new String[] { "fr" },
                        new String[] { "xj" });
                    MainMIDlet.hideMenu();
                    MainMIDlet.hidePopup();
                    MainMIDlet.showPopup(stmu);
                }
                else if ("todayrd".equals(action))
                {
                    GuildService.instance.reset();
                    // Stall-list paging uses message 16/43, which has only the page short and no
                    // leading byte, unlike the browse message 16/29.
                    canvasHandler.createMessage((byte) 16, (byte) 43)
                        .writeShort(GuildService.instance.currentPage())
                        .send();
                }
                else if ("rdmenu".equals(action))
                {
                    // Page menu: page up / page down / jump, enabled as available
                    Menu menu = ((MenuScreen) screen).getPopup("rdmu");
                    Component item = menu.getChild("pgup");
                    item.setEnabled(GuildService.instance.hasPrevPage());
                    item = menu.getChild("pgdw");
                    item.setEnabled(GuildService.instance.hasNextPage());
                    item = menu.getChild("jump");
                    item.setEnabled(GuildService.instance.canJump());
                    MainMIDlet.showPopup(menu);
                }
                else if ("pgup".equals(action))
                {
                    canvasHandler.createMessage((byte) 16, (byte) 43)
                        .writeShort(GuildService.instance.prevPage())
                        .send();
                }
                else if ("pgdw".equals(action))
                {
                    canvasHandler.createMessage((byte) 16, (byte) 43)
                        .writeShort(GuildService.instance.nextPage())
                        .send();
                }
                else if ("jump".equals(action))
                {
                    // Prefill the jump dialog with the current page and route its OK key to "inputpage"
                    MainMIDlet.showNumberInput("", 1, GuildService.instance.pageCount(), null, "Nhập số trang");
                    Component dialog = Game.getDialog();
                    TextBox txt = (TextBox) dialog.getChild("txt");
                    txt.setValue(GuildService.instance.pageNumber);
                    SoftKey okKey = (SoftKey) dialog.getChild("lfok");
                    okKey.setAction("inputpage");
                }
                else if ("inputpage".equals(action))
                {
                    // Confirm the jump: re-query the requested page.
                    Component dialog = Game.getDialog();
                    TextBox txt = (TextBox) dialog.getChild("txt");
                    // The typed text is parsed directly. The range comes from the 1..pageCount()
                    // limit given to showNumberInput.
                    GuildService.instance.targetPage = Integer.parseInt(txt.getText());
                    canvasHandler.createMessage((byte) 16, (byte) 43)
                        .writeShort(GuildService.instance.currentPage())
                        .send();
                }
                else if ("chutan".equals(action))
                {
                    // Open a stall: the name must be non-empty, and wplist and
                    // ptlist together must hold at least one entry.
                    TextBox twna = (TextBox) screen.getChild("twna");
                    String tName = twna.getText();
                    if (tName == null || "".equals(tName))
                    {
                        MainMIDlet.showMessage("Hãy nhập tên sạp hàng");
                        return true;
                    }
                    int added = 0;
                    // The count must precede the entries, so every visible row of both lists is
                    // counted before any entry is written. For 2 stocked goods slots and 1 pet the
                    // body is the name, the short 3, then three records. If nothing is counted the
                    // method returns early and this message is never sent.
                    NetMessageReader packet = canvasHandler.createMessage((byte) 16, (byte) 36);
                    packet.writeUTF(tName);
                    ComponentList wplist = (ComponentList) screen.getChild("wplist");
                    for (Component row = findVisibleChild(wplist, null); row != null; row = findVisibleChild(wplist, row))
                    {
                        Goods chutanitem = (Goods) row.getData();
                        if (!chutanitem.isEmpty())
                            added++;
                    }
                    ComponentList ptlist = (ComponentList) screen.getChild("ptlist");
                    for (Component row = findVisibleChild(ptlist, null); row != null; row = findVisibleChild(ptlist, row))
                    {
                        Pet chutanpet = (Pet) row.getData();
                        if (!chutanpet.isEmpty())
                            added++;
                    }
                    if (added == 0)
                    {
                        MainMIDlet.showMessage("Hãy cho vào vật phẩm hoặc thú nuô");
                        return true;
                    }
                    packet.writeShort(added);
                    wplist = (ComponentList) screen.getChild("wplist");
                    for (Component row = findVisibleChild(wplist, null); row != null; row = findVisibleChild(wplist, row))
                    {
                        Goods g = (Goods) row.getData();
                        if (g.isEmpty()) continue;
                        packet.writeByte(g.getInt("packid"));
                        packet.writeShort(g.getShort("index"));
                        packet.writeUTF(g.getString("cate"));
                        packet.writeInt(g.getItemId());
                        packet.writeShort(g.getShort("num"));
                        packet.writeInt(g.getInt("price"));
                    }
                    ptlist = (ComponentList) screen.getChild("ptlist");
                    for (Component row = findVisibleChild(ptlist, null); row != null; row = findVisibleChild(ptlist, row))
                    {
                        Equipment pet = (Pet) row.getData();
                        if (pet.isEmpty()) continue;
                        // Pet records keep the goods record layout (byte, short, UTF, int, short,
                        // int) with pack -1, index -1, category "pet" and a quantity of 1, so
                        // every record has the same shape. Goods records always come before pet
                        // records.
                        packet.writeByte(-1);
                        packet.writeShort(-1);
                        packet.writeUTF("pet");
                        packet.writeInt(pet.getId());
                        packet.writeShort(1);
                        packet.writeInt(pet.getInt("price"));
                    }
                    packet.send();
                }
                else if ("shoutan".equals(action))
                {
                    // Close the stall
                    canvasHandler.createMessage((byte) 16, (byte) 37).send();
                    DataMap2.instance.clearEquipCache();
                    DataMap2.instance.clearEventMap();
                    selectedEntry = null;
                    originY = 0;
                }
                else return false;
            }
        }
        return true;
    }

}
