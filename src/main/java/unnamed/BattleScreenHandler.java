/*
 * Routes battle packets from the server and battle menu commands from the UI to the shared Battle
 * object, and builds the scene the battle runs in. handlePacket reads a battle-start or spectate
 * packet into two nine-slot entity arrays and works out which side belongs to the local or watched
 * player. It then lays out the cached "batl" scene and installs a new Battle as Battle.instance,
 * and later packets of that battle are forwarded to it. handleCommand turns menu keys into Battle
 * actions and passes any key it leaves unhandled to the item menu, then to the skill menu.
 * getBattleScene looks up the scene's widgets once and keeps them until reset clears them.
 */
package unnamed;

import com.ea.engine.core.EaMIDlet;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;

public final class BattleScreenHandler implements GameCommandListener, PacketListener, SceneNames, CommandHandler {

    /**
     * Holds the builder that MainMIDlet.packetBuilder referred to when this class was initialised.
     * Every outgoing packet in this class is built from it.
     */
    public static PacketBuilder packetBuilder = MainMIDlet.packetBuilder;
    /**
     * Scene cached across battles. The first getBattleScene call creates it, and reset drops it so
     * that the next call rebuilds it and looks up its widgets again.
     */
    private static Menu2 battleScene;
    public static BattleScreenHandler instance;
    public static int cachedLevel = 0;
    public static int cachedRank = 0;
    public static int cachedCount = 0;
    /**
     * The "nuq" child of the battle scene. showText casts it to Label, so that widget must be a
     * Label. On battle entry it shows the player's "anger" value, and command 2296 replaces that
     * with the value the packet carries.
     */
    public Widget nuqText;

    /**
     * Creates the handler on the first call and returns that same object on every later call.
     */
    public static BattleScreenHandler getInstance() {
        if (instance == null) {
            instance = new BattleScreenHandler();
        }
        return instance;
    }

    /**
     * Skill last described through "gdes" in the skill menu; "ueske" uses it and then clears it.
     */
    protected GameItem selectedSkill;
    /**
     * Current item-menu page. The no-argument "chag" cycle keeps it within 0, 1 and 3, and "usep"
     * passes it to useProp as the package.
     */
    public short pageIndex;
    /**
     * Item last described through "gdes" in the item menu; "usepe" uses it and then clears it.
     */
    protected ItemSlot selectedProp;

    /**
     * Widgets of the role panel, looked up under "rhead" by getBattleScene; the pet fields below
     * come from "phead" in the same way.
     */
    public Widget roleHead;
    public Widget petHead;
    public Widget roleHanmt;
    public Widget roleHpBar;
    public Widget roleMpBar;
    public Widget roleExpBar;
    public Widget roleLevelBar;
    public Board petHanmt;
    public Widget petHpBar;
    public Widget petMpBar;
    public Widget petExpBar;
    public Widget petLevelBar;
    public Widget backView;

    public static int battleRound;

    public static int battleTurn;

    public static GameItem selectedSlot;

    public static int lastSlot;
    public static int lastTurn;

    public static GameItem pendingSkill;

    /**
     * Challenges another player to a battle: kind 9, subtype 10 carrying the role id.
     */
    public static void sendChallenge(int roleId) {
        packetBuilder.createPacket((byte) 9, (byte) 10).writeInt(roleId).send();
    }

    /**
     * Closes any open dialog, menu and popup, then writes the text into nuqText. Both callers
     * check nuqText for null before calling.
     */
    private void showText(String text) {

        MainMIDlet.closeDialog();
        MainMIDlet.closeMenu();
        MainMIDlet.closePopup();

        ((Label) this.nuqText).setText(text);
    }

    /**
     * Returns true when the skill must not be used, so callers act only on false. A null or
     * still-loading skill is refused without a message. Mode 0 applies the role check, mode 1
     * applies the pet check, and any other mode accepts the skill.
     */
    private static boolean canUseSkill(GameItem skill) {
        boolean cannotUse = true;
        if (skill != null && !skill.isLoading()) {
            if (Battle.instance.getMode() == 0 && !Battle.roleCanUse(skill)) {
                MainMIDlet.showMessage("Kĩ năng không thể sử dụng");
            } else if (Battle.instance.getMode() == 1 && !Battle.petCanUse(skill)) {
                MainMIDlet.showMessage("Kĩ năng không thể sử dụng");
            } else {
                cannotUse = false;
            }
        }
        return cannotUse;
    }

