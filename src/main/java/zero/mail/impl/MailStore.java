package zero.mail.impl;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.mail.MailContextURIs;
import zero.mail.MailException;

/**
 * Instances of this class correspond to mailboxes that subsequently produce mail messages (see {@link MailMessage}).
 */
public class MailStore {

    private static final String CLASS_NAME = MailStore.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME, MailContextURIs.class.getPackage().getName()
            + ".messages");

    // constants ------------------------------------------------------------------------------------------------------------------------------------------

    public static final String MESSAGE_ID = "Message-ID"; //$NON-NLS-1$

    /**
     * Passed to Session.getStore as given. Only the two "s" forms get the configured SSL socket
     * factory.
     */
    public static final String POP3 = "pop3"; //$NON-NLS-1$
    public static final String POP3S = "pop3s"; //$NON-NLS-1$
    public static final String IMAP = "imap"; //$NON-NLS-1$
    public static final String IMAPS = "imaps"; //$NON-NLS-1$

    public static final String INBOX = "INBOX"; //$NON-NLS-1$

    /**
     * JavaMail treats -1 as the protocol's own default port.
     */
    public static final int DEFAULT_PORT = -1;

    // named mail store config properties

    public static final String HOSTNAME = "hostname"; //$NON-NLS-1$
    /**
     * Keys of a store's configuration map. Values are converted with toString, so non-string
     * configuration values are accepted.
     */
    public static final String PORT = "port"; //$NON-NLS-1$
    public static final String USERID = "userid"; //$NON-NLS-1$
    public static final String PASSWORD = "password"; //$NON-NLS-1$
    public static final String PROTOCOL = "protocol"; //$NON-NLS-1$
    public static final String SESSION_PROPERTIES = "sessionProperties"; //$NON-NLS-1$

    // static factory methods -----------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a mail store from the application configuration.
     *
     * <p>The store properties are read from the global context at <code>/config/mail/stores/&lt;name&gt;</code>.
     *
     * @param name  The unique name for the store, also known as the store's name.
     * @return The configured mail store.
     * @throws MailException  If the mail store is not properly configured.
     */
    public static MailStore getConfiguredMailStore(String name)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getConfiguredMailStore", // $NON-NLS-1$
                    "name:{0}", //$NON-NLS-1$
                    new Object[] { name });
        }

        // create store from configuration
        return new MailStore(getNamedMailStoreProperties(name));
    }

    /**
     * Retrieves the named mail store configuration from the global context. The named mail store configuration is specified at a
     * URI of the form:
     *
     * <pre>
     *
     *     &lt;MailContextURIs.Config.Mail.stores&gt;/&lt;store_name&gt;
     *
     * </pre>
     *
     * @param  storeName  The unique name for the store as registered in the global context.
     * @return  Mail store properties.
     * @throws MailException  If no properties are configured for the specified store name.
     */
    protected static Map<String, Object> getNamedMailStoreProperties(String storeName)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getNamedMailStoreProperties", // $NON-NLS-1$
                    "name:{0}", //$NON-NLS-1$
                    new Object[] { storeName });
        }

        // For example, store name "inbox1" resolves to "/config/mail/stores/inbox1".
        return getMailStorePropertiesFromGlobalContext(MailContextURIs.Config.Mail.stores + "/" + storeName); //$NON-NLS-1$
    }

    /**
     * Retrieves a mail store configuration at the specified URI from the global context.
     *
     * @param  gcKey  The global context URI at which the mail store configuration is expected.
     * @return  Mail store properties.
     * @throws MailException  If no properties are configured.
     */
    protected static Map<String, Object> getMailStorePropertiesFromGlobalContext(String gcKey)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getMailStorePropertiesFromGlobalContext", // $NON-NLS-1$
                    "ENTRY gcKey:{0}", //$NON-NLS-1$
                    new Object[] { gcKey });
        }

        // Any value that is not a map, including no value at all, is rejected below.
        Object properties = GlobalContext.zget(gcKey);

        if (_logger.isLoggable(Level.FINER)) {
            // only the keys are logged; the values include credentials
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getMailStorePropertiesFromGlobalContext", // $NON-NLS-1$
                    "EXIT properties:{0}", //$NON-NLS-1$
                    new Object[] { properties instanceof Map<?, ?> ? ((Map<?, ?>) properties).keySet() : properties });
        }

        if (properties != null && properties instanceof Map<?, ?>) {

            // Returned as is, not copied. The key and value types are not checked by this cast.
            return (Map<String, Object>) properties;

        } else {

            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "getMailStorePropertiesFromGlobalContext",
                    "CWPZA3200",
                    new Object[] { gcKey });
            // $NLS-CWPZA3200@1$
            throw new MailException("Invalid mail store configuration: " + gcKey); //$NON-NLS-1$

        }
    }

    // private data members -------------------------------------------------------------------------------------------------------------------------------

    private String protocol;
    private String hostName;
    private int port;

    private String userid;
    private String password;

    private Session session;
    private Store store;

    private Folder folder;

    // constructors ---------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param storeProperties          Store connection properties.
     * @throws MailException           If the supplied properties contain an invalid port or session properties value.
     */
    protected MailStore(Map<String, Object> storeProperties)
            throws MailException {
        super();

        if (_logger.isLoggable(Level.FINER)) {
            // only the keys are logged; the values include credentials
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "MailStore", // $NON-NLS-1$
                    "ENTRY this:{0} properties:{1}",
                    new Object[] { this,
                            storeProperties == null ? null : storeProperties.keySet() });
        }

        // default protocol == pop3
        this.protocol = safeToString(storeProperties.get(PROTOCOL));

        // An absent protocol means pop3, but an unrecognised name is not rejected here. It reaches
        // Session.getStore at connect time.
        if (protocol == null)
            protocol = POP3;

        // An absent port means DEFAULT_PORT. Otherwise the text must parse as an int, so "995"
        // gives 995 and "pop" throws MailException.
        String portString = safeToString(storeProperties.get(PORT));

        if (portString == null) {

            port = DEFAULT_PORT;

        } else {

            try {
                port = Integer.valueOf(portString);
            } catch (NumberFormatException e) {
                LogHelper.log(_logger,
                        Level.SEVERE,
                        CLASS_NAME,
                        "MailStore",
                        "CWPZA3201",
                        new Object[] { PORT,
                                portString });
                // $NLS-CWPZA3201@2$
                throw new MailException("Invalid port value: " + portString);
            }

        }

        this.hostName = safeToString(storeProperties.get(HOSTNAME));

        this.userid = safeToString(storeProperties.get(USERID));
        // Kept in its stored form. It is passed through XOREncoder.decode only at connect time.
        this.password = safeToString(storeProperties.get(PASSWORD));

        // create session properties
        Properties sessionProps = new Properties();

        // Only for pop3s and imaps. pop3 and imap sessions get no socket factory entry from this
        // code.
        if (POP3S.equals(protocol) || IMAPS.equals(protocol)) {
            // use the configured socket factory to enforce SSL requirements; sessionProperties may override it
            sessionProps.put("mail." + protocol + ".socketFactory.class", //$NON-NLS-1$ //$NON-NLS-2$
                    MailConfiguredSSLSocketFactory.class.getCanonicalName()); // $NON-NLS-1$
        }

        // the user may go kinda crazy with extra configuration here
        final Object sessPropsMap = storeProperties.get(SESSION_PROPERTIES);

        if (sessPropsMap != null) {

            if (sessPropsMap instanceof Map<?, ?>) {
                // Keys are taken to be strings.
                for (Map.Entry<String, Object> property : ((Map<String, Object>) sessPropsMap).entrySet()) {
                    String name = property.getKey();
                    Object value = property.getValue();

                    // Every session property value goes through XOREncoder.decode, not just
                    // password-like ones.
                    sessionProps.put(name,
                            value == null
                                    ? null
                                    : XOREncoder.decode(value.toString()));
                }
            } else {
                LogHelper.log(_logger,
                        Level.SEVERE,
                        CLASS_NAME,
                        "MailStore",
                        "CWPZA3201",
                        new Object[] { SESSION_PROPERTIES,
                                sessPropsMap });
                // $NLS-CWPZA3201@2$
                throw new MailException("Invalid sessionProperties properties: " + sessPropsMap);
            }
        }

        // create provider-managed session
        this.session = Session.getInstance(sessionProps,
                null);

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "MailStore", // $NON-NLS-1$
                    "EXIT this:{0} sessionProps:{1} session:{2}",
                    new Object[] { this,
                            sessionProps,
                            session });
        }
    }

    // serializes Session.getStore() calls across all mail stores
    private static final Object GET_STORE_SYNCHRONIZER = new Object();

    // start/stop methods ---------------------------------------------------------------------------------------------------------------------------------

    /**
     * Connects to the mail store and opens the named folder for reading and writing. On failure the store is closed again.
     *
     * <p>
     * See the docs for {@link #hasMoreMessages} and {@link #getNextMessage}.
     *
     * @param folderName The folder to be connected.
     * @throws MailException If connecting to the store or opening the folder fails.
     */
    public void connect(String folderName)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "connect", // $NON-NLS-1$
                    "ENTRY this:{0} folderName:{1}", //$NON-NLS-1$
                    new Object[] { this,
                            folderName });
        }

        // Becomes true only after the folder is open, so any earlier failure closes whatever was
        // already opened.
        boolean success = false;

        try {
            synchronized (GET_STORE_SYNCHRONIZER) {
                store = session.getStore(protocol);
            }
            // JavaMail falls back to the session's mail.<protocol>.host property when hostName is
            // null.
            store.connect(hostName,
                    port,
                    userid,
                    XOREncoder.decode(password));
            folder = store.getFolder(folderName);
            folder.open(Folder.READ_WRITE); // read-write so that messages can be deleted
            success = true;
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "connect",
                    "CWPZA3204",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3204@1$
            throw new MailException("Exception during connect(): " + e.toString(),
                    e);

        } finally {
            // close tolerates a null folder or store, so it is correct whichever step failed.
            if (!success) {
                close();
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "connect", // $NON-NLS-1$
                    "EXIT this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }
    }

    /**
     * Returns <code>true</code> if this mail store contains more messages.
     *
     * <p> Note that this implementation disregards messages marked for deletion.
     *
     * @return <code>true</code>  If the store has more undeleted messages; <code>false</code> otherwise.
     * @throws MailException      If the message counts cannot be obtained.
     */
    public boolean hasMoreMessages()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "hasMoreMessages", // $NON-NLS-1$
                    "ENTRY this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }

        int undeletedMessageCount;

        try {
            // The folder count includes messages flagged deleted but not yet expunged. Subtracting
            // them turns 10 messages with 3 flagged into 7, which returns true.
            undeletedMessageCount = folder.getMessageCount();
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger,
                        Level.FINEST,
                        CLASS_NAME,
                        "hasMoreMessages", // $NON-NLS-1$
                        "this:{0} folder.getMessageCount():{1}", //$NON-NLS-1$
                        new Object[] { this,
                                undeletedMessageCount });
            }
            undeletedMessageCount -= folder.getDeletedMessageCount();
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "hasMoreMessages",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during hasMoreMessages(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "hasMoreMessages", // $NON-NLS-1$
                    "EXIT this:{0} undeletedMessageCount:{1}", //$NON-NLS-1$
                    new Object[] { this,
                            undeletedMessageCount });
        }
        return undeletedMessageCount > 0;
    }

    /**
     * Returns the next undeleted message in the store or <code>null</code> if no messages remain. If
     * <code>null</code> is returned, the caller should stop invoking this method.
     *
     * <p> Note that this implementation disregards expunged messages and messages marked for deletion.
     *
     * @return The next undeleted message in the store or null if no messages remain.
     * @throws MailException If an error occurs trying to get the next message.
     */
    public MailMessage getNextMessage()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getNextMessage", // $NON-NLS-1$
                    "ENTRY this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }

        MailMessage result = null;

        try {
            // Message numbers start at 1, and the scan restarts from 1 on every call. A returned
            // message must be deleted, or something else must flag it, before the next call, or
            // the same message comes back again.
            for (int i = 1; i <= folder.getMessageCount() && result == null; i++) {
                final Message message = folder.getMessage(i);

                // only return a message that is neither expunged nor flagged as deleted
                if (!message.isExpunged() && !message.isSet(Flags.Flag.DELETED)) {
                    // Passes this store so the message's delete can call back
                    // notifyMessageDeleted.
                    result = new MailMessage(this, message);
                } else {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger,
                                Level.FINEST,
                                CLASS_NAME,
                                "getNextMessage", // $NON-NLS-1$
                                "this:{0} ignoring message:{1}", //$NON-NLS-1$
                                new Object[] { this,
                                        message });
                    }

                }
            }
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "getNextMessage",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during getNextMessage(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getNextMessage", // $NON-NLS-1$
                    "EXIT this:{0} result:{1}", //$NON-NLS-1$
                    new Object[] { this,
                            result });
        }
        return result;
    }

    /**
     * Called when a message is deleted.
     *
     * @param mailMessage The mail message.
     * @param message The 'raw' message.
     */
    protected void notifyMessageDeleted(MailMessage mailMessage, Message message) {
        // Only logs here. It is protected so a subclass can react to deletions.
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "notifyMessageDeleted", // $NON-NLS-1$
                    "this:{0} mailMessage:{1} message:{2}", //$NON-NLS-1$
                    new Object[] { this,
                            mailMessage,
                            message });
        }
    }

    /**
     * Closes this <code>MailStore</code> when done with it, expunging deleted messages from the folder. Later calls to
     * <code>hasMoreMessages</code> or <code>getNextMessage</code> will fail until the store is connected again.
     */
    public void close() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "close", // $NON-NLS-1$
                    "ENTRY this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }

        // The folder is closed before the store. close(true) expunges the messages flagged by
        // delete.
        if (folder != null) {
            try {
                if (folder.isOpen()) {
                    // Close failures are logged at INFO and swallowed, so close never throws.
                    folder.close(true);
                }
            } catch (MessagingException e) {
                LogHelper.log(_logger,
                        Level.INFO,
                        CLASS_NAME,
                        "close",
                        "CWPZA3202",
                        new Object[] { e },
                        e);
                // $NLS-CWPZA3202@1$
            } finally {
                // Cleared even when closing fails, so a repeated close does nothing and connect
                // can start fresh.
                folder = null;
            }
        }

        if (store != null) {
            try {
                store.close();
            } catch (MessagingException e) {
                LogHelper.log(_logger,
                        Level.INFO,
                        CLASS_NAME,
                        "close",
                        "CWPZA3203",
                        new Object[] { e },
                        e);
                // $NLS-CWPZA3203@1$
            } finally {
                // Cleared for the same reason as the folder, so a later connect obtains a new
                // store.
                store = null;
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "close", // $NON-NLS-1$
                    "EXIT this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }
    }

    /**
     * Closes the store in case clients forgot to call <code>close()</code>.
     */
    @Override
    protected void finalize()
            throws Throwable {
        // Runs only when the garbage collector finalizes this object, at no predictable time.
        // Callers should not rely on it to expunge deleted messages.
        close();

        super.finalize();
    }

    /**
     * Returns the text representation of the provided object if the object is non-<code>null</code>.
     *
     * @param object The object.
     * @return The text representation of the object or <code>null</code> if the object is <code>null</code>.
     * @see Object#toString()
     */
    private static String safeToString(Object object) {
        return object == null
                ? null
                : object.toString();
    }
}
