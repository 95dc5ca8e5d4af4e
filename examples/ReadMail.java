/*
 * Reads every message in the inbox of one mail store configured from the command line, printing
 * subject, sender, each body and a short summary of each attachment, then deleting the message.
 * main first writes the store settings, and with seven arguments also the trust store settings,
 * into the global context under a fixed store name. It then asks MailStore for the store by that
 * name, so these puts must come before getConfiguredMailStore. A wrong argument count exits with
 * status 2, and any MailException exits with status 1.
 */
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.mail.MailContextURIs;
import zero.mail.MailException;
import zero.mail.impl.MailMessage;
import zero.mail.impl.MailStore;
import zero.util.FirstElementArrayList;
import zero.util.FirstElementList;

/**
 * Example: reads a mailbox through zero.mail, printing each message and then deleting it.
 *
 * <p>Usage: <code>ReadMail protocol hostname port userid password [trustStore trustStorePassword]</code>
 */
public class ReadMail {

    /**
     * Links the context entry written below to the lookup by name in the try block.
     */
    private static final String STORE_NAME = "example";

    /**
     * Used when a header is absent, so String.join prints an empty value instead of failing on
     * null.
     */
    private static final FirstElementList<String> NONE = new FirstElementArrayList<String>();

    /**
     * @param args protocol, hostname, port, userid, password, and optionally the trust store and its password.
     */
    public static void main(String[] args) {
        // Five arguments give a plain store, and seven add the trust store path and its password.
        if (args.length != 5 && args.length != 7) {
            System.err.println("usage: ReadMail protocol hostname port userid password [trustStore trustStorePassword]");
            System.exit(2);
        }

        // the runtime's part: the store's configuration and, with a trust store, the SSL configuration
        Map<String, Object> store = new HashMap<String, Object>();
        store.put(MailStore.PROTOCOL, args[0]);
        store.put(MailStore.HOSTNAME, args[1]);
        store.put(MailStore.PORT, args[2]);
        store.put(MailStore.USERID, args[3]);
        store.put(MailStore.PASSWORD, args[4]);
        GlobalContext.zput(MailContextURIs.Config.Mail.stores + "/" + STORE_NAME, store);
        if (args.length == 7) {
            // Only with seven arguments are the trust store and its password put at the SSL
            // configuration URI.
            GlobalContext.zput(MailContextURIs.Config.Mail.sslconfig,
                    Map.of("trustStore", args[5], "trustStorePassword", args[6]));
        }

        try {
            MailStore mailStore = MailStore.getConfiguredMailStore(STORE_NAME);
            mailStore.connect(MailStore.INBOX);
            while (mailStore.hasMoreMessages()) {
                MailMessage message = mailStore.getNextMessage();
                Map<String, FirstElementList<String>> headers = message.getHeaders();
                // A header maps to a list because it may repeat, so two From lines would print
                // joined as "a, b".
                System.out.println("Subject: " + String.join(", ", headers.getOrDefault("Subject", NONE)));
                System.out.println("From: " + String.join(", ", headers.getOrDefault("From", NONE)));
                for (Map<String, Object> body : message.getBodies()) {
                    System.out.println("  body " + body.get(MailContextURIs.CONTENT_TYPE) + ":");
                    // Always decoded as UTF-8, whatever charset the content type names.
                    System.out.println(new String((byte[]) body.get(MailContextURIs.CONTENT), StandardCharsets.UTF_8));
                }
                for (Map<String, Object> attachment : message.getAttachments()) {
                    System.out.println("  attachment " + attachment.get(MailContextURIs.FILE_NAME) + " "
                            + attachment.get(MailContextURIs.CONTENT_TYPE) + " "
                            + ((byte[]) attachment.get(MailContextURIs.CONTENT)).length + " bytes");
                }
                // Each message is deleted right after printing, before the next is fetched.
                message.delete();
            }
            // Skipped when a MailException leaves the loop, since the catch exits at once.
            mailStore.close();
        } catch (MailException e) {
            // Collapses each line break and the whitespace around it into one space, so "a\n  b"
            // prints as "a b".
            System.err.println(e.getMessage().replaceAll("\\s*\\n\\s*", " "));
            System.exit(1);
        }
    }
}
