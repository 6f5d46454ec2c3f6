package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/** String utilities: rich-text tags, split/join/replace, templates and date formatting. */
public final class DateFormatter {

	private DateFormatter() {
	}

	/**
	 * A rich-text element: wrapTag("x", "sp", {"ct", "red"}) gives {@code <sp ct="red">x</sp>}.
	 * attrs holds name/value pairs.
	 */
	public static String wrapTag(String text, String tag, String[] attrs) {
		StringBuffer sb = new StringBuffer("<").append(tag);
		for (int i = 0; attrs != null && i + 1 < attrs.length; i += 2) {
			sb.append(' ').append(attrs[i]).append("=\"").append(attrs[i + 1]).append('"');
		}
		return sb.append('>').append(text).append("</").append(tag).append('>').toString();
	}

	/** Splits at each separator; empty parts are kept, so "a||b" gives {"a", "", "b"}. */
	public static String[] split(String s, char sep) {
		return split(s, String.valueOf(sep));
	}

	/** Splits at each occurrence of the separator string; empty parts are kept. */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		int start = 0;
		for (int at = s.indexOf(sep); at >= 0; at = s.indexOf(sep, start)) {
			parts.addElement(s.substring(start, at));
			start = at + sep.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** The parts joined with ",". */
	public static String join(Object[] parts) {
		return join(parts, ",");
	}

	public static String join(Object[] parts, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; parts != null && i < parts.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/** Replaces every occurrence of from by to. */
	public static String replace(String s, String from, String to) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for (int at = s.indexOf(from); at >= 0 && from.length() > 0; at = s.indexOf(from, start)) {
			sb.append(s, start, at).append(to);
			start = at + from.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/** Fills a template: "{0}", "{1}" ... are replaced by args[0], args[1] ... */
	public static String format(String template, String[] args) {
		String s = template;
		for (int i = 0; args != null && i < args.length; i++) {
			s = replace(s, "{" + i + "}", args[i] == null ? "" : args[i]);
		}
		return s;
	}

	/** Formats a time (ms since 1970, local zone) by pattern letters yyyy MM dd HH mm ss. */
	public static String format(String pattern, long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		String s = replace(pattern, "yyyy", String.valueOf(c.get(Calendar.YEAR)));
		s = replace(s, "MM", twoDigits(c.get(Calendar.MONTH) + 1));
		s = replace(s, "dd", twoDigits(c.get(Calendar.DAY_OF_MONTH)));
		s = replace(s, "HH", twoDigits(c.get(Calendar.HOUR_OF_DAY)));
		s = replace(s, "mm", twoDigits(c.get(Calendar.MINUTE)));
		return replace(s, "ss", twoDigits(c.get(Calendar.SECOND)));
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
