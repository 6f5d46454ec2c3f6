package unnamed;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Vector;

// Handles the shop, ranking-list and team menu commands and the server packets behind them.
public final class ClientCommandHandler implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler {
  public static ClientCommandHandler instance;
  public static Entity activeNpc;
  public static Vector pendingItems;
  public static Component activeScreen;
  public static Component bottomScreen;
  public static PacketBuilder canvasHandler = MainMIDlet.packetBuilder;
  public static String commMenuKey = "comm";
  protected String currentKind;
  protected Record selectedInfo;
  protected byte phase;
  protected Record selectedEntry;
  protected long lastTick;
  protected Player player;
  protected Vector items;
  public Component cachedPanel;
  public Component activityScreen;
  public Component killMeter;
  public Component friendScreen;
  public Component itemPanel;
  public Component detailScreen;
  public Component eventPanel;
  public Component mpBar;

  private boolean handleShopCommand(Object command, Object[] args) {
    MenuTree menu = Navigator.getCurrentMenu();
    boolean handled = false;
    if ("vwbt".equals(menu.name)) {
      if ("tabitem".equals(command)) {
        // The detail button is hidden on the item tab and shown on the pet tab.
        menu.getWidget("xq").setVisible(false);
        Component selected = ((ToggleGroup)menu.getWidget("imlist")).getSelected();
        if (selected != null) {
          this.selectedEntry = (ItemSlot)selected.getData();
        } else {
          this.selectedEntry = null;
        }

        handled = true;
      } else if ("tabpet".equals(command)) {
        menu.getWidget("xq").setVisible(true);
        Component selected = ((ToggleGroup)menu.getWidget("ptlist")).getSelected();
        if (selected != null) {
          this.selectedEntry = (Pet)selected.getData();
        } else {
          this.selectedEntry = null;
        }

        handled = true;
      } else if ("chag".equals(command)) {
        this.selectedEntry = null;
        ((Panel)((Container)menu.getWidget("iner")).getPanel().getComponent()).activate();
        handled = true;
      } else if ("mdes".equals(command)) {
        ItemSlot item = (ItemSlot)args[0];
        this.selectedEntry = item;
        MainMIDlet.refreshLayout();
        MainMIDlet.refreshScreen();
        String description = "";
        int price = 0;
        // While an item is loading, the description is empty and the price shows 0.
        if (!item.isLoading()) {
          description = (new StringBuffer()).append(item.getItemName()).append("x").append(item.getShort("num")).toString();
          price = item.getInt("price");
        }

        ((TextBox)menu.getWidget("wpdes")).setText(description);
        ((Label)menu.getWidget("wpric")).setPrice((new StringBuffer()).append(price).toString());
        handled = true;
      } else if ("pdes".equals(command)) {
        Pet pet = (Pet)args[0];
        this.selectedEntry = pet;
        int price = 0;
        if (pet != null && !pet.isLoading()) {
          price = pet.getInt("price");
        }

        ((Label)menu.getWidget("ptpric")).setPrice((new StringBuffer()).append(price).toString());
        MainMIDlet.refreshLayout();
        MainMIDlet.refreshScreen();
        handled = true;
      } else if ("immenu".equals(command)) {
        ItemSlot item = (ItemSlot)args[0];
        this.selectedEntry = item;
        // The selection is recorded even while loading, but the buy menu opens only once the item
        // is loaded.
        if (!item.isLoading()) {
          MainMIDlet.showMenu(menu.getMenu("buymu"));
        }

        handled = true;
      } else if ("ptmenu".equals(command)) {
        Pet pet = (Pet)args[0];
        this.selectedEntry = pet;
        if (pet != null && !pet.isLoading()) {
          MainMIDlet.showMenu(menu.getMenu("buymu"));
        }

        handled = true;
      } else if ("desc".equals(command)) {
        // "desc" and "buy" with nothing selected still count as handled, so the command is not
        // passed on.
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
            // The stock count is both the default and the maximum. The entered value comes back as
            // "onac".
            MainMIDlet.showQuantityInput("", count, count, null, null);
          } else if (this.selectedEntry instanceof Pet) {
            // The short -1 fills the slot index that an item purchase sends, followed by the pet
            // id and a fixed count of 1.
            canvasHandler.startPacket((byte)16, (byte)38).writeInt(Player.instance.getInt("lookid")).writeLong(this.lastTick).writeShort(-1).writeInt(((Pet)this.selectedEntry).getId()).writeCount(1).send();
          }

          handled = true;
        }
      } else if (MainMIDlet.handleCommonCommand(command, args)) {
        handled = true;
      } else if ("onac".equals(command)) {
        // Confirms the quantity entered for the selected item
        ItemSlot item = (ItemSlot)this.selectedEntry;
        int count = MainMIDlet.getInputNumber();
        // Counts outside 1..num are dropped without sending anything. For example, with num 5, an
        // entry of 6 sends nothing.
        if (count > 0 && count <= item.getShort("num")) {
          canvasHandler.startPacket((byte)16, (byte)38).writeInt(Player.instance.getInt("lookid")).writeLong(this.lastTick).writeShort(item.getShort("index")).writeCount(count).send();
        }
      }

