/*
 * Wraps one container slot: its index, a category "cate", a count "num" and a child "item" record,
 * which is a GameItem or, in "pet" slots, a Pet. Getters guard against a missing or loading item
 * and return "", -1 or null in that case. Detail text is passed on to GameItem or built by
 * describePet for pets. getProperty supplies the icon, quality frame, count label and lock image
 * names that slot views show, and refresh announces "num1".
 */
package unnamed;

public final class ItemSlot extends Record {
	public ItemSlot() {
		super();
	}

	public ItemSlot(short index, String cate, Record item, short num) {
		// The filled constructor clears loading, so the slot's properties can be read at once.
		super();
		setInt("index", index);
		setString("cate", cate);
		setInt("num", num);
		setChild("item", item);
		loading = false;
	}
	
	/**
	 * @return info ve pet
	 * @param pet
	 */
	public static String describePet(Pet pet) {
		// A null or loading pet gives "Không". Each field line ends with formatLine's "<br/>" and
		// then another one, so a blank line separates the fields. Loyalty comes from getRatio over
		// "zc" and "zcm".
		if (pet == null || pet.isLoading()) 
			return "Không";
		
		StringBuffer sb = new StringBuffer();
		sb.append(pet.getName()).append("<br/>")
			.append(GameItem.formatLine("Cấp độ ", pet.getGrade())).append("<br/>")
			.append(GameItem.formatLine("Cấp độ đem theo", pet.getInt("cary") + "")).append("<br/>")
			.append(GameItem.formatLine("Yêu lực", pet.getString("yaol"))).append("<br/>")
			.append(GameItem.formatLine("Chủng tộc", Formatter.displayName(pet.getString("race")))).append("<br/>")
			.append(GameItem.formatLine("Độ trung thành", pet.getRatio("zc", "zcm")));
		return sb.toString();
		
	}

	@Override
	public final Record copy(Record record) {
		// The index is always copied, but the category, count and item only when an item is
		// present; the item goes through its own copy(null). A slot without an item is marked
		// loading in the copy.
		if (record == null) {
			record = new ItemSlot();
		}

		record.setInt("index", getShort("index"));
		Record item = this.getItem();
		if (item != null) {
			record.setString("cate", this.getString("cate"));
			record.setInt("num", getShort("num"));
			record.setChild("item", item.copy(null));
			record.loading = false;
		} else {
			record.loading = true;
		}
		return super.copy(record);
	}

	@Override
	public final Object getProperty(String property) {
		Object value = null;
		// The icon comes from the item once it has loaded; the pet placeholder is used only when
		// that gives nothing.
		if ("icon".equals(property) && !isLoading()) {
			if (this.getItem() != null && !this.getItem().isLoading()) {
				value = this.getItem().getIcon();
			}
			// A pet has no icon of its own: its slot shows the pet placeholder.
			if (value == null && "pet".equals(getCate())) {
				value = ImageLoader.instance.load("it_pet.cpng");
			}
		} else if ("icolo".equals(property)) {
			if (isLoading()) {
				value = null;
			} else {
				// The slot's own "color" wins. When it is empty, the loaded item's color is used,
				// and the mapping to frames is the same as in GameItem.
				String color = getString("color");
				if ("".equals(color)) {
					if (this.getItem() != null && !this.getItem().isLoading()) {
						color = getItem().getString("color");
					} else {
						color = "";
					}
				}

				if ("green".equals(color)) {
					value = "ioth_g.cpng";
				} else if ("blue".equals(color)) {
					value = "ioth_b.cpng";
				} else if ("purpl".equals(color)) {
					value = "ioth_p.cpng";
				} else if ("orage".equals(color)) {
					value = "ioth_o.cpng";
				}
			}
		} else if ("num1".equals(property)) {
			if (isLoading()) {
				value = null;
			} else {
				// The count label appears only for stacks of 2 or more; for example num 1 shows
				// nothing and num 5 shows "5".
				value = getShort("num") < 2
						? null
						: (new StringBuffer()).append(getShort("num"))
								.toString();
			}
		} else if ("lock1".equals(property)) {
			if (isLoading()) {
				value = null;
			} else {
				if ((this.getItem() != null) && !this.getItem().isLoading()) {
					// Lock 2 gives ui_lock01 and lock 1 gives ui_lock02; any other value gives no
					// icon.
					byte lock = this.getItem().getByte("lock");
					switch (lock) {
						case 2 :
							value = "ui_lock01.cpng";
							break;
						case 1 :
							value = "ui_lock02.cpng";
							break;
						default :
							value = null;
							break;
					}
				} else
					value = null;
			}
		} else {
			value = super.getProperty(property);
		}
		return value;
	}

