/*
 * Wraps one javax.mail Message taken from a MailStore and exposes its headers, its message bodies
 * and its attachments as plain maps and lists. getBodies and getAttachments share one lazy walk of
 * the MIME tree, cached in bodyParts and attachmentParts. Each cached part is then turned into a
 * fresh map keyed by MailContextURIs constants, carrying the part's content as bytes. Headers are
 * not cached and are read from the message on every call. delete flags the message, tells the
 * store and then drops the message reference, so it has to come after any call that still reads
 * the message.
 */
package zero.mail.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import zero.core.connection.utils.DataUtilities;
import zero.core.logging.LogHelper;
import zero.mail.MailContextURIs;
import zero.mail.MailException;
import zero.util.FirstElementArrayList;
import zero.util.FirstElementList;

/**
 * Instances of this class correspond to mail messages obtained from mail stores.
 */
public class MailMessage {

    static final String CLASS_NAME = MailMessage.class.getCanonicalName();

    static Logger _logger = Logger.getLogger(CLASS_NAME, MailContextURIs.class.getPackage().getName()
            + ".messages");

    /**
     * isMimeType treats the "*" subtype as a wildcard, so this matches multipart/mixed,
     * multipart/alternative and any other multipart type.
     */
    private static final String MULTIPART_ANY = "multipart/*";
    /**
     * Only for this subtype do the parts after the first stay bodies. Under any other multipart
     * type they become attachments.
     */
    private static final String MULTIPART_ALTERNATE = "multipart/alternative";

    /**
     * This field is only used to notify the store on delete. A null store is allowed and simply
     * skips the notification.
     */
    private final MailStore mailStore;

    /**
     * This field is not final because delete sets it to null once the message has been flagged.
     */
    private Message message;

    /**
     * While bodyParts is null, no walk has been done. Both lists are assigned together in
     * extractParts(), so they are filled or empty as a pair.
     */
    private List<Part> bodyParts;
    private List<Part> attachmentParts;

