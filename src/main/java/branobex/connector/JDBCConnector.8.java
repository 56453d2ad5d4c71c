package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * JDBC connector that retrieves data over a JDBC connection, through either
 * a statement or a procedure execution.
 */
 public class JDBCConnector extends AbstractConnector {


    private static ConnectorLogger log;
    
    private boolean _isOracleDatabase;
    private String maskedSQL;
    
    private static String SPECIAL_CHAR_BACK_SLASH;
    private static String SPECIAL_CHAR_SPACE;
    private static String SPECIAL_CHAR_HYPHEN;
    private static String SPECIAL_CHAR_QUOTE;


   
    Object escapeSQLValue(Object val) {
        return escapeSQLValue(val, true);
    }

    Object escapeSQLValue(Object val, boolean addQuotes) {
        if (!(val instanceof String))
            return val;

        StringBuilder sb = new StringBuilder((String) val);
        if (addQuotes)
            sb.insert(0, '\'');

        for (int i = addQuotes ? 1 : 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if ('\'' == c) {
                sb.insert(i, '\'');
                i++;
            } else if ('%' == c || '_' == c || '\\' == c) {
                // escape wildcards and backslashes
                sb.insert(i, '\\');
                i++;
            }
        }

        if (addQuotes)
            sb.append('\'');

        return sb.toString();
    }

   
    private static Object applySQLIgnoreCase(Object value,
                                             final boolean ignoreCase) {
        if (!(value instanceof String))
            return value;

        String s = (String) value;
        return "UPPER(" + s + ")";
    }

    private static Object applyJavaIgnoreCase(Object value,
                                              final boolean ignoreCase) {
        if (!(value instanceof String))
            return value;

        return ((String) value).toUpperCase();
    }

   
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
        partitionNameValidLength -= prefixLength;
        int substringLength = Math.min(name.length(), partitionNameValidLength);

        return name.substring(0, substringLength);
    }

  
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        String objectType = partition.getObjectType();
        if (objectType == null) {
        	objectType = "account";
        }
        Map<String,Object> ops = new HashMap<String, Object>();
        ops.put("partition", partition);
        return iterateObjects(objectType, null, ops);
    }


    private ResultSet execute(PreparedStatement preparedStatement, CallableStatement callStatement, Connection connection, String sqlStatement, Boolean useFetchSize, Boolean useStoredProc) throws ConnectorException {
        ResultSet result = null;
        if (Util.isNotNullOrEmpty(sqlStatement)) {
            if (_isOracleDatabase && useStoredProc) {
                try {
                        callStatement = connection.prepareCall(sqlStatement);
                        // -10 is the Oracle cursor type (OracleTypes.CURSOR)
                        callStatement.registerOutParameter(1, -10);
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
                if (useFetchSize)
                    this.setFetchSize(preparedStatement);
                result = executeStatement(preparedStatement, true);
            }
            return result;
        } else {
            throw new ConnectorException("SQL query can not be null");
        }
    }

    private void clearMap(Map<String, Object> map) {
        if (!Util.isEmpty(map)) {
            map.clear();
            map = null;
        }
    }
    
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

    public void setMaskedSQL(String maskedSQL) {
        this.maskedSQL = maskedSQL;
    }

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
}
