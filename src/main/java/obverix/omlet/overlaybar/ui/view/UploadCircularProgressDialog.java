/*
 * Shows upload progress in a dialog as a circular bar with a percentage title and a description
 * line. The constructor inflates the layout, starts the bar at 0% and wires the negative button to
 * cancel the caller's CancellationSignal before closing. setProgress writes any value, while the
 * private setIncreaseProgress only raises it; both lock on the dialog so bar and title change
 * together. autoIncreaseProgressTo99 drives a repeating handler loop that feeds
 * setIncreaseProgress until the dialog hides or 99 is reached.
 */
package obverix.omlet.overlaybar.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lylc.widget.circularprogressbar.CircularProgressBar;

import obverix.util.ResUtil;

public class UploadCircularProgressDialog extends AlertDialog {
    private final CircularProgressBar circularProgressBar;
    private final TextView descriptionTextView;
    /**
     * Owned by the caller and shared with it; cancelled when the user presses the cancel button,
     * so the upload code can see the request.
     */
    private final CancellationSignal dialogCancelled;

    public UploadCircularProgressDialog(final Activity activity, final int themeResId, final CancellationSignal dialogCancelled) {
        super(activity, themeResId);

        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(ResUtil.getLayout(activity, "omp_video_upload_dialog"), null);
        circularProgressBar = (CircularProgressBar) dialogView.findViewById(ResUtil.getId(activity, "circularprogressbar"));
        descriptionTextView = (TextView) dialogView.findViewById(ResUtil.getId(activity, "descriptionTextView"));
        circularProgressBar.setProgress(0);
        circularProgressBar.setTitle("0%");

        this.dialogCancelled = dialogCancelled;
        super.setView(dialogView);
        // The back key and outside taps cannot dismiss the dialog, so the cancel button, which
        // also signals, is the only way a user can close it.
        super.setCancelable(false);
        super.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(ResUtil.getString(activity, "omp_cancel")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                UploadCircularProgressDialog.this.dialogCancelled.cancel();
                dialog.cancel();
            }
        });
    }

    /**
     * Pretend that the video is uploading up to 99
     * This will increase 1% progress each 700 ms
     */
    public void autoIncreaseProgressTo99() {
        // Bound to the calling thread's looper, so the ticks run on that thread and it must have a
        // looper.
        final Handler h = new Handler();
        int delay = 700;
        h.postDelayed(new Runnable(){
            public void run(){
                // A hidden dialog ends the loop because no new tick is posted; from 97 the ticks
                // give 98 and 99, then posting stops.
                if (isShowing()) {
                    int currentProgress = circularProgressBar.getProgress();
                    if (currentProgress < 99) {
                        setIncreaseProgress(currentProgress + 1);
                        h.postDelayed(this, 700);
                    }
                }
            }
        }, delay);
    }

    public void disableCancel() {
        // getButton returns null before the dialog has been created, and then nothing is disabled;
        // isCancelEnabled likewise reports true for a missing button.
        final Button cancelBtn = getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != cancelBtn) {
            cancelBtn.setEnabled(false);
        }
    }

    public boolean isCancelEnabled() {
        final Button cancelBtn = getButton(DialogInterface.BUTTON_NEGATIVE);
        return null == cancelBtn || cancelBtn.isEnabled();
    }

    public void updateDescription(final String description) {
        descriptionTextView.setText(description);
    }

    /**
     * Unlike setIncreaseProgress, this may lower the value, and it replaces whatever the
     * auto-increase loop has reached.
     */
    public void setProgress(final int progress) {
        synchronized (this) {
            circularProgressBar.setProgress(progress);
            circularProgressBar.setTitle(progress + "%");
        }
    }

    public CircularProgressBar getCircularProgressBar() {
        return circularProgressBar;
    }

    public TextView getDescriptionTextView() {
        return descriptionTextView;
    }

    /**
     * Moves only forward: if a tick read 30 but setProgress(50) ran before this call, the request
     * for 31 is ignored and 50 stays.
     */
    private void setIncreaseProgress(final int progress) {
        synchronized (this) {
            int currentProgress = circularProgressBar.getProgress();
            if (progress > currentProgress) {
                circularProgressBar.setProgress(progress);
                circularProgressBar.setTitle(progress + "%");
            }
        }
    }
}
