/*
 * Routes pet-related UI commands and server replies for the pet list, pet detail, attribute
 * allocation, skill and equipment screens, through one lazily created shared instance.
 * handleCommand handles "go" navigation first, then list commands while the "plst" screen is open,
 * then ItemMenuHandler.handleSpecialCommand, and hands anything still unhandled to
 * handlePetCommand for the "ptif" or "ptadt" detail screens. handlePacket switches on the reply
 * code, finds the affected pet in Player.instance.activeItems by id, updates it and refreshes open
 * widgets. Commands leave selections in selectedPet, selectedItem, selectedGoods and pageIndex
 * that later commands send and later replies update. So a pick such as "menu" or "des" must come
 * before the "eequ" or "ulod" that sends it.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.util.Vector;

/**
 * 宠物相关页面控制器
 *
 * 处理宠物列表、宠物详情、属性加点、技能与装备相关的界面命令和网络消息。
 */
public final class PetPanel implements GameCommandListener, PacketListener, CommandHandler, SceneNames {
    /**
     * Singleton reference set on the first getInstance call; reset clears the selections but
     * leaves this reference in place.
     */
    public static PetPanel instance;
	/**
	 * Mode last passed to openPetList. ptltmenu branches on "normal", "savepet", "pickpet" or
	 * "battlepet" to decide which popup buttons to offer or whether to pick a pet for battle.
	 */
	public static String currentMode;
	/**
	 * Read once when the class loads, so a later change to MainMIDlet.packetBuilder is not seen here.
	 */
	public static PacketBuilder netSender = MainMIDlet.packetBuilder;

    /**
     * Pet that list and detail commands act on. openPetList and ptltmenu set it; shiftPoint,
     * confpt, state, show, rename, release and use read it; replies 1799 and 1800 and reset clear
     * it.
     */
    protected Pet selectedPet;
	/**
	 * Skill or equipment item last picked by equip, skit or des. ulod sends its slot key, and
	 * reply 3334 clears it.
	 */
	protected GameItem selectedItem;
	/**
	 * Bag slot last picked by menu or gdes. eequ and use send its index or item id, and reply 3333
	 * marks it loading.
	 */
	protected ItemSlot selectedGoods;
	/**
	 * Bag page, kept in the range 0 to 3 by the cycling in chag. It is sent with eequ and use, so
	 * it must match the page the goods were picked from.
	 */
	protected int pageIndex;
	/**
	 * Tab id last given to showTab, 1 until then; chag passes it to ItemMenuHandler.loadBagList.
	 */
	protected int category = 1;


	/**
	 * 单例工厂方法
	 *
	 * @return PetPanel 全局唯一实例
	 */
	public static PetPanel getInstance() {
		// Creates the instance on the first call; every later call returns that same object.
		if (instance == null) {
			instance = new PetPanel();
		}
		return instance;
	}



	/**
	 * 填充技能槽位
	 * <p>
	 * 将宠物的技能填入16个槽位，绑定的技能放在最后一格，其余空位补空物品
	 *
	 * @param list 目标列表对象
	 * @param pet  宠物
	 */
	public static void fillEquipSlots(ItemList list, Pet pet) {
		// A null list is left alone and nothing else is touched.
		if (list == null) {
			return;
		}

		// Clearing first lets replies 3325, 3335 and the detail screen rebuild the same list
		// repeatedly without appending duplicates.
		list.clear();

		LinkedList skills = new LinkedList();
		// -1 means no bound skill; otherwise this is compared with each skill's id.
		int exchangeId = -1;

		// A null or still-loading pet leaves skills empty, so the list gets 16 empty items.
		if (pet != null && !pet.isLoading()) {
			skills = pet.getSkills();
			exchangeId = pet.getInt("binds");
		}

		GameItem exchangeItem = null;
		// Only the first skill whose id equals binds is held back for the last slot; every other
		// skill, including later ones with the same id, is added in order.
		for (ListNode p = skills.first(); p != null; p = p.next()) {
			GameItem item = (GameItem) p;
			if (exchangeItem == null && exchangeId != -1 && item.getId() == exchangeId) {
				exchangeItem = item;
			} else {
				list.add(item);
			}
		}

		// start is the number of slots already filled. Example: 5 skills with one bound gives 4
		// added and start 4. The loop then adds empties at 4 to 14 and the bound skill at 15, 16
		// entries in all.
		int start = skills.size();
		if (exchangeItem != null) {
			start--;
		}

		// With 16 or more skills already added, start is 16 or more, so this loop adds nothing,
		// neither padding nor the held-back skill.
		for (int i = start; i < 16; i++) {
			if (i == 15 && exchangeItem != null) {
				list.add(exchangeItem);
			} else {
				list.add(new GameItem());
			}
		}
	}




	/**
	 * 切换菜单中卸下(unl)与装备(equ)项的显示，并弹出该菜单
	 *
	 * @param menu 菜单
	 * @param locked 为 true 时显示卸下项，否则显示装备项
	 */
	private static void setLockToggle(Widget menu, boolean locked) {
		// Both "unl" and "equ" children must exist on the menu, since getChild's result is used
		// directly; exactly one of the two is made visible.
		menu.getChild("unl").setVisible(locked);
		menu.getChild("equ").setVisible(!locked);
		MainMIDlet.show((Menu) menu);
	}

