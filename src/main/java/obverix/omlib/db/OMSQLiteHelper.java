/*
 * Owns the app's single SQLite database and persists OMBase models by reflection. ModelHolder
 * turns @Table and @Column annotations into a cached TableMapping per class. The insert, update,
 * delete and lookup methods use that mapping to build ContentValues and where clauses, and
 * CursorReader uses it to read rows back. Writes can be confined to one named thread through
 * setRequiredDbWriteThread. Inserts, updates and single-object deletes report the changed entity
 * to an optional NotificationProvider.
 */
package obverix.omlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.db.util.TableMapping;
import obverix.util.OMLog;

public class OMSQLiteHelper extends SQLiteOpenHelper {
    static final String TAG = "Omlib-DB";

    public static final String DATABASE_NAME = "omlib.db";

    /**
     * The process-wide instance, created lazily inside getInstance.
     */
    private static OMSQLiteHelper mInstance = null;
    /**
     * notifyChange copies this into a local, so a concurrent setNotificationProvider call cannot
     * null it out between the check and the use. When it is null, change events are dropped.
     */
    private NotificationProvider mNotificationProvider;

    /**
     * Synchronized so that concurrent first calls create only one helper. It keeps the application
     * context rather than the caller's, so an activity passed here is not held.
     */
    public static synchronized OMSQLiteHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new OMSQLiteHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private OMSQLiteHelper(Context context) {
        // Passes schema version 21 to SQLiteOpenHelper, which runs onCreate for a new file and
        // onUpgrade when the stored version is older. The null factory means default cursors are
        // used.
        super(context, DATABASE_NAME, null, 21);
    }
    
    public void setNotificationProvider(NotificationProvider np) {
        mNotificationProvider = np;
    }

    /**
     * The name of the only thread allowed to write, compared with Thread.getName. Null disables
     * the check, and since the check is by name, two threads sharing that name would both pass.
     */
    String mRequiredDbWriteThread;
    public void setRequiredDbWriteThread(String ts) {
        mRequiredDbWriteThread = ts;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Schema creation and migration are both delegated to OMSQLiteModelBuilder.
        OMSQLiteModelBuilder.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        OMSQLiteModelBuilder.onUpgrade(db, oldVersion, newVersion);
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        checkRequiredThread();
        return super.getWritableDatabase();
    }
    
    /**
     * Throws IllegalStateException when a writer name is set and differs from the current thread's
     * name; for example, the required name "db-writer" rejects a call from "main".
     */
    private void checkRequiredThread() {
        if (mRequiredDbWriteThread != null) {
            Thread t = Thread.currentThread();
            String n = t.getName();
            if (!mRequiredDbWriteThread.equals(n)) {
                throw new IllegalStateException("Cannot get writable database off the database writer thread! This is for your own safety. You can use getReadableDatabase() but don't write to it!");
            }
        }
    }

    /**
     * Inserts the object and then writes the resulting row id into its primary key field. Before
     * the values are built, it stamps the modification time and recomputes the secondary key quick
     * index, so both go into the inserted row.
     */
    public <TObject extends OMBase> void insertObject(TObject object) {
        checkRequiredThread();
        
        @SuppressWarnings("unchecked")
        Class<? extends OMBase> clazz = (Class<? extends OMBase>)object.getClass();

        // Wall-clock milliseconds, stored into the field before toContentValues reads it.
        long modifiedAt = System.currentTimeMillis();
        TableMapping tm = mModel.getTableMapping(clazz);
        if (tm.modificationTimestampColumn != null) {
            try {
                tm.modificationTimestamp.set(object, modifiedAt);
            } catch (Exception e) {
                OMLog.e(TAG, "Error setting modified timestamp", e);
            }
        }
        // This must run before toContentValues so the hash reaches the row. A failure here aborts
        // the insert, whereas a timestamp failure above is only logged.
        if (tm.secondaryKeyQuickIndexColumn != null) {
            try {
                Object sk = tm.secondaryKey.get(object);
                tm.secondaryKeyQuickIndex.set(object, OMBase.safeHashCode(sk));
            } catch (Exception e) {
                throw new IllegalStateException("Error setting secondary key quick index", e);
            }
        }
        String nullColumnHack = tm.nullColumnHack;
        // With withNulls false, null fields are left out of the row so that column defaults apply.
        ContentValues cv = mModel.toContentValues(object, false);
        if (tm.primaryKeyColumn != null) {
            Long pkv = cv.getAsLong(tm.primaryKeyColumn);
            // A null or zero key is dropped so that the database assigns the id; a nonzero key
            // such as 42 is inserted as given.
            if (pkv == null || pkv == 0) {
                cv.remove(tm.primaryKeyColumn);
            }
        }
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is copied
        // into the primary key field next.
        long id = getWritableDatabase().insert(tm.table, nullColumnHack, cv);
        if (tm.primaryKey != null) {
            try {
                tm.primaryKey.set(object, id);
            } catch (Exception e) {
                OMLog.e(TAG, "Error setting primary key", e);
            }
        }
        notifyChange(object);
    }
    
