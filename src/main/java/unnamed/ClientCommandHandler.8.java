package unnamed;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Vector;

public final class ClientCommandHandler implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler {
   /**
    * Holds "hy" or "hmd" between "jump" and "onac".
    */
   String pageInput;

   private static Menu2 chatMenu;
   protected String accountName;
   /**
    * Holds the raw strings from "findw" until "senf" parses them.
    */
   protected String pendingX;
   protected String pendingY;

   /**
    * Compared with the "frdy" screen's "tag" attribute to pick the menu layout.
    */
   public static String chatTag = "chat";
   public static String mailTag = "fmail";
   /**
    * Static, so it is shared by every instance. It is set by the "xx", "cy" and "sq" tab commands.
    */
   protected static String gangMode = "xx";

   public static String[][] npcDescTable;
   public static int dayIndex;
   public static ClientCommandHandler instance;
   public static ScreenState screenState;
   public static Vector sharedList;
   public static Widget activeScreen;
   public static Widget bottomScreen;
   /**
    * This value is read once when the class initializes. Later changes to MainMIDlet.connection
    * are not picked up here.
    */
   public static NetClient canvasHandler = MainMIDlet.connection;

   protected Attributes cachedParams;
   /**
    * The row picked in the friend or gang lists. It is cleared whenever the list or page changes.
    */
   protected Record selectedEntry;
   /**
    * Target of the player action menu. Most actions clear it after use.
    */
   protected Player player;
   protected Vector items;
   protected byte viewMode;

   public Attributes currentParams;
   public Widget chatPanel;

   public Widget expGauge;
   public Widget bagPanel;
   public SceneLayer sceneLayer;
   public Widget panelV;
   public Widget cachedPanel;
   public Widget activityScreen;
   public Widget itemPanel;
   public Widget friendScreen;
   public Widget killMeter;
   public Widget padHead;
   public Widget bpPanel;
   public Widget eventPanel;
   public Widget friendPanel;
   public Widget detailScreen;
   public Widget inviteScreen;
   public Widget bufferFull;
   public Widget mpBar;
   public Widget expBar;
   public Board battleInfo;