	public final Record getItem() {
		return (Record) get("item");
	}

	/**
	 * A "pet" slot is described by describePet. Any other slot's item is cast to GameItem, so
	 * non-pet slots must hold GameItem records.
	 */
	public final String getDetail() {
		Record item = getItem();
		if (item == null || item.isLoading()) {
			return "";
		}
		if (this.getString("cate").equals("pet")) {
			return getPetDetail();
		}else{
			GameItem equip = (GameItem) item;
			return equip.getDetail();
		}
	}
	
	/**
	 * Non-pet slots get an extra quantity line after the detail; the early return keeps empty
	 * slots to just the (empty) detail.
	 */
	public final String getFullDetail(){
		StringBuffer sb = new StringBuffer();
		sb.append(getDetail());
		Record item = getItem();
		if (item == null || item.isLoading()) {
			return sb.toString();
		}
		if (this.getString("cate").equals("pet")) {
			// pet ko co so luong
		}else{
			sb.append("<br/>");
			sb.append(GameItem.formatLine("Số lượng", new Integer(getShort("num"))));
		}
		return sb.toString();
	}
	
	public final String getPetDetail() {
		return describePet((Pet) this.getItem());
	}

	/**
	 * Uses the shorter tooltip text from GameItem.getShortDetail.
	 */
	public final String getItemDetail() {
		Record item = getItem();
		if (item == null || item.isLoading()) {
			return "";
		}
		return ((GameItem) item).getShortDetail();
	}

	public final int getIndex() {
		return getShort("index");
	}

	public final String getCate() {
		return getString("cate");
	}

	/**
	 * -1 marks an empty or still-loading slot.
	 */
	public final int getItemId() {
		Record item = getItem();
		if (item == null || item.isLoading()) {
			return -1;
		}
		return item.getId();
	}

	public final String getItemName() {
		Record item = getItem();
		if (item == null || item.isLoading()) {
			return "";
		}
		return item.getName();
	}

	/**
	 * Unlike the other getters, this one returns the type even while the item is loading.
	 */
	public final String getItemKind() {
		Record item = getItem();
		if (item == null) {
			return "";
		} else {
			return item.getType();
		}
	}

	public final byte getPetRank() {
		Record item = getItem();
		if (item == null || item.isLoading()) {
			return -1;
		} else {
			return item.getByte("petr");
		}
	}

	public final int getNum() {
		return getShort("num");
	}

	/**
	 * "fmla" slots report "1", which matches the fixed price in buildRecipeInfo; other slots
	 * report the item's "price" string.
	 */
	public final String getPrice() {
		Record item = getItem();
		if (item == null) {
			return "";
		} else {
			return "fmla".equals(getString("cate"))
					? "1"
					: item.getString("price");
		}
	}

	@Override
	public final void refresh() {
		// Announcing "num1" makes views re-read the count label.
		super.refresh();
		notifyChanged("num1");
	}

	/** The field table of the slot's item (a pet's fields for a "pet" slot); null when empty. */
	public final PropertyTable getProperties() {
		Record item = getItem();
		return item == null ? null : item.data;
	}
}
