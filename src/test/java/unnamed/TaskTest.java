package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

/**
 * Tasks from the map: the village head's task (take it, its script for each state, hand it in),
 * the task list tklt and the task info tkif, progress and finishing, walking there, sharing and
 * abandoning, notices; the guide's chapters from the map's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** A touch (press, release) on the NPC once it stands on the map: the player walks to it, its menu opens. */
	private void touchNpc(int id) {
		app.waitUntil("NPC " + id + " on the map", () -> app.onGameThread(() -> RiskScene.instance.getEntity(id) != null
				&& RiskScene.instance.getBoard() != null
				&& RiskScene.instance.getBoard().getUnits().contains(RiskScene.instance.getEntity(id).getCharacter())));
		int[] at = app.onGameThread(() -> {
			ActorState npc = RiskScene.instance.getEntity(id).getCharacter();
			return RiskScene.instance.getBoard().tileToScreen(npc.getTileX(), npc.getTileY());
		});
		GameCanvas.instance.pointerEvent((byte) 20, at[0], at[1]);
		GameCanvas.instance.pointerEvent((byte) 21, at[0], at[1]);
		waitScreen(app, "pplt");
	}

	/** Taps the row of the list key (top window) that shows text. */
	private void tapRowOf(String key, String text) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			while (row != null && !text.equals(row.getText()))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
	}

	/** The rows of the list key (top window): "left right" each, joined by "|". */
	private String rows(String key) {
		return app.onGameThread(() -> {
			StringBuffer b = new StringBuffer();
			for (Widget w = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst(); w != null; w = w.nextSibling)
				b.append(b.length() > 0 ? "|" : "").append(w.getText()).append(' ').append(w.lookup("right"));
			return b.toString();
		});
	}

	private void waitMapAndTile(String map, String tile) {
		app.waitUntil(map + " " + tile, 15000, () -> app.onGameThread(() -> map.equals(RiskScene.instance.getMapName())
				&& tile.equals(Player.instance.getCharacter().getTileX() + "," + Player.instance.getCharacter().getTileY())));
	}

	private void openTasks() {
		fromMenu(app, "tklt");
		waitScreen(app, "tklt");
	}

	/** The village head's task entry, "Nhận việc": the task is taken, its notice shows. */
	private void take() {
		touchNpc(101);
		tapRowOf("nmenu", "Tre cho làng");
		waitScreen(app, "nsay2");
		tapRowOf("meli", "Nhận việc");
		waitScreen(app, "ntif");
	}

	/** The NPC menu's task entry runs the task's script (8,8): "Nhận việc" takes it (8,1); pushed (2045), it is in the task list. */
	@Test
	public void npcHandsOutTaskIntoTheList() {
		enterMap(app, "tam", "Tâm");
		touchNpc(101);
		tapRowOf("nmenu", "Tre cho làng");
		waitScreen(app, "nsay2");
		assertTrue(text(app, "mess").endsWith("Ngươi giúp chứ?"));
		tapRowOf("meli", "Nhận việc");
		waitScreen(app, "ntif");
		tap(app, "back");
		openTasks();
		assertEquals("Tre cho làng Đang làm", rows("yjlt"));
		assertEquals("doing", ((Object[]) app.server.world.role("Tâm").tasks.get(1))[0]);
	}

	/**
	 * The tab of tasks to take asks for them once an opening (8,5); the info of one shows the
	 * objective, where it is handed in and the rewards; its link walks to the giver (findw: 3,4).
	 */
	@Test
	public void availableTaskInfoAndLinkWalk() {
		enterMap(app, "uyen", "Uyên");
		openTasks();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		PacketBuilder.trace = new PrintStream(sent, true);
		try {
			tapTab(app, "kjbu");
			app.waitUntil("the tasks to take", () -> "Tre cho làng 1".equals(rows("kjlt")));
			tapTab(app, "yj");
			tapTab(app, "kjbu");
		} finally {
			PacketBuilder.trace = null;
		}
		assertEquals(sent.toString(), 1, sent.toString().split("send 2053", -1).length - 1);
		tapRowOf("kjlt", "Tre cho làng");
		waitScreen(app, "ppkj");
		tap(app, "look");
		waitScreen(app, "tkif");
		String desc = text(app, "desc");
		assertTrue(desc, desc.contains(">Cây tre0/3</a>") && desc.contains(">Phổ thiên thôn</a> của <a")
				&& desc.contains("Bạcx100、 Kinh nghiệmx50"));
		// a tap on the link "Trưởng thôn" runs its href
		String link = desc.substring(0, desc.indexOf(">Trưởng thôn</a>"));
		link = link.substring(link.lastIndexOf("href=\"") + 6);
		String href = link.substring(0, link.indexOf('"'));
		assertEquals("findw(1,7,6)", href);
		app.onGameThread(() -> Game.dispatch(Game.parseCommand(href, Game.getCurrentScreen().getChild("desc"))));
		waitScreen(app, "fnwy1");
		waitMapAndTile("Phổ thiên thôn", "7,6");
		tap(app, "efind");
		waitScreen(app, "risk");
	}

	/**
	 * "Tìm đường" (findpth) travels to the work; the woodcutter's talk brings the count (2046) and
	 * the finish (2047 "fin"), whose prompt walks back (findn); finished, the task is not abandoned
	 * ("retk" sends nothing) and the head's script hands it in (8,6): 2047 "over" takes it off, the
	 * rewards come (503, 505).
	 */
	@Test
	public void progressFinishWalkBackAndHandIn() {
		enterMap(app, "vinh", "Vinh");
		take();
		tap(app, "back");
		openTasks();
		tapRowOf("yjlt", "Tre cho làng");
		waitScreen(app, "ppyj");
		tap(app, "findpth");
		waitMapAndTile("Rừng trúc", "9,7");
		touchNpc(201);
		tapRowOf("nmenu", "Trò chuyện");
		waitScreen(app, "nsay2");
		tapRowOf("meli", "Xin tre cho làng");
		assertEquals("Tre cho làng: Nhiệm vụ đã hoàn thành, có tìm đường về trả nhiệm vụ không?", message(app));
		tap(app, "b0");
		waitMapAndTile("Phổ thiên thôn", "7,6");
		openTasks();
		assertEquals("Tre cho làng Hoàn thành", rows("yjlt"));
		tapRowOf("yjlt", "Tre cho làng");
		tap(app, "look");
		waitScreen(app, "tkif");
		assertTrue(text(app, "desc").contains(">Cây tre3/3</a>"));
		tap(app, "back");
		tapRowOf("yjlt", "Tre cho làng");
		tap(app, "retk");
		tap(app, "back");
		touchNpc(101);
		tapRowOf("nmenu", "Tre cho làng");
		waitScreen(app, "nsay1");
		tapRowOf("meli", "Trả nhiệm vụ");
		assertEquals("Nhận được: Bạc x100, Kinh nghiệm x50", message(app));
		assertEquals(0, (int) app.onGameThread(() -> Player.instance.activeQuests.size()));
		// the rewards come: the role's silver (503) and exp (505)
		app.waitUntil("the rewards", () -> app.onGameThread(() -> Player.instance.getInt("money") == 1100 && Player.instance.getInt("exp") == 150));
	}

	/** "Chia sẻ" (8,2) gives the task to the player nearby (a notice); "Bỏ nhiệm vụ" (8,3) drops it: 2047 "none" takes it off the list. */
	@Test
	public void shareThenAbandon() {
		app.server.world.addPlayer("Cúc", 1, 11, 9);
		enterMap(app, "xuan", "Xuân");
		take();
		tap(app, "back");
		openTasks();
		tapRowOf("yjlt", "Tre cho làng");
		waitScreen(app, "ppyj");
		tap(app, "sharetk");
		assertEquals("Đã chia sẻ nhiệm vụ Tre cho làng với Cúc.", message(app));
		assertTrue(app.server.world.role("Cúc").tasks.containsKey(1));
		tap(app, "b0");
		tapRowOf("yjlt", "Tre cho làng");
		waitScreen(app, "ppyj");
		tap(app, "retk");
		app.waitUntil("the list empty", () -> "".equals(rows("yjlt")));
		assertFalse(app.server.world.role("Xuân").tasks.containsKey(1));
	}

	/** The server keeps the role's tasks: entering again, they come in the character load (508). */
	@Test
	public void tasksComeBackWithTheRole() {
		enterMap(app, "dao", "Đào");
		take();
		tap(app, "back");
		fromMenu(app, "exrl");
		waitScreen(app, "rllt");
		tapRow(app, "Đào");
		tap(app, "rme");
		waitScreen(app, "risk");
		openTasks();
		assertEquals("Tre cho làng Đang làm", rows("yjlt"));
	}

	/** Sharing with nobody around is refused, and the task stays. */
	@Test
	public void shareWithNobodyAroundIsRefused() {
		enterMap(app, "yen", "Yến");
		take();
		tap(app, "back");
		openTasks();
		tapRowOf("yjlt", "Tre cho làng");
		waitScreen(app, "ppyj");
		tap(app, "sharetk");
		assertEquals("Không có ai ở gần để chia sẻ nhiệm vụ.", message(app));
		assertTrue(app.server.world.role("Yến").tasks.containsKey(1));
	}

	/** The task's script view follows the role's state: taken, the head shows the way; "Chỉ đường" replies (8,9), the notice comes again. */
	@Test
	public void taskViewRunsTheScriptOfItsState() {
		enterMap(app, "anh", "Ánh");
		take();
		tap(app, "back");
		touchNpc(101);
		tapRowOf("nmenu", "Tre cho làng");
		waitScreen(app, "nsay2");
		assertEquals("Cây tre đâu rồi? Tiều phu ở Rừng trúc.", text(app, "mess"));
		tapRowOf("meli", "Chỉ đường");
		waitScreen(app, "ntif");
	}

	/** The notice (2043) of a task taken: its button, named after the NPC, walks to it (findn: 3,4 to the forest). */
	@Test
	public void noticeButtonWalksToTheNpc() {
		enterMap(app, "bao", "Bảo");
		take();
		assertEquals("Hãy đến Rừng trúc gặp Tiều phu để xin Cây tre.", text(app, "mess"));
		assertEquals("Tiều phu", text(app, "bunam"));
		tap(app, "bunam");
		waitMapAndTile("Rừng trúc", "9,7");
	}

	/** From the map's menu "Hướng dẫn": the chapter go(guidN), then each page's button to the next page. */
	private void chapter(String go, String... pages) {
		fromMenu(app, "guid");
		waitScreen(app, "guid");
		tap(app, go);
		waitScreen(app, pages[0]);
		for (int i = 1; i < pages.length; i++) {
			tap(app, "next");
			waitScreen(app, pages[i]);
		}
	}

	/**
	 * The guide's chapters: level up (2,5) from the role window; the cultivation stages (6,10)
	 * open "xfxx", the first one chosen and learned (6,11: refused, the level-up took the exp); the
	 * skill screen; the bag's pages; the auto-battle defaults (2,23), which the
	 * server keeps.
	 */
	@Test
	public void guideChapters() {
		enterMap(app, "cuong", "Cường");
		chapter("guid2", "guid21", "guid22", "guid23", "guid24", "guid25");
		assertNotNull(app.onGameThread(() -> MainMIDlet.findScreen("rlif")));
		tap(app, "next");
		assertEquals("Chúc mừng! Bạn đã lên cấp 2.", message(app));
		tap(app, "b0");
		tap(app, "back");
		chapter("guid3", "guid31");
		tap(app, "next");
		waitScreen(app, "guid32");
		assertNotNull(app.onGameThread(() -> MainMIDlet.findScreen("xfxx")));
		tap(app, "next");
		waitScreen(app, "guid33");
		// "Học" (6,11): the level-up took the exp the first stage's next level takes; under the
		// page, the stage's own dialog (gdmm1) asks the same
		tap(app, "next");
		assertEquals("Không đủ kinh nghiệm.", message(app));
		tap(app, "b0");
		assertTrue(message(app).startsWith("Tâm pháp chính:Nhập môn tâm pháp<br/>"));
		tap(app, "b0");
		assertEquals("Không đủ kinh nghiệm.", message(app));
		tap(app, "b0");
		tap(app, "back");
		chapter("guid5", "guid51", "guid52", "guid53", "guid54");
		assertNotNull(app.onGameThread(() -> MainMIDlet.findScreen("skll")));
		tap(app, "next");
		waitScreen(app, "guid55");
		tap(app, "back");
		tap(app, "back");
		chapter("guid6", "guid61", "guid62", "guid63", "guid64");
		tap(app, "back");
		chapter("guid7", "guid71", "guid72", "guid73", "guid74");
		tap(app, "next");
		byte[] defaults = { 80, 80, 80, 80, 60, 1, 1 };
		app.waitUntil("the defaults on the server", () -> Arrays.equals(defaults, app.server.world.role("Cường").autoBattle));
	}
}