    /**
     * Returns true when the item must not be used. A null or loading slot is refused with a
     * prompt. A missing or loading record leaves grade at -1, which passes the level check. A
     * loaded item is refused only when its "grade" exceeds the player's: for example, item grade
     * 30 against player grade 25 is refused with a message.
     */
    private static boolean canUseProp(ItemSlot item) {
        boolean cannotUse;
        if (item == null || item.isLoading()) {
            MainMIDlet.showMessage("Hãy chọn vật phẩm");
            cannotUse = true;
        } else {
            Record itemData = item.getItem();
            int grade = -1;
            if (itemData != null && !itemData.isLoading()) {
                grade = itemData.getInt("grade");
            }

            if (grade > Player.instance.getInt("grade")) {
                MainMIDlet.showMessage("Cấp đạo cụ này lớn hơn  cấp nhân vật");
                cannotUse = true;
            } else {
                cannotUse = false;
            }
        }
        return cannotUse;
    }

    /**
     * Reapplies the current selection and goes back one screen. It then switches auto mode on and
     * sends a SKILL action with that selection.
     */
    public static void exitBattle() {
        Battle.instance.setSelected(Battle.instance.getSelected());

        Game.dispatch(new Command("!back"));

        Battle.setAutoFlag(true);
        Battle.instance.sendAction(Battle.SKILL);
    }

    /**
     * Clears what the previous battle left behind before a battle is entered or watched. It clears
     * the enemy and the old Battle's state, and stops the character of every entity in
     * RiskScene.groupPlayers.
     */
    private static void cleanupBattle() {
        Player.clearSfEnemy();

        if (Battle.instance != null) {
            Battle.instance.clear();
        }

        // Every entity in the group players is cast to Player, so the collection must hold
        // only players.
        Enumeration e = RiskScene.groupPlayers.elements();
        while (e.hasMoreElements()) {
            Entity entity = (Player) e.nextElement();
            if (entity.getCharacter() != null) {
                entity.getCharacter().stop();
            }
        }

        SkillFrame.instance.stopTask(5256704);
        // showNpcMenu runs only when buildNpcMenu returns true, and the player's character is
        // updated only when both return true.
        boolean showNewNpc = Player.instance.buildNpcMenu() && Player.instance.showNpcMenu();
        if (showNewNpc) {
            Player.instance.getCharacter().update();
        }

        EaMIDlet.getInstance().getDisplay();

        // When a GameScreen is current, the text in its first item, which must be an EditItem, is
        // kept as the chat draft. The display then switches back to the game canvas.
        MenuScreen current = ScreenManager.getCurrent();
        if (current instanceof GameScreen) {
            GameScreen screen = (GameScreen) current;
            EditItem editor = (EditItem) screen.getItem(0);
            ChatController.getInstance().draft = editor.getText();
            EaMIDlet.getInstance().getDisplay().setCurrent((GameCanvas) EaMIDlet.getCanvas());
        }
    }

