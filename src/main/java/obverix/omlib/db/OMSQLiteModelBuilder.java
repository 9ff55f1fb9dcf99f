/*
 * Builds and migrates the local SQLite schema. onCreate runs the CREATE TABLE constants, then the
 * inline table statements, then the three views, seeds the sync table with one row and calls
 * createIndices with -1 so every index branch runs. onUpgrade applies version-gated steps in
 * ascending order: below 9 it drops the tables and hands off to onCreate, and otherwise it adds
 * columns, rebuilds views, backfills messages.feedId and finally calls createIndices with the old
 * version. The view builders and CREATE constants are shared by both paths.
 */
package obverix.omlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obverix.omlib.client.ClientFeedUtils;
import obverix.util.OMLog;

/**
 * Database lifecycle details.
 */
class OMSQLiteModelBuilder {
	/**
	 * Log tag passed to OMLog for the warnings written during upgrade.
	 */
	private static final String TAG = "SqlModelBuilder";
    
    /*
     * -- upgrade history --
     * 15: add feedId to messages.
     * 16: add encodedAggregateLikes, aggregateLikeCount to objects.
     * 17: add new composite index for feedId,serverTimestamp to objects and
     *     new composite index for feedId,accountId in feedMembers.
     * 18: add stickers table.
     * 20: add appId and scopes to the device table
     * 21: recreate the chats view
     */
    static final int DB_VERSION = 21;
    
    /**
     * The constants already contain the newest columns (device.appId and scopes, objects aggregate
     * likes, messages.feedId), so a fresh database needs none of the ALTER steps in onUpgrade.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DEVICE);
        db.execSQL(CREATE_ACCOUNTS);
        db.execSQL(CREATE_OBJ);
        db.execSQL(CREATE_FEED_MEMBER);
        db.execSQL(CREATE_IDENTITIES);
        db.execSQL(CREATE_SETTINGS);
        db.execSQL(CREATE_STICKER);
        // Creates the sync table from SyncModel, whose four columns hold the object, feed, feed
        // member and account sync times.
        db.execSQL(SyncModel.CREATE_SYNC);
        db.execSQL(CREATE_FEEDS);
     
        db.execSQL("CREATE TABLE durableJob (_id integer primary key autoincrement not null, " +
                "type varchar(30), request text)");
         
        /*
         * Database table for blob indexing
         */ 
        db.execSQL("CREATE TABLE blobs (" +
        		"_id integer PRIMARY KEY AUTOINCREMENT, " +
        		"blobHash blob, " +
        		"skHash integer, " +
        		"size integer)"
        );
        // blobSource rows point at blobs through blobId and carry retry bookkeeping (failures,
        // firstFail, lastFail) alongside feed and encryption fields.
        db.execSQL(
        		"CREATE TABLE blobSource (" +
        		"_id integer PRIMARY KEY AUTOINCREMENT, " +
        		"blobId text, " +
        		"source text, " +
        		"skHash integer, " +
        		"failures integer, " +
        		"firstFail integer, " +
        		"lastFail integer, " +
        		"timestamp integer, " +
        		"mimeType varchar(40), " +
        		"category varchar(40), " +
        		"feedId integer, " +
        		"encrypted integer)"
        );
        
        /*
         * Database tables for in-progress messages.
         */
        db.execSQL("CREATE TABLE messages (" +
                "_id integer PRIMARY KEY AUTOINCREMENT, " +
                "skHash integer, " +
                "feedIdTypedId blob, " +
                "timestamp integer, " +
                "feedId integer, " +
                "lastHashForSend integer)");
        
        // The views are created after the tables because each one joins accounts with objects,
        // feedMembers or feeds.
        db.execSQL(getCreateObjectsWithSenderSql());
        db.execSQL(getCreateMembersOfFeedSql());
        db.execSQL(getCreateChatsSql());
        
        // Inserts the sync table's starting row with all four sync times set to -1; without this
        // insert the table would start empty.
        ContentValues initialCV = new ContentValues();
        initialCV.put(SyncModel.COL_FEED_SYNC_TIME, -1L);
        initialCV.put(SyncModel.COL_OBJECT_SYNC_TIME, -1L);
        initialCV.put(SyncModel.COL_FEEDMEMBERS_SYNC_TIME, -1L);
        initialCV.put(SyncModel.COL_ACCOUNT_SYNC_TIME, -1L);
        db.insert(SyncModel.SYNC_TABLE, null, initialCV);
        
