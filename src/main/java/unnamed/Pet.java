package unnamed;

import java.io.DataInputStream;

/**
 * A pet or monster actor (modules pet, bpet, mnst, ...): an Entity with its own skill list and
 * worn equipment in the fields of its slot keys. Field "batt": bit 0 = deployed to battle, bit 1 =
 * shown on the map.
 */
public class Pet extends Entity {
	/** The equipment slots of a pet (the detail screen's slots). */
	public static final String[] SLOTS = { "bosom", "neckp", "hufu" };
	/** A pet update (3322) carries the first this many of Player.statNames: the role's stats without its fight values. */
	private static final int STATS = 13;

	private final LinkedList skills = new LinkedList();

	public Pet() {
	}

	public Pet(DataInputStream stream, String module) {
		super(stream, module);
	}

	/** Copies into entity, or into a new Pet when it is null. */
	@Override
	public Entity copyTo(Entity entity) {
		return super.copyTo(entity == null ? new Pet() : entity);
	}

	/** The pet's skills (GameItems of module "skil"). */
	public final LinkedList getSkills() {
		return skills;
	}

	public final void addSkill(GameItem skill) {
		skills.add(skill);
	}

	/** Removes the skill with that id. */
	public final void removeSkill(int id) {
		ListNode node = skills.first();
		skills.clear();
		while (node != null) {
			ListNode following = node.next();
			if (((GameItem) node).getId() != id) {
				skills.add(node);
			}
			node = following;
		}
	}

	/** The skill with that id, or null. */
	public final GameItem findSkill(int id) {
		for (ListNode node = skills.first(); node != null; node = node.next()) {
			if (((GameItem) node).getId() == id) {
				return (GameItem) node;
			}
		}
		return null;
	}

	/** Puts the equipment into the slot (the field of the slot key, as the 3338 pet has it). */
	public final void equip(String slot, GameItem item) {
		put(slot, item);
	}

	/**
	 * The equipment in the slot; never null: an empty slot gets a placeholder item with the slot's
	 * default icon, kept for later calls.
	 */
	public final GameItem getEquip(String slot) {
		GameItem item = (GameItem) get(slot);
		if (item == null) {
			item = new GameItem();
			item.setString("icon", Formatter.iconName(slot));
			put(slot, item);
		}
		return item;
	}

	/** A view's value: an equipment slot (SLOTS) shows its item or placeholder, other keys as an Entity's. */
	@Override
	public Object getProperty(String key) {
		for (int i = 0; i < SLOTS.length; i++) {
			if (SLOTS[i].equals(key)) {
				return getEquip(key);
			}
		}
		return super.getProperty(key);
	}

	public final boolean isDeployed() {
		return (getByte("batt") & 1) != 0;
	}

	public final boolean isDisplayed() {
		return (getByte("batt") & 2) != 0;
	}

	/** The head shown in the pet list: its look ("anmt") as an animation of its own, or null without one. */
	public final AnimTemplate getHeadAnim() {
		AnimTemplate look = getAnimTemplate();
		return look == null ? null : look.instantiate((AnimTemplate) null, false);
	}

	/** After the look ("anmt") changed: the map's pet head shows the new one if this is the deployed pet. */
	public final void updateAppearance() {
		if (this == Player.instance.getDeployedPet() && ClientCommandHandler.instance.battleInfo != null) {
			ClientCommandHandler.instance.battleInfo.setAction(getAnimation());
		}
	}

	/** Applies a pet update (3322) read from the packet: its stats, in the order of Player.statNames. */
	public final void update(Packet packet) {
		for (int i = 0; i < STATS; i++) {
			readValue(Player.statNames[i], packet.reader.stream);
		}
	}

	/** The pet's field table (ClientCommandHandler copies a stall slot's pet fields into it). */
	public final PropertyTable getPropertyTable() {
		return data;
	}
}
