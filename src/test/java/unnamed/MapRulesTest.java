package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the map jobs rest on: the .bord reader, the way over walkable tiles, walking in a held direction, the script VM. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

	private static final String MAP = "Thử.bord\n2 32 16\n# a comment\n......\n.###..\n.#.#~,\n.###TT\n@ 1 5 2 Rừng trúc\n";

	private static MapBoard read(String text) {
		return MapCache.instance.readMap(new DataInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
	}

	private static String tiles(Vector path) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < path.size(); i++)
			b.append(((int[]) path.elementAt(i))[0]).append(',').append(((int[]) path.elementAt(i))[1]).append(' ');
		return b.toString().trim();
	}

	@Test
	public void bordReaderAndItsErrors() {
		MapBoard m = read(MAP);
		assertEquals("Thử.bord", m.fileName);
		assertEquals(2, m.version);
		assertEquals(6 * 32, m.mapWidth);
		assertEquals(4 * 16, m.mapHeight);
		assertTrue(m.isWalkable(0, 0) && m.isWalkable(5, 2) && m.isWalkable(2, 2));
		assertFalse(m.isWalkable(1, 1) || m.isWalkable(4, 2) || m.isWalkable(4, 3) || m.isWalkable(6, 0) || m.isWalkable(0, -1));
		Territory exit = m.getTiles()[5][2];
		assertEquals("Rừng trúc", exit.getName());
		assertEquals(5 * 32 + 16, exit.getX());
		assertEquals(2 * 16 + 8, exit.getY());
		String[] bad = { "a.bord\n1 32 32\n...\n..\n", "a.bord\n1 32 32\n..x\n", "a.bord\nx 32 32\n...\n" };
		for (int i = 0; i < bad.length; i++) {
			try {
				read(bad[i]);
				fail("read " + bad[i]);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}

	/** The way goes around the walls; a goal inside them is replaced by the reachable tile nearest to it. */
	@Test
	public void wayAroundWallsOrToTheNearestTile() {
		MapBoard m = read(MAP);
		assertEquals("1,0 2,0 3,0 4,0 4,1", tiles(m.findPath(0, 0, 4, 1)));
		assertEquals("0,1 0,2", tiles(m.findPath(0, 0, 2, 2)));
		m.setSize(64, 32);
		m.centerOn(100, 40);
		int[] at = m.tileToScreen(3, 2);
		at = m.screenToTile(at[0], at[1]);
		assertEquals("3,2", at[0] + "," + at[1]);
	}

	/** A held direction walks tile by tile until a blocked tile; a release ends the walk on the tile it steps to. */
	@Test
	public void heldDirectionStopsAtBlockedTileAndOnRelease() {
		MapBoard m = read(MAP);
		ActorState a = new ActorState();
		m.addObject(a);
		a.setTile(0, 2);
		a.holdDirection((byte) 2);
		for (int i = 0; i < 40; i++)
			a.tick();
		assertEquals("0,3", a.getTileX() + "," + a.getTileY());
		a.setTile(0, 0);
		a.holdDirection((byte) 8);
		a.update();
		for (int i = 0; i < 40; i++)
			a.tick();
		assertEquals("1,0", a.getTileX() + "," + a.getTileY());
		assertEquals(a.getPixelX(), m.tileToScreen(1, 0)[0] + m.getOffsetX());
	}

	/** One call a line or after ';', "value:" lines on the last value returned, ints and quoted texts with escapes, comments. */
	@Test
	public void scriptCallsAndChoices() {
		final Vector calls = new Vector();
		Script s = new Script("t", "say(\"a\", 2); # comment\nb: go(\"no\")\na: sendpt(3, -6, \"x\\\"y\")\nping\na: go(\"yes\")", null);
		s.setTarget(new ScriptHost() {
			public Object onAction(Script script, Object cmd, Object[] args) {
				StringBuffer b = new StringBuffer(cmd.toString());
				for (int i = 0; i < args.length; i++)
					b.append(' ').append(args[i].getClass().getSimpleName()).append(':').append(args[i]);
				calls.addElement(b.toString());
				return "say".equals(cmd) ? "a" : null;
			}
		});
		s.setBlocking(true);
		assertEquals("[say String:a Integer:2, sendpt Integer:3 Integer:-6 String:x\"y, ping, go String:yes]", calls.toString());
		// a script that does not parse performs nothing
		calls.removeAllElements();
		Script bad = new Script("t", "go(\"a\")\nsay(\"open", null);
		bad.setTarget(s.getTarget());
		bad.setBlocking(true);
		assertEquals(0, calls.size());
	}
}
