/*
 * Runs the in-game mail feature. It reacts to mail reply packets and to UI commands from the mail
 * list "mlst", the reader "mred", the compose screen "msed" and "magm". handleCommand tries the
 * screens in the order msed, mlst, mred, magm, and the first block that handles a command returns.
 * currentMail is set by selections on the list and read by the list actions. items, pageIndices,
 * pendingItem and selectedIndex hold the mail being composed; reset() recreates them each time the
 * compose screen opens. Attached bag items and pets are taken out of the player's cached bag or
 * event map, put back by "escb", and written into packet (11,1) on send.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

public class MailScreenHandler implements GameCommandListener, PacketListener, SceneNames, CommandHandler {

    /**
     * Created lazily by getInstance. Several paths call methods through this field rather than
     * this, so it must be set before they run.
     */
    public static MailScreenHandler instance;
    /**
     * Read once when the class is initialised; every packet this class sends is built here with
     * module 11.
     */
    public static PacketBuilder packetFactory = MainMIDlet.packetBuilder;
    /**
     * Mail entry picked on the list, with keys "mid", "icon", "name" and "time". It is cleared
     * when a new page arrives and after the list refresh replies, and the list actions that need
     * it return early while it is null.
     */
    protected Attributes currentMail;
    /**
     * Bag tab shown on the compose screen, changed by "chag"; when an item is attached it is
     * copied into pageIndices for that slot.
     */
    protected int pageNumber;
    /**
     * Attachment slot last chosen on the reader by "sel"; "mess" reads it.
     */
    protected ItemSlot selectedAttachment;
    /**
     * The four attachment slots of the mail being composed, null when empty; index i matches the
     * widget data key "itm"+i.
     */
    protected ItemSlot[] items;
    /**
     * Bag tab each attachment came from, kept parallel to items. It is sent as the first byte of
     * each attachment and used by "escb" to merge the item back.
     */
    protected int[] pageIndices;
    /**
     * Copy of the bag item picked by "menu" that is waiting for its count, or the holder used to
     * attach a pet. It is set to null once the attachment is stored.
     */
    protected ItemSlot pendingItem;
    /**
     * Attachment slot 0..3 last chosen by "sel"; "onac", "pepu", "mame" and "escb" act on this
     * slot.
     */
    protected int selectedIndex;
    /**
     * cid of the pet picked by "stobj", used as an Integer key into the player's event map.
     */
    protected int petId; //cid

    /**
     * Form 0 gives the unread icon and any other value gives the read icon.
     */
    private static AnimTemplate loadMailIcon(byte mailForm) {
        return ImageLoader.instance.load((mailForm == 0 ? "ui_m_uread" : "ui_m_read") + ".cpng");
    }

    public static MailScreenHandler getInstance() {
        if (instance == null) {
            instance = new MailScreenHandler();
        }
        return instance;
    }

    /**
     * Claims every listed command code and every other code of module 11; it returns false only
     * for unknown codes from other modules.
     */
    @Override
    public final boolean handlePacket(Packet packet) {
        boolean handled = true;
        switch (packet.getCommand()) {
            case 2815:
                // A byte of 1 turns the flag on and any other value turns it off.
                RiskScene.showCoordinates = packet.readByte() == 1;
                break;
            case 2817: {
                // Drops the compose state and leaves the screen as "mback" does. items and
                // pageIndices stay null until openMessageDialog calls reset again.
                items = null;
                pageIndices = null;
                pendingItem = null;
                Player.instance.clearEquipCache();
                Player.instance.clearEventMap();
                MainMIDlet.closeDialog();
                Game.dispatch(new Command("!back"));
                break;
            }
            case 2818: { //Mail list page
                // The page is applied only while the list screen is open; otherwise the payload is
                // left unread.
                Widget mlst = MainMIDlet.findScreen("mlst");
                if (mlst != null) {
                    currentMail = null;
                    ItemList mals = (ItemList) mlst.getChild("mals");
                    // Java evaluates arguments left to right, so the first short read is
                    // updatePageLabel's second parameter. These two shorts come before the entry count.
                    MainFrameHandler.instance.updatePageLabel(mals, packet.readShort(), packet.readShort(), mlst.getChild("page"));
                    // Each entry holds an int mail id, a byte read state, a name string and a time
                    // string, read in that order.
                    short size = packet.readShort();

                    for (int i = 0; i < size; i++) {
                        Attributes mail = new Attributes();
                        // Stored as a decimal string; the list actions parse it back with
                        // Integer.parseInt before sending it.
                        mail.put("mid", "" + packet.readInt()); //MailID
                        mail.put("icon", loadMailIcon(packet.readByte()));
                        mail.put("name", packet.readString());
                        mail.put("time", packet.readString());
                        mals.add(mail);
                    }
                    // Runs once, after all entries of the page have been added.
                    MainFrameHandler.instance.finishList(mals);
                }
                break;
            }
            case 2819: { //Mail content
                MailMessage mailMsg = new MailMessage();
                // MailMessage reads the rest of the payload straight from the packet stream.
                mailMsg.load(packet.reader.stream, "mail");
                // Marks the picked list entry as read by switching it to the read icon.
                currentMail.put("icon", loadMailIcon((byte) 1));
                MainMIDlet.openScreen("mred", mailMsg);
                break;
            }
            // Closes menus and re-requests the current page so the list shows the change; 2821
            // does the same but clears currentMail before the request.
            case 2820:
            case 2822: {
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.pageOffset());
                currentMail = null;
                break;
            }
            case 2821: {
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                currentMail = null;
                MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.pageOffset());
                break;
            }
            case 2823: {
                // Goes back from the open screen first, then refreshes the list page.
                Game.dispatch(new Command("!back"));
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.pageOffset());
                break;
            }
            default:
                if (packet.module == 11) {
                    //Ignored
                    break;
                }
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public final boolean handleOtherPacket(Packet packet) {
        // This listener never claims packets through handleOtherPacket.
        return false;
    }

    @Override
    public final boolean handleCommand(Object cmdID, Object[] arguments) {
        // Commands such as "onac", "sel", "gnam", "glost", "menu" and "semail" exist on several
        // screens, so when more than one screen is open the screen order below decides which block
        // handles them.
        Widget screen;
        Attributes data;

        boolean handled = false;
        // The mail list and the compose screen open from anywhere.
        if ("go".equals(cmdID) && "mlst".equals(arguments[0])) {
            openMailList();
            return true;
        }
        if ("go".equals(cmdID) && "msed".equals(arguments[0])) {
            openMessageDialog("");
            return true;
        }
        screen = MainMIDlet.findScreen("msed");
        if (screen != null) {
            data = screen.getData();
            if ("puti".equals(cmdID)) {
                // Opens pet panel tab 12, the same tab number that "chag" passes to loadBagList.
                PetPanel.instance.showTab(12);
                handled = true;
            } else if ("itmes".equals(cmdID)) {
                // Shows the details of the item copied into pendingItem by "menu".
                ItemMenuHandler.showDetail(pendingItem.getDetail());
                handled = true;
            } else if ("gdes".equals(cmdID)) {
                ItemSlot slot = (ItemSlot) arguments[0];
                // A slot named "Gem" with num 5 gives "Gemx5"; a null or loading slot gives an
                // empty name.
                String name = slot == null || slot.isLoading() ? "" : slot.getItemName() + "x" + slot.getShort("num");
                ((Label) Game.getCurrentScreen().getChild("gname")).setText(name);
                handled = true;
            } else if ("menu".equals(cmdID)) {
                ItemSlot itemSlot = (ItemSlot) arguments[0]; // Selected item in itmE
                if (itemSlot.isLoading()) {
                    handled = true;
                } else {
                    Menu menu = ((Menu2) screen).getMenu("puit");
                    // The bag slot is copied so the later count change and the attachment do not
                    // alter the bag slot itself.
                    pendingItem = (ItemSlot) itemSlot.copy(null);
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();

                    MainMIDlet.show(menu);
                    handled = true;
                }
            } else if ("chag".equals(cmdID)) {
                if (arguments.length > 0) {
                    // With a tab argument the bag list of that tab is loaded and pageNumber
                    // follows it.
                    int tab = Integer.parseInt((String) arguments[0]);
                    pageNumber = (short) tab;
                    ItemMenuHandler.instance.loadBagList(tab, 12);
                } else {
                    pageNumber++;
                    // With no argument the tabs cycle 0 -> 1 -> 3 -> 0 when Player.isVip() is true,
                    // and 0 -> 1 -> 0 otherwise. Tab 2 is only reached through the argument form.
                    if (pageNumber == 2) {
                        pageNumber = Player.instance.isVip() ? 3 : 0;
                    }
                    if (pageNumber > 3) {
                        pageNumber = 0;
                    }

                    ((Page) (screen.getChild("pag" + pageNumber))).show();
                }
                handled = true;
            } else if ("zsyl".equals(cmdID)) {
                // Money inputs from 1 to 100000000 aimed at the "fslver" and "sslver" fields.
                // Their non-null target lets "onac" tell them apart from the count input.
                MainMIDlet.showNumberInput("", 1, 100000000, screen.getChild("fslver"), null);
                handled = true;
            } else if ("sfyl".equals(cmdID)) {
                MainMIDlet.showNumberInput("", 1, 100000000, screen.getChild("sslver"), null);
                handled = true;
            } else if ("itpu".equals(cmdID)) {
                // The stack size is both the default and the most that can be attached. The
                // null target is how "onac" recognises this input.
                MainMIDlet.showNumberInput("", pendingItem.getShort("num"), pendingItem.getShort("num"), null, null);
                handled = true;

            } else if (MainMIDlet.handleCommonCommand(cmdID, arguments)) {
                handled = true;
            } else if ("onac".equals(cmdID)) {
                int count = MainMIDlet.getInputNumber();
                Widget target = MainMIDlet.getInputTarget();
                MainMIDlet.closeInput();

                // A money input has a non-null target, and nothing more is done for it here.
                if (target != null) {
                    handled = true;
                } else {
                    MainMIDlet.closeDialog();
                    // Attaches the picked item with the entered count. If the stack holds 20 and 5
                    // is entered, 5 is taken from the cached bag of tab pageNumber and the slot
                    // shows "Name,5".
                    pendingItem.setInt("num", count);
                    pageIndices[selectedIndex] = pageNumber;
                    items[selectedIndex] = pendingItem;
                    Player.instance.getCachedEquip(pageNumber).consume(pendingItem.getShort("index"), pendingItem.getString("cate"), pendingItem.getItemId(), count, "Cho vào hòm thư");
                    ItemSlot slot = (ItemSlot) data.get("itm" + selectedIndex);
                    pendingItem.copy(slot);
                    slot.refresh();
                    data.put("gname", slot.getItemName() + "," + slot.getShort("num"));
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                    pendingItem = null;
                    handled = true;
                }
            } else if ("putp".equals(cmdID)) { //Pet list
                // Shows the pet list; picking a pet sends "stobj".
                ChatController.instance.showPetList();
                handled = true;
            } else if ("stobj".equals(cmdID)) { //Pet selected
                Attributes p = (Attributes) arguments[0];
                // Keeps the pet's cid and opens the "pupe" menu for it.
                petId = p.getInt("cid");
                Menu menu = ((Menu2) screen).getMenu("pupe");
                MainMIDlet.show(menu);
                handled = true;
            } else if ("pems".equals(cmdID)) { //Pet details
                Pet pet = (Pet) Player.instance.getEventMap().get(new Integer(petId));
                PetPanel.instance.openPetMenu(pet, true);
                handled = true;
            } else if ("pepu".equals(cmdID)) { //Pet put into email
                MainMIDlet.closeInput();
                boolean attached = false;
                // Looks for the same pet in any filled slot, so a pet cannot be attached twice.
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && !items[i].isLoading() && items[i].getString("cate").equals("pet") && items[i].getItemId() == petId) {
                        attached = true;
                        break;
                    }
                }
                if (attached) { //same pet
                    MainMIDlet.showMessage(Game.getText("mail_send_mes1"));
                } else {
                    // An attached pet has left the event map, so it is looked up only when it is not
                    // attached yet.
                    Record petCopy = (Pet) ((Pet) Player.instance.getEventMap().get(new Integer(petId))).copyTo(null);
                    MainMIDlet.closeDialog();

                    // pendingItem is null after an earlier attachment, so a new holder is made.
                    if (pendingItem == null) {
                        pendingItem = new ItemSlot();
                    }
                    // Taking the pet out of the event map keeps it from being picked again; "escb"
                    // puts a copy back.
                    Player.instance.getEventMap().remove(new Integer(petId));

                    pendingItem.setString("cate", "pet");
                    pendingItem.setChild("item", petCopy);
                    pendingItem.setInt("num", 1);
                    // Cleared so that isLoading checks, such as the duplicate scan and "sel",
                    // treat the slot as filled.
                    pendingItem.setLoading(false);
                    pageIndices[selectedIndex] = pageNumber;
                    items[selectedIndex] = pendingItem;
                    ItemSlot slot = (ItemSlot) data.get("itm" + selectedIndex);
                    pendingItem.copy(slot);
                    slot.refresh();
                    data.put("gname", slot.getItemName() + "," + slot.getShort("num"));
                    MainMIDlet.closeMenu();
                    MainMIDlet.closeDialog();
                    MainMIDlet.closePopup();
                    data.put("desc", slot.getPetDetail());
                    pendingItem = null;
                    handled = true;
                }
            } else if ("mame".equals(cmdID)) {
                // Pets open the pet menu and items show their detail text.
                if ("pet".equals(items[selectedIndex].getString("cate"))) {
                    Pet pet = (Pet) items[selectedIndex].getItem();
                    PetPanel.instance.openPetMenu(pet, true);
                } else {
                    ItemMenuHandler.showDetail(items[selectedIndex].getDetail());
                }
                handled = true;
            } else if ("escb".equals(cmdID)) {
                // Returns the attachment in selectedIndex to where it came from. A pet copy goes
                // back into the event map under its id, and an item is merged into the cached bag
                // of the tab in pageIndices.
                if ("pet".equals(items[selectedIndex].getString("cate"))) {
                    Pet pet = (Pet) items[selectedIndex].getItem();
                    Player.instance.getEventMap().put(new Integer(pet.getId()), pet.copyTo(null));
                } else {
                    int page = pageIndices[selectedIndex];
                    Player.instance.getCachedEquip(page).merge(items[selectedIndex]);
                }
                items[selectedIndex] = null;
                ((ItemSlot) data.get("itm" + selectedIndex)).beginLoading();
                data.put("gname", "");
                data.put("desc", "");
                this.pendingItem = new ItemSlot();
                handled = true;
            } else if ("cfrid".equals(cmdID)) {
                // Enters the state tagged mailTag in the client command handler.
                ClientCommandHandler.instance.enterState(ClientCommandHandler.mailTag);
                handled = true;
            } else if ("glost".equals(cmdID)) {
                data.put("gname", "");
                data.put("desc", "");
                handled = true;
            } else if ("gnam".equals(cmdID)) {
                ItemSlot slot = (ItemSlot) arguments[0];
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                if (slot.isLoading()) {
                    data.put("gname", "");
                    data.put("desc", "");
                } else {
                    data.put("gname", slot.getItemName() + "," + slot.getShort("num"));
                    data.put("desc", slot.getDetail());
                }
                handled = true;
            } else if ("sel".equals(cmdID)) {
                selectedIndex = Integer.parseInt((String) arguments[0]);
                ItemSlot itemSlot = items[selectedIndex]; // Selected item in itmE
                Menu menu = itemSlot == null || itemSlot.isLoading() ? ((Menu2) screen).getMenu("nime") : ((Menu2) screen).getMenu("hame");
                MainMIDlet.show(menu);
                handled = true;
            } else if ("mback".equals(cmdID)) {
                // Leaving the compose screen drops the cached bag and event map changes made while
                // attaching.
                Player.instance.clearEquipCache();
                Player.instance.clearEventMap();
                MainMIDlet.closeDialog();
                Game.dispatch(new Command("!back"));
                handled = true;
            } else if ("semail".equals(cmdID)) { //Da gui -> thanh cong
                String recipient = ((EditField) screen.getChild("snam")).getText();
                String message = ((EditField) screen.getChild("smes")).getText();
                // A null or empty recipient or message shows "mail_send_mes0" and sends nothing.
                if (recipient == null || message == null || "".equals(recipient) || "".equals(message)) {
                    MainMIDlet.showMessage(Game.getText("mail_send_mes0"));
                    handled = true;
                } else {
                    String slver = ((EditField) screen.getChild("fslver")).getText();
                    String sfyl = ((EditField) screen.getChild("sslver")).getText();
                    // An empty amount field counts as 0; other text is parsed as an int.
                    int slverValue = "".equals(slver) ? 0 : Integer.parseInt(slver);
                    int sfylValue = "".equals(sfyl) ? 0 : Integer.parseInt(sfyl);

                    // Counts the filled slots, since empty ones are left out of the packet.
                    int attachmentCount = 0;
                    for (byte i = 0; i < items.length; i++) {
                        if (items[i] != null) {
                            attachmentCount ++;
                        }
                    }
                    // Layout: recipient, message, first amount, 0, second amount, 0, attachment
                    // count. Each attachment follows as byte tab, short bag index, category
                    // string, int item id and short count. A pet is sent as tab -1, index -1,
                    // "pet", its id and count 1.
                    Packet pk = packetFactory.createPacket((byte) 11, (byte) 1)
                            .writeString(recipient) //Name
                            .writeString(message) //Content
                            .writeInt(slverValue) //fs
                            .writeInt(0) //fg
                            .writeInt(sfylValue) //ss
                            .writeInt(0) //sg
                    .writeShort(attachmentCount); // Number of asset type

                    if (attachmentCount > 0) {
                        // The loop walks the slots in the same order as the count loop, so the
                        // count matches the entries that follow.
                        for (byte i = 0; i < items.length; i++) {
                            if (items[i] != null) {
                                String cate = items[i].getString("cate");
                                if ("pet".equals(cate)) {
                                    pk.writeByte(-1); //equip = -1
                                    pk.writeShort(-1);
                                    pk.writeString("pet");
                                    pk.writeInt(items[i].getItemId());
                                    pk.writeShort(1);
                                } else {
                                    pk.writeByte((byte) pageIndices[i]);
                                    pk.writeShort(items[i].getShort("index"));
                                    pk.writeString(cate);
                                    pk.writeInt(items[i].getItemId());
                                    pk.writeShort(items[i].getShort("num"));
                                }
                            }
                        }
                    }
                    pk.send();
                    handled = true;
                }
            }
        }
        if (handled) {
            return true;
        }
        screen = MainMIDlet.findScreen("mlst");
        if (screen != null) {

            if ("read".equals(cmdID)) {
                if (currentMail == null) {
                    return true;
                }
                // Sends the picked mail's id, parsed back from "mid".
                packetFactory.createPacket((byte) 11, (byte) 3) //Sent message 3
                        .writeInt(Integer.parseInt(currentMail.getString("mid")))
                        .send();
                handled = true;
            } else if ("delo".equals(cmdID)) {
                if (currentMail == null) {
                    return true;
                }
                packetFactory.createPacket((byte) 11, (byte) 4) //Sent message 4
                        .writeInt(Integer.parseInt(currentMail.getString("mid")))
                        .send();
                handled = true;
            } else if ("del".equals(cmdID)) {
                // Sends only the header, with no mail id.
                packetFactory.createPacket((byte) 11, (byte) 5)//Sent message 5
                        .send();
                handled = true;
            } else if ("bnce".equals(cmdID)) {
                if (currentMail == null) {
                    return true;
                }
                packetFactory.createPacket((byte) 11, (byte) 6) //Sent message 6
                        .writeInt(Integer.parseInt(currentMail.getString("mid")))
                        .send();
                handled = true;
            } else if ("nextp".equals(cmdID)) {
                // The pager works out the next or previous page offset, and that page is
                // requested.
                MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.nextPage());
                handled = true;
            } else if ("privp".equals(cmdID)) {
                MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.prevPage());
                handled = true;
            } else if ("jumpp".equals(cmdID)) {
                // Asks for a page number from 1 to the page count. Its null target is how "onac"
                // on this screen reads the input as a page.
                MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang");
                handled = true;
            } else if (MainMIDlet.handleCommonCommand(cmdID, arguments)) {
                handled = true;
            } else if ("onac".equals(cmdID)) {
                int page = MainMIDlet.getInputNumber();
                // An invalid page number is ignored, but the command still counts as handled.
                if (MainFrameHandler.instance.isValidPage(page)) {

                    MainFrameHandler.instance.pageIndex = page;
                    MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.pageOffset());
                }
                handled = true;
            } else if ("repl".equals(cmdID)) {
                if (currentMail == null) {
                    return true;
                }
                // Opens the compose screen addressed to the sender name of the picked mail.
                MailScreenHandler.instance.openMessageDialog(currentMail.getString("name"));
                handled = true;
            } else if ("seml".equals(cmdID)) {
                if (arguments[0] == null) {
                    return true;
                }
                currentMail = (Attributes) arguments[0]; // Selected item in menu
                //Request another page when the selection requires it
                if (MainFrameHandler.instance.isPageEntry(currentMail)) {
                    MailScreenHandler.instance.requestMailPage(MainFrameHandler.instance.nextPage());
                }
                handled = true;
            } else if ("menu".equals(cmdID)) {
                if (arguments[0] == null) {
                    return true;
                }
                currentMail = (Attributes) arguments[0]; // Selected item in menu
                Menu menu = ((Menu2) screen).getMenu("mmnu");
                // Each pager item is enabled only when its move is possible, and jump only when
                // there is more than one page.
                menu.getItem("priv").setEnabled(MainFrameHandler.instance.hasPrevPage());
                menu.getItem("next").setEnabled(MainFrameHandler.instance.hasNextPage());
                menu.getItem("jump").setEnabled(MainFrameHandler.instance.hasManyPages());
                MainMIDlet.show(menu);
                handled = true;
            }
        }
        if (handled) {
            return true;
        }
        screen = MainMIDlet.findScreen("mred");
        if (screen != null) {
            data = screen.getData();
            if ("mess".equals(cmdID)) {
                // selectedAttachment is set by "sel" on this screen when an item slot is chosen.
                if ("pet".equals(selectedAttachment.getString("cate"))) {
                    Pet petInfo = (Pet) selectedAttachment.getItem();
                    Pet petCopy = new Pet();
                    petCopy.setLoading(false);
                    // The record's pet data is copied into a fresh Pet before initCharacter builds
                    // it.
                    petInfo.copyTo(petCopy);
                    petCopy.initCharacter();
                    PetPanel.instance.openPetMenu(petCopy, true);
                } else {
                    ItemMenuHandler.showDetail(selectedAttachment.getDetail());
                }
                handled = true;
            } else if ("mgpa".equals(cmdID)) {
                // The screen data is the MailMessage opened by reply 2819, and its id is sent.
                packetFactory.createPacket((byte) 11, (byte) 7) //Sent message 7
                        .writeInt(((MailMessage) data).getId())
                        .send();
                handled = true;
            } else if ("glost".equals(cmdID)) {
                data.put("gname", "");
                handled = true;
            } else if ("gnam".equals(cmdID)) {
                // Only an ItemSlot argument updates the name; any other argument is ignored.
                if (arguments[0] != null && arguments[0] instanceof ItemSlot) {
                    ItemSlot slot = (ItemSlot) arguments[0];
                    if (slot.isLoading()) {
                        data.put("gname", "");
                    } else {
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        data.put("gname", slot.getItemName() + "," + slot.getShort("num"));
                    }
                }
                handled = true;
            } else if ("sel".equals(cmdID)) {
                MainMIDlet.closeMenu();
                MainMIDlet.closePopup();
                Menu menu = ((Menu2) screen).getMenu("rmnu");
                MailMessage mailMes = ((MailMessage) data);
                // For mail with attachments, "mget" is always enabled and "fmes" only when an item
                // slot was picked. Mail whose pack is empty and whose amounts are both 0 shows no
                // menu.
                if (mailMes.getPack().size() > 0) {
                    if (arguments[0] != null && arguments[0] instanceof ItemSlot) {
                        selectedAttachment = (ItemSlot) arguments[0];
                        menu.getItem("fmes").setEnabled(true);
                        menu.getItem("mget").setEnabled(true);
                    } else {
                        menu.getItem("fmes").setEnabled(false);
                        menu.getItem("mget").setEnabled(true);
                    }
                    MainMIDlet.show(menu);
                } else { //Mail with money only
                    if (mailMes.getInt("fslver") > 0 || mailMes.getInt("sslver") > 0) {
                        menu.getItem("fmes").setEnabled(false);
                        menu.getItem("mget").setEnabled(true);
                        MainMIDlet.show(menu);
                    }
                }
                handled = true;
            }
        }
        if (handled) {
            return true;
        }
        screen = MainMIDlet.findScreen("magm");
        if (screen != null) {
            if ("semail".equals(cmdID)) { //Da gui
                String message = ((EditField) screen.getChild("smes")).getText();
                if ("".equals(message)) {
                    MainMIDlet.showMessage(Game.getText("mail_send_mes0"));
                    handled = true;
                } else {
                    // Same layout as the compose send, addressed to "GM", with zero amounts and no
                    // attachments.
                    packetFactory.createPacket((byte) 11, (byte) 1)
                            .writeString("GM") //Name
                            .writeString(message) //Content
                            .writeInt(0) //fs
                            .writeInt(0) //fg
                            .writeInt(0) //ss
                            .writeInt(0) //sg
                            .writeShort(0) // Number of asset type
                            .send();
                    handled = true;
                }
            } else if ("cgam".equals(cmdID)) { //Huy bo, tra lai game
                // Releases the game in the client command handler.
                ClientCommandHandler.instance.releaseGame();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Must run before the compose commands that index items and pageIndices; openMessageDialog
     * calls it.
     */
    public final void reset() {
        pageNumber = 0; //First tab
        items = new ItemSlot[4];
        pageIndices = new int[4];
        pendingItem = new ItemSlot();
        selectedIndex = 0;
    }

    /**
     * Opens the mail list "mlst" on its first page: the pager starts again and the page is
     * requested.
     */
    public final void openMailList() {
        // The pager is reset before the page offset is read, so the first page is requested.
        MainFrameHandler.instance.reset();
        MainMIDlet.openScreen("mlst", null);
        requestMailPage(MainFrameHandler.instance.pageOffset());
    }

    /**
     * Requests the mail list page that starts at pageOffset (11,2); the reply 2818 fills "mlst".
     */
    public final void requestMailPage(int pageOffset) {
        packetFactory.createPacket((byte) 11, (byte) 2).writeShort(pageOffset).send();
    }

    /**
     * Opens the compose screen "msed" addressed to recipient ("snam"), with four empty attachment
     * slots itm0..itm3 and no attachment text. reset() runs first, as the msed commands need it.
     */
    public final void openMessageDialog(String recipient) {
        reset();
        Attributes data = new Attributes();
        for (int i = 0; i < 4; i++) {
            data.put("itm" + i, new ItemSlot());
        }
        data.put("gname", "");
        data.put("desc", "");
        data.put("snam", recipient);
        MainMIDlet.openScreen("msed", data);
    }
}
