/*
 * Describes one row of the feedMembers table, linking an account id and a feed id with last-ack
 * and last-read values. A byte-array key under the column accountFeedKey is the secondary key.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("feedMembers")
public class OMFeedMember extends OMBase implements OmletModel.FeedMembers.FeedMemberColumns {
    public static final String TABLE = "feedMembers";
    public static final String ACCOUNT_FEED_KEY = "accountFeedKey";

    @Column(name = "_id", primaryKey = true)
    public Long id;

    /**
     * The field is named AccountFeed, but its column is accountFeedKey through the constant.
     */
    @Column(name = ACCOUNT_FEED_KEY, secondaryKey = true)
    public byte[] AccountFeed;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public Long skHash;

    @Column("accountId")
    public Long accountId;

    @Column("feedId")
    public Long feedId;

    @Column("lastAck")
    public Long lastAck;

    @Column("lastRead")
    public Long lastRead;

    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public Long modificationTimestamp;
}
