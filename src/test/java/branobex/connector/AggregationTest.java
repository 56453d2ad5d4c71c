/*
 * Checks aggregation through JDBCConnector with connectors built by Sample: how filters become
 * SQL, how a configured statement is parsed and extended, the ordering merged rows need,
 * rule-driven row building, direct permissions, delta reads, partition and fetch-size settings,
 * and simulated failures. Most tests pass "key=value" settings and compare the iterated objects'
 * text or identities.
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

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.object.Filter.MatchMode;
import branobex.object.Filter.Operation;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;

/** The rules aggregation rests on: filters, configured statements, merging, permissions, delta and partitions. */
class AggregationTest {

	private static LeafFilter leaf(Operation op, String property, Object value, MatchMode mode, boolean ignoreCase) {
		return new LeafFilter(op, property, value, mode, ignoreCase);
	}

	@Test
	void filtersBecomeSql() throws Exception {
		JDBCConnector connector = new JDBCConnector(new Application("filters", "JDBC"));
		// A string value is quoted, and EQ keeps the property as the column name.
		assertEquals("id = 'ann_lee'", connector.createFilterString(leaf(Operation.EQ, "id", "ann_lee", null, false)));
		assertEquals("NOT (status = 'active')", connector.createFilterString(
				new CompositeFilter(Operation.NOT, List.of(leaf(Operation.EQ, "status", "active", null, false)))));
		// With ignoreCase both sides are upper-cased, the column through UPPER and the value in
		// the literal, so "active" becomes 'ACTIVE'.
		assertEquals("UPPER(status) != 'ACTIVE'", connector.createFilterString(leaf(Operation.NE, "status", "active", null, true)));
		// IN takes a list, writes each item quoted and comma-separated, and doubles an embedded
		// quote: o'hara becomes 'o''hara'.
		assertEquals("id IN ('ann_lee', 'o''hara')",
				connector.createFilterString(leaf(Operation.IN, "id", List.of("ann_lee", "o'hara"), null, false)));
		assertEquals("UPPER(name) LIKE 'AL%'", connector.createFilterString(leaf(Operation.LIKE, "name", "al", MatchMode.START, true)));
		// A literal % in the value is escaped with a backslash before the END wildcard goes in
		// front: "50%" becomes '%50\%'.
		assertEquals("name LIKE '%50\\%'", connector.createFilterString(leaf(Operation.LIKE, "name", "50%", MatchMode.END, false)));
		// Numbers stay unquoted, ISNULL takes no value, and each nested AND or OR gets its own
		// parentheses.
		assertEquals("(age >= 18 AND (email IS NULL OR id < 'm'))", connector.createFilterString(new CompositeFilter(Operation.AND,
				List.of(leaf(Operation.GE, "age", 18, null, false), new CompositeFilter(Operation.OR, List.of(
						leaf(Operation.ISNULL, "email", null, null, false), leaf(Operation.LT, "id", "m", null, false)))))));
		// IN with a single string instead of a list is rejected.
		assertThrows(ConnectorException.class, () -> connector.createFilterString(leaf(Operation.IN, "id", "alice", null, false)));
	}

	@Test
	void configuredStatementMapsFilterNamesAndTakesTheCondition() throws Exception {
		// A statement with aliases both with and without AS, an aggregate, a subquery column, an
		// OR condition and an ORDER BY.
		ParsedSQLStatement stmt = new ParsedSQLStatement("select u.id, u.name as login, count(g.id) groups,"
				+ " (select max(x) from t where t.y = u.id) latest from users u where u.status = 'a' or u.id = 'b' order by u.id");
		assertEquals("u.id", stmt.getSelectColumn("id"));
		assertEquals("u.name", stmt.getSelectColumn("LOGIN"));
		assertEquals("count(g.id)", stmt.getSelectColumn("groups"));
		assertEquals("email", stmt.getSelectColumn("email"));
		// The existing OR condition is put in parentheses before AND is added, so the new
		// condition cannot bind to only one side of the OR; ORDER BY stays last.
		assertTrue(stmt.addWhereCondition("x = 1").endsWith(" from users u where (u.status = 'a' or u.id = 'b') AND x = 1 order by u.id"));
		// Without a WHERE clause, one is inserted before GROUP BY.
		assertEquals("select a from t WHERE x = 1 group by a", new ParsedSQLStatement("select a from t group by a").addWhereCondition("x = 1"));
		JDBCConnector connector = connector();
		// The filter's property id is mapped to its select expression u.id before the condition
		// joins the account statement.
		assertTrue(connector.getIterateSQL(connector.getSchema("account"), leaf(Operation.EQ, "id", "bob", null, false))
				.endsWith(" on m.user_id = u.id WHERE u.id = 'bob' order by u.id"));
		assertEquals(List.of("bob"), identities(run(connector, "iterate", "account", "id", "eq", "bob")));
	}

