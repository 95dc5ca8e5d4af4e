package zero.mail;

/**
 * Raised when a mail store is not properly configured or a mail operation fails.
 */
public class MailException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message The detail message.
     */
    public MailException(String message) {
        super(message);
    }

    /**
     * @param message The detail message.
     * @param cause   The underlying exception.
     */
    public MailException(String message, Throwable cause) {
        // Keeps the underlying failure reachable through getCause.
        super(message, cause);
    }
}
