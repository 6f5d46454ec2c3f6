/*
 * Holds the state of one character, local or remote, on top of Entity. String fields read through
 * getString and getInt decide which animations and sprite sheets ImageLoader loads, and the short
 * stateFlags holds bits that paint and the status queries read. The static instance, set by
 * activate, is the local player; many static helpers and several instance methods reach it
 * directly, so it must be set before they run. Stance and flight go through hasState and
 * enterState, which use the ActorState in character plus a 36-pixel offset. Pets in activeItems
 * are sorted into a deployed slot and a shown slot by their batt bits, while quests, tags,
 * options, suits and worn items sit in separate maps that getProperty exposes through string keys.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Player extends Entity {
  /**
   * The local player, set by activate. Of the static methods that read it, only isReady checks it
   * for null.
   */
  public static Player instance;
  public static final String[] imagePrefixes = {
    "rlt_m_", "rlt_f_",
    "rly_sn_m_", "rly_sn_f_", "rly_ty_m_", "rly_ty_f_",
    "rly_wj_m_", "rly_wj_f_", "rly_ym_m_", "rly_ym_f_",
    "rlw_sn_m_", "rlw_sn_f_", "rlw_ty_m_", "rlw_ty_f_",
    "rlw_wj_m_", "rlw_wj_f_", "rlw_ym_m_", "rlw_ym_f_", "fx_"
  };
  /**
   * applyConfig passes these names to readValue in this order.
   */
  public static final String[] statNames = {
    "grade", "qiane", "exp", "mxexp", "hp", "maxhp", "mp", "maxmp",
    "strth", "sprit", "habit", "endur", "agil",
    "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj",
    "sd", "mz", "sb", "fk"
  };
  /**
   * Static, so it is one switch shared by every Player; handleCommand("sfenemy"), setSfEnemy and
   * clearSfEnemy change it.
   */
  private static boolean sfEnemyOn = false;
  /**
   * Filled by loadHeadImage, which tests instance.headImage rather than this object's field before
   * loading.
   */
  public GameImage headImage;
  /**
   * The animation in use before enterState(8) swapped in the wing animation; hasState(9) puts it
   * back and clears the field.
   */
  private Action wingSavedBody;
  /**
   * Holds four bags once initEquipSlots has run and is null before that; every index passed to
   * setEquipSlot, getEquipSlot or getCachedEquip must be 0 to 3.
   */
  private ItemBag[] equipSlots;
  /**
   * Copies of the local player's bags made on demand by getCachedEquip, one per slot;
   * clearEquipCache empties the array and drops it.
   */
  private ItemBag[] equipCache;
  /**
   * One row per xf key digit; column 0 is a String passed to Formatter.stageName and column 1 an
   * Integer shown in brackets.
   */
  public Object[][] skillTable;
  /**
   * Item ids by [level][row], read by the sk<level><row> keys of getProperty and looked up in
   * itemList.
   */
  public int[][] skillIndex;
  /**
   * Entries are fetched both by Integer id and by position; resetItemList swaps in a new empty
   * map.
   */
  public IndexedMap itemList;
  /**
   * Entries are fetched by position and, in getSkillIcon, by a skill code string; resetSkillList
   * swaps in a new empty map.
   */
  public IndexedMap skillList;
  /**
   * Pets keyed by Integer id; registerItem and unregisterItem change it through instance, and
   * refreshItemSlots reads each pet's batt bits.
   */
  public IndexedMap activeItems;
  /**
   * Bits used here: 4 shows the battle icon and is cleared by clearInBattle, 8 switches paint to the
   * highlight view, 32 adds the VIP prefix, and 64 marks invisibility.
   */
  private short stateFlags;
  /**
   * isMounted treats only the value 1 as true.
   */
  private byte stageFlag;
  /**
   * hasPendingMove treats only the value 1 as true.
   */
  private byte pendingMove;
  /**
   * isFlyRestricted treats only the value 1 as true.
   */
  private byte flyRestricted;
  /**
   * The body that loadFabaoAnim replaced. It is captured only while null, so a second mount swap
   * keeps the first body; the restore branch of updateFabaoAnim puts it back and sets the field to
   * null.
   */
  private Action fabaoSavedBody;
  /**
   * Non-null while flying; updateFlyEffect sets and clears it, and paint draws and advances it
   * each frame it is shown.
   */
  private Action flyEffect;
  /**
   * Worn items keyed by slot name. getItem inserts a placeholder for any name it has not seen, so
   * the map can hold entries that were never equipped.
   */
  private Hashtable equipBySlot;
  private Hashtable suitsById;
  /**
   * Created on the first setOptions call; getOptions and removeOption treat null as an empty map.
   */
  private Hashtable optionsById;
  /**
   * Used as a set: addFlag stores each flag as its own value.
   */
  private IndexedMap flagSet;
  /**
   * Per-player map of pet copies built by getEventMap. registerSubItem and unregisterSubItem use
   * the local player's map directly, so getEventMap must have created it first.
   */
  private IndexedMap eventMap;
  /**
   * Changed through setDeployedPet, which also updates battleInfo, or directly by
   * switchDeployedPet.
   */
  private Pet deployedPet;
  private Pet pet;
  /**
   * Default 4 for every player; activate lowers the local player to 3 and pushes that to its
   * character.
   */
  private int viewLevel = 4;
  /**
   * Holds the fbxx value while a mount body is shown; the restore branch of updateFabaoAnim clears
   * it.
   */
  public String fabaoName = "";
  public boolean ready = false;
  /**
   * Set only by the three-argument constructor. When true, resolveSpriteKeys keeps keys outside
   * its named families instead of dropping them.
   */
  private boolean fullMode = false;
  /**
   * Copy of self's fbxx, taken by updateFabao.
   */
  public String treasureKey = "";
  /**
   * Quests whose state is anything other than "none", keyed by Integer id.
   */
  public IndexedMap activeQuests = new IndexedMap();
  /**
   * Quests whose state is "none", keyed by Integer id.
   */
  public IndexedMap doneQuests = new IndexedMap();
  public Vector tempList = new Vector(2, 2);
  /**
   * Records keyed by their "tag" string; registerTag keeps the first stored object for a tag.
   */
  public IndexedMap tagMap = new IndexedMap();
  /**
   * The same nine names that getProperty sends to getItem.
   */
  public String[] equipSlotNames = {
    "head", "bosom", "feet", "hand", "wrist", "belt", "waist", "finger", "neck"
  };
  /**
   * Time of the last "sfenemy" packet sent through this player, or 0 when no stamp is held.
   */
  private long sfEnemyStart = 0L;
  /**
   * The lift (36) taken off getAnimation().offsetY when a player with a fabao mount enters state
   * 6; 0 means no lift is applied.
   */
  private int ownOffset = 0;
  /**
   * The same lift for a player without a mount, applied to the action template's offsetY instead.
   */
  private int remoteOffset = 0;

  /**
   * Fills in only the character. The stream constructors call this first, and copyTo uses it to
   * make a blank target.
   */
  public Player() {
    this.character = new ActorState();
    this.ready = false;
  }

  /**
   * Any exception from load or initCharacter is logged with the name, leaving a partly filled
   * player instead of failing the constructor.
   */
  public Player(DataInputStream stream, String module) {
    this();
    try {
      this.load(stream, module);
      this.initCharacter();
    } catch (Exception ex) {
      Logger.error("Player<init> " + this.getName(), ex);
    }
  }

  /**
   * The full argument is not read; this constructor always sets fullMode. Exceptions from load
   * reach the caller here. A player with a fabao mount gets its mount body from fbxx instead of
   * initCharacter.
   */
  public Player(DataInputStream stream, String module, boolean full) {
    this();
    this.load(stream, module);
    this.fullMode = true;
    if (hasFabao()) {
      String fabaoMount = getString("fbxx");
      loadFabaoAnim(fabaoMount);
    } else {
      initCharacter();
    }
  }

  /**
   * Requires a local player whose state byte (isMounted) and pending move are both 1.
   */
  public static boolean isReady() {
    return instance != null && instance.isMounted() && instance.hasPendingMove();
  }

  /**
   * Put replaces any pet already held under the same id.
   */
  public static void registerItem(Pet pet) {
    instance.activeItems.put(new Integer(pet.getId()), pet);
  }

  /**
   * Draws an optional title above the sprite, then the name centred on x 0, with a "VIP " prefix
   * when bit 32 is set. Example: with the name 40 pixels wide and "VIP " 24 pixels wide, vipX is
   * -32 and the name starts at -8, so prefix and name stay centred together.
   */
  private void drawName(Painter painter, String name, int y, boolean showTitle) {
    if (showTitle && this.getTitle() != null) {
      String title = this.getTitle();
      int titleY = this.character.getScreenY() + this.getAnimation().offsetY - painter.getFont().getHeight();
      MainMIDlet.getInstance();
      Draw.drawText(painter, title, 0, titleY, 33, 16777215, 0, 40);
    }
    int x = -painter.getFont().stringWidth(name) / 2;
    if (this.isVip()) {
      int vipX = -painter.getFont().stringWidth("VIP " + name) / 2;
      MainMIDlet.getInstance();
      Draw.drawText(painter, "VIP ", vipX, y, 36, 0, 16776960, 40);
      x = vipX + painter.getFont().stringWidth("VIP ");
    }
    // An invisible player (bit 64) gets border 16711680 and text 0. Otherwise the border is 0 and
    // the text is 16711680 when rednm is above 0, else 3920639.
    int borderColor = this.isInvisible() ? 16711680 : 0;
    int textColor;
    if (this.isInvisible()) {
      textColor = 0;
    } else {
      textColor = this.getInt("rednm") > 0 ? 16711680 : 3920639;
    }
    MainMIDlet.getInstance();
    Draw.drawText(painter, name, x, y, 36, borderColor, textColor, 40);
  }

  /**
   * Goes through getItem, so a missing fabao slot is answered by a new placeholder that is also
   * stored.
   */
  public static GameItem getFabaoItem() {
    return instance.getItem(Formatter.slotKey("fb"));
  }

  /** Title shown above the name ("title"). */
  public final String getTitle() {
    return this.getString("title");
  }

  /** Stall name ("stanm"); shown instead of the name while the player keeps a stall. */
  public final String getStallName() {
    return this.getString("stanm");
  }

  /** Set while a batch of remote-player updates is applied (scene refresh). */
  public boolean batchUpdate;

  /** The right column of the players-around list: the grade and the school ("Cấp 12 Thiên Yêu"). */
  public final String getInfo() {
    return new StringBuffer("C\u1ea5p ").append(this.getGrade()).append(' ').append(Formatter.jobName(this.getString("job"))).toString();
  }

  /** The team as the last member list (4110) gave it: its members, the leader first; null: no team. */
  private ListRef team;

  /** Whether the local player is in a team (see getTeam). */
  public final boolean hasTeam() {
    return this.getTeam() != null;
  }

  /** Whether the local player leads its team: the team's first member. */
  public final boolean isLeader() {
    return this.getTeam() != null && ((Player) this.getTeam().getList().first()).getId() == this.getId();
  }

  /** Whether this other player is a member of the local player's team. */
  public final boolean isFollowed() {
    // The local player never counts as following. Other players are matched by id against every
    // node of the local team, the leader included.
    if (this == instance || instance.getTeam() == null) {
      return false;
    }
    for (ListNode n = instance.getTeam().getList().first(); n != null; n = n.next()) {
      if (((Player) n).getId() == this.getId()) {
        return true;
      }
    }
    return false;
  }

  /** Whether the character walks the auto-route (it has one). */
  public final boolean isFindingWay() {
    return this.character.getRoute() != null;
  }

  public static void clearSfEnemy() {
    sfEnemyOn = false;
  }

  public static void setSfEnemy() {
    sfEnemyOn = true;
  }

  private boolean isInvisible() {
    return (stateFlags & 64) == 64;
  }

  /**
   * Pets that are already loading are skipped, so a repeated call has no further effect. Otherwise
   * the pet leaves activeItems, beginLoading is called on it and it loses its character.
   */
  public static void unregisterItem(Pet pet) {
    if (pet != null && !pet.isLoading()) {
      instance.activeItems.remove(new Integer(pet.getId()));
      pet.beginLoading();
      pet.setCharacter(null);
    }
  }

  public static void registerSubItem(Pet pet) {
    instance.eventMap.put(new Integer(pet.getId()), pet);
  }

  /**
   * Works like unregisterItem, but on the local eventMap, and the character is kept.
   */
  public static void unregisterSubItem(Pet pet) {
    if (pet != null && !pet.isLoading()) {
      instance.eventMap.remove(new Integer(pet.getId()));
      pet.beginLoading();
    }
  }

  /**
   * When a battle info panel exists it gets the new pet's animation, or null when the slot is
   * cleared.
   */
  private void setDeployedPet(Pet pet) {
    deployedPet = pet;
    if (ClientCommandHandler.instance.battleInfo != null) {
      ClientCommandHandler.instance.battleInfo.setAction(deployedPet == null ? null : deployedPet.getAnimation());
    }
  }

  /**
   * Loads "<name>.anmt" under the "mt_" prefix, with the third argument true for any player other
   * than the local one, and uses a fresh instance as the body. Draw mode 8 marks the mounted body;
   * the restore branch of updateFabaoAnim sets mode 4 again.
   */
  private void loadFabaoAnim(String fabaoAnim) {
    String animName = fabaoAnim + ".anmt";
    boolean enemy = this != instance;
    Action anim = (Action) ImageLoader.instance.loadFrom("mt_", animName, enemy);
    Action body = (Action) anim.instantiate((AnimTemplate) null, false);
    if (this.fabaoSavedBody == null) {
      this.fabaoSavedBody = this.getAnimation();
    }
    this.setAnimation(body);
    this.getCharacter().setDrawMode((byte) 8);
  }

  /**
   * Returns {prefix, key}, with every value read from self rather than this. A null key means no
   * sprite, and the prefix is non-null only for the rlt, rly and rlw families. Example: for "rly…"
   * with job "ty", sex "m" and clot "03", prefix is "rly_ty_m_" and key "rly_ty_m_03". The rlw
   * family takes wea as it stands when it is set. "fx_" keys pass unchanged, and keys outside
   * every family are kept only for "skil_youminghuo" or in fullMode.
   */
  private String[] resolveSpriteKeys(String key) {
    String prefix = null;
    if (key.startsWith("rlt")) {
      prefix = "rlt_" + self.getString("sex") + "_";
      key = prefix + self.getString("head");
    } else if (key.startsWith("rly")) {
      prefix = "rly_" + self.getString("job") + "_" + self.getString("sex") + "_";
      key = prefix + self.getString("clot");
    } else if (key.startsWith("rlw")) {
      prefix = "rlw_" + self.getString("job") + "_" + self.getString("sex") + "_";
      if ("".equals(self.getString("wea"))) {
        key = prefix + "00";
      } else {
        key = self.getString("wea");
      }
    } else if (!key.startsWith("fx_")) {
      if (key.startsWith("sin_")) {
        if ("".equals(self.getString("shin"))) {
          key = null;
        } else {
          key = self.getString("shin");
        }
      } else if (key.startsWith("fabao_")) {
        key = self.getString("fbxx");
        if (!key.startsWith("fabao_")) {
          key = null;
        }
      } else if (!key.equals("skil_youminghuo") && !this.fullMode) {
        key = null;
      }
    }
    return new String[]{prefix, key};
  }

  /**
   * Returns the no-skill text when the fabao item is null or loading, and also when the list is
   * shorter than the slot asked for.
   */
  private static String getSkillName(String key) {
    GameItem fabaoItem = getFabaoItem();
    if (fabaoItem == null || fabaoItem.isLoading()) {
      return "Kh\u00f4ng k\u0129 n\u0103ng";
    }
    // Only the last character is parsed, so "fbjx02" asks for the node at index 2 of the fabao's
    // "juex" list.
    int slotIndex = Integer.parseInt(key.substring(key.length() - 1, key.length()));
    ListRef chain = (ListRef) fabaoItem.getChild("juex");
    ListNode node = chain.getList().first();

    int i;
    for (i = 0; node != null; node = node.next()) {
      // the fourth awakening slot stays hidden below level 10
      if (i == 3 && fabaoItem.getInt("level") < 10) {
        return "???";
      }

      if (i == slotIndex) {
        return ((Record) node).getString("name");
      }

      ++i;
    }

    return "Kh\u00f4ng k\u0129 n\u0103ng";
  }

  /**
   * The key's last two characters give the awakening node and the entry in its "jej" list.
   * "fbjxt12" reads entry 2 of node 1, both counted from 0, and uses that entry's string0 as a
   * skillList key. The loop stops before node 3 while the fabao level is below 10, and an empty
   * code gives null without a lookup.
   */
  private GameItem getSkillIcon(String key) {
    GameItem fabaoItem = getFabaoItem();
    if (fabaoItem != null && !fabaoItem.isLoading()) {
      int orderIdx = Integer.parseInt(key.substring(key.length() - 2, key.length() - 1));
      int slotIdx = Integer.parseInt(key.substring(key.length() - 1, key.length()));
      ListRef chain = (ListRef) fabaoItem.getChild("juex");
      ListNode node = chain.getList().first();

      String skillCode = "";
      int j = 0;
      for (; node != null && (j != 3 || fabaoItem.getInt("level") >= 10); node = node.next()) {
        Record outer = (Record) node;
        if (j == orderIdx) {
          ListRef subChain = (ListRef) outer.getChild("jej");
          ListNode subNode = subChain.getList().first();

          for (int k = 0; subNode != null; subNode = subNode.next()) {
            if (k == slotIdx) {
              skillCode = ((Record) subNode).getString("string0");
              break;
            }

            ++k;
          }
          break;
        }

        ++j;
      }

      return "".equals(skillCode) ? null : (GameItem) skillList.get(skillCode);
    } else {
      return null;
    }
  }

  @Override
  public final void tickFrame() {
    super.tickFrame();
    // The target "fx" has no underscore, so resolveSpriteKeys drops it, or in fullMode returns it
    // with a null prefix. In both cases the prefix check below skips it, and only the three
    // appearance families are preloaded.
    String[] targets = new String[]{"rlt", "rly", "rlw", "fx"};

    for (int i = 0; i < targets.length; ++i) {
      String[] result = resolveSpriteKeys(targets[i]);
      String prefix = result[0];
      String spriteKey = result[1];
      if (prefix != null && spriteKey != null) {
        ImageLoader.instance.preload(prefix, spriteKey + ".cpng");
      }
    }

  }

  @Override
  public final void onUpdate() {
    int size = this.itemList.size();

    for (int i = 0; i < size; ++i) {
      GameItem item = (GameItem) this.itemList.getAt(i);
      String itemType = item.getString("zylx");
      String effect = item.getString("kyx");
      if (item.getByte("caus") != 0 && "bdjn".equals(itemType) && !"nbat".equals(effect) && !"none".equals(effect)) {
        ListNode node = item.getEffects().first();

        while (node != null) {
          Effect effectRecord = (Effect) node;
          String type = effectRecord.getString("type");
          Record clone = effectRecord.copy(null);
          if (item.getName().equals("Quỷ đạo vô thường") && type.equals("zj")) {
            clone.setInt("cd", item.getInt("bound"));
          }

          this.queueD.addElement(clone);
          node = node.next();
        }
      }
    }

  }

  public final boolean isMounted() {
    return this.stageFlag == 1;
  }

  public final boolean hasPendingMove() {
    return this.pendingMove == 1;
  }

  public final boolean isFlyRestricted() {
    return this.flyRestricted == 1;
  }

  /**
   * The image name is "rlt_<sex>_<head>.cpng", built from self's fields. The guard reads the local
   * player's headImage, so on another player the load is skipped once the local player has its
   * image.
   */
  public final void loadHeadImage() {
    if (instance.headImage == null) {
      StringBuffer imageId = new StringBuffer();
      MainMIDlet.getInstance();
      imageId.append("rlt_").append(self.getString("sex")).append("_").append(self.getString("head")).append(".cpng");
      this.headImage = ImageLoader.instance.load(imageId.toString()).getImage();
    }

  }

  /**
   * Builds one icon per sprite key of the current action's template, in the same order, leaving
   * null where resolveSpriteKeys drops a key. Keys with a prefix load through loadFrom with the
   * remote-player flag; others, such as fx_ keys or sin_ and fabao_ results, load by plain name.
   * Does nothing when the character has no action.
   */
  public final void refreshSprites() {
    if (this.character.getAction() != null) {
      Action action = this.character.getAction();
      String[] spriteKeys = this.character.getAction().template.spriteKeys;
      IconState[] icons = new IconState[spriteKeys.length];
      int count = spriteKeys.length;

      for (int i = 0; i < count; ++i) {
        String[] resolved = this.resolveSpriteKeys(spriteKeys[i]);
        String prefix = resolved[0];
        String spriteKey = resolved[1];
        if (spriteKey != null) {
          if (prefix != null) {
            boolean enemy = this != instance;
            icons[i] = (IconState) ImageLoader.instance.loadFrom(prefix, spriteKey + ".cpng", enemy);
          } else {
            icons[i] = (IconState) ImageLoader.instance.load(spriteKey + ".cpng");
          }
        } else {
          icons[i] = null;
        }
      }

      action.setSprites(icons);
    }

  }

  /**
   * The treasure key is stored before the sprites are rebuilt; any exception is logged and
   * swallowed.
   */
  public final void updateFabao() {
    try {
      this.treasureKey = self.getString("fbxx");
      this.refreshSprites();
    } catch (Exception ex) {
      Logger.error("updateFabo", ex);
    }

  }

  /**
   * Only an fbxx that is set and does not start with "fabao_" loads a mount body. An empty value
   * or a "fabao_" key restores the saved body, rebuilds the sprites and returns to draw mode 4. A
   * flying player (hasState(6)) is taken to state 0 before the swap and back to 6 after it, so the
   * case 0 and case 6 work of enterState runs around the body change.
   */
  public final void updateFabaoAnim() {
    try {
      String mount = null;
      if (!"".equals(self.getString("fbxx"))) {
        mount = self.getString("fbxx");
        this.fabaoName = mount;
      }

      boolean flag = this.hasState(6);
      if (flag) {
        this.enterState(0);
      }

      if (mount != null && !mount.startsWith("fabao_")) {
        this.loadFabaoAnim(mount);
      } else {
        if (this.fabaoSavedBody != null) {
          this.setAnimation(this.fabaoSavedBody);
        }
        this.refreshSprites();
        this.getCharacter().setDrawMode((byte) 4);
        this.fabaoSavedBody = null;
        this.fabaoName = "";
      }

      if (flag) {
        this.enterState(6);
      }
    } catch (Exception ex) {
      Logger.error("updateFboMt", ex);
    }

  }

  /**
   * A "fabao_" value is a sprite key handled by resolveSpriteKeys, not a mount, so it counts as no
   * fabao here.
   */
  public final boolean hasFabao() {
    String fabao = this.getString("fbxx");
    return !"".equals(fabao) && !fabao.startsWith("fabao_");
  }

  /**
   * A non-empty flyf loads "<flyf>.anmt" under the "fx_" prefix as the flight effect, calls
   * setStep(8, 8) and enters state 6. An empty flyf ends a flight in progress: the player moves to
   * a walkable tile if needed, setStep(6, 6) is called and state 0 is entered.
   */
  public final void updateFlyEffect() {
    String flyAnim;
    if ("".equals(self.getString("flyf"))) {
      flyAnim = null;
    } else {
      flyAnim = self.getString("flyf");
    }

    if (flyAnim != null) {
      String animName = flyAnim + ".anmt";
      boolean enemy = this != instance;
      Action anim = (Action) ImageLoader.instance.loadFrom("fx_", animName, enemy);
      this.flyEffect = (Action) anim.instantiate((AnimTemplate) null, false);
      this.getCharacter().setStep(8, 8);
      this.enterState(6);
    } else if (this.hasState(6)) {
      boolean placed = RiskScene.instance.getBoard().isWalkable(this.getCharacter().getTileX(), this.getCharacter().getTileY());
      if (!placed) {
        // landing tile is blocked: look for the nearest walkable tile, first to the left, then to the right
        int range = 30;
        int startX = this.getCharacter().getTileX();
        int startY = this.getCharacter().getTileY();
        // Example: from tile (10, 5) the first pass tries x from 10 down to 1; at each x it tries
        // y from 5 to 34, then y from 5 down to 1. The first walkable tile found is used.
        int minX = startX - range > 0 ? startX - range : 0;
        int minY = startY - range > 0 ? startY - range : 0;

        int finalX = 0;
        int finalY = 0;

        for (int x = startX; x > minX; --x) {
          for (int col = startY; col < startY + range; ++col) {
            placed = RiskScene.instance.getBoard().isWalkable(x, col);
            if (placed) {
              finalY = col;
              finalX = x;
              break;
            }
          }

          if (placed) {
            break;
          }

          for (int row = startY; row > minY; --row) {
            placed = RiskScene.instance.getBoard().isWalkable(x, row);
            if (placed) {
              finalY = row;
              finalX = x;
              break;
            }
          }

          if (placed) {
            break;
          }
        }

        // If the first pass finds nothing, the same two y passes run for x from startX to startX +
        // 29. When both passes fail, the tile stays as it was.
        if (!placed) {
          for (int x = startX; x < startX + range; ++x) {
            for (int col = startY; col < startY + range; ++col) {
              placed = RiskScene.instance.getBoard().isWalkable(x, col);
              if (placed) {
                finalY = col;
                finalX = x;
                break;
              }
            }

            if (placed) {
              break;
            }

            for (int row = startY; row > minY; --row) {
              placed = RiskScene.instance.getBoard().isWalkable(x, row);
              if (placed) {
                finalY = row;
                finalX = x;
                break;
              }
            }

            if (placed) {
              break;
            }
          }
        }

        // The character moves only when a tile was found, and the board is refreshed after the
        // move.
        if (placed) {
          this.getCharacter().setTile(finalX, finalY);
          RiskScene.instance.getBoard().refresh();
        }
      }

      this.flyEffect = null;
      this.getCharacter().setStep(6, 6);
      this.enterState(0);
    }

  }

  /**
   * The character gets view level 3, then this player becomes the local one that the static
   * helpers use.
   */
  public final void activate() {
    this.setViewLevel(3);
    instance = this;
  }

  /**
   * Bit 2 of stateFlags.
   */
  public final boolean isAwayFromTeam() {
    return (this.stateFlags & 2) == 2;
  }

  public final boolean isInBattle() {
    return (this.stateFlags & 4) == 4;
  }

  @Override
  public final Entity copyTo(Entity entity) {
    Player copy = (Player) entity;
    if (copy == null) {
      copy = new Player();
    }

    super.copyTo(copy);
    return copy;
  }

  public final void setStageFlag(byte state) {
    this.stageFlag = state;
  }

  public final void setEquipSlot(int slotIndex, ItemBag bag) {
    this.equipSlots[slotIndex] = bag;
  }

  /**
   * A second call for the same id replaces the earlier array.
   */
  public final void setOptions(int id, String[] options) {
    if (this.optionsById == null) {
      this.optionsById = new Hashtable();
    }

    this.optionsById.put(new Integer(id), options);
  }

  /**
   * Loading records are ignored. State "none" files the record in doneQuests and any other state
   * files it in activeQuests, replacing a record with the same id.
   */
  public final void addQuest(TaskRecord record) {
    if (record != null && !record.isLoading()) {
      int id = record.getInt("id");
      String state = record.getString("state");
      if ("none".equals(state)) {
        this.doneQuests.put(new Integer(id), record);
      } else {
        this.activeQuests.put(new Integer(id), record);
      }
    }

  }

  public final void equip(String slot, GameItem item) {
    if (this.equipBySlot == null) {
      this.equipBySlot = new Hashtable();
    }

    this.equipBySlot.put(slot, item);
  }

  /**
   * The old bit 8 is read before the overwrite, so enterState(0) runs only when that bit turns on.
   * For the local VIP player, Game.getCurrentScreen() is dereferenced.
   */
  public final void setState(short state) {
    boolean wasSweeping = this.isStallOpen();
    this.stateFlags = state;
    // Ids are compared, so any Player with the local id and bit 32 set also runs this. The current
    // screen must then be a Menu2; when its name is "rlpg", its "pag3" page is made visible.
    if (instance.getId() == this.getId() && this.isVip()) {
      Menu2 menu = (Menu2) Game.getCurrentScreen();
      if ("rlpg".equals(menu.name)) {
        Page page = (Page) menu.getChild("pag3");
        page.setVisible(true);
      }
    }

    if (!wasSweeping && this.isStallOpen()) {
      this.enterState(0);
    }

  }

  @Override
  public final boolean handlePacket(Packet packet) {
    boolean handled;
    // Command 527 is consumed here: a Timer holding this player and the packet is scheduled with 0
    // and 300 ms, then the scheduler is started. Other commands go to Entity.
    switch (packet.getCommand()) {
      case 527:
        Scheduler.instance.schedule(new Timer(this, packet), 0, 300L);
        Scheduler.instance.start();
        handled = true;
        break;
      default:
        handled = super.handlePacket(packet);
        break;
    }

    return handled;
  }

  @Override
  public final boolean paint(Painter g) {
    int direction = 2;
    boolean bodyHidden = false;
    if (this.isStallOpen()) {
      // The stall image is loaded once into a static RiskScene field and shared by every player.
      if (RiskScene.highlightImage == null) {
        RiskScene.highlightImage = ImageLoader.instance.load("ri_dtan.cpng").getImage();
      }

      MainMIDlet.getInstance();
      Draw.drawImage(g, RiskScene.highlightImage, 0, 0, 10, 33);
      // An empty stall name falls back to the player's name; no title is drawn here.
      String shownName = "".equals(this.getStallName()) ? this.getName() : this.getStallName();
      this.drawName(g, shownName, -RiskScene.highlightImage.getHeight() + 10, false);
      bodyHidden = true;
    } else {
      if (this.isInBattle()) {
        if (RiskScene.battleIcon == null) {
          RiskScene.battleIcon = ImageLoader.instance.load("ba_icon.cpng").getImage();
        }

        Draw.drawImage(g, RiskScene.battleIcon, 0, 0, this.character.getScreenY() - 20, 33);
      }

      if (this != instance) {
        ActorState localChar = instance.getCharacter();
        if (localChar.isTargeted(this.character)) {
          Draw.drawImage(g, Entity.shadowImage, 0, 0, 0, 3);
          this.drawName(g, this.getName(), this.character.getScreenY() + this.getAnimation().offsetY, true);
          if (this.flyEffect != null) {
            int effectDirection;
            if (this.hasFabao()) {
              // With a fabao mount the effect faces the other way: direction 0 becomes 2 and any
              // other becomes 0. Without a mount it follows the action.
              effectDirection = this.getCharacter().getAction().getDirection() == 0 ? 2 : 0;
            } else {
              effectDirection = this.getCharacter().getAction().getDirection();
            }

            this.flyEffect.setDirection(effectDirection);
            this.flyEffect.paint(g, 0, 0);
            this.flyEffect.update();
          }
        } else {
          // panX 0 names every remote player, and 1 names only those within 3 tiles of the local
          // player on both axes; other values name none.
          if (RiskScene.panX == 0) {
            this.drawName(g, this.getName(), this.character.getScreenY() + this.getAnimation().offsetY, true);
          } else if (RiskScene.panX == 1 && Math.abs(this.character.getTileX() - localChar.getTileX()) <= 3
                  && Math.abs(this.character.getTileY() - localChar.getTileY()) <= 3) {
            this.drawName(g, this.getName(), this.character.getScreenY() + this.getAnimation().offsetY, true);
          }

          // panY 2 hides every untargeted remote body, and 1 hides those more than 3 tiles away on
          // either axis. Other values draw the shadow and the flight effect.
          if (RiskScene.panY == 2) {
            bodyHidden = true;
          } else if (RiskScene.panY == 1 && (Math.abs(this.character.getTileX() - localChar.getTileX()) > 3
                  || Math.abs(this.character.getTileY() - localChar.getTileY()) > 3)) {
            bodyHidden = true;
          } else {
            Draw.drawImage(g, Entity.shadowImage, 0, 0, 0, 3);
            if (this.flyEffect != null) {
              // direction starts at 2, so this gives the same mirroring as for a targeted player:
              // 0 becomes 2, and anything else becomes 0.
              if (this.hasFabao()) {
                if (this.getCharacter().getAction().getDirection() != 0) {
                  direction = 0;
                }
              } else {
                direction = this.getCharacter().getAction().getDirection();
              }

              this.flyEffect.setDirection(direction);
              this.flyEffect.paint(g, 0, 0);
              this.flyEffect.update();
            }
          }
        }
      } else {
        Draw.drawImage(g, Entity.shadowImage, 0, 0, 0, 3);
        if (this.flyEffect != null) {
          if (this.hasFabao()) {
            if (this.getCharacter().getAction().getDirection() != 0) {
              direction = 0;
            }
          } else {
            direction = this.getCharacter().getAction().getDirection();
          }

          this.flyEffect.setDirection(direction);
          this.flyEffect.paint(g, 0, 0);
          this.flyEffect.update();
        }

        // When the local player is ready and holds a loaded "gauge" record, a bar replaces the
        // name. The bar is w wide and centred on x 0, h high and just above the character; it is
        // filled with ds, then dqcd pixels of jdt, then outlined with wk. Example: w 60 and dqcd
        // 15 give a bar starting at -30, with its first 15 pixels in the jdt colour.
        if (instance.ready) {
          Record bar = (Record) instance.get("gauge");
          if (bar != null && !bar.isLoading()) {
            int width = bar.getInt("w");
            int height = bar.getInt("h");
            int left = -(width >> 1);
            int top = -this.character.getHeight() - height;
            g.setColor(bar.getInt("ds"));
            g.fillRect(left, top, width, height);
            g.setColor(bar.getInt("jdt"));
            g.fillRect(left, top, bar.getInt("dqcd"), height);
            g.setColor(bar.getInt("wk"));
            g.drawRect(left, top, width, height);
            return bodyHidden;
          }
        }

        this.drawName(g, this.getName(), this.character.getScreenY() + this.getAnimation().offsetY, true);
      }
    }

    return bodyHidden;
  }

  @Override
  public final boolean handleCommand(Object event, Object[] params) {
    boolean handled;
    if ("sfenemy".equals(event)) {
      // The first request sends an unreliable packet (9, 1) and stamps the time. Requests within
      // 20000 ms do nothing; one at or past that point clears the flag and the stamp, so the next
      // request sends again. If setSfEnemy set the flag while the stamp was 0, requests do nothing
      // until clearSfEnemy.
      if (!sfEnemyOn) {
        Entity.sharedContext.createPacket((byte) 9, (byte) 1).setReliable(false).send();
        sfEnemyOn = true;
        this.sfEnemyStart = System.currentTimeMillis();
      } else if (this.sfEnemyStart != 0L && System.currentTimeMillis() - this.sfEnemyStart >= 20000L) {
        sfEnemyOn = false;
        this.sfEnemyStart = 0L;
      }

      handled = true;
    } else if ("gomap".equals(event)) {
      // params must hold the target map and two Integers. Each Integer is written as its low byte,
      // so 300 goes out as 44. The packet carries the current map id, the target, both bytes and
      // the version known for the target map. Any exception, such as a bad cast, is logged with
      // the params.
      try {
        String targetMap = params[0].toString();
        Entity.sharedContext.createPacket((byte) 3, (byte) 1).writeInt(RiskScene.instance.getMapId())
                .writeString(targetMap).writeByte(((Integer) params[1]).byteValue())
                .writeByte(((Integer) params[2]).byteValue())
                .writeInt(ClientCommandHandler.instance.getMapVersion(targetMap)).send();
      } catch (Exception ex) {
        Logger.error(this.getName() + ".gomap" + DateFormatter.join(params), ex);
      }

      handled = true;
    } else {
      handled = super.handleCommand(event, params);
    }

    return handled;
  }

  public final void clearInBattle() {
    this.stateFlags &= ~4;
  }

  public final boolean isStallOpen() {
    return (this.stateFlags & 8) == 8;
  }

  /**
   * Bit 16 of stateFlags.
   */
  public final boolean isFlyItemInUse() {
    return (this.stateFlags & 16) == 16;
  }

  public final boolean isVip() {
    return (this.stateFlags & 32) == 32;
  }

  public final void resetItemList() {
    this.itemList = new IndexedMap();
  }

  /**
   * Collects copies of itemList entries with non-zero caus whose zylx is neither "huic" nor
   * "bdjn". Then, if a loaded fabao item exists, it adds copies of skillList entries not of zylx
   * "bdjn" whose grade is at most the fabao level. Example: at level 5 a grade-5 skill is added
   * and a grade-6 one is not. Both kinds go in by id, so a fabao skill replaces an item with the
   * same id.
   */
  public final IndexedMap collectDisplayItems() {
    IndexedMap items = new IndexedMap();
    int size = this.itemList.size();

    for (int i = 0; i < size; ++i) {
      GameItem item = (GameItem) this.itemList.getAt(i);
      byte cause = item.getByte("caus");
      String type = item.getString("zylx");
      if (cause != 0 && !"huic".equals(type) && !"bdjn".equals(type)) {
        items.put(new Integer(item.getId()), item.copy(null));
      }
    }

    GameItem fabaoItem = getFabaoItem();
    if (fabaoItem != null && !fabaoItem.isLoading()) {
      int level = fabaoItem.getInt("level");
      int skillCount = this.skillList.size();

      for (int i = 0; i < skillCount; ++i) {
        GameItem skill = (GameItem) this.skillList.getAt(i);
        short grade = skill.getShort("grade");
        if (!"bdjn".equals(skill.getString("zylx")) && grade <= level) {
          items.put(new Integer(skill.getId()), skill.copy(null));
        }
      }
    }

    return items;
  }

  public final void resetSkillList() {
    this.skillList = new IndexedMap();
  }

  public final Hashtable getSuits() {
    return this.suitsById;
  }

  public final IndexedMap getFlagSet() {
    if (this.flagSet == null) {
      this.flagSet = new IndexedMap();
    }

    return this.flagSet;
  }

  public final void resetActiveItems() {
    this.activeItems = new IndexedMap();
  }

  /**
   * Built once from copies of the local player's active pets. Later calls return the same map,
   * even after the pets change, until clearEventMap drops it. When the local player has no active
   * pets, the empty map is kept.
   */
  public final IndexedMap getEventMap() {
    if (this.eventMap == null) {
      this.eventMap = new IndexedMap();
      if (instance.activeItems.size() == 0) {
        return this.eventMap;
      }

      Enumeration elements = instance.activeItems.elements();
      Pet pet = (Pet) elements.nextElement();

      while (pet != null) {
        this.eventMap.put(new Integer(pet.getId()), pet.copyTo(null));
        if (elements.hasMoreElements()) {
          pet = (Pet) elements.nextElement();
        } else {
          pet = null;
        }
      }
    }

    return this.eventMap;
  }

  /**
   * Setting the field to null makes the next getEventMap rebuild from the current pets.
   */
  public final void clearEventMap() {
    if (this.eventMap != null) {
      this.eventMap.clear();
      this.eventMap = null;
    }

  }

  public final Pet getDeployedPet() {
    return this.deployedPet;
  }

  public final Pet getPet() {
    return this.pet;
  }

  /**
   * Bit 1 of batt marks the deployed pet and bit 2 the shown pet. If several pets share a bit, the last
   * one enumerated wins. With no active items, both slots are cleared.
   */
  public final void refreshItemSlots() {
    if (this.activeItems.size() <= 0) {
      this.setDeployedPet(null);
      this.setPet(null);
    } else {
      Enumeration elements = this.activeItems.elements();
      Pet item = (Pet) elements.nextElement();
      Pet shown = null;
      Pet deployed = null;

      while (item != null) {
        byte flag = item.getByte("batt");
        if ((flag & 1) != 0) {
          deployed = item;
        }

        if ((flag & 2) != 0) {
          shown = item;
        }

        if (elements.hasMoreElements()) {
          item = (Pet) elements.nextElement();
        } else {
          item = null;
        }
      }

      this.setDeployedPet(deployed);
      this.setPet(shown);
    }

  }

  /**
   * Stops the character of every active pet.
   */
  public final void tickActiveItems() {
    if (this.activeItems != null) {
      Enumeration elements = this.activeItems.elements();

      while (elements.hasMoreElements()) {
        ((Pet) elements.nextElement()).getCharacter().stop();
      }
    }

  }

  /**
   * The four entries start null. setEquipSlot must fill slots 0 and 1, and slot 3 for a VIP local
   * player, before canSwitchSlots reads them.
   */
  public final void initEquipSlots() {
    this.equipSlots = new ItemBag[4];
  }

  public final void clearEquipCache() {
    if (this.equipCache != null) {
      for (int i = 0; i < this.equipCache.length; ++i) {
        this.equipCache[i] = null;
      }

      this.equipCache = null;
    }

  }

  public final boolean canSwitchSlots() {
    // allOk is never changed, so a slot that is still loading makes the method return false, and
    // getting through every checked slot returns true.
    boolean allOk = false;

    for (int i = 0; i < this.equipSlots.length; ++i) {
      // slot 2 is never checked, slot 3 only for VIP players
      if (i != 2 && (i != 3 || instance.isVip())) {
        for (ListNode node = this.equipSlots[i].getItems().first(); node != null; node = node.next()) {
          if (((ItemSlot) node).isLoading()) {
            return allOk;
          }
        }
      }
    }

    return true;
  }

  /**
   * True below level 20.
   */
  public final boolean isLowLevel() {
    return this.getLevel() < 20;
  }

  @Override
  public final Object getProperty(String key) {
    Object value = null;
    if (!"head".equals(key) && !"bosom".equals(key) && !"feet".equals(key) && !"hand".equals(key)
            && !"wrist".equals(key) && !"belt".equals(key) && !"waist".equals(key)
            && !"finger".equals(key) && !"neck".equals(key) && !"fabao".equals(key)) {
      if ("anmt".equals(key)) {
        if (this.character != null && this.character.getAction() != null) {
          value = this.character.getAction().instantiate((AnimTemplate) null, false);
        }
      } else if ("job".equals(key)) {
        value = Formatter.jobName(this.getString(key));
      } else if ("faof".equals(key)) {
        value = Formatter.faofName(this.getString(key));
      } else if ("chlv".equals(key)) {
        value = this.getRatio("huol", "huolm");
      } else if (!"xf0".equals(key) && !"xf1".equals(key) && !"xf2".equals(key) && !"xf3".equals(key)
              && !"xf4".equals(key) && !"xf5".equals(key)) {
        if (!"sk00".equals(key) && !"sk01".equals(key) && !"sk02".equals(key) && !"sk03".equals(key)
                && !"sk10".equals(key) && !"sk11".equals(key) && !"sk12".equals(key) && !"sk13".equals(key)
                && !"sk20".equals(key) && !"sk21".equals(key) && !"sk22".equals(key) && !"sk23".equals(key)
                && !"sk30".equals(key) && !"sk31".equals(key) && !"sk32".equals(key) && !"sk33".equals(key)
                && !"sk40".equals(key) && !"sk41".equals(key) && !"sk42".equals(key) && !"sk43".equals(key)
                && !"sk50".equals(key) && !"sk51".equals(key) && !"sk52".equals(key) && !"sk53".equals(key)) {
          if (!"fbjx00".equals(key) && !"fbjx01".equals(key) && !"fbjx02".equals(key) && !"fbjx03".equals(key)) {
            if (!"fbjxt00".equals(key) && !"fbjxt01".equals(key) && !"fbjxt02".equals(key) && !"fbjxt03".equals(key)
                    && !"fbjxt10".equals(key) && !"fbjxt11".equals(key) && !"fbjxt12".equals(key) && !"fbjxt13".equals(key)
                    && !"fbjxt20".equals(key) && !"fbjxt21".equals(key) && !"fbjxt22".equals(key) && !"fbjxt23".equals(key)
                    && !"fbjxt30".equals(key) && !"fbjxt31".equals(key) && !"fbjxt32".equals(key) && !"fbjxt33".equals(key)) {
              value = super.getProperty(key);
            } else {
              value = this.getSkillIcon(key);
            }
          } else {
            value = getSkillName(key);
          }
        } else {
          // "sk23" gives level 2 and row 3. A row past the end of skillIndex[2] yields a new empty
          // GameItem instead of a lookup.
          int level = Integer.parseInt(key.substring(2, 3));
          int row = Integer.parseInt(key.substring(3));
          if (row >= this.skillIndex[level].length) {
            value = new GameItem();
          } else {
            value = this.itemList.get(new Integer(this.skillIndex[level][row]));
          }
        }
      } else {
        // The digit picks the skillTable row, and row 0 also gets the leading header text. The
        // result is the stage name followed by the Integer in brackets, such as "<name>(7)" for a
        // row whose second column is 7.
        String rowText = key.substring(2);
        StringBuffer sb = new StringBuffer();
        if ("0".equals(rowText)) {
          sb.append("T\u00e2m ph\u00e1p ch\u00ednh:");
        }

        int row = Integer.parseInt(rowText);
        String name = Formatter.stageName((String) this.skillTable[row][0]);
        sb.append(name).append("(").append((Integer) this.skillTable[row][1]).append(")");
        value = sb.toString();
      }
    } else {
      value = this.getItem(key);
    }

    return value;
  }

  public final void setPendingMove(byte move) {
    this.pendingMove = move;
  }

  /**
   * An oldId of -1 means there is no previous pet. Any other id must be in activeItems, and that
   * pet's batt goes to 0.
   */
  public final void switchDeployedPet(int oldId, int newId) {
    if (oldId != -1) {
      Pet oldPet = (Pet) this.activeItems.get(new Integer(oldId));
      oldPet.setInt("batt", 0);
      this.deployedPet = null;
    }

    // The new deployed pet gets a copy of its character and batt 1. deployedPet is assigned directly, so
    // battleInfo is not updated the way setDeployedPet updates it.
    Pet pet = (Pet) this.activeItems.get(new Integer(newId));
    if (pet != null) {
      pet.setCharacter(pet.getCharacter().copy(null));
      pet.setInt("batt", 1);
    }

    this.deployedPet = pet;
  }

  /**
   * For a tag already in the map, the stored object is kept and handed to record.copy. A new tag
   * stores the record itself.
   */
  public final void registerTag(Record record) {
    if (record != null) {
      String tag = record.getString("tag");
      Record existing = (Record) this.tagMap.get(tag);
      if (existing != null) {
        record.copy(existing);
      } else {
        this.tagMap.put(tag, record);
      }
    }

  }

  public final void removeQuest(TaskRecord record) {
    if (record != null && !record.isLoading()) {
      int id = record.getInt("id");
      String state = record.getString("state");
      // The record's current state picks the map, so a record whose state changed since addQuest
      // is looked for in the other map.
      if ("none".equals(state)) {
        this.doneQuests.remove(new Integer(id));
      } else {
        this.activeQuests.remove(new Integer(id));
      }
    }

  }

  public final void setFlyRestricted(byte restricted) {
    this.flyRestricted = restricted;
  }

  public final void applyConfig(Packet packet) {
    // Reads the 23 names in statNames one after another from the packet stream; inserting or
    // reordering a name shifts every later value.
    for (int i = 0; i < statNames.length; ++i) {
      this.readValue(statNames[i], packet.reader.stream);
    }

  }

  public final void unregisterTag(Record record) {
    if (record != null) {
      // The tag is also removed from GameController's extras, matched by value.
      GameController.instance.removeExtraByValue(record.getString("tag"));
      this.tagMap.remove(record.getString("tag"));
    }

  }

  public final void addSuit(Record suit) {
    if (this.suitsById == null) {
      this.suitsById = new Hashtable();
    }

    // Keyed by Integer suit id; a repeated id replaces the earlier suit.
    this.suitsById.put(new Integer(suit.getId()), suit);
  }

  @Override
  public final boolean hasState(int state) {
    boolean result = true;
    switch (state) {
      case 0:
        if (this.character.getStance() == 0 && !this.character.isBusy()) {
          break;
        }
        result = false;
        break;
      case 1:
        if (this.character.getStance() != 1) {
          result = false;
        }
        break;
      case 2:
        if (this.character.getStance() != 2) {
          result = false;
        }
        break;
      case 3:
        if (this.character.getStance() != 3) {
          result = false;
        }
        break;
      case 4:
        if (this.character.getStance() != 4) {
          result = false;
        }
        break;
      case 5:
        if (this.character.getStance() != 5) {
          result = false;
        }
        break;
      case 6:
        result = this.character.isBusy();
        break;
      case 8:
        result = this.hasPending;
        break;
      // Asking about state 9 has side effects: a saved wing body is put back and hasPending is
      // cleared before stance 0 is tested. enterState(9) has therefore done this work even when it
      // then skips its switch.
      case 9:
        if (this.wingSavedBody != null) {
          this.setAnimation(this.wingSavedBody);
          this.wingSavedBody = null;
        }

        this.hasPending = false;
        if (this.character.getStance() != 0) {
          result = false;
        }
        break;
      default:
        result = false;
        break;
    }

    return result;
  }

  /**
   * Acts only when hasState says the state is not already current, so repeating a request does
   * nothing. Slot 0 still runs from a mounted flight, because that state keeps stance 0 but sets
   * busy, and hasState(0) needs stance 0 and not busy.
   */
  @Override
  public final void enterState(int state) {
    if (!this.hasState(state)) {
      try {
        switch (state) {
          case 0:
            if (this.hasFabao()) {
              // Each lift is undone only if its counter is positive, and the counter is then
              // zeroed so a second state 0 does not add the lift again.
              if (this.ownOffset > 0) {
                this.getAnimation().offsetY += this.ownOffset;
                this.ownOffset = 0;
              }
            } else if (this.remoteOffset > 0) {
              this.character.getAction().template.offsetY += this.remoteOffset;
              this.remoteOffset = 0;
            }

            this.character.setStance(0);
            this.character.setBusy(false);
            break;
          case 1:
            this.character.setStance(1);
            break;
          case 2:
            this.character.setStance(2);
            break;
          case 3:
            this.character.setStance(3);
            break;
          case 4:
            this.character.setStance(4);
            break;
          case 5:
            this.character.setStance(5);
            break;
          case 6:
            // The counter makes the 36-pixel lift apply only once. A player with a fabao mount
            // keeps stance 0 and lifts the whole animation; a player without one takes stance 6
            // and lifts the action template. Both cases set busy.
            if (this.hasFabao()) {
              if (this.ownOffset == 0) {
                MainMIDlet.getInstance();
                this.ownOffset = 36;
                this.getAnimation().offsetY -= this.ownOffset;
              }

              this.character.setStance(0);
            } else {
              if (this.remoteOffset == 0) {
                MainMIDlet.getInstance();
                this.remoteOffset = 36;
                this.character.getAction().template.offsetY -= this.remoteOffset;
              }

              this.character.setStance(6);
            }

            this.character.setBusy(true);
            break;
          case 8:
            // The current animation is saved for hasState(9), and a fresh wing animation becomes
            // the character's action.
            this.wingSavedBody = this.getAnimation();
            Action wing = (Action) ImageLoader.instance.load("ef_wing.anmt");
            this.character.setAction((Action) wing.instantiate((AnimTemplate) null, false));
            this.hasPending = true;
            break;
          case 9:
            this.hasPending = false;
            this.character.setStance(0);
            break;
          default:
            break;
        }
      } catch (Exception ex) {
        Logger.error("Player setB " + state, ex);
      }
    }

  }

  /**
   * The old pet's character leaves the board only when the slot is cleared. Replacing it with
   * another pet leaves the old character on the board.
   */
  public final void setPet(Pet pet) {
    if (pet == null && this.pet != null) {
      RiskScene.instance.getBoard().removeObject(this.pet.getCharacter());
    }

    this.pet = pet;
  }

  /**
   * A pet whose bit is off clears a slot only if it is the pet now in that slot. Changes of the deployed pet
   * also reset BattleScreenHandler.pendingSkill.
   */
  public final void updateItemSlots(Pet pet) {
    byte flags = pet.getByte("batt");
    // Example: batt 3 puts this pet in both slots, while batt 0 clears whichever slots hold this
    // pet and leaves the others.
    if ((flags & 1) != 0) {
      BattleScreenHandler.pendingSkill = null;
      this.setDeployedPet(pet);
    } else if (this.deployedPet != null && this.deployedPet == pet) {
      BattleScreenHandler.pendingSkill = null;
      this.setDeployedPet(null);
    }

    if ((flags & 2) != 0) {
      this.setPet(pet);
    } else if (this.pet != null && this.pet == pet) {
      this.setPet(null);
    }

  }

  public final void setViewLevel(int level) {
    // The value is kept and also pushed to the character.
    this.viewLevel = level;
    this.getCharacter().setLevel(this.viewLevel);
  }

  public final GameItem findSkill(int id) {
    // Linear search by id; returns null when no skill matches.
    int size = this.skillList.size();

    for (int i = 0; i < size; ++i) {
      GameItem skill = (GameItem) this.skillList.getAt(i);
      if (skill.getId() == id) {
        return skill;
      }
    }

    return null;
  }

  public final TaskRecord findQuest(int id) {
    Integer key = new Integer(id);
    // activeQuests is checked first, so an id present in both maps returns the active record.
    if (this.activeQuests.containsKey(key)) {
      return (TaskRecord) this.activeQuests.get(key);
    } else {
      return this.doneQuests.containsKey(key) ? (TaskRecord) this.doneQuests.get(key) : null;
    }
  }

  public final GameItem findEquipById(int itemId) {
    // Returns the first worn item with the id in Hashtable order, or null when there is none or
    // when no item map exists.
    if (this.equipBySlot != null) {
      Enumeration elements = this.equipBySlot.elements();

      GameItem item;
      do {
        if (!elements.hasMoreElements()) {
          return null;
        }

        item = (GameItem) elements.nextElement();
      } while (item.getId() != itemId);

      return item;
    } else {
      return null;
    }
  }

  /**
   * Returns 1 if any worn item has srcid equal to id, else 0.
   */
  public final int hasEquipSrc(int id) {
    if (this.equipBySlot != null) {
      Enumeration elements = this.equipBySlot.elements();

      do {
        if (!elements.hasMoreElements()) {
          return 0;
        }
      } while (((GameItem) elements.nextElement()).getInt("srcid") != id);

      return 1;
    } else {
      return 0;
    }
  }

  public final Record getTag(String key) {
    // A null or empty key returns null without a lookup.
    return key != null && !key.equals("") ? (Record) this.tagMap.get(key) : null;
  }

  public final void removeOption(int key) {
    if (this.optionsById != null) {
      this.optionsById.remove(new Integer(key));
    }

  }

  public final GameItem getItem(String name) {
    // Never returns null for an unseen name: a new GameItem with an icon from Formatter.iconName
    // is stored under that name, so later enumerations of worn items include it.
    if (this.equipBySlot == null) {
      this.equipBySlot = new Hashtable();
    }

    GameItem item;
    if (this.equipBySlot.containsKey(name)) {
      item = (GameItem) this.equipBySlot.get(name);
    } else {
      item = new GameItem();
      item.setString("icon", Formatter.iconName(name));
      this.equipBySlot.put(name, item);
    }

    return item;
  }

  public final String[] getOptions(int key) {
    return this.optionsById == null ? null : (String[]) this.optionsById.get(new Integer(key));
  }

  public final GameItem findItemSkill(int id) {
    // Returns the first pet skill found in enumeration order, or null.
    if (this.activeItems != null) {
      Enumeration elements = this.activeItems.elements();

      GameItem skill;
      do {
        if (!elements.hasMoreElements()) {
          return null;
        }

        Pet item = (Pet) elements.nextElement();
        skill = item.findSkill(id);
      } while (skill == null);

      return skill;
    } else {
      return null;
    }
  }

  public final void addFlag(String flag) {
    if (this.flagSet == null) {
      this.flagSet = new IndexedMap();
    }

    this.flagSet.put(flag, flag);
  }

  public final ItemBag getEquipSlot(int slotIndex) {
    return this.equipSlots[slotIndex];
  }

  public final ItemBag getCachedEquip(int slotIndex) {
    // Copies come from the local player's bags, whichever player this is, and each slot is copied
    // only once. A later setEquipSlot does not change a cached entry until clearEquipCache.
    if (this.equipCache == null) {
      this.equipCache = new ItemBag[4];
    }

    if (this.equipCache[slotIndex] == null) {
      this.equipCache[slotIndex] = (ItemBag) instance.equipSlots[slotIndex].copy(null);
    }

    return this.equipCache[slotIndex];
  }

  @Override
  public final void initCharacter() {
    // The body animation is "rl_<job>_<sex>.anmt", built from self's fields and instantiated with
    // true where other bodies use false. The owner is then linked and the sprite sheets are filled
    // in. Exceptions are logged, and a null character skips everything.
    if (this.character != null) {
      try {
        this.character.setName(this.getName());
        String animKey = "rl_" + self.getString("job") + "_" + self.getString("sex") + ".anmt";
        Action icon = (Action) ImageLoader.instance.load(animKey);
        this.character.setAction((Action) icon.instantiate((AnimTemplate) null, true));
        this.character.setOwner(this);
        this.refreshSprites();
      } catch (Exception ex) {
        Logger.error("Player.initCharacter " + this.getName(), ex);
      }
    }

  }

  /**
   * GameController's reset before a new role is read: the worn equipment by slot (equip/getItem)
   * starts empty.
   */
  public final void resetEquipment() {
    this.equipBySlot = new Hashtable();
  }

  /** The skill maps start empty: itemList (skills by id) and skillList (fabao skills). */
  public final void resetSkills() {
    this.resetItemList();
    this.resetSkillList();
  }

  /** Refreshes what shows the local player (its views redraw; also after a new map). */
  public static void refreshAll() {
    instance.refresh();
  }

  /** The local player's team (null: no team); its member list goes to the battle HUD. */
  public final ListRef getTeam() {
    return this.team;
  }

  /** Keeps the team of a member list (4110): its members, the leader first; null: no team. */
  public final void setTeam(ListRef team) {
    this.team = team;
  }

  /** The local player's own stall goods (emptied when the stall opens, 4132). */
  private final ItemBag stall = new ItemBag();

  /** The local player's own stall goods. */
  public final ItemBag getStall() {
    return this.stall;
  }

  /** Stores the money value of packet 503 (the field "money"). */
  public final void setCurrency(int value) {
    this.setInt("money", value);
  }
}