	@Test
	void mergedRowsMustArriveInIdentityOrder() throws Exception {
		// Orders the accounts descending, against the ascending identity order the merge checks
		// for.
		String descending = "SQL=select u.id, u.name, m.group_id from users u left join memberships m on m.user_id = u.id order by u.id desc";
		RuntimeException e = assertThrows(RuntimeException.class, () -> run(connector(descending), "iterate", "account"));
		// The error names the out-of-order pair: mallory came before carol.
		assertTrue(e.getMessage().endsWith(new Message("con_iterate_conf_jdbc_data_ascending_merge_exception_error", "mallory", "carol").toString()));
		// With bucketing the same failure surfaces as a NoSuchElementException whose message
		// carries the InvalidConfigurationException tag and a sort suggestion.
		e = assertThrows(NoSuchElementException.class, () -> run(connector(descending, "jdbcExceptionBucketing=true"), "iterate", "account"));
		assertTrue(e.getMessage().startsWith("[InvalidConfigurationException] Possible suggestion: Sort the rows"));
		List<String> sorted = List.of("mallory", "carol", "bob", "alice");
		// Either setting accepts the descending rows and yields all four accounts in that order.
		assertEquals(sorted, identities(run(connector(descending, "sortedDescending=true"), "iterate", "account")));
		assertEquals(sorted, identities(run(connector(descending, "disableOrderingCheck=true"), "iterate", "account")));
		JDBCConnector unstructured = connector("collatorLocalLang=en", "supportUnstructuredData=true");
		JDBCConnector connector = connector("collatorLocalLang=en");
		execute("insert into users (id) values ('a-c'), ('ab')");
		// After 'a-c' and 'ab' are added, the ordering check fails without unstructured-data
		// support, while with it all six identities come back in the asserted order.
		assertThrows(RuntimeException.class, () -> run(connector, "iterate", "account"));
		assertEquals(List.of("a-c", "ab", "alice", "bob", "carol", "mallory"), identities(run(unstructured, "iterate", "account")));
	}

	@Test
	void configuredRulesBuildMergeAndMapRowsAndCsvsBecomeLists() throws Exception {
		// Each setting names a rule body given to setRules: row builds a map from the current
		// result row, merge joins a further row's group_id into the current map with a plus, and
		// toObject turns the merged map into a ResourceObject.
		JDBCConnector connector = connector("buildMapRule=row", "mergeMapsRule=merge", "mapToResourceObjectRule=toObject");
		connector.setRules(Map.of("row", "m = new HashMap(); m.put(\"id\", result.getString(\"id\"));"
				+ " m.put(\"group_id\", result.getString(\"group_id\")); m;",
				"merge", "current.put(\"group_id\", current.get(\"group_id\") + \"+\" + newObject.get(\"group_id\")); current;",
				"toObject", "o = new branobex.object.ResourceObject(map.get(\"id\"), \"account\"); o.setAttribute(\"groups\", map.get(\"group_id\")); o;"));
		assertTrue(run(connector, "iterate", "account").get(0).startsWith("account alice {groups=admins+staff, directPermissions="));
		// A multi-valued attribute read as the text 'ann,ben' becomes the list [ann, ben].
		assertEquals("group admins {id=admins, owners=[ann, ben]}", run(connector("group.SQL=select id, 'ann,ben' owners from access_groups",
				"schema.group.attributes=id,owners", "schema.group.multiValued=owners"), "iterate", "group").get(0));
	}

