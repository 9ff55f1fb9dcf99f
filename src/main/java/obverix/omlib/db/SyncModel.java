package obverix.omlib.db;

/**
 * Column names and the create statement for the sync table, which stores one last-sync time per
 * synced table. A new database starts with one row holding -1 in each column.
 */
public class SyncModel {
    public static final String SYNC_TABLE = "sync";

    /**
     * Row id column of the sync table
     */
    public static final String COL_ID = "rowid";
    
    /**
     * When the object table was synced
     */
    public static final String COL_OBJECT_SYNC_TIME   = "object_sync_time";
    
    /**
     * When the feed table was last synced
     */
    public static final String COL_FEED_SYNC_TIME     = "feed_sync_time";
    
    /**
     * When the feed members table was last synced
     */
    public static final String COL_FEEDMEMBERS_SYNC_TIME = "feed_members_sync_time";
    
    /**
     * When the account table was last synced
     */
    public static final String COL_ACCOUNT_SYNC_TIME = "account_sync_time";
    
    //create statements
    public static final String CREATE_SYNC =
        "CREATE TABLE sync (" + COL_OBJECT_SYNC_TIME + " integer, " +
                               COL_FEED_SYNC_TIME + " integer, " +
                               COL_FEEDMEMBERS_SYNC_TIME + " integer, " +
                               COL_ACCOUNT_SYNC_TIME + " integer)";
}
