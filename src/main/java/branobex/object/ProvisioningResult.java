package branobex.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a provisioning request: its status, its errors and the
 * object as it stands afterwards.
 */
public class ProvisioningResult {

	private String status;
	private final List<String> errors = new ArrayList<String>();
	private ResourceObject object;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getErrors() {
		return errors;
	}

	/** Adds an error; the request has failed. */
	public void addError(String error) {
		errors.add(error);
		// Any error sets the status to failed, replacing the earlier status. A later setStatus can
		// still change it.
		status = "failed";
	}

	public ResourceObject getObject() {
		return object;
	}

	public void setObject(ResourceObject object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return status + (errors.isEmpty() ? "" : " " + errors) + (object == null ? "" : " " + object);
	}
}
