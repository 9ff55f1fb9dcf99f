/*
 * Describes one row of the messages table, keyed by a byte-array feed-and-typed-id value with its
 * skHash, feed id, timestamp and a nullable lastHashForSend. CREATE_TABLE builds its SQL from the
 * COL_ constants and FEED_ID.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("messages")
public class OMMessage extends OMBase implements OmletModel.OMBaseColumns {
    public static final String TABLE = "messages";
    public static final String
        COL_FEED_ID_TYPED_ID = "feedIdTypedId",
        COL_TIMESTAMP = "timestamp",
        COL_LAST_HASH_FOR_SEND = "lastHashForSend",
        FEED_ID = "feedId";

    /**
     * Yields six columns: _id, skHash, feedIdTypedId blob, timestamp, feedId and lastHashForSend,
     * all integer except the blob, matching the six fields.
     */
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE + " ("+
            "_id integer PRIMARY KEY AUTOINCREMENT, " +
            "skHash integer, " +
            COL_FEED_ID_TYPED_ID + " blob, " +
            COL_TIMESTAMP + " integer, " +
            FEED_ID + " integer, " +
            COL_LAST_HASH_FOR_SEND + " integer" +
        ")";

    @Column(name = "_id", primaryKey = true)
    public long id;

    @Column(name = COL_FEED_ID_TYPED_ID, secondaryKey = true)
    public byte[] feedIdTypedId;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public long skHash;

    @Column(FEED_ID)
    public long feedId;

    /**
     * The literal equals COL_TIMESTAMP and the next one equals COL_LAST_HASH_FOR_SEND. A rename
     * must change the constant and the literal together.
     */
    @Column("timestamp")
    public long timestamp;

    @Column("lastHashForSend")
    public Long lastHashForSend;

}