	@Test
	void directPermissionsTakeTwoOrThreeColumnsAndAreSkippedOnError() throws Exception {
		// $(identity) is replaced with the account's identity; the first column is the target and
		// the second the rights.
		String twoColumns = "getDirectPermObjectSQL=select target, rights from user_permissions where user_id = '$(identity)'";
		assertTrue(run(connector(twoColumns), "iterate", "account").get(0).endsWith("directPermissions=[read,write on payroll]}"));
		String oneColumn = "getDirectPermObjectSQL=select target from user_permissions where user_id = '$(identity)'";
		// A single-column permission query fails, and the account is still returned, only without
		// directPermissions.
		assertTrue(run(connector(oneColumn), "iterate", "account").get(0).endsWith("group_id=[admins, staff]}"));
		assertTrue(run(connector("isPermissionEnabled=false"), "iterate", "account").get(0).endsWith("group_id=[admins, staff]}"));
		// Each permission query's statement is closed with its result, or on its failure, not left open on the connection
		JDBCConnector connector = connector();
		List<Statement> statements = new ArrayList<Statement>();
		try (Connection h2 = DriverManager.getConnection(Sample.URL, "sa", "sa")) {
			// The proxy passes every call on to the H2 connection and records each Statement it
			// creates, so the statements can be checked afterwards.
			Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
					(proxy, method, args) -> {
						Object value = method.invoke(h2, args);
						if (value instanceof Statement) {
							statements.add((Statement) value);
						}
						return value;
					});
			connector.addDirectPermissions(connector.getSchema("account"), connection, null,
					"select target, rights from user_permissions where user_id = '$(identity)'", "alice");
			// This query is expected to fail, raising a ConnectorException.
			assertThrows(ConnectorException.class, () -> connector.addDirectPermissions(connector.getSchema("account"), connection, null,
					"select target, rights from user_permissions where cast(user_id as int) = 1", "alice"));
			// Exactly one statement per call was created.
			assertEquals(2, statements.size());
			for (Statement statement : statements) {
				assertTrue(statement.isClosed());
			}
		}
	}

	@Test
	void deltaReadsChangedObjectsAndDeletesTheHandledRows() throws Exception {
		JDBCConnector connector = connector();
		// The delta run returns bob as changed with all his attributes and dave only as deleted.
		assertEquals(List.of("account bob {id=bob, name=Bob Baker, email=bob@example.com, status=active, group_id=staff,"
				+ " directPermissions=[read on payroll]}", "account dave deleted"), run(connector, "iterate", "account", "delta"));
		// Handled change rows are removed from user_changes.
		assertEquals(List.of(), query("select identity from user_changes"));
		// A full aggregation and a read after it use the full and the get-object SQL again, and leave the delta table alone
		execute("insert into users (id, name) values ('o''hara', 'Orla'); insert into user_changes values ('o''hara', 'create')");
		assertEquals(List.of("alice", "bob", "carol", "mallory", "o'hara"), identities(run(connector, "iterate", "account")));
		assertThrows(ObjectNotFoundException.class, () -> run(connector, "get", "account", "nobody"));
		// An object with only an id and a name gets an empty permission list.
		assertEquals(List.of("account o'hara {id=o'hara, name=Orla, directPermissions=[]}"), run(connector, "iterate", "account", "delta"));
		// The ConnectorException's message is its cause's class name followed by the cause's
		// message, error first and then the suggestion.
		ConnectorException e = assertThrows(ConnectorException.class, () -> run(connector("deltaTable"), "iterate", "account", "delta"));
		assertEquals("branobex.connector.InvalidConfigurationException: " + new Message("con_jdbc_invalidconfig_exception_missing_delta_table_error")
				+ " Possible suggestion: " + new Message("con_jdbc_invalidconfig_exception_missing_delta_table_suggestion"), e.getMessage());
	}

	@Test
	void partitionModeNeedsStatementsAndFetchSizeMustBeANumber() throws Exception {
		assertThrows(ConnectorException.class, () -> run(connector("partitionStatements"), "partitions", "account"));
		assertEquals(List.of("No partitions"), run(connector("partitionMode=false"), "partitions", "account"));
		// A fetch size that is not a number fails the aggregation.
		assertThrows(ConnectorException.class, () -> run(connector("statementFetchSize=many"), "iterate", "account"));
		// Numeric fetch sizes smaller than the row count still return all four accounts.
		assertEquals(4, run(connector("statementFetchSize=2", "resultSetFetchSize=2"), "iterate", "account").size());
	}

	@Test
	void exceptionSimulationCountFailsTheNthObject() throws Exception {
		CloseableIterator<ResourceObject> objects = connector("exceptionSimulationCount=2").iterateObjects("account", null, null);
		assertEquals("alice", objects.next().getIdentity());
		// Reading the second object throws, and the next call returns bob, so iteration goes on
		// past the failure.
		assertThrows(RuntimeException.class, objects::next);
		assertEquals("bob", objects.next().getIdentity());
		objects.close();
	}
}
