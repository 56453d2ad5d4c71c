/*
 * Reads objects from a relational database over JDBC and provisions them by running configured
 * rules. Reads start in iterateObjects or getObject: getConnection builds a connection from the
 * application and schema config, the iterate, fetch or delta SQL builders produce the statement
 * text, execute runs it as a prepared statement or as a cursor-returning call, and assembleObject
 * turns one row, or a run of merged rows, into a ResourceObject. Calls on one instance share
 * mutable state: the delta flag, the merge carry-over (_lastRoMap and _exit), the iteration
 * connection and the current operation types. Filters become WHERE text through SQLFilterVisitor.
 * provision sends each request to a global rule or to a per-operation rule, and each rule run gets
 * its own connection.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import branobex.connectorDependencies.JDBCExceptionHandlerService;
import branobex.connectorDependencies.JDBCExceptionOperationTypes;
import branobex.connectorDependencies.JDBCUtil;
import branobex.connectorDependencies.SQLLoaderExceptionHandlerService;
import branobex.connectorDependencies.SQLLoaderExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * The JDBCConnector provides access to JDBC databases.
 * JDBC connector that retrieves data over a JDBC connection, through either
 * a statement or a procedure execution.
 */
@SuppressWarnings("unused")
public class JDBCConnector extends AbstractConnector {

	/**
	 * Logger for this connector
	 */
	private static ConnectorLogger log = ConnectorLogger.getLogger(JDBCConnector.class);

	/**
	 * Application type that marks a SQL Loader connection. testConfiguration and iterateObjects
	 * compare it with the application type, and once it matches, failures are routed to the SQL
	 * Loader handler whenever bucketing is off.
	 */
	public static String CONNECTOR_SQLLOADER_TYPE = "SQL Loader";

	 /* JDBC Connector specic Member variables */
    //New Object For Generic Exception Handling
	private JDBCExceptionHandlerService _jdbcexceptionHandlerService = new JDBCExceptionHandlerService();
	/* Current Operation being executed */
	private JDBCExceptionOperationTypes _currOpType;
	/* SQL Loader Exception Handling*/
	private SQLLoaderExceptionHandlerService _sqlloaderexceptionHandlerService = new SQLLoaderExceptionHandlerService();
	
	/**
	 * Operation reported to the SQL Loader exception handler. testConfiguration and iterateObjects
	 * set it before any work starts.
	 */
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
	private boolean jdbcExcBucket = getBooleanAttribute("jdbcExceptionBucketing");

