package zero.core.connection;

/**
 * Stand-in for the runtime's connection exception, a small replacement written for this module.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message The detail message.
     * @param cause   The underlying exception.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
