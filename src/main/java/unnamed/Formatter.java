package unnamed;

/**
 * Code to display-name tables: jobs, sexes, item and prop types, attributes, stages, slots and
 * their icons, guild buildings, network settings. The tables are read by reload().
 */
public final class Formatter {

	private Formatter() {
	}

	/** (Re)reads the name tables, after startup and after an update. */
	public static void reload() {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a code (titles, posts, attributes, formations). */
	public static String lookupName(String code) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a job (school) code. */
	public static String jobName(String job) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a sex code. */
	public static String sexName(String sex) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of an item type. */
	public static String typeName(String type) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a consumable (prop) type. */
	public static String propTypeName(String type) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of an attribute key (gem, bonus and skill effect lines). */
	public static String attributeName(String key) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a life-skill tag. */
	public static String skillName(String tag) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a pet race. */
	public static String displayName(String race) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a "faof" code. */
	public static String faofName(String faof) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a cultivation stage (skillTable row name). */
	public static String format(String tag) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display text of a task state. */
	public static String formatState(String state) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The equipment slot key of an item type: head, bosom, feet, hand, wrist, belt, waist, finger, neck, fabao ("fb"). */
	public static String slotKey(String type) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The empty-slot icon of an equipment slot key. */
	public static String iconName(String slot) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The display name of a guild building tag. */
	public static String getBuildingName(String tag) {
		throw new UnsupportedOperationException("pending: data");
	}

	/** The label of a network setting code ("cmwap", ...). */
	public static String getLabel(String setting) {
		throw new UnsupportedOperationException("pending: data");
	}

	// Names other files call (same members)

	/** Player's name for {@link #format} (the skill table's row name). */
	public static String tableEntryName(String tag) {
		return format(tag);
	}

	/** ItemMenuHandler's name for {@link #slotKey}. */
	public static String toTypeCode(String type) {
		return slotKey(type);
	}

	/** ItemMenuHandler's name for {@link #attributeName} (the gem's tag before its value). */
	public static String prefix(String key) {
		return attributeName(key);
	}
}
