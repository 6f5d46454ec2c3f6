package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The social windows from the map: the team (team), friends and the blacklist (frdy), masters and
 * apprentices (bsst), the guild (gang), the guild list (sqga), the guild steward's delegated tasks
 * (wptk, wpfn), construction (bpjs) and bidding (bjbm).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Rule
	public AppFixture app = new AppFixture();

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

	/** Taps the row of the list key (on the open screen) that shows text; the menu key opens. */
	private void tapRow(String screen, String key, String text, String menu) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
		waitScreen(app, menu);
	}

	/** Taps "back" on the top window until the window key is on top. */
	private void backTo(String key) {
		for (int i = 0; i < 6 && !key.equals(app.topScreenKey()); i++)
			tap(app, "back");
		waitScreen(app, key);
	}

	/** Whether the widget key of the top window is enabled. */
	private boolean enabled(String key) {
		return app.onGameThread(() -> Game.getCurrentScreen().getChild(key).isEnabled());
	}

	/**
	 * The team: Hoa invited from its action menu (16,4) answers yes (Lan joined before); the team
	 * screen (16,14 → 4110) shows the leader; a member put out (16,5), the lead handed over (16,16),
	 * away and back (16,17 / 16,19, the look of 771 marks it), leaving (16,5 with the own id): no team.
	 */
	@Test
	public void teamInviteKickLeadAwayLeave() throws Exception {
		World.Role hoa = app.server.world.addPlayer("Hoa", 1, 11, 9);
		World.Role lan = app.server.world.addPlayer("Lan", 1, 12, 12);
		enterMap(app, "tuan", "Tuấn");
		tapOtherPlayer(app, "Hoa");
		assertTrue(enabled("yqdw"));
		assertFalse(enabled("guanz"));
		tap(app, "yqdw");
		confirm(app, "Đã mời Hoa vào đội.");
		assertEquals("[invite Tuấn]", hoa.received.toString());
		app.server.socialPart.team(app.server.world.role("Tuấn"), lan);
		app.server.socialPart.answer(hoa, true);
		confirm(app, "Hoa đã đồng ý, đội đã lập.");
		// Hoa is in the team now: the action menu offers only following it
		tapOtherPlayer(app, "Hoa");
		assertFalse(enabled("yqdw"));
		assertTrue(enabled("guanz"));
		tap(app, "back");
		fromMenu(app, "team");
		waitScreen(app, "team");
		waitRows("team", "mytmlt", "Tuấn[Đội trưởng]|Lan|Hoa");
		tapRow("team", "mytmlt", "Lan", "mytmmn");
		tap(app, "kicktm");
		waitRows("team", "mytmlt", "Tuấn[Đội trưởng]|Hoa");
		tapRow("team", "mytmlt", "Hoa", "mytmmn");
		tap(app, "apptm");
		waitRows("team", "mytmlt", "Hoa[Đội trưởng]|Tuấn");
		tapRow("team", "mytmlt", "Tuấn", "mytmmn");
		assertFalse(enabled("retntm"));
		tap(app, "awaytm");
		waitRows("team", "mytmlt", "Hoa[Đội trưởng]|Tuấn[Tạm thoát]");
		app.waitUntil("away on the map", () -> app.onGameThread(() -> Player.instance.isAwayFromTeam()));
		tapRow("team", "mytmlt", "Tuấn[Tạm thoát]", "mytmmn");
		assertFalse(enabled("awaytm"));
		tap(app, "retntm");
		waitRows("team", "mytmlt", "Hoa[Đội trưởng]|Tuấn");
		tapRow("team", "mytmlt", "Tuấn", "mytmmn");
		tap(app, "leavtm");
		waitRows("team", "mytmlt", "");
		assertFalse(app.onGameThread(() -> Player.instance.hasTeam()));
	}

	/**
	 * Other teams (16,15 → 4111): a team's info (16,18 → 4114), asking to join it (16,3) answered
	 * yes, its list there at once (4110); a formation chosen from the known ones (502) and used (16,40).
	 */
	@Test
	public void teamFindInfoJoinFormation() throws Exception {
		World.Role lan = app.server.world.addPlayer("Lan", 1, 12, 12);
		app.server.socialPart.team(lan, app.server.world.addPlayer("Mai", 1, 13, 12));
		enterMap(app, "khoa", "Khoa");
		fromMenu(app, "team");
		waitScreen(app, "team");
		tapTab(app, "fdtm");
		waitRows("team", "fdtmlt", "Đội của Lan");
		tapRow("team", "fdtmlt", "Đội của Lan", "fdtmmn");
		tap(app, "tminfo");
		confirm(app, "Đội của Lan: Lan, Mai. Trận pháp: không.");
		tapRow("team", "fdtmlt", "Đội của Lan", "fdtmmn");
		tap(app, "jnteam");
		confirm(app, "Đã xin vào đội của Lan.");
		app.server.socialPart.answer(lan, true);
		confirm(app, "Lan đã đồng ý, đội đã lập.");
		waitRows("team", "mytmlt", "Lan[Đội trưởng]|Mai|Khoa");
		tapTab(app, "mytm");
		tap(app, "chsezf");
		waitScreen(app, "zfxz");
		assertEquals("Không|Hạc Dực trận|Ngư Lân trận", rows("zfxz", "mlst"));
		tapRow("zfxz", "mlst", "Ngư Lân trận", "zfxz");
		assertTrue(text(app, "desc").startsWith("Ngư Lân trận: "));
		tap(app, "setzf");
		tap(app, "back");
		waitScreen(app, "team");
		assertEquals("Ngư Lân trận", text(app, "zfnam"));
		// the team keeps it: the team screen opened again shows it (4110)
		tap(app, "back");
		fromMenu(app, "team");
		waitRows("team", "mytmlt", "Lan[Đội trưởng]|Mai|Khoa");
		assertEquals("Ngư Lân trận", text(app, "zfnam"));
	}

	/**
	 * Friends by pages (16,8 → 4104): a name added (16,12; the list comes again) fills a second page,
	 * reached from a row's menu; a friend deleted (16,9 → 4105); one invited to the team (16,4).
	 */
	@Test
	public void friendsPagesAddDelete() throws Exception {
		World w = app.server.world;
		enterMap(app, "an", "An");
		String[] names = { "Bình", "Cúc", "Dũng", "Giang" };
		for (int i = 0; i < names.length; i++)
			app.server.socialPart.addFriend(w.role("An"), w.addPlayer(names[i], 1, 2 + i, 12));
		World.Role ha = w.addPlayer("Hà", 1, 6, 12);
		fromMenu(app, "frdy");
		waitScreen(app, "frdy");
		waitRows("frdy", "hylt", "Bình|Cúc|Dũng|Giang");
		assertEquals("1／ 1", text(app, "page"));
		tap(app, "addfrid");
		typeInForm(app, "Hà");
		confirm(app, "Đã kết bạn với Hà.");
		app.waitUntil("two pages", () -> "1／ 2".equals(text(app, "page")));
		tapRow("frdy", "hylt", "Giang", "hymu");
		assertFalse(enabled("item3"));
		tap(app, "item4");
		waitRows("frdy", "hylt", "Hà");
		waitScreen(app, "frdy"); // the row menu closes with its page
		assertEquals("2／ 2", app.onGameThread(() -> MainMIDlet.findScreen("frdy").getChild("page").getText()));
		tapRow("frdy", "hylt", "Hà", "hymu");
		tap(app, "item10");
		confirm(app, "Đã mời Hà vào đội.");
		assertEquals("[invite An]", ha.received.toString());
		tapRow("frdy", "hylt", "Hà", "hymu");
		tap(app, "item6");
		waitRows("frdy", "hylt", "");
	}

	/** The blacklist tab (16,10 → 4106): a name added (16,13), deleted (16,11); an unknown name and a friend added again are refused. */
	@Test
	public void blacklistAndRefusals() {
		app.server.world.addPlayer("Mai", 1, 2, 12);
		app.server.world.addPlayer("Lan", 1, 3, 12);
		enterMap(app, "son", "Sơn");
		fromMenu(app, "frdy");
		waitScreen(app, "frdy");
		tapTab(app, "hmd");
		tap(app, "addhmd");
		typeInForm(app, "Mai");
		confirm(app, "Đã đưa Mai vào sổ đen.");
		waitRows("frdy", "helt", "Mai");
		tapRow("frdy", "helt", "Mai", "hmdmu");
		tap(app, "hmu0");
		waitRows("frdy", "helt", "");
		tap(app, "addfrid");
		typeInForm(app, "Ba");
		confirm(app, "Không tìm thấy người chơi này.");
		tap(app, "addfrid");
		typeInForm(app, "Lan");
		confirm(app, "Đã kết bạn với Lan.");
		tap(app, "addfrid");
		typeInForm(app, "Lan");
		confirm(app, "Lan đã là bạn của bạn.");
		// five names: the blacklist's second page, one removed there; the friends' tab opens on its own first page
		String[] names = { "Bình", "Cúc", "Dũng", "Giang", "Hà" };
		for (int i = 0; i < names.length; i++) {
			app.server.world.addPlayer(names[i], 1, 4 + i, 12);
			tap(app, "addhmd");
			typeInForm(app, names[i]);
			confirm(app, "Đã đưa " + names[i] + " vào sổ đen.");
		}
		waitRows("frdy", "helt", "Bình|Cúc|Dũng|Giang");
		tapRow("frdy", "helt", "Giang", "hmdmu");
		tap(app, "hmu4");
		waitRows("frdy", "helt", "Hà");
		tapRow("frdy", "helt", "Hà", "hmdmu");
		tap(app, "hmu0");
		waitRows("frdy", "helt", "");
		tapTab(app, "hy");
		app.waitUntil("the friends' page", () -> "1／ 1".equals(text(app, "page")));
		assertEquals("Lan", rows("frdy", "hylt"));
	}

	/** A friend picked as the mail's recipient (cfrid: the list for mail, smail) and as the private chat's partner (chof: the list for chat, schat). */
	@Test
	public void friendForMailAndChat() {
		enterMap(app, "tam", "Tâm");
		app.server.socialPart.addFriend(app.server.world.role("Tâm"), app.server.world.addPlayer("Lan", 1, 2, 12));
		fromMenu(app, "wmail");
		waitScreen(app, "msed");
		tap(app, "cfrid");
		waitScreen(app, "frdy");
		waitRows("frdy", "hylt", "Lan");
		tapRow("frdy", "hylt", "Lan", "hymu");
		assertFalse(enabled("item7"));
		tap(app, "item8");
		waitScreen(app, "msed");
		assertEquals("Lan", text(app, "snam"));
		tap(app, "mback");
		waitScreen(app, "risk");
		fromMenu(app, "talk");
		waitScreen(app, "talk");
		tap(app, "chtag");
		waitScreen(app, "annl");
		tap(app, "prvte");
		waitScreen(app, "rpri");
		tap(app, "chof");
		waitScreen(app, "frdy");
		waitRows("frdy", "hylt", "Lan");
		tapRow("frdy", "hylt", "Lan", "hymu");
		assertFalse(enabled("item8"));
		tap(app, "item7");
		waitScreen(app, "rpri");
		assertEquals("Lan", text(app, "cont"));
	}

	/**
	 * The masters (16,29 kind 0) offer no expelling; the apprentices (kind 1) by pages, one expelled
	 * (16,32 → 4128); a page that comes after the window closed (4129) is let go.
	 */
	@Test
	public void mastersApprenticesExpel() throws Exception {
		World w = app.server.world;
		enterMap(app, "nam", "Nam");
		World.Role nam = w.role("Nam");
		app.server.socialPart.apprentice(w.addPlayer("Phong", 1, 2, 12), nam);
		String[] names = { "Bình", "Cúc", "Dũng", "Giang", "Hà" };
		for (int i = 0; i < names.length; i++)
			app.server.socialPart.apprentice(nam, w.addPlayer(names[i], 1, 3 + i, 12));
		fromMenu(app, "bsst");
		waitScreen(app, "bsst");
		waitRows("bsst", "list", "Phong");
		assertEquals("Sư phụ", text(app, "title"));
		tapRow("bsst", "list", "Phong", "stmu");
		assertFalse(enabled("item6"));
		tap(app, "back");
		tap(app, "tdlt");
		waitRows("bsst", "list", "Bình|Cúc|Dũng|Giang");
		tapRow("bsst", "list", "Giang", "stmu");
		tap(app, "item2");
		waitRows("bsst", "list", "Hà");
		waitScreen(app, "bsst"); // the row menu closes with its page
		tapRow("bsst", "list", "Hà", "stmu");
		assertTrue(enabled("item6"));
		tap(app, "item6");
		waitRows("bsst", "list", "");
		backTo("bsst");
		tap(app, "back");
		app.waitUntil("bsst closed", () -> app.onGameThread(() -> MainMIDlet.findScreen("bsst") == null));
		app.receive(16, 33, new RecordDataTest.Bytes().s(1).s(4).s(0));
	}

	/** The widget key of the map's screen (risk): its text, "" while it is hidden. */
	private String onMap(String key) {
		return app.onGameThread(() -> {
			Widget w = MainMIDlet.findScreen("risk").getChild(key);
			return w.isVisible() ? w.getText() : "";
		});
	}

	/** The right column of the row of the list key (open screen) that shows text. */
	private String right(String screen, String key, String text) {
		return app.onGameThread(() -> {
			for (Widget w = ((ItemList) MainMIDlet.findScreen(screen).getChild(key)).getFirst(); w != null; w = w.nextSibling)
				if (text.equals(w.getText()))
					return String.valueOf(w.lookup("right"));
			return null;
		});
	}

	/**
	 * The own guild (12,13 → 3085) and the action power on the map (3071); applications (12,15):
	 * approved (12,14 → 3086), rejected, cleared (12,16 → 3088); the members (12,3 → 3075), one's
	 * details (12,9 → 3081), appointed (12,8 → 3080), put out (12,7 → 3079); the boss may not leave;
	 * disbanding (12,2).
	 */
	@Test
	public void guildBossApplicationsMembers() throws Exception {
		World w = app.server.world;
		enterMap(app, "bao", "Bảo");
		World.Guild g = app.server.socialPart.found(w.role("Bảo"), "Thiên Hạ");
		app.waitUntil("the action power", () -> "Lực hành động:10".equals(onMap("bzxd")));
		String[] names = { "Hoa", "Lan", "Mai", "Vy", "Tú" };
		for (int i = 0; i < names.length; i++)
			app.server.socialPart.apply(w.addPlayer(names[i], 1, 2 + i, 12), g);
		fromMenu(app, "gang");
		waitScreen(app, "gang");
		app.waitUntil("the guild", () -> "Thiên Hạ".equals(text(app, "name")));
		assertEquals("Bảo", text(app, "boss"));
		tapTab(app, "sq");
		waitRows("gang", "sqlt", "Hoa|Lan|Mai|Vy");
		// a page turned from a row's menu closes it; each tab opens on its own first page
		tapRow("gang", "sqlt", "Hoa", "sqmu");
		tap(app, "sq1");
		waitRows("gang", "sqlt", "Tú");
		waitScreen(app, "gang");
		tapTab(app, "cy");
		waitRows("gang", "cylt", "Bảo");
		tapTab(app, "sq");
		waitRows("gang", "sqlt", "Hoa|Lan|Mai|Vy");
		tapRow("gang", "sqlt", "Hoa", "sqmu");
		tap(app, "pzsq");
		waitRows("gang", "sqlt", "Lan|Mai|Vy");
		tapRow("gang", "sqlt", "Lan", "sqmu");
		tap(app, "jjsq");
		waitRows("gang", "sqlt", "Mai|Vy");
		tapRow("gang", "sqlt", "Mai", "sqmu");
		tap(app, "qklb");
		waitRows("gang", "sqlt", "");
		backTo("gang");
		tapTab(app, "cy");
		waitRows("gang", "cylt", "Bảo|Hoa");
		assertEquals("Bang chủ|Bang chúng", right("gang", "cylt", "Bảo") + "|" + right("gang", "cylt", "Hoa"));
		tapRow("gang", "cylt", "Hoa", "cymu");
		tap(app, "it3");
		waitScreen(app, "qpif");
		String box = text(app, "box");
		assertTrue(box, box.contains("Tên :Hoa") && box.contains("Chức nghiệp:Bang chúng"));
		tap(app, "back");
		tapRow("gang", "cylt", "Hoa", "cymu");
		tap(app, "it5");
		waitScreen(app, "rmmu");
		tap(app, "rmzqt");
		app.waitUntil("appointed", () -> "Chu Tước đườngĐường chủ".equals(right("gang", "cylt", "Hoa")));
		// an appointment answered after the selection was cleared changes no row
		app.onGameThread(() -> { ClientCommandHandler.instance.selectedEntry = null; });
		app.receive(12, 8, new RecordDataTest.Bytes());
		tapRow("gang", "cylt", "Hoa", "cymu");
		tap(app, "it6");
		waitRows("gang", "cylt", "Bảo");
		backTo("gang");
		tap(app, "exitgang");
		confirm(app, "Bang chủ không thể rời bang, hãy giải tán bang.");
		tap(app, "disgang");
		confirm(app, "Bang Thiên Hạ đã giải tán.");
		app.waitUntil("no action power", () -> "".equals(onMap("bzxd")));
	}

	/**
	 * Without a guild the guild list (12,13 → 3083) opens; a search by number (12,17 → 3089), the
	 * guild's intro, applying (12,12); a member leaves (12,7 with the own id).
	 */
	@Test
	public void guildListSearchApplyLeave() throws Exception {
		World w = app.server.world;
		World.Guild g = app.server.socialPart.found(w.addPlayer("Hoa", 1, 2, 12), "Thiên Hạ");
		app.server.socialPart.found(w.addPlayer("Lan", 1, 3, 12), "Lạc Dương");
		enterMap(app, "cuong", "Cường");
		fromMenu(app, "gang");
		waitScreen(app, "sqga");
		waitRows("sqga", "bplt", "Thiên Hạ|Lạc Dương");
		tap(app, "findbp");
		waitScreen(app, "srbp");
		type(app, "txt", "2");
		tap(app, "srchok");
		waitRows("sqga", "bplt", "Lạc Dương");
		backTo("sqga");
		tapRow("sqga", "bplt", "Lạc Dương", "sqjb");
		tap(app, "sqjoy");
		waitScreen(app, "jyif");
		assertEquals("Lan", text(app, "boss"));
		tap(app, "sqjybp");
		confirm(app, "Đã gửi đơn xin vào bang Lạc Dương.");
		// Hoa's guild takes Cường in
		app.server.socialPart.enter(w.role("Cường"), g, "bz");
		backTo("risk");
		fromMenu(app, "gang");
		waitScreen(app, "gang");
		app.waitUntil("the guild", () -> "Thiên Hạ".equals(text(app, "name")));
		tapTab(app, "cy");
		waitRows("gang", "cylt", "Hoa|Cường");
		tapRow("gang", "cylt", "Hoa", "cymu");
		tap(app, "back");
		tap(app, "exitgang");
		confirm(app, "Bạn đã rời bang Thiên Hạ.");
		// leaving is no expel (3079): the member chosen before stays on the list
		assertEquals("Hoa|Cường", rows("gang", "cylt"));
	}

	/** Taps the NPC (id) on the map: the player walks to it and its menu opens; then its entry. */
	private void npcEntry(int id, String entry, String screen) {
		app.waitUntil("NPC " + id + " on the map", () -> app.onGameThread(() -> RiskScene.instance.getEntity(id) != null
				&& RiskScene.instance.getBoard().getUnits().contains(RiskScene.instance.getEntity(id).getCharacter())));
		int[] at = app.onGameThread(() -> {
			ActorState npc = RiskScene.instance.getEntity(id).getCharacter();
			return RiskScene.instance.getBoard().tileToScreen(npc.getTileX(), npc.getTileY());
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "pplt");
		tapRow("pplt", "nmenu", entry, screen);
	}

	/**
	 * The guild steward: a trade run delegated to a member (12,19 → 3091) from the members it lists
	 * (12,3 → wptk), the delegated ones (12,18 → 3090) and one taken back (12,20 → 3092).
	 */
	@Test
	public void guildDelegatedTasks() throws Exception {
		World w = app.server.world;
		enterMap(app, "duc", "Đức");
		World.Guild g = app.server.socialPart.found(w.role("Đức"), "Thiên Hạ");
		app.server.socialPart.enter(w.addPlayer("Hoa", 1, 2, 12), g, "bz");
		npcEntry(105, "Uỷ thác nhiệm vụ", "wptk");
		waitRows("wptk", "cylt", "Đức|Hoa");
		tapRow("wptk", "cylt", "Hoa", "wpmn");
		assertEquals("Nhiệm vụ uỷ thác chạy thương 0/6 ", text(app, "paos"));
		tap(app, "paos");
		// the reply (3091) counts it and closes the menu
		waitScreen(app, "wptk");
		tapRow("wptk", "cylt", "Hoa", "wpmn");
		assertEquals("Nhiệm vụ uỷ thác chạy thương 1/6 ", text(app, "paos"));
		backTo("risk");
		npcEntry(105, "Nhiệm vụ đã uỷ thác", "wpfn");
		waitRows("wpfn", "pslt", "Hoa");
		tapRow("wpfn", "pslt", "Hoa", "wpmu");
		tap(app, "cxwptk");
		waitRows("wpfn", "pslt", "");
	}

	/**
	 * Construction (12,30 → 3102): a building chosen and built (12,29 → 3101), then no other while it
	 * is under way; a bid from the guild's silver (12,33 → 3105, 12,34 → 3106).
	 */
	@Test
	public void guildConstructionAndBid() throws Exception {
		enterMap(app, "quan", "Quân");
		app.server.socialPart.found(app.server.world.role("Quân"), "Thiên Hạ");
		npcEntry(105, "Xây dựng bang", "bpjs");
		tap(app, "chagbuild");
		waitScreen(app, "ptst");
		assertEquals("Tụ Nghĩa sảnh|Luyện Công phòng", rows("ptst", "ptlt"));
		tapRow("ptst", "ptlt", "Luyện Công phòng", "bpjs");
		assertEquals("Luyện Công phòng 80000", text(app, "name") + " " + text(app, "xhzj"));
		tap(app, "upgrade");
		waitScreen(app, "risk");
		npcEntry(105, "Xây dựng bang", "bpjs");
		app.waitUntil("under way", () -> "Đang xây dựng".equals(text(app, "proc")));
		tap(app, "chagbuild");
		confirm(app, "Công trình đang xây dựng, không thể đổi");
		tap(app, "back");
		npcEntry(105, "Đấu thầu", "bjbm");
		app.waitUntil("the silver", () -> "420000".equals(text(app, "bpzj")));
		tap(app, "inpp");
		waitScreen(app, "input");
		type(app, "num", "150000");
		tap(app, "inok");
		app.waitUntil("the bid", () -> "150000".equals(text(app, "bmfi")));
		tap(app, "bzbm");
		confirm(app, "Bang Thiên Hạ đã báo danh đấu thầu với 150000 bạc.");
		waitScreen(app, "risk");
	}
}
