package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connectorDependencies.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector {

  private static ConnectorLogger log;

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
    ProvisioningResult result = null;
    Schema schema = null;

    String provisionigRule = getStringAttribute("jdbcProvisionRule");
    String provisionigOperationRule = getStringAttribute("provisionRule");
    boolean global = false;
    boolean perOperation = false;
    log.debug(
        () -> {
          return "RULE TYPE IS " + provisionigOperationRule;
        });
    if (null != provisionigOperationRule) {
      global = "globalRule".compareTo(provisionigOperationRule) == 0;
      perOperation = "operationRule".compareTo(provisionigOperationRule) == 0;
    } else {
      global = true;
    }
    if (plan != null) {
      final String loggingPlanString = getLoggingPlan(plan).toXml();

      log.debug(
          () -> {
            return "Provisioning plan: " + loggingPlanString;
          });
      List<AbstractRequest> accountRequests = plan.getAllRequests();
      if (Util.size(accountRequests) > 0) {
        LoggerUtil.setNativeIdentity(accountRequests.get(0).getNativeIdentity());
        log.debug(
            () -> {
              return " Account size is  " + Util.size(accountRequests);
            });
        try {
          if (global) {
            for (AbstractRequest request : accountRequests) {
              schema = schemaForRequest(request);
              // Global operation rule will have complete logic to perform all operations - Create,
              // Delete, Disable etc
              if (null != provisionigRule) {
                log.debug(
                    () -> {
                      return " Executing Global Rule :-  " + provisionigRule;
                    });
                result = handleJDBCOperations(provisionigRule, schema, plan, request);
                request.setResult(result);
              }
            }
          }
          // There is a seperate rule for each operation like Create, Delete, Disable etc
          else if (perOperation) {
            for (AbstractRequest request : accountRequests) {
              schema = schemaForRequest(request);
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
    return result;
  }

  /**
   * Gets the schema required for the request
   * @param request The Abstract Request
   * @return appropriate Schema
   * @throws SchemaNotDefinedException Schema not defined exception
   */
  private Schema schemaForRequest(AbstractRequest request) throws SchemaNotDefinedException {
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
    ProvisioningResult result = new ProvisioningResult();

    // Gets which operation e.g Create,Delete
    ObjectOperation op = abstrReq.getOp();
    String provisionigOperationRule = null;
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
          provisionigOperationRule = getStringAttribute("jdbcCreateProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq, "Create");
          break;
        }
      case Delete:
        {
          provisionigOperationRule = getStringAttribute("jdbcDeleteProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq, "Delete");
          break;
        }
      case Modify:
        {
          provisionigOperationRule = getStringAttribute("jdbcModifyProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq, "Modify");
          break;
        }
      case Enable:
        {
          provisionigOperationRule = getStringAttribute("jdbcEnableProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq, "Enable");
          break;
        }
      case Disable:
        {
          provisionigOperationRule = getStringAttribute("jdbcDisableProvisioningRule");
          result =
              handleObjectRuleWithCheck(
                  provisionigOperationRule, schema, plan, abstrReq, "Disable");
          break;
        }
      case Unlock:
        {
          provisionigOperationRule = getStringAttribute("jdbcUnlockProvisioningRule");
          result =
              handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq, "Unlock");
          break;
        }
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
   * @param provisionigOperationRule The rule used for operation
   * @param schema The schema used for provisioning request
   * @param plan The provisioning request plan
   * @param abstrReq The abstract request
   * @param operation The type of operation
   * @return The provisioning result object containing details if operation is successful or not
   * @throws Exception Exception occurred during provisioning
   */
  private ProvisioningResult handleObjectRuleWithCheck(
      String provisionigOperationRule,
      Schema schema,
      ProvisioningPlan plan,
      AbstractRequest abstrReq,
      String operation)
      throws Exception {
    ProvisioningResult result = new ProvisioningResult();

    if (null != provisionigOperationRule) {
      log.debug(
          () -> {
            return "ProvisioningRule Rule is " + provisionigOperationRule;
          });
      result = handleJDBCOperations(provisionigOperationRule, schema, plan, abstrReq);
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
   * @param provisionigOperationRule The rule used for operation
   * @param schema The schema used for provisioning request
   * @param plan The provisioning request plan
   * @param request The abstract request
   * @return The provisioning result object containing details if operation is successful or not
   * @throws Exception Exception occurred during provisioning
   */
  private ProvisioningResult handleJDBCOperations(
      String provisionigOperationRule,
      Schema schema,
      ProvisioningPlan plan,
      AbstractRequest request)
      throws Exception {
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

      Object ruleResult = runRule(provisionigOperationRule, ruleContext);

      // If rules returns result then return the result
      if (ruleResult instanceof ProvisioningResult) {
        result = (ProvisioningResult) ruleResult;
        handleGetObjectAfterProvision(schema, request, result);
      }
      else
      { // set status to commit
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
      String error = e.getMessage();
      result.addError(error);
      shouldRetry(e, null, result);
    } finally {
      JDBCUtil.closeConnection(connection);
    }
    return result;
  }
}
