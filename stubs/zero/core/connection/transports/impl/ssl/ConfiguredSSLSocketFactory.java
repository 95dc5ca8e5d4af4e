package zero.core.connection.transports.impl.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.security.util.XOREncoder;

/**
 * Stand-in for the runtime's configured SSL socket factory, a small replacement written for this module. Its SSL
 * context comes from the map at a global context URI: <code>trustStore</code> (a key store file whose certificates are
 * trusted), <code>trustStorePassword</code> (may be XOR-encoded) and <code>cipherSuites</code> (the only suites its
 * sockets enable). With no trust store configured it uses the JVM's default SSL context.
 */
public class ConfiguredSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    private final String[] cipherSuites;

    /**
     * @param configUri The global context URI of the SSL configuration map.
     * @throws ConnectionException If the SSL context cannot be set up, e.g. the trust store cannot be read.
     */
    protected ConfiguredSSLSocketFactory(String configUri) throws ConnectionException {
        Object config = GlobalContext.zget(configUri);
        Map<?, ?> settings = config instanceof Map<?, ?> ? (Map<?, ?>) config : Map.of();
        Object trustStore = settings.get("trustStore");
        try {
            SSLContext context = SSLContext.getDefault();
            if (trustStore != null) {
                String password = XOREncoder.decode(Objects.toString(settings.get("trustStorePassword"), null));
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(trustStore.toString())) {
                    store.load(in, password == null ? null : password.toCharArray());
                }
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                context = SSLContext.getInstance("TLS");
                context.init(null, trust.getTrustManagers(), null);
            }
            factory = context.getSocketFactory();
        } catch (IOException | GeneralSecurityException e) {
            throw new ConnectionException("Invalid SSL configuration at " + configUri + ": " + e, e);
        }
        List<?> suites = (List<?>) settings.get("cipherSuites");
        cipherSuites = suites == null ? null : suites.stream().map(Object::toString).toArray(String[]::new);
    }

    private Socket configure(Socket socket) {
        if (cipherSuites != null) {
            ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites);
        }
        return socket;
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket() throws IOException {
        return configure(factory.createSocket());
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return configure(factory.createSocket(socket, host, port, autoClose));
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(factory.createSocket(host, port, localHost, localPort));
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(factory.createSocket(host, port));
    }

    /** {@inheritDoc} */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return configure(factory.createSocket(address, port, localAddress, localPort));
    }

    /** {@inheritDoc} */
    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites != null ? cipherSuites.clone() : factory.getDefaultCipherSuites();
    }

    /** {@inheritDoc} */
    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }
}
