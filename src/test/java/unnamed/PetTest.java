package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

import server.World;

/**
 * The pets from the map: the pet list (plst) and its menu (popm), the detail screen (ptif) with
 * stats, points, skills and equipment, the look (yxck), the pet head of the map, the pet keeper's
 * storage, items used on a pet, a pet slot opened with an expansion stone.
 */
@RunWith(RobolectricTestRunner.class)
public class PetTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: Menu (oprt) → the options menu → "Thú nuôi" → the pet list. */
	private void openList() {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "pets");
		waitScreen(app, "plst");
	}

	/** Row i of the list key on the top window (on the game thread). */
	private static Widget rowOf(String key, int i) {
		Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
		for (int n = 0; n < i; n++)
			w = w.nextSibling;
		return w;
	}

	/** Taps row i of the list key on the top window as the user does. */
	private void tapRow(String key, int i) {
		app.onGameThread(() -> Game.tap(rowOf(key, i)));
	}

	/** The pet list's rows: "name grade" for a pet, "" for an open slot, "x" for a locked one, joined by "|". */
	private String pets() {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			Widget first = ((ItemList) MainMIDlet.findScreen("plst").getChild("petl")).getFirst();
			for (Widget w = first; w != null; w = w.nextSibling) {
				String name = w.getChild("name").getText();
				b.append(w != first ? "|" : "").append(LockIcon.LOCKED.equals(w.getData().get("lock")) ? "x"
						: name.length() > 0 ? name + " " + w.getChild("grade").getText() : "");
			}
			return b.toString();
		});
	}

	/** The visible and enabled entries of the menu on top, joined by ",". */
	private String entries() {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			collect(Game.getCurrentScreen(), b);
			return b.toString();
		});
	}

	private static void collect(Widget parent, StringBuffer b) {
		for (Widget w = parent.getFirst(); w != null; w = w.nextSibling)
			if (w.getAction() != null && w.isVisible() && w.isEnabled() && !"back".equals(w.name))
				b.append(b.length() > 0 ? "," : "").append(w.name);
			else if (w.getAction() == null)
				collect(w, b);
	}

	/** Taps the pet's row and waits for its menu. */
	private void petMenu(int row) {
		tapRow("petl", row);
		waitScreen(app, "popm");
	}

	/** The list (a pet, open and locked slots), the details with stats and skills (a skill's detail), the look (13,20 → 3348), back; the list opened again. */
	@Test
	public void listDetailsAndLook() {
		enterMap(app, "an", "An");
		openList();
		assertEquals("Thỏ trắng 1|||x|x|x|x|x", pets());
		petMenu(0);
		assertEquals("ptxx,sydj,chuz,zshi,xgmc,fscw", entries());
		tap(app, "ptxx");
		waitScreen(app, "ptif");
		assertEquals("Thỏ trắng", text(app, "name"));
		assertEquals("50／50", text(app, "cbhp"));
		tapTab(app, "skill");
		assertEquals("Cắn", app.onGameThread(() -> rowOf("sklt", 0).getChild("name").getText()));
		assertEquals("", app.onGameThread(() -> rowOf("sklt", 2).getChild("name").getText()));
		tapRow("sklt", 1);
		String skill = message(app);
		assertTrue(skill, skill.contains("Nhảy vồ") && skill.contains("[Khoá]:Chưa khoá"));
		tap(app, "b0");
		tapTab(app, "info");
		tap(app, "ckyx");
		waitScreen(app, "yxck");
		assertEquals("Thỏ trắng", text(app, "name"));
		assertEquals("pt_tho.anmt", app.onGameThread(() -> ((Board) Game.getCurrentScreen().getChild("anmt")).action.template.path));
		tap(app, "back");
		waitScreen(app, "ptif");
		tapTab(app, "talb");
		waitScreen(app, "plst");
		app.onGameThread(() -> Game.dispatch(Game.parseCommand("go(plst)", null)));
		assertEquals("Thỏ trắng 1|||x|x|x|x|x", pets());
	}

	/**
	 * Deployed (13,3 → 3331): the map's pet head shows it and its menu offers rest; shown and rested;
	 * renamed through the text form (13,2 → 3330); released after its confirmation (13,4 → 3326);
	 * a change of its look (3325) that comes after that is let go.
	 */
	@Test
	public void deployRenameRelease() throws Exception {
		enterMap(app, "binh", "Bình");
		openList();
		petMenu(0);
		tap(app, "chuz");
		app.waitUntil("the pet head", () -> app.onGameThread(() -> Player.instance.getDeployedPet() != null
				&& "Thỏ trắng".equals(Player.instance.getDeployedPet().getName())));
		petMenu(0);
		assertEquals("ptxx,sydj,xiux,zshi,xgmc,fscw", entries());
		tap(app, "zshi");
		app.waitUntil("shown", () -> app.onGameThread(() -> Player.instance.getPet() != null));
		petMenu(0);
		tap(app, "xiux");
		app.waitUntil("rested", () -> app.onGameThread(() -> Player.instance.getDeployedPet() == null));
		assertEquals(2, ((World.Pet) app.server.world.role("Bình").pets.elementAt(0)).batt);
		petMenu(0);
		tap(app, "xgmc");
		typeInForm(app, "Thỏ ngọc");
		app.waitUntil("renamed", () -> pets().startsWith("Thỏ ngọc 1|"));
		petMenu(0);
		int released = app.onGameThread(() -> ((Pet) Player.instance.activeItems.getAt(0)).getId());
		tap(app, "fscw");
		assertEquals("Xác nhận phóng sinh thú nuôi này không? ", message(app));
		tap(app, "b0");
		app.waitUntil("released", () -> pets().startsWith("|||x"));
		assertNull(app.onGameThread(() -> Player.instance.getPet()));
		assertTrue(app.server.world.role("Bình").pets.isEmpty());
		app.receive(13, -3, new RecordDataTest.Bytes().i(released).u("anmt").u("pt_tho"));
	}

	/** Points added on the details (+ twice and − once on strength, + on agility) and confirmed (13,1 → 3322, 3329). */
	@Test
	public void addPoints() {
		enterMap(app, "chi", "Chi");
		openDetails();
		tapTab(app, "point");
		tap(app, "add0");
		tap(app, "add0");
		tap(app, "sub0");
		tap(app, "add4");
		assertEquals("1 6 6", text(app, "qiane") + " " + text(app, "strth") + " " + text(app, "agil"));
		tap(app, "badd");
		Pet pet = app.onGameThread(() -> (Pet) Player.instance.activeItems.getAt(0));
		app.waitUntil("raised", () -> app.onGameThread(() -> pet.getInt("strth") == 6 && pet.getInt("agil") == 6 && pet.getInt("qiane") == 1));
		World.Pet p = (World.Pet) app.server.world.role("Chi").pets.elementAt(0);
		assertEquals("6 5 5 5 6, 1", p.stats[0] + " " + p.stats[1] + " " + p.stats[2] + " " + p.stats[3] + " " + p.stats[4] + ", " + p.qiane);
	}

	/** The pet keeper keeps the pet (7,8 → 3326, 1800: its row empties) and gives it back (its pets to withdraw, 7,7 → 1799, 3327). */
	@Test
	public void depositAndWithdraw() {
		enterMap(app, "dung", "Dũng");
		World.Role me = app.server.world.role("Dũng");
		npcEntry(app, 103, "Gửi thú nuôi");
		waitScreen(app, "plst");
		petMenu(0);
		assertEquals("ckcwu,save", entries());
		tap(app, "save");
		app.waitUntil("kept", () -> pets().startsWith("|||x"));
		assertEquals(1, me.kept.size());
		assertEquals(0, (int) app.onGameThread(() -> Player.instance.activeItems.size()));
		tap(app, "back");
		waitScreen(app, "risk");
		npcEntry(app, 103, "Nhận thú nuôi");
		waitScreen(app, "plst");
		assertEquals("Thỏ trắng 1|||x|x|x|x|x", pets());
		petMenu(0);
		assertEquals("ckcwu,pick", entries());
		tap(app, "pick");
		app.waitUntil("carried again", () -> me.pets.size() == 1 && pets().startsWith("|||x")
				&& app.onGameThread(() -> !((Pet) Player.instance.activeItems.getAt(0)).isLoading()));
		assertTrue(me.kept.isEmpty());
	}

	/**
	 * Bình máu used on the hurt pet (5,1 → 1790, 3322); a collar worn from the empty slot of the
	 * details through the bag (13,5 → 1790, 3321, 3333) and taken off (13,6 → 1791, 3321, 3334).
	 */
	@Test
	public void useItemAndEquipment() throws Exception {
		enterMap(app, "em", "Em");
		World.Role me = app.server.world.role("Em");
		World.Pet p = (World.Pet) me.pets.elementAt(0);
		p.hp = 10;
		p.maxhp = 100;
		app.server.itemPart.give(me, app.server.world.petEquip("neckp", "Vòng cổ gỗ"), 1);
		openList();
		petMenu(0);
		tap(app, "sydj");
		waitScreen(app, "ppbp");
		app.waitUntil("usable props", () -> "Bình máu".equals(app.onGameThread(() -> rowOf("pali", 0).getChild("name").getText())));
		tapRow("pali", 0);
		waitScreen(app, "prpmu");
		tap(app, "use");
		Pet pet = app.onGameThread(() -> (Pet) Player.instance.activeItems.getAt(0));
		app.waitUntil("hp restored", () -> "60／100".equals(app.onGameThread(() -> pet.getProperty("cbhp"))));
		assertEquals(4, ((World.Slot) me.bag.elementAt(0)).num);
		tapBeside();
		tap(app, "back");
		waitScreen(app, "plst");
		petMenu(0);
		tap(app, "ptxx");
		waitScreen(app, "ptif");
		tapTab(app, "equip");
		tap(app, "neckp");
		waitScreen(app, "ppbp");
		app.waitUntil("pet equipment", () -> "Vòng cổ gỗ".equals(app.onGameThread(() -> rowOf("pali", 0).getChild("name").getText())));
		tapRow("pali", 0);
		waitScreen(app, "prpmu");
		tap(app, "equ");
		app.waitUntil("worn", () -> "Vòng cổ gỗ".equals(app.onGameThread(() -> pet.getEquip("neckp").getName())));
		assertEquals("Vòng cổ gỗ", app.onGameThread(() -> MainMIDlet.findScreen("ppbp").getChild("wpne").getText()));
		tapBeside();
		tap(app, "back");
		waitScreen(app, "ptif");
		tap(app, "neckp");
		waitScreen(app, "ptmu");
		tap(app, "unl");
		app.waitUntil("taken off", () -> app.onGameThread(() -> pet.getEquip("neckp").isLoading()
				&& "Vòng cổ gỗ".equals(((ItemSlot) Player.instance.getEquipSlot(0).getItems().get(2)).getItemName())));
		assertTrue(p.worn.isEmpty());
	}

	/** A locked slot tapped: the offer to open it; an expansion stone (5,1 → 1790, 511 peba) opens it. */
	@Test
	public void unlockSlot() throws Exception {
		enterMap(app, "giang", "Giang");
		World.Role me = app.server.world.role("Giang");
		app.server.itemPart.give(me, app.server.world.prop("kzs", "Đá mở rộng bảng thú nuôi"), 1);
		openList();
		tapRow("petl", 3);
		assertEquals("Có mở bảng thú nuôi không? ", message(app));
		tap(app, "b0");
		app.waitUntil("opened", () -> "Thỏ trắng 1||||x|x|x|x".equals(pets()));
		assertEquals(4, me.peba);
		assertEquals(2, me.bag.size());
	}

	/** + without free points and − below the pet's own value change nothing (the role's rules). */
	@Test
	public void pointRules() {
		enterMap(app, "hai", "Hải");
		openDetails();
		tapTab(app, "point");
		for (int i = 0; i < 4; i++)
			tap(app, "add0");
		assertEquals("0 8", text(app, "qiane") + " " + text(app, "strth"));
		tap(app, "sub1");
		for (int i = 0; i < 4; i++)
			tap(app, "sub0");
		assertEquals("3 5 5", text(app, "qiane") + " " + text(app, "strth") + " " + text(app, "sprit"));
	}

	/** An empty new name is refused; a locked slot without an expansion stone: where to buy one; nothing kept to withdraw. */
	@Test
	public void refusals() {
		enterMap(app, "khanh", "Khánh");
		openList();
		petMenu(0);
		tap(app, "xgmc");
		typeInForm(app, " ");
		assertEquals("Hãy nhập tên mới cho thú nuôi.", message(app));
		tap(app, "b0");
		tapRow("petl", 3);
		message(app);
		tap(app, "b0");
		app.waitUntil("the toast", () -> "Hãy đến thương thành mua: Đá mở rộng bảng thú nuôi".equals(toast(app)));
		waitScreen(app, "plst");
		tap(app, "back");
		waitScreen(app, "risk");
		npcEntry(app, 103, "Nhận thú nuôi");
		assertEquals("Người nuôi thú không giữ thú nuôi nào của bạn.", message(app));
	}

	/** The list, the pet's menu, "Thông tin": the details. */
	private void openDetails() {
		openList();
		petMenu(0);
		tap(app, "ptxx");
		waitScreen(app, "ptif");
	}

	/** A touch beside the window on top (the loading notice closes). */
	private void tapBeside() {
		GameCanvas.instance.pointerEvent((byte) 20, 2, 470);
		GameCanvas.instance.pointerEvent((byte) 21, 2, 470);
		app.waitUntil("the notice closed", () -> !"wait".equals(app.topScreenKey()));
	}
}