	/**
	 * 调整属性点分配。
	 * 增加时消耗一点潜能，减少时返还一点潜能（不低于宠物原有数值）。
	 *
	 * @param attr 属性名
	 * @param increase 是否增加
	 */
	private void shiftPoint(String attr, boolean increase) {
		// The pet's stored value is the floor: the displayed value can be lowered back to it but
		// not below.
		int baseVal = selectedPet.getInt(attr);
		// The stored potential is read and discarded; the running potential comes from the widget
		// text below.
		selectedPet.getInt("qiane");
		// Widgets are looked up on the main screen, so this only works while the allocation screen
		// is the main screen.
		Menu2 menu = Game.getMainScreen();

		// A missing or non-Page widget ends the call silently, leaving both texts as they were.
		Widget potentialComp = menu.getChild("qiane");
		if (potentialComp == null) {
			return;
		}
		if (potentialComp instanceof Page) {
			Page potentialCtrl = (Page) potentialComp;
			// The widget text carries uncommitted allocation between calls, so it must hold a
			// plain integer; confpt later compares it with the stored value.
			int potential = Integer.parseInt(potentialCtrl.getText());

			Widget targetComp = menu.getChild(attr);
			if (targetComp == null) {
				return;
			}
			if (targetComp instanceof Page) {
				Page targetCtrl = (Page) targetComp;
				int shownVal = Integer.parseInt(targetCtrl.getText());

				// Example: base strth 10, shown 10, potential 3. An increase gives potential 2 and
				// shown 11. A decrease gives back 3 and 10. A second decrease does nothing because
				// 10 is not above 10, and an increase at potential 0 does nothing.
				if (increase && potential > 0) {
					potential--;
					shownVal++;
				} else if (!increase && shownVal > baseVal) {
					potential++;
					shownVal--;
				}

				// Both texts are rewritten even when neither value changed.
				potentialCtrl.setText(new StringBuffer().append(potential).toString());
				targetCtrl.setText(new StringBuffer().append(shownVal).toString());
			}
		}
	}

/**
 * 按ID查找宠物
 *
 * @param id 宠物ID
 * @return 宠物实例，找不到时为 null
 */
private static Pet findPetById(int id) {
    // Linear scan of the player's active items. Each entry is cast to Pet, so the list must hold
    // only pets. The first id match is returned, or null when none matches.
    Pet result = null;
    int size = Player.instance.activeItems.size();
    for (int i = 0; i < size; i++) {
        Pet p = (Pet) Player.instance.activeItems.getAt(i);
        if (p.getId() == id) {
            result = p;
            break;
        }
    }
    return result;
}


