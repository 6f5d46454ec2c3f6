/*
 * Keeps a bag's item slots in the "itmzs" child list and acts as its own ItemFilter. getSlots
 * stores a filter mode in the shared mode field, then either places the stored slots at their own
 * indices (mode 1) or packs copies of the slots that matches accepts. getSlot, findItem, consume
 * and merge all work on the mode-1 layout. copy filters with whichever mode was stored last, so an
 * earlier getSlots call changes what a copy holds.
 */
package unnamed;

public final class ItemBag extends Record implements ItemFilter {


	public ItemBag() {
	}

	/**
	 * Record's constructor sets loading, so it is cleared here; the capacity is fixed at 25.
	 */
	public ItemBag(short id, int count) {
		setInt("id", id);
		setInt("capc", 25);
		this.count = count;
		loading = false;
	}

	/**
	 * index is a position in the mode-1 layout, so an empty position yields a fresh placeholder
	 * ItemSlot, not null.
	 */
	private ItemSlot getSlot(int index){
		return (ItemSlot) getSlots(1).get(index);
	}
	
	//=== ItemFilter Implementation - 过滤
	private int mode = 1;
	/**
	 * Returns 1 if the slot passes the current mode, else 0. Every listed mode rejects slots that
	 * are still loading, while mode 1 and any unlisted mode fall to the default and accept
	 * everything.
	 */
	@Override
	public final int matches(Object obj) {
		boolean matches = false;
		switch(mode){
		case 2:{//使用(itm)
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				GameItem item = (GameItem) slot.getItem();
				boolean cint = item.getByte("cnubt") == 1;
				if(cint) {
					matches = true;
				}
			}
			break;
		}
		case 3:{//自行寻找(pet)
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						!"prop".equals(slot.getString("cate"))
						&& slot.getPetRank() == 1
				) matches = true;
			}
			break;
		}
		case 4:{//休息(pet)
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						!"prop".equals(slot.getString("cate"))
						&& slot.getPetRank() == 0
				) matches = true;
			}
			break;
		}
		case 5:{//潜力丹
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& "qlz".equals(slot.getItemKind())
				) matches = true;
			}
			break;
		}
		case 6:{//学习(xys,zls,qlbcf)
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& ("xys".equals(slot.getItemKind()) || "zls".equals(slot.getItemKind()) || "qlbcf".equals(slot.getItemKind()))
				) matches = true;
			}
			break;
		}

		case 7:{//修炼
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& "xhz".equals(slot.getItemKind())
				) matches = true;
			}
			break;	
		}
		case 8:{        	//悟道
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& "fhz".equals(slot.getItemKind())
				) matches = true;
			}
			break;
		}
        case 9:{        	//指灰散
        	ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& "zhs".equals(slot.getItemKind())
				) matches = true;
			}
			break;	
        }
		case 10:{        	//修炼符
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& "xyf".equals(slot.getItemKind())
				) matches = true;
			}
			break;	
		}
		case 11:{        	//使用
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& (((GameItem)slot.getItem()).isUsable())
				) matches = true;
			}
			break;	
		}
		// The category picks the test: prop and fmla need cntra 1, pequp and equp need bind 0, fb
		// needs bind 0 and lock 0, and other categories fail. Mode 15 is the same test without the
		// fb branch.
		case 12:{        	//钱币坦克
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				String s = slot.getString("cate");
				boolean checked = false;
				if(
						"prop".equals(s)
						|| "fmla".equals(s)
				) checked = ((GameItem)slot.getItem()).getByte("cntra") == 1;
				else if("pequp".equals(s) || "equp".equals(s)){
					checked = ((GameItem)slot.getItem()).getByte("bind") == 0;
				}else if("fb".equals(s)){
					checked = ((GameItem)slot.getItem()).getByte("bind") == 0 && ((GameItem)slot.getItem()).getByte("lock")==0 ;
				}
				if(checked) matches = true;
			}
			break;	
		}
		case 13:{        	//魂晶寻找
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& ((GameItem)slot.getItem()).getType().equals("ps")
				) matches = true;
			}
			break;	
		}
		case 14:{//装备
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(!"prop".equals(slot.getString("cate"))
						&& slot.getPetRank() == 0
				){
					String slotKey = Formatter.slotKey(slot.getItemKind());
					if("bosom".equals(slotKey)
							||"hand".equals(slotKey)
							||"head".equals(slotKey)
							||"wrist".equals(slotKey)
					) matches = true;
				}
			}
			break;
		}
		case 15:{	//tank - equp
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				String cate = slot.getString("cate");
				boolean checked = false;
				if(
						"prop".equals(cate)
						|| "fmla".equals(cate)
				) checked = ((GameItem)slot.getItem()).getByte("cntra") == 1;
				else if("pequp".equals(cate) || "equp".equals(cate)){
					checked = ((GameItem)slot.getItem()).getByte("bind") == 0;
				}
				if(checked) matches = true;
			}
			break;
		}
		// Modes 16 and 17 reject prop and fmla. fb items, and others whose slot pet rank is not 1,
		// pass mode 16 with lock 0 and mode 17 with lock 1 or 2. The fb branch is tested first, so
		// pet rank does not matter for fb.
		case 16:{//护身符(prop,pequp,equp)
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				String s = slot.getString("cate");
				boolean checked = false;
				if(
						"prop".equals(s)
						|| "fmla".equals(s)
				) checked = false;
				else if("fb".equals(s)){
					checked = slot.getItem().getByte("lock") == 0;
				}else if(slot.getPetRank() != 1){
					checked = slot.getItem().getByte("lock") == 0;
				}
				if(checked) matches = true;
			}
			break;
		}
		case 17:{//护身符
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				String s = slot.getString("cate");
				boolean checked = false;
				if(
						"prop".equals(s)
						|| "fmla".equals(s)
				) checked = false;
				else if("fb".equals(s)){
					checked = slot.getItem().getByte("lock") == 2 || slot.getItem().getByte("lock") == 1;
				}else if(slot.getPetRank() != 1){
					checked = slot.getItem().getByte("lock") == 2 || slot.getItem().getByte("lock") == 1;
				}
				if(checked) matches = true;
			}
			break;
		}
			
		case 18:{//易花石 prop
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				if(
						"prop".equals(slot.getString("cate"))
						&& "yhs".equals(slot.getItemKind())
				) matches = true;
			}
			break;
		}
		case 19:{//未锁定的非道具、非装备物品
			ItemSlot slot = (ItemSlot) obj;
			if(!slot.isLoading()){
				String s = slot.getString("cate");
				if(
						!"prop".equals(s)
						&& !"fmla".equals(s)
						&& !"equp".equals(s)
						&& !"pequp".equals(s)
						&& slot.getItem().getByte("lock") != 2
						&& slot.getItem().getByte("lock") != 1
				) matches = true;
			}
			break;
		}
		default:{//默认不过滤
			matches = true;
		}
		}
		return matches ? 1 : 0;
	}

	/**
	 * Returns exactly capc entries. In mode 1 the stored slots are taken in list order and each
	 * goes to the position equal to its index field, with new empty ItemSlots filling the gaps; a
	 * loading slot takes the current position whatever its index. Example: capc 25 with slots at
	 * indices 0 and 3 gives blanks at 1, 2 and 4 to 24. Slots must be in ascending index order: a
	 * slot whose index is already passed, or is capc or more, is never placed, and neither is any
	 * slot after it.
	 */
	public final LinkedList getSlots(int mode){
		boolean modify = false;
		LinkedList slots = getChildList("itmzs");
		if(mode == 1){
			modify = true;
			this.mode = mode;
		}else{
			this.mode = mode;
			LinkedList ret = new LinkedList();
			// Other modes copy the matching slots, so the stored list is left intact, and fill
			// positions from 0 regardless of index; matches beyond capc are dropped.
			FilteredCursor fc = slots.filter(this);
			ItemSlot slot, nextSlot;
			if(fc.hasNext()){
				slot = (ItemSlot) fc.nextItem();
				while(slot != null){
					nextSlot = fc.hasNext() ? (ItemSlot) fc.nextItem() : null;
					ret.add(slot.copy(null));
					slot = nextSlot;
				}
			}
			slots = ret;
		}

		LinkedList laidOut = new LinkedList();
		ItemSlot slot = (ItemSlot) slots.first();
		ItemSlot nextSlot;
		for(int i = 0, size = getInt("capc");i < size; i++ ){
			if(slot == null){
				laidOut.add(new ItemSlot());
			}else{
				if(!modify || slot.isLoading() || i == slot.getShort("index")){
					// The successor is read first because the slot is itself a list node, and
					// adding it to laidOut can relink it.
					nextSlot = (ItemSlot) slot.next();
					laidOut.add(slot);
					slot = nextSlot;
				}else{
					laidOut.add(new ItemSlot());
				}

			}
		}
		return laidOut;
	}

	/**
	 * Lowers the count of the slot at layout position index only if the caller's type and id match
	 * what the slot holds; on a mismatch it logs msg with both sides and changes nothing. A bag
	 * loaded as spck compares the slot's type and id, while any other bag, including one from the
	 * two-argument constructor, compares category and item id. Example: num 5 less 3 leaves 2;
	 * less 5 or more empties the slot through beginLoading.
	 */
	public final void consume(int index, String type, int id, int num, String msg){
		ItemSlot slot = getSlot(index);
		String heldType;
		int heldId;
		if(isModule("spck")) {
			heldType = slot.getString("type");
			heldId = slot.getId();
		}
		else{
			heldType = slot.getString("cate");
			heldId = slot.getItemId();
		}
		if(type.equals(heldType) && id == heldId){
			int left = slot.getShort("num") - num;
			if(left <= 0) slot.beginLoading();
			else slot.setInt("num", left);
			slot.refresh();
		}else{
			Logger.warn("\u027e\ufffd\ufffd\ufffd\ufffd\u01b7\u02a7\ufffd\ufffd->"+msg+":"+index+" "+type+" "+id+" : "+heldType+" "+heldId);
		}
	}

	/**
	 * Places an incoming slot at the position its index names: an empty (loading) target receives
	 * a copy of it, and an occupied one sums the counts, e.g. 3 held and 4 incoming give 7.
	 */
	public final void merge(ItemSlot slot){
		ItemSlot targetSlot = getSlot(slot.getShort("index"));
		if(targetSlot.isLoading()) slot.copy(targetSlot);
		else targetSlot.setInt("num", targetSlot.getShort("num") + slot.getShort("num"));
		targetSlot.refresh();
	}
	
	/**
	 * Walks the mode-1 layout, blank placeholders included, and returns the first slot with a
	 * matching category and item id, or null. It also resets the filter mode to 1.
	 */
	public final ItemSlot findItem(String cate, int id){
		ItemSlot slot = null;
		ListNode slotNode = getSlots(1).first();
		ItemSlot candidate;
		while (slotNode != null) {
			candidate = (ItemSlot) slotNode;
			String slotCate = candidate.getString("cate");
			if(cate.equals(slotCate) && id == candidate.getItemId()){
				return candidate;					
			}
			slotNode = slotNode.next();
		}
		return slot;
	}
	
	public final ItemSlot findItemByKind(String cate, String itmk){
		ItemSlot slot = null;
		ListNode slotNode = getSlots(1).first();
		ItemSlot candidate;
		while (slotNode != null) {
			candidate = (ItemSlot) slotNode;
			String slotCate = candidate.getString("cate");
			if(cate.equals(slotCate) && itmk.equals(candidate.getItemKind())){
				return candidate;					
			}
			slotNode = slotNode.next();
		}
		return slot;
	}


	private int count;

	public final LinkedList getItems(){
		return getSlots(1);
	}

	/**
	 * Writes this bag's id, count and a capacity of 25 into bag (a new one if obj is null). It
	 * adds copies of the stored slots that pass the current mode, or one empty ItemSlot if none
	 * do. Record.copy then sets the module name, the definition, a copy of data and this bag's
	 * loading flag.
	 */
	@Override
	public final Record copy(Record obj){
		ItemBag bag = (ItemBag) obj;
		if(bag == null) bag = new ItemBag();

		bag.setInt("id", getId());
		bag.setInt("capc", 25);
		bag.count = count;
		bag.loading = false;
		FilteredCursor fc = getChildList("itmzs").filter(this);
		ItemSlot slot, nextSlot;
		if(fc.hasNext()){
			slot = (ItemSlot) fc.nextItem();
			while(slot != null){
				nextSlot = fc.hasNext() ? (ItemSlot) fc.nextItem() : null;
				bag.addChild("itmzs", slot.copy(null));
				slot = nextSlot;
			}
		}
		else bag.addChild("itmzs", new ItemSlot());	
		return super.copy(bag);
	}

	/** Empties the player's own stall (Player.getStall). */
	public final void reset() {
		getChildList("itmzs").clear();
		refresh();
	}
}
