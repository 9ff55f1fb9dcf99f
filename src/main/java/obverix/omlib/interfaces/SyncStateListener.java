/*
 * Callback for sync state changes; a state is either Running or Finished.
 */
package obverix.omlib.interfaces;

public interface SyncStateListener {
    void onSyncStateChanged(SyncState state);

    enum SyncState {
        Running,
        Finished
    }
}