	/**
	 * Fallback for commands handleCommand did not handle. It acts on the "ptif" detail screen, or
	 * "ptadt" when that is absent, and returns false when neither screen is open or the command is
	 * not one of its own.
	 */
	private boolean handlePetCommand(Object cmd, Object[] args) {
		int handled = 0;
		Widget panel = MainMIDlet.findScreen("ptif");
		if (panel == null) {
			panel = MainMIDlet.findScreen("ptadt");
		}

		if (panel != null) {
			// Sends request 13/20 with the id of the pet stored as the screen's data; a null or
			// loading pet consumes the command without sending.
			if ("ckyx".equals(cmd)) {
				Pet p = (Pet) panel.getData();
				if (p != null && !p.isLoading()) {
					netSender.createPacket((byte) 13, (byte) 20).writeInt(p.getId()).send();
					handled = 1;
				} else {
					handled = 1;
				}
			} else if ("cbak".equals(cmd)) {
				Game.dispatch(new Command("!back"));
				handled = 1;
			} else if ("babc".equals(cmd)) {
				// In battle the back button just returns; outside battle it shows the screen from
				// ClientCommandHandler.getRiskScreen.
				if (Battle.instance != null) {
					Game.dispatch(new Command("!back"));
				} else {
					MainMIDlet.show(ClientCommandHandler.getInstance().getRiskScreen());
				}
				handled = 1;
			} else if ("cgif".equals(cmd)) {
				((Page) ((Container) panel.getChild("inar")).getCurrent().getFocused()).activate();
				handled = 1;
			} else if ("ptadpw".equals(cmd)) {
				this.shiftPoint("strth", true);
				handled = 1;
			} else if ("ptrdpw".equals(cmd)) {
				this.shiftPoint("strth", false);
				handled = 1;
			} else if ("ptadst".equals(cmd)) {
				this.shiftPoint("sprit", true);
				handled = 1;
			} else if ("ptrdst".equals(cmd)) {
				this.shiftPoint("sprit", false);
				handled = 1;
			} else if ("ptadht".equals(cmd)) {
				this.shiftPoint("habit", true);
				handled = 1;
			} else if ("ptrdht".equals(cmd)) {
				this.shiftPoint("habit", false);
				handled = 1;
			} else if ("ptaded".equals(cmd)) {
				this.shiftPoint("endur", true);
				handled = 1;
			} else if ("ptrded".equals(cmd)) {
				this.shiftPoint("endur", false);
				handled = 1;
			} else if ("ptadhg".equals(cmd)) {
				this.shiftPoint("agil", true);
				handled = 1;
			} else if ("ptrdhg".equals(cmd)) {
				this.shiftPoint("agil", false);
				handled = 1;
			} else {
				int index;
				if ("confpt".equals(cmd)) {
					// Filled in pairs, attribute name then Integer delta, so size / 2 is the
					// number of changed attributes.
					Vector changes = new Vector(2, 2);
					String[] attrs = new String[]{"strth", "sprit", "habit", "endur", "agil"};
					// The dialog is closed before anything is read, even when nothing turns out to
					// be sent.
					MainMIDlet.closeDialog();

					for (index = 0; index < attrs.length; ++index) {
						String attr = attrs[index];
						Widget comp = panel.getChild(attr);
						if (comp != null && comp instanceof Page) {
							Page control = (Page) comp;
							int baseVal = this.selectedPet.getInt(attr);
							int newVal = Integer.parseInt(control.getText());
							// Only increases are sent. Example: strth shown 12 over base 10 and
							// agil shown 5 over base 5 gives changes = ["strth", 2] and a count of
							// 1.
							if (newVal > baseVal) {
								changes.addElement(attr);
								changes.addElement(new Integer(newVal - baseVal));
							}
						}
					}

					int count = changes.size() / 2;
					if (count > 0) {
						// Layout of request 13/1: pet id int, count byte, then per attribute a
						// name string and a short delta. Nothing is sent when the count is 0.
						Packet request = netSender.createPacket((byte) 13, (byte) 1);
						request.writeInt(this.selectedPet.getId());
						request.writeByte(count);

						for (index = 0; index < count; ++index) {
							String attr = (String) changes.elementAt(index * 2);
							int delta = ((Integer) changes.elementAt(index * 2 + 1)).intValue();
							request.writeString(attr);
							request.writeShort(delta);
						}

						request.send();
					}

					handled = 1;
				} else if ("equip".equals(cmd)) {
					this.selectedItem = (GameItem) args[0];
					// "lookd" is put on the pet by openPetMenu in view-only mode. null means the
					// player's own pet, and "1" only shows details.
					String lookFlag = (String) panel.getData().get("lookd");
					if (lookFlag == null) {
						// A real item opens the "ptmu" menu with the unload entry. An empty
						// (loading) slot clears the name label and opens bag tab 3 to choose
						// equipment.
						if (!this.selectedItem.isLoading()) {
							MainMIDlet.closeDialog();
							MainMIDlet.closeMenu();
							MainMIDlet.closePopup();
							Menu2 screen = (Menu2) panel;
							Widget itemMenu = screen.getMenu("ptmu");
							PetPanel.setLockToggle(itemMenu, true);
						} else {
							((Label) panel.getChild("wpne")).setText("");
							this.showTab(3);
						}
					} else if ("1".equals(lookFlag)) {
						if (!this.selectedItem.isLoading()) {
							ItemMenuHandler.showDetail(this.selectedItem.getDetail());
						}
					}

					handled = 1;
				} else {
					Widget child;
					if ("skit".equals(cmd)) {
						this.selectedItem = (GameItem) args[0];
						if (!this.selectedItem.isLoading()) {
							StringBuffer text = new StringBuffer();
							// Bound when the pet's binds value equals this skill's id; that picks
							// which of the two lock labels is appended to the skill detail.
							boolean bound = this.selectedPet != null && !this.selectedPet.isLoading() && this.selectedPet.getInt("binds") == this.selectedItem.getId();
							MainMIDlet.showDialog(text.append(this.selectedItem.getSkillDetail()).append(GameItem.formatLine("Kho\u00E1", bound ? "\u0110\u00E3 kho\u00E1" : "Ch\u01B0a kho\u00E1")).toString(), new String[]{"Quay l\u1EA1i"}, new String[]{"close"});
						}

						handled = 1;
					} else if ("menu".equals(cmd)) {
						// Here "menu" opens "ptmu" with the equip entry visible. The chosen slot
						// stays in selectedGoods for a following eequ.
						this.selectedGoods = (ItemSlot) args[0];
						if (!this.selectedGoods.isLoading()) {
							MainMIDlet.closeMenu();
							MainMIDlet.closePopup();
							Menu2 screen = (Menu2) panel;
							child = screen.getMenu("ptmu");
							PetPanel.setLockToggle(child, false);
						}

						handled = 1;
					} else if ("chag".equals(cmd)) {
						if (args.length > 0) {
							// Page given explicitly: parsed from a string argument and used to
							// load that bag page for the current category.
							int number = Integer.parseInt((String) args[0]);
							this.pageIndex = (short) number;
							ItemMenuHandler.loadBagList(number, this.category);
						} else {
							this.pageIndex++;
							// Cycles through pages 0 and 1, then 3 when the player is a VIP,
							// otherwise back to 0. Page 2 is skipped because showTab shows it only
							// for tab 13.
							if (this.pageIndex == 2) {
								this.pageIndex = Player.instance.isVip() ? 3 : 0;
							} else if (this.pageIndex > 3) {
								this.pageIndex = 0;
							}

							// Page widgets are named "pag0" to "pag3"; the one matching the new
							// index is shown.
							child = Game.getMainScreen().getChild("pag".concat(String.valueOf(this.pageIndex)));
							((Page) child).show();
						}

						handled = 1;
					} else if ("gmes".equals(cmd)) {
						// Shows the picked bag slot's detail when loaded, otherwise the picked
						// skill or equipment item's detail, otherwise nothing.
						if (this.selectedGoods != null && !this.selectedGoods.isLoading()) {
							ItemMenuHandler.showDetail(this.selectedGoods.getDetail());
							handled = 1;
						} else if (this.selectedItem != null && !this.selectedItem.isLoading()) {
							ItemMenuHandler.showDetail(this.selectedItem.getDetail());
							handled = 1;
						} else {
							handled = 1;
						}
					} else if ("gdes".equals(cmd)) {
						ItemSlot goods = (ItemSlot) args[0];
						String text = "";
						if (goods != null && !goods.isLoading()) {
							// Text is item name, "x", then the stack count; null or loading goods
							// leave it empty. The dialog must have a "gname" Label.
							text = new StringBuffer().append(goods.getItemName()).append("x").append(goods.getShort("num")).toString();
						}

						((Label) Game.getDialog().getChild("gname")).setText(text);
						handled = 1;
					} else if ("des".equals(cmd)) {
						// Stores the item for a later ulod and shows its name in the "wpne" label,
						// empty for a loading item.
						this.selectedItem = (GameItem) args[0];
						String text = "";
						if (this.selectedItem != null && !this.selectedItem.isLoading()) {
							text = this.selectedItem.getName();
						}

						((Label) panel.getChild("wpne")).setText(text);
						MainMIDlet.closeMenu();
						MainMIDlet.closePopup();
						handled = 1;
					} else if ("eequ".equals(cmd)) {
						// Request 13/5 carries pet id, pageIndex byte, slot index short and item
						// id. selectedPet and selectedGoods must be set beforehand; replies 3321
						// and 3333 then update the slot and the goods.
						MainMIDlet.showLoading();
						netSender.createPacket((byte) 13, (byte) 5).writeInt(this.selectedPet.getInt("id")).writeByte(this.pageIndex).writeShort(this.selectedGoods.getShort("index")).writeInt(this.selectedGoods.getItemId()).send();
						handled = 1;
					} else if ("ulod".equals(cmd)) {
						// Request 13/6 names the slot to empty by the key Formatter.slotKey builds
						// from the item's type.
						netSender.createPacket((byte) 13, (byte) 6).writeInt(this.selectedPet.getInt("id")).writeString(Formatter.slotKey(this.selectedItem.getType())).send();
						handled = 1;
					}
				}
			}
		}

		return handled != 0;
	}

