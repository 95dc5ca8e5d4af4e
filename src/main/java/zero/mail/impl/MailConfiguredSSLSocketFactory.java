package zero.mail.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import zero.core.connection.ConnectionException;
import zero.core.connection.transports.impl.ssl.ConfiguredSSLSocketFactory;
import zero.core.logging.LogHelper;
import zero.mail.MailContextURIs;

/**
 * This class produces SSL sockets that meet the configured (by the user through the global context) SSL
 * requirements.  The SSL configuration is determined via the SSL configuration
 * established at the URI {@value zero.mail.MailContextURIs.Config.Mail#sslconfig}.
 *
 * This is used when connecting to a mail server via POP3S or IMAPS so that the caller may enforce SSL
 * ciphers, etc., as required.
 *
 * This class is specified as the socketFactory class to *.socketFactory.class
 * properties used by mail session establishment.
 */
public class MailConfiguredSSLSocketFactory extends ConfiguredSSLSocketFactory
{

    private static final String CLASS_NAME = MailConfiguredSSLSocketFactory.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME,
                                                     MailContextURIs.class.getPackage().getName() + ".messages");

    /**
     * The one shared instance, created on the first successful getDefault call and reused after
     * that.
     */
    private static SocketFactory defaultSocketFactory = null;

    /**
     * The constructor sets up the SSL context from the SSL configuration we obtain
     * by the MailContextURIs.Config.Mail.sslconfig.
     *
     * @throws ConnectionException
     *             propagates exceptions from the superclass.
     */
    private MailConfiguredSSLSocketFactory() throws ConnectionException
    {
        // Private, so instances come only from getDefault. The superclass receives the URI of the
        // SSL configuration.
        super(MailContextURIs.Config.Mail.sslconfig);
    }

    /**
     * This method returns the default SSL socket factory for
     * SSL sockets we construct.
     *
     * @see javax.net.ssl.SSLSocketFactory#getDefault()
     *
     * @return The shared SSL socket factory, created on first use.
     */
    public synchronized static SocketFactory getDefault()
    {
        // JavaMail calls a static getDefault on the class named in
        // mail.<protocol>.socketFactory.class, so this signature must stay static and take no
        // arguments. Synchronized so that concurrent first calls build only one instance.
        try
        {
            if (defaultSocketFactory == null)
            {
                defaultSocketFactory = new MailConfiguredSSLSocketFactory();
            }
            if (_logger.isLoggable(Level.FINER))
            {
                LogHelper.log(_logger,
                              Level.FINER,
                              CLASS_NAME,
                              "getDefault", // $NON-NLS-1$
                              "defaultSocketFactory:{0}", //$NON-NLS-1$
                              new Object[] { defaultSocketFactory });
            }
            return defaultSocketFactory;
        } catch (ConnectionException e)
        {
            // Nothing is cached on failure, so the next call tries construction again. The checked
            // exception is wrapped because this signature declares none.
            LogHelper.log(_logger,
                          Level.SEVERE,
                          CLASS_NAME,
                          "getDefault",
                          "CWPZA3240",
                          new Object[] { e },
                          e);
            // $NLS-CWPZA3240@1$
           // The JavaDoc for this method doesn't allow for a checked exception to be thrown here.
            throw new RuntimeException("Unable to create socket factory: " + e.toString(),
                                       e);
        }
    }
}