   // Passes the command to each screen's handler in turn; returns true once one of them takes it.
   @Override
   public final boolean handleCommand(Object cmd, Object[] params) {
      boolean handled = false;

      // Tried before every branch in this method, so a command it claims never reaches the
      // branches below, even one that is also named here.
      if (this.handleGoAction(cmd, params)) {
         return true;
      }

      Menu amount3;
      TablePanel evt1;
      if ("showtaskzy".equals(cmd)) {
         // The task list is refreshed only while the "risk" screen is open. The command is handled
         // either way.
         if (MainMIDlet.findScreen("risk") != null) {
            this.refreshTaskList();
         }

         handled = true;
      } else if ("taskfindways".equals(cmd)) {
         Record amount = (Record)params[0];
         sendPosition(amount.getInt("mapid"), new Integer(amount.getInt("x")), new Integer(amount.getInt("y")));
         handled = true;
      } else if ("taskzyclose".equals(cmd)) {
         Widget amountPanel = MainMIDlet.findScreen("tkzy");
         if (amountPanel != null) {
            amountPanel.close();
         }

         handled = true;
      } else if ("inac".equals(cmd)) {
         amount3 = this.loadRiskBundle().getMenu("acrl");
         evt1 = (TablePanel)amount3.find("rllt");
         // Cleared before refilling so reopening the menu does not duplicate rows. When items is
         // null, the menu opens with an empty list.
         evt1.clear();
         if (this.items != null) {
            int serverId1 = this.items.size();

            for(int amount5 = 0; amount5 < serverId1; ++amount5) {
               Player p = (Player)this.items.elementAt(amount5);
               // Rows with an empty name are skipped. When RiskScene's bit-4 flag is set, players
               // whose "fana" matches the local player's are left out as well.
               if (!"".equals(p.getName()) && (!RiskScene.instance.hasFlagBit4() || !p.getField("fana").equals(Player.instance.getField("fana")))) {
                  // The left column prefers the alias and falls back to the name when the alias is
                  // empty.
                  p.put("left", "".equals(p.getAlias()) ? p.getName() : p.getAlias());
                  p.put("right", p.getInfo());
                  evt1.addItem(p);
               }
            }
         }

         // Menus are reset before the player list is shown.
         MainMIDlet.resetMenus();
         MainMIDlet.show(amount3);
         handled = true;
      } else if ("actrl".equals(cmd)) {
         this.player = (Player)params[0];
         // A player with a non-empty alias gets the "batmu" menu. Only alias-less players get
         // "acmn" with team and follow items.
         if (!this.player.getAlias().equals("")) {
            amount3 = this.loadRiskBundle().getMenu("batmu");
         } else {
            String[] enablecmds;
            String[] disablecmds;
            // Not in a team and not followed: enablecmds becomes just "guanz" while disablecmds
            // still points at the original four-name array, so "guanz" appears in both lists
            // passed at the call below. With a team, all four go in one list and the other list is
            // null.
            if (this.player.isFollowed()) {
               amount3 = this.loadRiskBundle().getMenu("acmn");
               enablecmds = new String[]{"yqdw", "jrdw", "qcuo"};
               disablecmds = new String[]{"guanz"};
            } else {
               amount3 = this.loadRiskBundle().getMenu("acmn");
               enablecmds = new String[]{"yqdw", "jrdw", "qcuo", "guanz"};
               // disablecmds and enablecmds share one array here. Replacing enablecmds later
               // leaves disablecmds on the four names.
               disablecmds = enablecmds;
               if (Player.instance.hasTeam()) {
                  disablecmds = null;
               } else {
                  enablecmds = new String[]{"guanz"};
               }
            }

            // Note the argument order: disablecmds is passed second and enablecmds third, the
            // reverse of the friend-list calls further down.
            MainFrameHandler.enableItems(amount3, disablecmds, enablecmds);
         }

         MainMIDlet.show(amount3);
         handled = true;
      } else if ("looktanwei".equals(cmd)) {
         // Remembers which player is being looked at before the request is sent.
         Player.instance.setInt("lookid", this.player.getId());
         canvasHandler.createPacket((byte)16, (byte)39).writeInt(this.player.getId()).send();
         handled = true;
      } else if ("ivteam".equals(cmd)) {
         if (this.player != null) {
            canvasHandler.createPacket((byte)16, (byte)4).writeInt(this.player.getId()).send();
            // The player is cleared after sending, so a repeated command sends nothing.
            this.player = null;
         }

         handled = true;
      } else if ("jnteam".equals(cmd)) {
         if (this.player != null) {
            canvasHandler.createPacket((byte)16, (byte)3).writeInt(this.player.getId()).send();
            this.player = null;
         }

         handled = true;
      } else if ("jngang".equals(cmd)) {
         canvasHandler.createPacket((byte)12, (byte)4).writeInt(this.player.getId()).send();
         this.player = null;
         handled = true;
      } else if ("bpk".equals(cmd)) {
         Widget amountPanel1 = MainMIDlet.findScreen("acrl");
         if (amountPanel1 != null) {
            amountPanel1.close();
         }

         BattleScreenHandler.sendCommand(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("riskadd".equals(cmd)) {
         sendInt16(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("riskprv".equals(cmd)) {
         ChatController.instance.openPrivateChat(this.player.getName());
         this.player = null;
         handled = true;
      } else if ("riskps".equals(cmd)) {
         if (this.player != null) {
            MainMIDlet.show(chatMenu.getMenu("ckmes"));
         }

         handled = true;
      } else if ("gameinfo".equals(cmd)) {
         this.sendByteInt(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("roleinfo".equals(cmd)) {
         GameController.instance.showRoleInfo(this.player.getId());
         this.player = null;
         handled = true;
      } else if ("ribt".equals(cmd)) {
         NpcFrameTask.requestBattle("", this.player.getId());
         this.player = null;
         handled = true;
      } else if ("guanz".equals(cmd)) {
         // This branch leaves this.player set, unlike its neighbours.
         int eBinder = this.player.getId();
         canvasHandler.createPacket((byte)9, (byte)12).writeInt(eBinder).send();
         handled = true;
      } else if ("minico".equals(cmd)) {
         Menu2 m1 = (Menu2)MainMIDlet.findScreen("risk");
         Widget mapWidget = m1.getChild("bmap");
         // Acts as a toggle. An open map is closed and its image released; otherwise the map is
         // entered.
         if (mapWidget != null && mapWidget.isOpen()) {
            mapWidget.close();
            RiskScene.instance.releaseMapImage();
         } else {
            RiskScene.instance.enterMap();
         }

         handled = true;
      } else if ("clbmap".equals(cmd)) {
         RiskScene.instance.releaseMapImage();
         handled = true;
      } else if ("findways".equals(cmd)) {
         Record target = (Record)params[0];
         if (target != null) {
            Widget m2 = MainMIDlet.findScreen("bmap");
            if (m2 != null) {
               m2.close();
            }

            sendPosition(target.getInt("mapid"), new Integer(target.getInt("x")), new Integer(target.getInt("y")));
         }

         handled = true;
      } else if ("cats".equals(cmd)) {
         String amountlabel = (String)params[0];
         String serverId2 = (String)params[1];
         ItemMenuHandler.instance.showCategory(amountlabel, serverId2);
         handled = true;
      } else if ("playup".equals(cmd)) {
         // Direction values 1, 2, 8 and 4 are distinct single bits. All moves use control 10, and
         // "playlose" uses 11.
         RiskScene.instance.sendControl(1, (byte)10, 1);
         handled = true;
      } else if ("playdown".equals(cmd)) {
         RiskScene.instance.sendControl(1, (byte)10, 2);
         handled = true;
      } else if ("playright".equals(cmd)) {
         RiskScene.instance.sendControl(1, (byte)10, 8);
         handled = true;
      } else if ("playleft".equals(cmd)) {
         RiskScene.instance.sendControl(1, (byte)10, 4);
         handled = true;
      } else if ("playlose".equals(cmd)) {
         RiskScene.instance.sendControl(1, (byte)11, 1);
         handled = true;
      } else if ("showsme".equals(cmd)) {
         Widget loginScreen = MainMIDlet.openScreen("dljl", new Attributes());
         TextBox eBinder1 = (TextBox)loginScreen.find("desc1");
         if (eBinder1 != null) {
            // dayIndex is zero-based, so it is shown plus one. For example, dayIndex 0 is shown as
            // day 1.
            eBinder1.setText("Đăng nhập thành công! Hiên là ngày thứ " + (dayIndex + 1));
         }

         TablePanel evt = (TablePanel)loginScreen.find("dlist");
         evt.clear();
         Widget serverId3 = null;

         // Each npcDescTable row needs at least two columns. Only the row at dayIndex is kept for
         // selection; if dayIndex is outside the table, nothing is selected or scrolled.
         for(int serverId4 = 0; serverId4 < npcDescTable.length; ++serverId4) {
            Attributes itemAttrs = new Attributes();
            itemAttrs.putInt("index", serverId4);
            itemAttrs.put("left", npcDescTable[serverId4][0]);
            itemAttrs.put("right", npcDescTable[serverId4][1]);
            if (serverId4 == dayIndex) {
               serverId3 = evt.addItem(itemAttrs);
            } else {
               evt.addItem(itemAttrs);
            }
         }

         if (serverId3 != null) {
            serverId3.select();
            serverId3.scrollIntoView();
         }

         handled = true;
      }

      if (handled) {
         return true;
      }

      if ("oprt".equals(cmd)) {
         amount3 = this.loadRiskBundle().getMenu("opmn");
         MainMIDlet.show(amount3);
         handled = true;
      }

      if (handled) {
         return true;
      } else if (this.handleTeamAction(cmd, params)) {
         return true;
      }

      if ("exrlok".equals(cmd)) {
         // While the player has state 6, only a message is shown and the exit request is not sent.
         if (Player.instance.hasState(6)) {
            MainMIDlet.showMessage(Navigator.getText("role_exit"));
         } else {
            canvasHandler.createPacket((byte)2, (byte)14).send();
         }

         handled = true;
      }

      if (handled) {
         return true;
      } else if (this.handleCycleAction(cmd, params)) {
         return true;
      }

      // Several command names ("findw", "senf", "chag", "pgup", "pgdw", "jump", "onac",
      // "igameinfo", "iroleinfo") are also handled by later blocks. Which block acts depends on
      // which screen is open. A block that handles the command returns first, so "inff" outranks
      // "wmap" and "frdy" outranks "gang".
      Widget infWd = MainMIDlet.findScreen("inff");
      if (infWd != null) {
         if ("findw".equals(cmd)) {
            this.accountName = (String)params[0];
            this.pendingX = (String)params[1];
            this.pendingY = (String)params[2];
            MainMIDlet.show(((Menu2)infWd).getMenu("menu"));
            handled = true;
         } else if ("senf".equals(cmd)) {
            // The risk screen is shown before the position request goes out.
            MainMIDlet.show(ClientCommandHandler.instance.loadRiskBundle());
            // The three strings stored by "findw" are parsed here. A non-numeric value throws
            // NumberFormatException, and nothing in this branch catches it.
            sendPosition(Integer.parseInt(this.accountName), Integer.valueOf(this.pendingX), Integer.valueOf(this.pendingY));
            handled = true;
         }
      }

      if (handled) {
         return true;
      }

      if ("efind".equals(cmd)) {
         this.disposeScreens();
         if (RiskScene.instance != null) {
            RiskScene.instance.deactivateSelection();
         }

         handled = true;
      } else if ("cfind".equals(cmd)) {
         // When not finding a way, this behaves like "efind". Otherwise the bottom screen is
         // closed and dropped, and "fnwy" is reopened only if pending actions remain.
         if (!Player.instance.isFindingWay()) {
            this.disposeScreens();
            if (RiskScene.instance != null) {
               RiskScene.instance.deactivateSelection();
            }
         } else {
            bottomScreen.close();
            bottomScreen = null;
            if (this.processPendingActions()) {
               if (MainMIDlet.isLargeScreen()) {
                  // Screen size decides whether the large or the small "fnwy" layout is used.
                  activeScreen = MainMIDlet.openLarge("fnwy", null);
               } else {
                  activeScreen = MainMIDlet.openSmall("fnwy", null);
               }
            }
         }

         handled = true;
      }

      if (handled) {
         return true;
      }

      if ("gathstop".equals(cmd)) {
         SkillFrame.instance.stopTask(5256448);
         handled = true;
      }

      if (handled) {
         return true;
      }

      Widget frWd = MainMIDlet.findScreen("frdy");
      if (frWd != null) {
         Attributes amount17 = frWd.getAttributes();
         if ("chag".equals(cmd)) {
            // The active tab's content is expected to be a TabView.
            TabView serverId5 = (TabView)((Container)frWd.find("iner")).getActive().getContent();
            serverId5.switchTab();
            handled = true;
         } else if ("sthyou".equals(cmd)) {
            // The selection is cleared before binding a different list so a stale row is not acted
            // on. The page is then requested: subcommand 8 for "hylt" and 10 for "helt".
            this.selectedEntry = null;
            MainFrameHandler.instance.bindList((TablePanel)frWd.find("hylt"));
            // The page number is written as a 16-bit short.
            canvasHandler.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.currentPage()).send();
            handled = true;
         } else if ("sthmd".equals(cmd)) {
            this.selectedEntry = null;
            MainFrameHandler.instance.bindList((TablePanel)frWd.find("helt"));
            canvasHandler.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.currentPage()).send();
            handled = true;
         } else if ("schat".equals(cmd)) {
            MainMIDlet.closeMenu();
            // Going back happens before the chat opens.
            Navigator.go(new Command("!back"));
            ChatController.instance.openChat(this.selectedEntry.getName());
            handled = true;
         } else if ("smail".equals(cmd)) {
            MainMIDlet.closeMenu();
            Navigator.go(new Command("!back"));
            // After going back, the current screen is the one whose attributes receive the
            // recipient name.
            Attributes serverId7 = Navigator.current().getAttributes();
            serverId7.put("snam", this.selectedEntry.getName());
            handled = true;
         } else if ("sthylt".equals(cmd)) {
            String[] enablecmds1 = new String[]{"item9", "item6"};
            boolean hasPrev = MainFrameHandler.instance.hasPreviousPage();
            boolean hasNext = MainFrameHandler.instance.hasNextPage();
            boolean canJump = MainFrameHandler.instance.canJumpPage();
            // A "more" row at the end of the list fetches the next page instead of becoming the
            // selection. The selection is cleared so no action targets a row from the old page.
            if (MainFrameHandler.instance.isMoreRow((Attributes)((Record)params[0]))) {
               canvasHandler.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.nextPage()).send();
               this.selectedEntry = null;
            } else {
               this.selectedEntry = (Record)params[0];
               MainMIDlet.closeInput();
               MainMIDlet.closeDialog();
               MainMIDlet.closeMenu();
               Menu amount18 = ((Menu2)frWd).getMenu("hymu");
               MainMIDlet.show(amount18);
               String[] enablecmds2;
               String[] disablecmds2;
               if (amount17.getString("tag").equals(chatTag)) {
                  // Each paging item is named in exactly one of the two arrays; the other array
                  // holds null in its place. For example, with hasPrev true, "item3" is enabled
                  // and the disabled list has null at that slot.
                  enablecmds2 = new String[]{hasPrev ? "item3" : null, hasNext ? "item4" : null, canJump ? "item5" : null, "item7"};
                  disablecmds2 = new String[]{"item1", "item0", "item2", hasPrev ? null : "item3", hasNext ? null : "item4", canJump ? null : "item5", "item8", "item10", "item11", "item12"};
                  // For chat and mail tags, "item9" and "item6" are passed to showItems first,
                  // before the per-tag arrays are applied below.
                  MainFrameHandler.showItems(amount18, null, enablecmds1);
               } else if (amount17.getString("tag").equals(mailTag)) {
                  enablecmds2 = new String[]{hasPrev ? "item3" : null, hasNext ? "item4" : null, canJump ? "item5" : null, "item8"};
                  disablecmds2 = new String[]{"item1", "item0", "item2", hasPrev ? null : "item3", hasNext ? null : "item4", canJump ? null : "item5", "item6", "item7", "item10", "item11", "item12"};
                  MainFrameHandler.showItems(amount18, null, enablecmds1);
               } else {
                  enablecmds2 = new String[]{"item1", "item0", "item2", hasPrev ? "item3" : null, hasNext ? "item4" : null, canJump ? "item5" : null, "item6", "item9", "item10", "item11", "item12"};
                  disablecmds2 = new String[]{hasPrev ? null : "item3", hasNext ? null : "item4", canJump ? null : "item5", "item7", "item8"};
               }

               MainFrameHandler.enableItems(amount18, enablecmds2, disablecmds2);
               MainFrameHandler.showItems(amount18, enablecmds2, disablecmds2);
            }

            handled = true;
         } else if ("sthmdlt".equals(cmd)) {
            String amount19 = amount17.getString("tag");
            // Under the chat or mail tag, a selection in this list only shows "hmu0" and "hmu9" on
            // the frame. It does not set selectedEntry and opens no menu.
            if (!chatTag.equals(amount19) && !mailTag.equals(amount19)) {
               boolean hasPrevPage = MainFrameHandler.instance.hasPreviousPage();
               boolean hasNextPage = MainFrameHandler.instance.hasNextPage();
               boolean canJumpPage = MainFrameHandler.instance.canJumpPage();
               if (MainFrameHandler.instance.isMoreRow((Attributes)((Record)params[0]))) {
                  canvasHandler.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.nextPage()).send();
                  this.selectedEntry = null;
               } else {
                  this.selectedEntry = (Record)params[0];
                  String[] amount20 = new String[]{"hmu0", "hmu1", "hmu2", hasPrevPage ? "hmu3" : null, hasNextPage ? "hmu4" : null, canJumpPage ? "hmu5" : null, "hmu9"};
                  String[] amount21 = new String[]{hasPrevPage ? null : "hmu3", hasNextPage ? null : "hmu4", canJumpPage ? null : "hmu5"};
                  MainMIDlet.closeInput();
                  MainMIDlet.closeDialog();
                  MainMIDlet.closeMenu();
                  Menu amount22 = ((Menu2)frWd).getMenu("hmdmu");
                  MainMIDlet.show(amount22);
                  MainFrameHandler.enableItems(amount22, amount20, amount21);
                  MainFrameHandler.showItems(amount22, amount20, amount21);
               }
            } else {
               MainFrameHandler.showItems(frWd, null, new String[]{"hmu0", "hmu9"});
            }

            handled = true;
         } else if ("addfrid".equals(cmd)) {
            MainMIDlet.closeInput();
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            EditField amount23 = new EditField();
            amount23.setInputType(6);
            // The entered field comes back as params[0] of "addfridtx".
            amount23.setAction("addfridtx(this)");
            amount23.open();
            handled = true;
         } else if ("addfridtx".equals(cmd)) {
            this.sendString(((EditField)params[0]).getText());
            handled = true;
         } else if ("addhmd".equals(cmd)) {
            MainMIDlet.closeInput();
            MainMIDlet.closeMenu();
            MainMIDlet.closeDialog();
            EditField amount24 = new EditField();
            amount24.setInputType(6);
            amount24.setAction("addhmdtx(this)");
            amount24.open();
            handled = true;
         } else if ("addhmdtx".equals(cmd)) {
            String amount25 = ((EditField)params[0]).getText();
            // Null or empty names are not sent, but the command is still handled.
            if (amount25 != null && !"".equals(amount25)) {
               canvasHandler.createPacket((byte)16, (byte)13).writeString(amount25).send();
            }

            handled = true;
         } else if ("look".equals(cmd)) {
            MainMIDlet.closeMenu();
            if (this.selectedEntry != null) {
               GameController.showLook();
            }

            handled = true;
         } else if ("igameinfo".equals(cmd)) {
            if (this.selectedEntry != null) {
               this.sendByteInt(this.selectedEntry.getId());
            }

            handled = true;
         } else if ("iroleinfo".equals(cmd)) {
            if (this.selectedEntry != null) {
               GameController.instance.showRoleInfo(this.selectedEntry.getId());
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
               canvasHandler.createPacket((byte)16, (byte)9).writeInt(this.selectedEntry.getId()).send();
            }

            handled = true;
         } else if ("delhmd".equals(cmd)) {
            MainMIDlet.closeMenu();
            if (this.selectedEntry != null) {
               canvasHandler.createPacket((byte)16, (byte)11).writeInt(this.selectedEntry.getId()).send();
            }

            handled = true;
         } else {
            String tagName;
            if ("pgup".equals(cmd)) {
               tagName = (String)params[0];
               // Tags other than "hy" and "hmd" send nothing, yet the command is still consumed.
               if ("hy".equals(tagName)) {
                  canvasHandler.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.previousPage()).send();
               } else if ("hmd".equals(tagName)) {
                  canvasHandler.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.previousPage()).send();
               }

               handled = true;
            } else if ("pgdw".equals(cmd)) {
               tagName = (String)params[0];
               if ("hy".equals(tagName)) {
                  canvasHandler.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.nextPage()).send();
               } else if ("hmd".equals(tagName)) {
                  canvasHandler.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.nextPage()).send();
               }

               handled = true;
            } else if ("jump".equals(cmd)) {
               // Remembers which list ("hy" or "hmd") the jump applies to. "onac" reads it later
               // to choose the request. The number input is bounded from 1 to pageCount().
               this.pageInput = (String)params[0];
               MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.pageCount(), null, "Nhập số trang");
               handled = true;
            } else if (MainMIDlet.handleInputCommand(cmd, params)) {
               handled = true;
            } else if ("onac".equals(cmd)) {
               int amount26 = MainMIDlet.getInputValue();
               // An out-of-range page changes nothing and sends nothing, but the command still
               // counts as handled.
               if (MainFrameHandler.instance.isValidPage(amount26)) {
                  MainFrameHandler.instance.page = amount26;
                  if ("hy".equals(this.pageInput)) {
                     canvasHandler.createPacket((byte)16, (byte)8).writeShort(MainFrameHandler.instance.currentPage()).send();
                  } else if ("hmd".equals(this.pageInput)) {
                     canvasHandler.createPacket((byte)16, (byte)10).writeShort(MainFrameHandler.instance.currentPage()).send();
                  }
               }

               handled = true;
            } else if ("cgam".equals(cmd)) {
               this.releaseGame();
               handled = true;
            } else if ("addteam".equals(cmd)) {
               // Uses the same request as "jnteam", but for the selected list entry.
               if (this.selectedEntry != null) {
                  canvasHandler.createPacket((byte)16, (byte)3).writeInt(this.selectedEntry.getId()).send();
               }

               handled = true;
            } else if ("yqteam".equals(cmd)) {
               if (this.selectedEntry != null) {
                  canvasHandler.createPacket((byte)16, (byte)4).writeInt(this.selectedEntry.getId()).send();
               }

               handled = true;
            } else if ("addbt".equals(cmd) && this.selectedEntry != null) {
               NpcFrameTask.requestBattle("", this.selectedEntry.getId());
            }
         }
      }

      if (handled) {
         return true;
      }

      Widget widget;
      if ("exitgang".equals(cmd)) {
         // Same packet as "zcbp", but it carries the local player's own id instead of a selected
         // member's.
         canvasHandler.createPacket((byte)12, (byte)7).writeInt(Player.instance.getId()).send();
         handled = true;
      } else if ("disgang".equals(cmd)) {
         canvasHandler.createPacket((byte)12, (byte)2).send();
         handled = true;
      } else {
         widget = MainMIDlet.findScreen("gang");
         if (widget != null) {
            if ("chag".equals(cmd)) {
               TabView gangTabs = (TabView)((Container)widget.find("iner")).getActive().getContent();
               gangTabs.switchTab();
               handled = true;
            } else if ("xx".equals(cmd)) {
               this.selectedEntry = null;
               // "xx" passes "mu" and "page" in the opposite slot from the "cy" and "sq" tabs
               // below.
               gangMode = "xx";
               MainFrameHandler.enableItems(widget, null, new String[]{"mu", "page"});
               handled = true;
            } else if ("cy".equals(cmd)) {
               this.selectedEntry = null;
               gangMode = "cy";
               MainFrameHandler.enableItems(widget, new String[]{"mu", "page"}, null);
               MainFrameHandler.instance.bindList((TablePanel)widget.find("cylt"));
               canvasHandler.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.currentPage()).send();
               handled = true;
            } else if ("sq".equals(cmd)) {
               this.selectedEntry = null;
               gangMode = "sq";
               MainFrameHandler.enableItems(widget, new String[]{"mu", "page"}, null);
               MainFrameHandler.instance.bindList((TablePanel)widget.find("sqlt"));
               canvasHandler.createPacket((byte)12, (byte)15).writeShort(MainFrameHandler.instance.currentPage()).send();
               handled = true;
            } else if ("cymenu".equals(cmd)) {
               // Same "more row" rule as the friend list. The next page is fetched with the
               // members subcommand and the selection is dropped.
               if (MainFrameHandler.instance.isMoreRow((Attributes)((Record)params[0]))) {
                  canvasHandler.createPacket((byte)12, (byte)3).writeShort(MainFrameHandler.instance.nextPage()).send();
                  this.selectedEntry = null;
               } else {
                  this.selectedEntry = (Record)params[0];
                  Menu amount27 = ((Menu2)widget).getMenu("cymu");
                  MainMIDlet.closeInput();
                  MainMIDlet.closeDialog();
                  // Paging items are enabled or disabled by the current page state, and "it3" to
                  // "it7" are always enabled.
                  String[] amount28 = new String[]{MainFrameHandler.instance.hasPreviousPage() ? "it0" : null, MainFrameHandler.instance.hasNextPage() ? "it1" : null, MainFrameHandler.instance.canJumpPage() ? "it2" : null, "it3", "it4", "it5", "it6", "it7"};
                  String[] amount29 = new String[]{MainFrameHandler.instance.hasPreviousPage() ? null : "it0", MainFrameHandler.instance.hasNextPage() ? null : "it1", MainFrameHandler.instance.canJumpPage() ? null : "it2"};
                  MainFrameHandler.enableItems(amount27, amount28, amount29);
                  MainMIDlet.show(amount27);
               }

               handled = true;
            } else if ("sqmenu".equals(cmd)) {
               if (MainFrameHandler.instance.isMoreRow((Attributes)((Record)params[0]))) {
                  canvasHandler.createPacket((byte)12, (byte)15).writeShort(MainFrameHandler.instance.nextPage()).send();
                  this.selectedEntry = null;
               } else {
                  this.selectedEntry = (Record)params[0];
                  Menu amount30 = ((Menu2)widget).getMenu("sqmu");
                  MainMIDlet.closeInput();
                  MainMIDlet.closeDialog();
                  String[] amount31 = new String[]{MainFrameHandler.instance.hasPreviousPage() ? "sq0" : null, MainFrameHandler.instance.hasNextPage() ? "sq1" : null, MainFrameHandler.instance.canJumpPage() ? "sq2" : null};
                  String[] amount32 = new String[]{MainFrameHandler.instance.hasPreviousPage() ? null : "sq0", MainFrameHandler.instance.hasNextPage() ? null : "sq1", MainFrameHandler.instance.canJumpPage() ? null : "sq2"};
                  MainFrameHandler.enableItems(amount30, amount31, amount32);
                  MainMIDlet.show(amount30);
               }

               handled = true;
            } else {
               int amount33;
               if ("pgup".equals(cmd)) {
                  // gangMode picks the list request: 3 for "cy" and 15 for everything else,
                  // including "xx". These match the requests sent when the "cy" and "sq" tabs are
                  // opened.
                  amount33 = "cy".equals(gangMode) ? 3 : 15;
                  canvasHandler.createPacket((byte)12, (byte)amount33).writeShort(MainFrameHandler.instance.previousPage()).send();
                  handled = true;
               } else if ("pgdw".equals(cmd)) {
                  amount33 = "cy".equals(gangMode) ? 3 : 15;
                  canvasHandler.createPacket((byte)12, (byte)amount33).writeShort(MainFrameHandler.instance.nextPage()).send();
                  handled = true;
               } else if ("jump".equals(cmd)) {
                  MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.pageCount(), null, "Nhập số trang");
                  handled = true;
               } else if (MainMIDlet.handleInputCommand(cmd, params)) {
                  handled = true;
               } else if ("onac".equals(cmd)) {
                  amount33 = MainMIDlet.getInputValue();
                  MainFrameHandler.instance.page = amount33;
                  int serverId9 = "cy".equals(gangMode) ? 3 : 15;
                  canvasHandler.createPacket((byte)12, (byte)serverId9).writeShort(MainFrameHandler.instance.currentPage()).send();
                  handled = true;
               } else if ("cyif".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     GameController.showLook();
                  }

                  handled = true;
               } else if ("igameinfo".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)9).writeInt(this.selectedEntry.getId()).send();
                  }

                  handled = true;
               } else if ("iroleinfo".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     GameController.instance.showRoleInfo(this.selectedEntry.getId());
                  }

                  handled = true;
               } else if ("addhy".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     sendInt16(this.selectedEntry.getId());
                  }

                  handled = true;
               } else if ("pftk".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     amount3 = ((Menu2)widget).getMenu("pfmu");
                     MainMIDlet.show(amount3);
                  }

                  handled = true;
               } else if ("rmzw".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     amount3 = ((Menu2)widget).getMenu("rmmu");
                     MainMIDlet.show(amount3);
                  }

                  handled = true;
               } else if ("zcbp".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)7).writeInt(this.selectedEntry.getId()).send();
                  }

                  handled = true;
               } else if ("zqt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     // The title and position strings are written into the packet and repeated as
                     // params, so the callback receives the same pair that was sent. The handler
                     // instance is registered as the callback.
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("zq").writeString("bz").putParam("tk", "zq").putParam("zw", "bz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("bht".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("bh").writeString("bz").putParam("tk", "bh").putParam("zw", "bz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("xwt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("xw").writeString("bz").putParam("tk", "xw").putParam("zw", "bz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("qlt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("ql").writeString("bz").putParam("tk", "ql").putParam("zw", "bz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("none".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     // Sends the same packet as "rmbz": an empty title with position "bz".
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("").writeString("bz").putParam("tk", "").putParam("zw", "bz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmhbz".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("").writeString("vboss").putParam("tk", "").putParam("zw", "vboss").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmzqt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("zq").writeString("tz").putParam("tk", "zq").putParam("zw", "tz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmbht".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("bh").writeString("tz").putParam("tk", "bh").putParam("zw", "tz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmxwt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("xw").writeString("tz").putParam("tk", "xw").putParam("zw", "tz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmqlt".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("ql").writeString("tz").putParam("tk", "ql").putParam("zw", "tz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("rmbz".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)8).writeInt(this.selectedEntry.getId()).writeString("").writeString("bz").putParam("tk", "").putParam("zw", "bz").setCallback(ClientCommandHandler.instance).send();
                  }

                  handled = true;
               } else if ("pzsq".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     // Applications are keyed by the record's "sqid", not its id. The trailing
                     // byte is 1 here and 0 for "jjsq".
                     canvasHandler.createPacket((byte)12, (byte)14).writeInt(this.selectedEntry.getInt("sqid")).writeByte(1).send();
                  }

                  handled = true;
               } else if ("jjsq".equals(cmd)) {
                  if (this.selectedEntry != null) {
                     canvasHandler.createPacket((byte)12, (byte)14).writeInt(this.selectedEntry.getInt("sqid")).writeByte(0).send();
                  }

                  handled = true;
               } else if ("qklb".equals(cmd)) {
                  canvasHandler.createPacket((byte)12, (byte)16).send();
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
            RiskScene.instance.resetWorldBoard();
            Navigator.go(new Command("!back"));
            handled = true;
         } else if ("menu".equals(cmd)) {
            MainMIDlet.show(((Menu2)widget).getMenu("menu"));
            handled = true;
         } else if ("mapm".equals(cmd)) {
            canvasHandler.createPacket((byte)3, (byte)6).writeString(RiskScene.instance.getSelectedName()).send();
            handled = true;
         } else if ("findw".equals(cmd)) {
            canvasHandler.createPacket((byte)3, (byte)7).writeString(RiskScene.instance.getSelectedName()).send();
            handled = true;
         } else if ("senf".equals(cmd)) {
            // All three params arrive as strings. Non-numeric text throws NumberFormatException.
            int amount34 = Integer.parseInt((String)params[0]);
            Integer amount35 = Integer.valueOf((String)params[1]);
            Integer amount36 = Integer.valueOf((String)params[2]);
            // The world board is reset before the risk screen is shown and the move is sent.
            RiskScene.instance.resetWorldBoard();
            MainMIDlet.show(ClientCommandHandler.instance.loadRiskBundle());
            sendPosition(amount34, amount35, amount36);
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
      } else if (handleSech(cmd, params)) {
         return true;
      } else {
         // This is the last handler in the chain, and its result is returned as is.
         return this.handleBindEvent(cmd, params);
      }
   }

}
