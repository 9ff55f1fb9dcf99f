package obverix.omlib.db;

/**
 * Declares a callback that receives the database helper and a PostCommit and returns nothing.
 */
public interface DatabaseRunnable {
    public void run(OMSQLiteHelper dbHelper, PostCommit postCommit);
}