	/**
	 * Field initialisers run after super(application) returns, so jdbcExcBucket is read from the
	 * application already handed to the superclass.
	 */
	public JDBCConnector(Application application) {
		super(application);
	}

	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		// The logging context is filled first, so messages logged during the test carry the
		// application name, type and operation.
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());

		// Set the operation in the context
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);		
		// Once set, this flag stays true on the instance. It decides which stack-trace text counts
		// as a bad driver and which handler gets the error.
		if (JDBCConnector.CONNECTOR_SQLLOADER_TYPE.equals(getApplication().getType())) {
			this.isSQLLoaderConn = true;
		}
		// Set the current operation type for exception handling
		this._currOpType = JDBCExceptionOperationTypes.TESTCONNECTION;
		// Both operation types are set, so whichever handler handleExceptionBucketing picks
		// reports the failure as a test connection.
		this._sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.TESTCONNECTION;

		Connection conn = null;
		ResultSet rs = null;
		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;

		try {
			// The test always runs against the account schema, even when a group schema exists.
			Schema schema = getSchema("account");
			conn = getConnection(schema, null);

			String testConnSQL = getTestConnSQL(getSchema("account", false));
			boolean useStoredProcedure = getBooleanAttribute("useStoredProcedureTestConn");
			// When no testConnSQL is configured, the iterate SQL is run instead. The
			// stored-procedure flag then switches from useStoredProcedureTestConn to
			// useStoredProcedureSqlStmt, so the flag matches the statement actually run.
			if (Util.isNullOrEmpty(testConnSQL)) {
				testConnSQL = getIterateSQL(getSchema("account", false), null);
				useStoredProcedure = getBooleanAttribute("useStoredProcedureSqlStmt");
			}
			// Only success or an exception matters here; the result set is never read and is
			// closed in finally. The prepared-statement path throws when no result set comes back.
			rs = execute(pstmt, cstmt, conn, testConnSQL, false, useStoredProcedure);
			log.info(() -> "Test Connection Successful for Application : " + getApplication().getName());
		} catch (ConnectorException ce) {
			log.error(() -> "Exception in test connection ", ce);
			// The whole stack trace is rendered to a string so the search below also sees the
			// messages of nested causes, since printStackTrace writes the Caused by chain.
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			ce.printStackTrace(pWriter);
			String strStackTrace = sWriter.toString();

			// An invalid or missing driver shows up in the stack trace
			if ( ((strStackTrace.indexOf("sql.text") != -1) && !isSQLLoaderConn)
					|| ((strStackTrace.contains("java.lang.ClassNotFoundException") && isSQLLoaderConn))) {
				// A plain JDBC connection whose trace contains sql.text, or a SQL Loader
				// connection whose trace contains ClassNotFoundException, is reported as an
				// invalid driver and skips the bucketing handlers.
				throw new ConnectorException("Driver is not valid " + ce.getMessage());
			} else {
				// Every other connector failure goes through the configured handler; if that
				// handler returns normally, the test ends without an exception.
				handleExceptionBucketing(ce);
			}

		} catch (GeneralException e) {
			log.error(() -> "Error occurred in test connection ", e);
			// A GeneralException, such as one from required schema config, skips the driver check
			// and goes straight to the handler.
			handleExceptionBucketing(e);
		} finally {
			// pstmt and cstmt are still null here, because execute assigns only its own parameter
			// copies. The statement is released when closeResult closes the result set and then
			// the statement that owns it.
			closeStatement(pstmt);
			closeResult(rs);
			closeConnection(conn);
			closeStatement(cstmt);
		}

	}

	/**
	 * Chooses by configuration. With jdbcExceptionBucketing on, the JDBC handler gets the
	 * exception and the current operation type. Otherwise a SQL Loader connection uses the SQL
	 * Loader handler and anything else is wrapped in a ConnectorException. If a handler returns
	 * instead of throwing, the caller carries on as if nothing failed.
	 */
	private void handleExceptionBucketing(Exception e) throws ConnectorException {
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
		// Returns testConnSQL as configured, with no variable expansion; a null or empty value
		// makes testConfiguration fall back to the iterate SQL.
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

		// A configured getDeltaSQL wins. Its variables are expanded from the application
		// attributes, with identity set to the value with its quotes doubled.
		String sql = (String) getSchemaConfig(schema, "getDeltaSQL");

		if (!Util.isNothing(sql)) {
			Map attributes = getAttributes();
			// With no application attributes, a fresh map supplies the identity variable alone.
			if (attributes == null) {
				attributes = new HashMap();
			}

			attributes.put("identity", escapeQuotes(identity));
			sql = Util.expandVariables(sql, attributes);
		} else {

			// Without getDeltaSQL, the iterate SQL is narrowed to one identity. Semicolons become
			// spaces first, so the condition added below is not cut off after a statement
			// terminator.
			sql = getIterateSQL(schema, null);

			if (!Util.isNothing(sql)) {
				sql = sql.replace(';', ' ');

				String quotedIdentity = escapeQuotes(identity);
				// The WHERE check is a substring test for all-lower or all-upper where. Example:
				// select * from users, identity attribute id and identity it's give select * from
				// users where id = 'it''s'.
				if (sql.contains("where") || sql.contains("WHERE")) {
					sql = sql + " and " + schema.getIdentityAttribute() + " = '" + quotedIdentity + "'";
				} else {
					sql = sql + " where " + schema.getIdentityAttribute() + " = '" + quotedIdentity + "'";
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
		// A configured getObjectSQL is expanded with the escaped identity. Only a null value falls
		// back to the generated select; an empty string is expanded as it is.
		String sql = (String) getSchemaConfig(schema, "getObjectSQL");
		if (sql == null) {
			sql = getDefaultFetchSQL(schema, identity);
		} else {
			Map attributes = getAttributes();
			if (attributes == null) {
				attributes = new HashMap();
			}

			attributes.put("identity", escapeQuotes(identity));
			sql = Util.expandVariables(sql, attributes);
		}

		return sql;
	}

	/**
	 * compute the default fetch sql (JDBC Style)
	 *
	 * @return String
	 */
	protected String getDefaultFetchSQL(Schema schema, String identity) {
		// The columns come from the schema's attribute names; with no names every column is
		// selected. Example: columns id and name, native type users and identity 7 give select
		// <id,name> from users where id='7'.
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
		sql.append(escapeQuotes(identity));
		sql.append("'");
		return sql.toString();
	}
	

	/**
	 * Reads one object. It opens a connection, picks delta or normal fetch SQL together with the
	 * matching stored-procedure flag, runs it, and assembles the first row, or first merged run of
	 * rows, into a ResourceObject.
	 */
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

			// _isDeltaAggregation is instance state set by iterateObjects, so a getObject call
			// made by the delta iterator uses getDeltaFetchSQL and may return null for a missing
			// object.
			if (this._isDeltaAggregation) {
				sql = getDeltaFetchSQL(schema, identity);
				useStoredProcedure = Util.otob(getSchemaConfig(schema, "useStoredProcedureDelta"));
			} else {
				sql = getFetchSQL(schema, identity);
				useStoredProcedure = Util.otob(getSchemaConfig(schema, "useStoredProcedureGetObject"));
			}
			
			// This value is checked only for the warning. The SQL that actually runs was chosen
			// above and may be the generated default.
			String getObjectQuery = (String) getSchemaConfig(schema, "getObjectSQL");
			if (null == getObjectQuery || getObjectQuery.trim().isEmpty())
				log.warn(() -> "There is no GetObject Query found for identity [" + identity + "]");

			rs = execute(pstmt, cstmt, conn, sql, false, useStoredProcedure);

			if (rs != null) {
				Map ruleState = new HashMap();
				// Merge carry-over is reset, so no row held back by an earlier iteration is mixed
				// into this lookup.
				_exit = false;
				_lastRoMap = null;
				// last is null, so assembleObject skips the ordering check for a single lookup.
				object = assembleObject(schema, rs, conn, ruleState, null);
			} else {
				// Reached when execute hands back no result set, which the stored-procedure path
				// can do when its cursor parameter is null.
				throw new ObjectNotFoundException("Error while executing sql:" + sql.toString());
			}

			// In a delta aggregation a missing object is returned as null, so the iterator can
			// record it as deleted; in any other read it is an error.
			if ((object == null) && (!this._isDeltaAggregation)) {
				throw new ObjectNotFoundException("Object not found:" + sql.toString());
			}

		} catch (GeneralException ge) {

			log.error(() -> "Exception in getObject method ", ge);
			// A GeneralException from the connection or SQL building is logged and rethrown
			// wrapped in a ConnectorException.
			throw new ConnectorException(ge);
		} finally {
			// Cleanup runs on every path; the connection is opened per call and never kept.
			closeStatement(pstmt);
			closeResult(rs);
			closeConnection(conn);
			closeStatement(cstmt);
		}

		return object;
	}

    /**
     * Set once assembleObject has returned the row held in _lastRoMap after the result set ran
     * out, so the next call returns null instead of that row again. getObject and iterateObjects
     * reset it.
     */
    private boolean _exit;

    /**
     * Set once the direct permission query has been executed.
     */
    private boolean isCallFromAddDirectPermissions;
    /**
     * A row already read that starts the next object during merging. The next assembleObject call
     * begins from it instead of fetching a new row.
     */
    private Map<String, Object> _lastRoMap;

    /**
     * Builds the next ResourceObject from the result set. Without mergeRows it maps one row. With
     * mergeRows it keeps reading rows whose index columns equal those of the first row, merges
     * them, and stops at the first row that differs, saving that row in _lastRoMap for the next
     * call. This relies on the rows of one object being adjacent; checkOrder compares each
     * identity with the previous one passed in last.
     */
    protected ResourceObject assembleObject(Schema schema, ResultSet result, Connection conn,
            Map<String, Object> ruleState, String last)
            throws ConnectorException {
        boolean useMergeLines = mergeRows(schema);
        Map<String, Object> roMap = null;
        // keepStats only adds timing lines to the log; it never changes which rows are read or
        // merged.
        boolean keepStats = getBooleanAttribute("keepStats");
        try {
            if (useMergeLines) {
                List<String> mergeColumns = getMergeColumns(schema);
                // _exit is tested first, so no further row is consumed after the held-back last
                // row has been returned.
                while (!_exit && result.next()) {

                    // beforeFetchNext marks where this row's work starts for the timing logs; it
                    // is reset after the nested build so later intervals are measured from there.
                    Date beforeFetchNext = new Date();

                    if (keepStats) {
                        log.info(() -> {
                            return "Gotback Next Result:" + handleComputeDifferenceException(new Date(), new Date());
                        });
                    }

                    // If there was a merge failure from the previous pass merge the 
                    // prior row into the map - else create a new map to hold
                    // the desired row

                    boolean bStoreNextResultInMap = true;
                    // A null roMap means this call has not yet started an object. It either
                    // resumes from the row held back by the previous call or maps the current row.
                    if (null == roMap) {
                        if (!Util.isEmpty(_lastRoMap)) {
                            roMap = new HashMap<String, Object>();
                            // The held-back row is copied before clearMap empties the shared map,
                            // so roMap keeps its values. The cursor has already moved past that
                            // row, so the current row is still unread and is handled below as
                            // mNext.
                            roMap.putAll(_lastRoMap);
                            clearMap(_lastRoMap);
                        }
                        else {
                            // The current row itself became roMap, so there is nothing left to
                            // merge for this row.
                            roMap = buildMap(result, schema, ruleState, conn);
                            bStoreNextResultInMap = false;
                        }
                        if (keepStats) {
                            log.info(() -> {
                                return "Time taken for building Map: " + handleComputeDifferenceException(new Date(), new Date());
                            });

                        }
                    }
                    
                    boolean isNextResult = bStoreNextResultInMap;
                    log.debug(() -> {
                        return "Boolean variable  _bStoreNextResultInMap is " + isNextResult;
                    });
                    // Here the current row is a candidate to join roMap: it is mapped, compared on
                    // the index columns, and then either merged or held back.
                    if (bStoreNextResultInMap)   {
                        Map<String, Object> mNext = buildMap(result, schema, ruleState, conn);
                        if (keepStats) {
                            Date beforeNestedBuildMap = beforeFetchNext;
                            log.info(() -> {
                                return "Time taken for nested building Map: " + handleComputeDifferenceException(beforeNestedBuildMap, new Date());
                            });
                            beforeFetchNext = new Date();
                                
                        }
                        // A row whose index columns differ ends this object. Example: index column
                        // id and rows with id 1, 1, 2 give one object from the first two rows,
                        // while the id 2 row waits in _lastRoMap.
                        if (!rowInScope(schema, roMap, mNext)) {
                            if (null != mNext)  {
                                // store the last map for the next pass
                                _lastRoMap = mNext;
                                log.debug(() -> {
                                    return "Last user stored in Map is " + _lastRoMap;
                                });
                            }
                            if (keepStats) {
                                Date beforePreviousResult = beforeFetchNext;
                                log.info(() -> {
                                    return "Time taken for previous result " + handleComputeDifferenceException(beforePreviousResult, new Date());
                                });
                            }
                            // break leaves the cursor on the held-back row. The next call's
                            // result.next() moves past it, which is why that row comes from
                            // _lastRoMap and is never read again.
                            break;
                        }

                        // The merged map replaces roMap, so the next matching row merges into the
                        // values built up so far.
                        roMap = mergeMaps(schema, roMap, mNext, mergeColumns);
                        if (keepStats) {
                            Date beforeMerge = beforeFetchNext;
                            log.info(() -> {
                                return "Time taken for merge row with last row which is processed: " + handleComputeDifferenceException(beforeMerge, new Date());
                            });
                        }
                    }
                    if (keepStats) {
                        log.info(() -> {
                            return "About to fetch next, if there are any..." + handleComputeDifferenceException(new Date(), new Date());
                        });
                    }

                }
                // The rows ran out with nothing built in this call. If the previous call held a
                // row back, that row is the last object, and _exit makes the following call return
                // null.
                if (!_exit && Util.isEmpty(roMap)) {
                    // Last rows being processed.
                    log.debug(() -> {
                        return "Returning last resultSetObject where _lastRoMap is " + _lastRoMap;
                    });
                    if (!Util.isEmpty(_lastRoMap)) {
                        roMap = _lastRoMap;
                        _exit = true;
                    }
                }
            }
            else if (result.next()) {
                // Without merging, each call consumes exactly one row. A row whose columns are all
                // null maps to null and so yields no object.
                roMap = buildMap(result, schema, ruleState, conn);
            }
        } catch (SQLException e) {
            // SQLException, GeneralException and every other exception, including a
            // ConnectorException from rowInScope, leave this method wrapped in a
            // ConnectorException.
            throw new ConnectorException(e);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        ResourceObject ro = null;
        if (roMap != null) {
            // The overridden buildResourceObjectFromMap below may first mark the merge columns as
            // exempt from CSV-to-list conversion.
            ro = buildResourceObjectFromMap(schema, roMap);
            String stmt = (String) getSchemaConfig(schema, "getDirectPermObjectSQL");
            boolean isPermissionEnabled = Util.otob(getSchemaConfig(schema,
                                                                   "isPermissionEnabled",
                                                                   isAccount(schema)));
            String uid = ro.getIdentity();
            // Direct permissions need the schema to include permissions, isPermissionEnabled to be
            // true and getDirectPermObjectSQL to be non-blank; missing any of them leaves
            // directPermissions unset.
            if (true == schema.includePermissions()) {
                if (true == isPermissionEnabled && stmt != null && stmt.trim().length() > 0) {
                    try {
                        // The permission query runs on the same connection while the main result
                        // set is still open. A failure logs a warning and the object is returned
                        // without permissions.
                        List<Permission> perms = addDirectPermissions(schema, conn, ro,
                                                                      stmt, uid);
                        ro.setAttribute("directPermissions", perms);
                    } catch (ConnectorException e) {
                        // Adding direct permission is a non fatal error. So only
                        // log warning message, do not throw exception.
                        log.warn(() -> {
                            return "Exception while adding direct permissions " + e.getMessage();
                        }, e);
                    }
                }
            }
            else {
                // Fall back to the default fetch SQL when none is configured.
                if (null == stmt) {
                    stmt = getDefaultFetchSQL(schema, uid);
                }
            }
            // after all of this, check the order
            if (useMergeLines && !getBooleanAttribute("disableOrderingCheck")) {
                // Only merged reads are order-checked, since merging needs the rows of one
                // identity to be adjacent. disableOrderingCheck turns the check off.
                checkOrder(ro, last);
            }
        }
        
        return ro;
    }

    /**
     * Returns the time elapsed from started to date, or an error text when
     * it cannot be computed.
     */
    private final String handleComputeDifferenceException(Date started, Date date) {
        // Timing text for the keepStats logs. Any exception from the computation is logged and its
        // text returned instead, so a timing failure cannot stop the read.
        String difference;
        try {
            difference = Util.computeDifference(started, date);
        } catch (Exception e) {
            log.error(() -> {
                return "Exception during computeDifference";
            }, e);
            difference = "Exception during computeDifference";
        }
        return difference;
    }

    /**
     * Runs the direct-permission SQL for one identity and turns each row into a Permission.
     * Application attribute variables and the escaped identity are expanded into the SQL first.
     * Three columns mean target, rights and annotation; two mean target and rights; any other
     * count throws.
     */
    public List<Permission> addDirectPermissions(Schema schema, Connection conn,
            ResourceObject ro, String getDirectPermObjSQL, String uid)
            throws ConnectorException {

        List<Permission> p = null;
        ResultSet perm = null;
        CallableStatement callableStatement = null;
        PreparedStatement selectStmt = null;
        String target = null, rights = null, annotation = null;
        String newQuery = null;

        try {
            boolean isStoredProcedure = Util.otob(getSchemaConfig(schema,
                                    "useStoredProcedureDirectPermission"));

            // Expand the identity into the permission query.
            Map<String, Object> defAttrs = getAttributes();
            if (null == defAttrs) {
                defAttrs = new HashMap<>();
            }
            defAttrs.put("identity", escapeQuotes(uid));
            newQuery = Util.expandVariables(getDirectPermObjSQL, defAttrs);
            p = new ArrayList<Permission>();
            // execute fills only its own parameter copies, so selectStmt and callableStatement
            // stay null. Closing perm in finally also closes its statement through closeResult.
            perm = execute(selectStmt, callableStatement, conn, newQuery, false,
                                       isStoredProcedure);
            // Mark that the direct permission query has been run.
            isCallFromAddDirectPermissions = true;
            while (perm.next()) {
                ResultSetMetaData meta = perm.getMetaData();
                if (meta != null) {
                    // The column count decides the layout for each row; with null metadata the
                    // values already held in target and rights are used.
                    int length = meta.getColumnCount();
                    if (length == 3) {
                        target = perm.getString(1);
                        rights = perm.getString(2);
                        annotation = perm.getString(3);
                    }
                    else if (length == 2) {
                        target = perm.getString(1);
                        rights = perm.getString(2);
                    }
                    else {
                        throw new ConnectorException(
                                "Wrong number of columns selected in permission query " +
                                        length);
                    }
                }

                Permission permission = new Permission();
                permission.setTarget(target);
                permission.setRights(rights);
                // The annotation is set only when a value exists, so two-column results leave it
                // unset.
                if (null != annotation) {
                    permission.setAnnotation(annotation);
                }
                p.add(permission);
            }

        } catch (SQLException sqle) {
            // Both SQL and other failures, including the column-count error above, leave as
            // ConnectorException.
            throw new ConnectorException(sqle);
        } catch (Exception ex) {
            throw new ConnectorException(ex);
        } finally {
            closeResult(perm);
            perm = null;
            closeStatement(selectStmt);
            selectStmt = null;
            closeStatement(callableStatement);
        }
        
        return p;
    }

  /**
   * Performs provisioning operations for an IdentityIQ Account.
   *
   * @param plan The ProvisioningPlan describing the operation.
   * @return ProvisioningResult
   * @throws ConnectorException for connector errors
   * @throws GeneralException for plan errors
   */
  @Override
  public ProvisioningResult provision(ProvisioningPlan plan)
      throws GeneralException, ConnectorException {
    // The provisionRule attribute chooses the mode. globalRule, or no value, runs
    // jdbcProvisionRule for every request; operationRule picks a rule per operation; any other
    // value only logs. Exceptions are caught and added as errors to a result, so request failures
    // come back in the result rather than being thrown.
    ProvisioningResult result = null;
    Schema schema = null;

    String provisioningRule = getStringAttribute("jdbcProvisionRule");
    String provisioningOperationRule = getStringAttribute("provisionRule");
    boolean global = false;
    boolean perOperation = false;
    log.debug(
        () -> {
          return "RULE TYPE IS " + provisioningOperationRule;
        });
    // The comparison is exact and case-sensitive; an unrecognised value leaves both flags false.
    if (null != provisioningOperationRule) {
      global = "globalRule".compareTo(provisioningOperationRule) == 0;
      perOperation = "operationRule".compareTo(provisioningOperationRule) == 0;
    } else {
      // With no provisionRule attribute, global mode is the default.
      global = true;
    }
    if (plan != null) {
      // The plan is rendered before and after the rules run, so the two debug entries can be
      // compared.
      final String loggingPlanString = getLoggingPlan(plan).toXml();

      log.debug(
          () -> {
            return "Provisioning plan: " + loggingPlanString;
          });
      List<AbstractRequest> accountRequests = plan.getAllRequests();
      if (Util.size(accountRequests) > 0) {
        // Only the first request's native identity goes into the logging context, even when
        // several requests are processed.
        LoggerUtil.setNativeIdentity(accountRequests.get(0).getNativeIdentity());
        log.debug(
            () -> {
              return " Account size is  " + Util.size(accountRequests);
            });
        try {
          if (global) {
            // Each request gets its own schema and its own run of the global rule, and that rule's
            // result is stored on the request. result ends up holding the last request's result.
            // Without jdbcProvisionRule, the requests are skipped and result stays null.
            for (AbstractRequest request : accountRequests) {
              schema = schemaForRequest(request);
              // Global operation rule will have complete logic to perform all operations - Create,
              // Delete, Disable etc
              if (null != provisioningRule) {
                log.debug(
                    () -> {
                      return " Executing Global Rule :-  " + provisioningRule;
                    });
                result = handleJDBCOperations(provisioningRule, schema, plan, request);
                request.setResult(result);
              }
            }
          }
          // There is a seperate rule for each operation like Create, Delete, Disable etc
          else if (perOperation) {
            for (AbstractRequest request : accountRequests) {
              schema = schemaForRequest(request);
              // Per-operation mode: every request gets a result, even an empty one when no rule
              // exists for its operation.
              result = handleObjectRequest(schema, plan, request);
              request.setResult(result);
            }
          } else {
            log.debug(
                () -> {
                  return " Provisioning rule is not specified";
                });
          }
        } catch (GeneralException e) {
          log.error(
              () -> {
                return "GeneralException occured in provisioning operation while handling Object Request. ";
              },
              e);
          // A failure stops the remaining requests. Its message is added to the last result, or to
          // a new one when none exists yet.
          if (result == null) {
            result = new ProvisioningResult();
          }
          result.addError(e.getMessage());
        } catch (Exception e) {
          log.error(
              () -> {
                return "Exception occured in provisioning operation while handling Object Request. ";
              },
              e);
          if (result == null) {
            result = new ProvisioningResult();
          }
          result.addError(e.getMessage());
        }
      }

      log.debug(
          () -> {
            return "provision complete: ";
          });

      final String postPlan = getLoggingPlan(plan).toXml();
      log.debug(
          () -> {
            return postPlan;
          });
    }
    // Returns null when the plan is null, has no requests, or no rule ran and nothing failed.
    return result;
  }

  /**
   * Gets the schema required for the request
   * @param request The Abstract Request
   * @return appropriate Schema
   * @throws SchemaNotDefinedException Schema not defined exception
   */
  private Schema schemaForRequest(AbstractRequest request) throws SchemaNotDefinedException {
    // Group requests use the schema named by the request type and fall back to the group schema;
    // every other request uses the account schema.
    Schema schema;
    if (request.isGroupRequest()) {
      schema = getSchema(request.getType(), false);
      if (schema == null) {
        schema = getSchema("group");
      }
    } else {
      schema = getSchema("account");
    }
    return schema;
  }

  /**
   * Handle Object request
   *
   * @param schema The schema used for provisioning request
   * @param plan The provisioning request plan
   * @param abstrReq The abstract request
   * @return The provisioning result object containing details if operation is successful or not
   * @throws Exception Exception occurred during provisioning
   */
  private ProvisioningResult handleObjectRequest(
      Schema schema, ProvisioningPlan plan, AbstractRequest abstrReq) throws Exception {
    // Maps the operation to its rule attribute, for example Create to jdbcCreateProvisioningRule,
    // and runs it through handleObjectRuleWithCheck. An operation without a case returns this
    // empty result.
    ProvisioningResult result = new ProvisioningResult();

    // Gets which operation e.g Create,Delete
    ObjectOperation op = abstrReq.getOp();
    String provisioningOperationRule = null;
    // The logging context records the operation and object type before the rule runs.
    LoggerUtil.setOperation(op.toString());
    if (abstrReq.isGroupRequest()) {
      LoggerUtil.setObjectType("group");
    }
    if (abstrReq.isAccountRequest()) {
      LoggerUtil.setObjectType("account");
    }

    switch (op) {
      case Create:
        {
          provisioningOperationRule = getStringAttribute("jdbcCreateProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisioningOperationRule, schema, plan, abstrReq, "Create");
          break;
        }
      case Delete:
        {
          provisioningOperationRule = getStringAttribute("jdbcDeleteProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisioningOperationRule, schema, plan, abstrReq, "Delete");
          break;
        }
      case Modify:
        {
          provisioningOperationRule = getStringAttribute("jdbcModifyProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisioningOperationRule, schema, plan, abstrReq, "Modify");
          break;
        }
      case Enable:
        {
          provisioningOperationRule = getStringAttribute("jdbcEnableProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisioningOperationRule, schema, plan, abstrReq, "Enable");
          break;
        }
      case Disable:
        {
          provisioningOperationRule = getStringAttribute("jdbcDisableProvisioningRule");
          result =
              handleObjectRuleWithCheck(
                  provisioningOperationRule, schema, plan, abstrReq, "Disable");
          break;
        }
      case Unlock:
        {
          provisioningOperationRule = getStringAttribute("jdbcUnlockProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisioningOperationRule, schema, plan, abstrReq, "Unlock");
          break;
        }
      // Any other operation returns the empty result created above, with only a debug message.
      default:
        {
          log.debug(
              () -> {
                return "Case not handled ";
              });
        }
    }

    return result;
  }

  /**
   * Handle Object request, running the operation rule only if it is set
   *
   * @param provisioningOperationRule The rule used for operation
   * @param schema The schema used for provisioning request
   * @param plan The provisioning request plan
   * @param abstrReq The abstract request
   * @param operation The type of operation
   * @return The provisioning result object containing details if operation is successful or not
   * @throws Exception Exception occurred during provisioning
   */
  private ProvisioningResult handleObjectRuleWithCheck(
      String provisioningOperationRule,
      Schema schema,
      ProvisioningPlan plan,
      AbstractRequest abstrReq,
      String operation)
      throws Exception {
    // A missing rule is only warned about; the caller gets an empty ProvisioningResult, not an
    // error.
    ProvisioningResult result = new ProvisioningResult();

    if (null != provisioningOperationRule) {
      log.debug(
          () -> {
            return "ProvisioningRule Rule is " + provisioningOperationRule;
          });
      result = handleJDBCOperations(provisioningOperationRule, schema, plan, abstrReq);
    } else {
      log.warn(
          () -> {
            return "ProvisioningRule must be specified for " + operation + " operation";
          });
    }
    return result;
  }

  /**
   * Handle JDBC operations performed by the rule
   *
   * @param provisioningOperationRule The rule used for operation
   * @param schema The schema used for provisioning request
   * @param plan The provisioning request plan
   * @param request The abstract request
   * @return The provisioning result object containing details if operation is successful or not
   * @throws Exception Exception occurred during provisioning
   */
  private ProvisioningResult handleJDBCOperations(
      String provisioningOperationRule,
      Schema schema,
      ProvisioningPlan plan,
      AbstractRequest request)
      throws Exception {
    // Opens a connection just for the rule, passes it with the application, schema, plan and
    // request in the rule context, and closes it in finally. The rule must therefore finish its
    // database work before it returns.
    Connection connection = null;
    ProvisioningResult result = new ProvisioningResult();

    try {
      connection = getConnection(schema, null);
      Map<String, Object> ruleContext = new HashMap<>();
      ruleContext.put("application", getApplication());
      ruleContext.put("connection", connection);
      ruleContext.put("schema", schema);
      ruleContext.put("plan", plan);
      if (request != null) {
        ruleContext.put("request", request);
      }

      // The rule runs through runRule with the context above; a request entry exists only when one
      // was passed.
      Object ruleResult = runRule(provisioningOperationRule, ruleContext);

      // If rules returns result then return the result
      if (ruleResult instanceof ProvisioningResult) {
        // A ProvisioningResult from the rule is returned as it is, after an optional read-back of
        // the provisioned object.
        result = (ProvisioningResult) ruleResult;
        handleGetObjectAfterProvision(schema, request, result);
      }
      else
      { // set status to commit
        // Any other return value, including null, is still treated as success and marked
        // committed.
        result.setStatus("committed");
        log.warn(
            () -> {
              return "ProvisioningRule must return a ProvisioningResult.";
            })
        ;
      }
    } catch (Exception e) {
      log.error(
          () -> {
            return "Exception occurred in handleJDBCOperations";
          },
          e);
      // The exception is not rethrown. Its message goes on the result, and shouldRetry receives
      // both the exception and the result.
      String error = e.getMessage();
      result.addError(error);
      shouldRetry(e, null, result);
    } finally {
      // The connection is closed on every path, including when the rule failed.
      JDBCUtil.closeConnection(connection);
    }
    return result;
  }

	/////////////////////////////////////////////////////////
	// Utility functions
	/////////////////////////////////////////////////////////


	/**
	 * Re-reads the provisioned object when a getObjectSQL is configured and
	 * stores it on the provisioning result. Failures are only logged.
	 */
	private void handleGetObjectAfterProvision(final Schema schema, final ProvisioningPlan.AbstractRequest request, final ProvisioningResult result) {
        // Every exception here, a missing object included, is only logged, so a failed read-back
        // leaves the result as the rule returned it.
        try {
            ResourceObject ro = null;
            boolean isIdentityNow = Util.isIdentityNow();

            // When Util's platform check is true the read-back also needs the feature flag; when
            // it is false the read-back is not gated.
            if ((isIdentityNow && checkFeatureFlagEnabledForIdentityNow("CON_JDBC_USE_GET_OBJECT_AFTER_PROVISION")) || !isIdentityNow) {

                String getObjectSQL = (String) getSchemaConfig(schema, "getObjectSQL");
                // The read-back needs a configured getObjectSQL, and deletes are skipped since
                // there is nothing left to read.
                if (!Util.isEmpty(getObjectSQL)) {
                    if (null != request && !request.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                        String type = "account";
                        if (request.isGroupRequest()) {
                            type = "group";
                        }

                        if (null != result) {
                            ro = result.getObject();
                            String identity = null;

                            //Prioritize the Object in Provisioning Result over request
                            if (ro != null && !Util.isEmpty(ro.getIdentity())) {
                                identity = ro.getIdentity();
                            } else if (!Util.isEmpty(request.getNativeIdentity())) {
                                identity = request.getNativeIdentity();
                            }

                            if (!Util.isEmpty(identity)) {
                                // getObject runs with null options, and its object replaces
                                // whatever object the rule put on the result.
                                ro = getObject(type, identity, null);
                                result.setObject(ro);
                            }
                        }
                    }
                }
            }

        } catch (final ObjectNotFoundException e) {
            log.warn(()->"ObjectNotFoundException occured while performing get object after provisioning: " + e.getMessage());
        } catch (final Exception e) {
            log.warn(()->"Error occured while performing get object after provisioning: " + Util.stackToString(e));
        }
	}

    /**
     * Check the feature flag for this tenant and return the associated boolean.
     * @param useGetObjectAfterProvisioning the feature flag string
     * @return true if the flag is on
     */
    private boolean checkFeatureFlagEnabledForIdentityNow(final String useGetObjectAfterProvisioning) {
        boolean doGetObjectAfterProvisioning = false;
        // A null flag value counts as disabled; the default passed to the lookup is false as well.
        Boolean val = getFeatureFlagValue(useGetObjectAfterProvisioning, false);

        log.debug(() -> "CON_JDBC_USE_GET_OBJECT_AFTER_PROVISION Feature flag value : " + val);
        if (null != val) {
            doGetObjectAfterProvisioning = val.booleanValue();
        }

        return doGetObjectAfterProvisioning;
    }

	/**
	 * When rows are merged and no setting exists yet, the merge columns are
	 * excluded from the CSV-to-list transformation before the object is built.
	 */
	@Override
	public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> mergedObject) {

		Attributes config = getAttributes();
		if(config == null){
			config = new Attributes();
		}
		// The key is used exactly as spelled. A value already present, including one set in the
		// configuration, is left untouched.
		Object currentVal = config.get("dontTranformCsvsToListAttrs");
		if(currentVal == null && mergeRows(schema)) {
			List dontTransform = null;
			try {
				List mergeColumns = getMergeColumns(schema);
				// Only merge column names for which Util.getString returns non-null are added;
				// with no merge columns the key is set to null.
				if (Util.size(mergeColumns) > 0) {
					dontTransform = new ArrayList();
					for (Object col : mergeColumns) {
						if (Util.getString((String) col) != null) {
							dontTransform.add(col);
						}
					}
				}
			} catch (ConnectorException e) {
				// This method declares no checked exceptions, so the ConnectorException for a
				// missing mergeColumns setting is wrapped in an unchecked one.
				throw new RuntimeException(e);
			}
			config.put("dontTranformCsvsToListAttrs", dontTransform);
		}

		return super.buildResourceObjectFromMap(schema, mergedObject);
	}

	
	/**
	 * Determine if we should merge the rows to create a single ResourceObject
	 * 
	 * @param schema
	 * @return
	 */
	protected boolean mergeRows(Schema schema) {
		// An absent mergeRows means no merging; any present value is read through Util.otob.
		boolean merge = false;
		Object option = getSchemaConfig(schema, "mergeRows");
		if (option != null) {
			merge = Util.otob(option);
		}
		return merge;
	}

	/**
	 * Get the list of index columns for the schema. This is used to distinguish
	 * rows from one another when merging them.
	 * 
	 * @param schema
	 * @return
	 */
	protected List<String> getIndexColumns(Schema schema) throws ConnectorException {
		// rowInScope calls this for every candidate row. A null list throws, while an empty list
		// makes rowInScope return false, so every row then starts a new object.
		List indexColumns = getSchemaConfigList(schema, "indexColumns");
		if (indexColumns == null) {
			throw new ConnectorException("Option to merge specified, but indexColumns were null.");
		}
		return indexColumns; 
	}
	
	/**
	 * Get the list of the columns to merge in same table
	 * 
	 * @param schema
	 * @return
	 * @throws ConnectorException
	 */
	protected List<String> getMergeColumns(Schema schema) throws ConnectorException 
	{
		// Merge mode reads this at the start of every assembleObject call, so a missing
		// mergeColumns setting fails the first merged read even when no rows need merging.
		List mergeColumns = getSchemaConfigList(schema, "mergeColumns");
		if (mergeColumns == null) {
			throw new ConnectorException("Option to merge specififed, but mergeColumns were null.");
		}
		return mergeColumns; 
	}

	/**
	 * Check to see if the provided index values are in scope of the existing
	 * map, e.g. returns true if apples are compared to apples.
	 * 
	 * @param schema
	 * @param existing
	 * @param map
	 * @return
	 * @throws ConnectorException
	 */
	private boolean rowInScope(Schema schema, Map<String, Object> existing,
			Map<String, Object> map) throws ConnectorException {
		// Compares the index columns in list order and stops at the first mismatch; a null index
		// value on either map throws. Example: indexColumns id and region, existing id 5 region
		// EU, next id 5 region US gives 1 match of 2, so false.
		List indexColumns = getIndexColumns(schema);
		int matches = 0;
		int numIndexes = 0;

		if (indexColumns != null) {
			Iterator iter = indexColumns.iterator();
			numIndexes = indexColumns.size();
			while (iter.hasNext()) {
				String index = (String) iter.next();
				Object obj = map.get(index);
				if (obj == null) {
					throw new ConnectorException(
							"Index value for [" + index + "] on new object was null.");
				}
				Object existingObj = existing.get(index);
				if (existingObj == null) {
					throw new ConnectorException(
							"Index value for [" + index + "] on the existing was null.");
				}
				final String existingStrValue = Util.otos(existingObj);
				final String strValue = Util.otos(obj);
				
				// Values are compared after Util.otos as exact strings, so a difference in case or
				// formatting counts as a mismatch.
				if (strValue.compareTo(existingStrValue) == 0) {
					matches++;
				} else {
					log.debug(()->"Index value for [" + index + "] didn't match." + existingStrValue + " " + strValue);
					break;
				}
			}
		}
		
		boolean inScope = false;
		// Only a full match over a non-empty index list counts as in scope.
		if (numIndexes > 0 && (numIndexes == matches)) {
			inScope = true;
		}
		return inScope;
	}

	/**
	 * Get the SQL statement needed to get information from a delta relationship
	 * table.
	 * 
	 * @param schema
	 * @param filter
	 * @return
	 * @throws ConnectorException
	 */
	protected String getDeltaSQL(Schema schema, Filter filter) throws ConnectorException {

		// Builds select distinct * from the deltaTable, with an optional WHERE from the filter.
		// Without a deltaTable it returns the unset value, which setQueryForDelta reports as
		// missing.
		String tableStr = (String) getSchemaConfig(schema, "deltaTable");
		// sql will be select distinct * from the delta table
		if (!Util.isNothing(tableStr) && schema != null) {
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append("distinct *");
			sql.append(" from ");
			sql.append(tableStr);
			
			if(null != filter ){
				sql.append(" where ").append(createFilterString(filter));
			}
			
			tableStr = sql.toString();
		}
		return tableStr;
	}

    /**
     * Builds the delete for the delta row just handled, matching the delta result's first two
     * columns by name to the identity and action read from them. Example: table delta_t with
     * columns USER_ID and ACTION, identity bob and action U give delete from delta_t where USER_ID
     * = 'bob' AND ACTION = 'U'. With any argument null, the deltaTable value comes back unchanged.
     */
    protected String getDeleteSQL(Schema schema, ResultSet result, String identity, String action) throws ConnectorException, SQLException {

        String tableStr = (String) getSchemaConfig(schema, "deltaTable");
        if (tableStr != null && schema != null && result != null && identity != null && action != null) {
            StringBuffer sql = new StringBuffer();
            sql.append("delete from ");
            sql.append(tableStr);

            // quotes in the values are doubled so they stay inside the SQL string literals
            sql.append(" where ");
            sql.append(result.getMetaData().getColumnName(1));
            sql.append(" = '");
            sql.append(escapeQuotes(identity));

            sql.append("' AND ");
            sql.append(result.getMetaData().getColumnName(2));
            sql.append(" = '");
            sql.append(escapeQuotes(action));
            sql.append("'");
            tableStr = sql.toString();
        }
        return tableStr;
    }

	/**
	 * Get the SQL necessary to get the SQL iteration list. Without a configured
	 * SQL statement it is built from the schema table and the attributes in
	 * that table; otherwise the filter is added to the configured statement.
	 * 
	 * @param schema
	 * @param filter
	 * @return
	 * @throws ConnectorException
	 */
	protected String getIterateSQL(Schema schema, Filter filter) throws ConnectorException {
		
	    // There are three cases. With no configured SQL, a select over the schema's attributes
	    // from its native object type is built. Configured SQL with a filter is parsed so that
	    // filter properties become the select's column expressions and the condition is added.
	    // Configured SQL without a filter is returned as it is.
	    String sqlStatement = (String) getSchemaConfig(schema, "SQL");
		
		if (sqlStatement == null && schema != null) {
			
			List attrNames = schema.getAttributeInternalOrNames();
			String attrStr = Util.listToCsv(attrNames);
			if (attrStr == null) {
				attrStr = "*";
			}
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(attrStr);
			sql.append(" from ");
			sql.append(schema.getNativeObjectType());
			
			if(null != filter ){
				sql.append(" where ").append(createFilterString(filter));
			}
			
			sqlStatement = sql.toString();
			
		} else if (null != filter) {
			
			// The configured statement is parsed once; the same parsed form maps properties to
			// columns and then builds the final SQL with the added condition.
			ParsedSQLStatement stmt = new ParsedSQLStatement(sqlStatement);
			filter = convertFilterPropertiesToColumns(filter, stmt);
			String filterString = createFilterString(filter);
			sqlStatement = stmt.addWhereCondition(filterString);
		}
		
		return sqlStatement;
	}

    /**
     * Package-level entry point that always converts a clone, so the caller's filter keeps its
     * property names.
     */
    static Filter convertFilterPropertiesToColumns(Filter filter, ParsedSQLStatement stmt) {
        return convertFilterPropertiesToColumns(filter, stmt, true);
    }

    /**
     * Recurses through composite filters with cloneFilter false, so only the root is cloned and
     * its children are then edited in place. Each leaf's property is replaced by the select column
     * the parsed statement reports for it.
     */
    private static Filter convertFilterPropertiesToColumns(Filter filter, ParsedSQLStatement stmt, boolean cloneFilter) {
        if (cloneFilter) {
            filter = Filter.clone(filter);
        }

        if (null != filter) {
            if (filter instanceof Filter.CompositeFilter) {
                Filter.CompositeFilter cf = (Filter.CompositeFilter) filter;
                for (Filter child : Util.iterate(cf.getChildren())) {
                    convertFilterPropertiesToColumns(child, stmt, false);
                }
            } else if (filter instanceof Filter.LeafFilter) {
                Filter.LeafFilter leaf = (Filter.LeafFilter) filter;
                String property = leaf.getProperty();
                String column = stmt.getSelectColumn(property);
                leaf.setProperty(column);
            }
        }

        return filter;
    }

	/**
	 * Connection of the current iteration. It is handed to the iterator, which closes it in
	 * close().
	 */
	private Connection mConn;
	private String currObjType;
	private String appName;
	/**
	 * SQL text to log in place of a non-select statement; getStatement logs it once and then
	 * clears it.
	 */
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
		// Defaults to a scroll-insensitive, read-only statement. resultSetType and
		// resultSetConcurrancy, spelled as stored, can change that, and an unknown type name keeps
		// scroll-insensitive.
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

		int rConcurrency = ResultSet.CONCUR_READ_ONLY;

		String concurrencyStr = getStringAttribute("resultSetConcurrancy");

		if (concurrencyStr != null) {
			if ("CONCUR_UPDATABLE".equals(concurrencyStr)) {
				rConcurrency = ResultSet.CONCUR_UPDATABLE;
			} else {
				rConcurrency = ResultSet.CONCUR_READ_ONLY;
			}
		}

		PreparedStatement statement = null;
		// Select statements are logged as given unless direct permissions have already run. For
		// other statements this method logs only the masked text, and only when one was set.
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
		// usePrepareCall makes every statement a CallableStatement, which is still a
		// PreparedStatement to the caller.
		if (getBooleanAttribute("usePrepareCall")) {
			statement = connection.prepareCall(sql, rType, rConcurrency);
		} else {
			statement = connection.prepareStatement(sql, rType, rConcurrency);
		}

		return statement;
	}

	/*
	 * Skips over update counts until a result set is available or no
	 * results remain, then returns the current result set.
	 */
	private ResultSet skipUpdateCounts(final PreparedStatement statement) throws SQLException {
		// While the current result is an update count, getMoreResults moves on. The loop ends when
		// getUpdateCount returns -1 or getMoreResults reports a result set, and getResultSet then
		// returns that set or null. Example: an insert followed by a select gives update count 1,
		// then the select's rows.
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

		// Starts an iteration. It resets merge and delta state, opens mConn, chooses normal,
		// partition or delta SQL, runs it, and wraps the result set in a JDBCObjectIterator that
		// owns the connection, statement and result set from then on. On failure the resources are
		// closed here and the error goes through handleExceptionBucketing.
		Schema s = getSchema(objectType);

		_currOpType = JDBCExceptionOperationTypes.ITERATE;
		// Any spelling of account is stored as Account; other types are kept as given.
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

		// State from an earlier iteration or getObject call is cleared; setQueryForDelta may set
		// the delta flag again below.
		_exit = false;
		_lastRoMap = null;
		_isDeltaAggregation = false;
		if (options != null)
			partition = (Partition) options.get("partition");

		try {

			mConn = getConnection(s, options);

			boolean useStoredProc = Util
					.otob(getSchemaConfig(s, "useStoredProcedureSqlStmt"));

			queryIterate = getIterateSQL(s, filter);
			// A partition replaces the iterate SQL with its partitionStatement and uses
			// useStoredProcedurePartition; a partition without a statement is a configuration
			// error.
			if (null != partition) {
				String partitionSQL = (String) partition.getAttribute("partitionStatement");
				useStoredProc = getBooleanAttribute("useStoredProcedurePartition");
				if (Util.isNothing(partitionSQL)) {
					throw new ConnectorException("A partition configured during iteration, " + "but the partition "
							+ "did not contain a statement to execute.");
				}
				queryIterate = partitionSQL;
			}

			// With aggregationMode set, delta mode applies only when it is true; with it unset,
			// the deltaAggregation option alone decides. Delta SQL replaces even a partition
			// statement.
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
			// useFetchSize true applies statementFetchSize. statement stays null, because execute
			// cannot assign the caller's variable.
			result = execute(statement, stmt, mConn, queryIterate, true, useStoredProc);

			// resultSetFetchSize is a second fetch size applied to the result set; a value that
			// does not parse as an int goes to the catch below.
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
				// The delta table must supply identity and action as its first two columns;
				// nextDeltaObject reads them by position and getDeleteSQL by name.
				if (columnNames.size() < 2) {
					throw new ConnectorException(
							"Delta aggregation table " + "'" + deltaTab + "'" + " should have atleast minimum two columns");
				}
			}

			iterator = getObjectIterator(s, mConn, statement, result);
			// Makes next() throw on that call number; 0 or less turns it off.
			iterator.setExceptionSimulationCount(getIntAttribute("exceptionSimulationCount"));

		} catch (Exception e) {
			log.error(() -> "Exception in the iterate object method: ", e);
			error = true;
			// If the handler returns without throwing, the iterator returned is null.
			handleExceptionBucketing(e);
		} finally {
			// If there is an exception clean up the resources
			if (error) {
				// Resources are closed here only on error; on success the iterator owns them and
				// releases them in close().
				closeResult(result);
				closeStatement(statement);
				closeStatement(stmt);
				closeConnection(mConn);
				mConn = null;
				result = null;
				statement = null;
				_isDeltaAggregation = false;
			}
		}

		return (iterator);
	}

	/**
	 * Only a true deltaAggregation option switches to delta mode. It sets _isDeltaAggregation,
	 * which getObject and the iterator read, and replaces the whole buffer with the delta SQL. A
	 * missing deltaTable throws InvalidConfigurationException with localized message keys.
	 */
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

				// Replacing the full length swaps the buffer's content; the caller reads the query
				// back from the same buffer.
				queryIterateBuffer.replace(0, queryIterateBuffer.length(), queryIterate);
			}
		}

	}

	/**
	 * Subclasses can override this to supply their own iterator over the same resources.
	 */
	protected JDBCObjectIterator getObjectIterator(Schema s, Connection conn, PreparedStatement statement, ResultSet result) {
		return new JDBCObjectIterator(s, statement, result, conn);
	}

    /**
     * Set by getConnection from the driver class name. execute combines it with the
     * stored-procedure flag to choose a call with a cursor out parameter.
     */
    private boolean _isOracleDatabase;

    /**
     * Define the configuration attributes necessary to support this connector.
     *
     * @return The list of default attributes.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {

        // Each definition is added twice: as it is, and as a copy that carries only a name with a
        // group. prefix.
        List<AttributeDefinition> ret = new ArrayList<>();

        // Basic JDBC Connection attributes
        AttributeDefinition user = new AttributeDefinition("user", "string", "Connection User", true, "root");
        ret.add(user);
        ret.add(duplicateInObjectTypeNamespace(user, "group"));
        AttributeDefinition password = new AttributeDefinition("password", "secret", "Password");
        ret.add(password);
        ret.add(duplicateInObjectTypeNamespace(password, "group"));


        AttributeDefinition url = new AttributeDefinition("url", "string", "url to the database.", true, "jdbc:mysql://host/dbname");
        ret.add(url);
        ret.add(duplicateInObjectTypeNamespace(url, "group"));
        AttributeDefinition driverClass = new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true, "com.mysql.cj.jdbc.Driver");
        ret.add(driverClass);
        ret.add(duplicateInObjectTypeNamespace(driverClass, "group"));                

        //Default SQL atribute
        AttributeDefinition SQL = new AttributeDefinition("SQL", "string", "Iterate SQL statement");
        ret.add(SQL);
        ret.add(duplicateInObjectTypeNamespace(SQL, "group"));
        
        // Stored Procedure parameters
        AttributeDefinition useStoredProctestcon = new AttributeDefinition("useStoredProcedureTestConn", "boolean", "Use Stored Procedure for Test Connection");
        ret.add(useStoredProctestcon);
        ret.add(duplicateInObjectTypeNamespace(useStoredProctestcon, "group"));
        AttributeDefinition useStoredProcSqlStmt = new AttributeDefinition("useStoredProcedureSqlStmt", "boolean", "Use Stored Procedure for SQl Statement");
        ret.add(useStoredProcSqlStmt);
        ret.add(duplicateInObjectTypeNamespace(useStoredProcSqlStmt, "group"));
        AttributeDefinition useStoredProcGetObject = new AttributeDefinition("useStoredProcedureGetObject", "boolean", "Use Stored Procedure for Get Object");                                                                                                                           
        ret.add(useStoredProcGetObject);
        ret.add(duplicateInObjectTypeNamespace(useStoredProcGetObject, "group"));
        AttributeDefinition useStoredProcDirectPerm = new AttributeDefinition("useStoredProcedureDirectPermission", "boolean", "Use Stored Procedure for Direct Permission");
        ret.add(useStoredProcDirectPerm);
        ret.add(duplicateInObjectTypeNamespace(useStoredProcDirectPerm, "group"));
        AttributeDefinition useStoredProcPartition = new AttributeDefinition("useStoredProcedurePartition", "boolean", "Use Stored Procedure for Partition Statements");
        ret.add(useStoredProcPartition);
        ret.add(duplicateInObjectTypeNamespace(useStoredProcPartition, "group"));
        AttributeDefinition useStoredProcDelta = new AttributeDefinition("useStoredProcedureDelta", "boolean", "Use Stored Procedure for Delta Statement");
        ret.add(useStoredProcDelta);
        ret.add(duplicateInObjectTypeNamespace(useStoredProcDelta, "group"));
         // Whether to use Statement.executeQuery() vs Statement.execute() on the statement
        AttributeDefinition useExecQuery = new AttributeDefinition("useExecuteQuery", "boolean", "Use Statement.executeQuery() vs the default Statement.execute()");
        ret.add(useExecQuery);
        ret.add(duplicateInObjectTypeNamespace(useExecQuery, "group"));

        AttributeDefinition getObjSQL = new AttributeDefinition("getObjectSQL", "string", "getObject SQL statement");                                                                                                                           
        ret.add(getObjSQL);
        ret.add(duplicateInObjectTypeNamespace(getObjSQL, "group"));
        AttributeDefinition getDirectPermObjectSQL = new AttributeDefinition("getDirectPermObjectSQL", "string", "get Direct Permission SQL statement");                                                                                                                           
        ret.add(getDirectPermObjectSQL);
        ret.add(duplicateInObjectTypeNamespace(getDirectPermObjectSQL, "group"));
        
        //Check for Direct Permission
        AttributeDefinition isDirectPermEnabled = new AttributeDefinition("isPermissionEnabled", "boolean", "is Direct permission enabled or not");                                                                                                                           
        ret.add(isDirectPermEnabled);
        ret.add(duplicateInObjectTypeNamespace(isDirectPermEnabled, "group"));
        // Flag used to determine whether or not a map is built for each row in the datafile, or whether the columns for an identity are merged into one line.
        AttributeDefinition mergeRows = new AttributeDefinition("mergeRows", "boolean", "If the data for an identity spans multiple lines and has to be merged, select this option.");
        ret.add(mergeRows);
        ret.add(duplicateInObjectTypeNamespace(mergeRows, "group"));
                                                                                                                                  
        // If we are merging the rows into a unified Map or ResourceObject, we will need to know which columns are in the index, and which columns
        // are merged
        AttributeDefinition indexCols = new AttributeDefinition("indexColumns", "string", "If merging rows, specify which column names included in the index..");
        // indexColumns and mergeColumns are multi-valued lists, read through getIndexColumns and
        // getMergeColumns.
        indexCols.setMultiValued(true);
        ret.add(indexCols);
        ret.add(duplicateInObjectTypeNamespace(indexCols, "group"));
        AttributeDefinition mergeColNames = new AttributeDefinition("mergeColumns", "string", "If merging rows, configure which rows should be merged.  You can further customize which rows are merged by specifying a merge map rule, to do the merging.");
        mergeColNames.setMultiValued(true);
        ret.add(mergeColNames);
        ret.add(duplicateInObjectTypeNamespace(mergeColNames, "group"));

        // Rules used to customize the way an object is mapped to the new or updated object.
        AttributeDefinition bldMapRule = new AttributeDefinition("buildMapRule", "string", "A rule that will be called for each row in the datafile, the rule will convert the string tokens from the data file and to a Map representation. The default behavior builds a map with the contents keyed by the column name.");
        ret.add(bldMapRule);
        ret.add(duplicateInObjectTypeNamespace(bldMapRule, "group"));
        AttributeDefinition xfrRule = new AttributeDefinition("mapToResourceObjectRule", "string", "A rule that will be called for each unique map created from the datafile, the rule should convert (potentially merged) Map object built from the data file to a ResourceObject. The default behavior builds a ResourceObject using the schema to build a resource object.");
        ret.add(xfrRule);
        ret.add(duplicateInObjectTypeNamespace(xfrRule, "group"));
                                                                                                                               
        AttributeDefinition mergeMapsRule = new AttributeDefinition("mergeMapsRule", "string", "A rule that will be called for each row that have matching index columns. The rule will recieve the exising map along with the newly parsed map.  The default behavior builds a combined Map using the original object and mergings attributes specified in the mergeAttributes config item.");
        ret.add(mergeMapsRule);
        ret.add(duplicateInObjectTypeNamespace(mergeMapsRule, "group"));
        
        AttributeDefinition provRule = new AttributeDefinition("jdbcProvisionRule", "string", "Rule to be written to handle provisioning.", false, "jdbcProvisionRule");
        ret.add(provRule);
        ret.add(duplicateInObjectTypeNamespace(provRule, "group"));


        // The list is built fresh on each call, so callers may change it freely.
        return ret;
    }

    /**
     * Get a database connection using the configuration parameters
     *
     * @param schema  Application schema
     * @param options Connection options
     * @return Connection object
     * @throws GeneralException Connector error
     */
    protected Connection getConnection(Schema schema, Map<String, Object> options) throws GeneralException, ConnectorException {
        // Connection parameters
        String driverClass = getStringAttribute("jdbcDriverClass");
        // The application attributes jdbcDriverClass and dbURL take precedence over the schema's
        // driverClass and url. user and password always come from the schema, the password through
        // the encrypted lookup.
        if (driverClass == null) {
            driverClass = (String) getRequiredSchemaConfig(schema, "driverClass");
        }
        // The driver name sets _isOracleDatabase on every call, so the most recent connection
        // decides how execute runs stored procedures.
        if (driverClass.contains("OracleDriver")){
           _isOracleDatabase = true;
        } else {
           _isOracleDatabase = false;
        }
        String url = getStringAttribute("dbURL");
        if (url == null) {
            url = (String) getRequiredSchemaConfig(schema, "url");
        }
        String user = (String) getRequiredSchemaConfig(schema, "user");
        String password = getEncryptedSchemaConfig(schema, "password");

        // JDBC Connection object
        Connection con = null;
        try {
            HashMap<String, Object> connectionMap = new HashMap<>();
            connectionMap.put("driverClass", driverClass);
            connectionMap.put("url", url);
            connectionMap.put("user", user);
            connectionMap.put("password", password);

            // Add additional properties if they exist
            List<String> propertiesList = (List<String>) getListAttribute("additionalConnProperties");
            // additionalConnProperties entries are key=value strings, turned into a Properties
            // object stored under the same key.
            if (!Util.isEmpty(propertiesList)) {
                updateConnectionMapWithProperties(connectionMap, propertiesList);
            }

            // Dynamically build the "pool.key=value" entries.  These will all be of
            // the form "pool.key=value", where 'key' will be used as a key in the map parameters,
            // and 'value' will be the corresponding value in the map parameters
            Attributes config = getAttributes();
            if (config != null) {
                Set<String> keySet = config.keySet();
                if (keySet != null) {
                    for (String key : keySet) {
                        // Example: an attribute pool.maxActive with value 10 reaches JDBCUtil as
                        // maxActive with value 10.
                        if (key.startsWith("pool.")) {
                            String adjustedKey = key.substring("pool.".length());
                            connectionMap.put(adjustedKey, config.get(key));
                        }
                    }
                }
            }

            con = JDBCUtil.getConnection(connectionMap);
        } catch (GeneralException ge) {
            throw new ConnectorException(ge);
        }

        return con;
    }

    /**
     * Values wrapped in $ name encrypted attributes. Example: password=$dbSecret$ looks up
     * getEncryptedAttribute with $dbSecret$ and uses its result, keeping the literal text when the
     * lookup is null or empty.
     */
    protected void updateConnectionMapWithProperties(HashMap<String, Object> connectionMap, List<String> propertiesList) throws GeneralException {

        Map properties = listToMap(propertiesList);
        if (null != properties) {
            /* sensitive properties have values wrapped in '$'. */

            Map filteredMap = (Map) properties.entrySet().stream().
                    filter(prop -> Util.otos(((Map.Entry) prop).getValue()).startsWith("$")
                            && Util.otos(((Map.Entry) prop).getValue()).endsWith("$"))
                    .collect(Collectors.toMap(prop -> ((Map.Entry) prop).getKey(), prop -> ((Map.Entry) prop).getValue()));


            // Replace each sensitive value with its encrypted attribute, when one is found
            for (Map.Entry e : (Set<Map.Entry>) filteredMap.entrySet()) {
                filteredMap.replace(e.getKey(), Util.isNullOrEmpty(getEncryptedAttribute(e.getValue().toString())) ? e.getValue().toString() : getEncryptedAttribute(e.getValue().toString()));
            }

            // The resolved values overwrite the raw ones before everything is copied into a
            // Properties object.
            properties.putAll(filteredMap);
            Properties prop = new Properties();
            prop.putAll(properties);
            connectionMap.put("additionalConnProperties", prop);
        }
    }


    /**
     * Splits each trimmed entry on =. Entries without exactly one = or with an empty side are
     * dropped, and a later duplicate key wins. Example: ssl=true is kept, while opts=a=b splits
     * into three parts and is dropped.
     */
    public static Map listToMap(List<String> listOfValues) {
        Map map = new HashMap();
        for (String keyValue : listOfValues) {
            String[] part = keyValue.trim().split("=");
            if (part.length == 2) {

                String key = part[0];
                String val = part[1];

                if (key.length() > 0 && val.length() > 0) {
                    map.put(key, val);
                }
            }
        }

        return map;
    }

    /**
     * Uses column labels, so SQL aliases become attribute names; null metadata gives an empty
     * list.
     */
    protected static List<String> getColumnNames(ResultSet result) throws SQLException {
        List<String> columnNames = new ArrayList<String>();
        ResultSetMetaData metaData = result.getMetaData();
        if (metaData != null) {
            int cols = metaData.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                String colName = metaData.getColumnLabel(i);
                columnNames.add(colName);
            }
        }
        return columnNames;
    }


    /**
     * Execute the prepared statement returning a resultset.
     *
     * @param stmt              Prepared statement to execute.
     * @param throwIfResultNull whether to throw when the execute statement
     *                          returns no resultset
     * @return A resultset.
     * @throws ConnectorException Error executing a statement.
     */
    protected ResultSet executeStatement(PreparedStatement stmt, boolean throwIfResultNull) throws ConnectorException {
        ResultSet rs = null;
        try {
            // With useExecuteQuery, executeQuery is used and the null check below is skipped.
            // Otherwise execute runs, and update counts are skipped until a result set appears.
            boolean useQuery = getBooleanAttribute("useExecuteQuery");
            if (useQuery) {
                log.info(() -> "using executeQuery");
                rs = stmt.executeQuery();
            } else {
                boolean hasResultSet = stmt.execute();
                if (!hasResultSet) {
                    log.debug(() -> "Returned from execute [" + hasResultSet + "].");
                }
                if (hasResultSet) {
                    rs = stmt.getResultSet();
                } else {
                    log.debug(() -> "skipping over update counts.");
                    rs = skipUpdateCounts(stmt);
                }
                // throwIfResultNull applies only to the execute path.
                if (throwIfResultNull && rs == null) {
                    throw new ConnectorException("SQL query [" + stmt.toString() + "] failed, did not return a resultset.");
                }
            }
        } catch (SQLException ex) {
            // When the cause carries SQL text with an IDENTIFIED BY clause, rebuild the
            // exception from its message alone so that the SQL text is not passed on.
            String regex = "(?i)(.)*(IDENTIFIED)(\\s+)(BY)(.)*";  //regex to find ignorecase IDENTIFIED BY
            // When the cause's text matches IDENTIFIED BY in any case, a new exception of the same
            // class is built from the message alone, or a plain SQLException when that class has
            // no public String constructor. It keeps the original stack trace but not the cause
            // chain that carried the text.
            Pattern pattern = Pattern.compile(regex);
            if (ex.getCause() != null
                    && pattern.matcher(ex.getCause().toString()).find()) {
                log.warn(() -> "Oracle Driver return sql with IDENTIFIED BY in e.getCause() hence removing it from logging");
                Class exClass = ex.getClass();
                Exception newException = null;
                try {
                    Constructor cons = exClass.getConstructor(String.class); //Get the same type of exception
                    newException = (Exception) cons.newInstance(ex.getMessage());
                } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException ex2) {
                    log.warn(() -> "Can not duplicate the Oracle driver exception hence making Exception of type SQLException");
                    newException = new SQLException(ex.getMessage());
                }
                newException.setStackTrace(ex.getStackTrace()); // keep the original stack trace

                throw new ConnectorException(newException);
            } else {
                throw new ConnectorException(ex);
            }
        }
        return rs;
    }

	// Collator used to verify the sort order of iterated identities; created lazily.
	private Collator _collator;
	
	
	/*
	 * Discovers the schema by running the iterate SQL for the object type
	 * and turning the returned column names into attributes.
	 * Returns null for a non-account object type without configured SQL.
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String, Object> options)
			throws ConnectorException {
		// Builds a schema from the column labels of the iterate SQL's result. For a non-account
		// type without configured SQL it returns null before connecting.
		Schema schema = null;
		Schema origSchema = new Schema(objectType, objectType);

		Connection conn = null;
		PreparedStatement pstmt = null;
		CallableStatement callstmt = null;
		ResultSet result = null;

		// Prepare the iterate SQL
		String iterateSQL = null;
		try {

			// Check the SQL to see if it exists, if SQL is not specified for the collect, we will skip it.
			if (isCollectionType(origSchema)) {
				String SQL = (String) getSchemaConfig(origSchema, "SQL", false);
				if (null == SQL) {
					// Returning inside try still runs finally, which has nothing to close yet.
					return null;
				}
			}
			conn = getConnection(origSchema, options);
			iterateSQL = getIterateSQL(origSchema, null);

			// Execute the query to iterate over all of the resources
			boolean useStoredProc = Util.otob(getSchemaConfig(origSchema, "useStoredProcedureSqlStmt"));
			result = execute(pstmt, callstmt, conn, iterateSQL, false, useStoredProc);

			// Discover the attributes returned in the result set
			List<String> names = getColumnNames(result);
			// Column labels are turned into the schema's attributes by stringListToSchema.
			schema = stringListToSchema(objectType, names);

		} catch (Exception e) {
			// iterateSQL is copied to an effectively final local so the logging lambda can use it.
			String failedSQL = iterateSQL;
			log.error(() -> "Error while trying to discover the columns. SQL["
					+ failedSQL + "] ", e);
			throw new ConnectorException(
					"Error while trying to discover the columns. SQL["
							+ iterateSQL + "]" + e.toString());
		} finally {
			closeResult(result);
			closeStatement(pstmt);
			closeStatement(callstmt);
			closeConnection(conn);
			conn = null;
			pstmt = null;
			result = null;
		}

		return schema;
	}

	/*
	 * This returns true if the schema is not the account schema.
	 */
	private static boolean isCollectionType(Schema schema) {
		// True for any non-null schema whose object type is not exactly account.
		return (null != schema && !"account".equals(schema.getObjectType()));
	}
		
	/*
	 * Builds the attribute map for the current row, using the configured
	 * build map rule when there is one.
	 */
    protected Map<String, Object> buildMap(ResultSet result, Schema schema, Map<String, Object> ruleState, Connection conn)
            throws GeneralException, ConnectorException {
    
       Map<String, Object> map = null;
   
        // buildMapRule takes precedence over jdbcbuildMapRule; with neither set, the row's
        // non-null columns are mapped by label.
        String buildRule = getStringAttribute("buildMapRule");
        if (buildRule == null) {
           buildRule = getStringAttribute("jdbcbuildMapRule");
		}
    
        // If there is a build map rule, run it.
        if (buildRule != null) {
    
            Map<String, Object> buildRuleParams = new HashMap<String, Object>();
            buildRuleParams.put("application", getApplication());
            buildRuleParams.put("result",result);
            buildRuleParams.put("schema", schema);
            // During iteration ruleState is the iterator's single map, so a rule can keep values
            // across rows; getObject passes a new map each call.
            buildRuleParams.put("state", ruleState);
            buildRuleParams.put("connection", conn);

            Object o = runRule(buildRule, buildRuleParams);
            // A rule result that is not a Map, null included, is an error.
            if (!(o instanceof Map<?,?>)) {
                throw new ConnectorException("Build Rule must return a Map.");
            }
            map = (Map<String,Object>) o;
        } 
        else {
            // Construct the map of (name, value) attribute pairs using the result set metadata.
        	map = buildMapFromResultSet(result);
        }
    
        return map;
    }

    // The schema is ignored; delegates to buildMapFromResultSet(ResultSet).
    @Deprecated
    public static Map<String, Object> buildMapFromResultSet(ResultSet result, Schema schema) throws ConnectorException {
        return buildMapFromResultSet(result);
    }
    
	/* Construct the map of (name, value) attribute pairs using the result set column names.
	* Returns null if no column has a value.
	*/
	public static Map<String, Object> buildMapFromResultSet(ResultSet result) throws ConnectorException {

		// Construct the map of (name, value) attribute pairs...
		Map<String, Object> map = new HashMap<String, Object>();
		try {
	   		// Values are read by column label, so two columns with the same label end up as a
	   		// single entry.
	   		List<String> names= getColumnNames(result);
	   		for(String name:names) {
	  			Object value = result.getObject(name);
	  			// ...where there is a non-null value
	  			if (null != value) {
	  				map.put(name, value);
	  			}
	  		}
		}
		catch (SQLException e) {
			throw new ConnectorException(e);
		}
		
    	// Return the map unless it is empty.
    	if (map.size() == 0) {
    		// An all-null row becomes null, which callers treat as no object.
    		map = null;
    	}
		return map;
	}

	/**
	 * Close failures are logged, not thrown, so cleanup in finally blocks goes on. The null
	 * assignment changes only this method's copy of the reference.
	 */
	protected void closeConnection(Connection conn) {
		try {
			// Close the connection
			if (null != conn) {
				conn.close();
				conn = null;
			}
		} catch (SQLException e) {
			log.error(
					() -> "Failure closing JDBC connection: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Same rule as closeConnection: a failure is logged and cleanup continues.
	 */
	protected void closeStatement(Statement stmt) {
		try {
			// Close the statement
			if (null != stmt) {
				stmt.close();
				stmt = null;
			}
		} catch (SQLException e) {
			log.error(
					() -> "Failure closing JDBC statement: " + e.getMessage(), e);
		}
	}

	/**
	 * The owning statement is taken before the result set is closed and then closed too; this is
	 * how statements created inside execute are released.
	 */
	protected void closeResult(ResultSet result) {
		
		try {
			// Close the result and the statement that execute() prepared for it
			if (null != result) {
				Statement statement = result.getStatement();
				result.close();
				result = null;
				closeStatement(statement);
			}
		} catch (SQLException e) {
			log.error(
					() -> "Failure closing JDBC result set: " + e.getMessage(),  e);
		}
	}

	// Verifies that the identities arrive in the configured sort order, otherwise throws an error
	private void checkOrder(ResourceObject obj, String lastIdentity) throws ConnectorException {
	   	// Compares the current identifier with the previous one using the configured collator.
	   	// Ascending order fails when the current one sorts before the previous, descending when it
	   	// sorts after, and equal values pass. Example: ascending with previous b and current a
	   	// fails.
	   	if (lastIdentity != null) {
				Exception e = null;
	   		boolean error = false;
				final Collator collator = getCollator();
   			// buildIdentifier prefers IIQMultiplexIdentity, so multiplexed objects are compared by
   			// that value.
   			String accountName = buildIdentifier(obj);
	   		String actLastIdentity = lastIdentity;
				boolean descending = getBooleanAttribute("sortedDescending");
				boolean supportUnstructuredData=getBooleanAttribute("supportUnstructuredData");
	   		// With supportUnstructuredData, both values go through encloseSpecialChar before
	   		// comparing.
	   		if (supportUnstructuredData) {
	   			accountName = encloseSpecialChar(accountName);
	   			actLastIdentity = encloseSpecialChar(actLastIdentity);
	   		}
				
			if(!descending){
				int c = collator.compare(accountName, actLastIdentity);
				if(((c < 0) && (!error))) {
					error = true;
					e = new Exception(new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_ascending_merge_exception_error" , actLastIdentity , accountName).getLocalizedMessage());
				}
			} else {
				int c = collator.compare(accountName, actLastIdentity);
				if(((c > 0) && (!error))) {
					error = true;
					e = new Exception(new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_descending_merge_exception_error" , actLastIdentity , accountName).getLocalizedMessage());
				}
			}
	
	   		if (error) {
		   		// With bucketing on, the error is an unchecked NoSuchElementException carrying a
		   		// formatted message; otherwise it is a ConnectorException, which the iterator
		   		// rethrows as a RuntimeException.
		   		if (jdbcExcBucket) {
						throw new NoSuchElementException(new Message(Message.Type.Info, "jdbc_msg_with_suggestion", 
								InvalidConfigurationException.class.getSimpleName(), 
								new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_merge_exception_error_suggestion").toString(), 
								new Message(Message.Type.Info, null, JDBCExceptionOperationTypes.ITERATE, null).toString()).toString() + e);
		   		} else {
		   			throw new ConnectorException(e);
		   		}
	   		}
		}
	}

	// Cache the collator to avoid re-creating
	private Collator getCollator() throws ConnectorException {
		// Built once and cached. A collatorClassName is instantiated with its no-argument
		// constructor. Otherwise the locale comes from collatorLocalLang with country and variant,
		// or from the JVM default locale.
		if (_collator == null) {
            // Use the configured collator class if there is one, otherwise a locale based collator
            String collatorClassName = getStringAttribute("collatorClassName");
            if (!Util.isNullOrEmpty(collatorClassName)) {
                //Create collator object and check for success
                try {
                    Class<?> collatorClass = Class.forName(collatorClassName);
                    _collator = (Collator) collatorClass.newInstance();
                } catch (Exception ex) {
                    throw new ConnectorException("Failed to create collator object of type " + collatorClassName
                            + ": " + ex.toString());
                }
                if (_collator == null) {
                    throw new ConnectorException("Collator class instance is null.");
                }
            } else {
                Locale locale = null;
                String localStr = getStringAttribute("collatorLocalLang");
    
                if (localStr != null) {
                    String country = getStringAttribute("collatorLocalCountry");
                    String variant = getStringAttribute("collatorLocalVariant");
                    // Allows for the misspelled attribute name to be used.
                    if (Util.getString(variant) == null) {
                        // The variant is also read from collatorLocalVarient when
                        // collatorLocalVariant is blank.
                        variant = getStringAttribute("collatorLocalVarient");
                    }
    
                    // Use country and variant only when both are provided
                    if (localStr != null && country != null && variant != null) {
                        locale = new Locale(localStr, country, variant);
                    } else {
                        locale = new Locale(localStr);
                    }
                }
    
                //Get locale from JVM
                if (locale == null) {
                    locale = Locale.getDefault();
                }
                
                _collator = Collator.getInstance(locale);
            }
        }
        return _collator;
    }
	
	
	// Creates a definition whose name is prefixed with the object type
	private AttributeDefinition duplicateInObjectTypeNamespace(AttributeDefinition attrDef, String objectType) {
		// Only the name is set on the copy; type, description and other settings are not carried
		// over.
		AttributeDefinition groupAttrDef = new AttributeDefinition();
		groupAttrDef.setName(objectType + "." + attrDef.getInternalOrName());
		return groupAttrDef;
	}
	
	/**
	 * IIQMultiplexIdentity wins when present. Otherwise the identity is followed by the instance
	 * text; example: identity u1 on instance east gives u1east.
	 */
	private String buildIdentifier(final ResourceObject obj) {
		if (obj == null) {
			return null;
		}
		String multiplexId = obj.getStringAttribute("IIQMultiplexIdentity");
		if (multiplexId != null) {
			return multiplexId;
		}
		String accountName = obj.getIdentity();
		String multiplexedInstance = Util.getString(obj.getInstance());

		if (multiplexedInstance != null) {
			accountName = accountName + multiplexedInstance;
		}
		return accountName;
	}
		
	/**
	 * @return String representation of filter in sql, this allows complex 
	 * filters to be implemented.
	 */
	String createFilterString(Filter filter) throws ConnectorException {
		// A new visitor builds text for the whole filter tree. A visiting error, such as an IN
		// filter without a collection, becomes a ConnectorException.
		try {
			SQLFilterVisitor visitor = new SQLFilterVisitor();
			filter.accept(visitor);
			return visitor.getStringValue();
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}	
	}

    /**
     * The characters that encloseSpecialChar wraps in single quotes before identifiers are
     * compared.
     */
    private static String SPECIAL_CHAR_BACK_SLASH = "\\";
    private static String SPECIAL_CHAR_SPACE = " ";
    private static String SPECIAL_CHAR_HYPHEN = "-";
    private static String SPECIAL_CHAR_QUOTE = "'";


   
    /** The value with its single quotes doubled, so that it stays inside a SQL string literal. */
    private static String escapeQuotes(String value) {
        // Example: it's becomes it''s, so the value stays inside one SQL string literal; null
        // stays null.
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     * The default form quotes string values.
     */
    Object escapeSQLValue(Object val) {
        return escapeSQLValue(val, true);
    }

    /**
     * Non-strings pass through unquoted, so numbers render as SQL numbers. With quotes, each
     * single quote is doubled and the result wrapped: it's becomes 'it''s'. Without quotes, as
     * used for LIKE, quotes are doubled and %, _ and backslash get a backslash prefix: 50%_off
     * becomes 50\%\_off.
     */
    Object escapeSQLValue(Object val, boolean addQuotes) {
        if (!(val instanceof String))
            return val;

        StringBuilder sb = new StringBuilder((String) val);
        if (addQuotes)
            sb.insert(0, '\'');

        // i starts after the inserted opening quote, and each insertion moves i past the added
        // character so it is not processed again.
        for (int i = addQuotes ? 1 : 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if ('\'' == c) {
                sb.insert(i, '\'');
                i++;
            } else if (!addQuotes && ('%' == c || '_' == c || '\\' == c)) {
                // escape wildcards and backslashes
                sb.insert(i, '\\');
                i++;
            }
        }

        if (addQuotes)
            sb.append('\'');

        return sb.toString();
    }

   
    /**
     * Wraps the column expression in UPPER(...) for case-insensitive matches; applyJavaIgnoreCase
     * upper-cases the value so both sides agree.
     */
    private static Object applySQLIgnoreCase(Object value,
                                             final boolean ignoreCase) {
        if (!(value instanceof String))
            return value;

        String s = (String) value;
        return ignoreCase ? "UPPER(" + s + ")" : s;
    }

    /**
     * Runs after escaping, so quotes stay in place and only letters change: 'ab' becomes 'AB'.
     */
    private static Object applyJavaIgnoreCase(Object value,
                                              final boolean ignoreCase) {
        if (!(value instanceof String))
            return value;

        return ignoreCase ? ((String) value).toUpperCase() : value;
    }

   
    /**
     * Makes one partition per usable partitionStatements entry, named by the partitionNames entry
     * at the same position or by a generated name. Returns null when partitioning is off or no
     * statement remains, and throws when partitioning is on but no statements are configured.
     */
    public List<Partition> getIteratorPartitions(String objectType,
                                                 int suggestedPartitionCount,
                                                 Filter filter, Map<String,
                                                 Object> ops) throws ConnectorException {
        List partitions = new ArrayList<Partition>();
        
        Schema schema = getSchema(objectType);
        boolean enablePartitioning = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));
        if (enablePartitioning) {
            List<String> sqls = Util.asList((getSchemaConfig(schema, "partitionStatements", isAccount(schema))));
            List<String> statementNames = Util.asList((getSchemaConfig(schema, "partitionNames", isAccount(schema))));
            List<String> filteredSqls = new ArrayList<String>();
            List<String> filteredNames = new ArrayList<String>();
            if (Util.size(sqls) > 0) {
                try {
                    // If filtering throws, every statement is used unfiltered and filteredNames
                    // stays empty, so each partition gets a generated name.
                    filterNullStatements(sqls, filteredSqls, statementNames, filteredNames);
                } catch (GeneralException e) {
                    log.error(() -> "Failed to properly filter null SQL statements.  There is a coding error.", e);
                    filteredSqls = sqls;
                }
                int numSqls = filteredSqls.size();
                int numNames = filteredNames.size();
                // provide a partition for each query
                if (Util.size(filteredSqls) > 0) {
                    for (int i = 0; i < numSqls; i++) {
                        String statement = filteredSqls.get(i);
                        String name = null;
                        if (i < numNames) {
                            name = filteredNames.get(i);
                        }
                        Partition partition = new Partition();
                        // The total in generated names counts only the statements that survived
                        // filtering.
                        partition.setName(getPartitionName(objectType, i, filteredSqls.size(), statement, name));
                        partition.setAttribute("partitionStatement", statement);
                        partition.setObjectType(objectType);
                        partitions.add(partition);
                    }
                }
            } else {
                throw new ConnectorException("Partitioning was enabled on the application, but there are no configured statements.");
            }
        }
        return (partitions.size() > 0) ?
                partitions
                : null;
    }

    /**
     * Copy the SQL statements that are neither empty nor a single SQL comment, together with
     * their names, into the filtered lists.
     */
    private void filterNullStatements(List<String> statements,
                                      List<String> filteredStatements,
                                      List<String> statementNames,
                                      List<String> filteredStatementNames)
            throws GeneralException {
        // Keeps statements that are not blank and do not start with -- after trimming, along with
        // the name at the same index when one exists. Example: statements s1, -- off, s3 with
        // names A, B, C keep s1 with A and s3 with C.
        if ((Util.isEmpty(statements))) {
            throw new GeneralException(
                    "Unable to filter SQL statements right now because illegal arguments were passed."
            );
        }
        if (!Util.isEmpty(statements)) {
            int numStatements = statements.size();
            int numStatementNames = Util.isEmpty(statementNames) ? 0 : statementNames.size();
            for (int i = 0; i < numStatements; i++) {
                String statement = statements.get(i);
                if (!Util.isNothing(statement) && !statement.trim().startsWith("--")) {
                    filteredStatements.add(statement);
                    if (numStatementNames > i) {
                        filteredStatementNames.add(statementNames.get(i));
                    }
                }
            }
        }
    }

    private String getPartitionName(String type,
                                    int currentPartition,
                                    int total,
                                    String statement,
                                    String name) {
        if (Util.isNullOrEmpty(name)) {
            // Generated names read like Account partition 2 of 3. SQL executed = followed by the
            // statement.
            name = (Util.capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". " +
                    "SQL executed = " + statement);
        }
        int partitionNameValidLength = 450;

        Application app = getApplication();
        int appNameLength = (app != null &&
                !Util.isNullOrEmpty(app.getName()) ?
                        app.getName().length() :
                        0
        );
        // leave room for the application name and a separator
        int prefixLength = appNameLength + 3;
        // Names are cut to 450 characters minus the application name length minus 3. Example: a
        // 20-character application name allows 427 characters.
        partitionNameValidLength -= prefixLength;
        int substringLength = Math.min(name.length(), partitionNameValidLength);

        return name.substring(0, substringLength);
    }

  
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        // Partition iteration reuses iterateObjects with a null filter and the partition in
        // options, so its partitionStatement replaces the iterate SQL; the object type defaults to
        // account.
        String objectType = partition.getObjectType();
        if (objectType == null) {
        	objectType = "account";
        }
        Map<String,Object> ops = new HashMap<String, Object>();
        ops.put("partition", partition);
        return iterateObjects(objectType, null, ops);
    }


    /**
     * Has two paths. When the driver name contained OracleDriver and useStoredProc is set, the SQL
     * is prepared as a call whose first parameter is registered as a cursor and read back as the
     * result set. Otherwise a prepared statement runs through executeStatement. Statements are
     * assigned only to parameters, so callers release them through closeResult. Blank SQL throws.
     */
    private ResultSet execute(PreparedStatement preparedStatement, CallableStatement callStatement, Connection connection, String sqlStatement, Boolean useFetchSize, Boolean useStoredProc) throws ConnectorException {
        ResultSet result = null;
        if (Util.isNotNullOrEmpty(sqlStatement)) {
            if (_isOracleDatabase && useStoredProc) {
                try {
                        callStatement = connection.prepareCall(sqlStatement);
                        // -10 is the Oracle cursor type (OracleTypes.CURSOR)
                        callStatement.registerOutParameter(1, -10);
                        // Only iteration asks for the statement fetch size.
                        if(useFetchSize)
                            this.setFetchSize(callStatement);
                        callStatement.execute();
                        result = (ResultSet) callStatement.getObject(1);
                } catch (SQLException e) {
                    throw new ConnectorException("Error while executing procedure " + e.getMessage(), e);
                }
                
            } else {
                try {
                    preparedStatement = getStatement(connection, sqlStatement);
                } catch (SQLException e) {
                    throw new ConnectorException(e.getMessage(), e);
                }
                try {
                    if (useFetchSize)
                        this.setFetchSize(preparedStatement);
                    // On an exception result stays null, so finally closes the statement before
                    // the exception leaves.
                    result = executeStatement(preparedStatement, true);
                } finally {
                    // Without a result set the caller can't reach the statement to close it
                    if (result == null)
                        closeStatement(preparedStatement);
                }
            }
            return result;
        } else {
            throw new ConnectorException("SQL query can not be null");
        }
    }

    /**
     * Empties the map in place. The null assignment changes only the local reference, so the
     * caller keeps an empty map, which Util.isEmpty then treats as no held-back row.
     */
    private void clearMap(Map<String, Object> map) {
        if (!Util.isEmpty(map)) {
            map.clear();
            map = null;
        }
    }
    
    /**
     * statementFetchSize must be an integer string; a bad number is reported as a
     * ConnectorException that names the attribute.
     */
    private void setFetchSize(Statement s) throws ConnectorException {
        String prefetch = (String) getAttribute("statementFetchSize");
        if (Util.isNotNullOrEmpty(prefetch)) {
            log.debug(() -> "Using a statement row fetch size of: " + prefetch);
            try {
                s.setFetchSize(Integer.parseInt(prefetch));
            } catch (NumberFormatException  e) {
                throw new ConnectorException("The 'statementFetchSize' provided is incorrect. " + e.getMessage(), e);
            } catch (SQLException e) {
                throw new ConnectorException(e.getMessage(), e);
            }
        }
    }

    public String getMaskedSQL() {
        return this.maskedSQL;
    }

    /**
     * The value is logged by the next getStatement call for a non-select statement and then
     * cleared.
     */
    public void setMaskedSQL(String maskedSQL) {
        this.maskedSQL = maskedSQL;
    }

    /**
     * When any quote, space, backslash or hyphen occurs, each of them is wrapped in single quotes,
     * quotes first. Quotes added by later steps are not wrapped again. Example: a b-c becomes a'
     * 'b'-'c.
     */
    private String encloseSpecialChar(String columnValue) {
        if (!Util.isNullOrEmpty(columnValue)) {
            if (columnValue.contains(SPECIAL_CHAR_BACK_SLASH) || columnValue.contains(SPECIAL_CHAR_SPACE)
                    || columnValue.contains(SPECIAL_CHAR_HYPHEN) || columnValue.contains(SPECIAL_CHAR_QUOTE)) {
                columnValue = columnValue.replace(SPECIAL_CHAR_QUOTE, "\'" + SPECIAL_CHAR_QUOTE + "\'");
                columnValue = columnValue.replace(SPECIAL_CHAR_SPACE, "\'" + SPECIAL_CHAR_SPACE + "\'");
                columnValue = columnValue.replace(SPECIAL_CHAR_BACK_SLASH, "\'" + SPECIAL_CHAR_BACK_SLASH + "\'");
                columnValue = columnValue.replace(SPECIAL_CHAR_HYPHEN, "\'" + SPECIAL_CHAR_HYPHEN + "\'");
            }
        }
        return columnValue;
    }

    /**
     * Iterates over the objects of a result set, closing the result set, its
     * statement and its connection when done. In a delta aggregation each row
     * is an (identity, action) pair of the delta table: the object is read again
     * and the handled row is deleted.
     */
    class JDBCObjectIterator implements CloseableIterator<ResourceObject> {
        /**
         * The result set, statement and connection are owned by the iterator from construction on
         * and released in close().
         */
        private final Schema schema;
        private final PreparedStatement statement;
        private final ResultSet result;
        private final Connection connection;
        private final Map<String, Object> ruleState = new HashMap<String, Object>();
        /**
         * Object fetched ahead by hasNext and handed out by next.
         */
        private ResourceObject nextObject;
        /**
         * Identity of the last object returned; it is passed to assembleObject for the ordering
         * check.
         */
        private String lastIdentity;
        /**
         * Set when the source yields null; later hasNext calls then return false without reading.
         */
        private boolean done;
        private int exceptionSimulationCount;
        /**
         * Counts next calls for exceptionSimulationCount.
         */
        private int count;

        JDBCObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection connection) {
            this.schema = schema;
            this.statement = statement;
            this.result = result;
            this.connection = connection;
        }

        void setExceptionSimulationCount(int exceptionSimulationCount) {
            this.exceptionSimulationCount = exceptionSimulationCount;
        }

        /**
         * Reads only when no object is waiting, so repeated hasNext calls never skip rows. Checked
         * exceptions become RuntimeException because Iterator methods cannot throw them.
         */
        public boolean hasNext() {
            if (nextObject == null && !done) {
                try {
                    nextObject = _isDeltaAggregation ? nextDeltaObject()
                            : assembleObject(schema, result, connection, ruleState, lastIdentity);
                } catch (ConnectorException | SQLException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
                // Once done is true it stays true; a null object ends the iteration.
                done = nextObject == null;
                if (!done) {
                    lastIdentity = nextObject.getIdentity();
                }
            }
            return !done;
        }

        public ResourceObject next() {
            // count rises on every next call, including one that ends in NoSuchElementException.
            // Example: a count of 3 throws on the third call.
            if (exceptionSimulationCount > 0 && ++count == exceptionSimulationCount) {
                throw new RuntimeException("Simulated exception on object " + count + " (exceptionSimulationCount)");
            }
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            ResourceObject object = nextObject;
            nextObject = null;
            return object;
        }

        /**
         * Each delta row supplies an identity in column 1 and an action in column 2. The object is
         * fetched through getObject, which uses getDeltaFetchSQL while _isDeltaAggregation is set.
         * An object that is gone comes back marked deleted, and the handled delta row is then
         * deleted.
         */
        private ResourceObject nextDeltaObject() throws ConnectorException, SQLException {
            if (!result.next()) {
                return null;
            }
            String identity = result.getString(1);
            String action = result.getString(2);
            // getObject opens and closes its own connection for each row and resets the merge
            // carry-over, which delta mode does not use.
            ResourceObject object = getObject(schema.getObjectType(), identity, null);
            if (object == null) {
                object = new ResourceObject(identity, schema.getObjectType());
                object.setDeleted(true);
            }
            // The delete runs on the iteration connection while the delta result set is still
            // open, and try-with-resources closes its statement after each row.
            try (Statement delete = connection.createStatement()) {
                delete.executeUpdate(getDeleteSQL(schema, result, identity, action));
            }
            return object;
        }

        /**
         * Closes the result set, and its statement through closeResult, then the statement field
         * and the connection. It then clears the delta flag so later getObject calls use normal
         * fetch SQL.
         */
        public void close() {
            closeResult(result);
            closeStatement(statement);
            closeConnection(connection);
            _isDeltaAggregation = false;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Filter Translation
    //
    //////////////////////////////////////////////////////////////////////    
    
    class SQLFilterVisitor extends Filter.BaseFilterVisitor {
        /**
         * Collects the SQL text across the whole visit and is never cleared, which is why
         * createFilterString makes a new visitor for each filter.
         */
        private StringBuilder sb = new StringBuilder();

        public SQLFilterVisitor() {

        }

        public String getStringValue() {
            return sb.toString();
        }

        // //////////////////////////////////////////////////////////////////
        //
        // Composite Filters
        // 
        // We handle the composites by visiting their children.  We
        // emit an opening parenthesis, then visit the children with the
        // operator in between and then close the parenthesis at the end.  
        //
        ///////////////////////////////////////////////////////////////////
        public void visitAnd(CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "AND");            
        }
        
        public void visitOr(CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "OR");            
        }

        /**
         * With one child this yields NOT (child); example: NOT (a = 1).
         */
        public void visitNot(CompositeFilter filter) throws GeneralException {
            sb.append("NOT ");
            visitComposite(filter, "NOT");            
        }

        /**
         * The separator goes before every child except the first. Example: AND of name = 'x' and
         * id > 3 becomes (name = 'x' AND id > 3).
         */
        private void visitComposite(CompositeFilter filter, String op) throws GeneralException {
            String conjunct = "";
            sb.append("(");            
            for (Filter f : filter.getChildren()) {
                sb.append(conjunct);
                f.accept(this);
                conjunct = " " + op + " ";
            }
            sb.append(')');
        }
        
        // /////////////////////////////////////////////////////////////////
        //
        // Leaf Filters
        // 
        // The comparison visitors pass off to a common element, we just vary
        // the comparison operator
        // 
        // Note that SQL is complicated when it comes to quoting
        // and we need to be very careful about our quoting.  This
        // creates a quandary because in some places we need
        // to quote values and in other places we can't quote them.  EG:
        //    a LIKE value containing an @ sign must be quoted
        //    id = "-1" is not valid, id = -1 is
        // The solution here is to be careful about when we can apply the quotes
        // as we visit
        // 
        ///////////////////////////////////////////////////////////////////
        
        public void visitEQ(LeafFilter filter) {
            visitComparison(filter, "=");            
        }
        
        public void visitNE(LeafFilter filter) {
            visitComparison(filter, "!=");            
        }
        
        public void visitLT(LeafFilter filter) {
            visitComparison(filter, "<");            
        }
        
        public void visitGT(LeafFilter filter) {
            visitComparison(filter, ">");            
        }
                
        public void visitLE(LeafFilter filter) {
            visitComparison(filter, "<=");            
        }
        
        public void visitGE(LeafFilter filter) {
            visitComparison(filter, ">=");            
        }
        
        /**
         * Example: property name, value it's and ignoreCase give UPPER(name) = 'IT''S'; a
         * non-string value 5 on id gives id = 5.
         */
        private void visitComparison(LeafFilter filter, String op) {
            String property = (String)applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());        
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            sb.append(property).append(" ").append(op).append(" ").append(val);            
        }
        
        /**
         * escapeSQLValue returns collections and arrays unchanged, so the type test sees the raw
         * value, and each element is then escaped and quoted on its own. Example: role IN ('a',
         * 'b').
         */
        public void visitIn(LeafFilter filter) throws GeneralException {
            String property = (String)applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            if ((val instanceof Iterable) || (val instanceof Object[])) {
                sb.append(property).append(" IN (");
                String sep = "";
                if (val instanceof Iterable) {
                    for (Iterator it = ((Iterable)val).iterator(); it.hasNext(); ) {
                        sb.append(sep);
                        sb.append(applyJavaIgnoreCase(escapeSQLValue(it.next()), filter.isIgnoreCase()));
                        sep = ", ";                                                  
                    }
                }
                else if (val instanceof Object[]) {
                    for (Object current : ((Object[])val)) {
                        sb.append(sep);
                        sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
                        sep = ", ";                                                  
                    }
                }
                sb.append(')');
            } else {
                // A single value in an IN filter is rejected.
                throw new GeneralException("An 'in' filter must have an array or collection value.");
            }
        }

        /**
         * Escapes without added quotes, so % and _ in the value match literally.
         * getMatchModeString then shapes the pattern for the filter's match mode with % as the
         * wildcard, inside the quotes added here.
         */
        public void visitLike(LeafFilter filter) {
            String property = (String)applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());        
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue(), false), filter.isIgnoreCase());
            sb.append(property).append(" LIKE '");            
            sb.append(filter.getMatchModeString((String)val, "%"));
            sb.append("'");
        }
        
        //////////////////////////////////////////////////////////////////////
        //
        // We now extend the visitor so we can correctly handle 
        // null comparisons
        //
        /////////////////////////////////////////////////////////////////////
        public void visitIsNull(LeafFilter filter) {
            // Null tests use the property name as given, with no UPPER wrapping or quoting.
            sb.append(filter.getProperty()).append(" IS NULL");
        }

        public void visitNotNull(LeafFilter filter) {
            sb.append(filter.getProperty()).append(" IS NOT NULL");
        }        
    }
}
