package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/**
 * The bag (rlpg) from the map's menu: its pages, the item menu (rpme) and what each entry asks of
 * the server; the pet keeper's pet list (ptst) and its operations.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: Menu (oprt) → the options menu → "Hành trang" → the bag on its first page. */
	private void openBag() {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "pack");
		waitScreen(app, "rlpg");
	}

	/** Row i of the list key on the top window (on the game thread). */
	private static Widget rowOf(String key, int i) {
		Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
		for (int n = 0; n < i; n++)
			w = w.nextSibling;
		return w;
	}

	private Widget row(String key, int i) {
		return app.onGameThread(() -> rowOf(key, i));
	}

	/** The bag page's filled rows as shown: "name count" (no count for one), joined by "|". */
	private String slots() {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) Game.getCurrentScreen().getChild("pali")).getFirst(); w != null; w = w.nextSibling)
				if (w.getChild("name").getText().length() > 0)
					b.append(b.length() > 0 ? "|" : "").append((w.getChild("name").getText() + " " + w.getChild("num").getText()).trim());
			return b.toString();
		});
	}

	/** Taps row i of the bag page: the item menu opens. */
	private void tapSlot(int i) {
		Widget w = row("pali", i);
		app.onGameThread(() -> Game.tap(w));
		waitScreen(app, "rpme");
	}

	/** The enabled entries of the item menu on top, joined by ",". */
	private String menuEntries() {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = Game.getCurrentScreen().getFirst(); w != null; w = w.nextSibling)
				if (w.isEnabled() && !"back".equals(w.name))
					b.append(b.length() > 0 ? "," : "").append(w.name);
			return b.toString();
		});
	}

	/** The item worn in the slot key, as the bag's worn slot shows it ("" empty). */
	private String worn(String key) {
		return app.onGameThread(() -> {
			GameItem it = (GameItem) Game.getCurrentScreen().getChild(key).getData();
			return it.isLoading() ? "" : it.getName();
		});
	}

	/** The rows of the list key (top window): "text right" each, joined by "|". */
	private String rows(String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText()).append(' ').append(w.lookup("right"));
			return b.toString();
		});
	}

	/** The message box's text; its first button closes it. */
	private String answer() {
		String text = message(app);
		tap(app, "b0");
		return text;
	}

	/** Page 1: props with counts; page 2: equipment with colour frames, the locked coat's overlay; page 4 shown (a gift waits); "Xem chi tiết" shows the details. */
	@Test
	public void bagPagesFramesLocksAndDetails() {
		enterMap(app, "an", "An");
		openBag();
		app.waitUntil("page 1", () -> "Bình máu 5|Bình pháp lực 3".equals(slots()));
		assertEquals(ImageLoader.instance.load("it_prop.cpng"), app.onGameThread(() -> rowOf("pali", 0).getChild("icon").lookup("icon")));
		tapTab(app, "pag1");
		app.waitUntil("page 2", () -> "Kiếm gỗ|Áo vải|Hồ lô|Phối phương: Bình máu".equals(slots()));
		assertEquals("ioth_g.cpng", row("pali", 0).getChild("icolo").lookup("icolo"));
		assertEquals("ioth_b.cpng", row("pali", 1).getChild("icolo").lookup("icolo"));
		assertNull(row("pali", 0).getChild("lock").lookup("lock1"));
		assertEquals("ui_lock02.cpng", row("pali", 1).getChild("lock").lookup("lock1"));
		assertTrue(app.onGameThread(() -> Game.getCurrentScreen().getChild("pag3").isVisible()));
		tapSlot(0);
		tap(app, "mes");
		waitScreen(app, "qpif");
		String box = text(app, "box");
		assertTrue(box, box.contains("Kiếm gỗ") && box.contains("[Loại]:Vũ khí") && box.contains("Công vật lý8"));
	}

	/** A potion used (5,1): the count drops, the hp the server restores shows (505); a recipe used (6,12) leaves the bag, learned (1548). */
	@Test
	public void useItemAndRecipe() {
		enterMap(app, "binh", "Bình");
		World.Role me = app.server.world.role("Bình");
		me.hp = 40;
		openBag();
		app.waitUntil("page 1", () -> slots().startsWith("Bình máu 5"));
		tapSlot(0);
		tap(app, "use");
		app.waitUntil("one used", () -> slots().startsWith("Bình máu 4"));
		app.waitUntil("hp restored", () -> app.onGameThread(() -> Player.instance.getInt("hp") == 90));
		tapTab(app, "pag1");
		app.waitUntil("page 2", () -> slots().endsWith("Phối phương: Bình máu"));
		int recipe = app.onGameThread(() -> ((ItemSlot) rowOf("pali", 3).getData()).getItemId());
		tapSlot(3);
		tap(app, "use");
		app.waitUntil("learned", () -> app.onGameThread(() -> GameController.instance.getExtraTable().containsKey(Integer.valueOf(recipe))));
		app.waitUntil("left the bag", () -> "Kiếm gỗ|Áo vải|Hồ lô".equals(slots()));
	}

	/** The sword worn (4,1) and taken off (4,2), the fabao (22,2), (22,3): the worn slot, the bag and the fight values follow. */
	@Test
	public void equipAndTakeOff() {
		enterMap(app, "chi", "Chi");
		openBag();
		tapTab(app, "pag1");
		app.waitUntil("page 2", () -> slots().startsWith("Kiếm gỗ|Áo vải|Hồ lô"));
		tapSlot(0);
		tap(app, "equ");
		app.waitUntil("worn", () -> "Kiếm gỗ".equals(worn("hand")) && "Áo vải|Hồ lô|Phối phương: Bình máu".equals(slots()));
		app.waitUntil("attack", () -> app.onGameThread(() -> Player.instance.getInt("wlgj") == 18));
		tapSlot(2);
		tap(app, "equ");
		app.waitUntil("fabao worn", () -> "Hồ lô".equals(worn("fabao")) && app.onGameThread(() -> Player.instance.getInt("fsgj") == 16));
		tap(app, "hand");
		waitScreen(app, "rpme");
		assertEquals("mes,unl", menuEntries());
		tap(app, "unl");
		app.waitUntil("taken off", () -> "".equals(worn("hand")) && app.onGameThread(() -> Player.instance.getInt("wlgj") == 10));
		tap(app, "fabao");
		waitScreen(app, "rpme");
		tap(app, "unl");
		app.waitUntil("fabao off", () -> "".equals(worn("fabao")));
		tapTab(app, "pag0");
		app.waitUntil("both on page 1", () -> "Bình máu 5|Bình pháp lực 3|Kiếm gỗ|Hồ lô".equals(slots()));
		assertTrue(app.server.world.role("Chi").worn.isEmpty());
	}

	/** Three potions dropped (7,1) through the number box (the stack its default) and the confirmation, 7 of 2 not taken, the 2; the page arranged (7,2); page 4 collected (7,11): page 1 again, page 4 gone. */
	@Test
	public void dropArrangeAndCollect() {
		enterMap(app, "dung", "Dũng");
		openBag();
		app.waitUntil("page 1", () -> "Bình máu 5|Bình pháp lực 3".equals(slots()));
		tapSlot(0);
		tap(app, "dis");
		waitScreen(app, "input");
		assertEquals("5", text(app, "num"));
		type(app, "num", "3");
		tap(app, "inok");
		assertEquals("Bỏ Bình máu?", message(app));
		tap(app, "b1");
		app.waitUntil("3 dropped", () -> "Bình máu 2|Bình pháp lực 3".equals(slots()));
		tapSlot(0);
		tap(app, "dis");
		type(app, "num", "7");
		tap(app, "inok");
		assertEquals("2", text(app, "num"));
		tap(app, "inok");
		assertEquals("Bỏ Bình máu?", message(app));
		tap(app, "b1");
		app.waitUntil("dropped", () -> "Bình pháp lực 3".equals(slots()));
		tapSlot(0);
		assertEquals("arr", menuEntries());
		tap(app, "arr");
		app.waitUntil("arranged", () -> app.onGameThread(() -> !((ItemSlot) rowOf("pali", 0).getData()).isLoading()));
		tapTab(app, "pag3");
		app.waitUntil("page 4", () -> "Bình máu 2|Hồn thạch".equals(slots()));
		tap(app, "pick");
		app.waitUntil("collected", () -> "Bình pháp lực 3|Bình máu 2|Hồn thạch".equals(slots()));
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("pag3").isVisible()));
		assertTrue(app.server.world.role("Dũng").bags[3].isEmpty());
	}

	/**
	 * The sword compared (4,4 → 1028); a soul gem taken out of the coat (4,10 → 1023: the list shows
	 * the other; an item not held before the coat in a 1023 is passed over); page 4 without VIP: its
	 * menu, the VIP area refused (14,9).
	 */
	@Test
	public void compareSoulGemAndVip() throws Exception {
		enterMap(app, "em", "Em");
		openBag();
		tapTab(app, "pag1");
		app.waitUntil("page 2", () -> slots().startsWith("Kiếm gỗ|Áo vải"));
		tapSlot(0);
		tap(app, "com");
		assertEquals("Kiếm gỗ so với chỗ đang để trống: +8.", answer());
		tapSlot(1);
		tap(app, "zdh");
		waitScreen(app, "zbdh");
		Widget gem = row("chli", 1);
		assertEquals("Pháp lực10", app.onGameThread(() -> gem.getText()));
		app.onGameThread(() -> Game.tap(gem));
		assertEquals("Đã tháo hồn thạch khỏi Áo vải.", answer());
		assertEquals("Sinh lực20 null", app.onGameThread(() -> rowOf("chli", 0).getText() + " " + rowOf("chli", 1)));
		assertEquals(1, (int) app.onGameThread(() -> ((ItemSlot) Player.instance.getEquipSlot(1).getItems().get(1)).getItem().getByte("hsxc")));
		assertEquals(1, ((World.Slot) app.server.world.role("Em").bags[1].elementAt(1)).item.gems.size());
		int coat = app.onGameThread(() -> ((ItemSlot) Player.instance.getEquipSlot(1).getItems().get(1)).getItemId());
		app.receive(4, -1, new RecordDataTest.Bytes().s(2).i(999999).s(1).u("hsxc").b(3).i(coat).s(1).u("hsxc").b(0));
		assertEquals(0, (int) app.onGameThread(() -> ((ItemSlot) Player.instance.getEquipSlot(1).getItems().get(1)).getItem().getByte("hsxc")));
		tap(app, "back");
		waitScreen(app, "rlpg");
		tapTab(app, "pag3");
		app.waitUntil("page 4", () -> slots().startsWith("Bình máu 2"));
		Widget first = row("pali", 0);
		app.onGameThread(() -> Game.tap(first));
		waitScreen(app, "vipmu");
		tap(app, "vip");
		assertEquals("Chưa thanh toán, không mở được Khu VIP.", message(app));
	}

	/** The pet keeper: loyalty (its pet list, ptst → 13,17 → 3325); the skill to keep (the pet list, then its skills → 13,16 → 3319). */
	@Test
	public void petKeeperOperations() {
		enterMap(app, "giang", "Giang");
		npcEntry(app, 103, "Tăng trung thành");
		waitScreen(app, "ptst");
		assertEquals("Thỏ trắng 1", rows("ptlt"));
		app.onGameThread(() -> Game.tap(rowOf("ptlt", 0)));
		assertEquals("Thỏ trắng đã trung thành tuyệt đối.", answer());
		Pet pet = app.onGameThread(() -> (Pet) Player.instance.activeItems.getAt(0));
		assertEquals(100, (int) app.onGameThread(() -> pet.getInt("zc")));
		npcEntry(app, 103, "Giữ một kĩ năng");
		waitScreen(app, "ptst");
		app.onGameThread(() -> Game.tap(rowOf("ptlt", 0)));
		app.waitUntil("its skills", () -> "Cắn Chủ động|Nhảy vồ Chủ động".equals(rows("ptlt")));
		app.onGameThread(() -> Game.tap(rowOf("ptlt", 1)));
		assertEquals("Thỏ trắng chỉ còn kĩ năng Nhảy vồ.", answer());
		assertEquals(1, (int) app.onGameThread(() -> pet.getSkills().size()));
		assertEquals(1, ((World.Pet) app.server.world.role("Giang").pets.elementAt(0)).skills.size());
	}

	/** The item menu by what a slot holds (a prop, equipment, a fabao, a recipe, nothing); equipment without soul gems: equdh_mes0. */
	@Test
	public void itemMenuByKind() {
		enterMap(app, "hai", "Hải");
		openBag();
		app.waitUntil("page 1", () -> slots().startsWith("Bình máu 5"));
		tapSlot(0);
		assertEquals("mes,use,dis,arr", menuEntries());
		tap(app, "back");
		tapTab(app, "pag1");
		app.waitUntil("page 2", () -> slots().startsWith("Kiếm gỗ"));
		// the sword, the fabao, the recipe, an empty slot
		int[] at = { 0, 2, 3, 4 };
		String[] entries = { "mes,equ,com,dis,arr,zdh", "mes,equ,dis,arr", "mes,use,dis,arr", "arr" };
		for (int i = 0; i < at.length; i++) {
			tapSlot(at[i]);
			assertEquals(entries[i], menuEntries());
			tap(app, "back");
			waitScreen(app, "rlpg");
		}
		tapSlot(0);
		tap(app, "zdh");
		assertEquals("Trang bị này chưa khảm hồn thạch.", answer());
	}

	/** Bags 1 and 2 full: the map's bag icon blinks, a tap on it opens the bag; taking off is refused; collecting moves what joins a stack, the rest stays on page 4. */
	@Test
	public void fullBags() throws Exception {
		enterMap(app, "khanh", "Khánh");
		World.Role me = app.server.world.role("Khánh");
		openBag();
		tapTab(app, "pag1");
		app.waitUntil("page 2", () -> slots().startsWith("Kiếm gỗ"));
		tapSlot(0);
		tap(app, "equ");
		app.waitUntil("worn", () -> "Kiếm gỗ".equals(worn("hand")));
		assertFalse(app.onGameThread(() -> RiskScene.showMinimap));
		tap(app, "back");
		waitScreen(app, "risk");
		for (int i = 0; i < 45; i++)
			app.server.itemPart.give(me, app.server.world.prop("ps", "Đá " + i), 1);
		app.waitUntil("blinking", () -> app.onGameThread(() -> RiskScene.showMinimap));
		int[] at = app.onGameThread(() -> {
			Widget full = ClientCommandHandler.instance.bagFullSlot;
			return new int[] { full.getOriginX() + full.getWidth() / 2, full.getOriginY() + full.getHeight() / 2 };
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "rlpg");
		tap(app, "hand");
		waitScreen(app, "rpme");
		tap(app, "unl");
		assertEquals("Hành trang đã đầy.", answer());
		tapTab(app, "pag3");
		app.waitUntil("page 4", () -> "Bình máu 2|Hồn thạch".equals(slots()));
		tap(app, "pick");
		app.waitUntil("the potions joined their stack", () -> "Hồn thạch".equals(slots()));
		assertTrue(app.onGameThread(() -> Game.getCurrentScreen().getChild("pag3").isVisible()));
		assertEquals(7, ((World.Slot) me.bag.elementAt(0)).num);
	}
}
