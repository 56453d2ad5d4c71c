package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import branobex.connectorDependencies.JDBCExceptionOperationTypes;
import branobex.connectorDependencies.SQLLoaderExceptionOperationTypes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;

/**
 * The JDBCConnector provides access to JDBC databases.
 */
public class JDBCConnector extends AbstractConnector {

	private static ConnectorLogger log = ConnectorLogger.getLogger(JDBCConnector.class);

	public static String CONNECTOR_SQLLOADER_TYPE;
	private JDBCExceptionOperationTypes _currOpType;
	private SQLLoaderExceptionOperationTypes _sqlloadercurrOpType;
	private boolean isSQLLoaderConn;

	private Connection mConn;
	private String currObjType;
	private String appName;
	private boolean isCallFromAddDirectPermissions;
	private boolean _isDeltaAggregation;
	private boolean _exit;
	private String maskedSQL;

	/**
	 * Prepares a statement whose result set type and concurrency can be
	 * overridden through the application attributes.
	 * 
	 * @param connection
	 *            connection
	 * @param sql
	 *            sql statement as a string
	 */
	protected PreparedStatement getStatement(Connection connection, String sql) throws SQLException {
		int rType = ResultSet.TYPE_SCROLL_INSENSITIVE;

		String resultsetTypeStr = getStringAttribute("resultSetType");
		if (resultsetTypeStr != null) {
			log.info(() -> "Switching resultsettype to " + resultsetTypeStr);

			if ("TYPE_FORWARD_ONLY".equals(resultsetTypeStr)) {
				rType = ResultSet.TYPE_FORWARD_ONLY;
			} else if ("TYPE_SCROLL_SENSITIVE".equals(resultsetTypeStr)) {
				rType = ResultSet.TYPE_SCROLL_SENSITIVE;
			}
		}

		int rConncurrent = ResultSet.CONCUR_READ_ONLY;

		String concurancyStr = getStringAttribute("resultSetConcurrancy");

		if (concurancyStr != null) {
			if ("CONCUR_UPDATABLE".equals(concurancyStr)) {
				rConncurrent = ResultSet.CONCUR_UPDATABLE;
			} else {
				rConncurrent = ResultSet.CONCUR_READ_ONLY;
			}
		}

		PreparedStatement statement = null;
		if (sql.toLowerCase().trim().startsWith("select")) {
			if (!isCallFromAddDirectPermissions) {
				log.debug(() -> "SQL statement[" + sql + "].");
			}
		} else {
			if (Util.isNotNullOrEmpty(maskedSQL)) {
				log.debug(() -> "SQL statement[" + maskedSQL + "].");
				maskedSQL = null;
			}
		}
		if (getBooleanAttribute("usePrepareCall")) {
			statement = connection.prepareCall(sql, rType, rConncurrent);
		} else {
			statement = connection.prepareStatement(sql, rType, rConncurrent);
		}

		return statement;
	}

	/*
	 * Skips over update counts until a result set is available or no
	 * results remain, then returns the current result set.
	 */
	private ResultSet skipUpdateCounts(final PreparedStatement statement) throws SQLException {
		int updateCount = 0;
		while ((updateCount = statement.getUpdateCount()) != -1 && !statement.getMoreResults()) {
			final int count = updateCount;
			log.debug(() -> "Iterating over update count result[" + count + "]");
		}
		return statement.getResultSet();
	}

