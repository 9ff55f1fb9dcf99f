/*
 * Subclasses only implement doInBackground. The progress, completion and cancellation callbacks
 * each pass their values, unchanged, to the response object given to the constructor, which must
 * not be null.
 */
package obverix.omlet.overlaybar.util.media;

import android.os.AsyncTask;

/**
 * An AsyncTask that hands its progress, result and cancellation on to an
 * {@link IAsyncTaskResponse}.
 */
public abstract class BaseAsyncTask<P, Q, R> extends AsyncTask<P, Q, R> {

    protected final IAsyncTaskResponse _AsyncTaskResponse;

    public BaseAsyncTask(IAsyncTaskResponse asyncTaskResponse) {
        _AsyncTaskResponse = asyncTaskResponse;
    }

    @Override
    protected void onPostExecute(R result) {
        _AsyncTaskResponse.onTaskComplete(result);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Q... values) {
        // The cast hands the varargs array over as the Object... argument itself instead of as a
        // single element.
        _AsyncTaskResponse.onProgressUpdate((Object[]) values);
    }

    @Override
    protected void onCancelled(R result) {
        _AsyncTaskResponse.onTaskCancelled(result);
    }
}