    <TObject extends OMBase> void notifyChange(TObject object) {
        NotificationProvider np = mNotificationProvider;
        if (np != null) {
            if (object instanceof OMFeed) {
                np.queueFeedChangedEvent((OMFeed)object);
            } else if (object instanceof OMAccount) {
                np.queueAccountChangedEvent((OMAccount)object);
            } else if (object instanceof OMFeedMember) {
               np.queueFeedMemberChangedEvent((OMFeedMember)object);
            } else if (object instanceof OMObject) {
                np.queueObjectChangedEvent();
            }
        }
    }

    /**
     * Rewrites every mapped column of the row whose primary key matches the object. Nulls are
     * written explicitly so that cleared fields are cleared in the database as well. Throws if the
     * type has no primary key column.
     */
    public <TObject extends OMBase> void updateObject(TObject object) {
        checkRequiredThread();
        TableMapping tm = mModel.getTableMapping(object.getClass());
        ContentValues cv = mModel.toContentValues(object, true);
        if (tm.primaryKeyColumn == null) {
            throw new IllegalArgumentException("Cannot update table " + tm.table + " with no primary key");
        }

        Object pk;
        try {
            pk = tm.primaryKey.get(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot set primary key", e);
        }

        if (tm.modificationTimestampColumn != null) {
            long modifiedAt = System.currentTimeMillis();
            // cv was built before this stamp, so the new time is added to the values as well as to
            // the field; the same applies to the quick index below.
            cv.put(tm.modificationTimestampColumn, modifiedAt);
            try {
                tm.modificationTimestamp.set(object, modifiedAt);
            } catch (Exception e) {
                OMLog.e(TAG, "Error setting modified timestamp", e);
            }
        }
        if (tm.secondaryKeyQuickIndexColumn != null) {
            try {
                Object sk = tm.secondaryKey.get(object);
                tm.secondaryKeyQuickIndex.set(object, OMBase.safeHashCode(sk));
                cv.put(tm.secondaryKeyQuickIndexColumn, OMBase.safeHashCode(sk));
            } catch (Exception e) {
                throw new IllegalStateException("Error setting secondary key quick index", e);
            }
        }
        // The key value is formatted directly into the clause; for example, primary key column id
        // with key 42 gives "id=42", and whereArgs stays null.
        String whereClause = String.format("%s=%s", tm.primaryKeyColumn, pk);
        String[] whereArgs = null;
        getWritableDatabase().update(tm.table, cv, whereClause, whereArgs);

        // Runs regardless of how many rows update matched.
        notifyChange(object);
    }

    /**
     * Deletes rows matching the caller's where clause and bound args, and returns true if at least
     * one row was removed. It requires a mapping with a secondary key column and queues no change
     * notification.
     */
    public <TObject extends OMBase> boolean deleteObjectsByQuery(Class<TObject> type, String whereClause, String[] whereArgs) {
        TableMapping map = mModel.getTableMapping(type);
        if (map == null) {
            throw new IllegalArgumentException("No table mapping for class " + type);
        }
        if (map.secondaryKeyColumn == null) {
            throw new IllegalArgumentException("No primary key for table " + map.table);
        }

        return getWritableDatabase().delete(map.table, whereClause, whereArgs) != 0;
    }

    /**
     * Deletes by the object's primary key value and queues a change notification only when a row
     * was actually removed.
     */
    public <TObject extends OMBase> boolean deleteObject(TObject object) {
        TableMapping tm = mModel.getTableMapping(object.getClass());
        Object pk;
        try {
            pk = tm.primaryKey.get(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot set primary key", e);
        }

        String whereClause = String.format("%s=%s", tm.primaryKeyColumn, pk);
        String[] whereArgs = null;
        boolean ret = getWritableDatabase().delete(tm.table, whereClause, whereArgs) != 0;
        if (ret) {
            notifyChange(object);
        }
        return ret;
    }

    /**
     * Deletes by id without loading the object or notifying; for example, id 7 on column id gives
     * "id=7". Returns true if a row was removed.
     */
    public <TObject extends OMBase> boolean deleteObject(Class<TObject> type, long id) {
        TableMapping tm = mModel.getTableMapping(type);
        String whereClause = String.format("%s=%d", tm.primaryKeyColumn, id);
        String[] whereArgs = null;
        return getWritableDatabase().delete(tm.table, whereClause, whereArgs) != 0;
    }

    /**
     * Builds a new reader for each cursor because its field order follows that cursor's columns.
     */
    public <TObject extends OMBase> CursorReader<TObject> getCursorReader(Class<TObject> type, Cursor c) {
        return CursorReader.get(mModel.getTableMapping(type), type, c);
    }
    
    /**
     * Queries with the mapping's primary lookup selection and args, limited to one row. Returns
     * null when nothing matches, and the finally closes the cursor on every path.
     */
    public <TObject extends OMBase> TObject getObjectById(Class<TObject> type, long id) {
        TableMapping map = mModel.getTableMapping(type);
        if (map == null) {
            throw new IllegalArgumentException("No table mapping for class " + type);
        }
        if (map.primaryKeyColumn == null) {
            throw new IllegalArgumentException("No primary key for table " + map.table);
        }
        String[] columns = null;
        String selection = map.getPrimaryLookupQuery();
        String[] selectionArgs = map.getPrimaryLookupArgs(id);
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = "1";
        Cursor c = getReadableDatabase().query(map.table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        try {
            if (!c.moveToFirst()) {
                return null;
            }

            return getCursorReader(type, c).readObject(c);
        } finally {
            c.close();
        }
    }

    /**
     * Runs the raw SQL that the mapping builds for the key, with no bound args. Reads only the
     * first row and returns null if there is none.
     */
    public <TObject extends OMBase> TObject getObjectByKey(Class<TObject> type, Object key) {
        TableMapping map = mModel.getTableMapping(type);
        if (map == null) {
            throw new IllegalArgumentException("No table mapping for class " + type);
        }
        if (map.secondaryKeyColumn == null) {
            throw new IllegalArgumentException("No secondary key for table " + map.table);
        }

        String query = map.getLookupByKeyQuery(key);
        Cursor c = getReadableDatabase().rawQuery(query, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }

            return getCursorReader(type, c).readObject(c);
        } finally {
            c.close();
        }
    }

    /**
     * Convenience overload with no bound parameters.
     */
    public <TObject extends OMBase> List<TObject> getObjectsByQuery(Class<TObject> type, String query) {
        return getObjectsByQuery(type, query, null);
    }

    /**
     * query is a where clause (the selection), not full SQL, and its ? placeholders bind to
     * queryParams in order. Returns an empty list when nothing matches. Requires a secondary key
     * column, like the other query lookups.
     */
    public <TObject extends OMBase> List<TObject> getObjectsByQuery(Class<TObject> type, String query, String[] queryParams) {
        TableMapping map = mModel.getTableMapping(type);
        if (map == null) {
            throw new IllegalArgumentException("No table mapping for class " + type);
        }
        if (map.secondaryKeyColumn == null) {
            throw new IllegalArgumentException("No primary key for table " + map.table);
        }
        String[] columns = null;
        String selection = query;
        String[] selectionArgs = queryParams;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;
        Cursor c = getReadableDatabase().query(map.table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        // One reader serves every row, since all rows share this cursor's column layout.
        CursorReader<TObject> cr = getCursorReader(type, c);
        List<TObject> results = new ArrayList<TObject>(c.getCount());
        try {
            while (c.moveToNext()) {
                results.add(cr.readObject(c));
            }
        } finally {
            c.close();
        }

        return results;
    }

    /**
     * Single-row form with no bound parameters.
     */
    public <TObject extends OMBase> TObject getObjectByQuery(Class<TObject> type, String query) {
        return getObjectByQuery(type, query, null);
    }

    /**
     * Same as getObjectsByQuery but limited to one row; returns null when no row matches.
     */
    public <TObject extends OMBase> TObject getObjectByQuery(Class<TObject> type, String query, String[] queryParameters) {
        TableMapping map = mModel.getTableMapping(type);
        if (map == null) {
            throw new IllegalArgumentException("No table mapping for class " + type);
        }
        if (map.secondaryKeyColumn == null) {
            throw new IllegalArgumentException("No primary key for table " + map.table);
        }

        String[] columns = null;
        String selection = query;
        String[] selectionArgs = queryParameters;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = "1";
        Cursor c = getReadableDatabase().query(map.table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        try {
            if (!c.moveToFirst()) {
                return null;
            }

            return getCursorReader(type, c).readObject(c);
        } finally {
            c.close();
        }
    }
    
    /**
     * A per-helper cache of annotation-derived table mappings, shared by every read and write
     * method.
     */
    private final ModelHolder mModel = new ModelHolder();
    class ModelHolder {
        /**
         * A ConcurrentHashMap lets reader threads and the writer thread share the cache without
         * locking. Two racing callers may each build a mapping; putIfAbsent keeps the first entry,
         * and each caller returns the one it built.
         */
        final ConcurrentHashMap<Class, TableMapping> mTableMappings = new ConcurrentHashMap<Class, TableMapping>();

        public <TObject extends OMBase> TableMapping getTableMapping(Class<TObject> objectType) {
            Class<?> type = objectType;
    
            TableMapping table = mTableMappings.get(type);
            if (table != null) return table;
    
            Table t = type.getAnnotation(Table.class);
            while (t == null) {
                type = type.getSuperclass();
                if (type == Object.class) return null;
                t = type.getAnnotation(Table.class);
            }
            
            String tableName = t.name();
            if (TextUtils.isEmpty(tableName)) {
                tableName = t.value();
            }
            if (TextUtils.isEmpty(tableName)) {
                throw new IllegalStateException("Class " + type + " + not a @Table.");
            }
    
            Field pk = null;
            Field sk = null;
            Field skqi = null;
            Field mt = null;
            String pkn = null;
            String skn = null;
            String skqin = null;
            String mtn = null;
    
            // getFields returns only public fields, including inherited ones, so a non-public
            // field with @Column is never mapped.
            Field[] fields = type.getFields();
            Map<String, Field> columns = new HashMap<String, Field>(fields.length);
    
            for (Field f : fields) {
                Column col = f.getAnnotation(Column.class);
                if (col != null) {
                    String name = col.name();
                    if (TextUtils.isEmpty(name)) {
                        name = col.value();
                        if (TextUtils.isEmpty(name)) {
                            name = f.getName();
                        }
                    }
                    // Map keys are lowercased so that CursorReader can match cursor columns in any
                    // case; the role names below keep the original case.
                    columns.put(name.toLowerCase(), f);
    
                    // A single field may carry several roles at once, for example both primary key
                    // and modification timestamp.
                    if (col.primaryKey()) {
                        if (pk != null) {
                            throw new IllegalStateException("Can only have one primary key");
                        }
                        pk = f;
                        pkn = name;
                    }
                    if (col.secondaryKey()) {
                        if (sk != null) {
                            throw new IllegalStateException("Can only have one secondary key");
                        }
                        sk = f;
                        skn = name;
                    }
                    if (col.secondaryKeyQuickIndex()) {
                        if (skqi != null) {
                            throw new IllegalStateException("Can only have one secondary key");
                        }
                        skqi = f;
                        skqin = name;
                    }
                    if (col.modificationTimestamp()) {
                        if  (mt != null) {
                            throw new IllegalStateException("Can only have one modification timestamp");
                        }
                        mt = f;
                        mtn = name;
                    }
                }
            }
    
            table = new TableMapping(tableName, columns, pk, pkn, sk, skn, skqi, skqin, mt, mtn);
            // The cache key is the requested class, not the annotated ancestor, so each subclass
            // gets its own entry.
            mTableMappings.putIfAbsent(objectType, table);
            return table;
        }
    
        /**
         * Builds a column-to-value map from every mapped field, keyed by lowercased column name.
         * With withNulls false, null fields are omitted, as the insert does; with true, they
         * become SQL NULL, as the update does. Field.get boxes primitive values, so each cast
         * below serves both the boxed and the primitive form.
         */
        public ContentValues toContentValues(OMBase object, boolean withNulls) {
            ContentValues cv = new ContentValues();
    
            Map<String, Field> columns = getTableMapping(object.getClass()).columnMapping;
    
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Field f = column.getValue();
                Class t = f.getType();
                String key = column.getKey();
                try {
                    Object val = f.get(object);
                    if (val == null) {
                        if (withNulls) cv.putNull(key);
                        continue;
                    }
    
                    if (t.equals(Long.class) || t.equals(Long.TYPE)) {
                        cv.put(key, (Long) val);
                    } else if (t.equals(String.class)) {
                        cv.put(key, (String) val);
                    } else if (t.equals(Integer.class) || t.equals(Integer.TYPE)) {
                        cv.put(key, (Integer) val);
                    } else if (t.equals(byte[].class)) {
                        cv.put(key, (byte[]) val);
                    } else if (t.equals(Boolean.class) || t.equals(Boolean.TYPE)) {
                        cv.put(key, (Boolean) val);
                    } else if (t.isAssignableFrom(Double.class) || t.equals(Double.TYPE)) {
                        cv.put(key, (Double) val);
                    } else {
                        // This exception is caught just below and rethrown as "Bad mapping" with
                        // this one as its cause, so any unsupported field type aborts the whole
                        // conversion.
                        throw new IllegalArgumentException(f.getName() + " is not assignable to any valid data types");
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad mapping for table " + object.getClass(), e);
                }
            }
    
            return cv;
        }
    }
}
