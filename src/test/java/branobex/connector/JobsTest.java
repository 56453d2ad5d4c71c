/*
 * Runs each ConnectorHost job through Sample.run, which captures the printed output one line per
 * element, and checks the lines against fixed text. Every Sample.connector call reloads
 * example/app.properties and reruns example/sample.sql, so each connector sees the sample data
 * again. A call can also override or remove single settings. The tests cover test, iterate,
 * partitions, get, provision, discover and attributes.
 */
package branobex.connector;

import static branobex.connector.Sample.connector;
import static branobex.connector.Sample.execute;
import static branobex.connector.Sample.identities;
import static branobex.connector.Sample.query;
import static branobex.connector.Sample.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Each job of the connector, run as ConnectorHost runs it on the example application. */
class JobsTest {

	/**
	 * This is the exact printed line for alice: the user row's columns plus directPermissions
	 * taken from user_permissions. Her group_id prints as a list, while bob's single group prints
	 * as a plain value in ProvisioningTest.
	 */
	private static final String ALICE = "account alice {id=alice, name=Alice Archer, email=alice@example.com, status=active,"
			+ " group_id=[admins, staff], directPermissions=[read,write on payroll (granted by HR)]}";

	@Test
	void testConnectionSucceeds() throws Exception {
		assertEquals(List.of("Test connection succeeded"), run(connector(), "test"));
	}

	@Test
	void iterateMergesRowsWithPermissionsAndAppliesTheFilterToTheConfiguredSql() throws Exception {
		List<String> accounts = run(connector(), "iterate", "account");
		// Alice's line comes first, so the printed order is part of what is checked.
		assertEquals(ALICE, accounts.get(0));
		assertEquals(List.of("alice", "bob", "carol", "mallory"), identities(accounts));
		// The trailing "status eq active" is the filter. Carol drops out, so her sample row is not
		// active.
		assertEquals(List.of("alice", "bob", "mallory"), identities(run(connector(), "iterate", "account", "status", "eq", "active")));
		assertEquals(List.of("admins", "staff"), identities(run(connector(), "iterate", "group")));
	}

	@Test
	void partitionsRunTheirStatementsSkippingComments() throws Exception {
		// The partitions job prints each partition's name and then its objects. The map keeps name
		// lines whole and cuts each account line down to its identity.
		assertEquals(List.of("Accounts A to L", "alice", "bob", "carol", "Accounts M to Z", "mallory"),
				run(connector(), "partitions", "account").stream().map(l -> l.startsWith("account ") ? l.split(" ")[1] : l).toList());
	}

	@Test
	void getReadsOneObjectOrEndsInNotFound() throws Exception {
		JDBCConnector connector = connector();
		run(connector, "iterate", "account");
		assertEquals(List.of(ALICE), run(connector, "get", "account", "alice"));
		// A fresh connector asked for an identity that is absent fails with
		// ObjectNotFoundException instead of printing nothing.
		assertThrows(ObjectNotFoundException.class, () -> run(connector(), "get", "account", "nobody"));
		// The doubled quote is SQL escaping, so the stored id is o'hara. Only id and name are set,
		// and the permission's last column is null.
		execute("insert into users (id, name) values ('o''hara', 'Orla'); insert into user_permissions values ('o''hara', 'payroll', 'read', null)");
		// The quote in the identity survives the lookup. Columns left null are omitted from the
		// line, and a null grantor drops the "(granted by ...)" part.
		assertEquals(List.of("account o'hara {id=o'hara, name=Orla, directPermissions=[read on payroll]}"), run(connector, "get", "account", "o'hara"));
	}

	@Test
	void provisionRunsTheOperationRules() throws Exception {
		JDBCConnector connector = connector();
		// Create prints "committed" and then the object read back. Status comes back active
		// although no status was passed, and an account without permissions prints an empty list.
		assertEquals(List.of("committed account dave {id=dave, name=Dave Diver, email=dave@example.com, status=active, directPermissions=[]}"),
				run(connector, "provision", "account", "Create", "dave", "name=Dave Diver", "email=dave@example.com", "password=pw"));
		assertTrue(run(connector, "provision", "account", "Modify", "dave", "status=disabled").get(0).contains("status=disabled"));
		// Delete prints only the status, with no object read back.
		assertEquals(List.of("committed"), run(connector, "provision", "account", "Delete", "dave"));
		assertEquals(List.of(), query("select id from users where id = 'dave'"));
	}

	@Test
	void discoverReturnsTheColumnsOfTheIterateSql() throws Exception {
		// The columns are listed in the order the iterate SQL selects them.
		assertEquals(List.of("[id, name, email, status, group_id]"), run(connector(), "discover", "account"));
		// The bare "group.SQL" removes that setting, so the group schema has no SQL to inspect.
		assertEquals(List.of("Nothing discovered"), run(connector("group.SQL"), "discover", "group"));
		// A query on a missing table fails, and the message quotes the SQL in brackets.
		ConnectorException e = assertThrows(ConnectorException.class, () -> run(connector("SQL=select * from nosuch"), "discover", "account"));
		assertTrue(e.getMessage().startsWith("Error while trying to discover the columns. SQL[select * from nosuch]"));
	}

	@Test
	void attributesListEachConfigurationAttributeAndItsGroupTwin() throws Exception {
		List<String> attributes = run(connector(), "attributes");
		// The format is name, then type, whether required and the default, then the label.
		assertEquals("user (string, required, default root): Connection User", attributes.get(0));
		assertTrue(attributes.get(1).startsWith("group.user"));
		// The count pins the whole list, so adding or removing a configuration attribute changes
		// it.
		assertEquals(44, attributes.size());
	}
}
