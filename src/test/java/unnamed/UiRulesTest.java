/*
 * Builds windows from a text definition and checks the rules they rest on: how definitions become
 * a widget tree, how command arguments are read from a window, how menu, dialog and screen layers
 * close one at a time, how overlays are placed and what input reaches a canvas, and how the number
 * box reads input. Every test works through Game's static methods and MainMIDlet, so Game.clear
 * runs after each one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ea.product.MainMIDlet;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the windows rest on: the definition format, command arguments, layers, the number box. */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {

	private static final String DEFS = "$t_hi=Xin chào {0}\n"
			+ "# comment\n"
			+ "tsc Menu2 | $t_hi\n"
			+ "\tname EditField | @acct | | max=12 title=\"Tên nhân vật\"\n"
			+ "\ttabs Container\n"
			+ "\t\tpag0 Page | Một\n"
			+ "\t\t\tlst ItemList | | pick(@this)\n"
			+ "\t\tpag1 Page | Hai\n"
			+ "\topmn Menu\n"
			+ "\t\tuse | Dùng | use(this.acct,#name)\n";

	@After
	public void clear() {
		Game.clear();
	}

	/**
	 * The order matters: control.cntl loads first, then DEFS is read, then "tsc" is built with no
	 * data.
	 */
	private static Menu2 build() {
		Game.loadControls("control.cntl");
		Controls.read(DEFS.getBytes(StandardCharsets.UTF_8));
		return (Menu2) Game.load("tsc", null);
	}

	@Test
	public void definitionsBuildTheTree() {
		Menu2 s = build();
		// The window keeps the raw string with its {0}; only formatString fills it in, here giving
		// "Xin chào An".
		assertEquals("Xin chào {0}", s.getText());
		assertEquals("Xin chào An", Game.formatString("t_hi", new String[] { "An" }));
		EditField f = (EditField) s.getChild("name");
		assertEquals(12, f.getMaxLength());
		assertTrue(s.getChild("use") instanceof BattleWidget);
		Container tabs = (Container) s.getChild("tabs");
		// A Container opens on its first Page, and "lst" is that page's content.
		assertSame(s.getChild("pag0"), tabs.getCurrent());
		assertSame(s.getChild("lst"), ((Page) s.getChild("pag0")).getContent());
		((Page) s.getChild("pag1")).show();
		// Showing pag1 hides pag0's content.
		assertFalse(s.getChild("pag0").showsChild(s.getChild("lst")));
		assertSame(s.getChild("opmn"), s.getMenu("opmn"));
		// The options menu is reachable through getMenu but is not laid out with the window.
		assertFalse(s.laysOut(s.getChild("opmn")));
	}

	@Test
	public void commandArgumentsReadTheWindow() {
		Menu2 s = build();
		Attributes data = new Attributes();
		data.put("acct", "an01");
		s.setData(data);
		Game.show(s, -1);
		// Binding works both ways: showing the window puts data "acct" into the field, and setText
		// on the field writes back to the same Attributes.
		assertEquals("an01", s.getChild("name").getText());
		s.getChild("name").setText("binh");
		assertEquals("binh", data.getString("acct"));
		// The argument forms are resolved like this: this.acct reads the window data, now "binh";
		// #name reads that widget's text; a bare this gives the widget itself; any other word,
		// such as x, stays a plain string.
		Command c = Game.parseCommand("use(this.acct,#name,this,x)", s.getChild("use"));
		assertEquals("use", c.name);
		assertEquals("binh", c.args[0]);
		assertEquals("binh", c.args[1]);
		assertSame(s.getChild("use"), c.args[2]);
		assertEquals("x", c.args[3]);
		Attributes rowData = new Attributes();
		Widget row = ((ItemList) s.getChild("lst")).add(rowData);
		// In a list row, @this resolves to the Attributes object that row was added with.
		assertSame(rowData, Game.parseCommand("pick(@this)", row).args[0]);
	}

	@Test
	public void layersCloseApartAndBackKeepsTheLastScreen() {
		Menu2 s = build();
		MainMIDlet.setCurrent(s);
		Menu menu = s.getMenu("opmn");
		s.showMenu(menu);
		MainMIDlet.showMessage("a");
		// Each layer closes separately: closeMenu leaves the alert, and closeDialog leaves the
		// menu attached to s but hidden.
		MainMIDlet.closeMenu();
		MainMIDlet.closeDialog();
		assertSame(s, menu.parent);
		assertFalse(menu.isShown());
		assertEquals("alert", Game.getCurrentScreen().name);
		assertNull(Game.getDialog());
		// Back is dispatched twice. After that, s is both the current and the main screen.
		Game.dispatch(new Command("!back"));
		Game.dispatch(new Command("!back"));
		assertSame(s, Game.getCurrentScreen());
		assertSame(s, Game.getMainScreen());
	}

	/** Option at places a widget over the others; hud ones are the canvas's to draw; the canvas gets the pointer and keys where no button is. */
	@Test
	public void overlaysAndTheCanvasInput() {
		build();
		// A negative "at" counts from the right edge. With a 320 px canvas, hud sits at x = 320 -
		// 40 - 10 = 270.
		Controls.read(("ovl Menu2 | | | layer=screen\n\tcv | | | at=\"0 0\" w=fill h=fill\n\thud | | | hud=1 at=\"-10 5\" w=40 h=20\n"
				+ "\tbtn | Nút | nowhere | at=\"-4 -4\" w=60 h=30\n\tsub Menu\n").getBytes(StandardCharsets.UTF_8));
		Menu2 s = (Menu2) Game.load("ovl", null);
		final StringBuffer got = new StringBuffer();
		// The handler is registered under mode 1, and the recorded events show mode 1 even though
		// the canvas calls below pass 0.
		s.getChild("cv").setHandler(1, new com.ea.engine.core.ScreenHandler() {
			public void paint(int mode, Painter g, int w, int h) {
			}

			public boolean onKey(int mode, byte type, int key) {
				got.append("key " + mode + " " + type + " " + key + ";");
				return false;
			}

			public boolean onPointer(int mode, byte type, int x, int y) {
				got.append("ptr " + mode + " " + type + " " + x + " " + y + ";");
				return true;
			}
		});
		MainMIDlet.setCurrent(s);
		// Positions are asserted only after this paint, which is given a 320x480 size.
		Game.getInstance().paint(0, new Painter(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480,
				android.graphics.Bitmap.Config.ARGB_8888))), 320, 480);
		Widget hud = s.getChild("hud");
		assertEquals("270 5 40", hud.x + " " + hud.y + " " + hud.width);
		assertFalse(hud.isShown() || s.getChild("sub").isShown());
		// Although hud covers (275,10), hud=1 widgets are not hit, so the point goes to cv.
		assertSame(s.getChild("cv"), s.hit(275, 10));
		Game.getInstance().onPointer(0, (byte) 20, 275, 10);
		Game.getInstance().onPointer(0, (byte) 21, 275, 10);
		// This press lands on btn, which spans x 256 to 316 and y 446 to 476 by the same edge
		// rule. It therefore does not appear in the handler's record.
		Game.getInstance().onPointer(0, (byte) 20, 280, 460);
		Game.getInstance().onKey(0, (byte) 10, 8);
		assertEquals("ptr 1 20 275 10;ptr 1 21 275 10;key 1 10 8;", got.toString());
	}

	@Test
	public void numberBoxShowsItsDefaultAndReadsWhatIsTyped() {
		Game.loadControls("control.cntl");
		// Both number arguments are 5, and an empty title shows the default text "Nhập số lượng".
		Widget box = Game.numberInput("", 5, 5, null);
		assertEquals("5 Nhập số lượng", box.getChild("num").getText() + " " + box.getChild("title").getText());
		box.getChild("num").setText("2");
		assertEquals(2, Game.readNumber(box));
		// Empty text reads as the default 5.
		box.getChild("num").setText("");
		assertEquals(5, Game.readNumber(box));
	}
}