	/**
	 * 打开宠物列表界面。
	 *
	 * 显示所有宠物列表，并高亮当前选中的宠物；超出可用数量的槽位显示为锁定。
	 *
	 * @param mode 显示模式（"normal"、"savepet"、"pickpet"、"battlepet"）
	 * @param pet 要选中的宠物
	 * @return 宠物列表组件
	 */
	public final Widget openPetList(String mode, Pet pet) {
		// The cleared value is overwritten two lines down by the given pet, or the first active
		// pet when none is given.
		this.selectedPet = null;
		Widget panel = MainMIDlet.findScreen("plst");
		this.selectedPet = pet;
		int petCount = Player.instance.activeItems.size();
		if (this.selectedPet == null && petCount > 0) {
			this.selectedPet = (Pet) Player.instance.activeItems.getAt(0);
		}

		// Stored before the list is built so ptltmenu, fired from the list, sees the new mode.
		PetPanel.currentMode = mode;
		if (panel == null) {
			// An existing "plst" screen is reused and only its contents rebuilt.
			panel = MainMIDlet.openScreen("plst", null);
        }

		ItemList list = (ItemList) panel.getChild("petl");
		list.clear();

		int i = 0;
		for (; i < petCount; i++) {
			Pet curPet = (Pet) Player.instance.activeItems.getAt(i);
			// Each real pet is marked unlocked and given its head animation under "hanmt"; only
			// the slot of the selected pet gets focus.
			curPet.put("lock", LockIcon.UNLOCKED);
			curPet.put("hanmt", curPet.getHeadAnim());
			Widget slot = list.add(curPet);
			if (this.selectedPet == curPet) {
				((Page) slot).focus();
			}
		}

		// "peba" is the number of unlocked slots. Example: 3 pets and peba 5 give 3 pets, 2 empty
		// unlocked placeholders and 3 locked placeholders, 8 entries. A locked placeholder later
		// opens the unlock dialog in ptltmenu.
		int maxSlots = Player.instance.getInt("peba");
		for (; petCount < maxSlots; petCount++) {
			Attributes empty = new Pet();
			empty.put("lock", LockIcon.UNLOCKED);
			list.add(empty);
		}

		i = maxSlots;
		for (; i < 8; i++) {
			Attributes lockedSlot = new Pet();
			lockedSlot.put("lock", LockIcon.LOCKED);
			list.add(lockedSlot);
		}

		MainMIDlet.closeDialog();
		// Every pet popup button is hidden here; ptltmenu shows the ones for the current mode when
		// a pet is picked.
		String[] leftButtons = {"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw",
				"ckcwu", "save", "pick"};
		MainFrameHandler.setButtonsVisible(panel, null, leftButtons);
		MainMIDlet.closeMenu();
		MainMIDlet.closePopup();

		if (panel.getChild("petadanm") != null && this.selectedPet != null) {
			// The add-point button is enabled only while the selected pet has unspent potential;
			// reply 3329 reapplies the same test.
			panel.getChild("petadanm").setEnabled(this.selectedPet.getShort("qiane") > 0);
		}

		return panel;
	}

	/**
	 * Tab 13 shows only page 2. Any other tab shows pages 0 and 1, plus page 3 when the player is a VIP
	 * (isVip). category is kept for later page loads by chag.
	 */
	public final void showTab(int tabId) {
		Menu menu = MainMIDlet.openScreen("ppbp", null);
		MainMIDlet.show(menu);
		this.category = tabId;
		String[] shown;
		String[] hidden;
		// showTab leaves pageIndex unchanged, so a later chag without argument cycles from
		// whatever index was last used.
		int page;
		if (tabId == 13) {
			shown = new String[]{"pag2"};
			hidden = new String[]{"pag0", "pag1", "pag3"};
			page = 2;
		} else {
			shown = new String[]{"pag0", "pag1", Player.instance.isVip() ? "pag3" : null};
			hidden = new String[]{"pag2", !Player.instance.isVip() ? "pag3" : null};
			page = 0;
		}

		MainFrameHandler.setButtonsVisible(menu, shown, hidden);
		((Page) menu.getChild("pag" + page)).show();
	}

	/**
	 * 打开宠物资料菜单。
	 *
	 * 显示宠物详情页面并填充技能槽位；viewOnly 为 true 时标记为查看模式并调整加点与装备按钮。
	 *
	 * @param pet 宠物
	 * @param viewOnly 是否为查看模式
	 */
	public final void openPetMenu(Pet pet, boolean viewOnly) {
		// A null or loading pet opens nothing.
		if (pet == null || pet.isLoading()) {
			return;
		}
		// The pet becomes the screen's data, which handlePetCommand reads back for ckyx and equip.
		Widget panel = (Menu2) MainMIDlet.openScreen("ptif", pet);
		Page backButton = (Page) panel.getChild("talb");
		String label = "cbak";
		// In battle the back button fires babc, elsewhere cbak.
		if (Battle.instance != null) label = "babc";
		backButton.setAction(label);
        PetPanel.fillEquipSlots((ItemList) panel.getChild("sklt"), pet);

		if (viewOnly) {
			// The flag is stored on the Pet object itself, so equip on this pet keeps acting as
			// view-only for as long as that object is shown.
			pet.put("lookd", "1");
			String[] buttons = {"add0", "sub0", "add1", "sub1", "add2", "sub2", "add3", "sub3", "add4", "sub4", "badd", "bosom", "neckp", "hufu"};
			// Hides and disables the allocation and equipment buttons so a viewed pet cannot be
			// changed.
			MainFrameHandler.setButtonsEnabled(panel, null, buttons);
			MainFrameHandler.setButtonsVisible(panel, null, buttons);
		}
	}

