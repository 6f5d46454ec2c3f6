/*
 * Checks that records decoded from hand-built byte streams read back through their getters and
 * detail texts, with the fields laid out in the order the mdata.pack schemas read them. Bytes
 * writes big-endian fields and hands out a fresh input stream over everything written so far. prop
 * and equp append whole item records, slotHead writes the itmz fields that come before an item,
 * and slot decodes the result as an itmz record. loadSchemas must run before any test, since the
 * decodes look their fields up in the loaded schemas and the texts up in Formatter's tables.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records read from bytes laid out as mdata.pack's schemas say, read back through the records' own getters. */
@RunWith(RobolectricTestRunner.class)
public class RecordDataTest {

	/** Big-endian field writer, as the server lays out a record. */
	static final class Bytes {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);

		/**
		 * Each writer returns this, so a record's fields chain in the order the schema reads them;
		 * b writes the low 8 bits of v and s writes the low 16.
		 */
		Bytes b(int v) throws IOException { out.writeByte(v); return this; }
		Bytes s(int v) throws IOException { out.writeShort(v); return this; }
		Bytes i(int v) throws IOException { out.writeInt(v); return this; }
		/**
		 * writeUTF puts the string's two-byte length before its modified UTF-8 bytes, which is the
		 * form the string fields are read in.
		 */
		Bytes u(String v) throws IOException { out.writeUTF(v); return this; }
		/**
		 * Takes a snapshot of the bytes written so far: each call starts again from the first
		 * byte, and a stream already taken does not see later writes.
		 */
		DataInputStream in() { return new DataInputStream(new ByteArrayInputStream(buf.toByteArray())); }
	}

	@BeforeClass
	public static void loadSchemas() {
		// what MainFrameHandler.run does at start
		Record.loadData(ImageLoader.instance.loadPack("mdata.pack"));
		Formatter.reload();
		new Player().activate();
	}

	/** prop: the fields up to efcts, the effects list (type, desc), clesp, desc. */
	static Bytes prop(Bytes w, int id, String name, int cntra, int cnuse, String... effects) throws IOException {
		// The int 20 comes out as the sale price ([Giá bán ra]:20), the short 1 as the level and
		// the short 99 as numax, as the detail and copy tests check.
		w.i(id).u(name).u("").u("hp").s(1).u("green").b(0).b(0).b(cntra).b(cnuse).b(0).b(0).i(20).s(99);
		w.s(effects.length);
		for (String e : effects) {
			// Each effect is a pair whose first string is left empty; only the second one shows,
			// one per line under [Hiệu quả ].
			w.u("").u(e);
		}
		return w.u("").u("");
	}

	/** equp with one bonus line (wlgj 12+3), one zero line, one gem (mz "15", fixed), no soul chain, no suit. */
	static Bytes equp(Bytes w, int id, int bind) throws IOException {
		w.i(id).u("Kiếm Sắt").u("").u("hand").s(10).u("blue").u("m").u("wj");
		// The second byte is the bind flag: 1 adds (Đã khoá) to the name line of the full detail,
		// the shorts 40 and 50 show as durability 40/50, and the int 300 shows as the sale price.
		w.b(0).b(bind).b(0).b(0).b(0).b(0).b(0).s(40).s(50).i(300);
		// Of the two bonus lines, the one whose values are both 0 does not appear in the detail,
		// while wlgj shows as TăngCông vật lý12+3.
		w.b(2).s(2).u("wlgj").i(12).i(3).u("sd").i(0).i(0);
		w.b(4).b(1).s(1).i(9).u("mz").u("15").b(0);
		return w.s(0).i(0).u("").u("Sắc bén");
	}

	/** An itmz record read from the bytes. */
	static ItemSlot slot(Bytes w) {
		ItemSlot slot = new ItemSlot();
		slot.load(w.in(), "itmz");
		return slot;
	}

	/** The itmz fields before the item: index, cate, num, full = 1 (an item follows). */
	static Bytes slotHead(int index, String cate, int num) throws IOException {
		return new Bytes().s(index).u(cate).s(num).b(1);
	}

	@Test
	public void itemDetailTextsReadBackFromTheStream() throws IOException {
		// The trailing empty string fills the itmz field that follows the item; with it empty,
		// icolo comes out as ioth_b.cpng while the item's color is blue.
		ItemSlot slot = slot(equp(slotHead(3, "equp", 1), 501, 1).u(""));
		assertFalse(slot.isLoading());
		assertEquals(501, slot.getItemId());
		assertEquals("hand", slot.getItemKind());
		assertEquals("ioth_b.cpng", slot.getProperty("icolo"));
		// The slot's count comes last as [Số lượng]:1, taken from slotHead's num and not from the
		// item.
		assertEquals("<sp ct=\"blue\">Kiếm Sắt(Đã khoá)</sp><br/>"
				+ "[Loại]:Vũ khí(Nam)<br/>[Môn phái]:Vu Cổ<br/>[Cấp độ ]:10<br/>[Độ bền ]:40/50<br/>[Giá bán ra ]:300<br/>"
				+ "<sp ct=\"green\">[Linh]:+2<br/></sp>  TăngCông vật lý12+3<br/>"
				+ "<sp ct=\"blue\">[Hồn]:1/4<br/></sp>  Chính xác+15(Không thể di chuyển)<br/>"
				+ "<br/>[Số lượng]:1<br/>", slot.getFullDetail());

		// a fabao: bonus list, arts with their stages (red above the fabao's level, "?" names skip theirs)
		Bytes w = new Bytes().i(70).u("Kiếm Hồn").u("").u("fb").s(5).u("").b(2).b(1).s(3);
		w.s(1).u("hp").i(30).i(0);
		// Phá Thiên has stages at levels 2 and 5 against fabao level 3: one stage is reached,
		// which gives a green 1/, and the total 2 turns red because the second stage lies above
		// that level.
		w.s(2).u("Phá Thiên").s(2).u("a").i(2).u("b").i(5).u("Ẩn?").s(0);
		GameItem fabao = (GameItem) Record.create(w.u("Pháp bảo cổ").in(), "bfb", null);
		assertEquals("Kiếm Hồn(Khoá)<br/>Đã khoá <br/>[Loại ]:Pháp bảo<br/>[Cấp độ ]:5<br/>[Cấp pháp bảo ]:3<br/>"
				+ "<sp ct=\"yellow\">[Linh tuỷ ]:<br/></sp>  <sp ct=\"yellow\">TăngSinh lực30</sp><br/>"
				+ "<sp ct=\"purpl\">[Tuyệt học]:<br/></sp><sp ct=\"purpl\">  Phá Thiên  </sp>"
				+ "<sp ct=\"green\">1/</sp><sp ct=\"red\">2</sp><br/><sp ct=\"purpl\">  Ẩn?  </sp><br/>"
				+ "Pháp bảo cổ", fabao.getDetail());
	}

	@Test
	public void stateSwitchesAChildAndCateTypesIt() throws IOException {
		// full = 0: no item in the stream, the next field follows at once
		Bytes w = new Bytes().s(4).u("").s(0).b(0).u("green");
		DataInputStream in = w.in();
		ItemSlot empty = new ItemSlot();
		empty.load(in, "itmz");
		assertNull(empty.getItem());
		assertEquals("ioth_g.cpng", empty.getProperty("icolo"));
		// No bytes remain, so the empty slot read no item fields and used up every field written.
		assertEquals(0, in.available());

		ItemSlot potion = slot(prop(slotHead(0, "prop", 3), 1, "Bình máu", 1, 1, "Hồi 50 sinh lực", "Hồi 20 pháp lực").u(""));
		assertTrue(potion.getItem() instanceof GameItem);
		assertTrue(potion.getItem().isModule("prop"));
		assertEquals("Bình máu<br/>[Loại]:Đạo cụ<br/>[Cấp độ ]:1<br/>[Giá bán ra]:20<br/>"
				+ "[Hiệu quả ]:<br/>Hồi 50 sinh lực<br/>Hồi 20 pháp lực<br/>", potion.getItemDetail());
		// The slot's count is also exposed as the string property num1, the key a widget binds to
		// in the copy test.
		assertEquals("3", potion.getProperty("num1"));
	}

	@Test
	public void bagFilterModesMergeAndConsume() throws IOException {
		// laid out as GameController.readItemList builds a bag: the slots, then empty ones up to 25
		ItemBag bag = new ItemBag((short) 0, 3);
		bag.addChild("itmzs", slot(prop(slotHead(0, "prop", 5), 1, "Bình máu", 1, 1).u("")));
		bag.addChild("itmzs", slot(equp(slotHead(1, "equp", 1), 2, 0).u("")));
		Bytes recipe = slotHead(2, "fmla", 1).i(3).u("Phối phương").u("").u("fm").s(1).u("").b(0).b(0).b(0).u("dz").s(2).i(5).u("").u("");
		bag.addChild("itmzs", slot(recipe));
		// Empty slots need only index and cate set; they stay loading, which is the same state a
		// slot takes once its item is consumed.
		for (int i = 3; i < 25; i++) {
			Record empty = new ItemSlot();
			empty.setInt("index", i);
			empty.setString("cate", "");
			bag.addChild("itmzs", empty);
		}

		// Every mode keeps all 25 entries. Mode 11 keeps the potion first and shows slot 1's equip
		// as an empty entry, while mode 12 keeps both the potion and the unbound equip and leaves
		// the recipe's slot empty.
		LinkedList usable = bag.getSlots(11);
		assertEquals(25, usable.size());
		assertEquals(1, ((ItemSlot) usable.get(0)).getItemId());
		assertTrue(((ItemSlot) usable.get(1)).isLoading());
		LinkedList tradable = bag.getSlots(12);
		assertEquals(1, ((ItemSlot) tradable.get(0)).getItemId());
		assertEquals(2, ((ItemSlot) tradable.get(1)).getItemId());
		assertTrue(((ItemSlot) tradable.get(2)).isLoading());

		GameItem potion = (GameItem) ((ItemSlot) bag.getSlots(1).get(0)).getItem();
		// Merging into an occupied index that holds the same item adds the counts (5 + 4 = 9);
		// merging into the empty index 5 puts the item there with its own count of 2.
		bag.merge(new ItemSlot((short) 0, "prop", potion, (short) 4));
		bag.merge(new ItemSlot((short) 5, "prop", potion, (short) 2));
		assertEquals(9, ((ItemSlot) bag.getSlots(1).get(0)).getNum());
		assertEquals(1, ((ItemSlot) bag.getSlots(1).get(5)).getItemId());
		assertEquals(2, ((ItemSlot) bag.getSlots(1).get(5)).getNum());

		// An item id that does not match the slot's (99 against 1) leaves the count at 9. The
		// matching id then takes 4 away (9 - 4 = 5), and taking the equip's only unit leaves slot
		// 1 empty.
		bag.consume(0, "prop", 99, 1, "other item");
		assertEquals(9, ((ItemSlot) bag.getSlots(1).get(0)).getNum());
		bag.consume(0, "prop", 1, 4, "use");
		assertEquals(5, ((ItemSlot) bag.getSlots(1).get(0)).getNum());
		bag.consume(1, "equp", 2, 1, "drop");
		assertTrue(((ItemSlot) bag.getSlots(1).get(1)).isLoading());
	}

	@Test
	public void mailShowsSenderAndAttachments() throws IOException {
		// The mail fields come first, then the attachment count 2; each attachment after it is
		// laid out as an itmz record (index, cate, num, full = 1, the item, the trailing field).
		Bytes w = new Bytes().i(11).u("Thư").u("Hệ thống").u("2026-12-16").u("Quà tặng").i(0).i(0).s(2);
		prop(w.s(0).u("prop").s(3).b(1), 1, "Bình máu", 1, 1).u("");
		prop(w.s(1).u("prop").s(1).b(1), 4, "Bình khí", 1, 1).u("");
		MailMessage mail = new MailMessage();
		mail.load(w.in(), "mail");
		assertEquals("Người gửi:Hệ thống<br/>Thời gian gửi:2026-12-16<br/>Quà tặng", mail.getProperty("smes"));
		ItemSlot first = (ItemSlot) mail.getProperty("itm0");
		// The attachment property holds its own slot object, not the node linked into the mail's
		// pack.
		assertNotSame(mail.getPack().first(), first);
		assertEquals("Bình máu", first.getItemName());
		assertEquals(3, first.getNum());
		assertEquals("Bình khí", ((ItemSlot) mail.getProperty("itm1")).getItemName());
		// Only as many itmN properties exist as attachments were written.
		assertNull(mail.getProperty("itm2"));
	}

	@Test
	public void taskInfoText() throws IOException {
		Bytes w = new Bytes().i(7).u("Diệt sói").s(3).u("kill").u("acc").b(1);
		// The target has kind mnst, id 30, progress 2 and goal 5, shown as Sói xám2/5;
		// updateProgress later finds it by that kind and id.
		w.s(1).u("mnst").i(30).u("Sói xám").s(2).s(5);
		// The target's place is map 100 with the shorts 12 and 8, which become the findw(100,12,8)
		// link.
		w.s(1).u("Sói xám").i(100).s(12).s(8);
		// The turn-in place and its NPC both link to findw(100,5,6), built from map 100 and the
		// shorts 5 and 6.
		w.s(1).i(100).u("Thôn").i(3).u("Lão").s(5).s(6);
		w.s(0);
		// Two rewards, each a name and an amount, joined as Vàngx100、 Thuốcx2.
		w.s(2).u("Vàng").s(100).u("Thuốc").s(2);
		w.s(0).u("Giết sói");
		TaskRecord task = new TaskRecord();
		task.load(w.in(), "task");
		assertEquals("Diệt sói<br/>[Mục tiêu nhiệm vụ]:<a href=\"findw(100,12,8)\" ct=\"cgreen\">Sói xám2/5</a>  <br/>"
				+ "[Miêu tả]:Giết sói<br/><br/>"
				+ "[Trả nhiệm vụ]:<a href=\"findw(100,5,6)\" ct=\"cblue\">Thôn</a> của <a href=\"findw(100,5,6)\" ct=\"cgreen\">Lão</a><br/>"
				+ "[Phần thưởng]:Vàngx100、 Thuốcx2<br/>"
				+ "<a href=\"fbfly(7)\" ct=\"rwdb\">Cờ dẫn đường dịch chuyển</a><br/>", task.getProperty("desc"));
		// Only the progress changes, from 2 to 4, and the desc text is rebuilt to show it.
		task.updateProgress("mnst", 30, 4);
		assertTrue(((String) task.getProperty("desc")).contains("Sói xám4/5"));
		assertEquals("Đang làm", Formatter.formatState(task.getState()));
	}

	@Test
	public void copyKeepsValuesAndAChangeReachesTheWidget() throws IOException {
		ItemSlot slot = slot(prop(slotHead(0, "prop", 3), 1, "Bình máu", 1, 1).u(""));
		GameItem item = (GameItem) slot.getItem();
		// copy(null) gives a record of the same module with the same values but its own storage,
		// so setting numax on the copy leaves the original at 99.
		GameItem copy = (GameItem) item.copy(null);
		assertTrue(copy.isModule("prop"));
		assertEquals("Bình máu", copy.getName());
		assertEquals(99, copy.getInt("numax"));
		copy.setInt("numax", 5);
		assertEquals(99, item.getInt("numax"));

		Widget count = new Widget("num1");
		count.setText("@num1");
		// applyTo binds the @num1 text to the slot, so later changes to num reach the widget
		// without another call.
		slot.applyTo(count, false);
		assertEquals("3", count.getText());
		int before = slot.changeCount;
		slot.setInt("num", 7);
		assertEquals("num", slot.changedKey);
		assertTrue(slot.changeCount > before);
		assertEquals("7", count.getText());
		// beginLoading clears the last changed key and blanks the bound widget.
		slot.beginLoading();
		assertNull(slot.changedKey);
		assertEquals("", count.getText());
	}
}