      return handled;
    } else {
      return false;
    }
  }

  private boolean handlePetListCommand(Object command, Object[] args) {
    MenuTree menu = Navigator.getCurrentMenu();
    boolean handled = false;
    if (!"pslt".equals(menu.name) && !"gglt".equals(menu.name) && !"petlt".equals(menu.name)) {
      return handled;
    } else if ("chag".equals(command)) {
      if (args.length > 0) {
        this.currentKind = (String)args[0];
        // The state is cleared before the new ranking is requested with the current mode.
        MainFrameHandler.state.clearState();
        sendNamedInt(this.currentKind, MainFrameHandler.state.getMode());
      } else {
        // Cycle to the next ranking of the current list
        if ("pslt".equals(menu.name)) {
          // The cycle runs grade, money, day, time, charm, then back to grade. A kind outside the
          // cycle is left as it is, and the same page is refreshed.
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
          // Only fgrade and fmoney alternate. Any other kind stays unchanged.
          if ("fgrade".equals(this.currentKind)) {
            this.currentKind = "fmoney";
          } else if ("fmoney".equals(this.currentKind)) {
            this.currentKind = "fgrade";
          }
        }

        ((Page)menu.getWidget(this.currentKind)).refresh();
      }

      handled = true;
      return handled;
    } else {
      if ("lookinfo".equals(command)) {
        this.selectedInfo = (Record)args[0];
        if ("pslt".equals(menu.name)) {
          MainMIDlet.showMenu(menu.getMenu("pmenu"));
          handled = true;
        } else {
          // Pet rankings send right1 and all other kinds send right.
          if (this.currentKind.equals("pet")) {
            canvasHandler.startPacket((byte)16, (byte)45).writeString(this.currentKind).writeInt(((Record)args[0]).getId()).writeCount(((Record)args[0]).getShort("right1")).send();
          } else {
            canvasHandler.startPacket((byte)16, (byte)45).writeString(this.currentKind).writeInt(((Record)args[0]).getId()).writeCount(((Record)args[0]).getShort("right")).send();
          }

          handled = true;
        }
      } else if ("zsxh".equals(command)) {
        MainMIDlet.showMenu(menu.getMenu("xhmenu"));
        handled = true;
      } else if ("zsegg".equals(command)) {
        MainMIDlet.showMenu(menu.getMenu("eggmenu"));
        handled = true;
      } else if ("info".equals(command)) {
        if (this.selectedInfo != null) {
          GameController.instance.openItemMenu();
        }

        handled = true;
      } else if ("igameinfo".equals(command)) {
        if (this.selectedInfo != null) {
          canvasHandler.startPacket((byte)16, (byte)45).writeString(this.currentKind).writeInt(this.selectedInfo.getId()).writeCount(this.selectedInfo.getShort("right")).send();
        }

        handled = true;
      } else if ("iroleinfo".equals(command)) {
        if (this.selectedInfo != null) {
          GameController.instance.openRoleMenu(this.selectedInfo.getId());
        }

        handled = true;
      } else if ("zs".equals(command)) {
        String kind = (String)args[0];
        // A non-numeric second argument throws NumberFormatException.
        int value = Integer.parseInt((String)args[1]);
        this.sendLookRequest(this.selectedInfo.getId(), kind, value);
        handled = true;
      } else if ("seltphbtype".equals(command)) {
        MainMIDlet.showMenu(menu.getMenu("pspop"));
        handled = true;
      } else if ("chags".equals(command)) {
        String title = (String)args[1];
        ((Control)menu.getWidget("phbty")).setTitle(MainFrameHandler.withSuffix(title, "B\u1ea3ng x\u1ebfp h\u1ea1ng"));
        this.currentKind = (String)args[0];
        sendNamedInt(this.currentKind, MainFrameHandler.state.getMode());
        handled = true;
      }

      return handled;
    }
  }

  public final Component getItemAt(ItemList list, int index) {
    Component item = findVisibleChild(list, (Component)null);

    // The index is zero-based over visible children only. For example, index 2 returns the third
    // visible child. An index past the last child returns null, and a negative index returns the
    // first child.
    for(; item != null; item = findVisibleChild(list, item)) {
      --index;
      if (index < 0) {
        return item;
      }
    }

    return null;
  }

  public final void sendLookRequest(int id, String kind, int value) {
    canvasHandler.startPacket((byte)16, (byte)50).writeInt(id).writeString(kind).writeInt(value).send();
    // Clearing the selection makes "info", "igameinfo" and "iroleinfo" do nothing until the next
    // "lookinfo".
    this.selectedInfo = null;
  }

  public final void refreshTab(String tab) {
    String[] tabs = {"acti", "magm", "frdy", "gang", "tdlb", "pslt"};
    // Tabs are walked from last to first. Every open tab other than the requested one is hidden.
    // The requested tab is built only if it is not already open, and an unknown name just hides
    // all tabs.
    int index = tabs.length;

    while(true) {
      --index;
      if (index < 0) {
        return;
      }

      Component screen = MainMIDlet.findScreen(tabs[index]);
      if (screen != null) {
        if (!tabs[index].equals(tab)) {
          screen.hide();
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

  @Override
  public final boolean handleKeyPress(int key) {
    if (key == 4369) {
      RiskScene.instance.getBoard().update();
      return true;
    } else {
      if (key == 4368) {
        // A value of 0 is decremented to -1, so this path never takes it below -1.
        if (RiskScene.pendingHits >= 0) {
          RiskScene.pendingHits--;
        }

        showRewardDialog();
      }

      // Key 4368 still returns false, so the key remains available to other listeners.
      return false;
    }
  }

  @Override
  public final boolean handlePacket(Packet packet) {
    // preHandlePacket gets every packet first. A packet it consumes never reaches the switch or
    // the handler chain below.
    if (this.preHandlePacket(packet)) {
      return true;
    } else {
      boolean handled;
      switch(packet.getType()) {
        // All four packet types reopen the team screen through the same "go" command.
        case 4101:
        case 4112:
        case 4113:
        case 4115:
          this.handleTeamCommand("go", new String[]{"team"});
          handled = true;
          break;
        case 4110: {
          Component teamScreen = MainMIDlet.findScreen("team");
          // Any previously chosen team member is dropped whenever a fresh member list arrives.
          this.player = null;
          if (teamScreen == null) {
            // The screen is created if it is absent so the list can be filled even while the team
            // screen is closed.
            teamScreen = MainMIDlet.createScreen("team", new Attributes());
          }

          ItemList members = (ItemList)teamScreen.getWidget("mytmlt");
          members.clear();
          short count = packet.readShort();

          // Every field is read for each entry, even when an entry is discarded, so the stream
          // stays aligned for the tag string read after the loop.
          for(int index = 0; index < count; ++index) {
            Player member = new Player();
            int id = packet.readInt();
            String name = packet.readString();
            short flags = packet.readShort();
            String right = packet.readString();
            String mid = packet.readString();
            int petId = packet.readInt();
            // A count of 1 adds nobody, so a team with only the local player shows an empty member
            // list.
            if (count > 1) {
              member.setInt("id", id);
              member.setString("name", name);
              member.setInt("petid", petId);
              member.setInt("memb", count);
              // The first entry is the leader unless flag 2 marks the member as temporarily away
              if (index == 0 && (flags & 2) != 2) {
                member.setText("left", name + "[\u0110\u1ed9i tr\u01b0\u1edfn]");
              } else if ((flags & 2) == 2) {
                member.setText("left", name + "[T\u1ea1m tho\u00e1t]");
              } else {
                member.setText("left", name);
              }

              member.setText("right", right);
              member.setText("mid", mid);
              members.addItem(member);
            }
          }

          // The tag follows all member records. An empty tag gives an empty description instead of
          // a lookup of "_mes".
          String tag = packet.readString();
          // A missing name lookup is shown as an empty string rather than null.
          teamScreen.getData().setText("zfnam", Formatter.lookupName(tag) == null ? "" : Formatter.lookupName(tag));
          teamScreen.getData().setText("zftag", tag);
          teamScreen.getData().setText("desc", tag.equals("") ? "" : Navigator.lookup(tag + "_mes"));
          MainMIDlet.refreshLayout();
          MainMIDlet.refreshScreen();
          handled = true;
          break;
        }
        case 4111: {
          ItemList list = (ItemList)Navigator.getCurrentMenu().getWidget("fdtmlt");
          list.clear();
          short count = packet.readShort();

          for(int index = 0; index < count; ++index) {
            Player entry = new Player();
            entry.setInt("id", packet.readInt());
            entry.setText("left", packet.readString());
            entry.setText("mid", packet.readString());
            entry.setText("right", packet.readString());
            list.addItem(entry);
          }

          handled = true;
          break;
        }
        case 4114:
          // The message offers a single back button bound to "close".
          MainMIDlet.showMessage(packet.readString(), new String[]{"Quay l\u1ea1i"},
                  new String[]{"close"});
          handled = true;
          break;
        default:
          handled = false;
          break;
      }

      // Handlers are tried in this order and the first one that returns true ends the search.
      // Reordering changes which handler owns a packet type that more than one of them accepts.
      return handled ? true : (this.handleActivityPacket(packet) ? true : (this.handleFriendPacket(packet) ? true : (this.onPacket(packet) ? true : (this.onStallPacket(packet) ? true : (this.handleGradePacket(packet) ? true : this.handlePayPacket(packet))))));
    }
  }
}
