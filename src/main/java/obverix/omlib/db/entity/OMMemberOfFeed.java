/*
 * Describes a member of a feed: every OMAccount column plus the account id, feed id, last-read and
 * last-ack columns, under the table name members.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("members")
public class OMMemberOfFeed extends OMAccount implements OmletModel.MembersOfFeed.MembersOfFeedColumns {
    @Column("accountId")
    public long accountId;

    @Column("feedId")
    public long feedId;

    @Column("lastRead")
    public long lastRead;

    @Column("lastAck")
    public long lastAck;
}