    /**
     * Dispatches on the packet's command and returns true when the packet was consumed. The
     * default branch also claims any module 9 packet that matches no case.
     */
    @Override
    public final boolean handlePacket(Packet packet) {
        boolean handled = false;

        switch (packet.getCommand()) {
            // Shows the integer from the packet in nuqText, but only while a battle exists and the
            // scene has been built. The packet counts as handled either way.
            case 2296 -> {
                int value = packet.readInt();

                if (Battle.instance != null && this.nuqText != null) {
                    this.showText(new StringBuffer().append(value).toString());
                }

                handled = true;
            }
            // Prepares the running battle and marks it ready; 2299 does the same but skips a
            // finished battle.
            case 2297, 2317 -> {
                if (Battle.instance != null) {
                    Battle.instance.prepare();
                    Battle.instance.setReady(true);
                }

                handled = true;
            }
            // Entering a battle as a participant. cleanupBattle runs before any entity is read, so
            // nothing from the previous battle remains when the new sides are built.
            case 2298, 2303 -> {
                System.out.println("进入战斗");
                cleanupBattle();
                short kind;
                // Only command 2298 carries the kind in the packet; 2303 always uses 1.
                if (packet.getCommand() == 2298) {
                    kind = packet.readShort();
                } else {
                    kind = 1;
                }

                // A reserved byte of 0 marks a new battle. That flag is passed to the Battle
                // constructor and also triggers Battle.initNewBattle further down.
                byte reserved = packet.readByte();
                boolean newBattle = reserved == 0;

                // Slots 0 to 8 go to side A and slots 9 to 17 to side B, each stored at slot % 9
                // with the full slot kept as its position. For example, slot 12 lands in sideB[3]
                // with position 12.
                Entity[] sideA = new Entity[9];
                Entity[] sideB = new Entity[9];
                short count = packet.readShort();

                int i;
                for (i = 0; i < count; ++i) {
                    System.out.println(new StringBuffer("batNum===").append(count).toString());
                    short slotIndex = packet.readShort();
                    System.out.println(new StringBuffer("pos===").append(slotIndex).toString());
                    byte entityType = packet.readByte();
                    System.out.println(new StringBuffer("mark===").append(entityType).toString());
                    // Each entity's constructor reads its own body from the packet's underlying
                    // stream. The slot and type headers and the entity bodies are therefore
                    // consumed in exactly this interleaved order. Type 0 builds a Player, type 1 a
                    // "bpet" Pet and type 2 a "mnst" Pet; any other type adds no entity.
                    switch (entityType) {
                        case 0:
                            System.out.println("玩家");
                            if (slotIndex / 9 == 0) {
                                sideA[slotIndex % 9] = new Player(packet.reader.stream, "brle", true);
                                sideA[slotIndex % 9].position = slotIndex;
                            } else {
                                sideB[slotIndex % 9] = new Player(packet.reader.stream, "brle", true);
                                sideB[slotIndex % 9].position = slotIndex;
                            }
                            break;
                        case 1:
                            System.out.println("宠物");
                            if (slotIndex / 9 == 0) {
                                sideA[slotIndex % 9] = new Pet(packet.reader.stream, "bpet");
                                sideA[slotIndex % 9].position = slotIndex;
                            } else {
                                sideB[slotIndex % 9] = new Pet(packet.reader.stream, "bpet");
                                sideB[slotIndex % 9].position = slotIndex;
                            }
                            break;
                        case 2:
                            System.out.println("怪物");
                            if (slotIndex / 9 == 0) {
                                sideA[slotIndex % 9] = new Pet(packet.reader.stream, "mnst");
                                sideA[slotIndex % 9].position = slotIndex;
                            } else {
                                sideB[slotIndex % 9] = new Pet(packet.reader.stream, "mnst");
                                sideB[slotIndex % 9].position = slotIndex;
                            }
                            break;
                    }
                }

                // The first name belongs to side A and the second to side B. The swap below keeps
                // each name with its own array.
                String enemyName = packet.readString();
                String partnerName = packet.readString();
                boolean ownIsB = true;

                // ownIsB ends up false only when the local player is found in sideA; the local
                // player's array is then always placed on the left. If the player is not found,
                // sideB is taken as the player's side.
                for (i = 0; i < sideA.length; ++i) {
                    if (sideA[i] != null && sideA[i] instanceof Player && sideA[i].getId() == Player.instance.getId()) {
                        ownIsB = false;
                        break;
                    }
                }

                // Worked case: if the local player sits in sideA, ownIsB is false, so sideA is
                // drawn on the left under the first name and sideB on the right under the second.
                Entity[] leftSide = ownIsB ? sideB : sideA;
                Entity[] rightSide = ownIsB ? sideA : sideB;
                String leftName = ownIsB ? partnerName : enemyName;
                String rightName = ownIsB ? enemyName : partnerName;

                // Builds the scene on first use and shows it. The "bat", "baro" and "bati" widgets
                // are read for coordinates only after this call.
                Menu2 scene = this.getBattleScene();
                MainMIDlet.show(scene);
                scene.getData();

                MainMIDlet.closeDialog();
                MainMIDlet.closePopup();
                MainMIDlet.closeMenu();

                Widget battleArea = scene.getChild("bat");
                Game.getEngine().resetView();

                // The battle's drawing offset is the origin of the "bat" area, stored in Battle
                // statics before the Battle object exists.
                Battle.offsetX = battleArea.getOriginX();
                Battle.offsetY = battleArea.getOriginY();

                Widget baro = scene.getChild("baro");
                // Centre of the "baro" widget: for example x 10 and width 40 give a centre x of 10
                // + (40 >> 1) = 30. "bati" is handled the same way below.
                Battle.baroCenterX = baro.x + (baro.width >> 1);
                Battle.baroCenterY = baro.y + (baro.height >> 1);

                Widget bati = scene.getChild("bati");
                Battle.batiCenterX = bati.x + (bati.width >> 1);
                Battle.batiCenterY = bati.y + (bati.height >> 1);

                if (this.nuqText != null) {
                    this.showText(new StringBuffer().append(Player.instance.getInt("anger")).toString());
                }

                // The player side and names are passed first, with ownIsB telling Battle whether
                // that side came from sideB. Watch mode is switched off for a participant.
                Battle battle = new Battle(newBattle, kind);
                battle.setWatchMode(false);
                battle.setSides(leftSide, rightSide, ownIsB);
                battle.setNames(leftName, rightName);

                if (newBattle) {
                    Battle.initNewBattle();
                }

                // A participant's battle starts with the MENU action, whereas the spectator path
                // below sends WATCH. The battle is then set as handler 1 of the "bat" area.
                battle.sendAction(Battle.MENU);
                battleArea.setHandler(1, battle);
                // While the battle runs, the risk scene's board is deactivated and given a mask
                // colour; the spectator path does the same.
                RiskScene.instance.getBoard().setActive(false);
                RiskScene.instance.getBoard().setMaskColor(1593835520);
                battle.start();
                // Battle.instance is assigned only after start(), so anything reached from the
                // calls above still sees the previous value.
                Battle.instance = battle;

                handled = true;
            }
            case 2299 -> {
                if (Battle.instance != null && !Battle.instance.isFinished()) {
                    Battle.instance.prepare();
                    Battle.instance.setReady(true);
                }

                handled = true;
            }
            // Prepares the battle and then forwards this packet to it. Command 2302 forwards
            // without the prepare step, and 2301 hands the raw stream to readUpdate.
            case 2300 -> {
                if (Battle.instance != null) {
                    Battle.instance.prepare();
                    Battle.instance.handlePackets(new Packet[]{packet});
                }

                handled = true;
            }
            case 2301 -> {
                if (Battle.instance != null) {
                    Battle.instance.readUpdate(packet.reader.stream);
                }

                handled = true;
            }
            case 2302 -> {
                if (Battle.instance != null) {
                    Battle.instance.handlePackets(new Packet[]{packet});
                }

                handled = true;
            }
            // Consumed without reading any of its payload.
            case 2305 -> handled = true;
            // Watching a battle. The layout matches 2298, except that it starts with the watched
            // player's id and has no reserved byte, and the kind is always read from the packet.
            case 2316 -> {
                cleanupBattle();
                int watchedId = packet.readInt();
                short kind = packet.readShort();
                int unitCount = packet.readShort();

                Entity[] firstSet = new Entity[9];
                Entity[] secondSet = new Entity[9];

                int i;
                for (i = 0; i < unitCount; ++i) {
                    short unitIndex = packet.readShort();
                    byte unitType = packet.readByte();
                    switch (unitType) {
                        case 0 -> {
                            if (unitIndex / 9 == 0) {
                                firstSet[unitIndex % 9] = new Player(packet.reader.stream, "brle", true);
                                firstSet[unitIndex % 9].position = unitIndex;
                            } else {
                                secondSet[unitIndex % 9] = new Player(packet.reader.stream, "brle", true);
                                secondSet[unitIndex % 9].position = unitIndex;
                            }
                        }
                        case 1 -> {
                            if (unitIndex / 9 == 0) {
                                firstSet[unitIndex % 9] = new Pet(packet.reader.stream, "bpet");
                                firstSet[unitIndex % 9].position = unitIndex;
                            } else {
                                secondSet[unitIndex % 9] = new Pet(packet.reader.stream, "bpet");
                                secondSet[unitIndex % 9].position = unitIndex;
                            }
                        }
                        case 2 -> {
                            if (unitIndex / 9 == 0) {
                                firstSet[unitIndex % 9] = new Pet(packet.reader.stream, "mnst");
                                firstSet[unitIndex % 9].position = unitIndex;
                            } else {
                                secondSet[unitIndex % 9] = new Pet(packet.reader.stream, "mnst");
                                secondSet[unitIndex % 9].position = unitIndex;
                            }
                        }
                    }
                }

                String left = packet.readString();
                String right = packet.readString();
                boolean ownIsB = true;

                // The side is chosen by the watched player's id instead of the local player's. If
                // that id is not found in firstSet, secondSet becomes the own side.
                for (i = 0; i < firstSet.length; ++i) {
                    if (firstSet[i] != null && firstSet[i] instanceof Player && firstSet[i].getId() == watchedId) {
                        ownIsB = false;
                        break;
                    }
                }

                Entity[] ownSide = ownIsB ? secondSet : firstSet;
                Entity[] otherSide = ownIsB ? firstSet : secondSet;
                // As with 2298, the first name goes with firstSet and the second with secondSet,
                // whichever side is drawn first.
                String ownName = ownIsB ? right : left;
                String otherName = ownIsB ? left : right;

                Menu2 scene = this.getBattleScene();
                MainMIDlet.show(scene);
                Widget battleArea = scene.getChild("bat");
                Game.getEngine().resetView();

                Battle.offsetX = battleArea.getOriginX();
                Battle.offsetY = battleArea.getOriginY();

                Widget baro = scene.getChild("baro");
                Battle.baroCenterX = baro.x + (baro.width >> 1);
                Battle.baroCenterY = baro.y + (baro.height >> 1);

                Widget bati = scene.getChild("bati");
                Battle.batiCenterX = bati.x + (bati.width >> 1);
                Battle.batiCenterY = bati.y + (bati.height >> 1);

                // A watched battle is never treated as new, so initNewBattle is skipped, no anger
                // value is shown, and WATCH replaces MENU.
                Battle battle = new Battle(false, kind);
                battle.setWatchMode(true);
                battle.setSides(ownSide, otherSide, ownIsB);
                battle.setNames(ownName, otherName);
                battle.sendAction(Battle.WATCH);
                battleArea.setHandler(1, battle);
                RiskScene.instance.getBoard().setActive(false);
                RiskScene.instance.getBoard().setMaskColor(1593835520);
                battle.start();
                Battle.instance = battle;

                handled = true;
            }
            // Claims any other packet of module 9, so this listener swallows unknown battle
            // packets instead of passing them on.
            default -> handled = packet.module == 9;
        }

        return handled;
    }

