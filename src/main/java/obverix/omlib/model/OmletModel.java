/*
 * Catalogue of the omlib content provider: table path names, column-name constants, and helpers
 * that build content URIs for each table. Every URI starts from getBaseUri, whose authority
 * getAuthority derives from the app package name and then caches in a static field. Each nested
 * table class pairs a TABLE path with a column interface. Several column interfaces extend others
 * (chats over feeds, objects-with-sender over objects, feed members over accounts), so the
 * extended sets reuse the parent's column names. Blobs builds blob URIs keyed by the upper-case
 * hex of a content hash, optionally with timeout, local-only or original-link query parameters.
 */
package obverix.omlib.model;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import obverix.omlib.service.LongdanClientHelper;

/**
 * Table names, column names and content URIs of the omlib content provider.
 */
public final class OmletModel {
    /**
     * Cached authority, null until getAuthority first sees a non-null context. After that, each
     * call with a non-null context returns this same string, whichever context it is given.
     */
    static String sAuthority = null;
    
    public static final String getAuthority(final Context context) {
        // A null context yields a null authority and leaves the cache untouched.
        if(context == null) {
            return null;
        }
        if (sAuthority != null) {
            return sAuthority;
        } else {
            String pkg = context.getPackageName();
            // Example: package a.b gives authority a.b.omlib.provider.
            sAuthority = String.format("%s.omlib.provider", pkg);
            return sAuthority;
        }
    }
    
    /** The scheme part for this provider's URI. */
    private static final String SCHEME = "content";

    /** Path parts for the URIs */
    private static final String PATH_FEEDS = "feeds";
    private static final String PATH_CHATS = "chats";
    private static final String PATH_OBJECTS = "objects";
    private static final String PATH_IDENTITIES = "identities";
    private static final String PATH_ACCOUNTS = "accounts";
    private static final String PATH_SETTINGS = "settings";
    private static final String PATH_MEMBERS = "members";
    private static final String PATH_FEEDMEMBERS = "feedMembers";
    private static final String PATH_FEEDS_FOR_ACCOUNT = "feeds_for_account";
    private static final String PATH_OBJECTS_WITH_SENDER = "objects_with_sender";
    private static final String PATH_STICKERS= "stickers";

    /**
     * @return the base URI for this provider, with the authority derived from the package name.
     */
    final static Uri getBaseUri(final Context context) {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(SCHEME);
        builder.authority(getAuthority(context));
        return builder.build();
    }
   
    /**
     * Columns common to the provider's tables.
     */
    public interface OMBaseColumns {
        /** Primary key */
        public static final String ID = "_id";

        public static final String SK_HASH = "skHash";

        public static final String MODIFIED_TIMESTAMP = "modifiedTimestamp";
    }


    /**
     * Each constant's numeric code comes from its constructor argument, not its declaration order,
     * so getVal stays the same if the constants are reordered; the codes run from 0 to 4.
     */
    public enum DisplayIdentityType {
        NotSet(0) {},
        ImplicitHide(1) {}, ExplicitHide(2) {},
        ImplicitShow(3) {}, ExplicitShow(4) {};

        int val = 0;
        
        DisplayIdentityType(int val) {
            this.val = val;
        }
     
        public int getVal() {
            return val;
        }
    };
    
    /**
     * Members of a single feed, addressed as members/<feedId>. Its base URI is private, so callers
     * reach it only through uriForFeed here or FeedMembers.uriForFeed.
     */
    public static final class MembersOfFeed {
        public static final String TABLE = PATH_MEMBERS;
        /**
         * Inherits every account column and the base columns and then adds the membership columns,
         * so one constant set names both the account fields and the feed-membership fields.
         */
        public interface MembersOfFeedColumns extends Accounts.AccountColumns {
            public static final String ACCOUNT_ID = "accountId";
            public static final String FEED_ID = "feedId";
            public static final String LAST_READ = "lastRead";
            public static final String LAST_ACK = "lastAck";
        }
        private static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
        public static final Uri uriForFeed(final Context ctx, final long id) {
            return ContentUris.withAppendedId(getUri(ctx), id);
        }
    }

