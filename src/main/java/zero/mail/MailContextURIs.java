/*
 * Defines the string keys and context paths used by the mail code. The top-level constants are
 * plain map keys. The nested classes build slash-separated paths by joining each class's _self
 * prefix with the parent's, so Request.Mail.Body.contentType resolves to
 * "/request/mail/body/contentType".
 */
package zero.mail;

/**
 * URIs used to access mail context objects.
 */
public final class MailContextURIs
{

    // event key constants

    public static final String MAIL_MESSAGE_EVENT = "mailMessage";

    /**
     * These keys match the last segment of the MailMessageEvent paths below, such as KICKER_NAME
     * and "/event/kickerName".
     */
    public static final String KICKER_NAME =  "kickerName";
    public static final String APP_NAME = "appName";
    public static final String MAIL_STORE = "mailStore";
    public static final String FOLDER = "folder";

    // mail message keys

    public static final String CONTENT_TYPE = "contentType";
    /**
     * These are the keys of each per-part map that MailMessage.buildPartsMapList builds for bodies
     * and attachments.
     */
    public static final String DISPOSITION = "disposition";
    public static final String HEADERS = "headers";
    public static final String FILE_NAME = "fileName";
    public static final String CONTENT = "content";

    public static final class MailMessageEvent
    {
        public static final String _self = "/event";

        public static final String kickerName = _self + "/kickerName";
        public static final String appName = _self + "/appName";
        public static final String mailStore = _self + "/mailStore";
        public static final String folder = _self + "/folder";

    }

    public static final class Config
    {
        public static final String _self = "/config";

        public static final class Mail {

            /**
             * Config._self is named explicitly because this class's own _self shadows it. This
             * gives "/config/mail", so stores is "/config/mail/stores", and MailStore appends "/"
             * plus the store name.
             */
            public static final String _self = Config._self +"/mail";
            public static final String stores = _self + "/stores";
            public static final String sslconfig = _self + "/sslconfig";

        }
    }

    public static final class Request
    {
        public static final String _self = "/request";

        public static final class Mail {

            public static final String _self = Request._self +"/mail";
            public static final String headers = _self + "/headers";
            public static final String allBodies = _self + "/allBodies";
            public static final String attachments = _self + "/attachments";

            public static final class Body {

                /**
                 * Mail._self here resolves to Request.Mail, giving "/request/mail/body".
                 */
                public static final String _self = Mail._self +"/body";
                public static final String contentType = _self + "/contentType";
                public static final String headers = _self + "/headers";
                public static final String content = _self + "/content";

            }
        }
    }
}
