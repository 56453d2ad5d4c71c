package branobex.object;

/**
 * A direct permission of an object: rights on a target, with an annotation.
 */
public class Permission {

	private String target;
	private String rights;
	private String annotation;

	public void setTarget(String target) {
		this.target = target;
	}

	public void setRights(String rights) {
		this.rights = rights;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	@Override
	public String toString() {
		// For example "read,write on payroll". The parentheses appear only when an annotation is
		// set.
		return rights + " on " + target + (annotation != null ? " (" + annotation + ")" : "");
	}
}
