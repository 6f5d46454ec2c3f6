package unnamed;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;
import java.util.Vector;

/**
 * Handles the "bgxl" settings commands and the guild, alliance and stall packets, keeping
 * per-session selection and counters.
 */
public final class ClientCommandHandler implements GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler {
	/**
	 * Returns false when the "bgxl" screen is not open, or when no branch takes the command. The
	 * set* commands prompt for 1..99 into the matching value field.
	 */
	private static boolean handleCommand(Object command, Object[] args) {
		int noValue = -1;
		boolean handled = true;
		Widget widget = MainMIDlet.findScreen("bgxl");
		if(widget == null) {
			handled = false;
		} else if("setrhp".equals(command)) {
			MainMIDlet.promptNumber("", 1, 99, widget.find("rolehpv"), null);
		} else if("setrmp".equals(command)) {
			MainMIDlet.promptNumber("", 1, 99, widget.find("rolempv"), null);
		} else if("setphp".equals(command)) {
			MainMIDlet.promptNumber("", 1, 99, widget.find("pethpv"), null);
		} else if("setpmp".equals(command)) {
			MainMIDlet.promptNumber("", 1, 99, widget.find("petmpv"), null);
		} else if("setpzc".equals(command)) {
			MainMIDlet.promptNumber("", 1, 99, widget.find("petzcv"), null);
		} else if(!MainMIDlet.handleSharedCommand(command, args)) {
			if("onac".equals(command)) {
				if(MainMIDlet.getSelection() != null) {}
			} else if("setbgxl".equals(command)) {
				// Each setting is sent as its value when checked, or -1 when off
				Packet packet = canvasHandler.createPacket((byte)2, (byte)23);
				BattleWidget roleHp = (BattleWidget)widget.find("rolehp");
				BattleWidget roleHpValue = (EditField)widget.find("rolehpv");
				// The prompts keep these values in 1..99, which fits in a byte. An empty or
				// non-numeric field makes Byte.parseByte throw NumberFormatException out of this
				// method, and nothing is sent.
				packet.writeByte(roleHp.isChecked() ? (int)Byte.parseByte(roleHpValue.getText()) : -1);
				BattleWidget roleMp = (BattleWidget)widget.find("rolemp");
				BattleWidget roleMpValue = (EditField)widget.find("rolempv");
				packet.writeByte(roleMp.isChecked() ? (int)Byte.parseByte(roleMpValue.getText()) : -1);
				BattleWidget petHp = (BattleWidget)widget.find("pethp");
				BattleWidget petHpValue = (EditField)widget.find("pethpv");
				packet.writeByte(petHp.isChecked() ? (int)Byte.parseByte(petHpValue.getText()) : -1);
				BattleWidget petMp = (BattleWidget)widget.find("petmp");
				BattleWidget petMpValue = (EditField)widget.find("petmpv");
				packet.writeByte(petMp.isChecked() ? (int)Byte.parseByte(petMpValue.getText()) : -1);
				BattleWidget petZc = (BattleWidget)widget.find("petzc");
				BattleWidget petZcValue = (EditField)widget.find("petzcv");
				packet.writeByte(petZc.isChecked() ? (int)Byte.parseByte(petZcValue.getText()) : -1);
				packet.writeByte(((BattleWidget)widget.find("zdxg")).isChecked() ? 1 : -1);
				packet.writeByte(((BattleWidget)widget.find("zdbz")).isChecked() ? 1 : noValue);
				packet.send();
			} else {
				handled = false;
			}
		}
		return handled;
	}

	public static Vector pendingItems;

	public static Widget activeScreen;

	public static PacketBuilder canvasHandler = MainMIDlet.packetBuilder;

	protected static String gangMode = "xx";

