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

import com.ea.product.MainMIDlet;

import server.World;

/**
 * The map's other windows: the players around (acrl) and their action menu, stalls (stal, vwbt),
 * rankings (pslt, gglt, petlt), activities (acti), rewards (rewa, hydf, dljl), recharge (paylt,
 * rech, payrd), quick use (uspop), the auto-potion settings (bgxl) and the game grid (gam).
 */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: Menu (oprt) → the options menu (still open after its last window) → its button key. */
	private void fromMenu(String key) {
		if (!"opmn".equals(app.topScreenKey())) {
			tap(app, "oprt");
			waitScreen(app, "opmn");
		}
		tap(app, key);
	}

	/** The rows of the list key on the open screen (left text), joined by "|". */
	private String rows(String screen, String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText());
			return b.toString();
		});
	}

	/** Waits until the list key of the open screen shows these rows. */
	private void waitRows(String screen, String key, String rows) {
		app.waitUntil(key + ": " + rows, () -> MainMIDlet.findScreen(screen) != null && rows.equals(rows(screen, key)));
	}

	/** Taps the row of the list key (on the open screen) that shows text; the window next opens. */
	private void tapRow(String screen, String key, String text, String next) {
		app.onGameThread(() -> {
			assertNotNull("no window " + screen, MainMIDlet.findScreen(screen));
			Widget row = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
		waitScreen(app, next);
	}

	/** The goods in the list key of the open screen ("name x count" of each stocked slot), joined by "|". */
	private String goods(String screen, String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst(); w != null; w = w.nextSibling) {
				ItemSlot s = (ItemSlot) w.getData();
				if (!s.isLoading())
					b.append(b.length() > 0 ? "|" : "").append(s.getItemName()).append("x").append(s.getShort("num"));
			}
			return b.toString();
		});
	}

	/** Taps the first row of the list key (on the open screen) holding that item; the window next opens. */
	private void tapItem(String screen, String key, String name, String next) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst();
			while (row != null && (((ItemSlot) row.getData()).isLoading() || !name.equals(((ItemSlot) row.getData()).getItemName())))
				row = row.nextSibling;
			assertNotNull("no " + name + " in " + key, row);
			Game.tap(row);
		});
		waitScreen(app, next);
	}

	/** The rows of the list key on the open screen: their data's field ("" when it has none), joined by "|". */
	private String fields(String screen, String key, String field) {
		return app.onGameThread(() -> {
			java.util.Vector v = new java.util.Vector();
			for (Widget w = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst(); w != null; w = w.nextSibling)
				v.add(w.getData().get(field) == null ? "" : w.getData().get(field).toString());
			return String.join("|", v);
		});
	}

	/** Taps the row of the list key (on the open screen) whose data has that value in the field. */
	private void tapData(String screen, String key, String field, String value) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst();
			while (row != null && !value.equals(row.getData().get(field)))
				row = row.nextSibling;
			assertNotNull("no row " + value + " in " + key, row);
			Game.tap(row);
		});
	}

	/** A touch on the row of the map's recharge list (its HUD) that shows title. */
	private void touchRecharge(String title) {
		int[] at = app.onGameThread(() -> {
			Widget row = ((ItemList) MainMIDlet.findScreen("risk").getChild("rech")).getFirst();
			while (row != null && !title.equals(row.getChild("title").getText()))
				row = row.nextSibling;
			assertNotNull("no row " + title + " in rech", row);
			return new int[] { row.getOriginX() + row.width / 2, row.getOriginY() + row.height / 2 };
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
	}

	/**
	 * The players around (inac): Hoa's row and its action menu: added as a friend (16,1), which ends
	 * the menu, its equipment (2,11 → 523).
	 */
	@Test
	public void playersAroundAndTheirMenu() throws Exception {
		app.server.world.addPlayer("Hoa", 1, 11, 9);
		enterMap(app, "tuan", "Tuấn");
		app.waitUntil("Hoa around", 15000, () -> app.onGameThread(() -> ClientCommandHandler.instance.playersAround != null
				&& ClientCommandHandler.instance.playersAround.size() > 0));
		fromMenu("inac");
		waitScreen(app, "acrl");
		waitRows("acrl", "rllt", "Hoa");
		tapRow("acrl", "rllt", "Hoa", "acmn");
		tap(app, "kban");
		confirm(app, "Đã kết bạn với Hoa.");
		waitScreen(app, "acrl");
		tapRow("acrl", "rllt", "Hoa", "acmn");
		tap(app, "gameinfo");
		waitScreen(app, "ckzb");
	}

	/**
	 * An own stall (stal): Bình máu put in from the bag (a price of 0 refused), a pet (its row's menu), the stall opened
	 * (16,36; nothing in it refused first), still open after the next players around (771); Hoa
	 * buys one; the stall seen again (16,39), today's records (16,43); closed (16,37): what is
	 * left goes back to the bag.
	 */
	@Test
	public void ownStallSetUpOpenSoldClose() throws Exception {
		World.Role hoa = app.server.world.addPlayer("Hoa", 1, 11, 9);
		enterMap(app, "tuan", "Tuấn");
		fromMenu("stal");
		waitScreen(app, "stal");
		assertEquals("Tuấnsạp hàng", text(app, "twna"));
		tap(app, "ctan");
		confirm(app, "Hãy cho vào vật phẩm hoặc thú nuôi");
		tap(app, "ipitm");
		waitScreen(app, "ppbp");
		tapTab(app, "pag1");
		assertTrue(goods("ppbp", "pali").startsWith("Kiếm gỗx1|Áo vảix1|Hồ lôx1"));
		tapTab(app, "pag0");
		tapItem("ppbp", "pali", "Bình máu", "stmu");
		tap(app, "fr");
		waitScreen(app, "iptnum");
		assertEquals("5", text(app, "mcnum"));
		type(app, "mcdj", "0");
		tap(app, "sell");
		confirm(app, "Giá bán không thể là 0 hoặc số âm");
		tapItem("ppbp", "pali", "Bình máu", "stmu");
		tap(app, "fr");
		waitScreen(app, "iptnum");
		type(app, "mcnum", "2");
		type(app, "mcdj", "30");
		tap(app, "sell");
		tap(app, "back");
		waitScreen(app, "stal");
		assertEquals("Bình máux2", goods("stal", "wplist"));
		tap(app, "ippet");
		waitScreen(app, "ptst");
		tapRow("ptst", "ptlt", "Thỏ trắng", "stmu");
		tap(app, "fr");
		waitScreen(app, "input");
		type(app, "num", "40");
		tap(app, "inok");
		waitRows("stal", "ptlist", "Thỏ trắng");
		tap(app, "back");
		waitScreen(app, "stal");
		tapTab(app, "ptag");
		tapRow("stal", "ptlist", "Thỏ trắng", "stmu");
		tap(app, "back");
		waitScreen(app, "stal");
		tap(app, "ctan");
		app.waitUntil("the stall open", () -> app.onGameThread(() -> Player.instance.isStallOpen()));
		app.waitUntil("the stall's sign drawn", () -> RiskScene.highlightImage != null);
		app.onGameThread(() -> { ClientCommandHandler.instance.playersAround = null; });
		app.waitUntil("the next players around", () -> app.onGameThread(() -> ClientCommandHandler.instance.playersAround != null));
		assertTrue("still open after 771", app.onGameThread(() -> Player.instance.isStallOpen()));
		assertEquals(null, app.server.tradePart.buy(hoa, app.server.world.role("Tuấn"), 0, 1));
		fromMenu("stal");
		waitScreen(app, "stal");
		app.waitUntil("the stall's goods", () -> "Bình máux1".equals(goods("stal", "wplist")));
		assertEquals("Thỏ trắng", rows("stal", "ptlist"));
		tap(app, "tdrd");
		waitScreen(app, "tdjy");
		waitRows("tdjy", "tdrdlist", "Hoa mua Bình máu");
		tap(app, "back");
		waitScreen(app, "stal");
		tap(app, "stan");
		app.waitUntil("the stall closed", () -> app.onGameThread(() -> !Player.instance.isStallOpen()));
		fromMenu("stal");
		tap(app, "ipitm");
		waitScreen(app, "ppbp");
		assertEquals("Bình máux4|Bình pháp lựcx3", goods("ppbp", "pali"));
	}

	/**
	 * Lan has no stall (refused); Hoa's stall from the players around: its goods (16,39 → vwbt), a
	 * row's description and price, 2 of 5 bought (16,38), the stock read again.
	 */
	@Test
	public void anotherStallBuy() throws Exception {
		World w = app.server.world;
		World.Role hoa = w.addPlayer("Hoa", 1, 11, 9);
		w.addPlayer("Lan", 1, 12, 9);
		app.server.tradePart.openStall(hoa, "Sạp của Hoa", w.prop("hp", "Bình máu lớn"), 5, 10);
		enterMap(app, "tuan", "Tuấn");
		app.waitUntil("Hoa and Lan around", 15000, () -> app.onGameThread(() -> ClientCommandHandler.instance.playersAround != null
				&& ClientCommandHandler.instance.playersAround.size() > 1));
		assertTrue("Hoa's stall sign", app.onGameThread(() -> ((java.util.Vector<?>) ClientCommandHandler.instance.playersAround).stream()
				.anyMatch(p -> ((Player) p).getId() == hoa.id && ((Player) p).isStallOpen())));
		fromMenu("inac");
		waitScreen(app, "acrl");
		tapRow("acrl", "rllt", "Lan", "acmn");
		tap(app, "xquay");
		confirm(app, "Người chơi này không bày bán.");
		waitScreen(app, "acrl");
		tapRow("acrl", "rllt", "Sạp của Hoa", "batmu");
		tap(app, "xquay");
		waitScreen(app, "vwbt");
		assertEquals("Sạp của Hoa", text(app, "name2"));
		assertEquals("Bình máu lớnx5", goods("vwbt", "imlist"));
		tapItem("vwbt", "imlist", "Bình máu lớn", "buymu");
		assertEquals("Bình máu lớnx5 10", app.onGameThread(() -> MainMIDlet.findScreen("vwbt").getChild("wpdes").getText() + " "
				+ MainMIDlet.findScreen("vwbt").getChild("wpric").getText()));
		tap(app, "buy");
		waitScreen(app, "input");
		assertEquals("5", text(app, "num"));
		type(app, "num", "2");
		tap(app, "inok");
		app.waitUntil("the stock read again", () -> "Bình máu lớnx3".equals(goods("vwbt", "imlist")));
		assertEquals(980, w.role("Tuấn").silver);
	}

	/**
	 * Rankings: by grade (16,44 → 4140) a page at a time, a row's details (16,45 → 4141), flowers
	 * given to it (16,50); money chosen from the kinds fills the ranking shown, with its title and
	 * tab; the guilds' and the pets' rankings.
	 */
	@Test
	public void rankingsDetailsGifts() throws Exception {
		World w = app.server.world;
		World.Role hoa = w.addPlayer("Hoa", 1, 11, 9);
		hoa.grade = 12;
		hoa.silver = 500;
		String[] more = { "Lan", "Minh", "Khoa" };
		for (int i = 0; i < more.length; i++) {
			World.Role r = w.addPlayer(more[i], 1, 12 + i, 9);
			r.grade = 11 - i;
			r.silver = 100 * (i + 1);
		}
		app.server.socialPart.found(hoa, "Thanh Long");
		enterMap(app, "tuan", "Tuấn");
		fromMenu("pslt");
		waitScreen(app, "pslt");
		waitRows("pslt", "list", "Hoa|Lan|Minh|Khoa");
		assertEquals("1／ 2", text(app, "page"));
		tap(app, "pgdw");
		waitRows("pslt", "list", "Tuấn");
		assertEquals("2／ 2", text(app, "page"));
		assertEquals(Boolean.FALSE, app.onGameThread(() -> Game.getCurrentScreen().getChild("pgdw").isEnabled()));
		tap(app, "pgup");
		waitRows("pslt", "list", "Hoa|Lan|Minh|Khoa");
		tapRow("pslt", "list", "Hoa", "pmenu");
		tap(app, "igameinfo");
		confirm(app, "Hoa: cấp 12, 500 bạc, mị lực 0, 0 hoa, 0 trứng.");
		tap(app, "zsxh");
		waitScreen(app, "xhmenu");
		tap(app, "xh9");
		confirm(app, "Đã tặng Hoa 9 đóa hoa.");
		tap(app, "xh1"); // the row is chosen again first: nothing is sent
		tap(app, "back");
		tap(app, "back");
		waitScreen(app, "pslt");
		tap(app, "type");
		waitScreen(app, "pspop");
		tap(app, "money");
		waitRows("pslt", "list", "Tuấn|Hoa|Khoa|Minh");
		assertEquals("Bạc|money", app.onGameThread(() -> MainMIDlet.findScreen("pslt").getChild("phbty").getText() + "|"
				+ ((Container) MainMIDlet.findScreen("pslt").getChild("tabs")).getCurrent().name));
		for (int i = 0; i < 4 && !"opmn".equals(app.topScreenKey()); i++)
			tap(app, "back");
		fromMenu("gglt");
		waitScreen(app, "gglt");
		waitRows("gglt", "list", "Thanh Long");
		tap(app, "back");
		fromMenu("petlt");
		waitScreen(app, "petlt");
		waitRows("petlt", "list", "1.Thỏ trắng|2.Thỏ trắng|3.Thỏ trắng|4.Thỏ trắng");
		tap(app, "pgdw");
		waitRows("petlt", "list", "5.Thỏ trắng");
	}

	/**
	 * Quick use (uspop): a potion used (5,3); the one-key restore (5,6) uses potions until the hp
	 * is full, refused when all is full; the auto-potion settings (bgxl) saved (2,23; its answer 535 closes it); the game
	 * grid (gam) opens on the friends, a tab of it opens the rankings.
	 */
	@Test
	public void quickUseAutoPotionGameGrid() throws Exception {
		enterMap(app, "tuan", "Tuấn");
		World.Role me = app.server.world.role("Tuấn");
		fromMenu("uspop");
		waitScreen(app, "uspop");
		assertEquals("|Bình máu|Bình pháp lực", fields("uspop", "ptlt", "left"));
		int potions = Integer.parseInt(fields("uspop", "ptlt", "right").split("\\|")[1]);
		tapData("uspop", "ptlt", "left", "Bình máu");
		app.waitUntil("the first one used", () -> ((World.Slot) me.bags[0].elementAt(0)).num == potions - 1);
		me.hp = 20;
		tapData("uspop", "ptlt", "more", "1 phím khôi phục");
		tap(app, "back");
		fromMenu("uspop");
		app.waitUntil("3 potions used", () -> fields("uspop", "ptlt", "right").equals("|" + (potions - 3) + "|3"));
		tapData("uspop", "ptlt", "more", "1 phím khôi phục");
		confirm(app, "Sinh lực và pháp lực đã đầy.");
		tap(app, "back");
		fromMenu("bgxl");
		waitScreen(app, "bgxl");
		app.onGameThread(() -> Game.tap(Game.getCurrentScreen().getChild("rolemp")));
		tap(app, "srhp");
		waitScreen(app, "input");
		type(app, "num", "40");
		tap(app, "inok");
		waitScreen(app, "bgxl");
		assertEquals("40", text(app, "rolehpv"));
		tap(app, "save");
		app.waitUntil("the settings kept", () -> java.util.Arrays.equals(new byte[] { 40, -1, 50, 50, 50, 1, 1 }, me.autoBattle));
		waitScreen(app, "risk");
		fromMenu("gam");
		waitScreen(app, "frdy");
		assertEquals(Boolean.FALSE, app.onGameThread(() -> MainMIDlet.findScreen("gam").getChild("lacti").isEnabled()));
		tap(app, "back");
		waitScreen(app, "gam");
		tap(app, "gpslt");
		waitScreen(app, "pslt");
	}

	/**
	 * Rewards (rewa, 16,46): one claimed at once (16,47), the code one refused with a wrong code,
	 * then claimed; the activity points (hydf, 16,48): a reward claimed (16,49), one not reached;
	 * the daily login table (dljl) and a day's description.
	 */
	@Test
	public void rewardsPointsDailyLogin() throws Exception {
		enterMap(app, "tuan", "Tuấn");
		fromMenu("rewa");
		waitScreen(app, "rewa");
		waitRows("rewa", "rewali", "Quà tân thủ|Quà mã kích hoạt");
		tapRow("rewa", "rewali", "Quà tân thủ", "rewa");
		waitRows("rewa", "rewali", "Quà mã kích hoạt");
		tapRow("rewa", "rewali", "Quà mã kích hoạt", "rewa");
		typeInForm(app, "SAI");
		confirm(app, "Mã xác nhận không đúng.");
		tapRow("rewa", "rewali", "Quà mã kích hoạt", "rewa");
		typeInForm(app, "TANTHU");
		waitRows("rewa", "rewali", "");
		tap(app, "back");
		fromMenu("hydf");
		waitScreen(app, "hydf");
		waitRows("hydf", "jilist", "10 điểm: Túi quà 10 điểm|40 điểm: Túi quà 40 điểm");
		assertEquals("Có thể nhận|Chưa đạt được", fields("hydf", "jilist", "right"));
		assertEquals("1/1|0/3", fields("hydf", "hydlist", "right"));
		assertEquals("10", text(app, "mhyd"));
		tapRow("hydf", "jilist", "10 điểm: Túi quà 10 điểm", "lqmenu");
		tap(app, "lqitem");
		app.waitUntil("claimed", () -> "Đã nhận|Chưa đạt được".equals(fields("hydf", "jilist", "right")));
		if (!"hydf".equals(app.topScreenKey()))
			tap(app, "back");
		tapRow("hydf", "jilist", "40 điểm: Túi quà 40 điểm", "lqmenu");
		assertEquals(Boolean.FALSE, app.onGameThread(() -> Game.getCurrentScreen().getChild("lqitem").isEnabled()));
		tap(app, "back");
		tap(app, "back");
		fromMenu("dljl");
		waitScreen(app, "dljl");
		assertEquals("Đăng nhập thành công! Hiện là ngày thứ 1", text(app, "desc1"));
		assertTrue(fields("dljl", "dlist", "right").startsWith("Đang tiến hành|Chưa tiến hành|"));
		tapRow("dljl", "dlist", "Ngày 2", "dljl");
		assertEquals("Đăng nhập ngày 2 nhận 2 Túi quà đăng nhập.", text(app, "desc"));
	}

	/**
	 * Activities (acti, 16,20): Monday's; one's details (16,21 → inff), whose NPC link walks to the
	 * NPC (3,4); Saturday's from the day picker.
	 */
	@Test
	public void activitiesDetailsWalkDays() throws Exception {
		enterMap(app, "tuan", "Tuấn");
		fromMenu("acti");
		waitScreen(app, "acti");
		waitRows("acti", "list", "Đốn tre|Hỏi chuyện trưởng thôn");
		assertEquals("Thứ 2", text(app, "cyclb"));
		tapRow("acti", "list", "Hỏi chuyện trưởng thôn", "inff");
		String desc = text(app, "desc");
		assertTrue(desc, desc.contains("Cấp tham gia:5<br/>") && desc.contains("href=\"findw(1,7,6)\""));
		app.onGameThread(() -> Game.dispatch(Game.parseCommand("findw(1,7,6)", Game.getCurrentScreen().getChild("desc"))));
		waitScreen(app, "menu");
		tap(app, "senf");
		app.waitUntil("at the village head", 15000, () -> app.onGameThread(() -> "7,6"
				.equals(Player.instance.getCharacter().getTileX() + "," + Player.instance.getCharacter().getTileY())));
		tap(app, "efind");
		waitScreen(app, "risk");
		fromMenu("acti");
		waitScreen(app, "acti");
		tap(app, "setc");
		waitScreen(app, "tmen");
		app.onGameThread(() -> Game.tap(Game.getCurrentScreen().getChild("5")));
		waitRows("acti", "list", "Đốn tre|Chợ phiên");
		assertEquals("Thứ 7", app.onGameThread(() -> MainMIDlet.findScreen("acti").getChild("cyclb").getText()));
	}

	/**
	 * Recharge by touches on the map's list (pay.bprp): the card's amounts (20,1 → paylt); the card
	 * form (rech) asks for the number and the password, then the payment (20,2) is refused; a text
	 * message (20,6) refused; the bank card shows its description only; the history (20,4).
	 */
	@Test
	public void rechargeAlwaysRefused() throws Exception {
		enterMap(app, "tuan", "Tuấn");
		assertEquals("1Thẻ cào|2Tin nhắn|3Thẻ ngân hàng|4Lịch sử nạp", app.onGameThread(() -> {
			java.util.Vector v = new java.util.Vector();
			for (Widget w = ((ItemList) MainMIDlet.findScreen("risk").getChild("rech")).getFirst(); w != null; w = w.nextSibling)
				v.add(w.getChild("title").getText());
			return String.join("|", v);
		}));
		touchRecharge("1Thẻ cào");
		waitScreen(app, "paylt");
		assertEquals("Thẻ cào", text(app, "title"));
		waitRows("paylt", "list", "Thẻ cào 10000|Thẻ cào 50000");
		tapRow("paylt", "list", "Thẻ cào 10000", "rech");
		assertEquals("Thẻ cào", text(app, "title"));
		tap(app, "recharge");
		confirm(app, "Số thẻ nạp không thể để trống");
		type(app, "num", "123456789");
		tap(app, "recharge");
		confirm(app, "Mật khẩu thẻ nạp không thể để trống");
		type(app, "psd", "9999");
		tap(app, "recharge");
		confirm(app, "Giao dịch bị từ chối: máy chủ này không nhận thanh toán.");
		tap(app, "back");
		waitScreen(app, "risk");
		touchRecharge("2Tin nhắn");
		waitScreen(app, "paylt");
		tapRow("paylt", "list", "Tin nhắn 15000", "alert");
		confirm(app, "Giao dịch bị từ chối: máy chủ này không nhận thanh toán.");
		tap(app, "back");
		waitScreen(app, "risk");
		touchRecharge("3Thẻ ngân hàng");
		confirm(app, "Nạp qua thẻ ngân hàng chưa được hỗ trợ.");
		tap(app, "back");
		waitScreen(app, "risk");
		touchRecharge("4Lịch sử nạp");
		waitScreen(app, "payrd");
		assertEquals("Lịch sử nạp", text(app, "title"));
		app.waitUntil("the history", () -> rows("payrd", "list").matches("[^|]* sms 15000: bị từ chối\\|[^|]* card 1 10000: bị từ chối"));
	}
}
