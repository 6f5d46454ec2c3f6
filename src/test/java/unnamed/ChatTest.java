package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/** Chat from the map: on a channel (talk), private (rpri), the log (clog) and the loudspeaker (rata). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** The channel flags and the time of the last line are statics a new process starts with all on and none sent. */
	@After
	public void firstValues() {
		ChatSettings.worldOff = ChatSettings.mapOff = ChatSettings.factionOff = 0;
		ChatSettings.groupOff = ChatSettings.privateOff = ChatSettings.systemOff = 0;
		ChatController.instance.lastSendTime = 0L;
	}

	/** The channel button of the chat screen on top → its channel menu (menu) → the channel → the screen. */
	private void channel(String menu, String channel, String screen) {
		tap(app, screen.equals("clog") ? "cltag" : "chtag");
		waitScreen(app, menu);
		tap(app, channel);
		waitScreen(app, screen);
	}

	/** Taps row i of the list key on the top window. */
	private void tapRow(String key, int i) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			for (int n = 0; n < i && row != null; n++)
				row = row.nextSibling;
			assertNotNull("no row " + i + " in " + key, row);
			Game.tap(row);
		});
	}

	/** The rows of the list key on the top window as they read (rich-text marks left out), joined by "|". */
	private String rows(String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText().replaceAll("<[^>]*>", ""));
			return b.toString();
		});
	}

	/** Waits until the chat box over the map shows a line holding text. */
	private void overMap(String text) {
		app.waitUntil("over the map: " + text, () -> app.onGameThread(() -> ChatSettings.instance.lines.toString()).contains(text));
	}

	/** A line on the map channel: typed in the native form with a face, sent (15,1); it comes back (3839) over the map and in the log, and reaches the player on the map. */
	@Test
	public void talkOnChannel() {
		World.Role lan = app.server.world.addPlayer("Lan", 1, 11, 9);
		enterMap(app, "phuc", "Phúc");
		fromMenu(app, "talk");
		waitScreen(app, "talk");
		channel("annl", "map", "talk");
		assertEquals("Bản đồ", text(app, "chtag"));
		app.onGameThread(() -> Game.tap(Game.getCurrentScreen().getChild("mesc")));
		typeInForm(app, "Chào cả làng ");
		tapRow("cfac", 1);
		assertEquals("Chào cả làng #01", text(app, "mesc"));
		tap(app, "send");
		waitScreen(app, "risk");
		overMap("Phúc: Chào cả làng :D");
		assertTrue(lan.received.toString(), lan.received.contains("map Phúc: Chào cả làng :D"));
		fromMenu(app, "clog");
		waitScreen(app, "clog");
		assertEquals("[Bản đồ] Phúc: Chào cả làng :D", rows("chlog"));
	}

	/** Private: a name typed (sein), the line sent (15,1; the echo 3841); the player gets it, its reply (3839) shows; it is then the recent contact. */
	@Test
	public void privateChat() {
		World.Role lan = app.server.world.addPlayer("Lan", 1, 11, 9);
		enterMap(app, "minh", "Minh");
		fromMenu(app, "talk");
		waitScreen(app, "talk");
		channel("annl", "prvte", "rpri");
		tap(app, "sein");
		// a role's name (rllt2's field) fits in what the name form takes
		assertEquals(6, (int) app.onGameThread(() -> ((EditField) Game.loadWidget("rllt2").getChild("name")).getMaxLength()));
		typeInForm(app, "Lan");
		app.waitUntil("the recipient", () -> "Lan".equals(text(app, "cont")));
		type(app, "mesc", "Tối nay đi săn nhé?");
		tap(app, "send");
		waitScreen(app, "risk");
		app.waitUntil("Lan gets it", () -> lan.received.contains("prvte Minh: Tối nay đi săn nhé?"));
		app.server.chatPart.say(lan, "prvte", "Minh", "Được, gặp ở cổng làng.");
		overMap("Lan nói với bạn: Được, gặp ở cổng làng.");
		fromMenu(app, "clog");
		waitScreen(app, "clog");
		channel("canl", "prvte", "clog");
		assertEquals("[Mật] Bạn nói với Lan: Tối nay đi săn nhé?|[Mật] Lan nói với bạn: Được, gặp ở cổng làng.", rows("chlog"));
		tap(app, "talb");
		fromMenu(app, "talk");
		waitScreen(app, "rpri");
		tap(app, "sena");
		waitScreen(app, "prim");
		assertEquals("Lan|Người liên lạc gần đây", text(app, "na0") + "|" + text(app, "na1"));
		tap(app, "na0");
		assertEquals("Lan", text(app, "cont"));
	}

	/** The log by channel; a line's menu invites to the team (16,4), asks to join (16,3), adds a friend (16,12), opens a private chat. */
	@Test
	public void chatLogLineMenu() {
		World.Role hoa = app.server.world.addPlayer("Hoa", 1, 11, 9);
		enterMap(app, "tuan", "Tuấn");
		app.server.chatPart.say(hoa, "world", "", "Ai đi săn không?");
		overMap("Hoa: Ai đi săn không?");
		fromMenu(app, "clog");
		waitScreen(app, "clog");
		channel("canl", "map", "clog");
		assertEquals("", rows("chlog"));
		channel("canl", "world", "clog");
		assertEquals("Thế giới", text(app, "cltag"));
		assertEquals("[Thế giới] Hoa: Ai đi săn không?", rows("chlog"));
		String[][] menu = { { "titeam", "Đã mời Hoa vào đội." }, { "jiteam", "Đã xin vào đội của Hoa." }, { "tadd", "Đã kết bạn với Hoa." } };
		for (int i = 0; i < menu.length; i++) {
			tapRow("chlog", 0);
			waitScreen(app, "clme");
			tap(app, menu[i][0]);
			confirm(app, menu[i][1]);
			waitScreen(app, "clog");
		}
		assertEquals("[world Hoa: Ai đi săn không?, invite Tuấn, join Tuấn]", hoa.received.toString());
		tapRow("chlog", 0);
		waitScreen(app, "clme");
		tap(app, "tprv");
		waitScreen(app, "rpri");
		assertEquals("Hoa", text(app, "cont"));
	}

	/** An empty line sends nothing; a private line needs a recipient, one offline is refused; a second line within 5 s is refused. */
	@Test
	public void emptyNoRecipientOfflineTooSoon() {
		enterMap(app, "an", "An");
		fromMenu(app, "talk");
		waitScreen(app, "talk");
		type(app, "mesc", "   ");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		PacketBuilder.trace = new PrintStream(sent, true);
		try {
			tap(app, "send");
			confirm(app, "Nội dung trò chuyện không được để trống.");
		} finally {
			PacketBuilder.trace = null;
		}
		assertFalse(sent.toString(), sent.toString().contains("send 3841"));
		channel("annl", "prvte", "rpri");
		type(app, "mesc", "Alo");
		tap(app, "send");
		confirm(app, "Hãy chọn người nhận.");
		tap(app, "sein");
		typeInForm(app, "Ba");
		tap(app, "send");
		confirm(app, "Ba không trực tuyến.");
		waitScreen(app, "risk");
		fromMenu(app, "talk");
		waitScreen(app, "rpri");
		type(app, "mesc", "Alo lần nữa");
		tap(app, "send");
		confirm(app, "Bạn nói nhanh quá, nghỉ chút đi!");
		waitScreen(app, "risk");
	}

	/** A face's code and a pet's link (its row in ptst) expand in the line sent: "#06" to its text, "[name]" to the name in green. */
	@Test
	public void faceAndPetLinkExpand() {
		enterMap(app, "binh", "Bình");
		fromMenu(app, "talk");
		waitScreen(app, "talk");
		type(app, "mesc", "Xem ");
		tap(app, "putp");
		waitScreen(app, "ptst");
		tapRow("ptlt", 0);
		waitScreen(app, "talk");
		tapRow("cfac", 6);
		assertEquals("Xem [Thỏ trắng]#06", text(app, "mesc"));
		tap(app, "send");
		overMap("Bình: Xem <sp ct=\"green\">[Thỏ trắng]</sp>^_^");
	}

	/** A channel turned off in the settings (syse: 2,25 "chat") no longer shows; the loudspeaker (rata: "top") reaches every role, crosses the map and shows in the system tab. */
	@Test
	public void channelOffAndLoudspeaker() {
		World.Role lan = app.server.world.addPlayer("Lan", 1, 11, 9);
		enterMap(app, "dung", "Dũng");
		fromMenu(app, "syse");
		waitScreen(app, "syse");
		tap(app, "cgif");
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild("lichat")).getFirst();
			Game.tap(row);
		});
		tap(app, "syseb");
		waitScreen(app, "risk");
		app.waitUntil("the channels on the server", () -> app.server.world.role("Dũng").settings.get("chat") != null);
		app.server.chatPart.say(lan, "world", "", "Một");
		app.server.chatPart.say(lan, "map", "", "Hai");
		overMap("Lan: Hai");
		assertFalse(app.onGameThread(() -> ChatSettings.instance.lines.toString()).contains("Lan: Một"));
		fromMenu(app, "clog");
		waitScreen(app, "clog");
		tap(app, "rata");
		waitScreen(app, "rata");
		type(app, "mesc", "Bán kiếm tốt");
		tap(app, "send");
		waitScreen(app, "clog");
		app.waitUntil("Lan gets it", () -> lan.received.contains("top Dũng: Bán kiếm tốt"));
		channel("canl", "systm", "clog");
		assertEquals("[Loa] Dũng: Bán kiếm tốt", rows("chlog"));
		app.waitUntil("the band over the map", 15000,
				() -> String.valueOf(app.onGameThread(() -> ChatSettings.instance.broadcast)).contains("Dũng: Bán kiếm tốt"));
	}
}
