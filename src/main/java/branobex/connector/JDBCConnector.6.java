package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import branobex.connectorDependencies.JDBCUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.GeneralException;

@SuppressWarnings("unused")
public class JDBCConnector extends AbstractConnector {

    private boolean _isOracleDatabase;
    private static ConnectorLogger log;

    /**
     * Define the configuration attributes necessary to support this connector.
     *
     * @return The list of default attributes.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {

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
        if (driverClass == null) {
            driverClass = (String) getRequiredSchemaConfig(schema, "driverClass");
        }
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
            if (!Util.isEmpty(propertiesList)) {
                updateConnectionMapWithProperties(connectionMap, propertiesList);
            }

            // Dynamically build the "pool.key=value" entries.  These will all be of
            // the form "pool.key=value", where 'key' will be used as a key in the map parameters,
            // and 'value' will be the corresponding value in the map parameters
            Attributes config = getAttributes();
            if (config != null) {
                Set<String> keySet = (Set<String>) config.keySet();
                if (keySet != null) {
                    for (String key : keySet) {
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

    protected void updateConnectionMapWithProperties(HashMap<String, Object> connectionMap, List<String> propertiesList) throws GeneralException {

        Map properties = listToMap(propertiesList);
        if (null != properties) {
            /* sensitive properties have values wrapped in '$'. */

            Map filteredMap = (Map) properties.entrySet().stream().
                    filter(prop -> Util.otos(((Map.Entry) prop).getValue()).startsWith("$")
                            && Util.otos(((Map.Entry) prop).getValue()).endsWith("$"))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));


            // Replace each sensitive value with its encrypted attribute, when one is found
            for (Map.Entry e : (Set<Map.Entry>) filteredMap.entrySet()) {
                filteredMap.replace(e.getKey(), Util.isNullOrEmpty(getEncryptedAttribute(e.getValue().toString())) ? e.getValue().toString() : getEncryptedAttribute(e.getValue().toString()));
            }

            properties.putAll(filteredMap);
            Properties prop = new Properties();
            prop.putAll(properties);
            connectionMap.put("additionalConnProperties", prop);
        }
    }


    public static Map listToMap(List<String> ListOfValues) {
        Map map = new HashMap();
        for (String ListOfValue : ListOfValues) {
            String[] part = ListOfValue.trim().split("=");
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
                if (throwIfResultNull && rs == null) {
                    throw new ConnectorException("SQL query [" + stmt.toString() + "] failed, did not return a resultset.");
                }
            }
        } catch (SQLException ex) {
            // When the cause carries SQL text with an IDENTIFIED BY clause, rebuild the
            // exception from its message alone so that the SQL text is not passed on.
            String regex = "(?i)(.)*(IDENTIFIED)(\\s+)(BY)(.)*";  //regex to find ignorecase IDENTIFIED BY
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

}
