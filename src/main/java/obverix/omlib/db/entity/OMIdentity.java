/*
 * Describes one row of the identities table: a byte-array identity hash as secondary key, a type
 * and value, the account id and a raw contact id.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("identities")
public class OMIdentity extends OMBase implements OmletModel.Identities.IdentityColumns {
    @Column(name = "_id", primaryKey = true)
    public Long id;

    @Column(name = "identityHash", secondaryKey = true)
    public byte[] identityHash;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public Long skHash;

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    /**
     * The column is spelled accountid in lower case, unlike the field, and queries must match the
     * annotation.
     */
    @Column(name = "accountid")
    public Long accountId;

    /**
     * Primitive long, so it reads 0 rather than null when there is no contact.
     */
    @Column(name = "rawContactID")
    public long rawContactId;

    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public Long modifiedTimestamp;
}
