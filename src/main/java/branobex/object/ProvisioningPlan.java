/*
 * Collects requests in the order they are added and writes them as XML. Each request carries its
 * type, operation, native identity and an insertion-ordered attribute map. toXml walks the
 * requests and their attributes in that order, escaping each text value, while the operation is
 * written by its enum name. A result can be attached to a request once it has been carried out.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes asked of one application: a request an object, each with its
 * operation, native identity and attribute values.
 */
public class ProvisioningPlan {

	public enum ObjectOperation {
		Create, Modify, Delete, Enable, Disable, Unlock
	}

	/**
	 * getAllRequests hands out this list itself, so changes made through it change the plan.
	 */
	private final List<AbstractRequest> requests = new ArrayList<AbstractRequest>();

	public List<AbstractRequest> getAllRequests() {
		return requests;
	}

	public void add(AbstractRequest request) {
		requests.add(request);
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder("<ProvisioningPlan>\n");
		for (AbstractRequest request : requests) {
			sb.append("  <Request type=\"").append(xml(request.type)).append("\" op=\"").append(request.op)
					.append("\" nativeIdentity=\"").append(xml(request.nativeIdentity)).append("\">\n");
			for (Map.Entry<String, Object> e : request.attributes.entrySet()) {
				sb.append("    <Attribute name=\"").append(xml(e.getKey())).append("\" value=\"")
						.append(xml(e.getValue())).append("\"/>\n");
			}
			sb.append("  </Request>\n");
		}
		return sb.append("</ProvisioningPlan>").toString();
	}

	/**
	 * Ampersands are replaced first so the entities added for < and quotes are not escaped a
	 * second time; null prints as "null", and a<"b" becomes a&lt;&quot;b.
	 */
	private static String xml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * A request on one object of a type: "account", or a group type.
	 */
	public static class AbstractRequest {

		private final String type;
		private final ObjectOperation op;
		private final String nativeIdentity;
		private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		private ProvisioningResult result;

		public AbstractRequest(String type, ObjectOperation op, String nativeIdentity) {
			this.type = type;
			this.op = op;
			this.nativeIdentity = nativeIdentity;
		}

		public String getType() {
			return type;
		}

		public ObjectOperation getOp() {
			return op;
		}

		public String getNativeIdentity() {
			return nativeIdentity;
		}

		/** The attribute values to write, by name. */
		public Map<String, Object> getAttributes() {
			return attributes;
		}

		public boolean isAccountRequest() {
			return "account".equals(type);
		}

		/**
		 * Any type other than exactly "account", null included, counts as a group request.
		 */
		public boolean isGroupRequest() {
			return !isAccountRequest();
		}

		public void setResult(ProvisioningResult result) {
			this.result = result;
		}
	}
}
