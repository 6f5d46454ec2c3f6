package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/** The mail windows from the map's menu: the list (mlst), a mail (mred), writing (msed), mail to GM (magm). */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: Menu (oprt) → the options menu → its button key → the window screen. */
	private void fromMenu(String key, String screen) {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, key);
		waitScreen(app, screen);
	}

	/** The texts of the rows of list key (top window), joined by "|". */
	private String rows(String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText());
			return b.toString();
		});
	}

	/** Taps row i of list key on the top window. */
	private void tapRow(String key, int i) {
		app.onGameThread(() -> {
			Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			for (int n = 0; n < i; n++)
				w = w.nextSibling;
			Game.tap(w);
		});
	}

	/** Whether the first row of the mail list shows that image (ui_m_uread: unread, ui_m_read: read). */
	private boolean firstIcon(String image) {
		return app.onGameThread(() -> ((ItemList) Game.getCurrentScreen().getChild("mals")).getFirst().getData().get("icon") == ImageLoader.instance
				.load(image + ".cpng"));
	}

	/** On the mail list: row i's menu, then its entry key. */
	private void rowMenu(int i, String key) {
		tapRow("mals", i);
		waitScreen(app, "mmnu");
		tap(app, key);
	}

	/** Ten mails from a second player: the indicator lights (2815); pages of three (11,2 → 2818): next, jump (number box), previous. */
	@Test
	public void listPagesAndIndicator() throws Exception {
		enterMap(app, "an", "An");
		World.Role me = app.server.world.role("An");
		World.Role binh = app.server.world.addPlayer("Bình", 1, 11, 9);
		for (int i = 1; i <= 10; i++)
			app.server.mailPart.post(binh, me, "Thư " + i, 0, 0, false);
		app.waitUntil("mail indicator", () -> app.onGameThread(() -> RiskScene.showCoordinates));
		fromMenu("mail", "mlst");
		app.waitUntil("page 1", () -> "Bình|Bình|Bình".equals(rows("mals")));
		assertEquals("1／ 4", text(app, "page"));
		assertTrue(firstIcon("ui_m_uread"));
		rowMenu(0, "next");
		app.waitUntil("page 2", () -> "2／ 4".equals(text(app, "page")));
		rowMenu(0, "jump");
		waitScreen(app, "input");
		type(app, "num", "4");
		tap(app, "inok");
		app.waitUntil("page 4", () -> "Bình".equals(rows("mals")));
		tapRow("mals", 0);
		waitScreen(app, "mmnu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("next").isEnabled()));
		tap(app, "priv");
		app.waitUntil("page 3", () -> "3／ 4".equals(text(app, "page")) && "Bình|Bình|Bình".equals(rows("mals")));
		rowMenu(0, "jump");
		type(app, "num", "1");
		tap(app, "inok");
		app.waitUntil("page 1", () -> "1／ 4".equals(text(app, "page")));
	}

	/** The item (or pet) name and count the slot widget key of the top window shows, "" when empty. */
	private String slot(String key) {
		return app.onGameThread(() -> {
			ItemSlot s = (ItemSlot) Game.getCurrentScreen().getChild(key).getData();
			return s == null || s.isLoading() ? "" : s.getItemName() + "," + s.getNum();
		});
	}

	/** A mail with two potions, a pet and silver: sender, time and text, the attachments and silver; taken (11,7), they reach the bag and the pets. */
	@Test
	public void readAndTake() throws Exception {
		enterMap(app, "binh", "Bình");
		World.Role me = app.server.world.role("Bình");
		World.Role chi = app.server.world.addPlayer("Chi", 1, 11, 9);
		app.server.mailPart.post(chi, me, "Quà cho bạn", 300, 2, true);
		app.waitUntil("mail indicator", () -> app.onGameThread(() -> RiskScene.showCoordinates));
		fromMenu("mail", "mlst");
		app.waitUntil("the mail", () -> "Chi".equals(rows("mals")));
		rowMenu(0, "read");
		waitScreen(app, "mred");
		assertTrue(text(app, "smes").startsWith("Người gửi:Chi<br/>Thời gian gửi:"));
		assertTrue(text(app, "smes").endsWith("<br/>Quà cho bạn"));
		assertEquals("300", text(app, "fslver"));
		assertEquals("Bình máu,2", slot("itm0"));
		assertEquals("Thỏ trắng,1", slot("itm1"));
		assertEquals("", slot("itm2"));
		app.waitUntil("indicator out", () -> app.onGameThread(() -> !RiskScene.showCoordinates));
		tap(app, "take");
		waitScreen(app, "rmnu");
		tap(app, "mget");
		waitScreen(app, "mlst");
		app.waitUntil("read", () -> firstIcon("ui_m_read"));
		app.waitUntil("the bag", () -> app.onGameThread(() -> ((ItemSlot) Player.instance.getEquipSlot(0).getItems().first()).getNum() == 7));
		app.waitUntil("the pets", () -> app.onGameThread(() -> Player.instance.activeItems.size() == 2));
		assertEquals(1300, me.silver);
		assertEquals(7, ((World.Slot) me.bag.elementAt(0)).num);
		assertEquals(2, me.pets.size());
	}

	/** On the compose window: slot i's menu (nime), then the bag picker's first page (ppbp) or the pet list (ptst). */
	private void attach(int i, String key, String screen) {
		tap(app, "itm" + i);
		waitScreen(app, "nime");
		tap(app, key);
		waitScreen(app, screen);
	}

	/** Recipient, text, silver by the number box, 2 of the first bag page's 5 potions and the pet: sent (11,1), they leave the bag and the pets; 2817 goes back to the map. */
	@Test
	public void sendWithItemsPetAndSilver() throws Exception {
		enterMap(app, "chi", "Chi");
		World.Role me = app.server.world.role("Chi");
		World.Role dung = app.server.world.addPlayer("Dũng", 1, 11, 9);
		fromMenu("wmail", "msed");
		type(app, "snam", "Dũng");
		type(app, "smes", "Gửi bạn ít quà");
		tap(app, "zsyl");
		waitScreen(app, "input");
		type(app, "num", "200");
		tap(app, "inok");
		waitScreen(app, "msed");
		assertEquals("200", text(app, "fslver"));
		attach(0, "puti", "ppbp");
		tap(app, "pag0");
		tapRow("pali", 0);
		waitScreen(app, "puit");
		tap(app, "itpu");
		waitScreen(app, "input");
		type(app, "num", "2");
		tap(app, "inok");
		waitScreen(app, "ppbp");
		tap(app, "back");
		assertEquals("Bình máu,2", slot("itm0"));
		attach(1, "putp", "ptst");
		assertEquals("Thỏ trắng", rows("ptlt"));
		tapRow("ptlt", 0);
		waitScreen(app, "pupe");
		tap(app, "pepu");
		waitScreen(app, "msed");
		assertEquals("Thỏ trắng,1", slot("itm1"));
		tap(app, "semail");
		waitScreen(app, "risk");
		World.Mail m = (World.Mail) dung.mails.firstElement();
		assertEquals("Gửi bạn ít quà", m.text);
		assertEquals(200, m.silver);
		assertEquals(2, m.attachments.size());
		assertEquals(2, ((World.Slot) m.attachments.firstElement()).num);
		assertEquals(800, me.silver);
		assertEquals(2, me.bag.size());
		app.waitUntil("2 potions left the bag", () -> app.onGameThread(() -> ((ItemSlot) Player.instance.getEquipSlot(0).getItems().first()).getShort("num") == 3));
		app.waitUntil("the pet left", () -> app.onGameThread(() -> Player.instance.activeItems.size() == 0));
	}

	/** A row's menu: delete one (11,4) and return to sender (11,6); "Xoá hết" (11,5): each time the list reloads. */
	@Test
	public void deleteReturnAndDeleteAll() throws Exception {
		enterMap(app, "dung", "Dũng");
		World.Role me = app.server.world.role("Dũng");
		World.Role em = app.server.world.addPlayer("Em", 1, 11, 9);
		for (int i = 1; i <= 3; i++)
			app.server.mailPart.post(em, me, "Thư " + i, 0, 0, false);
		fromMenu("mail", "mlst");
		app.waitUntil("three mails", () -> "Em|Em|Em".equals(rows("mals")));
		rowMenu(0, "delo");
		app.waitUntil("deleted", () -> "Em|Em".equals(rows("mals")));
		rowMenu(0, "bnce");
		app.waitUntil("returned", () -> "Em".equals(rows("mals")));
		World.Mail back = (World.Mail) em.mails.firstElement();
		assertEquals("Dũng", back.from);
		assertEquals("Thư 2", back.text);
		tap(app, "del");
		app.waitUntil("all deleted", () -> "".equals(rows("mals")));
		assertEquals(0, me.mails.size());
	}

	/** Mail to GM: no text gives mail_send_mes0; sent (11,1) to "GM", 2817 closes it; opened again, "Quay lại" returns to the map. */
	@Test
	public void mailToGm() {
		enterMap(app, "em", "Em");
		fromMenu("tgm", "magm");
		tap(app, "semail");
		assertEquals("Hãy nhập người nhận và nội dung thư.", message(app));
		tap(app, "b0");
		waitScreen(app, "magm");
		type(app, "smes", "Tôi bị kẹt ở Rừng trúc.");
		tap(app, "semail");
		waitScreen(app, "risk");
		World.Mail m = (World.Mail) app.server.world.toGm.firstElement();
		assertEquals("Em", m.from);
		assertEquals("Tôi bị kẹt ở Rừng trúc.", m.text);
		fromMenu("tgm", "magm");
		tap(app, "back");
		waitScreen(app, "risk");
	}

	/** No recipient or no text gives mail_send_mes0 and nothing is sent; a recipient no player has: the server's refusal. */
	@Test
	public void sendNeedsRecipientAndText() {
		enterMap(app, "giang", "Giang");
		fromMenu("wmail", "msed");
		type(app, "smes", "Chào");
		tap(app, "semail");
		assertEquals("Hãy nhập người nhận và nội dung thư.", message(app));
		tap(app, "b0");
		type(app, "snam", "Không Ai");
		tap(app, "semail");
		assertEquals("Không có người chơi tên Không Ai.", message(app));
	}

	/** An attached pet leaves the pet list; removing it (escb) puts it back. */
	@Test
	public void attachedPetLeavesTheListUntilRemoved() {
		enterMap(app, "hoa", "Hoa");
		fromMenu("wmail", "msed");
		attach(0, "putp", "ptst");
		tapRow("ptlt", 0);
		waitScreen(app, "pupe");
		tap(app, "pepu");
		waitScreen(app, "msed");
		attach(1, "putp", "ptst");
		assertEquals("", rows("ptlt"));
		tap(app, "back");
		waitScreen(app, "msed");
		tap(app, "itm0");
		waitScreen(app, "hame");
		tap(app, "escb");
		assertEquals("", slot("itm0"));
		attach(0, "putp", "ptst");
		assertEquals("Thỏ trắng", rows("ptlt"));
	}

	/** A mail with nothing to take shows no take menu; one with silver only offers taking, not the details. */
	@Test
	public void takeMenuOnlyWithSomethingToTake() throws Exception {
		enterMap(app, "khanh", "Khánh");
		World.Role me = app.server.world.role("Khánh");
		World.Role lan = app.server.world.addPlayer("Lan", 1, 11, 9);
		app.server.mailPart.post(lan, me, "Chỉ có bạc", 50, 0, false);
		app.server.mailPart.post(lan, me, "Chào bạn", 0, 0, false);
		fromMenu("mail", "mlst");
		app.waitUntil("two mails", () -> "Lan|Lan".equals(rows("mals")));
		rowMenu(0, "read");
		waitScreen(app, "mred");
		tap(app, "take");
		assertEquals("mred", app.topScreenKey());
		tap(app, "back");
		rowMenu(1, "read");
		waitScreen(app, "mred");
		tap(app, "take");
		waitScreen(app, "rmnu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("fmes").isEnabled()));
		assertTrue(app.onGameThread(() -> Game.getCurrentScreen().getChild("mget").isEnabled()));
	}
}
