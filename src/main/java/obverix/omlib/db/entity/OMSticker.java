/*
 * Describes one row of the stickers table, keyed by a byte-array itemId, with placeable and
 * chattable flags, a thumbnail hash and a json string. Unlike the others, it implements no
 * OmletModel columns interface.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;

@Table("stickers")
public class OMSticker extends OMBase {
    /**
     * Primitive long fields here read 0 rather than null when unset.
     */
    @Column(name = "_id", primaryKey = true)
    public long id;
    
    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public long modifiedTimestamp;
    
    @Column(name = "itemId", secondaryKey = true)
    public byte[] itemId;
    
    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public long skHash;
    
    @Column(name = "placeable")
    public boolean placeable;
    
    @Column(name = "chattable")
    public boolean chattable;
    
    @Column(name = "thumbnailHash")
    public byte[] thumbnailHash;
    
    /**
     * Stored as plain text, and nothing shown here parses it.
     */
    @Column(name = "json")
    public String json;
}
