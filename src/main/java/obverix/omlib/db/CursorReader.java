/*
 * Copies rows of an Android Cursor into instances of an OMBase model class by reflection. get
 * builds a field list aligned with one cursor's column order, using the TableMapping's lowercase
 * column map, and readObject walks that list by index. readAsList reads every row from the start
 * and then closes the cursor.
 */
package obverix.omlib.db;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.TableMapping;

public class CursorReader<TObject extends OMBase> {
  private static final String TAG = "CursorReader";

  private List<Field> mOrderedFields;
  private List<Class<?>> mOrderedTypes;
  Class<TObject> mType;

  private CursorReader(Class<TObject> type) {
      mType = type;
  }

  /**
   * Cursor column names are lowercased to match the mapping keys. An unmapped column gets a null
   * slot so that indexes stay aligned; for example, columns (ID, extra, name) give [idField, null,
   * nameField].
   */
  public static <MObject extends OMBase> CursorReader<MObject> get(TableMapping mapping, Class<MObject> type, Cursor c) {
      CursorReader<MObject> r = new CursorReader<MObject>(type);
      Map<String, Field> columnNames = mapping.columnMapping;
      int sz = columnNames.size();
      r.mOrderedFields = new ArrayList<Field>(sz);
      r.mOrderedTypes = new ArrayList<Class<?>>(sz);
      for (String k : c.getColumnNames()) {
          Field f = columnNames.get(k.toLowerCase());
          r.mOrderedFields.add(f);
          r.mOrderedTypes.add(f == null ? null : f.getType());
      }
      return r;
  }

  /**
   * Needs a no-arg constructor that newInstance can call. Any failure, including one from field
   * assignment, surfaces as IllegalArgumentException.
   */
  public TObject readObject(Cursor c) {
      try {
          TObject o = mType.newInstance();
          readObject(c, o);
          return o;
      } catch (Exception e) {
          throw new IllegalArgumentException("Illegal access for model class", e);
      }
  }

  public List<TObject> readAsList(Cursor c) {
      try {
          List<TObject> results = new ArrayList<TObject>(c.getCount());
          // Rewinds so that all rows are read even if the cursor was already moved; the finally
          // closes the cursor for the caller.
          c.moveToPosition(-1);
          while (c.moveToNext()) {
              results.add(readObject(c));
          }
          return results;
      } finally {
          c.close();
      }
  }

  /**
   * Index i is both the field slot and the cursor column, so the cursor must have the column
   * layout this reader was built from.
   */
  public void readObject(Cursor c, TObject o) {
      try {
          int count = mOrderedFields.size();
          for (int i = 0; i < count; ++i) {
              Field f = mOrderedFields.get(i);
              if (f == null) continue;

              Class<?> t = mOrderedTypes.get(i);
              // SQL NULL becomes Java null only for boxed Long, Integer, Boolean and Double
              // fields. Fields of any other unlisted type are left untouched.
              if (c.isNull(i) && (t.equals(Long.class) || t.equals(Integer.class)
                      || t.equals(Boolean.class) || t.equals(Double.class))) {
                  f.set(o, null);
              } else if (t.equals(Long.class) || t.equals(Long.TYPE)) {
                  f.set(o, c.getLong(i));
              } else if (t.equals(String.class)) {
                  f.set(o, c.getString(i));
              } else if (t.equals(Integer.class) || t.equals(Integer.TYPE)) {
                  f.set(o, c.getInt(i));
              } else if (t.equals(byte[].class)) {
                  f.set(o, c.getBlob(i));
              } else if (t.equals(Boolean.class) || t.equals(Boolean.TYPE)) {
                  // Booleans are stored as integers, and any nonzero value reads as true; for
                  // example, 2 gives true.
                  f.set(o, c.getInt(i) != 0);
              } else if (t.equals(Double.class) || t.equals(Double.TYPE)) {
                  f.set(o, c.getDouble(i));
              }
          }
      } catch (Exception e) {
          throw new IllegalArgumentException("Illegal access for model class", e);
      }
  }
}
