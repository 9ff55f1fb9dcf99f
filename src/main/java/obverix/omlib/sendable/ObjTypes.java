package obverix.omlib.sendable;

/**
 * Type strings for sendables. getType reports the value, not the name, so changing a value changes
 * the type of every object built with it.
 */
public class ObjTypes {
    public static final String TEXT = "text";
    public static final String PICTURE = "picture";
    public static final String ILBC = "ilbc";
    public static final String LOCATION = "location";
    public static final String LIKE ="like";
    public static final String CANVAS = "canvas";

    public static final String STICKER = "sticker";

    public static final String FILE = "file";

    // Interactive realtime interface.
    public static final String APP = "app";

    /**
     * <p>Renderable data.</p>
     *
     * <p>When sending structured data that can be represented in a short string in some defined
     * format, a message can be used.</p>
     *
     */
    public static final String RDL = "rdl";

    public static final String ANIMATED_GIF = "animated_gif";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";

    public static final String COMMENT = "comment";

    /**
     * Sent by web apps to be broadcast as a notification.
     */
    public static final String WEB_APP_NOTIFICATON = "web_app_notification";

    /**
     * Used to indicate a contact belongs in one's "Favorites"
     */
    public static final String FAVORITE_PERSON = "!fperson";
    public static final String FAVORITE_FEED= "!ffeed";

    /**
     * Used for deleting one object stored in an identity's database (externally).
     */
    public static final String REQUEST_DELETE = "delete";

    /**
     * Used to protect and coordinate an update to the last_read time in a feed among multiple
     * devices sharing an identity.
     */
    public static final String LAST_READ = "lastRead";
    /**
     * Sent as a response for notifying of delivery. Not stored by the sender.
     */
    public static final String ACK = "ack";
    /**
     * A leading character marks a class of type. "!" is persistent and ":" is system, per the
     * PREFIX_* constants below. Unprefixed names carry neither.
     */
    public static final String NOTIFICATION_READ = "notificationRead";
    public static final String FEED_DETAILS = "!feed_details";
    public static final String FEED_REMOVAL = ":removal";

    public static final String FEED_MEMBERSHIP = "!member";
    public static final String FEED_INVITATION = "!invitation";
    public static final String NEARBY_FEED_SHARING = "!broadcastsettings";
    public static final String CONTACT = "!contact";
    public static final String PROFILE = "!profile";
    public static final String JOIN_FEED_LINK = "!joinLink";

    public static final String GAME_SCORE = "!gameScore";
    public static final String HIGH_SCORE = "highScore";
    public static final String GAME_CHALLENGE_STATS = "!vsStats";
    public static final String STORE_ITEM_ID = "!itemId";
    public static final String CHALLENGE = "challenge";

    public static final String CLOUD_CONFIG = "!cloud";

    public static final String HISTORY_SLICE = "history";

    public static final String SMS_PARTICIPATION = "!oobsms";

    public static final String FEED_ACTIVITY = "feedActivity";

    public static final String DOCUMENT_UPDATED = ":docUpdated";
    public static final String DOCUMENT = "jdoc";

    public static final String DELETED = "deleted";

    public static final String PROFILE_PUBLIC_STATE = "!profilePublicState";

    /**
     * Matches CustomSendable.PREFIX. CustomSendable rejects types without it.
     */
    public static final String PREFIX_USER = "+";
    /**
     * Used by types such as FEED_REMOVAL and DOCUMENT_UPDATED.
     */
    public static final String PREFIX_SYSTEM = ":";
    /**
     * Used by types such as FAVORITE_PERSON, FEED_DETAILS and PROFILE.
     */
    public static final String PREFIX_PERSISTENT = "!";

    /**
     * Holds constants only; it cannot be instantiated.
     */
    private ObjTypes() {}
}
