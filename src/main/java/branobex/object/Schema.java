/*
 * Describes one object type: its name, the native type it is stored under, the attribute naming
 * its identity, whether permissions are read with it, and its attribute definitions in list order.
 * The identity attribute starts null and permissions start off until they are set.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The schema of one object type (account, group, ...): its native object
 * type (the table), its identity attribute and its attributes.
 */
public class Schema {

	private final String objectType;
	private final String nativeObjectType;
	private String identityAttribute;
	private boolean includePermissions;
	private final List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();

	public Schema(String objectType, String nativeObjectType) {
		this.objectType = objectType;
		this.nativeObjectType = nativeObjectType;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getNativeObjectType() {
		return nativeObjectType;
	}

	public String getIdentityAttribute() {
		return identityAttribute;
	}

	public void setIdentityAttribute(String identityAttribute) {
		this.identityAttribute = identityAttribute;
	}

	public boolean includePermissions() {
		return includePermissions;
	}

	public void setIncludePermissions(boolean includePermissions) {
		this.includePermissions = includePermissions;
	}

	/**
	 * The live list; adding to it changes the schema.
	 */
	public List<AttributeDefinition> getAttributes() {
		return attributes;
	}

	/**
	 * Builds a new list on each call, one name per definition, in the definitions' order.
	 */
	public List<String> getAttributeInternalOrNames() {
		List<String> names = new ArrayList<String>();
		for (AttributeDefinition def : attributes) {
			names.add(def.getInternalOrName());
		}
		return names;
	}
}
