/*
 * Covers two resource paths: files saved through ImageLoader and animations read from ".anmt"
 * text. A saved "names.bprp" replaces the shipped one until clearCache, which also drops the
 * "rver" setting. The animation test builds an Action from text and steps it with update, checking
 * frame offsets, the finished flag, direction changes and the message for a bad line.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ea.product.MainMIDlet;

/** Resources: saved files before the class path, the cache cleared, the ".anmt" animation played. */
@RunWith(RobolectricTestRunner.class)
public class EngineResourceTest {

	@Rule
	public AppFixture app = new AppFixture();

	@Test
	public void savedFileComesBeforeTheClassPathUntilTheCacheIsCleared() {
		ImageLoader loader = ImageLoader.instance;
		// Reads the shipped value first so it can be compared once the cache is cleared.
		String shipped = ((PropertyTable) loader.getObject("names.bprp")).getString("job.ty");
		assertTrue(loader.saveFile("names.bprp", "job.ty=Đã cập nhật\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Đã cập nhật", ((PropertyTable) loader.getObject("names.bprp")).getString("job.ty"));
		MainMIDlet.settings.put("rver", "7");
		assertEquals(-1, loader.clearCache());
		assertEquals(shipped, ((PropertyTable) loader.getObject("names.bprp")).getString("job.ty"));
		assertNull("the update is asked for again", MainMIDlet.settings.get("rver"));
		assertNull(loader.loadPack("no-such.file"));
	}

	private static Action play(String text) {
		return (Action) Action.read("t.anmt", text.getBytes(StandardCharsets.UTF_8)).instantiate(null, false);
	}

	/** Frames change after their ticks; loop 0 stops on the last frame after count plays; a direction with no frames plays 0's. */
	@Test
	public void animationFramesTicksCountAndDirections() {
		// Direction 0 has a 1-tick frame at -10 and a 2-tick frame at -20; direction 2 has one
		// frame at -30; loop 0 stops playing.
		String anmt = "# test\noffset -40\nloop 0\ndir 0\nframe 1 -10\npart a.cpng 0 0 3\nframe 2 -20\ndir 2\nframe 1 -30\n";
		Action a = play(anmt);
		assertEquals(-40, a.template.offsetY);
		a.setCount(2);
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			seen.append(a.frame.offsetY).append(a.isFinished() ? "!" : "").append(' ');
			a.update();
		}
		// With count 2 the frames play -10, -20, -20 twice; the seventh step stays on the last
		// frame and is finished.
		assertEquals("-10 -20 -20 -10 -20 -20 -20! ", seen.toString());
		a.setDirection(2);
		assertEquals(-30, a.frame.offsetY);
		a.setDirection(1);
		// Direction 1 has no frames, so direction 0's last frame shows.
		assertEquals(-20, a.frame.offsetY);

		// No loop line: two 1-tick frames wrap back to the first after two updates and never
		// finish.
		Action looping = play("frame 1 1\nframe 1 2\n");
		looping.update();
		looping.update();
		assertEquals(1, looping.frame.offsetY);
		assertFalse(looping.isFinished());
		assertTrue(Action.create(null).isFinished());
		try {
			play("frame x\n");
			fail("bad line read");
		} catch (IllegalArgumentException e) {
			// The parse error names the file and the line number.
			assertTrue(e.getMessage(), e.getMessage().contains("t.anmt line 1"));
		}
	}
}
