package obverix.omlet.overlaybar.util.media;

/**
 * Receives the progress, result and cancellation of a {@link BaseAsyncTask} on the UI thread.
 */
public interface IAsyncTaskResponse {

    /** Called with the values the task published. */
    void onProgressUpdate(Object... output);

    /** Called with the task's result once it finished without being cancelled. */
    void onTaskComplete(Object output);

    /** Called with the task's result (possibly null) once it was cancelled. */
    void onTaskCancelled(Object output);
}
