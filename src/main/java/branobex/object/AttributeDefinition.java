package branobex.object;

/**
 * A named attribute, of a schema or of the connector's configuration.
 */
public class AttributeDefinition {

	private String name;
	private String type;
	private String description;
	private boolean required;
	private Object defaultValue;
	private boolean multiValued;

	public AttributeDefinition() {
	}

	public AttributeDefinition(String name, String type, String description) {
		this(name, type, description, false, null);
	}

	public AttributeDefinition(String name, String type, String description, boolean required, Object defaultValue) {
		this.name = name;
		this.type = type;
		this.description = description;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The name under which the attribute is read. */
	public String getInternalOrName() {
		return name;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	public void setMultiValued(boolean multiValued) {
		this.multiValued = multiValued;
	}

	@Override
	public String toString() {
		return name + " (" + type + (required ? ", required" : "")
				+ (defaultValue != null ? ", default " + defaultValue : "") + ")"
				+ (description != null ? ": " + description : "");
	}
}
