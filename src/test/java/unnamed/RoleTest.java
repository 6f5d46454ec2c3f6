package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.AccountSteps.*;
import static unnamed.RoleSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Roles: choose the server, create a role, delete it. */
@RunWith(RobolectricTestRunner.class)
public class RoleTest {

	@Rule
	public AppFixture app = new AppFixture();

	private void toRoleList(String account) {
		app.server.loginPart.addAccount(account, "123456");
		logIn(app, account, "123456");
		chooseServer(app);
	}

	/** The role's animation (its body and the clothes sprite) as shown in its row. */
	private String look() {
		return app.onGameThread(() -> {
			Action a = Player.class.cast(((ItemList) Game.getCurrentScreen().getChild("lt")).getFirst().getData()).getAnimation();
			return a.path + " " + a.sprites[0].path;
		});
	}

	/** An account with no roles gets empty slots; the first is chosen and opens the creation page. */
	@Test
	public void serverListOpensRoleCreation() {
		toRoleList("hoa");
		ItemList list = (ItemList) app.find("lt");
		assertEquals(3, (int) app.onGameThread(() -> {
			int n = 0;
			for (Widget row = list.getFirst(); row != null; row = row.nextSibling)
				n += ((Record) row.getData()).isLoading() ? 1 : 0;
			return n;
		}));
		assertEquals("Tạo", text(app, "rme"));
	}

	/** A name is required; sex, job and clothes redraw the role; "Tạo" makes it and the list shows it. */
	@Test
	public void createRoleNeedsANameAndRedrawsIt() {
		toRoleList("lan");
		tap(app, "rme");
		assertEquals(Game.formatString("input_mes", new String[] { "Tên nhân vật" }), message(app));
		tap(app, "b0");
		waitScreen(app, "rllt");
		assertEquals("rl_wj_m.anmt rly_wj_m_01.cpng", look());
		tap(app, "f");
		tap(app, "ym");
		tap(app, "03");
		assertEquals("rl_ym_f.anmt rly_ym_f_03.cpng", look());
		createRole(app, "Lan Vy");
		assertEquals("Vào", text(app, "rme"));
		assertEquals("Lan Vy", text(app, "name"));
	}

	/** "Xoá" on a chosen role: the list comes again without it. */
	@Test
	public void deleteRole() {
		toRoleList("minh");
		createRole(app, "Minh");
		tapRow(app, "Minh");
		tap(app, "dlrl");
		app.waitUntil("the list without the role", () -> app.onGameThread(() -> ((Record) ((ItemList) Game.getCurrentScreen().getChild("lt"))
				.getFirst().getData()).isLoading()));
	}
}
