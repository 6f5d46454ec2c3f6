package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * A pet or monster actor (modules pet, bpet, mnst, ...): an Entity with its own skill list and
 * worn equipment by slot key. Field "batt": bit 0 = deployed to battle, bit 1 = shown on the map.
 */
public class Pet extends Entity {
	private final LinkedList skills = new LinkedList();
	private final Hashtable equipment = new Hashtable();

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

	/** Puts the equipment into the slot. */
	public final void equip(String slot, GameItem item) {
		equipment.put(slot, item);
	}

	/**
	 * The equipment in the slot; never null: an empty slot gets a placeholder item with the slot's
	 * default icon, kept for later calls.
	 */
	public final GameItem getEquip(String slot) {
		GameItem item = (GameItem) equipment.get(slot);
		if (item == null) {
			item = new GameItem();
			item.setString("icon", Formatter.iconName(slot));
			equipment.put(slot, item);
		}
		return item;
	}

	public final boolean isDeployed() {
		return (getByte("batt") & 1) != 0;
	}

	public final boolean isDisplayed() {
		return (getByte("batt") & 2) != 0;
	}

	/** The head image shown in the pet list. */
	public final AnimTemplate getHeadAnim() {
		throw new UnsupportedOperationException("pending: pets");
	}

	/** Rebuilds the sprite parts after the look ("anmt" or equipment) changed. */
	public final void updateAppearance() {
		throw new UnsupportedOperationException("pending: pets");
	}

	/** Applies a pet update reply (1800) read from the packet. */
	public final void update(Packet packet) {
		throw new UnsupportedOperationException("pending: pets");
	}

	/** The pet's field table (ClientCommandHandler copies a stall slot's pet fields into it). */
	public final PropertyTable getPropertyTable() {
		return data;
	}

	// Names other files call (same members)

	/** ClientCommandHandler's name for {@link #setLoading}. */
	public final void initialize(boolean loading) {
		setLoading(loading);
	}

	/** ClientCommandHandler's name for {@link #initCharacter}. */
	public final void rebuild() {
		initCharacter();
	}

	/** Player's name for {@link #getAnimation}. */
	public final Action getBody() {
		return getAnimation();
	}

	/** ClientCommandHandler's name for {@link #isDeployed}. */
	public final boolean isFighting() {
		return isDeployed();
	}

	/** ClientCommandHandler's name for {@link #isDisplayed}. */
	public final boolean isFollowing() {
		return isDisplayed();
	}
}