	/**
	 * Dispatches one packet by command and returns false for commands not listed here.
	 */
	private boolean onPacket(Packet packet) {
		int i = 0;
		boolean handled;
		switch(packet.getCommand()) {
		case 3071:
			short level = packet.readShort();
			if(this.statusLabel != null) {
				Label label = this.statusLabel;
				String statusText = level == 0 ? "" : new StringBuffer("L\u1ef1c h\u00e0nh \u0111\u1ed9ng::").append(level).toString();
				label.setText(statusText);
				// i is 0 here, so the label is visible exactly when level is non-zero; level 0
				// also blanks its text.
				this.statusLabel.setVisible(level != 0 ? true : i != 0);
			}
			handled = true;
			break;
		case 3075:
			Widget widget = MainMIDlet.findScreen("gang");
			// The gang screen's list is filled only in "cy" mode. Otherwise the wptk screen is
			// used and opened if needed, so both screens need "cylt" and "page". i serves as a
			// flag here and as the entry count below.
			if(widget != null && "cy".equals(gangMode)) i = 1;
			if(i == 0) {
				widget = MainMIDlet.findScreen("wptk");
				if(widget == null) {
					widget = MainMIDlet.openScreen("wptk", null);
				}
			}
			ItemList list = (ItemList)widget.find("cylt");
			// Java evaluates arguments left to right, so the first short read becomes beginPage's
			// second argument.
			MainFrameHandler.instance.beginPage(list, packet.readShort(), packet.readShort(), widget.find("page"));
			i = packet.readShort();
			for(int j = 0; j < i; ++j) {
				Record record = new Record();
				record.setInt("id", packet.readInt());
				record.put("left", packet.readString());
				record.put("mid", packet.readShort());
				// post is read before pash, but the shown text puts pash first. For example, pash
				// "A" and post "B" show as "AB".
				String post = Formatter.lookupName(packet.readString());
				String pash = Formatter.lookupName(packet.readString());
				MainMIDlet.repaint();
				StringBuffer rightText = new StringBuffer();
				// "Kh\u00f4ng" (none) is left out of the shown text
				if("Kh\u00f4ng".equals(pash)) {
					pash = "";
				}
				record.put("right", rightText.append(pash).append(post).toString());
				list.add(record);
			}
			// These two bytes trail the entry list, so they are only correct if every entry was
			// read in full.
			this.phase = packet.readByte();
			this.guildTaskCount = packet.readByte();
			MainFrameHandler.instance.endPage(list);
			MainMIDlet.hideLoading();
			MainMIDlet.repaint();
			MainMIDlet.resetKeys();
			handled = true;
			break;
		case 3079:
			Widget gangMenu = MainMIDlet.findScreen("gang");
			if(gangMenu != null && this.selectedEntry != null) {
				MainFrameHandler.instance.updateEntry(gangMenu.find("cylt"), this.selectedEntry, "", new Integer(0));
			}
			handled = true;
			break;
		case 3080:
			String pash = (String)packet.getParam((Object)"tk");
			String post = (String)packet.getParam((Object)"zw");
			// The raw names are stored on the entry, but the looked-up names are shown.
			this.selectedEntry.setText("pash", pash);
			this.selectedEntry.setText("post", post);
			pash = Formatter.lookupName(pash);
			post = Formatter.lookupName(post);
			Record rightRecord = this.selectedEntry;
			StringBuffer rightBuilder = new StringBuffer();
			if(pash.equals("Kh\u00f4ng")) {
				pash = "";
			}
			rightRecord.put("right", rightBuilder.append(pash).append(post).toString());
			handled = true;
			break;
		case 3081:
			Menu m = MainMIDlet.openMenu("qpif", null);
			MainMIDlet.repaint();
			Label titleLabel = (Label)m.find("title");
			titleLabel.setText("Th\u00f4ng tin th\u00e0nh vi\u00ean");
			MemberRecord record = new MemberRecord();
			record.setInt("id", packet.readInt());
			record.setText("name", packet.readString());
			record.setText("sex", packet.readString());
			record.setText("job", packet.readString());
			record.setInt("bpgxz", packet.readInt());
			record.setInt("tbpgxz", packet.readInt());
			record.setText("time", packet.readString());
			record.setText("zhiwei", packet.readString());
			record.setText("tang", packet.readString());
			StringBuffer text = new StringBuffer();
			text.append(new StringBuffer("T\u00ean :").append(record.getName()).toString());
			text.append("<br/>");
			text.append(new StringBuffer("ID:").append(record.getId()).toString());
			text.append("<br/>");
			text.append(new StringBuffer("Gi\u1edbi t\u00ednh:").append(Formatter.sexName(record.getText("sex"))).toString());
			text.append("<br/>");
			text.append(new StringBuffer("M\u00f4n ph\u00e1i:").append(Formatter.jobName(record.getText("job"))).toString());
			text.append("<br/>");
			// Shown as own/total contribution, for example "120/300".
			text.append(new StringBuffer("C\u1ed1ng hi\u1ebfn bang:").append(record.getInt("bpgxz")).append("/").append(record.getInt("tbpgxz")).toString());
			text.append("<br/>");
			text.append(new StringBuffer("V\u00e0o bang:").append(record.getText("time")).toString());
			text.append("<br/>");
			text.append(new StringBuffer("Ch\u1ee9c nghi\u1ec7p:").append(Formatter.lookupName(record.getText("zhiwei"))).toString());
			text.append("<br/>");
			text.append(new StringBuffer("Thu\u1ed9c t\u00ednh:").append(Formatter.lookupName(record.getText("tang"))).toString());
			((TextBox2)m.find("box")).setContent(text.toString());
			MainMIDlet.showMenu(m);
			handled = true;
			break;
		case 3083:
			Widget allianceWidget = MainMIDlet.findScreen("sqga");
			if(allianceWidget == null) {
				allianceWidget = MainMIDlet.openScreen("sqga", null);
			}
			ItemList members = (ItemList)allianceWidget.find("bplt");
			MainFrameHandler.instance.beginPage(members, packet.readShort(), packet.readShort(), allianceWidget.find("page"));
			i = packet.readShort();
			for(int j = 0; j < i; ++j) {
				Record record2 = new Record();
				record2.setInt("id", packet.readInt());
				record2.setText("name", packet.readString());
				record2.setInt("grade", packet.readShort());
				record2.setText("boss", packet.readString());
				record2.setInt("num", packet.readShort());
				record2.put("left", record2.getName());
				record2.put("mid", record2.getGrade());
				record2.put("right", record2.getInt("num"));
				members.add(record2);
			}
			MainFrameHandler.instance.endPage(members);
			handled = true;
			break;
		case 3085:
			Widget gangWidget = MainMIDlet.findScreen("gang");
			if(gangWidget != null) {
				Record record2 = new Record();
				// The record is filled straight from the packet data, using the "gang" layout.
				record2.loadFrom(packet.reader.data, "gang");
				record2.applyTo(gangWidget, true);
				MainMIDlet.hideLoading();
				MainMIDlet.resetKeys();
				MainFrameHandler guild = MainFrameHandler.instance;
				MainFrameHandler.resetControls(gangWidget, null, new String[]{"mu", "page"});
			}
			handled = true;
			break;
		case 3086:
			Widget gangRef = MainMIDlet.findScreen("gang");
			if(gangRef != null && this.selectedEntry != null) {
				MainFrameHandler.instance.updateEntry(gangRef.find("sqlt"), this.selectedEntry, "", new Integer(0));
			}
			handled = true;
			break;
		case 3087:
			Widget gangRef2 = MainMIDlet.findScreen("gang");
			if(gangRef2 != null) {
				ItemList applicants = (ItemList)gangRef2.find("sqlt");
				MainFrameHandler.instance.beginPage(applicants, packet.readShort(), packet.readShort(), gangRef2.find("page"));
				i = packet.readShort();
				for(int j = 0; j < i; ++j) {
					Record record2 = new Record();
					record2.setInt("sqid", packet.readInt());
					record2.setInt("id", packet.readInt());
					record2.setText("name", packet.readString());
					record2.setInt("grade", packet.readShort());
					record2.setText("sqname", packet.readString());
					record2.put("left", record2.getName());
					record2.put("mid", record2.getGrade());
					record2.put("right", record2.get("sqname"));
					applicants.add(record2);
				}
				MainFrameHandler.instance.endPage(applicants);
			}
			handled = true;
			break;
		case 3088:
			Widget gangRef3 = MainMIDlet.findScreen("gang");
			if(gangRef3 != null) {
				ItemList applicants = (ItemList)gangRef3.find("sqlt");
				applicants.clear();
			}
			handled = true;
			break;
		case 3089:
			Widget widget3 = MainMIDlet.findScreen("sqga");
			if(widget3 == null) {
				widget3 = MainMIDlet.openScreen("sqga", null);
			}
			ItemList members2 = (ItemList)widget3.find("bplt");
			// Unlike 3083, this replaces the whole list without beginPage or endPage paging.
			members2.clear();
			// Page numbers are read and ignored
			packet.readShort();
			packet.readShort();
			i = packet.readShort();
			for(int j = 0; j < i; ++j) {
				Record record2 = new Record();
				record2.setInt("id", packet.readInt());
				record2.setText("name", packet.readString());
				record2.setInt("grade", packet.readShort());
				record2.setText("boss", packet.readString());
				record2.setInt("num", packet.readShort());
				MainMIDlet.repaint();
				record2.put("left", record2.getName());
				record2.put("mid", record2.getGrade());
				record2.put("right", record2.getInt("num"));
				members2.add(record2);
			}
			handled = true;
			break;
		case 3090:
			this.selectedEntry = null;
			Widget widget4 = MainMIDlet.findScreen("wpfn");
			if(widget4 == null) {
				widget4 = MainMIDlet.openScreen("wpfn", null);
			}
			String[] tabKeys = {"ps", "hs"};
			// Two sections arrive in this order, ps then hs, each prefixed by a signed byte count.
			// A negative count adds nothing to its list.
			for(i = 0; i < tabKeys.length; ++i) {
				ItemList target = null;
				if("ps".equals(tabKeys[i])) {
					target = (ItemList)widget4.find("pslt");
				} else if("hs".equals(tabKeys[i])) {
					target = (ItemList)widget4.find("hslt");
				}
				target.clear();
				byte count = packet.readByte();
				for(int j = 0; j < count; ++j) {
					Record record2 = new Record();
					record2.setInt("id", packet.readInt());
					record2.setText("name", packet.readString());
					record2.setText("zhiwei", packet.readString());
					record2.setText("tang", packet.readString());
					record2.setInt("count", packet.readShort());
					record2.setInt("grade", packet.readShort());
					record2.put("left", record2.getName());
					String tang2 = Formatter.lookupName(record2.getText("tang"));
					StringBuffer tangRight = new StringBuffer();
					if("Kh\u00f4ng".equals(tang2)) {
						tang2 = "";
					}
					record2.put("mid", tangRight.append(tang2).append(Formatter.lookupName(record2.getText("zhiwei"))).toString());
					record2.put("right", record2.get("count"));
					target.add(record2);
				}
			}
			handled = true;
			break;
		case 3091:
			// Each flag is cleared when used, so a repeated 3091 counts only once. phase and
			// guildTaskCount stop at 6; a value of 6 stays 6.
			if(this.paused) {
				this.paused = false;
				if(this.phase < 6) {
					++this.phase;
				}
				MainMIDlet.hideLoading();
				MainMIDlet.resetKeys();
				MainMIDlet.repaint();
			}
			if(this.dirty) {
				this.dirty = false;
				if(this.guildTaskCount < 6) {
					++this.guildTaskCount;
				}
				MainMIDlet.hideLoading();
				MainMIDlet.resetKeys();
				MainMIDlet.repaint();
			}
			handled = true;
			break;
		case 3092:
			Widget widget5 = MainMIDlet.findScreen("wpfn");
			boolean refreshed = false;
			if(this.paused) {
				this.paused = false;
				// This mirrors 3091 with a floor of 0. When both flags are set, refreshed keeps
				// only the hslt result.
				if(this.phase > 0) {
					--this.phase;
				}
				refreshed = MainFrameHandler.instance.updateEntry(widget5.find("pslt"), this.selectedEntry, "", new Integer(0));
			}
			if(this.dirty) {
				this.dirty = false;
				if(this.guildTaskCount > 0) {
					--this.guildTaskCount;
				}
				refreshed = MainFrameHandler.instance.updateEntry(widget5.find("hslt"), this.selectedEntry, "", new Integer(0));
			}
			// The selection is dropped unless an updateEntry call reported success.
			if(!refreshed) {
				this.selectedEntry = null;
			}
			handled = true;
			break;
		case 3099:
			SkillFrame.instance.stopTask(5256704);
			handled = true;
			break;
		case 3101:
			Widget differentMemberWidget = MainMIDlet.findScreen("bpjs");
			MainMIDlet.hideLoading();
			MainMIDlet.resetKeys();
			if(differentMemberWidget != null) {
				MainMIDlet.repaint();
				Navigator.dispatch(new Command("!back"));
			}
			handled = true;
			break;
		case 3102:
			Widget jsWidget = MainMIDlet.findScreen("bpjs");
			if(jsWidget == null) {
				// The "list_buf" list is created only when the screen is first opened. Later 3102
				// packets append to the same list rather than replacing it.
				Attributes p = new Attributes();
				p.put("list_buf", new LinkedList());
				MainMIDlet.hideLoading();
				MainMIDlet.resetKeys();
				jsWidget = MainMIDlet.openScreen("bpjs", p);
			}
			Attributes attrs = jsWidget.getModel();
			LinkedList tagList = (LinkedList)attrs.get("list_buf");
			i = packet.readByte();
			for(int j = 0; j < i; ++j) {
				Record record2 = new Record();
				record2.setText("tag", packet.readString());
				record2.setInt("xhzj", packet.readInt());
				record2.setInt("xhwz", packet.readInt());
				record2.setInt("grade", packet.readShort());
				tagList.add(record2);
			}
			String tag = packet.readString();
			attrs.put("curTag", tag);
			attrs.put("updateflag", tag);
			attrs.put("proc", packet.readString());
			attrs.put("xyzj", packet.readInt());
			attrs.put("xywz", packet.readInt());
			String tagName = Formatter.lookupName(tag);
			attrs.put("name", tagName);
			MainMIDlet.repaint();
			// Costs are copied only when the tag maps to a real name. They are stored as text even
			// though they were set as ints.
			if(!"Kh\u00f4ng".equals(tagName)) {
				// Copy the costs of the current tag from its list entry
				for(ListNode node = tagList.first(); node != null; node = node.next()) {
					Record tagEntry = (Record)node;
					if(tag.equals(tagEntry.getText("tag"))) {
						attrs.put("xhzj", tagEntry.getText("xhzj"));
						attrs.put("xhwz", tagEntry.getText("xhwz"));
						break;
					}
				}
			}
			handled = true;
			break;
		case 3105:
			// Each 3105 starts the form with pageOffset 0 and "bmfi" 0.
			this.pageOffset = 0;
			Widget bidWidget = MainMIDlet.findScreen("bjbm");
			if(bidWidget == null) {
				Attributes p = new Attributes();
				bidWidget = MainMIDlet.openForm("bjbm", p);
			}
			Attributes bidAttrs = bidWidget.getModel();
			bidAttrs.put("bpzj", packet.readInt());
			bidAttrs.put("bmfi", 0);
			handled = true;
			break;
		case 3106:
			Widget bid = MainMIDlet.findScreen("bjbm");
			if(bid != null) {
				bid.close();
			}
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * handled starts true, and only the default case clears it.
	 */
	private boolean onStallPacket(Packet packet) {
		boolean handled = true;
		int i = 0;
		switch(packet.getCommand()) {
		case 4132:
			Player.instance.getStall().reset();
			if(MainMIDlet.findScreen("stal") != null) {
				Navigator.dispatch(new Command("!back"));
			}
			Player.instance.resetMovement();
			Player.instance.refreshAppearance();
			this.selectedEntry = null;
			this.originY = 0;
			// The state short comes before the stall name string.
			Player.instance.setState(packet.readShort());
			Player.instance.setText("stanm", packet.readString());
			break;
		case 4133:
			if(MainMIDlet.findScreen("stal") != null) {
				Navigator.dispatch(new Command("!back"));
			}
			Player.instance.setState(packet.readShort());
			Player.instance.setText("stanm", "");
			break;
		case 4134: {
			// Asks for the stall of the player stored in "lookid"; this reads nothing from the
			// packet.
			canvasHandler.createPacket((byte)16, (byte)39).writeInt(Player.instance.getInt("lookid")).send();
			break;
		}
		case 4135:
			// A "lookid" equal to the player's own id means the stall being shown is the player's
			// own.
			if(Player.instance.getInt("lookid") == Player.instance.getId()) {
				// Own stall
				Menu2 stallMenu = Navigator.currentMenu();
				if(!"stal".equals(stallMenu.screenName)) {
					stallMenu = MainMIDlet.openPanel("stal", Player.instance);
				}
				((BattleWidget)stallMenu.find("twna")).setEditable(false);
				((BattleWidget)stallMenu.find("ipitm")).setShown(false);
				((BattleWidget)stallMenu.find("ippet")).setShown(false);
				((BattleWidget)stallMenu.find("ctan")).setShown(false);
				((BattleWidget)stallMenu.find("stan")).setShown(true);
				((EditField)stallMenu.find("twna")).setText(packet.readString());
				ItemList itemList = (ItemList)stallMenu.find("wplist");
				itemList.clear();
				// Fill the slots with empty items before placing the received ones
				for(int slot = 0; slot < 25; slot++) {
					itemList.add(new ItemSlot());
				}
				// The count is a signed byte widened to short, so wire values 128 to 255 become
				// negative and add no items.
				short itemCount = (short)packet.readByte();
				for(int n = 0; n < itemCount; n++) {
					ItemSlot item = new ItemSlot();
					item.loadFrom(packet.reader.data, "itmz");
					item.setInt("price", packet.readInt());
					Widget cell = getItemAt(itemList, item.getNumber("index"));
					if(cell != null) {
						ItemSlot cellItem = (ItemSlot)cell.getModel();
						item.transferTo(cellItem);
						cellItem.updateView();
					}
				}
				ItemList petList = (ItemList)stallMenu.find("ptlist");
				petList.clear();
				short petCount = (short)packet.readByte();
				for(int n = 0; n < petCount; n++) {
					ItemSlot item = new ItemSlot();
					item.loadFrom(packet.reader.data, "itmz");
					// The price is read even for entries that are not pets, so the stream stays
					// aligned; such entries are then dropped.
					int price = packet.readInt();
					if("pet".equals(item.getText("cate"))) {
						Pet pet = new Pet();
						pet.initialize(false);
						item.getProperties().copyTo(pet.getPropertyTable());
						pet.rebuild();
						pet.setText("left", pet.getName());
						pet.setInt("price", price);
						petList.add(pet);
					}
				}
			} else {
				// Another player's stall
				Menu2 viewMenu = Navigator.currentMenu();
				if(!"vwbt".equals(viewMenu.screenName)) {
					viewMenu = (Menu2)MainMIDlet.openScreen("vwbt", Player.instance);
				}
				((Label)viewMenu.find("name2")).setText(packet.readString());
				((Label)viewMenu.find("ptpric")).setText("");
				TextBox2 description = (TextBox2)viewMenu.find("desc");
				if(description != null) {
					description.setContent("");
				}
				ItemList itemList = (ItemList)viewMenu.find("imlist");
				itemList.clear();
				MainMIDlet.hideLoading();
				MainMIDlet.resetKeys();
				for(int slot = 0; slot < 25; slot++) {
					itemList.add(new ItemSlot());
				}
				short itemCount = (short)packet.readByte();
				for(int n = 0; n < itemCount; n++) {
					ItemSlot item = new ItemSlot();
					item.loadFrom(packet.reader.data, "itmz");
					item.setInt("price", packet.readInt());
					Widget cell = getItemAt(itemList, item.getNumber("index"));
					if(cell != null) {
						ItemSlot cellItem = (ItemSlot)cell.getModel();
						item.transferTo(cellItem);
						cellItem.updateView();
					}
				}
				ItemList petList = (ItemList)viewMenu.find("ptlist");
				petList.clear();
				short petCount = (short)packet.readByte();
				for(int n = 0; n < petCount; n++) {
					ItemSlot item = new ItemSlot();
					item.loadFrom(packet.reader.data, "itmz");
					int price = packet.readInt();
					if("pet".equals(item.getText("cate"))) {
						Pet pet = new Pet();
						pet.initialize(false);
						item.getProperties().copyTo(pet.getPropertyTable());
						pet.rebuild();
						pet.setText("left", pet.getName());
						pet.setInt("price", price);
						petList.add(pet);
					}
				}
			}
			// Both branches must consume exactly the same layout before this trailing long, or it
			// is read from the wrong offset.
			this.lastTick = packet.readLong();
			break;
		case 4139: {
			Widget tradeRecords = MainMIDlet.findScreen("tdjy");
			if(tradeRecords == null) {
				// When missing, the record screen is opened as a child of the open "stal" panel.
				tradeRecords = ((Menu2)MainMIDlet.findScreen("stal")).openChild((Object)"tdjy");
				MainMIDlet.repaint();
				MainMIDlet.showPanel((Menu2)tradeRecords);
			}
			ItemList recordList = (ItemList)tradeRecords.find("tdrdlist");
			MainFrameHandler.instance.beginPage(recordList, packet.readShort(), packet.readShort(), tradeRecords.find("page"));
			MainMIDlet.hideLoading();
			MainMIDlet.repaint();
			MainMIDlet.resetKeys();
			((CheckBox)tradeRecords.find("lfmu")).setEnabled(MainFrameHandler.instance.pageCount > 1);
			short count = packet.readShort();
			for(; i < count; i++) {
				Record entry = new Record();
				entry.setText("left", packet.readString());
				entry.setInt("mid", packet.readShort());
				entry.setInt("right", packet.readInt());
				recordList.add(entry);
			}
			MainFrameHandler.instance.endPage((ItemList)null);
			break;
		}
		default:
			handled = false;
			break;
		}
		return handled;
	}

	protected int pageOffset = 0;

	public Label statusLabel;

	/**
	 * Stepped within 0..6 by 3091 and 3092, but 3075 sets it directly from the packet.
	 */
	protected byte phase;

	protected byte guildTaskCount;

	protected boolean paused;

	protected boolean dirty;

	/**
	 * The list entry that 3079, 3080, 3086 and 3092 update. It is cleared by 3090, 4132, and by
	 * 3092 when no update succeeded.
	 */
	protected Record selectedEntry;

	protected int originY;

	protected long lastTick;

	protected Player player;

	protected Vector items;

	public Widget cachedPanel;

	public Widget detailScreen;
}
