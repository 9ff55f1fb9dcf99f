/*
 * Describes one row of the blobs table: a byte-array hash as secondary key, its skHash, and a
 * size.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("blobs")
public class OMBlob extends OMBase implements OmletModel.OMBaseColumns {
    public static final String TABLE = "blobs";
    public static final String
        COL_BLOB_HASH = "blobHash",
        COL_SIZE = "size";

    /**
     * Built from the constants, for example "CREATE TABLE blobs (_id integer PRIMARY KEY
     * AUTOINCREMENT, blobHash blob, skHash integer, size integer)", which lists the same four
     * columns as the annotated fields.
     */
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE + " ("+
            "_id integer PRIMARY KEY AUTOINCREMENT, " +
            COL_BLOB_HASH + " blob, " +
            "skHash integer, " +
            COL_SIZE + " integer" +
            ")";

    @Column(name = "_id", primaryKey = true)
    public Long id;

    @Column(name = COL_BLOB_HASH, secondaryKey = true)
    public byte[] blobHash;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public Long skHash;

    @Column(COL_SIZE)
    public Long size;
}
