package branobex.connectorDependencies;

/**
 * Defines the JDBC common library operation types.
 *
 */
public enum JDBCExceptionOperationTypes
{

    /**
     * Each constant carries a readable label that toString returns in place of the constant name.
     * So valueOf(toString()) does not map back to the constant.
     */
    TESTCONNECTION("test configuration"),  
    ITERATE("iterate"), 
    GETOBJECT("get object"), 
    CREATE("create"), 
    MODIFY("modify"), 
    DELETE("Delete"), 
    DISABLE("disable"), 
    ENABLE("enable"),
    UNLOCK("unlock"),
    UNKNOWN("Unknown");

    /**
     * Exception operation type.
     */
    private final String  exceptionOpType;

    /**
     * Constructor for JDBCExceptionOperationTypes.
     *
     * @param opType
     *            JDBC connector operation type.
     */
    private JDBCExceptionOperationTypes(final String opType)
    {
        this.exceptionOpType = opType;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString()
    {
        return this.exceptionOpType;
    }

}
