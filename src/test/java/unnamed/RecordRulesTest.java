/*
 * Checks the low-level rules that record decoding rests on: the schema pack text format, how a
 * decode fails, reading one field by its schema type, intrusive lists whose nodes carry their own
 * links, key/value tables, and the name and text helpers. Tests that swap in their own schemas
 * rely on restoreSchemas to put mdata.pack back after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** The rules the record jobs rest on: the schema pack, field reading, lists, name tables, text helpers. */
public class RecordRulesTest {

	@After
	public void restoreSchemas() {
		Record.loadData(ImageLoader.instance.loadPack("mdata.pack"));
	}

	private static DataInputStream stream(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	@Test
	public void packSchemasAndBadStreams() throws Exception {
		// Lines starting with # are notes, == opens a schema named by the file name before .cxml,
		// and each line after it is a field name with its type.
		Record.loadData("# notes\n== kv.cxml\nk type=string\nv type=long\n== one.cxml\nn type=ubyte".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeUTF("exp");
		out.writeLong(1L << 40);
		out.writeByte(200);
		DataInputStream in = stream(buf.toByteArray());
		Record kv = Record.create(in, "kv", null);
		// Both records read in turn from the same stream, so one starts where kv stopped; the
		// ubyte field reads 200 where a signed byte would give -56.
		Record one = Record.create(in, "one", null);
		assertEquals("exp", kv.getString("k"));
		assertEquals(1L << 40, kv.getLong("v"));
		assertTrue(kv.isModule("kv"));
		assertEquals(200, one.getInt("n"));

		// an unknown schema or a stream that ends early leave the record loading, without a throw
		assertTrue(Record.create(stream(new byte[0]), "nosuch", null).isLoading());
		// The string claims 3 bytes but only 1 follows, so the read runs out in the middle of the
		// field.
		assertTrue(Record.create(stream(new byte[]{0, 3, 'e'}), "kv", null).isLoading());
	}

	@Test
	public void readValueUpdatesOneFieldByItsSchemaType() throws Exception {
		Record.loadData(ImageLoader.instance.loadPack("mdata.pack"));
		Record pet = new Record();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(1);
		out.writeUTF("Mèo");
		out.writeShort(3);
		// The zero bytes cover the pet fields after grade, so the load does not run out of bytes.
		for (int i = 0; i < 100; i++) {
			out.writeByte(0);
		}
		pet.load(stream(buf.toByteArray()), "pet");
		buf.reset();
		out.writeLong(77L);
		out.writeUTF("Hổ");
		DataInputStream in = stream(buf.toByteArray());
		// Each call reads only the bytes its field's type takes: 8 for the long exp, then a
		// length-prefixed string for name.
		pet.readValue("exp", in);
		pet.readValue("name", in);
		assertEquals(77L, pet.getLong("exp"));
		assertEquals("Hổ", pet.getName());
		// changedKey holds the last field read, and grade keeps the 3 from the load.
		assertEquals("name", pet.changedKey);
		assertEquals(3, pet.getShort("grade"));
	}

	@Test
	public void intrusiveListsAndTables() {
		LinkedList a = new LinkedList();
		Record x = new Record(), y = new Record(), z = new Record();
		a.add(x);
		a.add(y);
		a.add(z);
		y.setInt("keep", 1);
		LinkedList b = new LinkedList();
		FilteredCursor c = a.filter(new ItemFilter() {
			public int matches(Object o) {
				// An unset key reads as 0, so x and z match, while y, set to 1, is skipped.
				return ((Record) o).getInt("keep") == 0 ? 1 : 0;
			}
		});
		while (c.hasNext()) {
			b.add(c.nextItem()); // re-links the node it returns
		}
		assertSame(x, b.first());
		assertSame(z, b.get(1));
		assertNull(z.next());
		assertSame(z, a.get(1)); // a's chain now runs through b's links: x -> z

		// The # line is skipped, and the list value splits on |, keeping the empty entry between
		// the two bars.
		PropertyTable t = PropertyTable.parse("# t\nn=12\nl=a|b||c\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(12, t.getInt("n"));
		assertEquals("", t.getString("none"));
		assertArrayEquals(new String[]{"a", "b", "", "c"}, t.getStrings("l"));
		// After a null is put, getInt falls back to the given default 7.
		t.put("n", (Object) null);
		assertEquals(7, t.getInt("n", 7));
	}

	@Test
	public void namesAndTextHelpers() {
		Formatter.reload();
		// The empty key has its own name, Không, while an unknown key gives null.
		assertEquals("Không", Formatter.lookupName(""));
		assertNull(Formatter.lookupName("nosuch"));
		assertEquals("Bạch Hổ đường", Formatter.lookupName("bh"));
		assertEquals("Hoàn thành", Formatter.formatState("fin"));
		assertEquals("Đang làm", Formatter.formatState("acc"));
		assertEquals("fabao", Formatter.slotKey("fb"));
		assertEquals("head", Formatter.slotKey("head"));
		assertEquals("ui_eq_neck", Formatter.iconName("neck"));
		assertEquals("cmwap", Formatter.getLabel("httpa"));
		assertEquals("", Formatter.getLabel(null));

		// Attributes are given as name and value pairs, in the order they appear in the tag.
		assertEquals("<a href=\"x(1)\" ct=\"red\">t</a>", DateFormatter.wrapTag("t", "a", new String[]{"href", "x(1)", "ct", "red"}));
		assertArrayEquals(new String[]{"a", "", "b"}, DateFormatter.split("a,,b", ','));
		assertEquals("a-b-c", DateFormatter.join(DateFormatter.split("a b c", " "), "-"));
		// Each dot in the input is replaced once, without rescanning the inserted text, so x.y.
		// becomes x..y..
		assertEquals("x..y..", DateFormatter.replace("x.y.", ".", ".."));
		assertEquals("Hãy nhập tên", DateFormatter.format("Hãy nhập {0}", new String[]{"tên"}));
	}
}
