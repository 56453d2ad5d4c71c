/*
 * Holds one partition's name, object type and named attributes; the attribute map exists from
 * construction, so getAttribute on a name never set returns null instead of failing.
 */
package branobex.object;

import java.util.HashMap;
import java.util.Map;

/**
 * A part of an aggregation that can be iterated on its own.
 */
public class Partition {

	private String name;
	private String objectType;
	/**
	 * Keyed by name; setting a name again replaces its earlier value.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
