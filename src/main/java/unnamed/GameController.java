/*
 * Links the client's role screens to the game server, both ways. handlePacket decodes server
 * packets by command number and writes the results into Player.instance, the item catalogs, static
 * state on other classes and whichever screens are open. handleCommand routes UI command strings:
 * handleMenuCommand goes first, then blocks keyed to the open screen, with handleLocalCommand in
 * the middle for the "rlif" stat screen. Every request leaves through the static sender via
 * createPacket(group, command), chained writes and send(). Packet 508 creates the four catalog
 * tables that getItem, readItemList, putItem and applyCachedItem read. pendingItem, currentTitle
 * and flyMenuData carry a selection from a command to the packet that answers it.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameController implements GameCommandListener, PacketListener, SceneNames, CommandHandler {
   /**
    * Maps Integer keys to String values. getExtraTable creates it on first use, and each 508
    * packet replaces it with a new empty table before refilling it.
    */
   private Hashtable extraTable;
   /**
    * Row labels for the base list on the "syse" screen. Row i stores tag i, and "bases" and "baop"
    * switch on that same number, so the order here must match cases 0 to 7 there.
    */
   protected String[] leftLabels = new String[]{"Hiển thị avatar ", "Hiển thị lược đồ ", "Hiển thị hình tượng ", "Hiển thị tên ", "Mời đội", "Mời bang ", "Số người cùng hiển thị ", "Trang bị bị kiểm tra "};
   /**
    * Pairs of display label and channel tag. The tags are the substrings that packet 497 looks
    * for, the tags that "syop" compares against and the tokens that "syseb" writes. The rows must
    * stay in the order of the channelStates array built in "syse".
    */
   protected String[][] channels = new String[][]{{"Kênh thế giới ", "world"}, {"Kênh bản đồ ", "map"}, {"Kênh bang ", "factn"}, {"Kênh đội ", "group"}, {"Kênh mật ", "prvte"}, {"Kênh hệ thống ", "systm"}};
   /**
    * The title whose state is 1 (in use), as last reported by packet 528 or switched by packet
    * 529. Packet 529 compares it with pendingItem to decide between toggling one title and
    * swapping two.
    */
   protected Record currentTitle = null;
   /**
    * The record last picked on the title screen ("des", "menu") or the effect screen ("menu").
    * Both screens share this one field. Packets 529 and 531 act on it, and packets 530 and 531
    * clear it.
    */
   protected Record pendingItem = null;
   /**
    * Current role-creation choices, kept across commands on the "rllt" screen. "chang" resets them
    * to "m", "wj", "01" and "01" for an empty slot. Each appearance command changes one of them,
    * and "cjjs" sends all four.
    */
   protected String sex = "";
   protected String job = "";
   protected String head = "";
   protected String clothes = "";
   /**
    * Name, city and description last received in packet 540. "wdzpc" compares the edited fields
    * with them and sends an update only when one of them differs.
    */
   protected String roleName = "";
   protected String roleCity = "";
   protected String roleDesc = "";
   /**
    * Text last entered through "write"/"puts". "wdzpc" uses it as the description when the screen
    * has no "sdes" box.
    */
   protected String defaultDesc = "";
   /**
    * Shared by the static helpers and every handler. It is assigned once, in the static
    * initializer at the end of the class.
    */
   public static PacketBuilder sender;
   public static GameController instance = null;
   /**
    * Catalog tables keyed by Integer item id. Packet 508 creates all four. equipTable serves both
    * "pequp" and "equp", and the other three serve "prop", "fmla" and "fb".
    */
   public Hashtable propTable;
   Hashtable equipTable;
   Hashtable formulaTable;
   Hashtable feedbackTable;
   /**
    * Wall-clock milliseconds taken at the end of packet 508. "oltm" measures the online time from
    * it.
    */
   public long loginTime;
   /**
    * Creates the singleton on first call and returns the same object afterwards. There is no
    * locking, so the first call is assumed to come from a single thread.
    */
   public static GameController getInstance() {
      if(instance == null) {
         instance = new GameController();
      }

      return instance;
   }

   /**
    * The fly-screen entry picked by "cmen" or "rmen". "ftxt", "fset" and "fdel" read it. Packets
    * 521 and 522 edit it in place when its "rid" matches. Packet 520 and a completed "ftxt" clear
    * it.
    */
   protected Attributes flyMenuData;
   /**
    * The role shown or being built on the role-list screen. "chang" sets it. Packet 508, "cjjs"
    * and reset() clear it. applyAppearance writes into it, so it must be non-null there.
    */
   protected Player role;
   /**
    * Returns the first label for 0 and the second for any other value. getCloseLabel swaps them,
    * so option 7 (animFrame) reads the opposite way to the other 0/1 toggles.
    */
   private static String getOpenLabel(int state) {
      return state == 0?"M\u1edf ":"\u0110\u00f3ng ";
   }

   private static String getCloseLabel(int state) {
      return state == 0?"\u0110\u00f3ng ":"M\u1edf ";
   }

   public static void openMagicMenu() {
      MainMIDlet.openScreen("magm", null);
   }

   /**
    * Maps modes 0, 1 and 2 to three labels. Any other mode falls back to the label for mode 0.
    */
   private static String getViewLabel(int mode) {
      switch(mode) {
      case 0:
         return "Hiển thị toàn bộ ";
      case 1:
         return "Hiển thị xung quanh ";
      case 2:
         return "Đoán toàn bộ ";
      default:
         return "Hiển thị toàn bộ ";
      }
   }

   /**
    * Forward speed cycle 5 → 10 → 20 → 5. The default case shares the label of case 10, so any
    * other value, 30 included, becomes 20. The backward cycle in "bases" (5 → 30 → 20 → 5, others
    * → 10) is the only path that can produce 30.
    */
   private static int cycleMapSpeed(int speed) {
      switch(speed) {
      case 5:
         return 10;
      case 10:
      default:
         return 20;
      case 20:
         return 5;
      }
   }

   /**
    * Opens "imenu" with fresh, empty data and returns the opened menu.
    */
   public static Menu openItemMenu() {
      return MainMIDlet.openScreen("imenu", new Attributes());
   }

   /**
    * Group 2, command 28, with the role id. openRoleMenu and "showminep" call it right after
    * opening "ckzp" or "wdzp", the two screens that packets 540 and 541 fill.
    */
   private static void sendRoleRequest(int roleId) {
      sender.createPacket((byte)2, (byte)28).writeInt(roleId).send();
   }

   /**
    * Writes the length as an int before the raw bytes, so data must be non-null.
    */
   public static void sendImageData(byte[] data) {
      sender.createPacket((byte)2, (byte)27).writeInt(data.length).writeBytes(data).send();
   }

   /**
    * Group 2, command 29: role id plus a mode byte. Packets 539 and 540 send mode 0, and the
    * "check" commands send mode 1.
    */
   private static void sendTargetAction(int roleId, byte mode) {
      sender.createPacket((byte)2, (byte)29).writeInt(roleId).writeByte(mode).send();
   }

   /**
    * Upgrade buttons are enabled when exp has reached the next-level value. Add buttons are
    * enabled while free points remain. The "1" copies are handled only for a VIP player.
    */
   private static void refreshStatButtons(Widget screen) {
      // A null screen does nothing. Packets 517 and 518 pass the result of findScreen("rlif")
      // straight in, and it is null when that screen is closed.
      if(screen != null) {
         Widget button = screen.getChild("rupd");
         if(button != null) {
            button.setEnabled(Player.instance.getExp() >= Player.instance.getMaxExp());
         }

         button = screen.getChild("radd");
         if(button != null) {
            button.setEnabled(Player.instance.getShort("qiane") > 0);
         }

         if(Player.instance.isVip()) {
            button = screen.getChild("rupd1");
            if(button != null) {
               button.setEnabled(Player.instance.getExp() >= Player.instance.getMaxExp());
            }

            button = screen.getChild("radd1");
            if(button != null) {
               button.setEnabled(Player.instance.getShort("qiane") > 0);
            }
         }

      }
   }

   /**
    * Moves one point between the on-screen free-point label "qiane" and a stat label. Player data
    * is not changed, and nothing is sent until "rlconfpt". Both counts are parsed from the labels'
    * text, so earlier clicks accumulate. Removal stops at the player's stored value, so only
    * points added on screen can be taken back. For example, with stored strth 10, label 12 and
    * free 3, one removal shows 11 and 4; at 10, a removal does nothing. If either widget is not a
    * BattleWidget, nothing changes.
    */
   private static void shiftStatPoint(Widget screen, String stat, boolean add) {
      int baseValue = Player.instance.getInt(stat);
      Player.instance.getInt("qiane");
      Widget freeWidget = screen.getChild("qiane");
      if(freeWidget instanceof BattleWidget) {
         BattleWidget freeLabel = (BattleWidget)freeWidget;
         int freePoints = Integer.parseInt(freeLabel.getText());
         Widget statWidget = screen.getChild(stat);
         if(statWidget instanceof BattleWidget) {
            BattleWidget statLabel = (BattleWidget)statWidget;
            int statValue = Integer.parseInt(statLabel.getText());
            if(add && freePoints > 0) {
               --freePoints;
               ++statValue;
            } else if(!add && statValue > baseValue) {
               ++freePoints;
               --statValue;
            }

            freeLabel.setText((new StringBuffer()).append(freePoints).toString());
            statLabel.setText((new StringBuffer()).append(statValue).toString());
         }
      }

   }

   /**
    * Writes name, sex, job, head and clothes into role, rebuilds its character, then signals
    * "anmt" so anything showing the animation redraws. A null name is stored as an empty string.
    */
   private void applyAppearance(String sexKey, String jobKey, String headKey, String clothesKey, String name) {
      this.role.setString("name", name == null?"":name);
      this.role.setString("sex", sexKey);
      this.role.setString("job", jobKey);
      this.role.setString("head", headKey);
      this.role.setString("clot", clothesKey);
      this.role.initCharacter();
      this.role.notifyChanged("anmt");
   }

   /**
    * Handles commands for the "rlif" stat screen. It returns false at once when that screen is
    * closed, and returns false for unknown commands, so handleCommand goes on to later blocks.
    * Every recognised command returns true.
    */
   private boolean handleLocalCommand(Object command) {
      Widget screen = MainMIDlet.findScreen("rlif");
      if(screen == null) {
         return false;
      } else if("cgif".equals(command)) {
         ((Container)((Container)screen.getChild("inar")).getCurrent().getContent()).nextTab();
         // "cgif" advances to the next tab inside the current page of the "inar" container.
         return true;
      } else if("uplv".equals(command)) {
         // "uplv" sends group 2, command 5 with no body.
         sender.createPacket((byte)2, (byte)5).send();
         return true;
      } else if("rladpw".equals(command)) {
         // The ten "rlad…"/"rlrd…" commands pair add and remove for strth, sprit, habit, endur and
         // agil. Each moves a single point through shiftStatPoint.
         shiftStatPoint(screen, "strth", true);
         return true;
      } else if("rlrdpw".equals(command)) {
         shiftStatPoint(screen, "strth", false);
         return true;
      } else if("rladst".equals(command)) {
         shiftStatPoint(screen, "sprit", true);
         return true;
      } else if("rlrdst".equals(command)) {
         shiftStatPoint(screen, "sprit", false);
         return true;
      } else if("rladht".equals(command)) {
         shiftStatPoint(screen, "habit", true);
         return true;
      } else if("rlrdht".equals(command)) {
         shiftStatPoint(screen, "habit", false);
         return true;
      } else if("rladed".equals(command)) {
         shiftStatPoint(screen, "endur", true);
         return true;
      } else if("rlrded".equals(command)) {
         shiftStatPoint(screen, "endur", false);
         return true;
      } else if("rladag".equals(command)) {
         shiftStatPoint(screen, "agil", true);
         return true;
      } else if("rlrdag".equals(command)) {
         shiftStatPoint(screen, "agil", false);
         return true;
      } else if("rlautopt".equals(command)) {
         // "rlautopt" spreads every free point on screen without sending anything. Zero or fewer
         // points returns at once. Per four-step rotation: "ty" spirit +2, endurance, agility,
         // strength. "wj" spirit +2, habit, endurance, agility. "ym" strength +2, agility, habit,
         // endurance. A +2 step takes only 1 when one point is left, so points never go below
         // zero.
         Record player = Player.instance;
         int points = player.getInt("qiane");
         String jobKey = player.getString("job");
         if(points <= 0) {
            return true;
         } else {
            int spirit = 0;
            int strength = 0;
            int endurance = 0;
            int habit = 0;
            int agility = 0;
            // "sn" rotates over three steps: spirit +2, endurance +2, habit +1. Example for "ty"
            // with 7 points: spirit 2, endurance 1, agility 1, strength 1, then step 4 wraps to
            // spirit 2. That ends at spirit 4 with the others at 1 each.
            int stepCount = 4;
            if("sn".equals(jobKey)) {
               stepCount = 3;
            }

            // Spreads the free points over the stats in a job-specific rotation.
            for(int step = 0; points > 0; step++) {
               int used = 0;
               switch(step % stepCount) {
               case 0:
                  if(points >= 2) {
                     used = 2;
                  } else {
                     used = 1;
                  }

                  if(!"ty".equals(jobKey) && !"sn".equals(jobKey) && !"wj".equals(jobKey)) {
                     if("ym".equals(jobKey)) {
                        strength += used;
                     }
                     break;
                  } else {
                     spirit += used;
                     break;
                  }
               case 1:
                  if("ty".equals(jobKey)) {
                     used = 1;
                     ++endurance;
                     break;
                  } else if("sn".equals(jobKey)) {
                     if(points >= 2) {
                        used = 2;
                     } else {
                        used = 1;
                     }

                     endurance += used;
                     break;
                  } else if("wj".equals(jobKey)) {
                     used = 1;
                     ++habit;
                     break;
                  } else {
                     if("ym".equals(jobKey)) {
                        used = 1;
                        ++agility;
                     }
                     break;
                  }
               case 2:
                  if("ty".equals(jobKey)) {
                     used = 1;
                     ++agility;
                     break;
                  } else if(!"sn".equals(jobKey) && !"ym".equals(jobKey)) {
                     if("wj".equals(jobKey)) {
                        used = 1;
                        ++endurance;
                     }
                     break;
                  } else {
                     used = 1;
                     ++habit;
                     break;
                  }
               case 3:
                  if("ty".equals(jobKey)) {
                     used = 1;
                     ++strength;
                  } else if("wj".equals(jobKey)) {
                     used = 1;
                     ++agility;
                  } else if("ym".equals(jobKey)) {
                     used = 1;
                     ++endurance;
                  }
                  break;
               default:
                  break;
               }

               points -= used;
            }

            ((BattleWidget)screen.getChild("qiane")).setText("0");
            ((BattleWidget)screen.getChild("strth")).setText((new Integer(strength + Player.instance.getInt("strth"))).toString());
            ((BattleWidget)screen.getChild("sprit")).setText((new Integer(spirit + Player.instance.getInt("sprit"))).toString());
            ((BattleWidget)screen.getChild("habit")).setText((new Integer(Player.instance.getInt("habit") + habit)).toString());
            ((BattleWidget)screen.getChild("endur")).setText((new Integer(Player.instance.getInt("endur") + endurance)).toString());
            ((BattleWidget)screen.getChild("agil")).setText((new Integer(Player.instance.getInt("agil") + agility)).toString());
            return true;
         }
      } else if("rlconfpt".equals(command)) {
         // "rlconfpt" collects only the stats whose label exceeds the stored value. The Vector
         // alternates stat name and Integer difference. Example: strth 10→12 and agil 5→6 give a
         // count byte of 2, then ("strth", 2) and ("agil", 1) as string/short pairs. If no stat
         // rose, no packet is sent.
         Vector changes = new Vector(2, 2);
         String[] stats = new String[]{"strth", "sprit", "habit", "endur", "agil"};

         for(int i = 0; i < stats.length; ++i) {
            String stat = stats[i];
            Widget statWidget = screen.getChild(stat);
            if(statWidget instanceof BattleWidget) {
               BattleWidget statLabel = (BattleWidget)statWidget;
               int baseValue = Player.instance.getInt(stat);
               int newValue = Integer.parseInt(statLabel.getText());
               if(newValue > baseValue) {
                  changes.addElement(stat);
                  changes.addElement(new Integer(newValue - baseValue));
               }
            }
         }

         // Each change takes two Vector elements, so halving the size gives the number of pairs.
         int changeCount = changes.size() / 2;
         if(changeCount > 0) {
            Packet request = sender.createPacket((byte)2, (byte)6);
            request.writeByte(changeCount);

            for(int i = 0; i < changeCount; ++i) {
               String stat = (String)changes.elementAt(i * 2);
               int amount = ((Integer)changes.elementAt(i * 2 + 1)).intValue();
               request.writeString(stat);
               request.writeShort(amount);
            }

            request.send();
         }

         return true;
      } else if("chagch".equals(command)) {
         // "chagch" resets MainFrameHandler's paging, then requests the page at pageOffset() with
         // group 2, command 16. This is the same request the title screen's paging commands send.
         MainFrameHandler.instance.reset();
         sender.createPacket((byte)2, (byte)16).writeShort(MainFrameHandler.instance.pageOffset()).send();
         return true;
      } else if("lookxg".equals(command)) {
         // "lookxg" and "looksw" send empty requests, group 2 commands 18 and 13.
         sender.createPacket((byte)2, (byte)18).send();
         return true;
      } else if("looksw".equals(command)) {
         sender.createPacket((byte)2, (byte)13).send();
         return true;
      } else if("showminep".equals(command)) {
         // "showminep" opens the player's own profile screen "wdzp", then requests the player's
         // role data so packets 540 and 541 can fill it.
         MainMIDlet.openScreen("wdzp", new Attributes());
         sendRoleRequest(Player.instance.getId());
         return true;
      } else {
         return false;
      }
   }

   /**
    * Picks a table by category: "pequp" and "equp" share equipTable. An unknown category or a
    * missing id returns null.
    */
   public final GameItem getItem(String category, int itemId) {
      Integer key = new Integer(itemId);
      GameItem item = null;
      if(category.equals("prop")) {
         item = (GameItem)this.propTable.get(key);
      } else if(!category.equals("pequp") && !category.equals("equp")) {
         if(category.equals("fmla")) {
            item = (GameItem)this.formulaTable.get(key);
         } else if(category.equals("fb")) {
            item = (GameItem)this.feedbackTable.get(key);
         }
      } else {
         item = (GameItem)this.equipTable.get(key);
      }

      return item;
   }

   /**
    * Wire format: short count, then per entry a short slot index, category string, int item id and
    * short amount. A count of -1 returns the bag with no entries and no padding. An unknown
    * category gets a blank GameItem, while known categories are looked up in the catalogs filled
    * by packet 508.
    */
   public final ItemBag readItemList(Packet packet, short bagType) {
      short count = packet.readShort();
      ItemBag bag = new ItemBag(bagType, count);
      if(count != -1) {
         for(int i = 0; i < count; ++i) {
            short index = packet.readShort();
            String category = packet.readString();
            int itemId = packet.readInt();
            short amount = packet.readShort();
            GameItem item;
            if(!category.equals("pequp") && !category.equals("equp")) {
               if(category.equals("prop")) {
                  item = (GameItem)this.propTable.get(new Integer(itemId));
               } else if(category.equals("fmla")) {
                  item = (GameItem)this.formulaTable.get(new Integer(itemId));
               } else if(category.equals("fb")) {
                  item = (GameItem)this.feedbackTable.get(new Integer(itemId));
               } else {
                  item = new GameItem();
               }
            } else {
               item = (GameItem)this.equipTable.get(new Integer(itemId));
            }

            bag.addChild("itmzs", (Attributes)(new ItemSlot(index, category, item, amount)));
         }

         // Pads the bag to 25 slots with empty entries indexed from count to 24. For example,
         // count 20 adds slots 20 to 24; a count of 25 or more adds none.
         if(count < 25) {
            for(int i = count; i < 25; ++i) {
               Record emptySlot = new ItemSlot();
               emptySlot.setInt("index", i);
               emptySlot.setString("cate", "");
               bag.addChild("itmzs", (Attributes)emptySlot);
            }
         }
      }

      return bag;
   }

   /**
    * Creates the table on first access, so callers never see null.
    */
   public final Hashtable getExtraTable() {
      if(this.extraTable == null) {
         this.extraTable = new Hashtable();
      }

      return this.extraTable;
   }

   public final void openRoleMenu(int roleId) {
      MainMIDlet.openScreen("ckzp", new Attributes());
      sendRoleRequest(roleId);
   }

   /**
    * Boxes the key; an existing value under the same key is replaced.
    */
   public final void putExtra(int key, String value) {
      this.getExtraTable().put(new Integer(key), value);
   }

   /**
    * Removes every entry whose value equals the given string. Keys are collected during the scan
    * and removed only after it ends, so the table does not change while it is being enumerated.
    * value must be non-null because equals is called on it.
    */
   public final void removeExtraByValue(String value) {
      Vector matches = new Vector();
      Enumeration keys = this.getExtraTable().keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         if(value.equals((String)this.getExtraTable().get(key))) {
            matches.addElement(key);
         }
      }

      for(int i = 0; i < matches.size(); ++i) {
         Integer key = (Integer)matches.elementAt(i);
         this.getExtraTable().remove(key);
      }

   }

   /**
    * Keeps the first item stored for each id; a later item with the same id and category is
    * ignored. applyCachedItem is the method that updates an entry already cached. Unknown
    * categories store nothing.
    */
   public final void putItem(String category, GameItem item) {
      Integer key = new Integer(item.getId());
      if(category.equals("prop")) {
         if(!this.propTable.containsKey(key)) {
            this.propTable.put(key, item);
         }
      } else if(!category.equals("pequp") && !category.equals("equp")) {
         if(category.equals("fmla")) {
            if(!this.formulaTable.containsKey(key)) {
               this.formulaTable.put(key, item);
            }
         } else if(category.equals("fb") && !this.feedbackTable.containsKey(key)) {
            this.feedbackTable.put(key, item);
         }
      } else if(!this.equipTable.containsKey(key)) {
         this.equipTable.put(key, item);
      }

   }

   /**
    * Dispatches on the packet's command number. It returns true once the packet is consumed,
    * including 514, 516, 533 and 534, which do nothing, and false for 541 with a flag of 1 and for
    * any unlisted command. Each case reads its fields in a fixed order from one shared stream, so
    * the reads must match the server's layout exactly.
    */
   @Override
   public final boolean handlePacket(Packet packet) {
      switch(packet.getCommand()) {
      case 495: {
         // Packet 495 refreshes the fabao item and the skill list. State 0 puts the fabao back
         // into loading with its default slot icon and leaves the skill list empty. Otherwise the
         // fabao body is followed by a short count of skills, keyed by name, so a repeated name
         // overwrites.
         byte state = packet.readByte();
         GameItem fabao = Player.getFabaoItem();
         Player.instance.skillList.clear();
         if(state == 0) {
            fabao.beginLoading();
            fabao.setString("icon", Formatter.iconName(Formatter.slotKey("fb")));
            return true;
         }

         fabao.load(packet.reader.stream, "fb");
         fabao.refresh();
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            Record skill = new GameItem();
            skill.load(packet.reader.stream, "skil");
            Player.instance.skillList.put(skill.getName(), skill);
         }

         return true;
      }
      // The login reward panel is enabled only for state 0. Rows are name, progress label and description.
      case 496: {
         byte state = packet.readByte();
         if(ClientCommandHandler.instance.loginRewardPanel != null) {
            ClientCommandHandler.instance.loginRewardPanel.setEnabled(state == 0);
         }

         short count = packet.readShort();
         if(count <= 0) {
            ClientCommandHandler.loginRewardTable = null;
            return true;
         }

         // Builds a count×3 table of name, progress label and description. dayIndex ends at the
         // last row whose progress byte is 1. If no row has 1, it keeps its previous value.
         // Progress 0 and 1 have their own labels, and any other value gets the third.
         ClientCommandHandler.loginRewardTable = (String[][])Array.newInstance(String.class, new int[]{count, 3});

         for(int i = 0; i < ClientCommandHandler.loginRewardTable.length; ++i) {
            ClientCommandHandler.loginRewardTable[i][0] = packet.readString();
            byte progress = packet.readByte();
            if(progress == 1) {
               ClientCommandHandler.dayIndex = i;
            }

            ClientCommandHandler.loginRewardTable[i][1] = progress == 0?"Chưa tiến hành":(progress == 1?"Đang tiến hành":"Đã đạt được");
            ClientCommandHandler.loginRewardTable[i][2] = packet.readString();
         }

         return true;
      }
      case 497: {
         // Packet 497 carries a key and a value. For "chat", the value lists the enabled channel
         // tags, and a flag becomes 1 (off) when its tag is absent. Example: "world|||||systm"
         // turns world and system on and the other four off. "syseb" sends the same format.
         String key = packet.readString();
         String value = packet.readString();
         if("chat".equals(key)) {
            ChatSettings.worldOff = value.indexOf("world") == -1?1:0;
            ChatSettings.mapOff = value.indexOf("map") == -1?1:0;
            ChatSettings.factionOff = value.indexOf("factn") == -1?1:0;
            ChatSettings.groupOff = value.indexOf("group") == -1?1:0;
            ChatSettings.privateOff = value.indexOf("prvte") == -1?1:0;
            ChatSettings.systemOff = value.indexOf("systm") == -1?1:0;
         }

         return true;
      }
      case 498: {
         // Packet 498 builds a Script from the received source, owned by and targeting the player,
         // and marks it non-blocking. The object is not kept in this class.
         String source = packet.readString();
         Script script = new Script(Player.instance.getName(), source, Player.instance);
         script.setTarget(Player.instance);
         script.setBlocking(false);
         return true;
      }
      // The sprite is stopped only when the new state leaves the player mounted and no move pending.
      case 499: {
         byte state = packet.readByte();
         Player.instance.setStageFlag(state);
         if(!Player.instance.hasPendingMove() && Player.instance.isMounted()) {
            Player.instance.getCharacter().stop();
         }

         return true;
      }
      case 500: {
         // Packet 500 stores int pairs into SkillFrame.shortKeys; an existing key gets the new
         // value.
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            int key = packet.readInt();
            int value = packet.readInt();
            SkillFrame.shortKeys.put(new Integer(key), new Integer(value));
         }

         return true;
      }
      case 501:
         // Packet 501 reads three bytes into RiskScene's turnTimer, roundCounter and animFrame.
         // "syseb" sends these back in the same order.
         RiskScene.turnTimer = packet.readByte();
         RiskScene.roundCounter = packet.readByte();
         RiskScene.animFrame = packet.readByte();
         return true;
      case 502: {
         // Packet 502 adds each string as a flag on the player.
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            String entry = packet.readString();
            Player.instance.addFlag(entry);
         }

         return true;
      }
      case 503:
         Player.instance.setCurrency(packet.readInt());
         return true;
      case 504: {
         // Packet 504 stores, for each int key, a two-string array: the text and the int value in
         // decimal.
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            int key = packet.readInt();
            String text = packet.readString();
            int value = packet.readInt();
            Player.instance.setOptions(key, new String[]{text, (new StringBuffer()).append(value).toString()});
         }

         return true;
      }
      // While a battle runs the packet is queued (queueIfBattle); it counts as handled and no
      // update is applied.
      case 505: {
         if(MainFrameHandler.instance.queueIfBattle(packet)) {
            return true;
         }

         // The dialog closes only on the update that takes grade from below 20 to exactly 20. For
         // example, 19→20 closes it, but 18→21 or 20→21 does not.
         short oldGrade = Player.instance.getShort("grade");
         Player.instance.applyConfig(packet);
         if(oldGrade < 20 && Player.instance.getShort("grade") == 20) {
            MainMIDlet.closeDialog();
         }

         return true;
      }
      case 506: {
         // Packet 506 reads count "suit" records and adds each to the player.
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            Record suit = Record.create(packet.reader.stream, "suit", null);
            Player.instance.addSuit(suit);
         }

         return true;
      }
      case 508: {
         // Packet 508 loads the whole session after a role is chosen. It first drops the old role
         // and player through reset() and empties the image loader's cache and queue. It skips two
         // bytes, reads the new Player, and binds MainMIDlet's packet builder to that player's id.
         // The sections that follow must be read in exactly this order.
         this.role = null;
         instance.reset();
         ImageLoader.instance.clear();
         ImageLoader.instance.clearQueue();
         packet.readByte();
         packet.readByte();
         Player player = new Player(packet.reader.stream, "role");
         MainMIDlet.packetBuilder.bind(player.getId());
         player.activate();
         // The steps after this write through Player.instance, not the local player, so they rely
         // on Player.instance naming the newly read role by this point.
         player.resetEquipment();
         player.initEquipSlots();
         player.resetActiveItems();
         player.resetSkills();
         // skillTable gets one row per group holding the group's name string and an Integer.
         // skillIndex is a ragged array of skill ids per group, while the skill records go into
         // itemList keyed by id. For example, 2 groups where the first has 3 skills make
         // skillIndex[0] 3 long.
         int[] dimensions = new int[2];
         short groupCount = packet.readShort();
         dimensions[0] = groupCount;
         dimensions[1] = 2;
         player.skillTable = (Object[][])Array.newInstance(Object.class, dimensions);
         player.skillIndex = new int[groupCount][];

         for(int i = 0; i < groupCount; ++i) {
            player.skillTable[i][0] = packet.readString();
            player.skillTable[i][1] = new Integer(packet.readInt());
            short skillCount = packet.readShort();
            player.skillIndex[i] = new int[skillCount];

            for(int j = 0; j < skillCount; ++j) {
               Record skill = new GameItem();
               skill.load(packet.reader.stream, "skil");
               player.skillIndex[i][j] = skill.getId();
               Player.instance.itemList.put(new Integer(skill.getId()), skill);
            }
         }

         // Skills outside any group go into itemList only, with no skillIndex entry.
         short extraSkillCount = packet.readShort();

         for(int i = 0; i < extraSkillCount; ++i) {
            Record skill = new GameItem();
            skill.load(packet.reader.stream, "skil");
            Player.instance.itemList.put(new Integer(skill.getId()), skill);
         }

         // Each pet is followed by its own equipment count and items. Each item goes to the slot
         // derived from its "type", and then the pet is registered.
         short petCount = packet.readShort();

         for(int i = 0; i < petCount; ++i) {
            Pet pet = new Pet(packet.reader.stream, "pet");
            short equipCount = packet.readShort();

            for(int j = 0; j < equipCount; ++j) {
               GameItem equipment = new GameItem();
               equipment.load(packet.reader.stream, "equp");
               pet.equip(Formatter.slotKey(equipment.getString("type")), equipment);
            }

            Player.registerItem(pet);
         }

         if(petCount > 0) {
            Player.instance.refreshItemSlots();
         }

         // The player's own equipment, each item placed in the slot Formatter.slotKey derives from
         // its "type".
         short equipCount = packet.readShort();

         for(int i = 0; i < equipCount; ++i) {
            GameItem equipment = new GameItem();
            equipment.load(packet.reader.stream, "equp");
            String slot = Formatter.slotKey(equipment.getString("type"));
            Player.instance.equip(slot, equipment);
         }

         // All four catalog tables are recreated before the catalog is read, so items from an
         // earlier session do not survive. Categories other than "pequp", "prop", "fmla" and "fb"
         // consume only their category string.
         short catalogCount = packet.readShort();
         this.equipTable = new Hashtable();
         this.propTable = new Hashtable();
         this.formulaTable = new Hashtable();
         this.feedbackTable = new Hashtable();

         for(int i = 0; i < catalogCount; ++i) {
            String category = packet.readString();
            if(category.equals("pequp")) {
               GameItem item = new GameItem();
               item.load(packet.reader.stream, "equp");
               this.putItem(category, item);
            } else if(category.equals("prop")) {
               GameItem item = new GameItem();
               item.load(packet.reader.stream, "prop");
               this.putItem(category, item);
            } else if(category.equals("fmla")) {
               GameItem item = new GameItem();
               item.load(packet.reader.stream, "fmla");
               this.putItem(category, item);
            } else if(category.equals("fb")) {
               GameItem item = new GameItem();
               item.load(packet.reader.stream, "fb");
               this.putItem(category, item);
            }
         }

         // Exactly four bags follow, each preceded by its short bag type. readItemList reads them,
         // so it relies on the catalog tables just filled.
         for(int i = 0; i < 4; ++i) {
            short bagType = packet.readShort();
            ItemBag bag = this.readItemList(packet, bagType);
            Player.instance.setEquipSlot(bagType, bag);
         }

         short taskCount = packet.readShort();

         // closeDialog is called once per task, so with zero tasks it is not called at all.
         for(int i = 0; i < taskCount; ++i) {
            TaskRecord task = new TaskRecord();
            task.load(packet.reader.stream, "task");
            Player.instance.addQuest(task);
            MainMIDlet.closeDialog();
         }

         // The faction count is a single byte. Each record is tag, name, a grade byte, then two
         // ints stored as "sld" and "msld".
         short factionCount = (short)packet.readByte();

         for(int i = 0; i < factionCount; ++i) {
            Record faction = new Record();
            faction.setString("tag", packet.readString());
            faction.setString("name", packet.readString());
            faction.setInt("grade", packet.readByte());
            faction.setInt("sld", packet.readInt());
            faction.setInt("msld", packet.readInt());
            Player.instance.registerTag(faction);
         }

         this.extraTable = new Hashtable();
         short extraCount = packet.readShort();

         for(int i = 0; i < extraCount; ++i) {
            this.putExtra(packet.readInt(), packet.readString());
         }

         Player.instance.loadHeadImage();
         Player.refreshAll();
         ChatSettings.instance = new ChatSettings();
         this.loginTime = System.currentTimeMillis();
         return true;
      }
      // Packet 509 updates one equipment slot. State 0 reloads the item from the stream, -1
      // returns it to loading with the slot's default icon, and any other state leaves it as it
      // was.
      case 509: {
         String type = packet.readString();
         byte state = packet.readByte();
         String slot = Formatter.slotKey(type);
         GameItem equipment = Player.instance.getItem(slot);
         if(state == 0) {
            equipment.load(packet.reader.stream, "equp");
            equipment.refresh();
         } else if(state == -1) {
            equipment.beginLoading();
            equipment.setString("icon", Formatter.iconName(slot));
         }

         // Only the hand slot, and only when no fabao is equipped, drives the "shin" skin. A
         // loading item clears it. Otherwise an "lsxn" level below 4 gives an empty skin, 4–5
         // gives suffix "_00" and 6 or more gives "_01". Example: job "wj", sex "m", level 5 gives
         // "sin_wj_m_00".
         if(slot.equals("hand") && !Player.instance.hasFabao()) {
            if(equipment.isLoading()) {
               Player.instance.setString("shin", "");
            } else {
               byte level = equipment.getByte("lsxn");
               StringBuffer skin = new StringBuffer();
               if(level >= 4) {
                  if(level < 6) {
                     skin.append((new StringBuffer("sin_")).append(Player.instance.getString("job")).append("_").append(Player.instance.getString("sex")).append("_00").toString());
                  } else {
                     skin.append((new StringBuffer("sin_")).append(Player.instance.getString("job")).append("_").append(Player.instance.getString("sex")).append("_01").toString());
                  }
               }

               Player.instance.setString("shin", skin.toString());
            }

            Player.instance.refreshSprites();
         }

         return true;
      }
      case 510: {
         // Packet 510 is queued while a battle runs, just like 505. Otherwise each of count
         // sections is read by name through readValue.
         if(MainFrameHandler.instance.queueIfBattle(packet)) {
            return true;
         }

         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            String section = packet.readString();
            Player.instance.readValue(section, packet.reader.stream);
         }

         return true;
      }
      case 511: {
         // Packet 511 carries one section, also queued during battle. A "peba" section arriving
         // while "plst" is open sets the selected pet's lock to UNLOCKED and signals the change.
         if(MainFrameHandler.instance.queueIfBattle(packet)) {
            return true;
         }

         String section = packet.readString();
         Player.instance.readValue(section, packet.reader.stream);
         if("peba".equals(section) && MainMIDlet.findScreen("plst") != null) {
            Pet pet = PetPanel.instance.selectedPet;
            if(pet != null) {
               pet.put("lock", LockIcon.UNLOCKED);
               pet.notifyChanged("lock");
            }
         }

         return true;
      }
      case 513: {
         // Packet 513 fills the role list. The array holds the larger of slotCount and roleCount.
         // roleCount roles are read, and any slots left up to slotCount get blank Players.
         // Example: 3 slots and 1 role gives index 0 read and 1–2 blank; 5 roles and 3 slots gives
         // five read roles and no blanks.
         short slotCount = packet.readShort();
         short roleCount = packet.readShort();
         short filled;
         if(roleCount > slotCount) {
            filled = slotCount;
         } else {
            filled = roleCount;
         }

         Player[] roles = new Player[roleCount > slotCount?roleCount:slotCount];

         for(int i = 0; i < roleCount; ++i) {
            roles[i] = new Player(packet.reader.stream, "srle");
         }

         if(filled < slotCount) {
            for(int i = filled; i < slotCount; ++i) {
               roles[i] = new Player();
            }
         }

         // Loads and shows the screen only if it is not open, then closes any menu or popup over
         // it.
         Widget screen = MainMIDlet.findScreen("rllt");
         if(screen == null) {
            screen = MainMIDlet.loadScreen("rllt", null);
            MainMIDlet.show(screen);
         }

         MainMIDlet.closeMenu();
         MainMIDlet.closePopup();
         ItemList list = (ItemList)screen.getChild("lt");
         list.clear();

         for(int i = 0; i < roles.length; ++i) {
            list.add(roles[i]);
         }

         Container area = (Container)screen.getChild("inar");
         // The page follows the first entry: a loading role gets the creation page "rllt2", a
         // loaded one gets "rllt1". This is the same test "chang" uses when an entry is picked.
         if(roles[0].isLoading()) {
            area.setCurrent(((Menu2)screen).getPage((Object)"rllt2"));
         } else {
            area.setCurrent(((Menu2)screen).getPage((Object)"rllt1"));
         }

         MainMIDlet.refreshDisplay();
         list.getFirst().refresh();
         list.getFirst().select();
         MainMIDlet.show(screen);
         ImageLoader.instance.clear();
         return true;
      }
      case 514:
         return true;
      case 516:
         return true;
      case 517:
         // Packet 517 shows the message, then re-evaluates the stat buttons if "rlif" is open.
         // Packet 518 only re-evaluates them.
         MainMIDlet.showMessage(packet.readString());
         refreshStatButtons(MainMIDlet.findScreen("rlif"));
         return true;
      case 518:
         refreshStatButtons(MainMIDlet.findScreen("rlif"));
         return true;
      case 520: {
         // Packet 520 builds the fly screen. The place list comes first: per entry a name and two
         // coordinates, kept as decimal strings under "x" and "y".
         this.flyMenuData = null;
         Menu2 screen = MainMIDlet.openScreen("flyg", new Attributes());
         ItemList placeList = (ItemList)screen.getChild("flct");
         placeList.clear();
         short placeCount = packet.readShort();

         for(int i = 0; i < placeCount; ++i) {
            Attributes place = new Attributes();
            String name = packet.readString();
            int x = packet.readCoordinate();
            int y = packet.readCoordinate();
            place.put("left", name);
            place.put("name", name);
            place.put("x", (new StringBuffer()).append(x).toString());
            place.put("y", (new StringBuffer()).append(y).toString());
            placeList.add(place);
         }

         // Saved slots are then stored by id. Every saved entry is read even when its id lies
         // outside [0, slotCount), so the stream stays aligned, but such entries are dropped.
         short savedCount = packet.readShort();
         short slotCount = packet.readShort();
         ItemList slotList = (ItemList)screen.getChild("flro");
         slotList.clear();
         Object[][] slots = new Object[slotCount][];

         for(int i = 0; i < savedCount; ++i) {
            int slotId = packet.readInt();
            String slotName = packet.readString();
            String slotX = (new StringBuffer()).append(packet.readCoordinate()).toString();
            String slotY = (new StringBuffer()).append(packet.readCoordinate()).toString();
            if(slotId >= 0 && slotId < slots.length) {
               slots[slotId] = new Object[4];
               slots[slotId][0] = (new StringBuffer()).append(slotId).toString();
               slots[slotId][1] = slotName;
               slots[slotId][2] = slotX;
               slots[slotId][3] = slotY;
            }
         }

         // Every slot index gets a row labelled with its index plus one, so id 0 shows as 1. Empty
         // slots keep their index as "rid" with a blank name and x/y "0". Example: slotCount 3
         // with one saved id 1 gives rows for empty 0, saved 1 and empty 2.
         for(int i = 0; i < slots.length; ++i) {
            Attributes entry = new Attributes();
            if(slots[i] == null) {
               entry.put("left", (new StringBuffer("Vị trí")).append(i + 1).toString());
               entry.put("right", "");
               entry.put("rid", (new StringBuffer()).append(i).toString());
               entry.put("name", "");
               entry.put("x", "0");
               entry.put("y", "0");
            } else {
               entry.put("left", (new StringBuffer("Vị trí")).append(i + 1).toString());
               entry.put("right", slots[i][1]);
               entry.put("rid", slots[i][0]);
               entry.put("name", slots[i][1]);
               entry.put("x", slots[i][2]);
               entry.put("y", slots[i][3]);
            }

            slotList.add(entry);
         }

         return true;
      }
      case 521: {
         // Packet 521 rewrites the picked entry in place when its "rid" equals the saved slot id.
         // Menu and popup close whenever "flyg" is open. The fields are read first either way.
         int slotId = packet.readInt();
         String name = packet.readString();
         int x = packet.readCoordinate();
         int y = packet.readCoordinate();
         if(MainMIDlet.findScreen("flyg") != null) {
            if(this.flyMenuData.getString("rid").equals((new StringBuffer()).append(slotId).toString())) {
               this.flyMenuData.put("left", (new StringBuffer("Vị trí")).append(slotId + 1).toString());
               this.flyMenuData.put("right", name);
               this.flyMenuData.put("rid", (new StringBuffer()).append(slotId).toString());
               this.flyMenuData.put("name", name);
               this.flyMenuData.put("x", (new StringBuffer()).append(x).toString());
               this.flyMenuData.put("y", (new StringBuffer()).append(y).toString());
            }

            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
         }

         return true;
      }
      case 522: {
         // Packet 522 blanks the picked entry the same way: empty name, x/y "0", and the same rid.
         int slotId = packet.readInt();
         if(MainMIDlet.findScreen("flyg") != null) {
            if(this.flyMenuData.getString("rid").equals((new StringBuffer()).append(slotId).toString())) {
               this.flyMenuData.put("right", "");
               this.flyMenuData.put("rid", (new StringBuffer()).append(slotId).toString());
               this.flyMenuData.put("name", "");
               this.flyMenuData.put("x", "0");
               this.flyMenuData.put("y", "0");
            }

            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
         }

         return true;
      }
      case 523: {
         // Packet 523 shows another player's equipment. Ten placeholder items, one per slot name
         // with that slot's default icon, are keyed by the slot names the packet uses.
         Attributes viewed = new Attributes();
         Record headSlot = new GameItem();
         headSlot.setString("icon", Formatter.iconName("head"));
         Record bosomSlot = new GameItem();
         bosomSlot.setString("icon", Formatter.iconName("bosom"));
         Record feetSlot = new GameItem();
         feetSlot.setString("icon", Formatter.iconName("feet"));
         Record handSlot = new GameItem();
         handSlot.setString("icon", Formatter.iconName("hand"));
         Record wristSlot = new GameItem();
         wristSlot.setString("icon", Formatter.iconName("wrist"));
         Record beltSlot = new GameItem();
         beltSlot.setString("icon", Formatter.iconName("belt"));
         Record waistSlot = new GameItem();
         waistSlot.setString("icon", Formatter.iconName("waist"));
         Record fingerSlot = new GameItem();
         fingerSlot.setString("icon", Formatter.iconName("finger"));
         Record neckSlot = new GameItem();
         neckSlot.setString("icon", Formatter.iconName("neck"));
         Record fabaoSlot = new GameItem();
         fabaoSlot.setString("icon", Formatter.iconName("fabao"));
         viewed.put("head", (Object)headSlot);
         viewed.put("bosom", (Object)bosomSlot);
         viewed.put("feet", (Object)feetSlot);
         viewed.put("hand", (Object)handSlot);
         viewed.put("wrist", (Object)wristSlot);
         viewed.put("belt", (Object)beltSlot);
         viewed.put("waist", (Object)waistSlot);
         viewed.put("finger", (Object)fingerSlot);
         viewed.put("neck", (Object)neckSlot);
         viewed.put("fabao", (Object)fabaoSlot);
         short count = packet.readShort();

         // Each entry's slot string selects a placeholder, which then gets id, icon, name and
         // colour. Its type is forced to "pequp", and it is marked as loaded.
         for(int i = 0; i < count; ++i) {
            GameItem equipment = (GameItem)viewed.get(packet.readString());
            equipment.setInt("id", packet.readInt());
            equipment.setString("icon", packet.readString());
            equipment.setString("name", packet.readString());
            equipment.setString("color", packet.readString());
            equipment.setString("type", "pequp");
            equipment.setLoading(false);
            equipment.refresh();
         }

         viewed.put("name", packet.readString());
         viewed.put("grade", packet.readShort());
         viewed.put("job", Formatter.jobName(packet.readString()));
         viewed.put("id", packet.readInt());
         // Five strings are read and discarded so the packet is fully consumed before the screen
         // opens.
         packet.readString();
         packet.readString();
         packet.readString();
         packet.readString();
         packet.readString();
         MainMIDlet.closeDialog();
         MainMIDlet.closePopup();
         MainMIDlet.closeMenu();
         MainMIDlet.openScreen("ckzb", viewed);
         return true;
      }
      case 524: {
         // Packet 524 removes SkillFrame's selected item from the "scil" list when "skll" is open,
         // unregisters it as a tag and clears the selection.
         Record skill = SkillFrame.instance.selectedItem;
         Widget screen = MainMIDlet.findScreen("skll");
         if(screen != null) {
            ((ItemList)screen.getChild("scil")).remove(skill);
            MainMIDlet.closeDialog();
         }

         Player.instance.unregisterTag(skill);
         SkillFrame.instance.selectedItem = null;
         return true;
      }
      case 525: {
         // Packet 525 opens "cksw" if needed and lists rows of a string and an int.
         Widget screen = MainMIDlet.findScreen("cksw");
         ItemList list = (ItemList)(screen == null?MainMIDlet.openScreen("cksw", null):screen).getChild("list");
         list.clear();
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            Attributes entry = new Attributes();
            entry.put("left", packet.readString());
            entry.put("right", packet.readInt());
            list.add(entry);
         }

         return true;
      }
      // Titles list, paged by MainFrameHandler. A title with state 1 gets the in-use suffix and
      // becomes currentTitle.
      case 528: {
         Widget screen = MainMIDlet.findScreen("usch");
         if(screen == null) {
            screen = MainMIDlet.openScreen("usch", null);
            MainFrameHandler.setButtonsVisible(screen, null, new String[]{"usech", "remch"});
         }

         ItemList list = (ItemList)screen.getChild("list");
         // The two shorts are read in argument order, before the entry count.
         MainFrameHandler.instance.updatePageLabel(list, packet.readShort(), packet.readShort(), screen.getChild("page"));
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            Record title = new Record();
            title.setInt("id", packet.readInt());
            title.setString("name", packet.readString());
            byte state = packet.readByte();
            title.setInt("state", state);
            title.setString("desc", packet.readString());
            // The label is the name, plus the in-use suffix when state is 1.
            String label = (new StringBuffer()).append(title.getName()).append(state == 1?"(Đang sử dụng)":"").toString();
            title.setString("left", label);
            title.put("left", label);
            if(state == 1) {
               this.currentTitle = title;
            }

            list.add(title);
         }

         MainFrameHandler.instance.finishList(list);
         return true;
      }
      case 529:
         // Packet 529 answers a use or remove request on the title screen without reading the
         // packet. If the pending title is the current one, its state flips. Otherwise the old
         // title loses its suffix and state, and the pending one gains both and becomes current.
         // Example: A in use, B used → A plain, B marked.
         if(this.currentTitle == this.pendingItem) {
            byte state = (byte)(this.pendingItem.getByte("state") == 1?0:1);
            this.pendingItem.setInt("state", state);
            this.pendingItem.put("left", (new StringBuffer()).append(this.currentTitle.getName()).append(state == 1?"(Đang sử dụng)":"").toString());
         } else {
            if(this.currentTitle != null) {
               this.currentTitle.setInt("state", 0);
               this.currentTitle.put("left", this.currentTitle.getName());
            }

            if(this.pendingItem != null) {
               this.pendingItem.setInt("state", 1);
               this.pendingItem.put("left", (new StringBuffer()).append(this.pendingItem.getName()).append("(Đang sử dụng)").toString());
               this.currentTitle = this.pendingItem;
            }
         }

         // Only the list row of the pending title is redrawn, and it is taken from the current
         // screen's "list".
         if(this.pendingItem != null) {
            ((BattleWidget)((ItemList)Game.getCurrentScreen().getChild("list")).getItemWidget(this.pendingItem)).refresh();
         }

         return true;
      case 530: {
         // Packet 530 opens "ckxg" if needed, clears the selection and lists effects. Each row
         // holds an int id, a name, a state string and a description, with the state shown in the
         // right column.
         Widget screen = MainMIDlet.findScreen("ckxg");
         this.pendingItem = null;
         ItemList list = (ItemList)(screen == null?MainMIDlet.openScreen("ckxg", null):screen).getChild("list");
         list.clear();
         short count = packet.readShort();

         for(int i = 0; i < count; ++i) {
            Record effect = new Record();
            effect.setInt("id", packet.readInt());
            effect.setString("name", packet.readString());
            effect.setString("state", packet.readString());
            effect.setString("desc", packet.readString());
            effect.put("left", effect.getName());
            effect.put("right", effect.getString("state"));
            list.add(effect);
         }

         return true;
      }
      case 531: {
         // Packet 531 removes the selected effect from the list when "ckxg" is open and clears the
         // selection.
         Widget screen = MainMIDlet.findScreen("ckxg");
         if(screen != null) {
            ((ItemList)screen.getChild("list")).remove(this.pendingItem);
         }

         this.pendingItem = null;
         return true;
      }
      case 532:
         // Packet 532 resends group 2, command 1 with the session id and server id. This is the
         // request "go"/"rllt" sends after connecting.
         sender.createPacket((byte)2, (byte)1).writeInt(MainMIDlet.session.getId()).writeInt(MainFrameHandler.instance.serverId).send();
         return true;
      case 533:
         return true;
      case 534:
         return true;
      case 535: {
         // Packet 535 closes "bgxl" and stores three bytes as stage flag, pending move and fly
         // restriction. "fset" checks the fly restriction.
         Widget screen = MainMIDlet.findScreen("bgxl");
         if(screen != null) {
            screen.close();
         }

         byte state = packet.readByte();
         byte subState = packet.readByte();
         byte stateLevel = packet.readByte();
         Player.instance.setStageFlag(state);
         Player.instance.setPendingMove(subState);
         Player.instance.setFlyRestricted(stateLevel);
         if(Player.instance.isMounted()) {
            ClientCommandHandler.disposeScreens();
            // Neighbours two tiles away, tried in order: (+2,0), then the diagonals and axes round
            // to (+2,-2). If no tryMoveTo succeeds, the sprite stays put.
            int[] offsetsX = new int[]{2, 2, 0, -2, -2, -2, 0, 2};
            int[] offsetsY = new int[]{0, 2, 2, 2, 0, -2, -2, -2};
            int tileX = Player.instance.getCharacter().getTileX();
            int tileY = Player.instance.getCharacter().getTileY();

            // Moves the sprite to the first free tile around it.
            for(int i = 0; i < offsetsX.length; ++i) {
               if(Player.instance.getCharacter().tryMoveTo(offsetsX[i] + tileX, offsetsY[i] + tileY)) {
                  break;
               }
            }
         }

         return true;
      }
      case 539:
         // Packet 539 sends mode 0 for the player's own id.
         sendTargetAction(Player.instance.getId(), (byte)0);
         return true;
      case 540: {
         // Packet 540 fills the player's own profile "wdzp" or, failing that, another player's
         // "ckzp". With neither open, nothing is read. It stores the role id in the screen data,
         // where the "ckzp" commands read it back.
         Widget screen = MainMIDlet.findScreen("wdzp");
         if(screen == null) {
            screen = MainMIDlet.findScreen("ckzp");
         }

         if(screen == null) {
            return true;
         }

         int roleId = packet.readInt();
         screen.getData().put("roleid", roleId);
         this.roleName = packet.readString();
         this.roleCity = packet.readString();
         // Name and city go into whichever edit fields or labels the screen has, so one handler
         // serves both the editable and the read-only profile.
         EditField nameField = (EditField)screen.getChild("sname");
         if(nameField != null) {
            nameField.setText(this.roleName);
         }

         BattleWidget nameLabel = (Label)screen.getChild("cname");
         if(nameLabel != null) {
            nameLabel.setText(this.roleName);
         }

         EditField cityField = (EditField)screen.getChild("scity");
         if(cityField != null) {
            cityField.setText(this.roleCity);
         }

         BattleWidget cityLabel = (Label)screen.getChild("ccity");
         if(cityLabel != null) {
            cityLabel.setText(this.roleCity);
         }

         ((Label)screen.getChild("smeili")).setText((new StringBuffer()).append(packet.readInt()).toString());
         ((Label)screen.getChild("sxhs")).setText((new StringBuffer()).append(packet.readInt()).toString());
         ((Label)screen.getChild("sjds")).setText((new StringBuffer()).append(packet.readInt()).toString());
         this.roleDesc = packet.readString();
         TextBox2 descBox = (TextBox2)screen.getChild("sdes");
         if(descBox != null) {
            descBox.setText(this.roleDesc);
         }

         // After filling the screen, mode 0 is sent for the shown role.
         sendTargetAction(roleId, (byte)0);
         return true;
      }
      case 541: {
         // Packet 541 carries the profile image. A flag byte of 1 returns false, leaving the
         // packet unhandled. A length of 0 or less leaves the image null.
         Image image = null;
         Widget screen = MainMIDlet.findScreen("wdzp");
         if(screen == null) {
            screen = MainMIDlet.findScreen("ckzp");
         }

         if(screen == null) {
            return true;
         } else if(packet.readByte() == 1) {
            return false;
         } else {
            int length = packet.readInt();

            // Any failure in the try, a negative length among them, is logged and leaves the image
            // null. A null image leaves the "simage" widget unchanged.
            try {
               byte[] data = new byte[length];
               if(length > 0) {
                  packet.readFully(data);
                  image = new Image(data);
               } else {
                  image = null;
               }
            } catch (Exception exception) {
               Logger.error("jpegXây dựng", exception);
            }

            if(image == null) {
               return true;
            } else {
               ((ImageWidget)screen.getChild("simage")).setImage(image);
               return true;
            }
         }
      }
      case 542: {
         // Packet 542 closes the player's own profile screen if it is open.
         Widget screen = MainMIDlet.findScreen("wdzp");
         if(screen != null) {
            screen.close();
         }

         return true;
      }
      default:
         return false;
      }
   }

   /**
    * handleMenuCommand runs first, then blocks for each open screen, in the order written. A
    * command name used by several screens goes to the first open one: "check" on "wdzp" before
    * "ckzp", "cgif" on "rlif" before "flyg" and "syse", "menu" on "usch" before "ckxg". An
    * unrecognised command falls through to the later blocks, and the method ends with false.
    */
   @Override
   public final boolean handleCommand(Object command, Object[] args) {
      if(this.handleMenuCommand(command, args)) {
         return true;
      }

      Widget roleScreen = MainMIDlet.findScreen("rllt");
      if(roleScreen != null) {
         if("exitmain".equals(command)) {
            MainFrameHandler.instance.exitToMainMenu();
            return true;
         }

         if("sexs".equals(command)) {
            this.sex = (String)args[0];
            // Each appearance command stores args[0], then re-applies every choice with the
            // current text of the name field.
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("jobs".equals(command)) {
            this.job = (String)args[0];
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("cloths".equals(command)) {
            this.clothes = (String)args[0];
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("heads".equals(command)) {
            this.head = (String)args[0];
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("headsd".equals(command)) {
            // "headsd" cycles the head 01→02→03→01 and "headsu" cycles it 01→03→02→01. Any other
            // value becomes 01. The preview path joins sex and head: "m" with "02" gives
            // "rlt_m_02.cpng".
            if("01".equals(this.head)) {
               this.head = "02";
            } else if("02".equals(this.head)) {
               this.head = "03";
            } else {
               this.head = "01";
            }

            ((ImageWidget)roleScreen.getChild("headI")).setImagePath((new StringBuffer("rlt_")).append(this.sex).append("_").append(this.head).append(".cpng").toString());
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("headsu".equals(command)) {
            if("01".equals(this.head)) {
               this.head = "03";
            } else if("03".equals(this.head)) {
               this.head = "02";
            } else {
               this.head = "01";
            }

            ((ImageWidget)roleScreen.getChild("headI")).setImagePath((new StringBuffer("rlt_")).append(this.sex).append("_").append(this.head).append(".cpng").toString());
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("coloru".equals(command)) {
            // "coloru" cycles the clothes 01→03→02→01 and "colord" cycles them 01→02→03→01. The
            // preview becomes "ui_loin_" plus the value plus ".cpng".
            if("01".equals(this.clothes)) {
               this.clothes = "03";
            } else if("03".equals(this.clothes)) {
               this.clothes = "02";
            } else {
               this.clothes = "01";
            }

            ((ImageWidget)roleScreen.getChild("colorI")).setImagePath((new StringBuffer("ui_loin_")).append(this.clothes).append(".cpng").toString());
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("colord".equals(command)) {
            if("01".equals(this.clothes)) {
               this.clothes = "02";
            } else if("02".equals(this.clothes)) {
               this.clothes = "03";
            } else {
               this.clothes = "01";
            }

            ((ImageWidget)roleScreen.getChild("colorI")).setImagePath((new StringBuffer("ui_loin_")).append(this.clothes).append(".cpng").toString());
            this.applyAppearance(this.sex, this.job, this.head, this.clothes, ((EditField)roleScreen.getChild("name")).getText());
            return true;
         }

         if("dlrl".equals(command)) {
            // "dlrl" (group 2, command 20) and "slrl" (command 4, with the session id) act only on
            // a loaded role. An empty slot's loading role sends nothing.
            if(!this.role.isLoading()) {
               sender.createPacket((byte)2, (byte)20).writeInt(this.role.getId()).send();
            }

            return true;
         }

         if("slrl".equals(command)) {
            if(!this.role.isLoading()) {
               sender.createPacket((byte)2, (byte)4).writeInt(this.role.getId()).writeInt(sender.getSessionId()).send();
            }

            return true;
         }

         if("cjjs".equals(command)) {
            // "cjjs" rejects a null or empty name with a prompt. Otherwise it sends job, sex,
            // head, clothes and name in that order and drops role.
            String name = ((EditField)roleScreen.getChild("name")).getText();
            if(name != null && !"".equals(name)) {
               sender.createPacket((byte)2, (byte)2).writeString(this.job).writeString(this.sex).writeString(this.head).writeString(this.clothes).writeString(name).send();
               this.role = null;
               return true;
            }

            MainMIDlet.showMessage(Game.formatString("input_mes", new String[]{"Tên nhân vật"}));
            return true;
         }

         if("chang".equals(command)) {
            // "chang" receives the picked list widget in args[0] and its Player in args[1]. Every
            // loading entry shows its "cjim" marker and loses its animation, while loaded entries
            // hide the marker. The picked entry's marker is then hidden.
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            Widget selected = (Widget)args[0];
            Container area = (Container)roleScreen.getChild("inar");
            area.clear();
            this.role = (Player)args[1];

            for(Widget entry = ((ItemList)roleScreen.getChild("lt")).getFirst(); entry != null; entry = entry.nextSibling) {
               Player entryRole = (Player)entry.getData();
               if(entryRole.isLoading()) {
                  entry.getChild("cjim").setVisible(true);
                  entryRole.setAnimation(null);
                  entryRole.notifyChanged("anmt");
               } else {
                  entry.getChild("cjim").setVisible(false);
               }
            }

            BattleWidget actionButton = (BattleWidget)roleScreen.getChild("rme");
            Widget page;
            if(this.role.isLoading()) {
               page = ((Menu2)roleScreen).getPage((Object)"rllt2");
               selected.getChild("cjim").setVisible(false);
               this.sex = "m";
               this.job = "wj";
               this.head = "01";
               this.clothes = "01";
               // An empty slot gets the default choices, pre-selects the matching toggles (the
               // head option name is "h" plus the head value, e.g. "h01") and builds a nameless
               // preview. The action button then switches to "cjjs".
               String sexKey = this.sex;
               String jobKey = this.job;
               String headKey = this.head;
               String clothesKey = this.clothes;
               ((ToggleGroup)page.getChild("sex")).select((ToggleOption)page.getChild(sexKey), true);
               ((ToggleGroup)page.getChild("job")).select((ToggleOption)page.getChild(jobKey), true);
               MainMIDlet.closeMenu();
               MainMIDlet.closePopup();
               ((ToggleGroup)page.getChild("head")).select((ToggleOption)page.getChild((new StringBuffer("h")).append(headKey).toString()), true);
               ((ToggleGroup)page.getChild("color")).select((ToggleOption)page.getChild(clothesKey), true);
               this.applyAppearance(this.sex, this.job, this.head, this.clothes, "");
               if(actionButton != null) {
                  actionButton.setText("Tạo");
                  actionButton.setAction("cjjs");
               }
            } else {
               // A loaded role gets its name, job and grade copied into the labels, and the action
               // button switches to "slrl".
               page = ((Menu2)roleScreen).getPage((Object)"rllt1");
               selected.getChild("cjim").setVisible(false);
               ((Label)page.getChild("name")).setText(this.role.getName());
               ((Label)page.getChild("job")).setText((String)this.role.getProperty("job"));
               ((Label)page.getChild("grade")).setText(this.role.getGrade());
               if(actionButton != null) {
                  actionButton.setText("Vào");
                  actionButton.setAction("slrl");
               }
            }

            area.setCurrent(page);
            return true;
         }
      }

      Widget profileScreen = MainMIDlet.findScreen("wdzp");
      if(profileScreen != null) {
         if("wdzpc".equals(command)) {
            // "wdzpc" closes the screen without sending when name, city and description all equal
            // the values from packet 540. Otherwise it sends group 2, command 30 with all three,
            // nulls as empty strings.
            String name = ((EditField)profileScreen.getChild("sname")).getText();
            String city = ((EditField)profileScreen.getChild("scity")).getText();
            TextBox2 descBox = (TextBox2)profileScreen.getChild("sdes");
            String desc;
            if(descBox != null) {
               desc = descBox.getText();
            } else {
               desc = this.defaultDesc;
            }

            if(name.equals(this.roleName) && city.equals(this.roleCity) && desc.equals(this.roleDesc)) {
               profileScreen.close();
            } else {
               sender.createPacket((byte)2, (byte)30).writeString(name == null?"":name).writeString(city == null?"":city).writeString(desc == null?"":desc).send();
            }

            return true;
         }

         if("write".equals(command)) {
            // "write" opens a 30-character input whose action "puts(this)" hands the field back as
            // args[0] of "puts".
            EditField input = new EditField();
            input.setMaxLength(30);
            input.setAction("puts(this)");
            input.show();
            return true;
         }

         if("puts".equals(command)) {
            this.defaultDesc = ((EditField)args[0]).getText();
            TextBox2 descBox = (TextBox2)profileScreen.getChild("sdes");
            if(descBox != null) {
               descBox.setText(this.defaultDesc);
            }

            return true;
         }

         if("check".equals(command)) {
            // "check" on the own profile sends mode 1 for the player's own id.
            sendTargetAction(Player.instance.getId(), (byte)1);
            return true;
         }
      }

      Widget otherProfileScreen = MainMIDlet.findScreen("ckzp");
      if(otherProfileScreen != null) {
         // roleid was stored in the screen data by packet 540; the commands below act on that
         // role.
         int roleId = otherProfileScreen.getData().getInt("roleid");
         if("jfriend".equals(command)) {
            ClientCommandHandler.addFriend(roleId);
            return true;
         }

         if("zsxh".equals(command)) {
            MainMIDlet.show(((Menu)otherProfileScreen).getMenu("xhmenu"));
            return true;
         }

         if("zsegg".equals(command)) {
            MainMIDlet.show(((Menu)otherProfileScreen).getMenu("eggmenu"));
            return true;
         }

         if("zs".equals(command)) {
            // "zs" takes a kind string and an amount as a decimal string in args[0] and args[1]. A
            // non-numeric amount makes parseInt throw.
            String kind = (String)args[0];
            int amount = Integer.parseInt((String)args[1]);
            ClientCommandHandler.instance.sendLookRequest(roleId, kind, amount);
            return true;
         }

         if("check".equals(command)) {
            sendTargetAction(roleId, (byte)1);
            return true;
         }

         if("ckmes".equals(command)) {
            MainMIDlet.showDialog(this.roleDesc, new String[]{"Quay lại"}, new String[]{"close"});
            return true;
         }
      }

      if(this.handleLocalCommand(command)) {
         return true;
      }

      Widget flyScreen = MainMIDlet.findScreen("flyg");
      if(flyScreen != null) {
         if("cgif".equals(command)) {
            ((Container)((Container)flyScreen.getChild("inar")).getCurrent().getContent()).nextTab();
            return true;
         }

         if("cmen".equals(command)) {
            // "cmen" picks a place from the place list; only the fly button is enabled.
            this.flyMenuData = (Attributes)args[0];
            String[] shown = new String[]{"ftxt"};
            String[] hidden = new String[]{"fdel", "fset"};
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            Menu menu = ((Menu2)flyScreen).getMenu("menu");
            String label = (new StringBuffer("Bay đến ")).append(this.flyMenuData.getString("name")).toString();
            ((BattleWidget)menu.getChild("ftxt")).setText(label);
            MainFrameHandler.setButtonsEnabled(menu, shown, hidden);
            MainMIDlet.show(menu);
            return true;
         }

         if("rmen".equals(command)) {
            this.flyMenuData = (Attributes)args[0];
            String[] shown;
            String[] hidden;
            // "rmen" picks a saved slot. An empty one (name "") enables only "fset", and a filled
            // one enables fly and delete.
            if("".equals(this.flyMenuData.getString("name"))) {
               shown = new String[]{"fset"};
               hidden = new String[]{"ftxt", "fdel"};
            } else {
               shown = new String[]{"ftxt", "fdel"};
               hidden = new String[]{"fset"};
            }

            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            Menu menu = ((Menu2)flyScreen).getMenu("menu");
            String label = (new StringBuffer("Bay đến ")).append(this.flyMenuData.getString("name")).toString();
            ((BattleWidget)menu.getChild("ftxt")).setText(label);
            MainFrameHandler.setButtonsEnabled(menu, shown, hidden);
            MainMIDlet.show(menu);
            return true;
         }

         if("ftxt".equals(command)) {
            if(this.flyMenuData == null) {
               return true;
            }

            // "ftxt" parses x and y from the entry's strings and switches to the map screen. It
            // then sends group 3, command 5 with map id, name and both coordinates as bytes, and
            // clears the selection.
            String name = this.flyMenuData.getString("name");
            int x = Integer.parseInt(this.flyMenuData.getString("x"));
            int y = Integer.parseInt(this.flyMenuData.getString("y"));
            MainMIDlet.show(ClientCommandHandler.instance.getRiskScreen());
            sender.createPacket((byte)3, (byte)5).writeInt(RiskScene.instance.getMapId()).writeString(name).writeByte(x).writeByte(y).send();
            this.flyMenuData = null;
            return true;
         }

         if("fset".equals(command)) {
            if(this.flyMenuData == null) {
               return true;
            }

            // "fset" is refused while the fly restriction from packet 535 holds. Otherwise it
            // saves the player's current tile under the entry's "rid".
            if(Player.instance.isFlyRestricted()) {
               MainMIDlet.showMessage(Game.getText("role_fxq0"));
               return true;
            }

            sender.createPacket((byte)2, (byte)9).writeInt(Integer.parseInt(this.flyMenuData.getString("rid"))).writeByte(Player.instance.getCharacter().getTileX()).writeByte(Player.instance.getCharacter().getTileY()).send();
            return true;
         }

         if("fdel".equals(command)) {
            if(this.flyMenuData == null) {
               return true;
            }

            // "fdel" sends the entry's rid, name and coordinates. Packet 522 then blanks the entry
            // on screen.
            sender.createPacket((byte)2, (byte)10).writeInt(Integer.parseInt(this.flyMenuData.getString("rid"))).writeString(this.flyMenuData.getString("name")).writeByte(Integer.parseInt(this.flyMenuData.getString("x"))).writeByte(Integer.parseInt(this.flyMenuData.getString("y"))).send();
            return true;
         }
      }

      Widget titleScreen = MainMIDlet.findScreen("usch");
      if(titleScreen != null) {
         if("des".equals(command)) {
            // "des" on a paging row (isPageEntry) requests the next page instead of showing a
            // description.
            this.pendingItem = (Record)args[0];
            if(MainFrameHandler.instance.isPageEntry((Attributes)this.pendingItem)) {
               sender.createPacket((byte)2, (byte)16).writeShort(MainFrameHandler.instance.nextPage()).send();
            } else {
               ((TextBox2)titleScreen.getChild("desc")).setText(this.pendingItem.getString("desc"));
               MainMIDlet.closeMenu();
               MainMIDlet.closePopup();
            }
            return true;
         }

         if("menu".equals(command)) {
            this.pendingItem = (Record)args[0];
            if(this.pendingItem == null) {
               MainMIDlet.showMessage("Bạn hiện không có danh hiệu có thể dùng ");
            } else {
               Menu menu = ((Menu2)titleScreen).getMenu("chmu");
               // The menu shows paging items as MainFrameHandler reports, plus use (item4) for a
               // title not in use or remove (item5) for one in use.
               menu.getChild("item1").setVisible(MainFrameHandler.instance.hasPrevPage());
               menu.getChild("item2").setVisible(MainFrameHandler.instance.hasNextPage());
               menu.getChild("item3").setVisible(MainFrameHandler.instance.hasManyPages());
               byte state = this.pendingItem.getByte("state");
               menu.getChild("item4").setVisible(state == 0);
               menu.getChild("item5").setVisible(state == 1);
               MainMIDlet.show(menu);
            }
            return true;
         }

         if("pgup".equals(command)) {
            sender.createPacket((byte)2, (byte)16).writeShort(MainFrameHandler.instance.prevPage()).send();
            return true;
         }

         if("pgdw".equals(command)) {
            sender.createPacket((byte)2, (byte)16).writeShort(MainFrameHandler.instance.nextPage()).send();
            return true;
         }

         if("jump".equals(command)) {
            // "jump" asks for a number from 1 to the page count; "onac" receives it.
            MainMIDlet.showNumberInput("", 1, MainFrameHandler.instance.getPageCount(), null, "Nhập số trang ");
            return true;
         }

         if("onac".equals(command)) {
            int page = MainMIDlet.getInputNumber();
            // The typed page becomes the requested page before its offset (pageOffset) is sent.
            MainFrameHandler.instance.pageIndex = page;
            sender.createPacket((byte)2, (byte)16).writeShort(MainFrameHandler.instance.pageOffset()).send();
            return true;
         }

         if("usetitle".equals(command)) {
            // "usetitle" sends group 2, command 17 with byte 1 only for a title not in use, and
            // "cxtitle" sends byte 0 only for one in use.
            if(this.pendingItem != null && this.pendingItem.getByte("state") == 0) {
               sender.createPacket((byte)2, (byte)17).writeInt(this.pendingItem.getId()).writeByte(1).send();
            }
            return true;
         }

         if("cxtitle".equals(command)) {
            if(this.pendingItem != null && this.pendingItem.getByte("state") == 1) {
               sender.createPacket((byte)2, (byte)17).writeInt(this.pendingItem.getId()).writeByte(0).send();
            }
            return true;
         }
      }

      Widget effectScreen = MainMIDlet.findScreen("ckxg");
      if(effectScreen != null) {
         // Menu and popup close for every command that reaches this block while "ckxg" is open,
         // including commands it does not handle.
         MainMIDlet.closeMenu();
         MainMIDlet.closePopup();
         if("menu".equals(command)) {
            this.pendingItem = (Record)args[0];
            if(this.pendingItem == null) {
               return true;
            }

            MainMIDlet.show(((Menu2)effectScreen).getMenu("xgmu"));
            return true;
         }

         if("desc".equals(command)) {
            if(this.pendingItem != null) {
               MainMIDlet.showDialog(this.pendingItem.getString("desc"), new String[]{"Quay lại"}, new String[]{"close"});
            }

            return true;
         }

         if("loseeff".equals(command)) {
            if(this.pendingItem != null) {
               // "loseeff" sends group 2, command 19 with the selected effect's id.
               sender.createPacket((byte)2, (byte)19).writeInt(this.pendingItem.getId()).send();
            }
            return true;
         }
      }

      Widget equipScreen = MainMIDlet.findScreen("ckzb");
      if(equipScreen != null) {
         if("mene".equals(command)) {
            // "mene" opens the item menu only for a loaded item, with that item as the menu's
            // data.
            Record item = (GameItem)args[0];
            if(item != null && !item.isLoading()) {
               Menu menu = ((Menu)equipScreen).getMenu("ckmu");
               menu.setData((GameItem)args[0]);
               MainMIDlet.show(menu);
            }
            return true;
         }

         if("andlookequip".equals(command)) {
            Menu menu = ((Menu)equipScreen).getMenu("ckzb");
            // "andlookequip" copies the viewed player's data (from packet 523) into the "ckzb"
            // menu before showing it.
            equipScreen.getData().applyTo(menu, true);
            MainMIDlet.show(menu);
            return true;
         }

         if("lookequip".equals(command)) {
            MainMIDlet.closeDialog();
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            // "lookequip" acts on the item behind the focused widget, not on args.
            Record item = (GameItem)Game.getFocusWidget().getData();
            if(item != null && !item.isLoading()) {
               ItemMenuHandler.sendRequestWithText(item.getId(), item.getType());
            }
            return true;
         }
      }

      Widget settingsScreen = MainMIDlet.findScreen("syse");
      if(settingsScreen != null) {
         if("syseb".equals(command)) {
            // "syseb" sends the three RiskScene bytes with false (group 2, command 21), then the
            // chat channels (command 25). Off channels leave an empty segment between the "|"
            // separators, so the string always has six segments. It then dispatches "!back".
            sender.createPacket((byte)2, (byte)21).writeByte(RiskScene.turnTimer).writeByte(RiskScene.roundCounter).writeByte(RiskScene.animFrame).writeBoolean(false).send();
            StringBuffer channelList = new StringBuffer();
            channelList.append(ChatSettings.worldOff != 0?"":"world").append("|").append(ChatSettings.mapOff != 0?"":"map").append("|").append(ChatSettings.factionOff != 0?"":"factn").append("|").append(ChatSettings.groupOff != 0?"":"group").append("|").append(ChatSettings.privateOff != 0?"":"prvte").append("|").append(ChatSettings.systemOff != 0?"":"systm");
            sender.createPacket((byte)2, (byte)25).writeString("chat").writeString(channelList.toString()).writeBoolean(false).send();
            Game.dispatch(new Command("!back"));
            return true;
         }

         if("cgif".equals(command)) {
            ((Container)((Container)settingsScreen.getChild("inr")).getCurrent().getContent()).nextTab();
            return true;
         } else if("bases".equals(command)) {
            // "bases" carries the option number and a direction in args[0] and args[1]. Direction
            // 0 steps backward for options 2, 3 and 6, and any other value steps forward. Options
            // 0, 1, 2, 3 and 6 are saved locally. Options 4, 5 and 7 change only the fields that
            // "syseb" sends.
            int option = Integer.parseInt((String)args[0]);
            int direction = Integer.parseInt((String)args[1]);
            String label = "";
            switch(option) {
            case 0:
               RiskScene.sceneState = RiskScene.sceneState == 0?1:0;
               label = getOpenLabel(RiskScene.sceneState);
               MainMIDlet.settings.save("uhmp", RiskScene.sceneState);
               break;
            case 1:
               RiskScene.hudMode = RiskScene.hudMode == 0?1:0;
               label = getOpenLabel(RiskScene.hudMode);
               MainMIDlet.settings.save("umap", RiskScene.hudMode);
               break;
            case 2:
               if(direction == 0) {
                  RiskScene.decreasePanY();
               } else {
                  RiskScene.increasePanY();
               }

               label = getViewLabel(RiskScene.panY);
               MainMIDlet.settings.save("uanmt", RiskScene.panY);
               break;
            case 3:
               if(direction == 0) {
                  RiskScene.decreasePanX();
               } else {
                  RiskScene.increasePanX();
               }

               label = getViewLabel(RiskScene.panX);
               MainMIDlet.settings.save("oname", RiskScene.panX);
               break;
            case 4:
               RiskScene.turnTimer = RiskScene.turnTimer == 0?1:0;
               label = getOpenLabel(RiskScene.turnTimer);
               break;
            case 5:
               RiskScene.roundCounter = RiskScene.roundCounter == 0?1:0;
               label = getOpenLabel(RiskScene.roundCounter);
               break;
            case 6:
               if(direction == 0) {
                  int speed;
                  switch(RiskScene.defaultSpeed) {
                  case 5:
                     speed = 30;
                     break;
                  case 20:
                     speed = 5;
                     break;
                  case 30:
                     speed = 20;
                     break;
                  default:
                     speed = 10;
                  }

                  RiskScene.defaultSpeed = speed;
               } else {
                  RiskScene.defaultSpeed = cycleMapSpeed(RiskScene.defaultSpeed);
               }

               label = (new StringBuffer()).append(RiskScene.defaultSpeed).toString();
               MainMIDlet.settings.save("mapsee", RiskScene.defaultSpeed);
               break;
            case 7:
               RiskScene.animFrame = RiskScene.animFrame == 0?1:0;
               label = getCloseLabel(RiskScene.animFrame);
            }

            // The label is stored in the screen data under the option number as a string key, e.g.
            // "6".
            settingsScreen.getData().put((new StringBuffer()).append(option).toString(), label);
            MainMIDlet.refreshDisplay();
            return true;
         } else if("baop".equals(command)) {
            Attributes entry = (Attributes)args[0];
            // "baop" runs the same options from a list entry's "tag", always stepping forward, and
            // writes the label into the entry's right column.
            int option = Integer.parseInt(entry.getString("tag"));
            String label = "";
            switch(option) {
            case 0:
               RiskScene.sceneState = RiskScene.sceneState == 0?1:0;
               label = getOpenLabel(RiskScene.sceneState);
               MainMIDlet.settings.save("uhmp", RiskScene.sceneState);
               break;
            case 1:
               RiskScene.hudMode = RiskScene.hudMode == 0?1:0;
               label = getOpenLabel(RiskScene.hudMode);
               MainMIDlet.settings.save("umap", RiskScene.hudMode);
               break;
            case 2:
               RiskScene.increasePanY();
               label = getViewLabel(RiskScene.panY);
               MainMIDlet.settings.save("uanmt", RiskScene.panY);
               break;
            case 3:
               RiskScene.increasePanX();
               label = getViewLabel(RiskScene.panX);
               MainMIDlet.settings.save("oname", RiskScene.panX);
               break;
            case 4:
               RiskScene.turnTimer = RiskScene.turnTimer == 0?1:0;
               label = getOpenLabel(RiskScene.turnTimer);
               break;
            case 5:
               RiskScene.roundCounter = RiskScene.roundCounter == 0?1:0;
               label = getOpenLabel(RiskScene.roundCounter);
               break;
            case 6:
               RiskScene.defaultSpeed = cycleMapSpeed(RiskScene.defaultSpeed);
               label = (new StringBuffer()).append(RiskScene.defaultSpeed).toString();
               MainMIDlet.settings.save("mapsee", RiskScene.defaultSpeed);
               break;
            case 7:
               RiskScene.animFrame = RiskScene.animFrame == 0?1:0;
               label = getCloseLabel(RiskScene.animFrame);
            }

            entry.put("right", label);
            MainMIDlet.refreshDisplay();
            return true;
         } else if("syop".equals(command)) {
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            // "syop" flips one channel flag (1 means off) by the entry's tag. Nothing is sent
            // until "syseb".
            Attributes entry = (Attributes)args[0];
            String channel = entry.getString("tag");
            String label = "";
            if("world".equals(channel)) {
               ChatSettings.worldOff = ChatSettings.worldOff == 0?1:0;
               label = getOpenLabel(ChatSettings.worldOff);
            } else if("map".equals(channel)) {
               ChatSettings.mapOff = ChatSettings.mapOff == 0?1:0;
               label = getOpenLabel(ChatSettings.mapOff);
            } else if("factn".equals(channel)) {
               ChatSettings.factionOff = ChatSettings.factionOff == 0?1:0;
               label = getOpenLabel(ChatSettings.factionOff);
            } else if("group".equals(channel)) {
               ChatSettings.groupOff = ChatSettings.groupOff == 0?1:0;
               label = getOpenLabel(ChatSettings.groupOff);
            } else if("prvte".equals(channel)) {
               ChatSettings.privateOff = ChatSettings.privateOff == 0?1:0;
               label = getOpenLabel(ChatSettings.privateOff);
            } else if("systm".equals(channel)) {
               ChatSettings.systemOff = ChatSettings.systemOff == 0?1:0;
               label = getOpenLabel(ChatSettings.systemOff);
            }

            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            entry.put("right", label);
            return true;
         }
      }

      if("ntguide".equals(command)) {
         // "ntguide" works whatever screen is open. It stores args[0] as the player's result and
         // resumes the Script found under "script" in args[1], if there is one.
         Player.instance.result = args[0];
         Script script = (Script)((Attributes)args[1]).get("script");
         if(script != null) {
            script.proceed();
         }

         return true;
      }

      return false;
   }

   /**
    * Looks up the cached entry by the item's id and category, choosing tables as getItem does, and
    * calls copy on it with the given item. A missing entry or unknown category does nothing.
    */
   public final void applyCachedItem(String category, GameItem item) {
      Integer key = new Integer(item.getId());
      GameItem cached = null;
      if(category.equals("prop")) {
         cached = (GameItem)this.propTable.get(key);
      } else if(!category.equals("pequp") && !category.equals("equp")) {
         if(category.equals("fmla")) {
            cached = (GameItem)this.formulaTable.get(key);
         } else if(category.equals("fb")) {
            cached = (GameItem)this.feedbackTable.get(key);
         }
      } else {
         cached = (GameItem)this.equipTable.get(key);
      }

      if(cached != null) {
         cached.copy(item);
      }
   }

   /**
    * Always declines, leaving every such packet unhandled here.
    */
   @Override
   public final boolean handleOtherPacket(Packet packet) {
      return false;
   }

   /**
    * Handles only "go", whose target screen is in args[0]. Every other command returns false.
    */
   public final boolean handleMenuCommand(Object command, Object[] args) {
      if("go".equals(command)) {
         String target = (String)args[0];
         if("rllt".equals(target)) {
            // The server record in args[1] supplies id, name and "adss" address. The client
            // connects, binds the user id, then requests the server's roles with session id and
            // server id.
            MainFrameHandler.instance.serverId = ((Record)args[1]).getId();
            MainFrameHandler.instance.serverName = ((Record)args[1]).getName();
            MainFrameHandler.instance.serverAddress = ((Record)args[1]).getString("adss");
            MainMIDlet.connect(sender);
            sender.bind(MainFrameHandler.instance.userId);
            sender.createPacket((byte)2, (byte)1).writeInt(MainMIDlet.session.getId()).writeInt(MainFrameHandler.instance.serverId).send();
            return true;
         }

         if("rlif".equals(target)) {
            // Opens "rlif" over Player.instance and enables its stat buttons at once.
            refreshStatButtons(MainMIDlet.openScreen(target, Player.instance));
            return true;
         }

         if("rlpg".equals(target)) {
            ItemMenuHandler.instance.reset();
            Widget screen = MainMIDlet.loadScreen(target, Player.instance);
            MainMIDlet.show((Menu2)screen);
            ((BattleWidget)screen.getChild("pag0")).select();
            BattleWidget equipTab = (BattleWidget)screen.getChild("pag3");
            // The equipment tab "pag3" is visible only when ItemMenuHandler reports equipped
            // items.
            equipTab.setVisible(ItemMenuHandler.hasEquippedItems());
            return true;
         }

         if("talk".equals(target)) {
            // "talk" and "clog" are consumed but do nothing while a battle is running.
            if(Battle.instance != null && Battle.instance.isRunning()) {
               return true;
            }

            ChatController.instance.showDefaultChat();
            return true;
         }

         if("clog".equals(target)) {
            if(Battle.instance != null && Battle.instance.isRunning()) {
               return true;
            }

            ChatController.instance.showChatLog();
            return true;
         }

         if("pris".equals(target)) {
            ChatController.noop();
            return true;
         }

         if("rata".equals(target)) {
            ChatController.instance.showMapChat();
            return true;
         }

         if("magm".equals(target)) {
            MainMIDlet.closeDialog();
            MainMIDlet.openScreen("magm", null);
            return true;
         }

         if("flyg".equals(target)) {
            // Sends group 2, command 8 with no body. No screen is opened here; packet 520 is the
            // handler in this class that opens "flyg".
            sender.createPacket((byte)2, (byte)8).send();
            return true;
         }

         if("oltm".equals(target)) {
            long now = System.currentTimeMillis();
            StringBuffer text = new StringBuffer();
            text.append(MainFrameHandler.instance.serverName).append("<br/>");
            String loginText = DateFormatter.format("yyyy-MM-dd HH:mm", this.loginTime);
            text.append("Thời gian đăng nhập:").append(loginText).append("<br/>");
            StringBuffer onlineText = text.append("Thời gian online:");
            // Elapsed seconds are split into whole hours and leftover minutes. Hours appear only
            // when non-zero, and minutes show as at least 1. Example: 3725 s → 1 hour, 2 minutes;
            // 40 s → 1 minute.
            long seconds = (now - this.loginTime) / 1000L;
            StringBuffer duration = new StringBuffer();
            long hours = seconds / 3600L;
            long minutes = (seconds - 3600L * hours) / 60L;
            if(hours != 0L) {
               duration.append(hours).append("giờ ");
            }

            duration.append(minutes <= 0L?1L:minutes).append("phút");
            onlineText.append(duration.toString());
            MainMIDlet.showDialog(text.toString(), new String[]{"Quay lại"}, new String[]{"close"});
            return true;
         }

         if("syse".equals(target)) {
            Widget screen = MainMIDlet.openScreen("syse", new Attributes());
            // Same order as the channels rows, so row i shows channelStates[i].
            int[] channelStates = new int[]{ChatSettings.worldOff, ChatSettings.mapOff, ChatSettings.factionOff, ChatSettings.groupOff, ChatSettings.privateOff, ChatSettings.systemOff};
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
            ItemList baseList = (ItemList)screen.getChild("libase");

            // Each base row gets its index as "tag", which "baop" parses back into an option
            // number.
            for(int i = 0; i < this.leftLabels.length; ++i) {
               String left = this.leftLabels[i];
               String right = "";
               switch(i) {
               case 0:
                  right = getOpenLabel(RiskScene.sceneState);
                  break;
               case 1:
                  right = getOpenLabel(RiskScene.hudMode);
                  break;
               case 2:
                  right = getViewLabel(RiskScene.panY);
                  break;
               case 3:
                  right = getViewLabel(RiskScene.panX);
                  break;
               case 4:
                  right = getOpenLabel(RiskScene.turnTimer);
                  break;
               case 5:
                  right = getOpenLabel(RiskScene.roundCounter);
                  break;
               case 6:
                  right = (new StringBuffer()).append(RiskScene.defaultSpeed).toString();
                  break;
               case 7:
                  right = getCloseLabel(RiskScene.animFrame);
                  break;
               default:
                  break;
               }

               Attributes entry = new Attributes();
               entry.put("tag", (new StringBuffer()).append(i).toString());
               entry.put("left", left);
               entry.put("right", right);
               baseList.add(entry);
            }

            ItemList chatList = (ItemList)screen.getChild("lichat");

            for(int i = 0; i < this.channels.length; ++i) {
               String left = this.channels[i][0];
               String right = getOpenLabel(channelStates[i]);
               Attributes entry = new Attributes();
               entry.put("left", left);
               entry.put("right", right);
               entry.put("tag", this.channels[i][1]);
               chatList.add(entry);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Drops the global player and the role. Packet 508 calls it before reading the new player.
    */
   public final void reset() {
      Player.instance = null;
      this.role = null;
   }

   static {
      // Runs once at class initialisation. If MainMIDlet.packetBuilder is still null at that
      // moment, sender stays null, and every static request helper relies on it.
      sender = MainMIDlet.packetBuilder;
   }
}
