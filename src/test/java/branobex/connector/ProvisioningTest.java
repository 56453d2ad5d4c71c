/*
 * Provisions account requests through rules given as script text through setRules, with the
 * connection and the request in scope. The tests check which setting picks the rule, how a thrown
 * error becomes a failed or retry status, and when the object is read back afterward. Each
 * connector call resets the sample data, and query reads the users table straight from the
 * database to confirm what a rule wrote.
 */
package branobex.connector;

import static branobex.connector.Sample.connector;
import static branobex.connector.Sample.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;

/** Provisioning through rules: which rule runs, failures and retries, and the object read back. */
class ProvisioningTest {

	/**
	 * The rule writes the request's operation name into the status column of the row whose id is
	 * the request's identity.
	 */
	private static final String SET_STATUS = "connection.createStatement().executeUpdate(\"update users set status = '\""
			+ " + request.getOp() + \"' where id = '\" + request.getNativeIdentity() + \"'\");";

	/**
	 * The plan holds a single account request. The op string must match an ObjectOperation
	 * constant name, or valueOf throws.
	 */
	private static ProvisioningResult provision(JDBCConnector connector, String op, String identity) throws Exception {
		ProvisioningPlan plan = new ProvisioningPlan();
		plan.add(new AbstractRequest("account", ObjectOperation.valueOf(op), identity));
		return connector.provision(plan);
	}

	@Test
	void globalRuleRunsWhenNoOperationRulesAreAskedFor() throws Exception {
		// jdbcProvisionRule runs both with provisionRule set to globalRule and with provisionRule
		// removed.
		for (String setting : new String[] { "provisionRule=globalRule", "provisionRule" }) {
			JDBCConnector connector = connector(setting, "jdbcProvisionRule=setStatus");
			connector.setRules(Map.of("setStatus", SET_STATUS));
			assertEquals("committed", provision(connector, "Disable", "bob").getStatus());
			assertEquals(List.of("Disable"), query("select status from users where id = 'bob'"));
		}
		// Here only the Disable operation has its own rule.
		JDBCConnector connector = connector("jdbcDisableProvisioningRule=setStatus");
		connector.setRules(Map.of("setStatus", SET_STATUS));
		assertEquals("committed", provision(connector, "Disable", "bob").getStatus());
		// Enable has no rule, so nothing runs and the status stays null. The table still shows
		// Disable afterward.
		assertNull(provision(connector, "Enable", "bob").getStatus());
		assertEquals(List.of("Disable"), query("select status from users where id = 'bob'"));
	}

	@Test
	void failingRuleGivesAFailedResultOrARetry() throws Exception {
		// retryableErrors lists words that mark a thrown error as retryable.
		JDBCConnector connector = connector("provisionRule=globalRule", "jdbcProvisionRule=fail", "retryableErrors=Deadlock,Timeout");
		connector.setRules(Map.of("fail", "throw new Exception(request.getNativeIdentity() + \" hit a \" + request.getOp());"));
		// The identity "Deadlock" puts that word into the thrown message, giving "Deadlock hit a
		// Modify", which matches an entry and yields retry. Bob's message matches neither word, so
		// it yields failed.
		ProvisioningResult result = provision(connector, "Modify", "Deadlock");
		assertEquals("retry", result.getStatus());
		assertEquals(List.of("Deadlock hit a Modify"), result.getErrors());
		assertEquals("failed", provision(connector, "Modify", "bob").getStatus());
		// An empty rule map makes the configured rule name unresolvable, and that error is
		// reported as the result's error.
		connector.setRules(Map.of());
		assertEquals(List.of("Rule 'fail' is not defined."), provision(connector, "Modify", "bob").getErrors());
	}

	@Test
	void objectIsReadBackAfterProvisioningWithGetObjectSqlButNotAfterDelete() throws Exception {
		JDBCConnector connector = connector("provisionRule=globalRule", "jdbcProvisionRule=result");
		// The rule updates the row and then ends with a new ProvisioningResult as its last
		// expression.
		connector.setRules(Map.of("result", SET_STATUS + " new branobex.object.ProvisioningResult();"));
		// The object read back shows status=Enable, the value the rule has just written.
		assertEquals("account bob {id=bob, name=Bob Baker, email=bob@example.com, status=Enable, group_id=staff,"
				+ " directPermissions=[read on payroll]}", provision(connector, "Enable", "bob").getObject().toString());
		assertNull(provision(connector, "Delete", "bob").getObject());
		// The bare "getObjectSQL" removes that setting, so no object is read back even though the
		// rule returns a result.
		connector = connector("provisionRule=globalRule", "jdbcProvisionRule=result", "getObjectSQL");
		connector.setRules(Map.of("result", "new branobex.object.ProvisioningResult();"));
		assertNull(provision(connector, "Enable", "bob").getObject());
	}
}
