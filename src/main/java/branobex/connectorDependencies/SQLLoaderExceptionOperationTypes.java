package branobex.connectorDependencies;

/**
 * ENUM which helps to know the type of operation performed when exception
 * is thrown.
 *
 */

public enum SQLLoaderExceptionOperationTypes {
    /**
     * toString returns this label. It becomes the first message argument and appears in log text,
     * so changing it changes the displayed wording.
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

    private final String exceptionOpType;

    private SQLLoaderExceptionOperationTypes(String operation) {
        this.exceptionOpType = operation;
    }

    @Override
    public String toString() {
        return this.exceptionOpType;
    }
}
