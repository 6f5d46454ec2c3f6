package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/**
 * Skills from the map: the skill screen skll (skills, their detail, using one, shortcut keys),
 * life skills at the master NPC (scst) and forgetting one, crafting (dxlt, sclt, prgd, stpr),
 * gathering (the gauge over the player's head), cultivation stages (xfxx) and skill upgrades (fcsk).
 */
@RunWith(RobolectricTestRunner.class)
public class SkillTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: Menu (oprt) → the options menu → "Kỹ năng" → skll. */
	private void openSkills() {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "skll");
		waitScreen(app, "skll");
	}

	/** The rows of list key (top window): "text right" each, joined by "|". */
	private String rows(String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText()).append(' ').append(w.lookup("right"));
			return b.toString();
		});
	}

	/** Taps the row of list key (top window) that shows text. */
	private void tapRowOf(String key, String text) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
	}

	/** A touch (press, release) on the NPC once it stands on the map: the player walks to it, its menu opens. */
	private void touchNpc(int id) {
		app.waitUntil("NPC " + id + " on the map", () -> app.onGameThread(() -> RiskScene.instance.getEntity(id) != null
				&& RiskScene.instance.getBoard().getUnits().contains(RiskScene.instance.getEntity(id).getCharacter())));
		int[] at = app.onGameThread(() -> {
			ActorState npc = RiskScene.instance.getEntity(id).getCharacter();
			return RiskScene.instance.getBoard().tileToScreen(npc.getTileX(), npc.getTileY());
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "pplt");
	}

	/** The master's menu entry: the window it opens. */
	private void master(String entry, String screen) {
		touchNpc(104);
		tapRowOf("nmenu", entry);
		waitScreen(app, screen);
	}

	/** The life skills tab of skll; a tap on the life skill's row. */
	private void lifeSkill(String name) {
		openSkills();
		tapTab(app, "scpg");
		tapRowOf("scil", name);
	}

	/** How many of the named item the client's bag 0 shows. */
	private int bag(String name) {
		return app.onGameThread(() -> {
			int n = 0;
			for (ListNode s = Player.instance.getEquipSlot(0).getItems().first(); s != null; s = s.next())
				if (!((ItemSlot) s).isLoading() && name.equals(((ItemSlot) s).getItemName()))
					n += ((ItemSlot) s).getNum();
			return n;
		});
	}

	private boolean shown(String key) {
		return app.onGameThread(() -> Game.getCurrentScreen().getChild(key).isVisible());
	}

	/**
	 * The skill list and a skill's detail; "Dùng" (6,1) takes its mp (505, a notice); bound to key 1
	 * (2,22), "Xem phím tắt" lists the keys; the keys come back at entering (500).
	 */
	@Test
	public void skillScreenUseAndShortcutKeys() {
		enterMap(app, "an", "An");
		openSkills();
		assertEquals("Kiếm khí 1|Thân pháp 1", rows("others"));
		tapRowOf("others", "Kiếm khí");
		assertTrue(text(app, "desc"), text(app, "desc").startsWith("Kiếm khí<br/>"));
		tap(app, "opts");
		waitScreen(app, "rosk");
		tap(app, "use");
		assertEquals("Đã dùng Kiếm khí.", message(app));
		tap(app, "b0");
		assertEquals(50, (int) app.onGameThread(() -> Player.instance.getInt("mp")));
		tap(app, "opts");
		waitScreen(app, "rosk");
		tap(app, "setk");
		waitScreen(app, "skey");
		tap(app, "k1");
		app.waitUntil("key 1 on the server", () -> app.server.world.role("An").keys[0] == 3001);
		tap(app, "shok");
		String keys = "Phím số 1:Kiếm khí<br/>Phím số 3:Không<br/>Phím số 7:Không<br/>Phím số 9:Không";
		assertEquals(keys, message(app));
		tap(app, "b0");
		tap(app, "back");
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "exrl");
		waitScreen(app, "rllt");
		app.onGameThread(() -> SkillFrame.shortKeys.clear());
		tapRow(app, "An");
		tap(app, "rme");
		waitScreen(app, "risk");
		openSkills();
		tap(app, "shok");
		assertEquals(keys, message(app));
	}

	/**
	 * The master teaches life skills (6,2 -> scst): a row shows the silver the next grade takes;
	 * "Học" (6,3) learns one (its row and the skll list show it); its menu on skll forgets it (2,12).
	 */
	@Test
	public void learnLifeSkillAtMasterThenForgetIt() {
		enterMap(app, "binh", "Bình");
		master("Học kỹ năng sống", "scst");
		assertEquals("Đốn gỗ 1|Đào quặng 0|Rèn đúc 1", rows("nlist"));
		tapRowOf("nlist", "Đào quặng");
		assertEquals("100", text(app, "pslver"));
		tap(app, "opts");
		waitScreen(app, "scmu");
		assertTrue(app.onGameThread(() -> Game.getCurrentScreen().getChild("study").isEnabled()
				&& !Game.getCurrentScreen().getChild("upgra").isEnabled()));
		tap(app, "study");
		app.waitUntil("learned", () -> "Đốn gỗ 1|Đào quặng 1|Rèn đúc 1".equals(rows("nlist")));
		assertEquals("200", text(app, "pslver"));
		assertEquals(900, app.server.world.role("Bình").silver);
		tap(app, "back");
		lifeSkill("Đào quặng");
		waitScreen(app, "scme");
		assertTrue(shown("ck") && !shown("fm"));
		tap(app, "forget");
		app.waitUntil("forgotten", () -> "Đốn gỗ 0/100|Rèn đúc 0/100".equals(rows("scil")));
		assertTrue(!app.server.world.role("Bình").lifeSkills.containsKey("ck"));
	}

	/**
	 * Gathering (6,9 -> 1545): the gauge over the player's head; each round (6,8) brings wood into
	 * the bag (1791) and proficiency; "Dừng" stops it.
	 */
	@Test
	public void gatherUntilStopped() {
		enterMap(app, "chi", "Chi");
		lifeSkill("Đốn gỗ");
		waitScreen(app, "scme");
		tap(app, "fm");
		waitScreen(app, "gath");
		assertTrue(app.onGameThread(() -> Player.instance.ready && !((Record) Player.instance.get("gauge")).isLoading()));
		app.waitUntil("a round", 15000, () -> bag("Gỗ") == 1);
		assertEquals("1", app.onGameThread(() -> Player.instance.getTag("fm").getString("sld")));
		tap(app, "stop");
		waitScreen(app, "risk");
		assertTrue(app.onGameThread(() -> !Player.instance.ready && ((Record) Player.instance.get("gauge")).isLoading()));
	}

	/**
	 * Crafting: the skill's types (6,4 -> dxlt), a type's product page (6,5 -> sclt), a product made
	 * twice (prgd, the stpr gauge): a (6,7) per unit takes its materials and brings it into the bag.
	 * The materials' counts (1543) are read past one the product does not take.
	 */
	@Test
	public void craftTwoUnits() throws Exception {
		enterMap(app, "dung", "Dũng");
		app.server.skillPart.give(app.server.world.role("Dũng"), "Gỗ", 5);
		app.waitUntil("the wood", () -> bag("Gỗ") == 5);
		lifeSkill("Rèn đúc");
		waitScreen(app, "dxlt");
		tapRowOf("nmenu", "Vũ khí");
		waitScreen(app, "sclt");
		assertEquals("Gậy gỗ 5|Cung gỗ 5|Kiếm sắt 5", rows("list"));
		assertEquals("1／ 2", text(app, "pag"));
		tapRowOf("list", "Gậy gỗ");
		waitScreen(app, "scmu");
		tap(app, "produ");
		waitScreen(app, "prgd");
		assertEquals("Gỗ 5/2", text(app, "cl0") + " " + text(app, "nm0"));
		app.receive(6, 7, new RecordDataTest.Bytes().b(0).b(2).u("Đá lạ").u("").b(9).b(0).s(0).u("Gỗ").u("").b(4).b(0).s(0));
		assertEquals(4, (int) app.onGameThread(() -> ((Record) ((LinkedList) Game.getCurrentScreen().getData().get("clist")).first()).getInt("num")));
		type(app, "scnum", "2");
		tap(app, "produce");
		waitScreen(app, "stpr");
		app.waitUntil("two units", 25000, () -> "prgd".equals(app.topScreenKey()) && "1/2".equals(text(app, "nm0")));
		assertEquals(2, bag("Gậy gỗ"));
		assertEquals(1, bag("Gỗ"));
	}

	/** The product list's next page (6,5 from the item offset), a recipe (6,6 -> qpif); a count of 0 is not produced. */
	@Test
	public void productPagesRecipeAndCountZero() {
		enterMap(app, "em", "Em");
		lifeSkill("Rèn đúc");
		waitScreen(app, "dxlt");
		tapRowOf("nmenu", "Vũ khí");
		waitScreen(app, "sclt");
		tapRowOf("list", "Gậy gỗ");
		tap(app, "pgdw");
		app.waitUntil("page 2", () -> "Đao sắt 5".equals(rows("list")) && "2／ 2".equals(text(app, "pag")));
		tapRowOf("list", "Đao sắt");
		waitScreen(app, "scmu");
		assertTrue(!shown("pgdw") && shown("pgup"));
		tap(app, "mesg");
		waitScreen(app, "qpif");
		assertTrue(text(app, "box"), text(app, "box").contains("[Đã học]") && text(app, "box").endsWith("Nguyên liệu: Quặng sắt x3."));
		tap(app, "back");
		tapRowOf("list", "Đao sắt");
		tap(app, "produ");
		waitScreen(app, "prgd");
		type(app, "scnum", "0");
		tap(app, "produce");
		assertEquals("Số lượng sản xuất vật phẩm hiện tại là 0, không thể sản xuất", message(app));
	}

	/**
	 * The master's stages (6,10 -> xfxx): a stage chosen shows what its next level takes; "Học"
	 * (6,11) raises its level for them (1547); too little exp is refused.
	 */
	@Test
	public void learnCultivationStage() {
		enterMap(app, "giang", "Giang");
		master("Tu luyện tâm pháp", "xfxx");
		assertEquals("Tâm pháp chính:Nhập môn tâm pháp(1)", text(app, "xf0"));
		tap(app, "xf0");
		assertEquals("Nhập môn tâm pháp 100 50", text(app, "gname") + " " + text(app, "stexp") + " " + text(app, "stpri"));
		tap(app, "stuxf");
		app.waitUntil("level 2", () -> text(app, "xf0").endsWith("(2)"));
		assertEquals("150 75", text(app, "stexp") + " " + text(app, "stpri"));
		assertTrue(text(app, "desc").startsWith("Tâm pháp chính:Nhập môn tâm pháp<br/>"));
		assertEquals(0, (int) app.onGameThread(() -> Player.instance.getInt("exp")));
		tap(app, "xf1");
		tap(app, "stuxf");
		assertEquals("Không đủ kinh nghiệm.", message(app));
	}

	/** The master's skill upgrades (6,13 -> fcsk) with their costs; "Học" (6,14) learns Hồi xuân (1550; 1535: skll lists it). */
	@Test
	public void upgradeSkillWithItsCosts() {
		enterMap(app, "hai", "Hải");
		master("Nâng cấp kỹ năng", "fcsk");
		assertEquals("Kiếm khí 1|Thân pháp 1|Hồi xuân 0", rows("nlist"));
		tapRowOf("nlist", "Hồi xuân");
		assertEquals("0 30 10 100", text(app, "suoxll") + " " + text(app, "suoexp") + " " + text(app, "suobg") + " " + text(app, "plbg"));
		tap(app, "opts");
		waitScreen(app, "menu");
		tap(app, "study");
		app.waitUntil("grade 1", () -> "Kiếm khí 1|Thân pháp 1|Hồi xuân 1".equals(rows("nlist")));
		assertEquals("1 60 20 90", text(app, "suoxll") + " " + text(app, "suoexp") + " " + text(app, "suobg") + " " + text(app, "plbg"));
		tap(app, "back");
		openSkills();
		assertEquals("Kiếm khí 1|Thân pháp 1|Hồi xuân 1", rows("others"));
	}

	/** A passive skill is not bound to a key (shortkey_msg1) nor used (a refusal). */
	@Test
	public void passiveSkillIsNotBoundNorUsed() {
		enterMap(app, "khanh", "Khánh");
		openSkills();
		tapRowOf("others", "Thân pháp");
		tap(app, "opts");
		tap(app, "setk");
		tap(app, "k3");
		assertEquals("Kỹ năng bị động không thể đặt phím tắt.", message(app));
		tap(app, "b0");
		tap(app, "opts");
		tap(app, "use");
		assertEquals("Không thể dùng Thân pháp.", message(app));
		assertEquals(0, app.server.world.role("Khánh").keys[1]);
	}
}
