package obverix.omlib.db;

/**
 * Denotes an action to happen after the entire database update commits
 */
public interface PostCommit {
    /**
     * Queues r to run once the whole database update has committed, not at the time of the call.
     */
    void add(Runnable r);
}