    /**
     * Constructor.
     *
     * @param mailStore          The mail store from which the message was obtained; may be <code>null</code>.
     * @param message            The 'raw' message.
     */
    protected MailMessage(MailStore mailStore, Message message) {
        super();
        this.mailStore = mailStore;
        this.message = message;

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "MailMessage", // $NON-NLS-1$
                    "this:{0} mailStore:{1} message:{2}", //$NON-NLS-1$
                    new Object[] { this, mailStore, message });
        }
    }

    /**
     * Marks this message for deletion.
     *
     * @throws MailException If the message cannot be flagged as deleted.
     */
    public synchronized void delete()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "delete", // $NON-NLS-1$
                    "ENTRY this:{0} message:{1}", //$NON-NLS-1$
                    new Object[] { this, message });
        }

        try {
            // The flag is set first, so the store is only told about messages that were really
            // flagged. If setFlag throws, the message reference is kept.
            message.setFlag(Flags.Flag.DELETED, true);

            // mail store may be null
            if (mailStore != null)
                mailStore.notifyMessageDeleted(this, message);

            // From here on, getHeaders, isMultipart and a first extractParts would pass a null
            // message on.
            message = null;
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "delete",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during delete(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "delete", // $NON-NLS-1$
                    "EXIT this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }
    }

    /**
     * @return The message headers.
     *
     * @throws MailException
     */
    public synchronized Map<String, FirstElementList<String>> getHeaders()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getHeaders", // $NON-NLS-1$
                    "ENTRY this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }

        // Each call re-reads the headers from the message and returns a new map.
        Map<String, FirstElementList<String>> result = buildHeadersMap(message);

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getHeaders", // $NON-NLS-1$
                    "EXIT this:{0} result:{1}", //$NON-NLS-1$
                    new Object[] { this, result });
        }
        return result;
    }

    /**
     * @return <code>true</code> if the message is multipart.
     *
     * @throws MailException
     */
    public synchronized boolean isMultipart()
            throws MailException {
        // Checks the top-level message rather than any part. A MessagingException is rethrown as
        // MailException.
        return isMultipart(message);
    }

    /**
     * @return <code>true</code> if the part is multipart.
     *
     * @throws MailException
     */
    private static boolean isMultipart(Part part)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "isMultipart", // $NON-NLS-1$
                    "ENTRY part:{0}", //$NON-NLS-1$
                    new Object[] { part });
        }

        boolean result;

        try {
            // If the content type cannot be read, this throws, and the failure is logged and
            // wrapped as a MailException.
            result = part.isMimeType(MULTIPART_ANY);
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "isMultipart",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during isMultipart(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "isMultipart", // $NON-NLS-1$
                    "EXIT result:{0}", //$NON-NLS-1$
                    new Object[] { result });
        }
        return result;
    }

    /**
     * @return The message bodies.
     * @throws MailException
     */
    public synchronized List<Map<String, Object>> getBodies()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getBodies", // $NON-NLS-1$
                    "this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }

        // extract & cache parts
        extractParts();

        // A new list of new maps is built on every call, and each part's content stream is read
        // again each time.
        return buildPartsMapList(bodyParts);
    }

    /**
     * @return The message attachments.
     * @throws MailException
     */
    public synchronized List<Map<String, Object>> getAttachments()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "getAttachments", // $NON-NLS-1$
                    "this:{0}", //$NON-NLS-1$
                    new Object[] { this });
        }

        // extract & cache parts
        extractParts();

        // This uses the same cached walk as getBodies, so whichever of the two is called first
        // fills both lists.
        return buildPartsMapList(attachmentParts);
    }

    /**
     * Extracts (separates) mail bodies & attachments.
     *
     * @throws MailException
     */
    private synchronized void extractParts()
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "extractParts", // $NON-NLS-1$
                    "ENTRY this:{0} bodyParts:{1} attachmentParts:{2}", //$NON-NLS-1$
                    new Object[] { this, bodyParts, attachmentParts });
        }

        // The walk runs only once per instance. The lists are created before the recursive call
        // because the leaf cases add to them directly.
        if (bodyParts == null) {
            // ordered lists
            bodyParts = new ArrayList<Part>();
            attachmentParts = new ArrayList<Part>();

            // collecting bodies
            extractParts(message, true);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "extractParts", // $NON-NLS-1$
                    "EXIT this:{0} bodyParts:{1} attachmentParts:{2}", //$NON-NLS-1$
                    new Object[] { this, bodyParts, attachmentParts });
        }
    }

    /**
     * Extracts (separates) mail bodies & attachments.
     *
     * @param parent            The parent object (message or multipart) to be parsed for body parts &
     *                          attachments.
     * @param collectingBodies  <code>true</code> if we're collecting message bodies;
     *                          <code>false</code> if we're collecting attachments.
     *
     * @throws MailException
     */
    @SuppressWarnings("boxing")
    private synchronized void extractParts(Part parent, boolean collectingBodies)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "extractParts", // $NON-NLS-1$
                    "ENTRY this:{0} parent:{1} collectingBody:{2}", //$NON-NLS-1$
                    new Object[] { this, parent, collectingBodies });
        }

        try {
            // Recursive walk, traced on multipart/mixed containing [multipart/alternative
            // [text/plain, text/html], application/pdf] with collectingBodies true. The first
            // child, the alternative, recurses with true. Inside it, text/plain becomes a body.
            // Then alternative && true gives true, so text/html is also a body. Back in mixed, the
            // subsequent flag is false, so the pdf becomes an attachment. The result is bodies
            // [plain, html] and attachments [pdf].
            if (isMultipart(parent)) {
                // The cast relies on isMultipart having just matched a multipart type, for which
                // getContent returns a Multipart.
                final Multipart m = (Multipart) parent.getContent();
                final int count = m.getCount();

                // The first part inherits the caller's flag. Under an attachment branch (false),
                // even the first child stays an attachment.
                if (count > 0) {
                    // can collect primary body regardless of active collection
                    extractParts(m.getBodyPart(0), collectingBodies);
                }

                // true if these subsequent body parts can be collected, false if they be considered
                // attachments
                final boolean collectSubsequentBodies = parent.isMimeType(MULTIPART_ALTERNATE) // $NON-NLS-1$
                        && collectingBodies;

                // process all subsequent parts
                for (int i = 1; i < m.getCount(); i++) {
                    // The loop starts at 1 because index 0 was handled above. An empty multipart
                    // adds nothing to either list.
                    extractParts(m.getBodyPart(i),
                            collectSubsequentBodies);
                }
            } else if (collectingBodies) {
                // simple body part
                bodyParts.add(parent);
            } else {
                // simple attachment
                attachmentParts.add(parent);
            }
        } catch (IOException e) {
            // Stream errors from getContent and message errors are both logged under the same
            // message id and wrapped as MailException.
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "extractParts",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during extractParts(): " + e.toString(),
                    e);
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "extractParts",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during extractParts(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "extractParts", // $NON-NLS-1$
                    "EXIT this:{0} bodyParts:{1} attachmentParts:{2}", //$NON-NLS-1$
                    new Object[] { this, bodyParts, attachmentParts });
        }
    }

    /**
     * Builds a list of contents (bodies or attachments) from a list of <code>javax.mail.Part</code>
     * objects.
     *
     * @param parts  The part objects.
     * @return A list of maps (content info), one for each part in the list.
     * @throws MailException
     */
    private static List<Map<String, Object>> buildPartsMapList(List<Part> parts)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "buildPartsMapList", // $NON-NLS-1$
                    "ENTRY parts:{0}", //$NON-NLS-1$
                    new Object[] { parts });
        }

        // An empty parts list yields an empty result list.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        try {
            for (Part part : parts) {
                final Map<String, Object> partMap = new HashMap<String, Object>();

                // getFileName may give null, for example for a body part without a name. The key
                // is still present, with a null value.
                partMap.put(MailContextURIs.FILE_NAME,
                        part.getFileName());

                final String disposition = part.getDisposition();

                // The disposition is lowercased so that callers can compare against "attachment"
                // or "inline" without regard to case. A missing disposition is stored as null.
                partMap.put(MailContextURIs.DISPOSITION,
                        disposition == null ? null : disposition.toLowerCase());
                partMap.put(MailContextURIs.CONTENT_TYPE,
                        part.getContentType());
                // These are the part's own headers, built the same way as the message headers.
                partMap.put(MailContextURIs.HEADERS,
                        buildHeadersMap(part));

                // The whole part stream is read into memory as a byte array, so large attachments
                // are held entirely by the returned map.
                partMap.put(MailContextURIs.CONTENT,
                        DataUtilities.convertToBytes(part.getInputStream(), null));

                result.add(partMap);
            }

        } catch (IOException e) {
            // A failure on any part abandons the whole list. No partial result is returned.
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "buildPartsMapList",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during gatherParts(): " + e.toString(),
                    e);
        } catch (MessagingException e) {
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "buildPartsMapList",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during gatherParts(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "buildPartsMapList", // $NON-NLS-1$
                    "EXIT result:{0}", //$NON-NLS-1$
                    new Object[] { result });
        }
        return result;
    }

    /**
     * Builds a map of headers for a part.
     *
     * @param part The 'raw' object.
     * @return The map of headers.
     * @throws MailException
     */
    private static Map<String, FirstElementList<String>> buildHeadersMap(Part part)
            throws MailException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "buildHeadersMap", // $NON-NLS-1$
                    "ENTRY part:{0}", //$NON-NLS-1$
                    new Object[] { part });
        }

        // Headers that share a name are grouped under one key. For example, two "Received" headers
        // give one entry whose list has two values, in enumeration order. Keys are the names
        // exactly as getName returns them, so case variants of a name become separate entries.
        Map<String, FirstElementList<String>> result = new HashMap<String, FirstElementList<String>>();

        try {
            final Enumeration<Header> headerEnum = part.getAllHeaders();

            while (headerEnum.hasMoreElements()) {
                Header header = headerEnum.nextElement();

                // put into result map
                final String headerName = header.getName();
                FirstElementList<String> values = result.get(headerName);

                // A name's list is created the first time that name is seen, and later values are
                // appended to it.
                if (values == null) {
                    values = new FirstElementArrayList<String>();
                    result.put(headerName,
                            values);
                }

                values.add(header.getValue());
            }
        } catch (MessagingException e) {
            // The message text says getHeaders because this builder serves both the message
            // headers and the part headers.
            LogHelper.log(_logger,
                    Level.SEVERE,
                    CLASS_NAME,
                    "buildHeadersMap",
                    "CWPZA3210",
                    new Object[] { e },
                    e);
            // $NLS-CWPZA3210@1$
            throw new MailException("Exception during getHeaders(): " + e.toString(),
                    e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,
                    Level.FINER,
                    CLASS_NAME,
                    "buildHeadersMap", // $NON-NLS-1$
                    "EXIT result:{0}", //$NON-NLS-1$
                    new Object[] { result });
        }

        return result;
    }

}
