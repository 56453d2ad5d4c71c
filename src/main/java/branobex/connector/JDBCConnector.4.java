package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class JDBCConnector extends AbstractConnector {
	
	/////////////////////////////////////////////////////////
	// Utility functions
	/////////////////////////////////////////////////////////

    private static ConnectorLogger log = ConnectorLogger.getLogger(JDBCConnector.class);

	/**
	 * Re-reads the provisioned object when a getObjectSQL is configured and
	 * stores it on the provisioning result. Failures are only logged.
	 */
	private void handleGetObjectAfterProvision(final Schema schema, final ProvisioningPlan.AbstractRequest request, final ProvisioningResult result) {
        try {
            ResourceObject ro = null;
            boolean isIdentityNow = Util.isIdentityNow();

            if ((isIdentityNow && checkFeatureFlagEnabledForIdentityNow("CON_JDBC_USE_GET_OBJECT_AFTER_PROVISION")) || !isIdentityNow) {

                String getObjectSQL = (String) getSchemaConfig(schema, "getObjectSQL");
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
		Object currentVal = config.get("dontTranformCsvsToListAttrs");
		if(currentVal == null && mergeRows(schema)) {
			List dontTransform = null;
			try {
				List mergeColumns = getMergeColumns(schema);
				if (Util.size(mergeColumns) > 0) {
					dontTransform = new ArrayList();
					for (Object col : mergeColumns) {
						if (Util.getString((String) col) != null) {
							dontTransform.add((String) col);
						}
					}
				}
			} catch (ConnectorException e) {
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
				
				if (strValue.compareTo(existingStrValue) == 0) {
					matches++;
				} else {
					log.debug(()->"Index value for [" + index + "] didn't match." + existingStrValue + " " + strValue);
					break;
				}
			}
		}
		
		boolean inScope = false;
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
            sql.append(identity.replace("'", "''"));

            sql.append("' AND ");
            sql.append(result.getMetaData().getColumnName(2));
            sql.append(" = '");
            sql.append(action.replace("'", "''"));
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
		
	    String sqlStatement = (String) getSchemaConfig(schema, "SQL");
		
		if (sqlStatement == null && schema != null) {
			
			List attrNames = null;
			attrNames = schema.getAttributeInternalOrNames();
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
			
			ParsedSQLStatement stmt = new ParsedSQLStatement(sqlStatement);
			filter = convertFilterPropertiesToColumns(filter, stmt);
			String filterString = createFilterString(filter);
			sqlStatement = stmt.addWhereCondition(filterString);
		}
		
		return sqlStatement;
	}

    static Filter convertFilterPropertiesToColumns(Filter filter, ParsedSQLStatement stmt) {
        return convertFilterPropertiesToColumns(filter, stmt, true);
    }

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
}
