package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/** The character windows of travel (flyg), titles (usch) and effects (ckxg), from the map's menu. */
@RunWith(RobolectricTestRunner.class)
public class TravelTitleTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** From the map: the role window (rlif), then its button key → the window screen. */
	private void fromRoleWindow(String key, String screen) {
		fromMenu(app, "rlif");
		waitScreen(app, "rlif");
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

	/** Taps the row of list key (top window) whose text starts so. */
	private void tapRowOf(String key, String text) {
		app.onGameThread(() -> {
			Widget row = ((ItemList) Game.getCurrentScreen().getChild(key)).getFirst();
			while (row != null && !row.getText().startsWith(text))
				row = row.nextSibling;
			assertNotNull("no row " + text + " in " + key, row);
			Game.tap(row);
		});
	}

	/** The saved spot's name shown at the right of row i of the slots list. */
	private String slot(int i) {
		return app.onGameThread(() -> {
			Widget w = ((ItemList) Game.getCurrentScreen().getChild("flro")).getFirst();
			for (int n = 0; n < i; n++)
				w = w.nextSibling;
			return (String) w.getData().get("right");
		});
	}

	/** (2,8) places and slots; a slot saved (2,9) and deleted (2,10); a place flown to (3,5 → 767); no saving where flying is forbidden. */
	@Test
	public void flySaveDeleteAndForbiddenMap() {
		enterMap(app, "lan", "Lan");
		fromMenu(app, "flyg");
		waitScreen(app, "flyg");
		assertEquals("Phổ thiên thôn|Rừng trúc", rows("flct"));
		tap(app, "cgif");
		assertEquals("Vị trí1|Vị trí2|Vị trí3", rows("flro"));
		tapRowOf("flro", "Vị trí1");
		waitScreen(app, "menu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("ftxt").isEnabled()));
		tap(app, "fset");
		app.waitUntil("spot saved", () -> "Phổ thiên thôn".equals(slot(0)));
		tapRowOf("flro", "Vị trí1");
		waitScreen(app, "menu");
		tap(app, "fdel");
		app.waitUntil("spot deleted", () -> "".equals(slot(0)));
		tap(app, "cgif");
		tapRowOf("flct", "Rừng trúc");
		waitScreen(app, "menu");
		assertEquals("Bay đến Rừng trúc", text(app, "ftxt"));
		tap(app, "ftxt");
		app.waitUntil("Rừng trúc", () -> "Rừng trúc".equals(app.onGameThread(() -> RiskScene.instance.getMapName())));
		waitScreen(app, "risk");
		app.waitUntil("fly state", () -> app.onGameThread(() -> Player.instance.isFlyRestricted()));
		fromMenu(app, "flyg");
		waitScreen(app, "flyg");
		tap(app, "cgif");
		tapRowOf("flro", "Vị trí2");
		tap(app, "fset");
		assertEquals("Đang bị cấm bay, không thể lưu vị trí.", message(app));
	}

	/** (2,16) the first page; a row's description; use (2,17,1) and cancel (2,17,0) of the chosen title. */
	@Test
	public void titleDescriptionUseAndCancel() {
		enterMap(app, "minh", "Minh");
		fromRoleWindow("chagch", "usch");
		assertEquals("Tân thủ|Hiệp khách", rows("list"));
		tapRowOf("list", "Hiệp khách");
		assertEquals("Đã giúp trưởng thôn việc làng.", text(app, "desc"));
		tap(app, "opts");
		waitScreen(app, "chmu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("item5").isVisible()));
		tap(app, "item4");
		app.waitUntil("in use", () -> "Tân thủ|Hiệp khách(Đang sử dụng)".equals(rows("list")));
		World.Role me = app.server.world.role("Minh");
		assertEquals(2, me.title);
		tap(app, "opts");
		waitScreen(app, "chmu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("item4").isVisible()));
		tap(app, "item5");
		app.waitUntil("cancelled", () -> "Tân thủ|Hiệp khách".equals(rows("list")));
		assertEquals(0, me.title);
	}

	/** Next page, a page typed in the number box, previous page: each page replaces the rows; the menu offers what the page allows. */
	@Test
	public void titlePages() {
		enterMap(app, "nam", "Nam");
		fromRoleWindow("chagch", "usch");
		assertEquals("1／ 4", text(app, "page"));
		tap(app, "opts");
		waitScreen(app, "chmu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("item1").isVisible()));
		tap(app, "item2");
		app.waitUntil("page 2", () -> "Tiều phu|Thợ săn".equals(rows("list")));
		assertEquals("2／ 4", text(app, "page"));
		tap(app, "opts");
		tap(app, "item3");
		waitScreen(app, "input");
		type(app, "num", "4");
		tap(app, "inok");
		app.waitUntil("page 4", () -> "Anh hùng".equals(rows("list")));
		tap(app, "opts");
		waitScreen(app, "chmu");
		assertFalse(app.onGameThread(() -> Game.getCurrentScreen().getChild("item2").isVisible()));
		tap(app, "item1");
		app.waitUntil("page 3", () -> "Du hiệp|Kiếm khách".equals(rows("list")));
	}

	/** A role without titles: the options show the no-title message. */
	@Test
	public void noTitleMessage() {
		enterMap(app, "oanh", "Oanh");
		app.server.world.role("Oanh").titles.clear();
		fromRoleWindow("chagch", "usch");
		assertEquals("", rows("list"));
		tap(app, "opts");
		assertEquals("Bạn hiện không có danh hiệu có thể dùng ", message(app));
	}

	/** (2,18) the effects with their state; a row's menu: the description dialog, removal (2,19 → 531). */
	@Test
	public void effectDescriptionAndRemoval() {
		enterMap(app, "phuc", "Phúc");
		fromRoleWindow("lookxg", "ckxg");
		assertEquals("Tân thủ hộ thể|Nhân đôi kinh nghiệm", rows("list"));
		assertEquals("Còn 30 phút", app.onGameThread(() -> ((ItemList) Game.getCurrentScreen().getChild("list")).getFirst().nextSibling.getData().get("right")));
		tapRowOf("list", "Nhân đôi");
		waitScreen(app, "xgmu");
		tap(app, "desc");
		assertEquals("Kinh nghiệm nhận được tăng gấp đôi.", message(app));
		tap(app, "b0");
		waitScreen(app, "ckxg");
		tapRowOf("list", "Nhân đôi");
		waitScreen(app, "xgmu");
		tap(app, "loseeff");
		app.waitUntil("removed", () -> "Tân thủ hộ thể".equals(rows("list")));
		assertEquals(1, app.server.world.role("Phúc").effects.size());
	}
}