        // Passing -1 is below every threshold in createIndices (15, 17 and 18), so all indices are
        // built on a new database.
        createIndices(db, -1);
    }
    
    /**
     * Each block below is a separate if rather than an else-if, so an old database passes through
     * every later step in turn. For example, oldVersion 12 runs the blocks for versions below 13,
     * 15, 16, 18, 20 and 21, then createIndices(db, 12).
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below version 9 the schema is rebuilt from scratch. The return is needed because
        // onCreate already adds the newest columns and indices, so the ALTER TABLE steps below
        // would fail on columns that already exist.
        if (oldVersion < 9) {//oldest table version
            db.execSQL("DROP TABLE IF EXISTS feeds");
            db.execSQL("DROP TABLE IF EXISTS objects");
            db.execSQL("DROP TABLE IF EXISTS feedMembers");
            db.execSQL("DROP TABLE IF EXISTS accounts");
            db.execSQL("DROP TABLE IF EXISTS identities");
            db.execSQL("DROP TABLE IF EXISTS settings");
            db.execSQL("DROP TABLE IF EXISTS sync");
            db.execSQL("DROP TABLE IF EXISTS device");
            db.execSQL("DROP TABLE IF EXISTS durableJob");
            db.execSQL("DROP TABLE IF EXISTS blobs");
            db.execSQL("DROP TABLE IF EXISTS blobSource");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP  VIEW IF EXISTS objects_with_sender");
            onCreate(db);
            return;
        }
        // CREATE VIEW here has no IF NOT EXISTS, so each view is dropped before it is recreated.
        if (oldVersion < 13) {
            db.execSQL("DROP  VIEW IF EXISTS chats");
            db.execSQL(getCreateChatsSql());
            
            db.execSQL("DROP  VIEW IF EXISTS members");
            db.execSQL(getCreateMembersOfFeedSql());
        }
        // Adds messages.feedId and fills it by resolving each message's encoded feed key to a row
        // in feeds.
        if(oldVersion < 15) {
            // The ALTER fails if the column is already present. The exception is swallowed so the
            // backfill still runs.
            try {
                db.execSQL("ALTER TABLE messages ADD COLUMN feedId INTEGER");
            } catch(Exception e) {
                //already has
            }
            // Walks every message, reading only its row id and the encoded key that holds the feed
            // reference.
            Cursor c = db.query("messages", new String[] {"_id", "feedIdTypedId"},
                    null, null, null, null, null);
            final String[] feedColumns = new String[] { "_id" };
            final String feedQuery = "identifier=?";
            final String msgQuery = "_id=?";
            // One ContentValues is reused for every row. It holds only feedId, which is
            // overwritten on each pass.
            ContentValues cv = new ContentValues();
            // All updates share one transaction. setTransactionSuccessful is reached only if the
            // whole loop completes; if anything throws, endTransaction rolls every update back and
            // the exception propagates.
            db.beginTransaction();
            try {
                while (c.moveToNext()) {
                    // decodeMessageKey is given the stored blob, and its feed part, as a string,
                    // is matched against feeds.identifier.
                    String feedIdentifier = ClientFeedUtils.decodeMessageKey(
                            c.getBlob(c.getColumnIndex("feedIdTypedId"))).feed.toString();
                    Cursor feedCur = db.query("feeds", feedColumns, feedQuery,
                           new String[] { feedIdentifier }, null, null, null);
                    try {
                        // Only the first matching feed row is used. When no feed matches, that
                        // message keeps a null feedId and a warning is logged instead of failing
                        // the upgrade.
                        if (feedCur.moveToFirst()) {
                            cv.put("feedId", feedCur.getLong(0));
                            db.update("messages", cv, msgQuery,
                                    new String[]{Integer.toString(c.getInt(c.getColumnIndex("_id")))});
                        } else {
                            OMLog.w(TAG, "Couldn't find feed matching for messageid: "
                                    + c.getInt(c.getColumnIndex("_id")));
                        }
                    } finally {
                        if (feedCur != null) feedCur.close();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // The cursor is closed before the transaction ends, and both steps run even when
                // the loop throws.
                if (c != null) c.close();
                db.endTransaction();
            }
        }
        // Both ALTERs share one try block, so if the first fails the second is skipped. The
        // failure is logged, not rethrown, and the upgrade continues.
        if (oldVersion < 16) {
          try {
            db.execSQL("ALTER TABLE objects ADD COLUMN aggregateLikeCount INTEGER");
            db.execSQL("ALTER TABLE objects ADD COLUMN encodedAggregateLikes BLOB");
          } catch (Exception e) {
            OMLog.w(TAG, "Failed to add column", e);
          }
        }
        // Creates the same columns as CREATE_STICKER, keeping upgraded databases in step with new
        // ones. Its index is added by createIndices for versions below 18.
        if (oldVersion < 18) {
            db.execSQL("CREATE TABLE stickers( _id integer primary key autoincrement not null, " +
                    "skHash integer, " +
                    "modifiedTimestamp integer, " +
                    "thumbnailHash blob, " +
                    "itemId blob, " +
                    "json text, " +
                    "placeable integer, " +
                    "chattable integer)");
        }
        // Unlike the earlier ALTERs, these are not wrapped in try, so a failure here propagates
        // out of onUpgrade.
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE device ADD COLUMN appId BLOB");
            db.execSQL("ALTER TABLE device ADD COLUMN scopes varchar(32)");
        }
        // Rebuilds chats from the current getCreateChatsSql, picking up its latest column list and
        // filters.
        if (oldVersion < 21) {
            db.execSQL("DROP VIEW IF EXISTS chats");
            db.execSQL(getCreateChatsSql());
        }
        // Passing oldVersion adds only the indices introduced after it. For example, 16 skips the
        // secondary-key block and creates the version 17 composite indices and the stickers index.
        createIndices(db, oldVersion);
    }
    
    /**
     * Every statement uses IF NOT EXISTS, so running a block for an index that already exists does
     * no harm. The thresholds match the upgrade history: 15 for the secondary-key indices, 17 for
     * the composite indices and 18 for stickers.
     */
    static void createIndices(SQLiteDatabase db, int oldVersion) {
        //first create all secondary key indices
        if (oldVersion < 15) {
            makeSecondaryKeyIndex(db, "messages");
            makeSecondaryKeyIndex(db, "blobs");
            makeSecondaryKeyIndex(db, "blobSource");
            makeSecondaryKeyIndex(db, "settings");
            makeSecondaryKeyIndex(db, "accounts");
            makeSecondaryKeyIndex(db, "feeds");
            makeSecondaryKeyIndex(db, "identities");
            makeSecondaryKeyIndex(db, "feedMembers");
        }
        if (oldVersion < 17) {
            // This composite index serves lookups of a feed's objects ordered by server timestamp.
            // The lowercase column names match FeedId and ServerTimestamp because SQLite
            // identifiers are case-insensitive.
            String sql = "CREATE INDEX IF NOT EXISTS idx_objects_feed_data " +
                    "ON objects(feedId,serverTimestamp)";
            db.execSQL(sql);
            
            sql = "CREATE INDEX IF NOT EXISTS idx_feedMembers " +
                    "ON feedMembers(feedId,accountId)";
            db.execSQL(sql);
        }
        
        //create new indices
        if (oldVersion < 18) {
            makeSecondaryKeyIndex(db, "stickers");
        }
    }

    /**
     * The table name is formatted straight into SQL and must be a real identifier for a table with
     * a skHash column. For example, "blobs" gives CREATE INDEX IF NOT EXISTS idx_blobs_sk ON
     * blobs(skHash).
     */
    static void makeSecondaryKeyIndex(SQLiteDatabase db, String tableName) {
        String sql = String.format("CREATE INDEX IF NOT EXISTS idx_%s_sk ON %s(skHash)",
                tableName, tableName);
        db.execSQL(sql);
    }
    
    /**
     * The comma join with a WHERE clause acts as an inner join, so objects whose senderId matches
     * no account row are absent from objects_with_sender. Sender fields are added under
     * sender-prefixed aliases so they do not collide with the object's own columns.
     */
    static String getCreateObjectsWithSenderSql() {
	    String cols= "o.*, a.name as senderName, a.thumbnailHash as senderThumbnailHash, a.Account as senderAccount, a.Owned as senderOwned";
	    String tables = "accounts a, objects o";
	    String where = "o.senderId = a._id";
	    return String.format("CREATE VIEW %s AS SELECT %s FROM %s WHERE %s",
	              "objects_with_sender",
	              cols,
	              tables,
	              where
	    );
    }
    /**
     * The view gives one row per feedMembers row that matches an account, with every account
     * column plus the membership's feed, read and ack values.
     */
    static String getCreateMembersOfFeedSql() {
        String cols = "a.*, fm.feedId as feedId, fm.accountId as accountId, fm.lastRead as lastRead, fm.lastAck as lastAck";
        String tables = "accounts a, feedMembers fm";
        String where = "fm.accountId = a._id";
        return String.format("CREATE VIEW %s AS SELECT %s FROM %s WHERE %s",
                  "members",
                  cols,
                  tables,
                  where
        );
    }
    
    /**
     * Lists one row per feed whose RenderableId points at an object sent by a known account. A
     * feed is included only if its kind is null or 'd', its renderableTime is positive and its
     * name is set. For example, a feed with renderableTime 0 is hidden even when its renderable
     * object exists.
     */
    static String getCreateChatsSql() {
        String cols = "o.text as lastRenderableText, o.type as lastRenderableType, a._id as lastSenderId, "
                + "a.Owned as lastSenderOwned, a.name as lastSenderName, a.thumbnailHash as lastSenderThumbnailHash, f.*";
        String tables = "feeds f, objects o, accounts a";
        String where = "f.RenderableId = o._id "
                + "AND o.senderId = a._id "
                + "AND (f.kind IS NULL OR f.kind = 'd') "
                + "AND f.renderableTime > 0 "
                + "AND f.name IS NOT NULL";
       // The view is named chats, which matches the name onUpgrade drops before each rebuild.
       return String.format("CREATE VIEW %s AS SELECT %s FROM %s WHERE %s",
                  "chats",
                  cols,
                  tables,
                  where
        );
    }
    
    //create statements
    static final String CREATE_DEVICE =
        "CREATE TABLE device( _id integer primary key autoincrement not null, " + 
        "deviceKey blob not null, " +
        "initialInstallTime integer, " +
        "feedSyncStart integer, " +
        "feedSyncSplit integer, " +
        "feedSyncEnd integer, " +
        "appId blob, " +
        "account varchar(100), " +
        "cluster varchar(100), " +
        "closestCluster varchar(100), " + 
        "scopes varchar(32), " +
        "ModifiedTimestamp integer)";
    
    /**
     * Each setting row has one key and a separate column for each value type, plus skHash, which
     * is indexed by createIndices.
     */
    static final String CREATE_SETTINGS =
    	"CREATE TABLE settings( _id integer primary key autoincrement not null, " +
    		"key varchar(32), " +
    		"skHash integer, " +
    		"intValue integer, " +
    		"longValue integer, " +
    		"stringValue text, " +
    		"byteArrayValue blob, " +
    		"booleanValue integer)";
    
    static final String CREATE_IDENTITIES =
    	"CREATE TABLE identities( _id integer primary key autoincrement not null, " +
    		"identityHash blob, " +
    		"skHash integer, " +
    		"accountid integer, " +
    		"type text, " +
    		"value text, " +
    		"rawContactID integer, " +
    		"modifiedTimestamp integer)";
    
    /**
     * Column names here are capitalised, but the lowercase feedId and accountId in the members
     * view and idx_feedMembers still resolve, since SQLite matches identifiers without regard to
     * case.
     */
    static final String CREATE_FEED_MEMBER = "CREATE TABLE feedMembers( _id integer primary key autoincrement not null, " +
      		"FeedId integer, " +
            "accountFeedKey blob, " +
      		"skHash integer, " +
      		"AccountId integer, " +
      		"LastRead integer, " +
    	    "LastAck integer, " +
            "ModifiedTimestamp integer)";

    /**
     * Must stay identical to the stickers statement in the version 18 upgrade, or fresh and
     * upgraded databases would end up with different columns.
     */
    static final String CREATE_STICKER = "CREATE TABLE stickers( _id integer primary key autoincrement not null, " +
            "skHash integer, " +
            "modifiedTimestamp integer, " +
            "thumbnailHash blob, " +
            "itemId blob, " +
            "json text, " +
            "placeable integer, " +
            "chattable integer)";
    
    /**
     * Name uses NOCASE collation, so comparisons and ORDER BY on it ignore ASCII letter case. For
     * example, "ann" and "Ann" compare equal.
     */
    static final String CREATE_ACCOUNTS = "CREATE TABLE accounts (_id integer primary key autoincrement not null, " +
      		"Account varchar(140), " +
            "skHash integer, " +
      		"Name varchar(140) collate NOCASE, " +
      		"ThumbnailHash blob, " +
      		"ProfileVersion integer, " +
      		"Blocked integer, " +
      		"Favorite integer, " +
            "HasAppDate integer, " +
            "MessageCount integer, " +
            "Owned integer, " +
            "DateAdded integer, " +
            "Display integer, " +
            "ModifiedTimestamp integer, " +
            "UpToDate integer)";

  	/**
  	 * SenderId joins to accounts in objects_with_sender and chats, and Text and Type feed the
  	 * chats view's last-renderable columns.
  	 */
  	static final String CREATE_OBJ = "CREATE TABLE objects( _id integer primary key autoincrement not null, " +
      		"FeedId integer, " +
      		"SenderId integer, " +
      		"Timestamp integer, " +
      		"ServerTimestamp integer, " +
      		"serverMetadata blob, " +
      		"messageId integer, " +
      		"Type varchar(140), " +
      		"UniversalId blob, " +
      		"IdHash integer, " +
      		"MessageStatus integer, " +
      		"OutgoingId integer, " +
      		"ParentId integer, " +
      		"EncodedLikes blob, " +
      		"LikeCount integer, " + 
            "EncodedAggregateLikes blob, " +
            "AggregateLikeCount integer, "  +
      		"CommentCount integer, " +
      		"Renderable integer, " +
      		"RequiredBlobHash blob, " +
      		"RequiredBlobShortHash integer, " +
      		"Deleted integer, " +
      		"Callback varchar(140), " +
      		"Payload blob, " +
      		"Hidden integer, " +
      		"Silent integer, " +
      		"Ack integer, " +
      		"AllowsCopy integer, " +
      		"Emote integer, " +
      		"Height integer, " +
      		"Width integer, " +
      		"GifHash blob, " +
      		"ThumbnailHeight integer, " +
      		"ThumbnailWidth integer, " +
      		"AppName varchar(140), " +
      		"AppIdentifier varchar(140), " +
      		"DisplayCaption varchar(140), " +
      		"DisplayText varchar(140), " +
      		"DisplayThumbnailHash blob, " +
      		"DisplayTitle varchar(140), " +
            "DisplayHtmlSmall varchar(140), " +
      		"IosBundleID varchar(140), " +
      		"Json varchar(140), " +
      		"Noun varchar(140), " +
      		"LocalizedNoun varchar(140), " +
      		"Platform varchar(140), " +
      		"WebCallback varchar(140), " +
      		"FullSizeWidth integer, " +
      		"FullSizeHeight integer, " +
      		"Caption varchar(140), " +
      		"FullSizeHash blob, " +
      		"ThumbnailHash blob, " + 
      		"HdHash blob, " +
      		"EditorAppName varchar(140), " +
      		"EditorFormatHash blob, " +
      		"ParentObjId blob, " + 
      		"ReferenceId blob, " +
      		"FileHash blob, " +
      		"Filename varchar(140), " +
      		"MimeType varchar(140), " +
      		"Duration float, " +
      		"AudioHash blob, " +
      		"Latitude float, " +
      		"Longitude float, " +
      		"CustomName varchar(140), " +
      		"PlaceName varchar(140), " +
      		"Expiration integer, " +
      		"Pin varchar(140), " +
      		"Uuid varchar(140), " +
      		"Text varchar(140), " +
      		"EncodedGameId blob, " +
      		"Score integer, " +
      		"ModifiedTimestamp integer)";
  
  	  /**
  	   * Identifier is what the version 15 backfill matches decoded message keys against. Kind,
  	   * Name, RenderableId and RenderableTime drive the chats view filters, and Name sorts and
  	   * compares without regard to case.
  	   */
  	  static final String CREATE_FEEDS = "CREATE TABLE feeds( _id integer primary key autoincrement not null, " +
      		"Kind varchar(140), " +
      		"Identifier varchar(140), " +
      		"skHash integer, " +
      		"FullHistorySynced integer, " +
      		"HasWriteAccess integer, " +
      		"SpecifiedName varchar(140), " +
      		"SpecifiedThumbnailHash blob, " +
      		"Favorite integer, " +
        	"Expired integer, " +
      		"LastReadTime integer, " +
      		"MembershipTime integer, " +
      		"Name varchar(140) collate NOCASE, " +
      		"ThumbnailHash blob, " +
        	"NumUnread integer, " +
      		"MemberCount integer, " +
      		"RenderableTime integer, " +
      		"RenderableId integer, " +
            "ModifiedTimestamp integer, " +
            "Acceptance integer, " +
            "SyncMask integer, " +
            "ApproximateDirtyTime integer, " +
            "NewestFromService integer, " +
            "OldestFromService integer)";
}