	/**
	 * Iterate over the objects in the application.
	 * 
	 * @param objectType
	 *            type of object: Link, Account, etc.
	 * @param filter
	 *            a group Filter, or null
	 * @param options
	 *            options map
	 * @return iterator over ResourceObjects
	 */
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {

		Schema s = getSchema(objectType);

		_currOpType = JDBCExceptionOperationTypes.ITERATE;
		if(objectType.equalsIgnoreCase("Account")) {
			currObjType = "Account";
		} else {
			currObjType = objectType;
		}
		
		// Log whether permissions are included in this aggregation.
		if(s.includePermissions()) {
			log.info(() -> {
				return "Include Permissions functionality is enable";
			});
		} else {
			log.info(() -> {
				return "Include Permissions functionality is disable";
			});
		}
		_sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.ITERATE;
		if (CONNECTOR_SQLLOADER_TYPE.equals(this.getApplication().getType())) {
			isSQLLoaderConn = true;
		}
		
		if(null != this.getApplication().getName()) {
			appName = this.getApplication().getName();
		}
		PreparedStatement statement = null;
		CallableStatement stmt = null;
		ResultSet result = null;
		JDBCObjectIterator iterator = null;
		String queryIterate;
		boolean error = false;
		Partition partition = null;

		_exit = false;
		if (options != null)
			partition = (Partition) options.get("partition");

		try {

			mConn = getConnection(s, options);

			boolean useStoredProc = Util
					.otob(getSchemaConfig(s, "useStoredProcedureSqlStmt"));

			queryIterate = getIterateSQL(s, filter);
			if (null != partition) {
				String partitionSQL = (String) partition.getAttribute("partitionStatement");
				useStoredProc = getBooleanAttribute("useStoredProcedurePartition");
				if (Util.isNothing(partitionSQL)) {
					throw new ConnectorException("A partition configured during iteration, " + "but the partition "
							+ "did not contain a statement to execute.");
				}
				queryIterate = partitionSQL;
			}

			if (null != getSchemaConfig(s, "aggregationMode")) {
				StringBuffer queryIterateBuffer = new StringBuffer(queryIterate);
				boolean enabled = Util
						.otob(getSchemaConfig(s, "aggregationMode"));
				if (enabled) {
					setQueryForDelta(options, s, queryIterateBuffer);
					queryIterate = queryIterateBuffer.toString();
				}
			} else {
				StringBuffer queryIterateBuffer = new StringBuffer(queryIterate);
				setQueryForDelta(options, s, queryIterateBuffer);
				queryIterate = queryIterateBuffer.toString();
			}
			result = execute(statement, stmt, mConn, queryIterate, true, useStoredProc);

			if (getAttributes().containsKey("resultSetFetchSize")) {
				String prefetch = (String) getAttribute("resultSetFetchSize");

				if (null != prefetch && 0 != prefetch.length()) {
					log.debug(() -> {
						return "Using a ResultSet row fetch size of: " + prefetch;
					});
					result.setFetchSize(Integer.parseInt(prefetch));
				}
			}

			if (_isDeltaAggregation) {
				List<String> columnNames = getColumnNames(result);
				String deltaTab = (String) getSchemaConfig(s, "deltaTable");
				if (columnNames.size() < 2) {
					throw new ConnectorException(
							"Delta aggregation table " + "'" + deltaTab + "'" + " should have atleast minimum two columns");
				}
			}

			iterator = getObjectIterator(s, mConn, statement, result);
			iterator.setExceptionSimulationCount(getIntAttribute("exceptionSimulationCount"));

		} catch (Exception e) {
			log.error(() -> "Exception in the iterate object method: ", e);
			error = true;
			handleExceptionBuketing(e);
		} finally {
			// If there is an exception clean up the resources
			if (error) {
				closeResult(result);
				closeStatement(statement);
				closeStatement(stmt);
				closeConnection(mConn);
				mConn = null;
				result = null;
				statement = null;
			}
		}

		return (iterator);
	}

	private void setQueryForDelta(final Map<String, Object> options, final Schema s, final StringBuffer queryIterateBuffer)
			throws ConnectorException {

		if (null != options) {
			boolean deltaEnabled = Util.otob(options.get("deltaAggregation"));
			if (deltaEnabled) {
				log.info(() -> "Reading the Delta Aggregation Query ..");
				_isDeltaAggregation = true;
				String queryIterate = getDeltaSQL(s, null);
				if (Util.isNullOrEmpty(queryIterate)) {
					InvalidConfigurationException connEx = new InvalidConfigurationException();
					connEx.setLocalizedMessage(new Message("con_jdbc_invalidconfig_exception_missing_delta_table_error"));
					connEx.setPossibleSuggestion("con_jdbc_invalidconfig_exception_missing_delta_table_suggestion");
					throw connEx;
				}

				queryIterateBuffer.replace(0, queryIterateBuffer.length(), queryIterate);
			}
		}

	}

	protected JDBCObjectIterator getObjectIterator(Schema s, Connection conn, PreparedStatement statement, ResultSet result) {
		return new JDBCObjectIterator(s, statement, result, conn);
	}
	
}
