package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object read from the application: its identity and attribute values,
 * marked deleted where a delta aggregation found it gone.
 */
public class ResourceObject {

	private final String identity;
	private final String objectType;
	/**
	 * Linked map, so toString lists attributes in the order they were set.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private String instance;
	private boolean deleted;

	public ResourceObject(String identity, String objectType) {
		this.identity = identity;
		this.objectType = objectType;
	}

	public String getIdentity() {
		return identity;
	}

	/** The instance of a multiplexed application; none is set here. */
	public String getInstance() {
		return instance;
	}

	public String getStringAttribute(String name) {
		Object value = attributes.get(name);
		// A value that is not a string comes back as its toString. A name that was never set gives
		// null.
		return value == null ? null : value.toString();
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public String toString() {
		// A deleted object prints without attributes, e.g. "account dave deleted".
		return objectType + " " + identity + (deleted ? " deleted" : " " + attributes);
	}
}
