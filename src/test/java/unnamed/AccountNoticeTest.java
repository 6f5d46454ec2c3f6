package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountSteps.*;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the server's notices to a logged-in client (248, 251, 253, 254, 252). */
@RunWith(RobolectricTestRunner.class)
public class AccountNoticeTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** An alert's "sendpt" button sends the alert's own bytes back; the server's toast answers it. */
	@Test
	public void alertButtonSendsCachedBytesBack() throws Exception {
		app.server.loginPart.addAccount("em", "777777");
		logIn(app, "em", "777777");
		app.server.loginPart.alert("", "Nhận quà?", new String[] { "Đồng ý", "Bỏ qua" },
				new String[] { "sendpt(1,1,9)", "close" }, "qua1");
		waitScreen(app, "alert");
		assertTrue(text(app, "text").contains("Nhận quà?"));
		tap(app, "b0");
		app.waitUntil("the answer", () -> app.server.loginPart.alertAnswer != null);
		assertEquals("qua1", new String(app.server.loginPart.alertAnswer, StandardCharsets.UTF_8));
		app.waitUntil("the toast", () -> "Đã nhận: qua1".equals(toast(app)));
	}

	/** 254 runs a command, 253 goes back to the main menu with its text, 252 closes the app. */
	@Test
	public void commandKickAndExit() throws Exception {
		app.server.loginPart.addAccount("gia", "888888");
		logIn(app, "gia", "888888");
		app.server.loginPart.runCommand("go(abut)");
		waitScreen(app, "abut");
		app.server.loginPart.kick("Tài khoản đăng nhập nơi khác.");
		assertEquals("Tài khoản đăng nhập nơi khác.", message(app));
		tap(app, "b0");
		waitScreen(app, "main");
		app.server.loginPart.exitClient();
		app.waitUntil("the app closes", () -> app.activity.isFinishing());
	}
}
