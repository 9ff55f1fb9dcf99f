/*
 * Holds the reflection-based mapping between one database table and its Java fields, and builds
 * the SQL used to look rows up. The constructor stores every part it is given and chooses a
 * nullColumnHack column. getPrimaryLookupQuery and getPrimaryLookupArgs form a parameterised WHERE
 * clause and its one argument. getLookupByKeyQuery instead builds a full SELECT with the escaped
 * key value written inline. When a quick-index column is set, that SELECT first compares it with
 * the key's hash.
 */
package obverix.omlib.db.util;

import android.database.DatabaseUtils;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import obverix.omlib.model.OmletModel;

public class TableMapping {
    public final String table;
    public final Map<String, Field> columnMapping;
    public final Field primaryKey;
    public final String primaryKeyColumn;
    public final Field secondaryKey;
    public final String secondaryKeyColumn;
    public final Field secondaryKeyQuickIndex;
    public final String secondaryKeyQuickIndexColumn;
    public final Field modificationTimestamp;
    public final String modificationTimestampColumn;
    public final String nullColumnHack;
    private String mPrimaryLookupQuery;
    public String mSecondaryKeyLookupQuery;

    public TableMapping(String table,
                 Map<String, Field> columnMapping,
                 Field primaryKey, String primaryKeyColumn,
                 Field secondaryKey, String secondaryKeyColumn,
                 Field secondaryKeyQuickIndex, String secondaryKeyQuickIndexColumn,
                 Field modificationTimestamp, String modificationTimestampColumn) {
        this.table = table;
        this.columnMapping = columnMapping;
        this.primaryKey = primaryKey;
        this.primaryKeyColumn = primaryKeyColumn;
        this.secondaryKey = secondaryKey;
        this.secondaryKeyColumn = secondaryKeyColumn;
        this.secondaryKeyQuickIndex = secondaryKeyQuickIndex;
        this.secondaryKeyQuickIndexColumn = secondaryKeyQuickIndexColumn;
        this.modificationTimestamp = modificationTimestamp;
        this.modificationTimestampColumn = modificationTimestampColumn;

        // Keeps the first column name, in the map's iteration order, that differs
        // case-insensitively from the primary key column; if every column is the primary key the
        // last one seen is kept, and an empty map gives null.
        String nch = null;
        for(Iterator<String> iter = columnMapping.keySet().iterator(); iter.hasNext(); ) {
            nch = iter.next();
            if(!nch.equalsIgnoreCase(this.primaryKeyColumn))
                break;
        }
        nullColumnHack = nch;
    }

    public String getPrimaryLookupQuery() {
        if(mPrimaryLookupQuery == null) {
            mPrimaryLookupQuery = String.format("%s=?",  primaryKeyColumn);
        }
        return mPrimaryLookupQuery;
    }

    /**
     * Supplies the single value for the ? in getPrimaryLookupQuery, taken from the key's
     * toString().
     */
    public String[] getPrimaryLookupArgs(Object key) {
        return new String[] { key.toString() };
    }

    public String getLookupByKeyQuery(Object secondaryKey) {
        // The format template is built on the first call and cached; each call fills its
        // placeholders with that call's key.
        if(mSecondaryKeyLookupQuery == null) {
            StringBuilder b = new StringBuilder();
            b.append("SELECT * FROM ").append(this.table).append(" WHERE ");
            if(secondaryKeyQuickIndex == null) {
                b.append(secondaryKeyColumn).append("=%s");
            } else {
                b.append(secondaryKeyQuickIndexColumn).append("=%d AND ").append(secondaryKeyColumn).append("=%s");
            }
            b.append(" LIMIT 1");
            mSecondaryKeyLookupQuery = b.toString();
        }
        // Requires secondaryKeyQuickIndex and secondaryKeyQuickIndexColumn to be both null or both
        // set, so the number of arguments matches the placeholders in the cached template.
        if(this.secondaryKeyQuickIndexColumn == null) {
            return String.format(mSecondaryKeyLookupQuery, dbQueryArg(secondaryKey));
        } else {
            // Example: the byte[] key {1,2} has safeHashCode 31*(31*1+1)+2 = 994, so the query
            // ends "<quick-index column>=994 AND <key column>=X'<hex of the bytes>' LIMIT 1".
            return String.format(mSecondaryKeyLookupQuery,
                    OMBase.safeHashCode(secondaryKey), dbQueryArg(secondaryKey));
        }
    }

    /**
     * Turns a key into an SQL literal: a byte array becomes a hex blob literal X'...', and
     * anything else becomes its toString() quoted and escaped by DatabaseUtils.sqlEscapeString.
     */
    private String dbQueryArg(Object arg) {
        if(arg instanceof byte[]) {
            return String.format("X'%s'", OmletModel.Blobs.bytesToHex((byte[])arg));
        } else {
            return DatabaseUtils.sqlEscapeString(arg.toString());
        }
    }
}