	// 用于处理宠物相关的消息
    @Override
	public final boolean handlePacket(Packet msg) {
		Pet pet;
		int result;
		boolean handled = true;
		// Each case reads fields in the order the server wrote them, so a read moved or skipped
		// misreads the rest of that reply. Unlisted codes return false.
		switch (msg.getCommand()) {
			case 3320:
				// Skill list: pet id, short count, then that many skill records appended with
				// addSkill; for an unknown pet the rest is not read.
				pet = PetPanel.findPetById(msg.readInt());
				if (pet != null) {
					result = msg.readShort();
					for (int i = 0; i < result; i++) {
						GameItem item = new GameItem();
						item.load(msg.reader.stream, "skil");
						pet.addSkill(item);
					}
				}
				break;
			case 1800:
				// 1800 and 1799 both detach the character, mark the selected pet loading and drop
				// the selection; selectedPet must be set when either arrives.
				this.selectedPet.setCharacter(null);
				this.selectedPet.beginLoading();
				this.selectedPet = null;
				break;
			case 1799:
				this.selectedPet.setCharacter(null);
				this.selectedPet.beginLoading();
				this.selectedPet = null;
				break;
			case 3321:
				pet = PetPanel.findPetById(msg.readInt());
				if (pet != null) {
					String typeName = msg.readString();
					// Flag 0 loads the returned equipment and shows its name. Flag -1 empties the
					// slot and resets its icon from the slot key. Other values change nothing.
					byte flag = msg.readByte();
					String iconKey = Formatter.slotKey(typeName);
					GameItem equipItem = pet.getEquip(iconKey);
					if (flag == 0) {
						equipItem.load(msg.reader.stream, "equp");
						equipItem.refresh();
						MainMIDlet.closeDialog();
						((Label) Game.getMainScreen().getChild("wpne")).setText(equipItem.getName());
					} else if (flag == -1) {
						equipItem.beginLoading();
						equipItem.setString("icon", Formatter.iconName(iconKey));
						MainMIDlet.closeDialog();
						((Label) Game.getMainScreen().getChild("wpne")).setText("");
					}
				}
				break;
			case 3322:
				// queueIfBattle runs before the pet id is read, so an error reply never reaches
				// that read.
				if (!MainFrameHandler.instance.queueIfBattle(msg)) {
					pet = PetPanel.findPetById(msg.readInt());
					if (pet != null) {
						// Pet.update reads the rest of the reply itself.
						pet.update(msg);
					}
				}
				break;
			case 3323:
				if (!MainFrameHandler.instance.queueIfBattle(msg)) {
					pet = PetPanel.findPetById(msg.readInt());
					if (pet != null) {
						// The animation name is kept before the reload so a change can be detected
						// after it; the pet must already have an "anmt" value.
						String oldAnim = pet.getString("anmt");
						pet.load(msg.reader.stream, "pet");
						String newAnim = pet.getString("anmt");
						// Each stat is written back through setInt or put with the value just
						// loaded; "qiane" is read as a short and stored as an int.
						pet.setInt("hp", pet.getInt("hp"));
						pet.setInt("maxhp", pet.getInt("maxhp"));
						pet.setInt("mp", pet.getInt("mp"));
						pet.setInt("maxmp", pet.getInt("maxmp"));
						pet.put("exp", pet.getLong("exp"));
						pet.put("mxexp", pet.getLong("mxexp"));
						pet.setInt("grade", pet.getInt("grade"));
						pet.setInt("qiane", pet.getShort("qiane"));
						Widget panel = MainMIDlet.findScreen("ptif");
						// The character's action and appearance are rebuilt only when the
						// animation name changed.
						if (!oldAnim.equals(newAnim)) {
							AnimTemplate tmpl = pet.getAnimTemplate();
							Action action = (Action) tmpl.instantiate(null, false);
							pet.getCharacter().setAction(action);
							pet.notifyChanged("anmt");
							pet.updateAppearance();
						}
						if (panel != null) {
							// An open detail screen is closed and reopened so it shows the
							// reloaded pet and a fresh skill list.
							Game.dispatch(new Command("!back"));
							this.openPetMenu(pet, false);
						}
					}
				}
				break;

			case 3324:
				if (!MainFrameHandler.instance.queueIfBattle(msg)) {
					pet = PetPanel.findPetById(msg.readInt());
					if (pet != null) {
						String oldAnim = pet.getString("anmt");
						// Short count of key/value pairs, each value read by Pet.readValue under
						// its key.
						result = msg.readShort();
						for (int i = 0; i < result; i++) {
							String key = msg.readString();
							pet.readValue(key, msg.reader.stream);
						}
						if (!oldAnim.equals(pet.getString("anmt"))) {
							AnimTemplate tmpl = pet.getAnimTemplate();
							Action action = (Action) tmpl.instantiate(null, false);
							pet.getCharacter().setAction(action);
							pet.notifyChanged("anmt");
							pet.updateAppearance();
						}
					}
				}
				break;
			case 3325:
				if (!MainFrameHandler.instance.queueIfBattle(msg)) {
					// Single field update: pet id, field name, then the value, which is read only
					// when the pet is found.
					result = msg.readInt();
					String field = msg.readString();
					pet = PetPanel.findPetById(result);
					if (pet != null) {
						pet.readValue(field, msg.reader.stream);
					}
					Widget panel = MainMIDlet.findScreen("ptif");
					if ("anmt".equals(field) && pet != null) {
						Action action = (Action) pet.getAnimTemplate().instantiate(null, false);
						pet.getCharacter().setAction(action);
						pet.notifyChanged("anmt");
						pet.updateAppearance();
					}
					if (panel != null) {
						ItemList skltList = (ItemList) panel.getChild("sklt");
						// With an unknown pet, fillEquipSlots gets null and the list becomes 16
						// empty slots.
						PetPanel.fillEquipSlots(skltList, pet);
					}
				}
				break;
			case 3326:
				pet = PetPanel.findPetById(msg.readInt());
				// Removes the pet from the player and clears its animation name.
				Player.unregisterItem(pet);
				if (pet != null) {
					pet.put("anmt", null);
				}
				break;
			case 3327:
				if (!MainFrameHandler.instance.queueIfBattle(msg)) {
					// New pet built straight from the stream and added to the player.
					Player.registerItem(new Pet(msg.reader.stream, "pet"));
				}
				break;
			case 3319:
                pet = PetPanel.findPetById(msg.readInt());
                if (pet != null) {
                    // Short count followed by that many skill ids to remove.
                    result = msg.readShort();
                    for (int i = 0; i < result; i++) {
                        pet.removeSkill(msg.readInt());
                    }
                }
                break;
            case 3329: {
                Widget menu = MainMIDlet.findScreen("plst");
                if (menu != null && menu.getChild("petadanm") != null && this.selectedPet != null) {
                    menu.getChild("petadanm").setEnabled(this.selectedPet.getShort("qiane") > 0);
                }
                break;
            }
            case 3330:
                pet = PetPanel.findPetById(msg.readInt());
                if (pet != null) {
                    pet.readValue("name", msg.reader.stream);
                }
                break;
            case 3331: {
                // Byte count of pet id and "batt" pairs; each found pet gets its new value, its
                // item slots refreshed and open dialogs, menus and popups closed.
                int count = msg.readByte();
                for (int i = 0; i < count; ++i) {
                    int petId = msg.readInt();
                    pet = PetPanel.findPetById(petId);
                    if (pet == null) continue;
                    pet.readValue("batt", msg.reader.stream);
                    Player.instance.updateItemSlots(pet);
                    MainMIDlet.closeDialog();
                    MainMIDlet.closeMenu();
                    MainMIDlet.closePopup();
                }
                break;
            }
            case 3333:
                // Marks the picked goods as loading; selectedGoods must be set when this reply
                // arrives.
                this.selectedGoods.beginLoading();
                break;
            case 3334:
				this.selectedItem = null;
				break;
			case 3335:
				// On success byte 1, the "pths" screen data holds working copies of two pets under
				// "zc00" and "fc00". The first is written back to its real pet and its slots are
				// refilled. The second is written back, or marked loading when its pet no longer
				// exists, and its slots are refilled from the copy.
				if (msg.readByte() == 1) {
					Widget panel = MainMIDlet.findScreen("pths");
					if (panel != null) {
						Attributes panelData = panel.getData();
						Pet zcCopy = (Pet) panelData.get("zc00");
						Pet zcPet = PetPanel.findPetById(zcCopy.getId());
						if (zcPet != null) {
							zcCopy.copyTo(zcPet);
							ItemList zcSlots = (ItemList) panel.getChild("zc02");
							PetPanel.fillEquipSlots(zcSlots, zcPet);
						}

						Pet fcCopy = (Pet) panelData.get("fc00");
						Pet fcPet = PetPanel.findPetById(fcCopy.getId());
						if (fcPet == null) {
							fcCopy.beginLoading();
						} else {
							fcCopy.copyTo(fcPet);
						}
						ItemList fcSlots = (ItemList) panel.getChild("fc02");
						PetPanel.fillEquipSlots(fcSlots, fcCopy);

						panelData.put("fc01", "");
						MainMIDlet.closeDialog();
					}
				}
				break;
			case 3336:
				if (msg.readByte() == 1) {
					// Same write-back on the "ptlg" screen. "opttag" names the attribute whose new
					// value is shown in "zc03", taken from the real pet or from the copy. The
					// second pet's fields and the price are cleared and the "xyfu" goods is marked
					// loading.
					Widget panel = MainMIDlet.findScreen("ptlg");
					if (panel != null) {
						Attributes panelData = panel.getData();
						Pet zcCopy = (Pet) panelData.get("zc00");
						Pet zcPet = PetPanel.findPetById(zcCopy.getId());
						if (zcPet != null) {
							zcCopy.copyTo(zcPet);
						}
						String tag = panelData.getString("opttag");
						String attrVal = (zcPet != null ? zcPet : zcCopy).getString(tag);
						panelData.put("zc03", attrVal);

						Pet fcCopy = (Pet) panelData.get("fc00");
						Pet fcPet = PetPanel.findPetById(fcCopy.getId());
						if (fcPet == null) {
							fcCopy.beginLoading();
						} else {
							fcCopy.copyTo(fcPet);
						}

						panelData.put("fc03", "");
						panelData.put("fc01", "");

						ItemSlot goods = (ItemSlot) panelData.get("xyfu");
						goods.beginLoading();

						panelData.put("lgjg", "");
						MainMIDlet.closeDialog();
					}
				}
				break;
			case 3337: {
				Widget panel = MainMIDlet.findScreen("ptlg");
				if (panel != null) {
					Attributes panelData = panel.getData();
					// The price string is kept in the screen data and shown in its label.
					String price = msg.readString();
					panelData.put("lgjg", price);
					Label priceWidget = (Label) panel.getChild("lgjg");
					priceWidget.setText(price);
				}
				break;
			}
			case 3338:
				// A pet built from the reply, not registered with the player, with a short count
				// of equipment records each stored under its slot key; it opens read-only.
				pet = new Pet(msg.reader.stream, "pet");
				result = msg.readShort();
				for (int i = 0; i < result; i++) {
					GameItem item = new GameItem();
					item.load(msg.reader.stream, "equp");
					String iconPath = Formatter.slotKey(item.getString("type"));
					pet.put(iconPath, item);
				}
				this.openPetMenu(pet, true);
				break;
			case 3348: {
				String petName = msg.readString();
				String iconName = msg.readString();
				Widget yxckPanel = MainMIDlet.openScreen("yxck", null);
				Label nameWidget = (Label) yxckPanel.getChild("name");
				if (nameWidget != null) {
					nameWidget.setText(petName);
				}
				Board layout = (Board) yxckPanel.getChild("anmt");
				if (layout != null) {
					// Loads the "<name>.anmt" resource through ImageLoader and plays it on the
					// board.
					Action action = (Action) ImageLoader.instance.load(iconName + ".anmt").instantiate(null, false);
					layout.setAction(action);
				}
				break;
			}
			default:
				handled = false;
		}
		return handled;
	}

