package connector.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the connectors: null and emptiness checks,
 * conversions of configuration values, and $(name) variable expansion.
 * isIdentityNow is a host stand-in: this host is not the cloud service.
 */
public class Util {

	/**
	 * Group 1 is the name. Names are word characters only, so "$(a-b)" is not a variable.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\((\\w+)\\)");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotNullOrEmpty(String s) {
		return !isNullOrEmpty(s);
	}

	/** True for null, empty or blank text. */
	public static boolean isNothing(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** True for null, or an empty string, map or collection. */
	public static boolean isEmpty(Object o) {
		return o == null || (o instanceof String && ((String) o).isEmpty())
				|| (o instanceof Map && ((Map<?, ?>) o).isEmpty())
				|| (o instanceof Collection && ((Collection<?>) o).isEmpty());
	}

	/** Replaces each $(name) with the value of name in the map; unknown names stay. */
	public static String expandVariables(String text, Map<String, Object> values) {
		if (text == null || values == null) {
			return text;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = values.get(m.group(1));
			// quoteReplacement keeps $ and \ in values literal. An unknown name puts its own
			// $(name) back. Example: "user_id = '$(identity)'" with identity alice gives "user_id
			// = 'alice'".
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Comma-separated values of the list, or null for an empty list. */
	public static String listToCsv(List<?> list) {
		if (isEmpty(list)) {
			// An empty list also gives null, so callers cannot tell it from a null list.
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			sb.append(sb.length() > 0 ? "," : "").append(o);
		}
		return sb.toString();
	}

	public static boolean otob(Object o) {
		// Booleans pass through. Any other value is true only when its trimmed text is "true" in
		// any case. Null is false.
		return o instanceof Boolean ? (Boolean) o : o != null && "true".equalsIgnoreCase(o.toString().trim());
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> otom(Object o) {
		// A non-map fails with ClassCastException here. Null passes through as null.
		return (Map<String, Object>) o;
	}

	public static String otos(Object o) {
		return o == null ? null : o.toString();
	}

	public static String computeDifference(Date start, Date end) {
		// For example, a start of 1000 ms and an end of 2500 ms give "1500 ms". The result is
		// negative when end comes before start.
		return (end.getTime() - start.getTime()) + " ms";
	}

	/**
	 * Host stand-in: tells whether the connector runs inside the cloud service.
	 * This host is not the cloud service.
	 */
	public static boolean isIdentityNow() {
		return false;
	}

	public static String stackToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static int size(Collection<?> c) {
		return c == null ? 0 : c.size();
	}

	/** The trimmed text, or null where it is blank. */
	public static String getString(String s) {
		return isNothing(s) ? null : s.trim();
	}

	public static <T> Iterable<T> iterate(Iterable<T> i) {
		// Null becomes an empty list, so a for-each loop needs no null check.
		return i == null ? Collections.<T>emptyList() : i;
	}

	/** A list as it is, a comma-separated string as its trimmed items, null as null. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List asList(Object o) {
		if (o == null || o instanceof List) {
			return (List) o;
		}
		List<String> list = new ArrayList<String>();
		// Blank items stay as empty strings: "a,,b" gives a, "", b. Items are trimmed after the
		// split.
		for (String item : Arrays.asList(o.toString().split(","))) {
			list.add(item.trim());
		}
		return list;
	}

	public static String capitalize(String s) {
		return isNullOrEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** The value under key as an int, from a number or a string; 0 where there is none. */
	public static int getInt(Map<String, Object> map, String key) {
		Object o = map == null ? null : map.get(key);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		// A Double is truncated, so 2.9 gives 2. Text that is not a number throws
		// NumberFormatException.
		return isNothing(otos(o)) ? 0 : Integer.parseInt(o.toString().trim());
	}

	public static boolean getBoolean(Map<String, Object> map, String key) {
		return map != null && otob(map.get(key));
	}
}
