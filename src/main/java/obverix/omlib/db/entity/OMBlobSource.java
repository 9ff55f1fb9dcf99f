/*
 * Describes one row of the blobSource table, which links a blob id to a source string and tracks
 * failures, timestamp, category, mime type, feed id and an encrypted flag. The SQL in CREATE_TABLE
 * and the @Column names both come from the COL_ constants, so renaming a constant changes both
 * together.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("blobSource")
public class OMBlobSource extends OMBase implements OmletModel.OMBaseColumns {
    public static final String TABLE = "blobSource";
    public static final String
        /** Points to the blobId. */
        COL_BLOB_ID = "blobId",
        /** An uri indicating the source of this blob. */
        COL_SOURCE = "source",
        COL_FAILURES = "failures",
        COL_FIRST_FAIL = "firstFail",
        COL_LAST_FAIL = "lastFail",
        COL_TIMESTAMP = "timestamp",
        COL_CATEGORY = "category",
        COL_MIME_TYPE = "mimeType",
        COL_FEED_ID = "feedId",
        COL_ENCRYPTED = "encrypted";

    /**
     * The SQL declares twelve columns: _id, skHash and the ten COL_ constants. That matches the
     * twelve annotated fields, so a new field needs a matching column here. mimeType and category
     * are varchar(40).
     */
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE + " (" +
            "_id integer PRIMARY KEY AUTOINCREMENT, " +
            // Points to OMBlob#_ID.
            COL_BLOB_ID + " text, " +
            COL_SOURCE + " text, " +
            "skHash integer, " +
            COL_FAILURES + " integer, " +
            COL_FIRST_FAIL + " integer, " +
            COL_LAST_FAIL + " integer, " +
            COL_TIMESTAMP + " integer, " +
            COL_MIME_TYPE + " varchar(40), " +
            COL_CATEGORY + " varchar(40), " +
            COL_FEED_ID + " integer, " +
            COL_ENCRYPTED + " integer" +
            ")";

    @Column(name = "_id", primaryKey = true)
    public Long id;

    @Column(name = COL_BLOB_ID)
    public Long blobId;

    @Column(name = COL_SOURCE, secondaryKey = true)
    public String source;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public Long skHash;

    /**
     * The failure fields are boxed Long, so a row can hold null in them instead of a zero count or
     * time.
     */
    @Column(name = COL_FAILURES)
    public Long failures;

    @Column(name = COL_FIRST_FAIL)
    public Long firstFail;

    @Column(name = COL_LAST_FAIL)
    public Long lastFail;

    @Column(name = COL_TIMESTAMP)
    public Long timestamp;

    @Column(name = COL_CATEGORY)
    public String category;

    @Column(name = COL_MIME_TYPE)
    public String mimeType;

    /**
     * The SQL declares this column integer, while the field is a Boolean that may also be null.
     */
    @Column(name = COL_ENCRYPTED)
    public Boolean encrypted;

    @Column(name = COL_FEED_ID)
    public Long feedId;
}