    /**
     * getUri points at the feedMembers path, but uriForFeed delegates to MembersOfFeed, so the
     * per-feed URI is members/<id> rather than feedMembers/<id>.
     */
    public static final class FeedMembers {
        public static final String TABLE = PATH_FEEDMEMBERS;
        public interface FeedMemberColumns extends OMBaseColumns {
            /**
             * This TABLE is the capitalised "FeedMembers", distinct from the outer
             * FeedMembers.TABLE path "feedMembers"; a class that implements this interface sees
             * this value under the name TABLE.
             */
            public static final String TABLE = "FeedMembers";
            public static final String FEED_ID = "feedId";
            public static final String ACCOUNT_ID = "accountId";
            public static final String LAST_READ = "lastRead";
            public static final String LAST_ACK = "lastAck";            
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
        public static final Uri uriForFeed(final Context ctx, final long id) {
            return MembersOfFeed.uriForFeed(ctx, id);
        }   
    }
    
    /**
     * Declares only a path and its URI, with no column interface of its own.
     */
    public static final class FeedsForAccount {
        public static final String TABLE = PATH_FEEDS_FOR_ACCOUNT;
        
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
    }
    
    public static final class ObjectsWithSender {
        public static final String TABLE = PATH_OBJECTS_WITH_SENDER;
        /**
         * Object columns plus the sender's account, name, thumbnail hash and owned flag, under the
         * names used by the objects_with_sender path.
         */
        public interface ObjectWithSenderColumns extends Objects.ObjectColumns {
            public static final String SENDER_ACCOUNT = "senderAccount";
            public static final String SENDER_NAME = "senderName";
            public static final String SENDER_THUMBNAIL_HASH = "senderThumbnailHash";
            public static final String SENDER_OWNED = "senderOwned";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
    }
    
    public static final class Chats {
        public static final String TABLE = PATH_CHATS;
        /**
         * Feed columns plus a summary of the last renderable message and of its sender.
         */
        public interface ChatsColumns extends Feeds.FeedColumns {
            public static final String LAST_RENDERABLE_TYPE = "lastRenderableType";
            public static final String LAST_RENDERABLE_TEXT = "lastRenderableText";
            public static final String LAST_SENDER_ID = "lastSenderId";
            public static final String LAST_SENDER_OWNED = "lastSenderOwned";
            public static final String LAST_SENDER_NAME = "lastSenderName";
            public static final String LAST_SENDER_THUMBNAIL_HASH = "lastSenderThumbnailHash";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
    }

    public static final class Feeds {
        public static final String TABLE = PATH_FEEDS;
        public interface FeedColumns extends OMBaseColumns{
            public static final String IDENTIFIER = "identifier";
            public static final String NAME = "name";
            public static final String SPECIFIED_NAME = "specifiedName";
            public static final String KIND = "kind";
            public static final String SPECIFIED_THUMBNAIL_HASH = "specifiedThumbnailHash";
            public static final String THUMBNAIL_HASH = "thumbnailHash";
            public static final String FAVORITE = "favorite";
            public static final String RENDERABLE_TIME = "renderableTime";
            public static final String EXPIRED = "expired";
            public static final String NUM_UNREAD = "numUnread";
            public static final String LAST_READ_TIME = "lastReadTime";
            public static final String MEMBERSHIP_TIME = "membershipTime";
            public static final String MEMBER_COUNT = "memberCount";
            /**
             * The column is named "renderableId" while the constant is RENDERABLE_OBJ_ID, so refer
             * to it only through the constant.
             */
            public static final String RENDERABLE_OBJ_ID = "renderableId";
            public static final String ACCEPTANCE = "acceptance";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
        public static final Uri uriForFeed(final Context ctx, final long feedId) {
            return ContentUris.withAppendedId(getUri(ctx), feedId);
        }
    }

