/*
 * Describes the device table's row: app id, device key, account, cluster choices, feed sync
 * bounds, scopes and install time. The COL_ constants spell the column names, but the annotations
 * repeat them as literals, so a rename must change both places.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("device")
public class OMDevice extends OMBase implements OmletModel.OMBaseColumns {
    public static final String TABLE = "device";
    /**
     * Has no constant for modifiedTimestamp, the column on modificationTimestamp below.
     */
    public static final String
        COL_ID = "_id",
        COL_APP_ID = "appId",
        COL_DEVICE_KEY = "deviceKey",
        COL_INITIAL_INSTALL_TIME = "initialInstallTime",
        COL_ACCOUNT = "account",
        COL_CLUSTER = "cluster",
        COL_CLOSEST_CLUSTER = "closestCluster",
        COL_FEED_SYNC_START = "feedSyncStart",
        COL_FEED_SYNC_END = "feedSyncEnd",
        COL_FEED_SYNC_SPLIT = "feedSyncSplit",
        COL_SCOPES = "scopes";
    public static final int DEVICE_ROW_ID = 1;

    /**
     * Boxed Long, so an entity that has not been stored yet can carry a null id.
     */
    @Column(name = "_id", primaryKey = true)
    public Long id;

    @Column("appId")
    public byte[] appId;

    @Column("account")
    public String account;

    /**
     * The three feed sync values are primitive longs and read 0 when unset.
     */
    @Column("feedSyncStart")
    public long feedSyncStart;

    @Column("feedSyncSplit")
    public long feedSyncSplit;

    @Column("feedSyncEnd")
    public long feedSyncEnd;

    @Column("deviceKey")
    public byte[] deviceKey;

    @Column("initialInstallTime")
    public long initialInstallTime;

    @Column("cluster")
    public String cluster;

    @Column("closestCluster")
    public String closestCluster;

    @Column("scopes")
    public String scopes;

    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public Long modificationTimestamp;
}
