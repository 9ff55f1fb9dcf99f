package obverix.omlib.db;

/**
 * Declares a callback that is run with the database helper, returns a value and may throw.
 */
public interface DatabaseCallable<V> {
    V call(OMSQLiteHelper db) throws Exception;
}
