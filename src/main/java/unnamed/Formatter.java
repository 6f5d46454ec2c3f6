package unnamed;

/**
 * Code to display-name tables: jobs, sexes, item and prop types, attributes, stages, slots and
 * their icons, guild buildings, network settings. The tables are read by reload() from
 * "names.bprp" (a PropertyTable text, read through ImageLoader.loadPack so an update can replace
 * it): one "<table>.<code>=<display name>" a line, tables name job sex type prop attr skill race
 * faof stage state slot icon build label; "<table>.*" is the table's name for codes it lacks.
 * Without such an entry a lookup gives the code itself, and lookupName gives null.
 */
public final class Formatter {
	/** The names table; empty until reload(). */
	private static PropertyTable names = new PropertyTable();

	private Formatter() {
	}

	/** (Re)reads the name tables, after startup and after an update; a missing table leaves them empty. */
	public static void reload() {
		PropertyTable table = PropertyTable.parse(ImageLoader.instance.loadPack("names.bprp"));
		names = table == null ? new PropertyTable() : table;
	}

	/** The table's name for the code: its entry, else the table's "*" entry, else def. */
	private static String name(String table, String code, String def) {
		Object value = names.get(table + "." + code);
		if (value == null) {
			value = names.get(table + ".*");
		}
		return value == null ? def : value.toString();
	}

	/** name(table, code, code), with null read as "". */
	private static String name(String table, String code) {
		return name(table, code == null ? "" : code, code == null ? "" : code);
	}

	/** The display name of a code (titles, posts, attributes, formations); null for an unknown code. */
	public static String lookupName(String code) {
		return name("name", code == null ? "" : code, null);
	}

	/** The display name of a job (school) code. */
	public static String jobName(String job) {
		return name("job", job);
	}

	/** The display name of a sex code. */
	public static String sexName(String sex) {
		return name("sex", sex);
	}

	/** The display name of an item type. */
	public static String typeName(String type) {
		return name("type", type);
	}

	/** The display name of a consumable (prop) type. */
	public static String propTypeName(String type) {
		return name("prop", type);
	}

	/** The display name of an attribute key (gem, bonus and skill effect lines). */
	public static String attributeName(String key) {
		return name("attr", key);
	}

	/** The display name of a life-skill tag. */
	public static String skillName(String tag) {
		return name("skill", tag);
	}

	/** The display name of a pet race (GameItem also passes an item's job here). */
	public static String displayName(String race) {
		return name("race", race);
	}

	/** The display name of a "faof" code. */
	public static String faofName(String faof) {
		return name("faof", faof);
	}

	/** The display name of a cultivation stage (skillTable row name). */
	public static String stageName(String tag) {
		return name("stage", tag);
	}

	/** The display text of a task state. */
	public static String formatState(String state) {
		return name("state", state);
	}

	/** The equipment slot key of an item type: head, bosom, feet, hand, wrist, belt, waist, finger, neck, fabao ("fb"). */
	public static String slotKey(String type) {
		return name("slot", type);
	}

	/** The empty-slot icon of an equipment slot key (a name without ".cpng"). */
	public static String iconName(String slot) {
		return name("icon", slot, "ui_eq_" + slot);
	}

	/** The display name of a guild building tag. */
	public static String getBuildingName(String tag) {
		return name("build", tag);
	}

	/** The label of a setting code: netset "httpd"/"httpa" give "cmnet"/"cmwap"; null gives "". */
	public static String getLabel(String setting) {
		return name("label", setting);
	}
}
