package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

/** Jobs 2-5: log in, register, quick register, change password, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** An empty field asks for it; account and password reach the server list with the stand-in's area. */
	@Test
	public void logInShowsServerList() {
		app.server.loginPart.addAccount("an", "111111");
		toMain(app);
		tap(app, "lgon");
		waitScreen(app, "lgon");
		type(app, "acct", "");
		type(app, "pswd", "");
		tap(app, "ok");
		assertEquals(Game.formatString("input_mes", new String[] { "Tên tài khoản" }), message(app));
		tap(app, "b0");
		waitScreen(app, "lgon");
		type(app, "acct", "an");
		type(app, "pswd", "111111");
		tap(app, "ok");
		waitScreen(app, "arlt");
		ItemList list = (ItemList) app.find("lt");
		Record area = app.onGameThread(() -> (Record) list.getFirst().getData());
		assertEquals("Máy chủ thử", area.getString("left"));
		assertEquals("127.0.0.1:" + app.server.getGamePort(), area.getString("adss"));
	}

	/** After a restart the saved account logs in with "quik" (and "qregt" is off). */
	@Test
	public void quickLoginWithSavedAccount() throws Exception {
		app.server.loginPart.addAccount("bao", "121212");
		logIn(app, "bao", "121212");
		app.stop();
		app.start();
		app.server.loginPart.addAccount("bao", "121212");
		toMain(app);
		assertTrue(app.find("quik").isEnabled());
		assertFalse(app.find("qregt").isEnabled());
		tap(app, "quik");
		waitScreen(app, "arlt");
	}

	/** A new account is saved in the settings and logged in; a taken name shows "reer" with a free one. */
	@Test
	public void registerSavesAccountAndRefusesTakenName() {
		app.server.loginPart.addAccount("binh", "222222");
		toMain(app);
		tap(app, "regr");
		waitScreen(app, "regt");
		type(app, "acct", "binh");
		type(app, "pswd", "333333");
		tap(app, "ok");
		waitScreen(app, "reer");
		assertTrue(text(app, "_des").contains("binh"));
		String free = text(app, "racc");
		tap(app, "ok");
		waitScreen(app, "regt");
		assertEquals(free, text(app, "acct"));
		tap(app, "ok");
		waitScreen(app, "arlt");
		assertEquals(free, MainMIDlet.settings.get("uname"));
		assertEquals("333333", MainMIDlet.settings.get("upass"));
	}

	/** Quick register opens "regt" filled with the name and password the server made. */
	@Test
	public void quickRegisterFillsRegisterScreen() {
		toMain(app);
		tap(app, "qregt");
		waitScreen(app, "regt");
		assertTrue(text(app, "acct").startsWith("tk"));
		assertEquals(6, text(app, "pswd").length());
	}

	/** A changed password is confirmed, and the new one logs in. */
	@Test
	public void changePassword() {
		app.server.loginPart.addAccount("chi", "444444");
		toMain(app);
		tap(app, "xgmm");
		waitScreen(app, "xgmm");
		type(app, "acct", "chi");
		type(app, "old", "444444");
		type(app, "new", "555555");
		tap(app, "ok");
		assertEquals(Game.getText("passworld_mes"), message(app));
		tap(app, "b0");
		app.onGameThread(() -> Game.dispatch(Game.parseCommand("go(main)", null)));
		logIn(app, "chi", "555555");
	}
}
