package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The application that a connector serves: its name, its type, its
 * configuration attributes and the schemas of its object types.
 */
public class Application {

	private final String name;
	private final String type;
	private final Attributes attributes = new Attributes();
	private final List<Schema> schemas = new ArrayList<Schema>();

	public Application(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public List<Schema> getSchemas() {
		return schemas;
	}
}
