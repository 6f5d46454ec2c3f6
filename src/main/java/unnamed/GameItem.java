/*
 * Builds the HTML-like detail text for one inventory record and picks a builder by the record's
 * module. Equipment goes through getDetail and buildEquipInfo, props through buildPropInfo, "fmla"
 * records through buildRecipeInfo, "fb" records through buildSkillInfo and "skil" records through
 * getSkillDetail. Each builder fills a StringBuffer with "[tag]:value<br/>" lines from formatLine
 * and colored spans from DateFormatter.wrapTag, reading fields by short keys and walking child
 * lists held in ListRef children. Several sections read shared state from Player.instance (fabao
 * item, suits, equipped slots, options) and from GameController.instance's extra table.
 * getProperty supplies image names for the item's icon and quality frame, and refresh re-announces
 * "lock1" after the base refresh.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class GameItem extends Record {
	/**
	 * Every label line in this class and in ItemSlot comes from here. The value goes through
	 * StringBuffer.append(Object), so a null value prints "null"; for example formatLine("X", new
	 * Integer(5)) gives "[X]:5<br/>".
	 */
	public static String formatLine(String tag, Object value) {
		StringBuffer s = new StringBuffer();
		s.append("[").append(tag).append("]:").append(value).append("<br/>");
		return s.toString();
	}

	/**
	 * Builds the detail for "fb" records in this order: a header with the lock marker, then type,
	 * grade and level lines, then the "ls" attribute list in yellow, then each "juex" entry in
	 * purple followed by numbered markers for its "jej" sub-entries, and last "desc". The "ls",
	 * "juex" and "jej" children are cast to ListRef and dereferenced without a null check.
	 */
	private String buildSkillInfo() {
		StringBuffer s = new StringBuffer();
		s.append(getName()).append(
				(this.getByte("lock") == 2) ? ("(" + "Khoá" + ")") : "");
		s.append("<br/>");
		s.append(getByte("bind") == 0 ? ("Trang bị bị ") : "Đã khoá ");
		s.append("<br/>");
		s.append(formatLine("Loại ", Formatter.typeName(getType())));
		s.append(formatLine("Cấp độ ", getGrade()));
		s.append(formatLine("Cấp pháp bảo ", getString("level")));

		ListRef xspList = (ListRef) getChild("ls");
		LinkedList list = xspList.getList();
		s.append(DateFormatter.wrapTag(
				(formatLine("Linh tuỷ ", "")), "sp", new String[]{"ct","yellow"}));

		ListNode node = list.first();
		while (node != null) {
			Record data = (Record) node;
			String key = data.getString("tag");
			int value = data.getInt("value");
			// Entries whose value is zero are left out entirely. "value1" is appended as "+value1"
			// only when it is nonzero, so value 12 with value1 3 renders "12+3".
			if (value != 0) {
				StringBuffer buf = new StringBuffer();
				buf.append("Tăng").append(Formatter.attributeName(key)).append(value);
				int value1 = data.getInt("value1");
				if (value1 != 0) {
					buf.append("+").append(value1);
				}
				String str = DateFormatter.wrapTag(buf.toString(), "sp",
						new String[]{"ct", "yellow"});
				s.append("  ").append(str).append("<br/>");
			}
			node = node.next();
		}

		ListRef juexRef = (ListRef) getChild("juex");
		LinkedList juexList = juexRef.getList();
		s.append(DateFormatter.wrapTag(
				(formatLine("Tuyệt học", "")), "sp", new String[]{"ct", "purpl"}));
		node = juexList.first();
		// This counts the entries already seen, so the hiding check below fires on the entry at
		// index 3.
		int jueXCount = 0;
		while (node != null) {
			Record data = (Record) node;
			String name = data.getString("name");
			// the fourth entry stays hidden below level 10
			if (jueXCount == 3 && this.getInt("level") < 10) {
				name = "???";
			}
			jueXCount++;

			StringBuffer buf = new StringBuffer();
			buf.append("  ").append(name).append("  ");
			s.append(DateFormatter.wrapTag(buf.toString(), "sp",
					new String[]{"ct", "purpl"}));
			// A name containing "?" skips its sub-entries, which includes the hidden one. The node
			// has to be advanced before continue, or the loop would never end.
			if (name.indexOf("?") != -1) {
				s.append("<br/>");
				node = node.next();
				continue;
			}

			ListRef jejRef = (ListRef) data.getChild("jej");

			LinkedList jejList = jejRef.getList();
			ListNode jejNode = jejList.first();
			int jexCount = 0;
			while (jejNode != null) {
				Record jejEntry = (Record) jejNode;
				jejEntry.getString("string0");
				int minLevel = jejEntry.getInt("int1");

				jexCount++;
				// The last sub-entry gets no trailing slash, so three sub-entries render as
				// "1/2/3".
				String separator = jejNode == jejList.last() ? "" : "/";
				// Entries whose "int1" (minLevel) is above this item's level show red; the others show green.
				String color = (this.getInt("level") < minLevel) ? "red" : "green";
				StringBuffer countText = new StringBuffer();
				countText.append(jexCount).append(separator);

				String span = DateFormatter.wrapTag(countText.toString(), "sp",
						new String[]{"ct", color});
				s.append(span);
				jejNode = jejNode.next();
			}
			s.append("<br/>");
			node = node.next();
		}
		s.append(getString("desc"));
		return s.toString();
	}

	/**
	 * Lists the "hsx" gems whose "value" parses to a nonzero int. Integer.parseInt throws
	 * NumberFormatException on non-numeric text. The line shows the original string rather than
	 * the parsed number, and a "canm" byte of 0 adds the suffix.
	 */
	private String buildSocketInfo() {
		LinkedList gems = getGemList();
		StringBuffer sb = new StringBuffer();
		for (ListNode pnode = gems.first(); pnode != null; pnode = pnode.next()) {
			Record data = (Record) pnode;
			String name = data.getString("tag");
			String value = data.getString("value");
			int valueInt = Integer.parseInt(value);

			if (valueInt != 0) {
				String suffix = data.getByte("canm") == 0
						? "(Không thể di chuyển)"
						: "";
				sb.append("  ").append(Formatter.attributeName(name)).append("+")
						.append(value).append(suffix).append("<br/>");
			}
		}
		return sb.toString();
	}

	/**
	 * Returns "" when "suid" is 0, when the player has no suit table, or when that table has no
	 * entry for the id. The table is looked up with an Integer key.
	 */
	private String buildSuitInfo() {
		String result = "";
		int suitId = getInt("suid");

		System.out.println("套装ID======" + suitId);
		if (suitId == 0 || Player.instance.getSuits() == null) {
			return result;
		} else {
			Record data = (Record) Player.instance.getSuits()
					.get(new Integer(suitId));
			if (data == null) {
				return result;
			}
			StringBuffer sb = new StringBuffer();

			// "size" is the suit's declared piece total and is used only as the denominator. It is
			// never compared with the length of the "eidn" list.
			int size = data.getByte("size");
			System.out.println("Group=======" + data.getChild("eidn"));
			System.out.println("list=====" + ((ListRef) data.getChild("eidn")).getList());
			ListRef pieceRef = (ListRef) data.getChild("eidn");
			ListNode pieceNode = pieceRef.getList().first();
			int count = 0;
			while (pieceNode != null) {
				Record piece = (Record) pieceNode;
				int pieceId = piece.getInt("int0");
				// Only pieces for which hasEquipSrc returns exactly 1 count, shown as count/size,
				// e.g. "(2/5)".
				if (Player.instance.hasEquipSrc(pieceId) == 1) {
					count++;
				}
				pieceNode = pieceNode.next();
			}
			sb.append(DateFormatter.wrapTag(
					formatLine("Bộ đồ ",
							data.getName() + "(" + count + "/" + size + ")"),
					"sp", new String[]{"ct", "purpl"}));
			ListRef list = (ListRef) data.getChild("sues");
			ListNode node = list.getList().first();
			while (node != null) {
				Record bonus = (Record) node;
				// Each bonus line is labelled with its piece count; for example byte0 2 gives the
				// label "2Món".
				byte pieceCount = bonus.getByte("byte0");
				String effect = bonus.getString("string1");
				sb.append("  ").append(formatLine(pieceCount + "Món", effect));
				node = node.next();
			}
			sb.append(data.getString("desc"));
			return sb.toString();
		}
	}

	/**
	 * Shared by getDetail and getShortDetail. The name is drawn in the item's own "color", and the
	 * marker is added when either "god" or "bind" is nonzero.
	 */
	private String buildEquipInfo() {
		StringBuffer s = new StringBuffer();
		s.append(
				DateFormatter.wrapTag(
						getName() + (getByte("god") == 0 && getByte("bind") == 0
								? ""
								: "(Đã khoá)"),
						"sp", new String[]{"ct", this.getString("color")}))
				.append("<br/>");

		// An empty "sex" adds nothing; otherwise "(formatted sex)" is appended to the type label.
		String sex = "".equals(getString("sex")) ? "" : ("("
				+ Formatter.sexName(getString("sex")) + ")");
		s.append(formatLine("Loại", Formatter.typeName(this.getType()) + sex));
		String job = "".equals(getString("job"))
				? ""
				: Formatter.displayName(getString("job"));
		// The faction line appears only when the formatted job name is non-empty.
		if (!"".equals(job)) {
			s.append(formatLine("Môn phái", job));
		}
		s.append(formatLine("Cấp độ ", getGrade()));
		// Durability is shown as current/max, for example "30/100".
		s.append(formatLine("Độ bền ",
				getInt("wearcur") + "/" + getInt("wearmax")));
		s.append(formatLine("Giá bán ra ", new Integer(getInt("price"))));
		return s.toString();
	}

	/**
	 * The learned/unlearned tag depends on whether GameController's extra table holds this
	 * record's id as an Integer key. The sale price is fixed at 1, which matches ItemSlot.getPrice
	 * returning "1" for "fmla" slots.
	 */
	private String buildRecipeInfo() {
		StringBuffer s = new StringBuffer();
		s.append(DateFormatter.wrapTag(getName(), "sp", new String[]{"ct", "green"}));
		s.append(
				GameController.instance.getExtraTable()
						.containsKey(new Integer(getId())) ? ("[Đã học]")
								: "[Chưa học]")
				.append("<br/>");
		s.append(formatLine("Loại", "Phối phương"));
		s.append(formatLine("Kĩ năng cần",
				Formatter.skillName(getString("tag")) + getInt("nsklv") + "cấp"));
		s.append(formatLine("Tiêu hao hoạt lực", getString("vity")));
		s.append(formatLine("Giá bán ra", new Integer(1)));
		// "cntra" 1 means tradable and 2 means locked; any other value falls back to the
		// not-tradable text. buildPropInfo repeats the same mapping.
		byte trade = getByte("cntra");
		String tradeText = "Không thể giao dịch";
		if (trade == 1) {
			tradeText = "Có thể giao dịch";
		} else if (trade == 2) {
			tradeText = "Đã khoá (Không thể giao dịch)";
		}
		s.append(formatLine("Giao dịch", tradeText)).append("<br/>");
		s.append(getString("desc"));
		return s.toString();
	}

	/**
	 * Builds the full prop text: the lines from getShortDetail's prop branch plus the stack limit
	 * "numax", the trade line and "desc".
	 */
	private String buildPropInfo() {
		StringBuffer s = new StringBuffer();
		s.append(getName()).append("<br/>");
		s.append(formatLine("Loại", Formatter.propTypeName(getType())));
		s.append(formatLine("Cấp độ ", getGrade()));
		s.append(formatLine("Giá bán ra", new Integer(getInt("price"))));
		s.append(formatLine("Cộng tầng", new Integer(getInt("numax"))));
		LinkedList effects = getEffects();
		StringBuffer sb = new StringBuffer();
		int effectCount = 0;
		ListNode node = effects.first();
		while (node != null) {
			Effect data = (Effect) node;
			sb.append(data.getString("desc")).append("<br/>");
			node = node.next();
			effectCount++;
		}
		// A single effect goes on the label line itself. Several effects get an empty label line
		// followed by one line each, and with no effects there is no label at all.
		if (effectCount > 0) {
			if (effectCount > 1) {
				s.append(formatLine("Hiệu quả ", ""));
				s.append(sb.toString());
			} else {
				s.append(formatLine("Hiệu quả ", sb.toString()));
			}
		}
		byte trade = getByte("cntra");
		String tradeText = "Không thể giao dịch";
		if (trade == 1) {
			tradeText = "Có thể giao dịch";
		} else if (trade == 2) {
			tradeText = "Đã khoá (Không thể giao dịch)";
		}
		s.append(formatLine("Giao dịch", tradeText));
		s.append(getString("desc"));
		return s.toString();
	}

	@Override
	public final Record copy(Record record) {
		if (record == null) {
			record = new GameItem();
		}
		return super.copy(record);
	}

	@Override
	public final Object getProperty(String property) {
		Object value = null;
		if ("icolo".equals(property)) {
			if (!isLoading()) {
				String colo = getString("color");
				if ("green".equals(colo)) {
					value = "ioth_g.cpng";
				} else if ("blue".equals(colo)) {
					value = "ioth_b.cpng";
				} else if ("purpl".equals(colo)) {
					value = "ioth_p.cpng";
				} else if ("orage".equals(colo)) {
					value = "ioth_o.cpng";
				}
			}
		} else if ("icon".equals(property)) {
			// For "fb" skills the icon is enabled only when the fabao item is loaded and its level
			// is at least this skill's "grade". Any other skill with "caus" 0 is always disabled.
			// Because the state is changed in place, the super.getIcon() value returned below
			// carries it.
			if (isModule("skil")) {
				if ("fb".equals(getString("type"))) {
					Record fabaoOwner = Player.instance.getFabaoItem();
					if (fabaoOwner != null && !fabaoOwner.isLoading()) {
						IconState icon = (IconState) super.getIcon();
						icon.setHighlighted(false);
						if (fabaoOwner.getInt("level") < getShort("grade")) {
							icon.setDisabled();
						} else {
							icon.setEnabled();
						}
					}
				} else if (getByte("caus") == 0) {
					IconState icon = (IconState) super.getIcon();
					icon.setHighlighted(false);
					icon.setDisabled();
				}

			}
			value = super.getIcon();
		} else if ("lock1".equals(property)) {
			// no lock icon is returned for this item
			if (!isLoading()) {
				this.getByte("lock");
				MainMIDlet.isSlowBlinkOn();
				MainMIDlet.isMediumBlinkOn();
				MainMIDlet.isFastBlinkOn();
			}
		} else {
			value = super.getProperty(property);
		}
		return value;
	}

	/**
	 * Items in both the "equp" and "pequp" modules count as equipment for building details.
	 */
	public final boolean isEquipped() {
		return isModule("equp") || isModule("pequp");
	}

	/**
	 * Equipment text starts with buildEquipInfo. It then adds, where present, the "lsx" list, the
	 * socket section, the "xhsx" section, the player's options for this id and the suit section.
	 * Other records are dispatched in the order prop, fmla, fb, skil, and anything else gives "".
	 */
	public final String getDetail() {
		if (isEquipped()) {
			StringBuffer s = new StringBuffer();
			s.append(buildEquipInfo());

			ListRef xspList = (ListRef) getChild("lsx");
			LinkedList list = xspList.getList();
			// The header shows "+lsxn" only when that byte is nonzero.
			if (list.size() > 0) {
				s.append(
						DateFormatter
								.wrapTag(formatLine("Linh",
										getByte("lsxn") == 0
												? ""
												: ("+" + getByte("lsxn"))),
										"sp", new String[]{"ct", "green"}));

				ListNode node = list.first();
				while (node != null) {
					Record data = (Record) node;
					String key = data.getString("tag");
					int value = data.getInt("value");
					if (value != 0) {
						StringBuffer line = new StringBuffer();
						line.append("Tăng").append(Formatter.attributeName(key))
								.append(value);
						int value1 = data.getInt("value1");
						if (value1 != 0) {
							line.append("+").append(value1);
						}
						s.append("  ").append(line.toString()).append("<br/>");
					}
					node = node.next();
				}
			}

			// The socket section appears only when the maximum "hsxm" is above 0, and gem lines
			// only when at least one socket is filled ("hsxc").
			if (getByte("hsxm") > 0) {
				byte n = getByte("hsxc");
				s.append(
						DateFormatter.wrapTag(
								formatLine("Hồn", n + "/" + getByte("hsxm")),
								"sp", new String[]{"ct", "blue"}));

				if (n > 0) {
					s.append(buildSocketInfo());
				}
			}

			ListRef xhsxList = (ListRef) getChild("xhsx");
			LinkedList xhsx = xhsxList.getList();
			if (xhsx.size() > 0) {
				// If the player is not wearing this item, the raw "int1" percentages are listed.
				// If it is worn, they are raised by the bonus worked out below.
				if (Player.instance.findEquipById(getId()) == null) { // ko dang
																	// mac
					s.append(DateFormatter.wrapTag(
							formatLine("Tục hồn", ""), "sp",
							new String[]{"ct", "orage"}));
					ListNode node = xhsx.first();
					while (node != null) {
						Record data = (Record) node;
						String name = data.getString("string0");
						int value = data.getInt("int1");
						s.append("  ").append(Formatter.attributeName(name)).append(value)
								.append("%<br/>");
						node = node.next();
					}
				} else { // dang mac roi
					// Counts equipped slots whose item is loaded and has a non-empty "xhsx" list.
					// Each slot's getItem result is dereferenced without a null check.
					int num = 0;
					int j = 0;
					while (j < Player.instance.equipSlotNames.length) {
						Record data = Player.instance
								.getItem(Player.instance.equipSlotNames[j]);
						if (!data.isLoading() && ((ListRef) data.getChild("xhsx"))
								.getList().size() > 0) {
							num++;
						}
						j++;
					}

					// The bonus is the count minus one, floored at 0; for example 4 such slots add
					// 3 to every percentage, and 0 or 1 slot adds nothing.
					int bonus;
					if (num <= 1) { // moi mac co 1 cai hoac ko co gi
						bonus = 0;
					} else { // co nhieu cai
						bonus = num - 1;
					}
					s.append(DateFormatter.wrapTag(
								formatLine("Tục hồn ", num + "/9"), "sp",
								new String[]{"ct", "orage"}));
					ListNode node = xhsx.first();
					while (node != null) {
						Record data = (Record) node;
						String name = data.getString("string0");
						int value = data.getInt("int1") + bonus;
						s.append("  ").append(Formatter.attributeName(name)).append("+")
								.append(value).append("%<br/>");
						node = node.next();
					}
				}
			}

			// Only the first pair is shown, so a non-null result must have at least two elements,
			// name then value.
			String[] fu = Player.instance.getOptions(getId());
			if (fu != null) { // co phu hon
				s.append(formatLine("Phụ hồn", ""));
				s.append(DateFormatter
						.wrapTag((new StringBuffer()).append(Formatter.attributeName(fu[0])).append("+")
								.append(fu[1]).toString(), "sp", new String[]{"ct", "green"}));
			}

			s.append(buildSuitInfo());
			return s.toString();
		}
		return isModule("prop")
				? buildPropInfo()
				: (isModule("fmla")
						? buildRecipeInfo()
						: (isModule("fb") ? buildSkillInfo() : isModule("skil") ? getSkillDetail() : ""));
	}

	/**
	 * Builds the shorter tooltip. Equipment shows only buildEquipInfo, and props leave out the
	 * stack limit, trade line and desc. "fmla" and "fb" records get the same text as getDetail,
	 * while skills and anything else give "".
	 */
	public final String getShortDetail() {
		if (isEquipped()) {
			return buildEquipInfo();
		}
		if (isModule("prop")) {
			StringBuffer s = new StringBuffer();
			s.append(getName()).append("<br/>");
			s.append(formatLine("Loại", Formatter.propTypeName(getType())));
			s.append(formatLine("Cấp độ ", getGrade()));
			s.append(formatLine("Giá bán ra", new Integer(getInt("price"))));
			LinkedList effects = getEffects();
			StringBuffer sb = new StringBuffer();
			int effectCount = 0;
			ListNode node = effects.first();
			while (node != null) {
				Effect data = (Effect) node;
				sb.append(data.getString("desc")).append("<br/>");
				node = node.next();
				effectCount++;
			}
			if (effectCount > 0) {
				if (effectCount > 1) {
					s.append(formatLine("Hiệu quả ", ""));
					s.append(sb.toString());
				} else {
					s.append(formatLine("Hiệu quả ", sb.toString()));
				}
			}
			return s.toString();
		}
		return isModule("fmla")
				? buildRecipeInfo()
				: (isModule("fb") ? buildSkillInfo() : "");
	}

	/**
	 * Returns "" while loading. Passive skills ("zylx" equal to "bdjn") have no cost line. Active
	 * skills show the first nonzero of "mpuse", "lquse" and "hluse", so mpuse 0 with lquse 5
	 * renders "5" plus the rage-point label. If all three are zero, the result is 0 with the last
	 * label.
	 */
	public final String getSkillDetail() {
		StringBuffer s = new StringBuffer();
		if (isLoading()) {
			return "";
		}
		s.append(getName()).append("<br/>");
		String yyStr = getString("zylx");
		String yyName = "Chủ động ";
		if ("bdjn".equals(yyStr)) {
			yyName = "Bị động ";
		}
		s.append(formatLine("Loại", yyName));
		if (!"Bị động ".equals(yyName)) {
			int con = getInt("mpuse");
			String cc = "điểm pháp lực ";
			if (con == 0) {
				con = getInt("lquse");
				cc = "điểm nộ khí ";
			}
			if (con == 0) {
				con = getInt("hluse");
				cc = "điểm hoạt lực ";
			}
			s.append(formatLine("tiêu hao ", con + cc));
		}
		s.append(formatLine("Hiệu quả ", getString("desc"))).append("<br/>");
		// The red requirement line appears under the same condition that disables the icon in
		// getProperty: the fabao level is below "grade".
		if ("fb".equals(getString("type"))) {
			Record fabaoOwner = Player.instance.getFabaoItem();
			if (fabaoOwner != null && !fabaoOwner.isLoading()) {
				if (getShort("grade") > fabaoOwner.getInt("level")) {
					s.append(DateFormatter.wrapTag("Cần cấp độ pháp bảo:"
							+ getShort("grade"), "sp", new String[]{"ct", "red"}))
							.append("<br/>");
				}
			}
		}
		return s.toString();
	}

	/**
	 * Only a "cnuse" byte of exactly 1 means usable.
	 */
	public final boolean isUsable() {
		return getByte("cnuse") == 1;
	}

	/**
	 * The "efcts" child must exist as a ListRef.
	 */
	public final LinkedList getEffects() {
		ListRef effectsList = (ListRef) getChild("efcts");
		return effectsList.getList();
	}

	/**
	 * Gems live in the "hsx" child list, which buildSocketInfo walks.
	 */
	public final LinkedList getGemList() {
		ListRef gemList = (ListRef) getChild("hsx");
		return gemList.getList();
	}

	@Override
	public final void refresh() {
		super.refresh();
		notifyChanged("lock1");
	}
}
