package branobex.connector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The logging context of the current thread: application, type, operation,
 * object type and native identity, shown in front of each connector log line.
 */
public class LoggerUtil {

	public static final String opTestConfiguration = "Test Configuration";

	private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(LinkedHashMap::new);

	public static void setApplication(String application) {
		CONTEXT.get().put("application", application);
	}

	public static void setAppType(String appType) {
		CONTEXT.get().put("appType", appType);
	}

	public static void setOperation(String operation) {
		CONTEXT.get().put("operation", operation);
	}

	public static void setObjectType(String objectType) {
		CONTEXT.get().put("objectType", objectType);
	}

	public static void setNativeIdentity(String nativeIdentity) {
		CONTEXT.get().put("nativeIdentity", nativeIdentity);
	}

	/** The context as "{name=value, ...} ", or "" where none is set. */
	public static String getContext() {
		Map<String, String> context = CONTEXT.get();
		return context.isEmpty() ? "" : context + " ";
	}
}
