package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.connectorDependencies.JDBCExceptionOperationTypes;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

@SuppressWarnings("unused")
public class JDBCConnector extends AbstractConnector {

	private static ConnectorLogger log;

	// Collator used to verify the sort order of iterated identities; created lazily.
	private Collator _collator;
	
	// When set, ordering errors are reported with a configuration suggestion.
	private boolean jdbcExcBucket;
	
	/*
	 * Discovers the schema by running the iterate SQL for the object type
	 * and turning the returned column names into attributes.
	 * Returns null for a non-account object type without configured SQL.
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String, Object> options)
			throws ConnectorException {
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
			schema = stringListToSchema(objectType, names);

		} catch (Exception e) {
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
		return (null != schema && !"account".equals(schema.getObjectType()));
	}
		
	/*
	 * Builds the attribute map for the current row, using the configured
	 * build map rule when there is one.
	 */
    protected Map<String, Object> buildMap(ResultSet result, Schema schema, Map<String, Object> ruleState, Connection conn)
            throws GeneralException, ConnectorException {
    
       Map<String, Object> map = null;
   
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
            buildRuleParams.put("state", ruleState);
            buildRuleParams.put("connection", conn);

            Object o = runRule(buildRule, buildRuleParams);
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
    		map = null;
    	}
		return map;
	}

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

	protected void closeResult(ResultSet result) {
		
		try {
			// Close the result
			if (null != result) {
				result.close();
				result = null;
			}
		} catch (SQLException e) {
			log.error(
					() -> "Failure closing JDBC result set: " + e.getMessage(),  e);
		}
	}

	// Verifies that the identities arrive in the configured sort order, otherwise throws an error
	private void checkOrder(ResourceObject obj, String lastIdentity) throws ConnectorException {
	   	if (lastIdentity != null) {
				Exception e = null;
	   		boolean error = false;
				final Collator collator = getCollator();
   			String accountName = buildIdentifier(obj);
	   		String actLastIdentity = lastIdentity;
				boolean descending = getBooleanAttribute("sortedDescending");
				boolean supportUnstructureData=getBooleanAttribute("supportUnstructuredData");
	   		if (supportUnstructureData) {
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
		AttributeDefinition groupAttrDef = new AttributeDefinition();
		groupAttrDef.setName(objectType + "." + attrDef.getInternalOrName());
		return groupAttrDef;
	}
	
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
		try {
			SQLFilterVisitor visitor = new SQLFilterVisitor();
			filter.accept(visitor);
			return visitor.getStringValue();
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}	
	}
	
}
