/*
 * Describes one row of the feeds table, with read and unread state, membership, acceptance, write
 * access and sync bounds. The syncMask column holds a bit set built from the MASK_ constants.
 * getLdFeed lazily parses the identifier column as JSON into an LDFeed and caches it.
 * isPushEnabled reads acceptance as an ordinal of ClientFeedUtils.Acceptance.
 */
package obverix.omlib.db.entity;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;
import obverix.serialization.SerializationUtils;

@Table("feeds")
public class OMFeed extends OMBase implements OmletModel.Feeds.FeedColumns {
    /**
     * These constants double as column names in the annotations below, so callers that query by
     * them stay in step with the fields.
     */
    public static final String HAS_WRITE_ACCESS = "hasWriteAccess";
    public static final String APPROXIMATE_DIRTY_TIME = "approximateDirtyTime";
    public static final String SYNC_MASK = "syncMask";
    public static final String NEWEST_FROM_SERVICE = "newestFromService";
    public static final String OLDEST_FROM_SERVICE = "oldestFromService";

    private LDProtocols.LDFeed mLDFeed;

    /**
     * Sync mask with the MASK_* values below.
     */
    @Column(name = SYNC_MASK)
    public int syncMask;

    @Column(name = "_id", primaryKey = true)
    public long id;

    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public long modifiedTimestamp;

    @Column(name = "identifier", secondaryKey = true)
    public String identifier;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public long skHash;

    @Column(name = "kind")
    public String kind;

    @Column(name = "specifiedName")
    public String specifiedName;

    @Column(name = "specifiedThumbnailHash")
    public byte[] specifiedThumbnailHash;

    @Column(name = "favorite")
    public boolean favorite;

    @Column(name = "expired")
    public boolean expired;

    @Column(name = "lastReadTime")
    public long lastReadTime;

    @Column(name = "membershipTime")
    public long membershipTime;

    @Column(name = "name")
    public String name;

    @Column(name = "thumbnailHash")
    public byte[] thumbnailHash;

    @Column(name = "numUnread")
    public long numUnread;

    @Column(name = "memberCount")
    public long memberCount;

    @Column(name = "renderableTime")
    public long renderableTime;

    /**
     * The column is renderableId while the field is renderableObjId. Queries must use the column
     * spelling.
     */
    @Column(name = "renderableId")
    public long renderableObjId;

    @Column(name = "acceptance")
    public long acceptance;

    @Column(name = HAS_WRITE_ACCESS)
    public boolean hasWriteAccess;

    @Column(name = APPROXIMATE_DIRTY_TIME)
    public long approximateDirtyTime;

    @Column(name = NEWEST_FROM_SERVICE)
    public long newestFromService;

    @Column(name = OLDEST_FROM_SERVICE)
    public long oldestFromService;

    /**
     * Each mask is a distinct bit (1, 2, 4, 8, 16, 32), so they combine with | and are tested with
     * &.
     */
    public static final int MASK_NEWER = 1 << 0;
    public static final int MASK_STATE = 1 << 1;
    public static final int MASK_DETAILS = 1 << 2;
    public static final int MASK_LAST_READ = 1 << 3;
    public static final int MASK_MEMBERS = 1 << 4;
    public static final int MASK_OLDER = 1 << 5;

    /**
     * Equals 1|2|4|8|16 = 31, which leaves MASK_OLDER (32) out of the default set.
     */
    public static final int MASK_DEFAULT = MASK_NEWER | MASK_STATE | MASK_DETAILS | MASK_LAST_READ | MASK_MEMBERS;

    /**
     * Parses identifier only while the cache is null and identifier is set. When identifier is
     * null it returns null and tries again on the next call. Once cached, later changes to
     * identifier are not reflected.
     */
    public LDProtocols.LDFeed getLdFeed() {
        if (mLDFeed == null && identifier != null) {
            mLDFeed = SerializationUtils.fromJson(identifier, LDProtocols.LDFeed.class);
        }

        return mLDFeed;
    }

    /**
     * Compares the stored number with enum ordinals, so reordering Acceptance would change which
     * stored values count as push-enabled.
     */
    public boolean isPushEnabled() {
        return acceptance == ClientFeedUtils.Acceptance.PushEnabled.ordinal() ||
                acceptance == ClientFeedUtils.Acceptance.RestrictedPush.ordinal();
    }
}
