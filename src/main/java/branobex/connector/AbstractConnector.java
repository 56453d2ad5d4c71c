package branobex.connector;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * The base of a connector. It keeps the application that the host hands in,
 * reads its configuration and schemas, runs the rules that the host keeps
 * (BeanShell source under their names) and builds objects from maps.
 *
 * Host stand-ins, for the host that is not rebuilt here: getFeatureFlagValue
 * answers the default, and getEncryptedAttribute/getEncryptedSchemaConfig
 * return the stored value, as this host keeps secrets unencrypted.
 */
public abstract class AbstractConnector {

	private final Application application;
	private Map<String, String> rules = new HashMap<String, String>();

	public AbstractConnector(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}

	/** The rules that the host keeps: BeanShell source by rule name. */
	public void setRules(Map<String, String> rules) {
		this.rules = rules;
	}

	public abstract void testConfiguration() throws ConnectorException;

	public abstract ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws ConnectorException;

	public abstract ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException, ConnectorException;

	public abstract List<AttributeDefinition> getDefaultAttributes();

	public abstract Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException;

	public Schema getSchema(String objectType) throws SchemaNotDefinedException {
		return getSchema(objectType, true);
	}

	/** The schema of the object type; where there is none, null, or the error when it is required. */
	public Schema getSchema(String objectType, boolean required) throws SchemaNotDefinedException {
		for (Schema schema : application.getSchemas()) {
			if (schema.getObjectType().equals(objectType)) {
				return schema;
			}
		}
		if (required) {
			throw new SchemaNotDefinedException("No schema is defined for object type " + objectType);
		}
		return null;
	}

	public Attributes getAttributes() {
		return application.getAttributes();
	}

	public Object getAttribute(String name) {
		return getAttributes().get(name);
	}

	public String getStringAttribute(String name) {
		return Util.otos(getAttribute(name));
	}

	public boolean getBooleanAttribute(String name) {
		return Util.otob(getAttribute(name));
	}

	public int getIntAttribute(String name) {
		return Util.getInt(getAttributes(), name);
	}

	@SuppressWarnings("rawtypes")
	public List getListAttribute(String name) {
		return Util.asList(getAttribute(name));
	}

	public boolean isAccount(Schema schema) {
		return schema == null || "account".equals(schema.getObjectType());
	}

	public Object getSchemaConfig(Schema schema, String name) {
		return getSchemaConfig(schema, name, true);
	}

	/**
	 * The attribute name for the account schema; for another object type the
	 * attribute "type.name", or where that is unset and useFallback is true, name.
	 */
	public Object getSchemaConfig(Schema schema, String name, boolean useFallback) {
		if (isAccount(schema)) {
			return getAttribute(name);
		}
		Object value = getAttribute(schema.getObjectType() + "." + name);
		return (value == null && useFallback) ? getAttribute(name) : value;
	}

	@SuppressWarnings("rawtypes")
	public List getSchemaConfigList(Schema schema, String name) {
		return Util.asList(getSchemaConfig(schema, name));
	}

	public Object getRequiredSchemaConfig(Schema schema, String name) throws GeneralException {
		Object value = getSchemaConfig(schema, name);
		if (Util.isEmpty(value)) {
			throw new GeneralException("The required attribute '" + name + "' is not set.");
		}
		return value;
	}

	/** Host stand-in: the stored value. */
	public String getEncryptedSchemaConfig(Schema schema, String name) {
		return Util.otos(getSchemaConfig(schema, name));
	}

	/** Host stand-in: the stored value. */
	public String getEncryptedAttribute(String name) {
		return getStringAttribute(name);
	}

	/** Host stand-in: this host has no feature flags, so each answers its default. */
	public Boolean getFeatureFlagValue(String name, boolean defaultValue) {
		return defaultValue;
	}