	@Override
	public final boolean handleCommand(Object cmd, Object[] args) {
		boolean result = false;

		if ("go".equals(cmd)) {
			// args[0] names the screen. "plst" takes an optional mode in args[1], default
			// "normal". "ptif" opens the current selection.
			String page = (String) args[0];
			if ("plst".equals(page)) {
				this.openPetList(args.length > 1 ? (String) args[1] : "normal", null);
				result = true;
			} else if ("ptif".equals(page)) {
				this.openPetMenu(this.selectedPet, false);
				result = true;
			}
		}

		if (!result) {
			// List commands are handled only while "plst" is open; otherwise handled stays false
			// and handlePetCommand gets the command.
			Widget panel = MainMIDlet.findScreen("plst");
            boolean handled = false;
            if (panel != null) {
				if ("usekzs".equals(cmd)) {
					Attributes bestParams = null;
					ItemSlot bestGoods = null;

					// 查找扩展石，优先使用 cntra 为 0 的一个，否则使用找到的第一个
					search:
					for (int i = 0; i < 4 && (i != 3 || Player.instance.isVip()); i++) {
						ItemBag bag = Player.instance.getEquipSlot(i);
						if (bag != null) {
                            ListNode current = bag.getSlots(1).first();
							for (; current != null; current = current.next()) {
								ItemSlot goods = (ItemSlot) current;
								String kind = goods.getItemKind();
								if ("kzs".equals(kind)) {
									int cntra = goods.getItem().getInt("cntra");
									// An expansion stone with "cntra" 0 is used at once. Otherwise
									// the first one found is kept, with its bag index, unless a 0
									// turns up later.
									if (cntra == 0) {
										bestParams = new Attributes();
										bestParams.put("datas", goods);
										bestParams.put("pkge", i);
										break search;
									}
									if (bestGoods == null) {
										bestGoods = goods;
										bestParams = new Attributes();
										bestParams.put("datas", goods);
										bestParams.put("pkge", i);
									}
								}
							}
						}
					}

					if (bestParams == null) {
						MainMIDlet.showToast("Hãy đến thương thành mua: Đá mở rộng bảng thú nuôi", 3000);
					} else {
						short index = (short) bestParams.getInt("pkge");
						ItemSlot goods = (ItemSlot) bestParams.get("datas");
						// The chosen stone is used with operation 0 on the player's own id.
						ItemMenuHandler.sendItemAction(index, goods, (byte) 0, Player.instance.getId());
					}
					handled = true;
				} else if ("plbk".equals(cmd)) {
					Game.dispatch(new Command("!back"));
					// Leaving the list in battle resumes the battle.
					if (Battle.instance != null) {
						Battle.instance.resume();
					}
					handled = true;
				} else if ("state".equals(cmd)) {
					if (this.selectedPet == null || this.selectedPet.isLoading()) {
						handled = true;
					} else {
						int petId = this.selectedPet.getInt("id");
						byte flags = this.selectedPet.getByte("batt");
						// state toggles bit 0 of "batt" and show toggles bit 1; both send request
						// 13/3 with the new byte. Example: batt 2 makes state send 3 and show send
						// 0.
						if ((flags & 1) == 0) {
							flags = (byte) (flags | 1);
						} else {
							flags = (byte) (flags & ~1);
						}
						netSender.createPacket((byte) 13, (byte) 3).writeInt(petId).writeByte(flags).send();
						handled = true;
					}
				} else if ("show".equals(cmd)) {
					if (this.selectedPet == null || this.selectedPet.isLoading()) {
						handled = true;
					} else {
						int petId = this.selectedPet.getInt("id");
						byte flags = this.selectedPet.getByte("batt");
						if ((flags & 2) == 0) {
							flags = (byte) (flags | 2);
						} else {
							flags = (byte) (flags & ~2);
						}
						netSender.createPacket((byte) 13, (byte) 3).writeInt(petId).writeByte(flags).send();
						handled = true;
					}
				} else if ("chname".equals(cmd)) {
					EditField nameField = new EditField();
					// The callback comes back as changepetname, with the EditField in args[0].
					nameField.setInputType(5);
					// The callback comes back as changepetname, with the EditField in args[0].
					nameField.setAction("changepetname(this)");
					nameField.show();
					handled = true;
				} else if ("changepetname".equals(cmd)) {
					int petId = this.selectedPet.getInt("id");
					String petName = ((EditField) args[0]).getText();
					// Request 13/2 with pet id and new name; selectedPet must still be set when
					// the callback arrives.
					netSender.createPacket((byte) 13, (byte) 2).writeInt(petId).writeString(petName).send();
					handled = true;
				} else if ("proppack".equals(cmd)) {
					showTab(11);
					handled = true;
				} else if ("rele".equals(cmd)) {
					// The confirm button dispatches okrele, which sends request 13/4 for a loaded
					// pet.
					MainMIDlet.showDialog("Xác nhận phóng sinh thú nuôi này không? ", new String[]{"Xác nhận ", "Huỷ "}, new String[]{"okrele", "close"});
					handled = true;
				} else if ("okrele".equals(cmd)) {
					if (!this.selectedPet.isLoading()) {
						int petId = this.selectedPet.getInt("id");
						netSender.createPacket((byte) 13, (byte) 4).writeInt(petId).send();
					}
					handled = true;
				} else if ("ptltmenu".equals(cmd)) {
					// Labeled block so the battle checks can leave early with break petMenu; every
					// battlepet path exits here before the popup and lock checks.
					petMenu: {
						this.selectedPet = (Pet) args[0];
						String[] add = null;
						String[] remove = null;
						if ("normal".equals(currentMode)) {
							// For a loaded pet, left shows xiux when deployed or chuz otherwise,
							// and right shows shui when displayed or zshi otherwise. A loading pet
							// keeps chuz and zshi.
							String left = "chuz";
							String right = "zshi";
							if (!this.selectedPet.isLoading()) {
								if (this.selectedPet.isDeployed()) {
									left = "xiux";
								} else {
									left = "chuz";
								}
								if (this.selectedPet.isDisplayed()) {
									right = "shui";
								} else {
									right = "zshi";
								}
							}
							add = new String[]{"ptxx", left, "sydj", "xgmc", right, "fscw"};
							// Removes the opposite of each toggle plus the buttons that belong to
							// other modes.
							remove = new String[]{left.equals("chuz") ? "xiux" : "chuz",
									right.equals("zshi") ? "shui" : "zshi", "ckcwu", "save", "pick"};
						} else if ("savepet".equals(currentMode)) {
							add = new String[]{"ckcwu", "save"};
							remove = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "pick"};
						} else if ("pickpet".equals(currentMode)) {
							add = new String[]{"ckcwu", "pick"};
							remove = new String[]{"ptxx", "xiux", "chuz", "sydj", "xgmc", "shui", "zshi", "fscw", "save"};
						} else if ("battlepet".equals(currentMode)) {
							if (this.selectedPet != null && !this.selectedPet.isLoading()) {
								int petId = this.selectedPet.getId();
								// Checked in order: already used, no life left, pet 10 or more
								// grades above the player, carry grade above the player. Example:
								// player 20, pet 30 fails the grade test, pet 29 passes it. A
								// loading pet leaves handled false.
								if (Battle.instance.isPetUsed(petId)) {
									MainMIDlet.showMessage("Thú nuôi này đã bị sử dụng");
									break petMenu;
								}
								if (this.selectedPet.getInt("life") <= 0) {
									MainMIDlet.showMessage("Tuổi thọ bằng 0 không thể xuất chiến");
									break petMenu;
								}
								if (Player.instance.getInt("grade") + 10 <= this.selectedPet.getInt("grade")) {
									MainMIDlet.showMessage("Thú nuôi lớn hơn nhân vật 10 cấp không thể xuất chiến");
									break petMenu;
								}
								if (this.selectedPet.getInt("cary") > Player.instance.getInt("grade")) {
									MainMIDlet.showMessage("Cấp thú nuôi mang theo lớn hơn cấp nhân vật");
									break petMenu;
								}
								Game.dispatch(new Command("!back"));
								Battle.instance.selectPet(this.selectedPet.getId());
								handled = true;
							}
							break petMenu;
						}

						if (!"battlepet".equals(currentMode)) {
							MainMIDlet.closeMenu();
							MainMIDlet.closePopup();
							Widget popmenu = panel;
							// The "popm" popup is shown only for a loaded pet. For a loading pet
							// the buttons are set on the list screen itself and disabled.
							if (!this.selectedPet.isLoading()) {
								Menu popup = Game.getMainScreen().getMenu("popm");
								popmenu = popup;
								MainMIDlet.show(popup);
							}
							MainFrameHandler.setButtonsVisible(popmenu, add, remove);
							if (!this.selectedPet.isLoading()) {
								MainFrameHandler.setButtonsEnabled(popmenu, add, null);
							} else {
								MainFrameHandler.setButtonsEnabled(popmenu, null, add);
							}
						}

						Object lockIcon = this.selectedPet.get("lock");
						// Placeholders added by openPetList carry LOCKED and offer the unlock
						// dialog, whose confirm runs usekzs. Every entry needs a "lock" value,
						// since equals is called on it.
						if (lockIcon.equals(LockIcon.LOCKED)) {
							String[] titles = {"Mở ", "Huỷ "};
							String[] commands = {"usekzs", "close"};
							MainMIDlet.showDialog("Có mở bảng thú nuôi không? ", titles, commands);
						}
						handled = true;
					}
				} else if ("chag".equals(cmd)) {
					if (args.length > 0) {
						// Same page handling as chag in handlePetCommand, reached here first
						// whenever "plst" is open.
						int packageIndex = Integer.parseInt((String) args[0]);
						this.pageIndex = (short) packageIndex;
						ItemMenuHandler.loadBagList(packageIndex, this.category);
					} else {
						this.pageIndex++;
						if (this.pageIndex == 2) {
							this.pageIndex = Player.instance.isVip() ? 3 : 0;
						} else if (this.pageIndex > 3) {
							this.pageIndex = 0;
						}
						((Page) Game.getMainScreen().getChild("pag".concat(String.valueOf(this.pageIndex)))).show();
					}
					handled = true;
				} else if ("gdes".equals(cmd)) {
					ItemSlot goods = (ItemSlot) args[0];
					String text = "";
					// Unlike the detail-screen version, this also stores the slot in selectedGoods
					// for desc and use.
					this.selectedGoods = goods;
					if (goods != null && !goods.isLoading()) {
						text = new StringBuffer().append(goods.getItemName()).append("x").append(goods.getShort("num")).toString();
					}
					((Label) Game.getDialog().getChild("gname")).setText(text);
					handled = true;
				} else if ("menu".equals(cmd)) {
					this.selectedGoods = (ItemSlot) args[0];
					if (!this.selectedGoods.isLoading()) {
						MainMIDlet.show(Game.getMainScreen().getMenu("prpmu"));
						MainMIDlet.closeMenu();
						MainMIDlet.closePopup();
						handled = true;
					} else {
						handled = true;
					}
				} else if ("desc".equals(cmd)) {
					if (this.selectedGoods != null && !this.selectedGoods.isLoading()) {
						ItemMenuHandler.showDetail(this.selectedGoods.getDetail());
						handled = true;
					} else {
						handled = true;
					}
				} else if ("use".equals(cmd)) {
					// Uses the picked goods with operation 1 on the selected pet, from page
					// pageIndex, then drops the selection; selectedGoods and selectedPet must be
					// set.
					short pageIdx = (short) this.pageIndex;
					byte DEFAULT_OPERATION = 1;
					int petId = this.selectedPet.getInt("id");
					ItemMenuHandler.sendItemAction(pageIdx, this.selectedGoods, DEFAULT_OPERATION, petId);
					MainMIDlet.showLoading();
					this.selectedGoods = null;
					handled = true;
				} else if ("viewmesg".equals(cmd)) {
					this.openPetMenu(this.selectedPet, true);
					handled = true;
				} else if ("savepet".equals(cmd)) {
					if (this.selectedPet == null) {
						handled = true;
					} else {
						int petId = this.selectedPet.getId();
						// Request 7/8 for savepet and 7/7 for pickpet, each with the selected
						// pet's id; with no selection nothing is sent.
						netSender.createPacket((byte) 7, (byte) 8).writeInt(petId).send();
						handled = true;
					}
                } else if ("pickpet".equals(cmd)) {
                    if (this.selectedPet == null) {
                        handled = true;
                    } else {
                        int petId = this.selectedPet.getId();
                        netSender.createPacket((byte) 7, (byte) 7).writeInt(petId).send();
						handled = true;
					}
				} else {
					// Any other command goes to ItemMenuHandler; if it declines, handlePetCommand
					// tries it next.
					handled = ItemMenuHandler.handleSpecialCommand(cmd, args);
				}
			}

			if (handled) {
				result = true;
			} else {
				result = this.handlePetCommand(cmd, args);
			}
		}

		return result;
	}



	/**
	 * Clears only the three selections; pageIndex, category and currentMode keep their values.
	 */
	public final void reset() {
		this.selectedPet = null;
		this.selectedItem = null;
		this.selectedGoods = null;
	}

	@Override
	public final boolean handleOtherPacket(Packet msg) {
		// Always declines, so no other packet is consumed here.
		return false;
	}
}
