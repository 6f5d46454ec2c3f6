package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.AccountSteps.*;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

/** Job 8: a login answered with an update saves the files, keeps the version and logs in again. */
@RunWith(RobolectricTestRunner.class)
public class AccountUpdateTest {

	@Rule
	public AppFixture app = new AppFixture();

	/** Update mode 1 (popup "auup"): a new mdata.pack is saved, read before the class-path copy, and used. */
	@Test
	public void updateSavesFilesThenLogsInAgain() {
		String pack = new String(ImageLoader.instance.loadPack("mdata.pack"), StandardCharsets.UTF_8);
		byte[] update = (pack + "\n== news.cxml\ntext type=string\n").getBytes(StandardCharsets.UTF_8);
		app.server.loginPart.addAccount("dung", "666666");
		app.server.loginPart.addUpdateFile("mdata.pack", update);
		app.server.loginPart.updateWithPopup = true;
		logIn(app, "dung", "666666");
		assertArrayEquals(update, ImageLoader.instance.loadPack("mdata.pack"));
		assertEquals("1", MainMIDlet.resVersion);
		assertEquals("1", MainMIDlet.settings.get("rver"));
	}
}