	/** Runs the named rule with each param as a variable, and returns the rule's value. */
	public Object runRule(String name, Map<String, Object> params) throws GeneralException {
		String source = rules.get(name);
		if (source == null) {
			throw new GeneralException("Rule '" + name + "' is not defined.");
		}
		try {
			Interpreter interpreter = new Interpreter();
			for (Map.Entry<String, Object> param : params.entrySet()) {
				interpreter.set(param.getKey(), param.getValue());
			}
			return interpreter.eval(source);
		} catch (TargetError e) {
			throw new GeneralException(e.getTarget().getMessage(), e.getTarget());
		} catch (EvalError e) {
			throw new GeneralException("Rule '" + name + "' failed: " + e.getMessage(), e);
		}
	}

	/** Marks the result for a retry where the error contains one of the retryableErrors. */
	public void shouldRetry(Exception e, String error, ProvisioningResult result) {
		String text = (error != null) ? error : e.getMessage();
		for (Object retryable : Util.iterate(getListAttribute("retryableErrors"))) {
			if (text != null && text.contains(retryable.toString())) {
				result.setStatus("retry");
			}
		}
	}

	/** A copy of the plan with the password values masked, to be logged. */
	public ProvisioningPlan getLoggingPlan(ProvisioningPlan plan) {
		ProvisioningPlan copy = new ProvisioningPlan();
		for (AbstractRequest request : plan.getAllRequests()) {
			AbstractRequest masked = new AbstractRequest(request.getType(), request.getOp(), request.getNativeIdentity());
			for (Map.Entry<String, Object> attribute : request.getAttributes().entrySet()) {
				masked.getAttributes().put(attribute.getKey(),
						"password".equalsIgnoreCase(attribute.getKey()) ? "********" : attribute.getValue());
			}
			copy.add(masked);
		}
		return copy;
	}

	/**
	 * Merges the row newObject into current: through the mergeMapsRule where it is
	 * set, otherwise by gathering the values of the merge attributes into lists.
	 */
	public Map<String, Object> mergeMaps(Schema schema, Map<String, Object> current, Map<String, Object> newObject,
			List<String> mergeAttrs) throws GeneralException {
		String rule = Util.otos(getSchemaConfig(schema, "mergeMapsRule"));
		if (rule != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("application", application);
			params.put("schema", schema);
			params.put("current", current);
			params.put("newObject", newObject);
			params.put("mergeAttrs", mergeAttrs);
			return Util.otom(runRule(rule, params));
		}
		for (String attr : Util.iterate(mergeAttrs)) {
			List<Object> values = new ArrayList<Object>();
			addValues(values, current.get(attr));
			addValues(values, newObject.get(attr));
			if (!values.isEmpty()) {
				current.put(attr, values);
			}
		}
		return current;
	}

	private static void addValues(List<Object> values, Object value) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				addValues(values, item);
			}
		} else if (value != null && !values.contains(value)) {
			values.add(value);
		}
	}

	/**
	 * Builds the object of a row map: through the mapToResourceObjectRule where it
	 * is set, otherwise from the schema's identity attribute and attributes, where
	 * comma-separated values of multi-valued attributes become lists unless the
	 * attribute is named in dontTranformCsvsToListAttrs.
	 */
	public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> map) {
		String rule = Util.otos(getSchemaConfig(schema, "mapToResourceObjectRule"));
		if (rule != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("application", application);
			params.put("schema", schema);
			params.put("map", map);
			try {
				return (ResourceObject) runRule(rule, params);
			} catch (GeneralException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		ResourceObject object = new ResourceObject(Util.otos(map.get(schema.getIdentityAttribute())),
				schema.getObjectType());
		List<?> keepCsvs = getListAttribute("dontTranformCsvsToListAttrs");
		for (AttributeDefinition definition : schema.getAttributes()) {
			String name = definition.getInternalOrName();
			Object value = map.get(name);
			if (definition.isMultiValued() && value instanceof String && (keepCsvs == null || !keepCsvs.contains(name))) {
				value = Util.asList(value);
			}
			if (value != null) {
				object.setAttribute(name, value);
			}
		}
		return object;
	}

	/** A schema of the object type with a string attribute for each name. */
	public Schema stringListToSchema(String objectType, List<String> names) {
		Schema schema = new Schema(objectType, objectType);
		for (String name : names) {
			schema.getAttributes().add(new AttributeDefinition(name, "string", null));
		}
		return schema;
	}
}
