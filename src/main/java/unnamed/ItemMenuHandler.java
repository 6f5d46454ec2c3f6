/*
 * Singleton handler for the player's item bags, equipment and pet picks. It turns menu commands
 * and records into request packets through one shared packet builder, and it reads server packets
 * that add, remove, reload or update bag items, show item details and refresh open screens. The
 * state it keeps between calls is the shown bag page and the current selection, either a bag slot
 * or an equipped item. A "menu" or "mene" command sets the selection, and later action commands
 * act on it. reset clears all three fields.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class ItemMenuHandler implements com.ea.product.GameCommandListener, PacketListener, SceneNames, CommandHandler {
  /**
   * The one instance, created on the first call to getInstance and returned unchanged after that.
   */
  public static ItemMenuHandler instance;

  /**
   * Every request goes through this builder as createPacket(two bytes), then field writes in a
   * fixed order, then send().
   */
  public static PacketBuilder packetBuilder;
  /**
   * The bag page on show. "chag", packet 1803 and reset write it, and "chag" keeps it in 0..3.
   * Item action packets send it as their first short, and packet 1794 reloads the list only when
   * its bag matches it.
   */
  protected short pageIndex;
  /**
   * The bag slot chosen by "menu". "mene" sets it to null. gmes, puse, eequ, comp, remov, dhzb and
   * the item commands act on it, and packet 1023 uses it to refresh the gem list.
   */
  protected ItemSlot selectedItem;
  /**
   * The equipped item chosen by "mene". "menu" sets it to null. gmes and ulod read it.
   */
  protected GameItem selectedEquip;

  static {
    // This runs once, at class load, so a later change to MainMIDlet.packetBuilder is not seen
    // here.
    ItemMenuHandler.packetBuilder = MainMIDlet.packetBuilder;
  }

  /**
   * The check and the creation are not atomic, so the first call is expected on a single thread.
   */
  public static ItemMenuHandler getInstance() {
    if(ItemMenuHandler.instance == null) {
      ItemMenuHandler.instance = new ItemMenuHandler();
    }

    return ItemMenuHandler.instance;
  }

  public static void sendRequest(int id) {
    // Packet 6/6 carrying only the id. It is used for "fmla" records.
    ItemMenuHandler.packetBuilder.createPacket(((byte)6), ((byte)6)).writeInt(id).send();
  }

  /**
   * Replaces the entries of the current screen's "pali" list with the slots of one group of a bag,
   * walking the linked nodes until next() returns null. The current screen must be a Menu2 with an
   * ItemList named "pali", or the casts fail. An empty group leaves the list empty.
   */
  public static void loadPackList(int bag, int group) {
    Menu2 screen = (Menu2) Game.getCurrentScreen();
    ListNode node = Player.instance.getEquipSlot(bag).getSlots(group).first();
    ItemList list = (ItemList)screen.getChild("pali");
    // Clearing first means a reload replaces the entries and does not append duplicates.
    list.clear();
    while(node != null) {
      list.add(((ItemSlot)node));
      node = node.next();
    }
  }

  public static void sendRequestWithText(int id, String text) {
    // Packet 4/3 carrying the id and a string. dispatchMessage uses it for any type it does not
    // map, and dispatchByType for "pequp" and "equp".
    ItemMenuHandler.packetBuilder.createPacket(((byte)4), ((byte)3)).writeInt(id).writeString(text).send();
  }

  /**
   * Copies the widget's first child into the widget's own "gname", "desc" and "pric" fields. A
   * null widget is ignored, and no child empties all three. A slot child gives name, "x", count: a
   * slot named Bow with num 4 gives "Bowx4". A GameItem child sets only name and short detail and
   * leaves "pric" as it was. A child still loading writes empty strings.
   */
  private static void updateMenuInfo(Widget widget) {
    if(widget != null) {
      Widget firstChild = widget.getFirst();
      Attributes attributes = widget.getData();
      if(firstChild == null) {
        if(attributes != null) {
          attributes.put("gname", "");
          attributes.put("desc", "");
          attributes.put("pric", "");
        }
      }
      else {
        Attributes childAttributes = firstChild.getData();
        if(childAttributes != null && childAttributes instanceof ItemSlot) {
          ItemSlot slot = (ItemSlot)childAttributes;
          String name;
          String detail;
          String price;
          if(!slot.isLoading()) {
            name = new StringBuffer().append(slot.getItemName()).append("x").append(slot.getShort("num")).toString();
            detail = slot.getItemDetail();
            price = slot.getPrice();
          }
          else {
            price = "";
            detail = "";
            name = "";
          }

          if(attributes != null) {
            attributes.put("gname", name);
            attributes.put("desc", detail);
            attributes.put("pric", price);
          }
        }
        else if(childAttributes != null && childAttributes instanceof GameItem) {
          GameItem item = (GameItem)childAttributes;
          String name;
          String detail;
          if(!item.isLoading()) {
            name = item.getName();
            detail = item.getShortDetail();
          }
          else {
            detail = "";
            name = "";
          }

          if(attributes != null) {
            attributes.put("gname", name);
            attributes.put("desc", detail);
          }
        }
      }
    }
  }

  /**
   * Opens the "qpif" screen with a fixed title and the given text in "box". Packets 1027, 1282 and
   * 5633 and the "gmes" command use it.
   */
  public static void showDetail(String text) {
    Attributes attributes = new Attributes();
    attributes.put("title", "Chi ti\u1EBFt");
    attributes.put("box", text);
    MainMIDlet.openScreen("qpif", attributes);
  }

  /**
   * Packet 5/1 in this order: page short, slot index short, item id int, mode byte, target id int.
   * The send happens before, and regardless of, the script step below.
   */
  public static void sendItemAction(short page, ItemSlot slot, byte mode, int targetId) {
    short index = slot.getShort("index");
    int itemId = slot.getItemId();
    ItemMenuHandler.packetBuilder.createPacket(((byte)5), ((byte)1)).writeShort(page).writeShort(index).writeInt(itemId).writeByte(mode).writeInt(targetId).send();
    // An item whose "clesp" string is not empty also gets a Script built from it, aimed at the
    // player and set to non-blocking.
    String scriptText = slot.getItem().getString("clesp");
    if(!"".equals(scriptText)) {
      Script script = new Script(slot.getItemName(), scriptText, slot.getItem());
      script.setTarget(Player.instance);
      script.setBlocking(false);
    }
  }

  public static void sendPropRequest(int id) {
    // Packet 5/2 carrying the id of a "prop" record.
    ItemMenuHandler.packetBuilder.createPacket(((byte)5), ((byte)2)).writeInt(id).send();
  }

  /**
   * Same as loadPackList, but it reads the bag from getCachedEquip instead of getEquipSlot.
   */
  public static void loadBagList(int bag, int group) {
    Menu2 screen = (Menu2) Game.getCurrentScreen();
    ListNode node = Player.instance.getCachedEquip(bag).getSlots(group).first();
    ItemList list = (ItemList)screen.getChild("pali");
    list.clear();
    while(node != null) {
      list.add(((ItemSlot)node));
      node = node.next();
    }
  }

  public static void sendUseRequest(int id, String category) {
    // Packet 4/4 carrying the item id and its category. "comp" uses it.
    ItemMenuHandler.packetBuilder.createPacket(((byte)4), ((byte)4)).writeInt(id).writeString(category).send();
  }

  /**
   * Handles the pet-list commands. It returns false at once unless neither "pths" nor "ptlg" is
   * open and at least one of "rlpg", "risk" or "plst" is open. The focused input window must also
   * be "ptst". Any false result lets handleCommand try its own branches.
   */
  public static boolean handleSpecialCommand(Object command, Object[] args) {
    boolean handled;
    if(MainMIDlet.findScreen("pths") == null && MainMIDlet.findScreen("ptlg") == null) {
      if(MainMIDlet.findScreen("rlpg") == null && MainMIDlet.findScreen("risk") == null && MainMIDlet.findScreen("plst") == null) {
        handled = false;
      }
      else {
        Widget focus = Game.getInputWindow();
        if(focus != null && "ptst".equals(focus.name)) {
          // handleCommand's "go" branch passes an "opttag" to showPetList. This branch reads
          // "opttag" from the focused window's data. Pet data takes the first path, and an
          // "opttag" value takes the later ones.
          if("stobj".equals(command)) {
            Attributes attributes = focus.getData();
            if(attributes != null && attributes instanceof Pet) {
              MainMIDlet.closeInput();
              Record target = (GameItem)args[0];
              // Packet 13/16 in this order: pet id, chosen item id, then the pet's "opttag2",
              // which the "djd" branch below sets.
              ItemMenuHandler.packetBuilder.createPacket(((byte)13), ((byte)16)).writeInt(((Pet)attributes).getId()).writeInt(target.getId()).writeString(((Pet)attributes).getString("opttag2")).send();
              // The event map is cleared after the send, once the pick is final.
              Player.instance.clearEventMap();
              handled = true;
            }
            else if(attributes.getString("opttag") == null) {
              // A list opened with no option tag (the stall's pets) is its opener's to answer.
              handled = false;
            }
            else {
              String optTag = attributes.getString("opttag");
              // "djd" is a two-step pick. It tags the chosen pet with "opttag2" and opens a second
              // selection without sending anything yet.
              if("djd".equals(optTag)) {
                Pet pet = (Pet)args[0];
                pet.setString("opttag2", "djd");
                NpcFrameTask.instance.showPetSelect(pet, "Ch\u1ECDn b\u1EA3o l\u01B0u k\u0129 n\u0103ng", "T\u00EAn k\u0129 n\u0103ng", "Lo\u1EA1i", false);
                handled = true;
              }
              else if(!"".equals(optTag)) {
                MainMIDlet.closeInput();
                Record pet = (Pet)args[0];
                ItemMenuHandler.packetBuilder.createPacket(((byte)13), ((byte)17)).writeInt(pet.getId()).writeString(optTag).send();
                handled = true;
              }
              else {
                // An empty tag is consumed and sends nothing.
                handled = true;
              }
            }
          }
          else if("ptclose".equals(command)) {
            // Closing the pet list drops both the cached equipment and the event map.
            Player.instance.clearEquipCache();
            Player.instance.clearEventMap();
            handled = true;
          }
          else {
            handled = false;
          }
        }
        else {
          handled = false;
        }
      }
    }
    else {
      handled = false;
    }

    return handled;
  }

  /**
   * Fills the top window's (ppbp's) "pali", not the main screen's. It always reads group 1 of
   * the cached bag.
   */
  public static void fillPage(int bag, int group) {
    Widget focus = Game.getCurrentScreen();
    ListNode node = Player.instance.getCachedEquip(bag).getSlots(1).first();
    ItemList list = (ItemList)focus.getChild("pali");
    list.clear();
    while(node != null) {
      list.add(((ItemSlot)node));
      node = node.next();
    }
  }

  /** The soul-gem list (zbdh's chli) shows the equipment's gems: when it opens and after 1023. */
  private static void fillGems(ItemList list, GameItem item) {
    // Each gem gets "txt", the attribute name for its "tag" followed by its "value": a value of 12
    // appends "12". Each gem also gets "cid", its own id, which "remov" reads back from the
    // selected entry.
    list.clear();
    for(ListNode node = item.getGemList().first(); node != null; node = node.next()) {
      Record gem = (Record)node;
      String tag = gem.getString("tag");
      int value = gem.getInt("value");
      gem.put("txt", new StringBuffer().append(Formatter.attributeName(tag)).append(value).toString());
      gem.setLong("cid", gem.getId());
      list.add(gem);
    }
  }

  private static void sendFbRequest(int id, String type) {
    // Packet 22/1 carrying the id and the type string.
    ItemMenuHandler.packetBuilder.createPacket(((byte)22), ((byte)1)).writeInt(id).writeString(type).send();
  }

  // True when bag 3 holds a loaded item; otherwise falls back to the player's flag.
  public static boolean hasEquippedItems() {
    boolean found = false;
    ListNode node = Player.instance.getEquipSlot(3).getItems().first();
    while(node != null) {
      // Slots still loading do not count, so a bag holding only loading slots falls through to the
      // VIP flag.
      if(!((ItemSlot)node).isLoading()) {
        found = true;
        break;
      }

      node = node.next();
    }

    if(!found) {
      found = Player.instance.isVip();
    }

    return found;
  }

  /**
   * Chooses the request by record type. Only "prop", "fmla" and "fb" have their own packets, and
   * every other type goes to sendRequestWithText with the type as its text.
   */
  public final void dispatchMessage(Record record) {
    String type = record.getType();
    if("prop".equals(type)) {
      ItemMenuHandler.sendPropRequest(record.getId());
    }
    else if("fmla".equals(type)) {
      ItemMenuHandler.sendRequest(record.getId());
    }
    else if("fb".equals(type)) {
      ItemMenuHandler.sendFbRequest(record.getId(), type);
    }
    else {
      ItemMenuHandler.sendRequestWithText(record.getId(), type);
    }
  }

  /**
   * Like dispatchMessage, but the id arrives as a decimal string, and Integer.parseInt throws on a
   * malformed one. Types not listed here send nothing. "pet" and "bpet" send packet 13/10 with the
   * id and the type.
   */
  public final void dispatchByType(String id, String type) {
    if("prop".equals(type)) {
      ItemMenuHandler.sendPropRequest(Integer.parseInt(id));
    }
    else if("fmla".equals(type)) {
      ItemMenuHandler.sendRequest(Integer.parseInt(id));
    }
    else if(("pequp".equals(type)) || ("equp".equals(type))) {
      ItemMenuHandler.sendRequestWithText(Integer.parseInt(id), type);
    }
    else if(("pet".equals(type)) || ("bpet".equals(type))) {
      int petId = Integer.parseInt(id);
      ItemMenuHandler.packetBuilder.createPacket(((byte)13), ((byte)10)).writeInt(petId).writeString(type).send();
    }
    else if("fb".equals(type)) {
      ItemMenuHandler.sendFbRequest(Integer.parseInt(id), type);
    }
  }

  @Override
  public final boolean handlePacket(Packet packet) {
    boolean handled;
    // Each known command returns true once its body has been read. Any other command returns false
    // and reads nothing.
    switch(packet.getCommand()) {
      case 1023: {
        // Packet 1023 holds a count of entries. Each entry is an item id, a value count, then that
        // many key-value pairs. The item is looked up as equipped, then as an item skill, then as
        // a "pequp" slot in the bags.
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          int itemId = packet.readInt();
          short valueCount = packet.readShort();
          GameItem item = Player.instance.findEquipById(itemId);
          if(item == null) {
            item = Player.instance.findItemSkill(itemId);
          }

          if(item == null) {
            // Search every bag except bag 2 for the equipment.
            ItemSlot slot = null;
            // The search covers bags 0, 1 and 3, and stops at the first bag with a match.
            for(int bag = 0; bag < 4; bag++) {
              if(bag != 2) {
                slot = Player.instance.getEquipSlot(bag).findItem("pequp", itemId);
                if(slot != null) {
                  break;
                }
              }
            }

            if(slot != null) {
              for(int j = 0; j < valueCount; j++) {
                String key = packet.readString();
                // Each value's format is decided by the item through its key, so the key has to be
                // read first.
                slot.getItem().readValue(key, packet.reader.stream);
              }

              // The cached item is updated only after all of its values have been read.
              GameController.instance.applyCachedItem("pequp", ((GameItem)slot.getItem()));
            }
            else {
              // An item this client does not hold: its values are read into a spare equipment
              // record, so the next entry starts at its own id.
              GameItem spare = new GameItem();
              // The "equp" definition lets readValue parse each key. The record is then dropped,
              // so its only job is to consume the bytes.
              spare.definition = Record.loadDefinition("equp");
              for(int j = 0; j < valueCount; j++) {
                spare.readValue(packet.readString(), packet.reader.stream);
              }
            }
          }
          else {
            for(int j = 0; j < valueCount; j++) {
              item.readValue(packet.readString(), packet.reader.stream);
            }

            GameController.instance.applyCachedItem("pequp", item);
          }
        }

        // An open soul-gem list shows the gems the equipment has now.
        Widget gemList = MainMIDlet.findScreen("zbdh");
        // The gem list is refreshed only when "zbdh" is open and a slot is selected. The cast
        // expects that slot's item to be a GameItem.
        if(gemList != null && this.selectedItem != null) {
          fillGems((ItemList)gemList.getChild("chli"), (GameItem)this.selectedItem.getItem());
        }
        handled = true;
        break;
      }
      case 1026: {
        // Packet 1026 carries no body here. It only refreshes the info fields of "rlpg".
        updateMenuInfo(MainMIDlet.findScreen("rlpg"));
        handled = true;
        break;
      }
      case 1027: {
        // Packets 1027, 1282 and 5633 each load one item from the stream, using the definition
        // "equp", "prop" or "fb". Each closes any dialog, menu and popup, then shows the item's
        // detail.
        GameItem item = new GameItem();
        item.load(packet.reader.stream, "equp");
        MainMIDlet.closeDialog();
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        showDetail(item.getDetail());
        handled = true;
        break;
      }
      case 1028: {
        // Shows the server's message with one button that fires "close".
        MainMIDlet.showDialog(packet.readString(), new String[]{"Quay l\u1EA1i"}, new String[]{"close"});
        handled = true;
        break;
      }
      case 1282: {
        GameItem item = new GameItem();
        item.load(packet.reader.stream, "prop");
        MainMIDlet.closeDialog();
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        showDetail(item.getDetail());
        handled = true;
        break;
      }
      case 1789: {
        // Replaces a whole bag. The bag index read here tells readItemList which bag the following
        // list is for.
        short bagIndex = packet.readShort();
        ItemBag bag = GameController.instance.readItemList(packet, bagIndex);
        Player.instance.setEquipSlot(bagIndex, bag);
        handled = true;
        break;
      }
      case 1790: {
        // Packet 1790 lists removals. Each is read in this order: bag byte, slot index, category,
        // item id, count. Each removal is passed to that bag's consume.
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          short bag = (short)packet.readByte();
          short index = packet.readShort();
          String category = packet.readString();
          int itemId = packet.readInt();
          short num = packet.readShort();
          Player.instance.getEquipSlot(bag).consume(index, category, itemId, num, "\u534f\u8bae\u5220\u9664");
        }

        // Both the "rlpg" and "nsell" screens show item info, so both are refreshed after a
        // removal.
        updateMenuInfo(MainMIDlet.findScreen("rlpg"));
        updateMenuInfo(MainMIDlet.findScreen("nsell"));
        // RiskScene.showMinimap is set from canSwitchSlots each time this handler changes bag
        // contents.
        RiskScene.showMinimap = Player.instance.canSwitchSlots();
        handled = true;
        break;
      }
      case 1791: {
        // Packet 1791 lists additions. Each starts with a kind byte and a bag byte. Kind 0 is
        // compact: category, id, index, count, with the item taken from the GameController cache.
        // Any other kind is a full "itmz" slot record.
        short count = packet.readShort();
        for(int i = 0; i < count; i++) {
          byte kind = packet.readByte();
          short bag = (short)packet.readByte();
          ItemSlot slot;
          if(kind == 0) {
            String category = packet.readString();
            int itemId = packet.readInt();
            short index = packet.readShort();
            short num = packet.readShort();
            GameItem item = GameController.instance.getItem(category, itemId);
            slot = new ItemSlot(index, category, item, num);
          }
          else {
            slot = new ItemSlot();
            slot.load(packet.reader.stream, "itmz");
          }

          // The slot is merged into its bag, and its item is stored in the GameController cache
          // under the slot's "cate".
          Player.instance.getEquipSlot(bag).merge(slot);
          GameController.instance.putItem(slot.getString("cate"), ((GameItem)slot.getItem()));
        }

        updateMenuInfo(MainMIDlet.findScreen("rlpg"));
        RiskScene.showMinimap = Player.instance.canSwitchSlots();
        handled = true;
        break;
      }
      case 1794: {
        // Reloads group 1 only when the bag is the page on show. A change to a hidden page waits
        // until "chag" loads that page.
        short bag = (short)packet.readByte();
        if(bag == pageIndex) {
          ItemMenuHandler.loadPackList(bag, 1);
          updateMenuInfo(MainMIDlet.findScreen("rlpg"));
        }

        handled = true;
        break;
      }
      case 1803: {
        // A flag of 1 while "rlpg" is the current screen hides page 3 and shows page 0. Any other
        // flag, or any other current screen, changes nothing.
        if(packet.readByte() == 1) {
          Menu2 screen = (Menu2) Game.getCurrentScreen();
          if("rlpg".equals(screen.name)) {
            pageIndex = 0;
            ((Page)screen.getChild("pag3")).setVisible(false);
            ((Page)screen.getChild("pag0")).show();
          }
        }

        handled = true;
        break;
      }
      case 5633: {
        GameItem item = new GameItem();
        item.load(packet.reader.stream, "fb");
        MainMIDlet.closeDialog();
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();
        showDetail(item.getDetail());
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

  @Override
  public final boolean handleCommand(Object command, Object[] args) {
    // "go" with "ptst" opens the pet list. Every other command needs "rlpg" to be open, tries
    // handleSpecialCommand first, and then goes through the command chain below.
    boolean handled = false;
    boolean petListShown;
    if("go".equals(command) && "ptst".equals((String)args[0])) {
      Attributes options = new Attributes();
      options.put("opttag", (String)args[1]);
      options.put("usestep", "petlist");
      // args[1] becomes the "opttag" that handleSpecialCommand later reads to pick its step.
      NpcFrameTask.instance.showPetList("Ch\u1ECDn th\u00FA nu\u00F4i ", "T\u00EAn th\u00FA nu\u00F4i ", "C\u1EA5p \u0111\u1ED9 ", options);
      petListShown = true;
    }
    else {
      petListShown = false;
    }

    if(petListShown) {
      handled = true;
    }
    else {
      Widget screen = MainMIDlet.findScreen("rlpg");
      boolean done;
      if(screen != null) {
        Attributes attributes = screen.getData();
        if(ItemMenuHandler.handleSpecialCommand(command, args)) {
          done = true;
        }
        else if("mene".equals(command)) {
          // "mene" is for an equipped item. A Player argument, or an item still loading, is
          // consumed without opening a menu.
          if(args[0] != null && args[0] instanceof Player) {
            done = true;
          }
          else {
            GameItem equip = (GameItem)args[0];
            if(equip.isLoading()) {
              done = true;
            }
            else {
              // Clearing selectedItem makes "gmes" fall back to this equipped item. Only "mes" and
              // "unl" are enabled for it.
              this.selectedItem = null;
              this.selectedEquip = equip;
              Menu menu = ((Menu2)screen).getMenu("rpme");
              MainMIDlet.closeMenu();
              MainMIDlet.closePopup();
              menu.getItem("mes").setEnabled(true);
              menu.getItem("use").setEnabled(false);
              menu.getItem("equ").setEnabled(false);
              menu.getItem("com").setEnabled(false);
              menu.getItem("unl").setEnabled(true);
              menu.getItem("dis").setEnabled(false);
              menu.getItem("arr").setEnabled(false);
              menu.getItem("zdh").setEnabled(false);
              MainMIDlet.show(menu);
              done = true;
            }
          }
        }
        else if("menu".equals(command)) {
          // Page 3 is blocked for a player who is not VIP. That player gets the "vipmu" menu even
          // when hasEquippedItems allowed the page.
          if(this.pageIndex == 3 && !Player.instance.isVip()) {
            MainMIDlet.show(((Menu2)screen).getMenu("vipmu"));
            done = true;
          }
          else {
            ItemSlot slot = (ItemSlot)args[0];
            Menu menu = ((Menu2)screen).getMenu("rpme");
            this.selectedEquip = null;
            this.selectedItem = slot;
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            // A slot still loading allows only "arr".
            if(slot.isLoading()) {
              menu.getItem("mes").setEnabled(false);
              menu.getItem("use").setEnabled(false);
              menu.getItem("equ").setEnabled(false);
              menu.getItem("com").setEnabled(false);
              menu.getItem("unl").setEnabled(false);
              menu.getItem("dis").setEnabled(false);
              menu.getItem("arr").setEnabled(true);
              menu.getItem("zdh").setEnabled(false);
              MainMIDlet.show(menu);
              done = true;
            }
            else {
              String category = slot.getString("cate");
              // Which menu items are enabled depends on the category. "pequp" enables everything
              // except "use" and "unl". "fb" enables "mes", "equ", "dis" and "arr". Any other
              // category enables "mes", "dis", "arr", and "use" as decided below.
              if("pequp".equals(category)) {
                menu.getItem("mes").setEnabled(true);
                menu.getItem("use").setEnabled(false);
                menu.getItem("equ").setEnabled(true);
                menu.getItem("com").setEnabled(true);
                menu.getItem("unl").setEnabled(false);
                menu.getItem("dis").setEnabled(true);
                menu.getItem("arr").setEnabled(true);
                menu.getItem("zdh").setEnabled(true);
                MainMIDlet.show(menu);
                done = true;
              }
              else if("fb".equals(category)) {
                menu.getItem("mes").setEnabled(true);
                menu.getItem("equ").setEnabled(true);
                menu.getItem("dis").setEnabled(true);
                menu.getItem("arr").setEnabled(true);
                menu.getItem("use").setEnabled(false);
                menu.getItem("com").setEnabled(false);
                menu.getItem("unl").setEnabled(false);
                menu.getItem("zdh").setEnabled(false);
                MainMIDlet.show(menu);
                done = true;
              }
              else {
                menu.getItem("mes").setEnabled(true);
                // A "fmla" slot always enables "use" and leaves its label as an earlier call set
                // it.
                if("fmla".equals(category)) {
                  menu.getItem("use").setEnabled(true);
                }
                else {
                  String kind = slot.getItemKind();
                  if(((GameItem)slot.getItem()).isUsable()) {
                    BattleWidget useItem = (BattleWidget)menu.getItem("use");
                    // The "fly" item's label switches with isFlyItemInUse.
                    if("fly".equals(kind)) {
                      if(Player.instance.isFlyItemInUse()) {
                        useItem.setText("Thu h\u1ED3i");
                      }
                      else {
                        useItem.setText("S\u1EED d\u1EE5ng");
                      }
                    }
                    else {
                      useItem.setText("S\u1EED d\u1EE5ng");
                    }

                    useItem.setEnabled(true);
                  }
                  else {
                    menu.getItem("use").setEnabled(false);
                  }
                }

                menu.getItem("equ").setEnabled(false);
                menu.getItem("com").setEnabled(false);
                menu.getItem("unl").setEnabled(false);
                menu.getItem("dis").setEnabled(true);
                menu.getItem("arr").setEnabled(true);
                menu.getItem("zdh").setEnabled(false);
                MainMIDlet.show(menu);
                done = true;
              }
            }
          }
        }
        else if("chag".equals(command)) {
          if(args.length > 0) {
            // With an argument, it jumps to the page given as a decimal string and loads group 1
            // into "pali". No Page widget is shown here.
            int page = Integer.parseInt((String)args[0]);
            this.pageIndex = (short)page;
            ItemMenuHandler.loadPackList(page, 1);
          }
          else {
            // Without an argument, it steps to the next page. For example, 2 goes to 3, which
            // becomes 0 if hasEquippedItems is false. 3 goes to 4, which wraps to 0.
            ++this.pageIndex;
            // Page 3 is only reachable when it has something to show.
            if(this.pageIndex == 3) {
              this.pageIndex = (short)(hasEquippedItems() ? 3 : 0);
            }
            else if(this.pageIndex > 3) {
              this.pageIndex = 0;
            }

            ((Page)screen.getChild(new StringBuffer("pag").append(this.pageIndex).toString())).show();
          }

          done = true;
        }
        else if("gde".equals(command)) {
          // "gde" and "gdes" set only "gname" for the entry under focus. An equipped item shows
          // its name, and a slot shows name and count, as in updateMenuInfo.
          if(args[0] != null && args[0] instanceof Player) {
            attributes.put("gname", "");
            done = true;
          }
          else {
            Record item = (GameItem)args[0];
            attributes.put("gname", !item.isLoading() ? item.getName() : "");
            done = true;
          }
        }
        else if("gdes".equals(command)) {
          ItemSlot slot = (ItemSlot)args[0];
          attributes.put("gname",
              !slot.isLoading() ? new StringBuffer().append(slot.getItemName()).append("x").append(slot.getShort("num")).toString()
              : "");
          done = true;
        }
        else if("gmes".equals(command)) {
          // When both selections are set, the bag slot wins. With neither set, nothing opens, and
          // the command still counts as handled.
          if(this.selectedItem != null) {
            ItemMenuHandler.showDetail(this.selectedItem.getDetail());
          }
          else if(this.selectedEquip != null) {
            ItemMenuHandler.showDetail(this.selectedEquip.getDetail());
          }

          done = true;
        }
        else if("puse".equals(command)) {
          // A "fmla" slot sends packet 6/12 with page, index and item id. Other slots use
          // sendItemAction with mode 0, aimed at the player's own id.
          if(this.selectedItem != null && !this.selectedItem.isLoading()) {
            if("fmla".equals(this.selectedItem.getString("cate"))) {
              ItemMenuHandler.packetBuilder.createPacket(((byte)6), ((byte)12)).writeShort(this.pageIndex).writeShort(((short)this.selectedItem.getShort("index"))).writeInt(this.selectedItem.getItemId()).send();
            }
            else {
              ItemMenuHandler.sendItemAction(this.pageIndex, this.selectedItem, ((byte)0), Player.instance.getId());
            }
          }

          done = true;
        }
        else if("eequ".equals(command)) {
          // Equipping sends page, index and item id as packet 22/2 for "fb" and as packet 4/1
          // otherwise.
          if("fb".equals(this.selectedItem.getString("cate"))) {
            ItemMenuHandler.packetBuilder.createPacket(((byte)22), ((byte)2)).writeShort(this.pageIndex).writeShort(this.selectedItem.getShort("index")).writeInt(this.selectedItem.getItemId()).send();
          }
          else {
            ItemMenuHandler.packetBuilder.createPacket(((byte)4), ((byte)1)).writeShort(this.pageIndex).writeShort(this.selectedItem.getShort("index")).writeInt(this.selectedItem.getItemId()).send();
          }

          done = true;
        }
        else if("comp".equals(command)) {
          if(this.selectedItem != null && !this.selectedItem.isLoading()) {
            ItemMenuHandler.sendUseRequest(this.selectedItem.getItemId(), this.selectedItem.getString("cate"));
          }

          done = true;
        }
        else if("ulod".equals(command)) {
          // Reads the "type" of the equipped item chosen by "mene".
          String type = this.selectedEquip.getString("type");
          // "fb" sends 22/3 with no body. Other types send their code from Formatter.slotKey.
          if("fb".equals(type)) {
            ItemMenuHandler.packetBuilder.createPacket(((byte)22), ((byte)3)).send();
          }
          else {
            String typeCode = Formatter.slotKey(type);
            ItemMenuHandler.packetBuilder.createPacket(((byte)4), ((byte)2)).writeString(typeCode).send();
          }

          done = true;
        }
        else if("arra".equals(command)) {
          // Packet 7/2 carries only the page on show.
          ItemMenuHandler.packetBuilder.createPacket(((byte)7), ((byte)2)).writeShort(this.pageIndex).send();
          done = true;
        }
        else if("remov".equals(command)) {
          // args[0] is the gem list that fillGems filled. The selected entry's "cid" is the gem
          // id, sent after the slot's item id in packet 4/10. With no entry selected, nothing is
          // sent.
          Widget selected = ((ToggleGroup)args[0]).getSelected();
          if(selected != null) {
            int cid = selected.getData().getInt("cid");
            ItemMenuHandler.packetBuilder.createPacket(((byte)4), ((byte)10)).writeInt(this.selectedItem.getItemId()).writeInt(cid).send();
          }

          done = true;
        }
        else if("dhzb".equals(command)) {
          GameItem item = (GameItem)this.selectedItem.getItem();
          // A "hsxc" of 0 shows the "equdh_mes0" text instead of opening the gem screen.
          if(item.getByte("hsxc") == 0) {
            MainMIDlet.showDialog(Game.getText("equdh_mes0"), new String[]{"Quay l\u1EA1i"}, new String[]{"close"});
            done = true;
          }
          else {
            // Opening "zbdh" and filling its "chli" right away shows the gems. Packet 1023 refills
            // the same list later.
            ItemList list = (ToggleGroup)MainMIDlet.openScreen("zbdh", null).getChild("chli");
            fillGems(list, item);
            done = true;
          }
        }
        else if(handleItemCommand(command, args, this.selectedItem)) {
          done = true;
        }
        else if("conbuyvip".equals(command)) {
          // The player's "tag" and "title" are set first, then "tag" is read back as the packet's
          // only field.
          Player.instance.setString("tag", "mvip");
          Player.instance.setString("title", "Khu VIP");
          ItemMenuHandler.packetBuilder.createPacket(((byte)14), ((byte)9)).writeString(Player.instance.getString("tag")).send();
          done = true;
        }
        else if("pickall".equals(command)) {
          ItemMenuHandler.packetBuilder.createPacket(((byte)7), ((byte)11)).send();
          done = true;
        }
        else {
          done = false;
        }
      }
      else {
        done = false;
      }

      if(done) {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Handles the drop flow for a slot, after MainMIDlet's common commands. "loss" asks for a count
   * and "onac" checks it. Both lead to a dialog whose confirm button fires "loen(n)", and "loen"
   * sends packet 7/1.
   */
  public final boolean handleItemCommand(Object command, Object[] args, ItemSlot slot) {
    boolean handled = false;
    if(MainMIDlet.handleCommonCommand(command, args)) {
      handled = true;
    }
    else if("loss".equals(command)) {
      short count = slot.getShort("num");
      // One item goes straight to the confirm dialog with "loen(1)". More than one asks for a
      // number whose bounds are passed as the slot's count.
      if(count == 1) {
        MainMIDlet.showDialog(Game.formatString("item_loss", new String[]{slot.getItemName()}), new String[]{"Quay l\u1EA1i", "B\u1ECF "}, new String[]{"close", new StringBuffer("loen(").append(count).append(")").toString()});
      }
      else {
        MainMIDlet.showNumberInput("", slot.getShort("num"), slot.getShort("num"), null, null);
      }

      handled = true;
    }
    else if("onac".equals(command)) {
      int amount = MainMIDlet.getInputNumber();
      Widget activeWidget = MainMIDlet.getInputTarget();
      MainMIDlet.closeInput();
      // If an input target is set, the input is consumed with no dialog. Otherwise only amounts
      // from 1 to the slot's count go on: with a count of 5, entering 3 gives "loen(3)", while 0
      // or 6 returns false.
      if(activeWidget != null) {
        handled = true;
      }
      else if(amount > 0 && amount <= slot.getShort("num")) {
        MainMIDlet.showDialog(Game.formatString("item_loss", new String[]{slot.getItemName()}), new String[]{"Quay l\u1EA1i", "B\u1ECF "}, new String[]{"close", new StringBuffer("loen(").append(amount).append(")").toString()});
        handled = true;
      }
    }
    else if("loen".equals(command)) {
      // args[0] carries the count as a decimal string. Packet 7/1 is sent in this order: page,
      // index, category, item id, count.
      int count = Integer.parseInt((String)args[0]);
      ItemMenuHandler.packetBuilder.createPacket(((byte)7), ((byte)1)).writeShort(this.pageIndex).writeShort(slot.getShort("index")).writeString(slot.getString("cate")).writeInt(slot.getItemId()).writeShort(count).send();
      handled = true;
    }

    return handled;
  }

  /**
   * Returns to page 0 with nothing selected, as before the first command.
   */
  public final void reset() {
    this.pageIndex = 0;
    this.selectedItem = null;
    this.selectedEquip = null;
  }

  @Override
  public final boolean handleOtherPacket(Packet packet) {
    return false;
  }
}
