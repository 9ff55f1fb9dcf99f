/*
 * Describes one row of the durableJob table, a type string and a serialized request. CREATE_TABLE
 * builds its SQL from the same constants the annotations use.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("durableJob")
public class OMDurableJob extends OMBase implements OmletModel.OMBaseColumns {
    public static final String TABLE = "durableJob";

    public static final String
            TYPE = "type",
            REQUEST = "request";

    /**
     * Yields "CREATE TABLE durableJob (_id integer primary key autoincrement not null, type
     * varchar(30), request text)", so type is declared with a 30-character limit.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE + " (" +
            "_id integer primary key autoincrement not null, " +
            TYPE + " varchar(30), " +
            REQUEST + " text" +
            ")";

    @Column(name = "_id", primaryKey = true)
    public Long id;

    /** The raw type column. */
    @Column(TYPE)
    public String type;

    /**
     * A serialized object with the data for this request.
     */
    @Column(REQUEST)
    public String request;
}
