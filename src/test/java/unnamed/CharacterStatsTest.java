package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

import server.World;

/** The character windows of the map's menu: stats and points (rlif), system settings (syse), online time (oltm). */
@RunWith(RobolectricTestRunner.class)
public class CharacterStatsTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** The options are statics a new process starts with at their first values. */
	@After
	public void firstValues() {
		RiskScene.sceneState = RiskScene.hudMode = RiskScene.panX = RiskScene.panY = 0;
		RiskScene.turnTimer = RiskScene.roundCounter = RiskScene.animFrame = 0;
		RiskScene.defaultSpeed = 10;
		ChatSettings.worldOff = ChatSettings.mapOff = ChatSettings.factionOff = 0;
		ChatSettings.groupOff = ChatSettings.privateOff = ChatSettings.systemOff = 0;
	}

	/** Taps the row of the list key whose "left" is text; the row's "right" afterwards. */
	private String tapRowOf(String key, String text) {
		return app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			while (row != null && !text.equals(row.getData().getProperty("left")))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
			return (String) row.getData().getProperty("right");
		});
	}

	/** Whether Player.paint hides the figure of the player of that name on the map; null while it is not there. */
	private Boolean hidden(String name) {
		return app.onGameThread(() -> {
			for (Object u : RiskScene.instance.getBoard().getUnits().toArray()) {
				Entity o = ((ActorState) u).getOwner();
				if (o instanceof Player && name.equals(((Player) o).getName()))
					return ((Player) o).paint(new Painter(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))));
			}
			return null;
		});
	}

	private boolean enabled(String key) {
		return app.onGameThread(() -> Game.getCurrentScreen().getChild(key).isEnabled());
	}

	/** rlif → "Thăng cấp" (2,5): the news (517), the next level and its points (505). */
	private void levelUp() {
		tap(app, "rupd");
		assertEquals("Chúc mừng! Bạn đã lên cấp 2.", message(app));
		tap(app, "b0");
		waitScreen(app, "rlif");
	}

	/** The HUD head opens the stats; with the level's exp "Thăng cấp" is on, and off again at the next level. */
	@Test
	public void levelUpFromTheHead() {
		enterMap(app, "an", "An");
		GameCanvas.instance.pointerEvent((byte) 20, 40, 20);
		GameCanvas.instance.pointerEvent((byte) 21, 40, 20);
		waitScreen(app, "rlif");
		assertEquals("1", text(app, "grade"));
		levelUp();
		assertEquals("2", text(app, "grade"));
		assertEquals("5", text(app, "qiane"));
		assertEquals("200", text(app, "mxexp"));
		assertFalse(enabled("rupd"));
	}

	/** +/− move points between the free ones and a stat (never under 0 free or the stored value); confirm (2,6) sends the raises. */
	@Test
	public void pointsWithinTheRulesThenConfirm() {
		enterMap(app, "binh", "Bình");
		fromMenu(app, "rlif");
		waitScreen(app, "rlif");
		levelUp();
		tap(app, "point");
		for (int i = 0; i < 3; i++)
			tap(app, "rladpw");
		assertEquals("13 2", text(app, "strth") + " " + text(app, "qiane"));
		for (int i = 0; i < 4; i++)
			tap(app, "rlrdpw");
		assertEquals("10 5", text(app, "strth") + " " + text(app, "qiane"));
		for (int i = 0; i < 6; i++)
			tap(app, "rladag");
		assertEquals("15 0", text(app, "agil") + " " + text(app, "qiane"));
		tap(app, "radd");
		app.waitUntil("the points confirmed (518)", () -> !enabled("radd"));
		World.Role me = app.server.world.role("Bình");
		assertArrayEquals(new int[] { 10, 10, 10, 10, 15 }, me.stats);
		assertEquals(15, (int) app.onGameThread(() -> Player.instance.getInt("agil")));
		assertEquals("15 0", text(app, "agil") + " " + text(app, "qiane"));
	}

	/** "Tự động" spreads the free points by the job's rotation (wj: spirit 2, habit, endurance, agility); "Trang sau" turns the tabs. */
	@Test
	public void autoDistributeByJobAndTabs() {
		enterMap(app, "chau", "Châu");
		fromMenu(app, "rlif");
		waitScreen(app, "rlif");
		levelUp();
		tap(app, "cgif");
		assertEquals("fight", app.onGameThread(() -> ((Container) Game.getCurrentScreen().getChild("tabs")).getCurrent().name));
		tap(app, "cgif");
		tap(app, "rlautopt");
		assertEquals("10 12 11 11 11 0", text(app, "strth") + " " + text(app, "sprit") + " " + text(app, "habit") + " "
				+ text(app, "endur") + " " + text(app, "agil") + " " + text(app, "qiane"));
		tap(app, "radd");
		World.Role me = app.server.world.role("Châu");
		app.waitUntil("the points on the server", () -> me.qiane == 0);
		assertArrayEquals(new int[] { 10, 12, 11, 11, 11 }, me.stats);
	}

	/**
	 * syse: display rows and chat channels toggled, "Lưu" sends them (2,21), (2,25); the display ones are also kept on the device.
	 * Figures "around": a player within 3 tiles is drawn, one farther away is not.
	 */
	@Test
	public void settingsSavedToServerAndDevice() {
		app.server.world.addPlayer("Cúc", 1, 11, 9);
		app.server.world.addPlayer("Lan", 1, 13, 9);
		enterMap(app, "dung", "Dũng");
		fromMenu(app, "syse");
		waitScreen(app, "syse");
		assertEquals("Hiển thị xung quanh ", tapRowOf("libase", "Hiển thị tên "));
		assertEquals("Đoán toàn bộ ", tapRowOf("libase", "Hiển thị tên "));
		assertEquals("Hiển thị xung quanh ", tapRowOf("libase", "Hiển thị hình tượng "));
		assertEquals("20", tapRowOf("libase", "Số người cùng hiển thị "));
		assertEquals("Đóng ", tapRowOf("libase", "Mời đội"));
		assertEquals("Mở ", tapRowOf("libase", "Trang bị bị kiểm tra "));
		tap(app, "cgif");
		assertEquals("Đóng ", tapRowOf("lichat", "Kênh bản đồ "));
		tap(app, "syseb");
		waitScreen(app, "risk");
		World.Role me = app.server.world.role("Dũng");
		app.waitUntil("the channels on the server", () -> me.settings.get("chat") != null);
		assertArrayEquals(new int[] { 1, 0, 1 }, me.flags);
		assertEquals("world||factn|group|prvte|systm", me.settings.get("chat"));
		assertEquals("2 1 20", MainMIDlet.settings.get("oname") + " " + MainMIDlet.settings.get("uanmt") + " "
				+ MainMIDlet.settings.get("mapsee"));
		app.waitUntil("Lan on the map", 15000, () -> hidden("Lan") != null);
		assertEquals("false true", hidden("Cúc") + " " + hidden("Lan"));
	}

	/** The display options kept on the device (syse; the menu's "Hiện tên") are in force again after a restart (the settings load). */
	@Test
	public void displayOptionsAfterRestart() throws Exception {
		enterMap(app, "em", "Em");
		fromMenu(app, "syse");
		waitScreen(app, "syse");
		tapRowOf("libase", "Hiển thị lược đồ ");
		tapRowOf("libase", "Số người cùng hiển thị ");
		tap(app, "back");
		fromMenu(app, "snrn");
		app.stop();
		firstValues();
		app.start();
		toMain(app);
		assertEquals("1 1 1 20", RiskScene.hudMode + " " + RiskScene.panX + " " + RiskScene.panY + " " + RiskScene.defaultSpeed);
	}

	/** The flags and channels the role saved on the server come back when it enters the game (501, 497). */
	@Test
	public void savedSettingsComeBackAtEntering() {
		enterMap(app, "giang", "Giang");
		World.Role me = app.server.world.role("Giang");
		me.flags[1] = 1;
		me.settings.put("chat", "world|map|factn|group|prvte|");
		fromMenu(app, "exrl");
		waitScreen(app, "rllt");
		tap(app, "rme");
		waitScreen(app, "risk");
		assertEquals("1 1", RiskScene.roundCounter + " " + ChatSettings.systemOff);
	}

	/** oltm: the server, the login time and the minutes online (at least 1; hours when there are any). */
	@Test
	public void onlineTime() {
		enterMap(app, "hai", "Hải");
		long login = app.onGameThread(() -> GameController.instance.loginTime);
		fromMenu(app, "oltm");
		assertEquals("Máy chủ thử<br/>Thời gian đăng nhập:" + DateFormatter.format("yyyy-MM-dd HH:mm", login)
				+ "<br/>Thời gian online:1phút", message(app));
		tap(app, "b0");
		app.onGameThread(() -> GameController.instance.loginTime -= (2 * 3600 + 5 * 60) * 1000L);
		fromMenu(app, "oltm");
		assertTrue(message(app).endsWith("Thời gian online:2giờ 5phút"));
	}
}