    public static final class Identities {
        public static final String TABLE = PATH_IDENTITIES;
        public interface IdentityColumns extends OMBaseColumns {
            public static final String TYPE = "type";
            public static final String VALUE = "value";
            /**
             * Spelled all in lower case, unlike the accountId columns of the membership tables, so
             * refer to it only through this constant.
             */
            public static final String ACCOUNT_ID = "accountid";
            public static final String IDENTITY_HASH = "identityHash";
            public static final String RAW_CONTACT_ID = "rawContactID";
        }

        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }

        public static final Uri uriForIdentity(final Context ctx, final long id) {
            return ContentUris.withAppendedId(getUri(ctx), id);
        }
    }

    public static final class Accounts {
        public static final String TABLE = PATH_ACCOUNTS;
        public interface AccountColumns extends OMBaseColumns {
            public static final String ACCOUNT = "account";
            public static final String NAME = "name";
            public static final String THUMBNAIL_HASH = "thumbnailHash";
            public static final String PROFILE_VERSION = "profileVersion";
            public static final String DISPLAY = "Display";
            public static final String OWNED = "owned";
            public static final String HAS_APP_DATE = "hasAppDate";
            public static final String MESSAGE_COUNT = "messageCount";
            public static final String FAVORITE = "favorite";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
        public static final Uri uriForAccount(final Context ctx, final long id) {
            return ContentUris.withAppendedId(getUri(ctx), id);
        }

    };

    public static final class Objects {
        public static final String TABLE = PATH_OBJECTS;
        public interface ObjectColumns extends OMBaseColumns {
            public static final String FEED_ID = "feedId";
            public static final String TYPE = "type";
            public static final String NOUN = "noun";
            /**
             * The column name starts with a capital letter, unlike its neighbours, so use the
             * constant rather than retyping the name.
             */
            public static final String SENDER_ID = "SenderId";
            public static final String TIMESTAMP = "timestamp";
            public static final String SERVER_TIMESTAMP = "serverTimestamp";
            public static final String SERVER_METADATA = "serverMetadata";
            public static final String ID_HASH = "idHash";
            public static final String UNIVERSAL_ID = "universalId";
            public static final String SERVER_IDENTIFIER = "serverIdentifier";
            public static final String DELETED = "deleted";

            public static final String TEXT = "text";
            public static final String THUMBNAIL_HASH = "thumbnailHash";
            public static final String THUMBNAIL_WIDTH = "thumbnailWidth";
            public static final String THUMBNAIL_HEIGHT = "thumbnailHeight";
            public static final String FULLSIZE_HASH = "fullsizeHash";
            public static final String FULLSIZE_WIDTH = "fullsizeWidth";
            public static final String FULLSIZE_HEIGHT = "fullsizeHeight";
            public static final String FILE_HASH = "fileHash";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String MIME_TYPE = "mimeType";
            public static final String JSON = "json";
            public static final String PAYLOAD = "payload";
            public static final String FILENAME = "filename";
            public static final String DISPLAY_THUMBNAIL_HASH = "displayThumbnailHash";
            public static final String DISPLAY_TEXT = "displayText";
            public static final String DISPLAY_CAPTION = "displayCaption";
            public static final String DISPLAY_TITLE = "displayTitle";
            public static final String WEB_CALLBACK = "webCallback";
            public static final String CALLBACK = "callback";
            public static final String LIKE_COUNT = "likeCount";
            public static final String ENCODED_LIKES = "encodedLikes";
            public static final String AGGREGATE_LIKE_COUNT = "aggregateLikeCount";
            public static final String ENCODED_AGGREGATE_LIKES = "encodedAggregateLikes";
            public static final String COMMENT_COUNT = "commentCount";
            public static final String PARENT_ID = "parentId";
            public static final String GIF_HASH= "gifHash";
            public static final String AUDIO_HASH = "audioHash";
            public static final String MESSAGE_STATUS = "messageStatus";
            public static final String MESSAGE_ID = "messageId";
            public static final String OUTGOING_MSG_ID = "outgoingId";
            public static final String CUSTOM_NAME = "customName";
            public static final String PLACE_NAME = "placeName";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
    }

