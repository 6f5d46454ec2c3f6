package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.World;

/** The character windows of profiles: the own profile, another player's profile and equipment. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** Map Menu → "Nhân vật" → "Hồ sơ": the own profile (540). */
	private void openOwnProfile() {
		tap(app, "oprt");
		waitScreen(app, "opmn");
		tap(app, "rlif");
		waitScreen(app, "rlif");
		tap(app, "zlca");
		waitScreen(app, "wdzp");
	}

	/** Name, city and description edited and saved (2,30, 542 closes the window); opened again it shows them. */
	@Test
	public void ownProfileEditAndSave() {
		enterMap(app, "phuc", "Phúc");
		openOwnProfile();
		app.waitUntil("the profile", () -> "Phúc".equals(text(app, "sname")));
		assertEquals("0", text(app, "sxhs"));
		type(app, "sname", "Phúc An");
		type(app, "scity", "Huế");
		tap(app, "write");
		typeInForm(app, "Thích câu cá.");
		app.waitUntil("the description", () -> "Thích câu cá.".equals(text(app, "sdes")));
		tap(app, "wdzpc");
		waitScreen(app, "rlif");
		tap(app, "zlca");
		waitScreen(app, "wdzp");
		app.waitUntil("the saved profile", () -> "Huế".equals(text(app, "scity")));
		assertEquals("Phúc An", text(app, "sname"));
		assertEquals("Thích câu cá.", text(app, "sdes"));
	}

	/**
	 * Another player's profile from its action menu (540, its picture 541): add as friend (16,1),
	 * flowers from the gift menu (16,50), the description dialog.
	 */
	@Test
	public void otherProfileFriendGiftDescription() throws Exception {
		World.Role cuc = app.server.world.addPlayer("Cúc", 1, 11, 9);
		cuc.picture = readResource("/rlt_f_01.cpng");
		cuc.desc = "Thích trồng hoa.";
		enterMap(app, "quang", "Quang");
		tapOtherPlayer(app, "Cúc");
		tap(app, "roleinfo");
		waitScreen(app, "ckzp");
		app.waitUntil("the profile", () -> "Cúc".equals(text(app, "cname")));
		app.waitUntil("the picture", () -> app.onGameThread(() -> ((ImageWidget) Game.getCurrentScreen().getChild("simage")).image != null));
		tap(app, "jfriend");
		assertEquals("Đã kết bạn với Cúc.", message(app));
		tap(app, "b0");
		waitScreen(app, "ckzp");
		tap(app, "zsxh");
		waitScreen(app, "xhmenu");
		tap(app, "xh9");
		assertEquals("Đã tặng Cúc 9 đóa hoa.", message(app));
		tap(app, "b0");
		waitScreen(app, "ckzp");
		tap(app, "ckmes");
		assertEquals("Thích trồng hoa.", message(app));
	}

	/** Another player's equipment from its action menu (2,11 → 523): a worn item's menu, its details (4,3 → 1027). */
	@Test
	public void otherEquipmentItemDetails() {
		World.Role lan = app.server.world.addPlayer("Lan", 1, 11, 9);
		app.server.world.wear(lan, "head", "Mũ tre", "green", 5);
		enterMap(app, "son", "Sơn");
		tapOtherPlayer(app, "Lan");
		tap(app, "gameinfo");
		waitScreen(app, "ckzb");
		assertEquals("Lan", text(app, "name"));
		app.onGameThread(() -> Game.tap(Game.getCurrentScreen().getChild("head")));
		waitScreen(app, "ckmu");
		tap(app, "lookequip");
		waitScreen(app, "qpif");
		String box = text(app, "box");
		assertTrue(box, box.contains("Mũ tre") && box.contains("[Loại]:Mũ"));
	}

	/** Saving an unchanged profile closes it without a request; the picture of a role that has none is refused. */
	@Test
	public void ownProfileUnchangedAndNoPicture() {
		enterMap(app, "tam", "Tâm");
		openOwnProfile();
		app.waitUntil("the profile", () -> "Tâm".equals(text(app, "sname")));
		tap(app, "check");
		assertEquals("Tâm chưa có ảnh.", message(app));
		tap(app, "b0");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		PacketBuilder.trace = new PrintStream(sent, true);
		try {
			tap(app, "wdzpc");
			waitScreen(app, "rlif");
		} finally {
			PacketBuilder.trace = null;
		}
		assertFalse(sent.toString(), sent.toString().contains("send 542"));
	}

	/** A friend added again is refused; back from the profile is the map (its action menu ended); an empty equipment slot opens no item menu. */
	@Test
	public void friendAgainAndEmptySlot() {
		app.server.world.addPlayer("Hoa", 1, 11, 9);
		enterMap(app, "uyen", "Uyên");
		tapOtherPlayer(app, "Hoa");
		tap(app, "roleinfo");
		waitScreen(app, "ckzp");
		tap(app, "jfriend");
		message(app);
		tap(app, "b0");
		tap(app, "jfriend");
		assertEquals("Hoa đã là bạn của bạn.", message(app));
		tap(app, "b0");
		tap(app, "back");
		waitScreen(app, "risk");
		tapOtherPlayer(app, "Hoa");
		tap(app, "gameinfo");
		waitScreen(app, "ckzb");
		app.onGameThread(() -> Game.tap(Game.getCurrentScreen().getChild("bosom")));
		app.onGameThread(() -> { });
		assertEquals("ckzb", app.topScreenKey());
	}

	private static byte[] readResource(String name) throws java.io.IOException {
		try (java.io.InputStream in = ProfileTest.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}
}
