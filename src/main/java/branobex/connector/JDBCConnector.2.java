package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(JDBCConnector.class);

    private boolean _exit;

    /**
     * Set once the direct permission query has been executed.
     */
    private boolean isCallFromAddDirectPermissions;
    private Map<String, Object> _lastRoMap;

    protected ResourceObject assembleObject(Schema schema, ResultSet result, Connection conn,
            Map<String, Object> ruleState, String last)
            throws ConnectorException {
        boolean useMergeLines = mergeRows(schema);
        Map<String, Object> roMap = null;
        boolean keepStats = getBooleanAttribute("keepStats");
        try {
            if (useMergeLines) {
                List<String> mergeColumns = getMergeColumns(schema);
                while (!_exit && result.next()) {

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
                    if (null == roMap) {
                        if (!Util.isEmpty(_lastRoMap)) {
                            roMap = new HashMap<String, Object>();
                            roMap.putAll(_lastRoMap);
                            clearMap(_lastRoMap);
                        }
                        else {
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
                    if (bStoreNextResultInMap)   {
                        Map<String, Object> mNext = buildMap(result, schema, ruleState, conn);
                        if (keepStats) {
                            Date beforeNestedBuildMap = beforeFetchNext;
                            log.info(() -> {
                                return "Time taken for nested building Map: " + handleComputeDifferenceException(beforeNestedBuildMap, new Date());
                            });
                            beforeFetchNext = new Date();
                                
                        }
                        if (!rowInScope(schema, roMap, mNext)) {
                            if (null != mNext)  {
                                // store the last map for the next pass
                                _lastRoMap = new HashMap<String, Object>();
                                _lastRoMap = Util.otom(mNext);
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
                            break;
                        }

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
                if (!_exit && Util.isEmpty(roMap)) {
                    // Last rows being processed.
                    log.debug(() -> {
                        return "Returning last resultSetObject where _lastRoMap is " + _lastRoMap;
                    });
                    if (!Util.isEmpty(_lastRoMap)) {
                        roMap = Util.otom(_lastRoMap);
                        _exit = true;
                    }
                }
            }
            else if (result.next()) {
                roMap = buildMap(result, schema, ruleState, conn);
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        ResourceObject ro = null;
        if (roMap != null) {
            ro = buildResourceObjectFromMap(schema, roMap);
            String stmt = (String) getSchemaConfig(schema, "getDirectPermObjectSQL");
            boolean isPermssionEnabled = Util.otob(getSchemaConfig(schema,
                                                                   "isPermissionEnabled",
                                                                   isAccount(schema)));
            String uid = ro.getIdentity();
            if (true == schema.includePermissions()) {
                if (true == isPermssionEnabled && stmt != null && stmt.trim().length() > 0) {
                    try {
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
                checkOrder(ro, last);
            }
        }
        
        return ro;
    }

    /**
     * Returns the time elapsed since the given start, or an error text when
     * it cannot be computed.
     */
    private final String handleComputeDifferenceException(Date started, Date date) {
        String difference;
        try {
            difference = Util.computeDifference(started, new Date());
        } catch (Exception e) {
            log.error(() -> {
                return "Exception during computeDifference";
            }, e);
            difference = "Exception during computeDifference";
        }
        return difference;
    }

    public List<Permission> addDirectPermissions(Schema schema, Connection conn,
            ResourceObject ro, String getDirectPermObjSQL, String uid)
            throws ConnectorException {

        List<Permission> p = null;
        ResultSet perm = null;
        CallableStatement callableStatement = null;
        PreparedStatement selectStmt = null;
        String target = null, rights = null, annotation = null;
        String newQuery = null;
        HashMap<String, String> values = new HashMap<String, String>();

        try {
            boolean isStoredProcedure = Util.otob(getSchemaConfig(schema,
                                    "useStoredProcedureDirectPermission"));

            // Expand the identity into the permission query.
            Map<String, Object> defAttrs = getAttributes();
            if (null == defAttrs) {
                defAttrs = new HashMap<>();
            }
            defAttrs.put("identity", uid);
            newQuery = Util.expandVariables(getDirectPermObjSQL, defAttrs);
            p = new ArrayList<Permission>();
            perm = execute(selectStmt, callableStatement, conn, newQuery, false,
                                       isStoredProcedure);
            // Mark that the direct permission query has been run.
            isCallFromAddDirectPermissions = true;
            while (perm.next()) {
                ResultSetMetaData meta = perm.getMetaData();
                if (meta != null) {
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
                if (null != annotation) {
                    permission.setAnnotation(annotation);
                }
                p.add(permission);
            }

        } catch (SQLException sqle) {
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

}
