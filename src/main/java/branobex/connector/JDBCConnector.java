package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import branobex.connectorDependencies.JDBCExceptionHandlerService;
import branobex.connectorDependencies.JDBCExceptionOperationTypes;
import branobex.connectorDependencies.SQLLoaderExceptionHandlerService;
import branobex.connectorDependencies.SQLLoaderExceptionOperationTypes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector {
	/**
	 * Logger for this connector
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(JDBCConnector.class);

	public static String CONNECTOR_SQLLOADER_TYPE;

	 /* JDBC Connector specic Member variables */
    //New Object For Generic Exception Handling
	private JDBCExceptionHandlerService _jdbcexceptionHandlerService;
	/* Current Operation being executed */
	private JDBCExceptionOperationTypes _currOpType;
	/* SQL Loader Exception Handling*/
	private SQLLoaderExceptionHandlerService _sqlloaderexceptionHandlerService;
	
	private SQLLoaderExceptionOperationTypes _sqlloadercurrOpType;
	
	// Flag to find out if its a SLDB Service Connection
	private boolean isSQLLoaderConn = false;
	/**
	 * Flag to indicate whether or not we are running
	 * a delta aggregation or not.
	 */
	private boolean _isDeltaAggregation;
	
	/**
	 * True when JDBC Exception Bucketing is enabled.
	 */
	private boolean jdbcExcBucket = false;
	
	
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());

		// Set the operation in the context
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);		
		if (JDBCConnector.CONNECTOR_SQLLOADER_TYPE.equals(getApplication().getType())) {
			this.isSQLLoaderConn = true;
		}
		// Set the current operation type for exception handling
		this._currOpType = JDBCExceptionOperationTypes.TESTCONNECTION;
		this._sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.TESTCONNECTION;

		Connection conn = null;
		ResultSet rs = null;
		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;

		try {
			Schema schema = getSchema("account");
			conn = getConnection(schema, null);

			String testConnSQL = getTestConnSQL(getSchema("account", false));
			boolean useStoredProcedure = getBooleanAttribute("useStoredProcedureTestConn");
			if (Util.isNullOrEmpty(testConnSQL)) {
				testConnSQL = getIterateSQL(getSchema("account", false), null);
				useStoredProcedure = getBooleanAttribute("useStoredProcedureSqlStmt");
			}
			rs = execute(pstmt, cstmt, conn, testConnSQL, Boolean.valueOf(false), Boolean.valueOf(useStoredProcedure));
			log.info(() -> "Test Connection Successful for Application : " + getApplication().getName());
		} catch (ConnectorException ce) {
			log.error(() -> "Exception in test connection ", ce);
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			ce.printStackTrace(pWriter);
			String strStackTrace = sWriter.toString();

			// An invalid or missing driver shows up in the stack trace
			if ( ((strStackTrace.indexOf("sql.text") != -1) && !isSQLLoaderConn)
					|| ((strStackTrace.contains("java.lang.ClassNotFoundException") && isSQLLoaderConn))) {
				throw new ConnectorException("Driver is not valid " + ce.getMessage());
			} else {
				handleExceptionBuketing(ce);
			}

		} catch (GeneralException e) {
			log.error(() -> "Error occurred in test connection ", e);
			handleExceptionBuketing(e);
		} finally {
			closeStatement(pstmt);
			closeResult(rs);
			closeConnection(conn);
			closeStatement(cstmt);
		}

	}

	private void handleExceptionBuketing(Exception e) throws ConnectorException {
		if (jdbcExcBucket)
			_jdbcexceptionHandlerService.handleJDBCException(e, null, this._currOpType);
		else {
			if (isSQLLoaderConn)
				_sqlloaderexceptionHandlerService.handleSQLLoaderException(e, null,
						this._sqlloadercurrOpType);
			else
				throw new ConnectorException(e);
		}
	}
	

	/**
	 * get the sql for test connection
	 *
	 * @param schema
	 * @return String - The Test Connection SQL
	 * @throws ConnectorException
	 */
	private String getTestConnSQL(Schema schema) throws ConnectorException {
		String testConnSQL = (String) getSchemaConfig(schema, "testConnSQL");

		return testConnSQL;
	}

	/**
	 * setup sql for fetching a single delta identity
	 *
	 * @return String - SQL Query to get the Delta Identity
	 * 
	 */
	protected String getDeltaFetchSQL(Schema schema, String identity) throws ConnectorException {

		String sql = null;
		sql = (String) getSchemaConfig(schema, "getDeltaSQL");

		if (!Util.isNothing(sql)) {
			Map attributes = getAttributes();
			if (attributes == null) {
				attributes = new HashMap();
			}

			((Map) attributes).put("identity", identity);
			sql = Util.expandVariables(sql, (Map) attributes);
		} else {

			sql = getIterateSQL(schema, null);

			if (!Util.isNothing(sql)) {
				sql = sql.replace(';', ' ');

				// Escape quotes so the identity stays inside the string literal
				String quotedIdentity = (identity == null) ? null : identity.replace("'", "''");
				if (sql.contains("where") || sql.contains("WHERE")) {
					sql = sql + " and " + schema.getIdentityAttribute() + " = ".concat("'") + quotedIdentity + "'";
				} else {
					sql = sql + " where " + schema.getIdentityAttribute() + " = ".concat("'") + quotedIdentity + "'";
				}
			}

		}

		return sql;

	}

	/**
	 * get the fetch SQL to populate an Account Object
	 *
	 * @return String - The GetObject SQL Query
	 */
	protected String getFetchSQL(Schema schema, String identity) throws ConnectorException {
		String sql = (String) getSchemaConfig(schema, "getObjectSQL");
		if (sql == null) {
			sql = getDefaultFetchSQL(schema, identity);
		} else {
			Map attributes = getAttributes();
			if (attributes == null) {
				attributes = new HashMap();
			}

			((Map) attributes).put("identity", identity);
			sql = Util.expandVariables(sql, (Map) attributes);
		}

		return sql;
	}

	/**
	 * compute the default fetch sql (JDBC Style)
	 *
	 * @return String
	 */
	protected String getDefaultFetchSQL(Schema schema, String identity) {
		String fnames = Util.listToCsv(schema.getAttributeInternalOrNames());
		if (fnames == null) {
			fnames = "*";
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append(fnames);
		sql.append(" from ");
		sql.append(schema.getNativeObjectType());
		sql.append(" where ");
		sql.append(schema.getIdentityAttribute());
		sql.append("='");
		// Escape quotes so the identity stays inside the string literal
		sql.append((identity == null) ? null : identity.replace("'", "''"));
		sql.append("'");
		return sql.toString();
	}
	

	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		Connection conn = null;
		Schema schema = getSchema(objectType);
		ResourceObject object = null;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		CallableStatement cstmt = null;

		boolean useStoredProcedure = false;
		// handle GeneralException
		try {

			conn = getConnection(schema, options);

			if (this._isDeltaAggregation) {
				sql = getDeltaFetchSQL(schema, identity);
				useStoredProcedure = Util.otob(getSchemaConfig(schema, "useStoredProcedureDelta"));
			} else {
				sql = getFetchSQL(schema, identity);
				useStoredProcedure = Util.otob(getSchemaConfig(schema, "useStoredProcedureGetObject"));
			}
			
			String getObjectQuery = (String) getSchemaConfig(schema, "getObjectSQL");
			if (null == getObjectQuery || getObjectQuery.trim().isEmpty())
				log.warn(() -> "There is no GetObject Query found for identity [" + identity + "]");

			rs = execute(pstmt, cstmt, conn, sql, Boolean.valueOf(false), Boolean.valueOf(useStoredProcedure));

			if (rs != null) {
				Map ruleState = new HashMap();
				object = assembleObject(schema, rs, conn, ruleState, null);
			} else {
				throw new ObjectNotFoundException("Error while executing sql:" + sql.toString());
			}

			if ((object == null) && (!this._isDeltaAggregation)) {
				throw new ObjectNotFoundException("Object not found:" + sql.toString());
			}

		} catch (GeneralException ge) {

			log.error(() -> "Exception in getObject method ", ge);
			throw new ConnectorException(ge);
		} finally {
			closeStatement(pstmt);
			closeResult(rs);
			closeConnection(conn);
			closeStatement(cstmt);
		}

		return object;
	}

}
