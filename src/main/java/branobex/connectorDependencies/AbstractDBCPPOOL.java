package branobex.connectorDependencies;

import connector.common.Util;
import connector.common.logging.Level;
import connector.common.logging.Traceable;

import java.sql.Connection;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import branobex.tools.GeneralException;

@Traceable(level = Level.DEBUG)
public abstract class AbstractDBCPPOOL {
	
	/**
	 * @param url
	 * @param userName
	 * @param password
	 * @param connectionParams
	 * @param props
	 * @return
	 * @throws GeneralException
	 * @ignore
	 * Get a connection from database specified
	 */
	public abstract Connection getPooledConnection(String url, String userName, String password,
					Map<String, Object> connectionParams, Properties props)
					throws GeneralException;
	

	/**
	 * @param user
	 * @param password
	 * @param url
	 * @return
	 * @ignore
	 * Key to be used in map.
	 */
	@Traceable(entry = true, output = false, exit = true)
	public static String getKey(String user, String password, String url) {
		// The password is part of the key, so the same user and URL with a different password gets
		// its own pool.
		String key = null;
		// A null or empty password falls back to the two-argument key, so it cannot be told apart
		// from a call that gives no password.
		if (Util.isNotNullOrEmpty(password)) {
			key = Base64.getEncoder().encodeToString((user + "@" + password + "@" + url).getBytes());
		} else {
			key = getKey(user, url);
		}
		return key;
	}
	

	/**
	 * @param user
	 * @param url
	 * @return
	 */
	@Traceable(entry = true, output = true, exit = true)
	public static String getKey(String user, String url) {
		// String concatenation turns a null user into the text "null", so a null user still
		// produces a key.
		return Base64.getEncoder().encodeToString((user + "@" + url).getBytes());

	}
	
}
