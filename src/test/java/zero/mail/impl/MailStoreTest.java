/*
 * Runs MailStore end to end against GreenMail servers started by the JUnit rule. Each test writes
 * store maps into the global context through configure and then reads through
 * getConfiguredMailStore by name. assertReadsAndDeletes delivers two messages per store and checks
 * their order and that the inbox ends empty. Other tests cover splitting MIME parts, repeated
 * headers, configuration and login errors, an encoded password and a missing folder.
 */
package zero.mail.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import zero.core.context.GlobalContext;
import zero.mail.MailContextURIs;
import zero.mail.MailException;

/**
 * Reads mail from GreenMail through stores configured in the global context, as a caller of this module does.
 */
public class MailStoreTest {

    /**
     * A TLS 1.3 suite that the SSL configuration sets as the only one enabled, checked on a socket
     * in the secure test.
     */
    private static final String SUITE = "TLS_AES_128_GCM_SHA256";

    /**
     * ServerSetupTest.ALL starts every GreenMail protocol, plain and SSL, on test ports for each
     * test.
     */
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.ALL);

    /**
     * Set before each test so messages can be delivered straight into this user's inbox.
     */
    private GreenMailUser user;

    /**
     * Trusts GreenMail's certificate before any secure connection: the socket factory keeps its first configuration.
     */
    @BeforeClass
    public static void configureSsl() throws Exception {
        // The trust store is a classpath resource of the GreenMail jar, but the SSL configuration
        // takes a file path, so it is copied to a temporary file.
        Path trustStore = Files.createTempFile("greenmail", ".p12");
        trustStore.toFile().deleteOnExit();
        try (InputStream in = GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12")) {
            // createTempFile already made the file, so without REPLACE_EXISTING the copy would
            // throw FileAlreadyExistsException.
            Files.copy(in, trustStore, StandardCopyOption.REPLACE_EXISTING);
        }
        GlobalContext.zput(MailContextURIs.Config.Mail.sslconfig, Map.of("trustStore", trustStore.toString(),
                "trustStorePassword", "changeit", "cipherSuites", List.of(SUITE)));
    }

    @Before
    public void createUser() {
        // The login name and password match what configure puts in each store map.
        user = greenMail.setUser("alice@localhost", "alice", "secret");
    }

    @Test
    public void readsAndDeletesOverPop3AndImap() throws Exception {
        // GlobalContext stores the map object itself, so removing the key after configure still
        // changes the stored configuration.
        configure("pop3", ServerSetupTest.POP3).remove(MailStore.PROTOCOL); // pop3 is the default
        configure("imap", ServerSetupTest.IMAP);
        // Both names use the same user, so the pop3 pass must leave the inbox empty for the imap
        // pass to read only its own two messages.
        assertReadsAndDeletes("pop3", "imap");
    }

    @Test
    public void readsOverPop3sAndImapsThroughConfiguredSocketFactory() throws Exception {
        configure("pop3s", ServerSetupTest.POP3S);
        configure("imaps", ServerSetupTest.IMAPS);
        assertReadsAndDeletes("pop3s", "imaps");
        // An unconnected socket from the module's factory shows whether the cipherSuites setting
        // reached it.
        try (SSLSocket socket = (SSLSocket) MailConfiguredSSLSocketFactory.getDefault().createSocket()) {
            assertArrayEquals(new String[] { SUITE }, socket.getEnabledCipherSuites());
        }
    }

    @Test
    public void separatesBodiesFromAttachmentsAndKeepsRepeatedHeaders() throws Exception {
        configure("imap", ServerSetupTest.IMAP);
        // A nested multipart message: plain and html alternatives, then a base64 attachment that
        // the test expects back as bytes 1, 2 and 3.
        user.deliver(GreenMailUtil.newMimeMessage("Subject: parts\r\nX-Tag: one\r\nX-Tag: two\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b1\r\n\r\n"
                + "--b1\r\nContent-Type: multipart/alternative; boundary=b2\r\n\r\n"
                + "--b2\r\nContent-Type: text/plain\r\n\r\nplain text\r\n"
                + "--b2\r\nContent-Type: text/html\r\n\r\n<p>html</p>\r\n--b2--\r\n"
                + "--b1\r\nContent-Type: application/octet-stream; name=data.bin\r\n"
                + "Content-Disposition: ATTACHMENT; filename=data.bin\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + "AQID\r\n--b1--\r\n"));
        MailStore store = MailStore.getConfiguredMailStore("imap");
        store.connect(MailStore.INBOX);
        MailMessage message = store.getNextMessage();

        assertTrue(message.isMultipart());
        // Both X-Tag lines stay, in order, in one list, rather than the second replacing the
        // first.
        assertEquals(Arrays.asList("one", "two"), message.getHeaders().get("X-Tag"));
        List<Map<String, Object>> bodies = message.getBodies();
        // Both alternatives of the nested part count as bodies, and the attachment is not among
        // them.
        assertEquals(2, bodies.size());
        assertEquals("plain text", new String((byte[]) bodies.get(0).get(MailContextURIs.CONTENT),
                StandardCharsets.UTF_8));
        // Compared by lower-case prefix because the content type may carry parameters or differ in
        // case.
        assertTrue(bodies.get(1).get(MailContextURIs.CONTENT_TYPE).toString().toLowerCase().startsWith("text/html"));
        List<Map<String, Object>> attachments = message.getAttachments();
        assertEquals(1, attachments.size());
        Map<String, Object> attachment = attachments.get(0);
        assertEquals("data.bin", attachment.get(MailContextURIs.FILE_NAME));
        // The disposition written as ATTACHMENT in the message is expected back in lower case.
        assertEquals("attachment", attachment.get(MailContextURIs.DISPOSITION));
        assertTrue(attachment.get(MailContextURIs.CONTENT_TYPE).toString().toLowerCase()
                .startsWith("application/octet-stream"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) attachment.get(MailContextURIs.CONTENT));
        store.close();
    }

    @Test
    public void badConfigurationAndWrongPasswordRaiseMailException() throws Exception {
        // With no map at that name, the failure comes at lookup, not at connect.
        assertThrows(MailException.class, () -> MailStore.getConfiguredMailStore("unknown"));
        configure("badPort", ServerSetupTest.IMAP).put(MailStore.PORT, "abc");
        assertThrows(MailException.class, () -> MailStore.getConfiguredMailStore("badPort"));
        configure("badSession", ServerSetupTest.IMAP).put(MailStore.SESSION_PROPERTIES, "x");
        assertThrows(MailException.class, () -> MailStore.getConfiguredMailStore("badSession"));
        // A non-numeric port and a non-map session entry fail when the store is built, but a wrong
        // password only fails at connect.
        configure("wrongPassword", ServerSetupTest.IMAP).put(MailStore.PASSWORD, "wrong");
        MailStore wrong = MailStore.getConfiguredMailStore("wrongPassword");
        assertThrows(MailException.class, () -> wrong.connect(MailStore.INBOX));

        // The password is given in encoded form, and the successful connect shows it is decoded
        // before login.
        configure("encoded", ServerSetupTest.IMAP).put(MailStore.PASSWORD, "<xor>LDo8LTor"); // "secret"
        MailStore encoded = MailStore.getConfiguredMailStore("encoded");
        encoded.connect(MailStore.INBOX);
        encoded.close();
        // Connecting to a folder the server lacks raises MailException.
        assertThrows(MailException.class, () -> encoded.connect("NoSuchFolder"));
    }

    /** Puts the store map for a GreenMail server at /config/mail/stores/name and returns it for changes. */
    private static Map<String, Object> configure(String name, ServerSetup setup) {
        // A new map on each call, so the stores never share settings.
        Map<String, Object> store = new HashMap<String, Object>();
        store.put(MailStore.PROTOCOL, setup.getProtocol());
        store.put(MailStore.HOSTNAME, setup.getBindAddress());
        // The port goes in as an int here, while the badPort case puts in a string.
        store.put(MailStore.PORT, setup.getPort());
        store.put(MailStore.USERID, "alice");
        store.put(MailStore.PASSWORD, "secret");
        GlobalContext.zput(MailContextURIs.Config.Mail.stores + "/" + name, store);
        return store;
    }

    /** For each store: two messages are read in order and deleted, and after close the server's inbox is empty. */
    private void assertReadsAndDeletes(String... storeNames) throws Exception {
        for (String name : storeNames) {
            user.deliver(GreenMailUtil.newMimeMessage("Subject: first\r\n\r\nhello\r\n"));
            user.deliver(GreenMailUtil.newMimeMessage("Subject: second\r\n\r\nhello\r\n"));
            MailStore store = MailStore.getConfiguredMailStore(name);
            store.connect(MailStore.INBOX);
            List<String> subjects = new ArrayList<String>();
            // The bound of 3 stops a store that never reports its end from looping forever, and a
            // third message would show in subjects and fail the check.
            for (int i = 0; i < 3 && store.hasMoreMessages(); i++) {
                MailMessage message = store.getNextMessage();
                subjects.add(message.getHeaders().get("Subject").get(0));
                message.delete();
            }
            store.close();
            assertEquals(name, Arrays.asList("first", "second"), subjects);
            // GreenMail's IMAP host manager holds the same inbox that POP3 reads, so this checks
            // deletes for either protocol.
            assertEquals(name, 0, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        }
    }
}
