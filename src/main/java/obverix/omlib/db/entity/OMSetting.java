/*
 * Describes one keyed setting in the settings table. The key string is the secondary key, and the
 * value sits in whichever typed column is used, while the boxed others can stay null.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table(name = "settings")
public class OMSetting extends OMBase implements OmletModel.Settings.SettingsColumns {

    @Column(name = "_id", primaryKey = true)
    public long id;

    @Column(name = "key", secondaryKey = true)
    public String key;

    @Column(name = "skHash", secondaryKeyQuickIndex = true)
    public long skHash;

    /**
     * The column is intValue while the field is integerValue. Queries must use the column
     * spelling.
     */
    @Column(name = "intValue")
    public Integer integerValue;

    @Column(name = "longValue")
    public Long longValue;

    @Column(name = "stringValue")
    public String stringValue;

    @Column(name = "byteArrayValue")
    public byte[] byteArrayValue;

    @Column(name = "booleanValue")
    public Boolean booleanValue;
}
