/*
 * Describes one row of the accounts table as public fields, each tagged with @Column and the
 * column name it uses. The _id column is marked as the primary key, account as the secondary key,
 * skHash as its quick index and modifiedTimestamp as the modification timestamp.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("accounts")
public class OMAccount extends OMBase implements OmletModel.Accounts.AccountColumns {
    /**
     * The same string is the column name on upToDate, so changing it also renames that column for
     * any code that uses the constant.
     */
    public static final String UP_TO_DATE = "upToDate";

    @Column(name = "_id", primaryKey = true)
    public Long id;

    @Column(name = "account", secondaryKey = true)
    public String account;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public Long skHash;

    @Column("profileVersion")
    public long profileVersion;

    @Column("thumbnailHash")
    public byte[] thumbnailHash;

    @Column("name")
    public String name;

    @Column("owned")
    public boolean owned;

    @Column("hasAppDate")
    public Long hasAppDate;

    /**
     * The column name is spelled with a capital D while the field is lower-case, and code that
     * names the column must use the annotation's spelling.
     */
    @Column("Display")
    public Integer display;

    @Column("messageCount")
    public Long messageCount;

    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public Long modificationTimestamp;

    @Column(UP_TO_DATE)
    public boolean upToDate;
}