    /**
     * Tries three stages in order, each only when the earlier ones left the key unhandled. The
     * battle keys apply only while the current screen is "batl" and a battle exists. Unhandled
     * keys then go to the item menu "baup" and finally to the skill menu "baus".
     */
    @Override
    public final boolean handleCommand(Object key, Object[] args) {
        boolean handled = false;

        if ("batl".equals(Game.getCurrentScreen().name) && Battle.instance != null) {
            int battleResult = 0;

            // Sends a kind 9, subtype 13 packet with no body.
            if ("backview".equals(key)) {
                BattleScreenHandler.packetBuilder.createPacket((byte) 9, (byte) 13).send();
                battleResult = 1;
            } else {
                int shortcut;
                if ("usek".equals(key)) {
                    // 参数0为快捷键值
                    if (Battle.instance != null && Battle.instance.isWaiting()) {
                        battleResult = 1;
                    } else if (MainMIDlet.findScreen("rome") == null) {
                        battleResult = 1;
                    } else {
                        shortcut = Integer.parseInt((String) args[0]);
                        // The shortcut number maps to a skill id: for example, args[0] "3" looks
                        // up entry 3 in SkillFrame.shortKeys. A missing id, or an id of 0, shows
                        // shortkey_msg2.
                        Integer skillId = (Integer) SkillFrame.shortKeys.get(new Integer(shortcut));
                        GameItem skill = null;
                        boolean canUse = true;

                        if (skillId != null && skillId.intValue() != 0) {
                            skill = (GameItem) Player.instance.itemList.get(skillId);
                            // When the skill is not in the player's item list but a fabao item
                            // exists, findSkill supplies it. The skill is then dropped when the
                            // fabao's "level" is below the skill's "grade": for example, level 20
                            // against grade 30 drops it.
                            Record fabao = Player.getFabaoItem();
                            if (skill == null && fabao != null) {
                                skill = Player.instance.findSkill(skillId.intValue());
                                long fabaoLevel = fabao.getInt("level");
                                long skillGrade = skill.getInt("grade");
                                if (fabaoLevel < skillGrade) {
                                    skill = null;
                                }
                            }
                            if (skill == null) {
                                MainMIDlet.showMessage(Game.getText("shortkey_msg2"));
                                canUse = false;
                            } else if (skill.getInt("caus") == 0) {
                                MainMIDlet.showMessage(Game.getText("shortkey_msg3"));
                                canUse = false;
                            } else if (Battle.instance.getMode() == 0) {
                                if (!Battle.roleCanUse(skill)) {
                                    MainMIDlet.showMessage(Game.getText("shortkey_msg3"));
                                    canUse = false;
                                } else {
                                    Battle.instance.setSelected(skill);
                                    Battle.instance.sendAction(Battle.SKILL);
                                    canUse = true;
                                }
                            } else if (Battle.instance.getMode() == 1 && !Battle.petCanUse(skill)) {
                                MainMIDlet.showMessage(Game.getText("shortkey_msg3"));
                                canUse = false;
                            } else {
                                Battle.instance.setSelected(skill);
                                Battle.instance.sendAction(Battle.SKILL);
                            }
                        } else {
                            MainMIDlet.showMessage(Game.getText("shortkey_msg2"));
                            canUse = false;
                        }

                        // After a refusal battleResult stays 0, so the key is offered to the item
                        // and skill menu stages below.
                        if (canUse) {
                            MainMIDlet.closeDialog();
                            MainMIDlet.closeMenu();
                            MainMIDlet.closeInput();
                            battleResult = 1;
                        }
                    }
                } else if ("opback".equals(key)) {
                    // Returns to the menu and turns auto mode off only when the battle allows
                    // going back; the key counts as handled either way.
                    if (Battle.instance.canGoBack()) {
                        Battle.instance.sendAction(Battle.MENU);
                        Battle.setAutoFlag(false);
                    }
                    battleResult = 1;
                } else if ("att".equals(key)) {
                    Battle.instance.sendAction(Battle.ATTACK);
                    battleResult = 1;
                } else if ("uskil".equals(key)) {
                    Battle.instance.showSkillMenu();
                    battleResult = 1;
                } else if ("uprop".equals(key)) {
                    Battle.showPropMenu();
                    battleResult = 1;
                } else if ("catch".equals(key)) {
                    // Catching and protecting switch auto mode on after the action is sent, as do
                    // "usepe" and "ueske".
                    Battle.instance.sendAction(Battle.CATCH);
                    Battle.setAutoFlag(true);
                    battleResult = 1;
                } else if ("prote".equals(key)) {
                    Battle.instance.sendAction(Battle.PROTECT);
                    Battle.setAutoFlag(true);
                    battleResult = 1;
                } else if ("call".equals(key)) {
                    PetPanel.instance.openPetList("battlepet", null);
                    battleResult = 1;
                } else if ("defe".equals(key)) {
                    Battle.instance.defend();
                    battleResult = 1;
                } else if ("flee".equals(key)) {
                    Battle.instance.flee();
                    battleResult = 1;
                } else if ("qxzd".equals(key)) {
                    Battle.instance.handleQxzd();
                    battleResult = 1;
                } else if ("zdzd".equals(key)) {
                    Battle.instance.handleZdzd();
                    battleResult = 1;
                }
            }

            if (battleResult != 0) {
                handled = true;
            }
        }

        if (!handled) {
            // Item menu stage, active only while a "baup" screen is open. Its "paba" and "gdes"
            // keys take precedence over the skill menu's keys of the same name.
            Widget itemMenu = MainMIDlet.findScreen("baup");
            if (itemMenu != null) {
                if ("paba".equals(key)) {
                    // Goes back one screen, then resumes the battle if there is one; otherwise it
                    // shows the risk screen.
                    Game.dispatch(new Command("!back"));
                    if (Battle.instance != null) {
                        Battle.instance.resume();
                    } else {
                        ClientCommandHandler.instance.getRiskScreen().show();
                    }
                    handled = true;
                } else if ("gdes".equals(key)) {
                    ItemSlot item = (ItemSlot) args[0];
                    String text = "";

                    // The description is the item's name, a line break and a formatted line with
                    // its "num" count. A loading item gets an empty description and is not
                    // remembered as the selection.
                    if (!item.isLoading()) {
                        String name = item.getName();
                        StringBuffer builder = new StringBuffer();
                        builder.append(name).append("<br/>");
                        int counted = item.getInt("num");
                        builder.append(GameItem.formatLine("S\u1ed1 l\u01b0\u1ee3ng", new StringBuffer().append(counted).toString()));
                        text = builder.toString();
                    }

                    itemMenu.getData().put("desc", text);
                    if (!item.isLoading()) {
                        this.selectedProp = item;
                    }

                    handled = true;
                } else if ("chag".equals(key)) {
                    // With an argument, the page is set directly and the bag list for that page is
                    // loaded.
                    if (args.length > 0) {
                        // 道具页码变换
                        int page = Integer.parseInt((String) args[0]);
                        this.pageIndex = (short) page;
                        ItemMenuHandler.loadBagList(page, 2);
                    } else {
                        // Cycle without an argument: 0 goes to 1, and 1 goes to 2, which becomes 3
                        // if any item is equipped and 0 otherwise. From 3 the index passes 4 and
                        // wraps to 0.
                        ++this.pageIndex;
                        if (this.pageIndex == 2) {
                            this.pageIndex = 3;
                        }

                        if (this.pageIndex == 3) {
                            this.pageIndex = (short) (ItemMenuHandler.hasEquippedItems() ? 3 : 0);
                        } else if (this.pageIndex > 3) {
                            this.pageIndex = 0;
                        }

                        ((Page) itemMenu.getChild(new StringBuffer().append("pag").append(this.pageIndex).toString())).activate();
                    }

                    handled = true;
                } else if ("usep".equals(key)) {
                    ItemSlot item = (ItemSlot) args[0];
                    // A refused item still counts as handled. A usable one is passed to useProp
                    // with the current page, then the menu closes and an ITEM action is sent.
                    if (BattleScreenHandler.canUseProp(item)) {
                        handled = true;
                    } else {
                        Battle.instance.useProp(this.pageIndex, item);
                        Game.dispatch(new Command("!back"));
                        Battle.instance.sendAction(Battle.ITEM);
                        handled = true;
                    }
                } else if ("usepe".equals(key)) {
                    if (BattleScreenHandler.canUseProp(this.selectedProp)) {
                        handled = true;
                    } else {
                        // Uses the remembered item's own "packageID" instead of the current page.
                        // The selection is cleared after sending, so a repeat requires a new
                        // "gdes".
                        Battle.instance.useProp((short) this.selectedProp.getInt("packageID"), this.selectedProp);
                        Game.dispatch(new Command("!back"));
                        Battle.setAutoFlag(true);
                        Battle.instance.sendAction(Battle.ITEM);
                        this.selectedProp = null;
                        handled = true;
                    }
                }
            }
        }

        if (!handled) {
            // Skill menu stage, reached only when no earlier stage handled the key and a "baus"
            // screen is open.
            Widget skillMenu = MainMIDlet.findScreen("baus");
            if (skillMenu != null) {
                if ("paba".equals(key)) {
                    Game.dispatch(new Command("!back"));
                    if (Battle.instance != null) {
                        Battle.instance.resume();
                    } else {
                        ClientCommandHandler.instance.getRiskScreen().show();
                    }
                    handled = true;
                } else if ("gdes".equals(key)) {
                    // A loaded skill's detail text becomes the description and the skill is
                    // remembered for "ueske". A loading skill gets an empty description.
                    GameItem skill = (GameItem) args[0];
                    String text = "";

                    if (!skill.isLoading()) {
                        text = skill.getDetail();
                    }

                    skillMenu.getData().put("desc", text);
                    if (!skill.isLoading()) {
                        this.selectedSkill = skill;
                    }

                    handled = true;
                } else if ("uesk".equals(key)) {
                    GameItem skill = (GameItem) args[0];
                    // A refused skill still counts as handled. A usable one is selected, the menu
                    // closes and a SKILL action is sent; "ueske" below does the same with the
                    // remembered skill and also turns auto mode on.
                    if (BattleScreenHandler.canUseSkill(skill)) {
                        handled = true;
                    } else {
                        Battle.instance.setSelected(skill);
                        Game.dispatch(new Command("!back"));
                        Battle.instance.sendAction(Battle.SKILL);
                        handled = true;
                    }
                } else if ("ueske".equals(key)) {
                    if (BattleScreenHandler.canUseSkill(this.selectedSkill)) {
                        handled = true;
                    } else {
                        Battle.instance.setSelected(this.selectedSkill);
                        Game.dispatch(new Command("!back"));
                        Battle.setAutoFlag(true);
                        Battle.instance.sendAction(Battle.SKILL);
                        this.selectedSkill = null;
                        handled = true;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Closes overlays, then returns the cached battle scene, creating it and caching its panel
     * widgets on the first call.
     */
    public final Menu2 getBattleScene() {
        // Stays empty; on later calls it is applied to the cached scene instead of opening a new
        // one.
        Attributes params = new Attributes();

        MainMIDlet.closeDialog();
        MainMIDlet.closePopup();
        MainMIDlet.closeMenu();

        if (battleScene == null) {
            battleScene = MainMIDlet.openScreen("batl", params);

            this.roleHead = battleScene.getChild("rhead");
            this.roleHanmt = this.roleHead.getChild("hanmt");
            this.roleHpBar = this.roleHead.getChild("hpc");
            this.roleMpBar = this.roleHead.getChild("mpc");
            this.roleExpBar = this.roleHead.getChild("expc");
            this.roleLevelBar = this.roleHead.getChild("levc");

            // The optional "radd" and "radd1" children are hidden when present; the pet panel
            // hides "padd" and "padd1" the same way.
            if (this.roleHead.getChild("radd") != null) {
                this.roleHead.getChild("radd").setVisible(false);
            }
            if (this.roleHead.getChild("radd1") != null) {
                this.roleHead.getChild("radd1").setVisible(false);
            }

            this.petHead = battleScene.getChild("phead");
            // The pet's "hanmt" child must be a Board, while the role's is kept as a plain Widget.
            this.petHanmt = (Board) this.petHead.getChild("hanmt");
            this.petHpBar = this.petHead.getChild("hpc");
            this.petMpBar = this.petHead.getChild("mpc");
            this.petExpBar = this.petHead.getChild("expc");
            this.petLevelBar = this.petHead.getChild("levc");

            if (this.petHead.getChild("padd") != null) {
                this.petHead.getChild("padd").setVisible(false);
            }
            if (this.petHead.getChild("padd1") != null) {
                this.petHead.getChild("padd1").setVisible(false);
            }

            this.backView = battleScene.getChild("viback");
            this.nuqText = battleScene.getChild("nuq");

            MainMIDlet.closeDialog();
            MainMIDlet.closeMenu();
            MainMIDlet.closePopup();
        } else {
            params.applyTo(battleScene, true);
        }

        return battleScene;
    }

    /**
     * Claims no other packets.
     */
    @Override
    public final boolean handleOtherPacket(Packet packet) {
        return false;
    }

    /**
     * Drops the selections, the panel widgets and the cached scene, so the next getBattleScene
     * opens "batl" again. nuqText and backView are not cleared here, but that rebuild reassigns
     * them.
     */
    public final void reset() {
        this.selectedSkill = null;
        this.selectedProp = null;
        this.roleHead = null;
        this.petHead = null;
        this.roleHanmt = null;
        this.roleHpBar = null;
        this.roleMpBar = null;
        this.roleExpBar = null;
        this.roleLevelBar = null;
        this.petHanmt = null;
        this.petHpBar = null;
        this.petMpBar = null;
        this.petExpBar = null;
        this.petLevelBar = null;
        battleScene = null;
    }
}