    public static final class Settings {
        public static final String TABLE = PATH_SETTINGS;
        /**
         * Does not extend OMBaseColumns: it declares its own _id with the same value, has no
         * skHash or modified-timestamp column, and has one value column per value type.
         */
        public interface SettingsColumns {
            public static final String _ID = "_id";
            public static final String KEY = "key";
            public static final String INT_VALUE = "intValue";
            public static final String LONG_VALUE = "longValue";
            public static final String STRING_VALUE = "stringValue";
            public static final String BYTE_ARRAY_VALUE = "byteArrayValue";
            public static final String BOOLEAN_VALUE = "booleanValue";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
    }
    
    public static final class Stickers {
        public static final String TABLE = PATH_STICKERS;
        /**
         * Sticker rows carry their own item id, chattable and placeable flags, thumbnail hash and
         * JSON on top of the base columns.
         */
        public interface StickerColumns extends OMBaseColumns {
            public static final String ITEM_ID = "itemId";
            public static final String CHATTABLE = "chattable";
            public static final String PLACEABLE = "placeable";
            public static final String THUMBNAIL_HASH = "thumbnailHash";
            public static final String JSON = "json";
        }
        public static final Uri getUri(final Context ctx) {
            return Uri.withAppendedPath(getBaseUri(ctx), TABLE);
        }
    }

    /**
     * All blob URIs share the path blobs/<HEX> under the base URI and differ only in their query
     * parameters.
     */
    public static class Blobs {
        /**
         * path() replaces any existing path with /blobs/<HEX>. The base URI has no path, so the
         * result matches the appendPath form used by the other overloads; no query parameter is
         * added.
         */
        public static Uri uriForBlob(final Context c, final byte[] blobHash) {
            return getBaseUri(c).buildUpon().path("/blobs/" + bytesToHex(blobHash)).build();
        }
        public static Uri uriForBlobLink(final Context c, final String blobLink) {
            // The helper's Blob component derives the hash from the link, and the original link is
            // kept as the blobLink query parameter on the resulting URI.
            final byte[] hash = LongdanClientHelper.getInstance(c).Blob.hashFromLongdanUrl(blobLink);
            return uriForBlob(c, hash).buildUpon()
                .appendQueryParameter("blobLink", blobLink).build();
        }
        /**
         * Adds timeout as a decimal query parameter, e.g. 5000 gives blobs/<HEX>?timeout=5000.
         */
        public static Uri uriForBlob(final Context c, final byte[] blobHash, int timeout) {
            return getBaseUri(c).buildUpon()
                .appendPath("blobs").appendPath(bytesToHex(blobHash))
                .appendQueryParameter("timeout", Integer.toString(timeout)).build();
        }
        /**
         * Same path as the other overloads, with localOnly=true as its only query parameter.
         */
        public static Uri uriForBlobLocal(final Context c, final byte[] blobHash) {
            return getBaseUri(c).buildUpon()
                .appendPath("blobs").appendPath(bytesToHex(blobHash))
                .appendQueryParameter("localOnly", "true").build();
        }
        /**
         * Upper-case hex digits, indexed by a 4-bit value from 0 to 15.
         */
        final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
        /**
         * Encodes two characters per byte, high nibble first. For example, {0x0A, (byte)0xFF}
         * gives "0AFF", an empty array gives "", and a null array throws NullPointerException at
         * bytes.length.
         */
        public static String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2]; int v;
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF turns a negative byte into 0 to 255. Without it, (byte)0xFF
                // would stay -1, and v >>> 4 would index far past the 16-entry table.
                v = bytes[j] & 0xFF;
                // For v = 0xAB, v >>> 4 is 10 and gives 'A', and v & 0x0F on the next line is 11
                // and gives 'B'.
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
    }
    
}
