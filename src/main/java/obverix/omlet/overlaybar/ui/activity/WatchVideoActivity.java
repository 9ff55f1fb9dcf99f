/*
 * Plays a video full screen, taking its playable address either from an HLS link passed in the
 * intent or from a download ticket that the Longdan message client issues for a blob link.
 * onCreate reads both extras and wires a VideoView to a SimpleMediaController. onStart connects
 * the OmletApiManager and, through its run callback, starts an AsyncTask. That task shows a
 * loading dialog, resolves the url on a worker thread, then gives it to the VideoView on the UI
 * thread. The dialog is closed when playback is prepared, on a player error, or when no url was
 * resolved.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.view.video.SimpleMediaController;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class WatchVideoActivity extends FragmentActivity {
    private static final String TAG = "WatchVideoActivity";

    /**
     * The blob link is required and its absence is reported as an invalid video; the HLS link is
     * optional and, when present, is played directly without a ticket request.
     */
    public static final String EXTRA_BLOB_LINK = "BLOB_LINK";
    public static final String EXTRA_HLS_LINK = "HLS_LINK";

    private FragmentManager fragmentManager = null;

    private String blobLink;
    /**
     * Written in doInBackground and read in onPostExecute; it is not assigned when the ticket
     * request throws.
     */
    private String url;
    private String hlsLink;

    VideoView videoView;
    SimpleMediaController mediaController;
    private OmletApiManager omletHelper;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();

        // Entering Full Screen Mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, so the full-screen setup has to
        // precede inflating the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(ResUtil.getLayout(this, "omp_activity_watch_video"));

        Intent intent = getIntent();
        blobLink = intent.getStringExtra(EXTRA_BLOB_LINK);
        // A missing blob link shows a short toast and asks the activity to finish.
        if (blobLink == null) {
            Toast.makeText(getApplicationContext(), getString(ResUtil.getString(this, "omp_watchVideoActivity_invalid_video")), Toast.LENGTH_SHORT).show();
            dismissActivity();
        }

        hlsLink = intent.getStringExtra(EXTRA_HLS_LINK);

        videoView = (VideoView)findViewById(ResUtil.getId(this, "video"));

        mediaController = new SimpleMediaController(this);
        // Anchoring the controller to the video view places its playback controls over the player.
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setKeepScreenOn(true);

        omletHelper = OmletApiManager.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each connect here is paired with the disconnect in onStop, so a connection opened on
        // start is released on stop.
        omletHelper.connect(this);
        omletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        showDialog();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // An HLS link takes priority, so the ticket lookup below only runs
                            // when no HLS link was supplied.
                            if (hlsLink != null) {
                                url = hlsLink;
                            } else {
                                final OmlibService omlibService = (OmlibService) omletApi;
                                LDProtocols.LDGetDownloadTicketRequest getDownloadTicketRequest = new LDProtocols.LDGetDownloadTicketRequest();
                                getDownloadTicketRequest.PreferInsecure = false;
                                getDownloadTicketRequest.BlobLinkString = blobLink;
                                // callSynchronous blocks until the response arrives, which is why
                                // this runs in doInBackground rather than on the UI thread.
                                LDProtocols.LDGetDownloadTicketResponse getDownloadTicketResponse = (LDProtocols.LDGetDownloadTicketResponse) omlibService.getLdClient().msgClient().callSynchronous(getDownloadTicketRequest, LDProtocols.LDGetDownloadTicketResponse.class);
                                LDProtocols.LDBlobDownloadTicket ldBlobDownloadTicket = getDownloadTicketResponse.BlobDownloadTicket;
                                url = ldBlobDownloadTicket.Url;
                            }

                        } catch (LongdanException e) {
                            Log.e(TAG, "Error ", e);
                            // doInBackground runs off the UI thread, so the error toast has to be
                            // posted through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    Toast.makeText(getApplicationContext(), getString(ResUtil.getString(WatchVideoActivity.this, "omp_watchVideoActivity_error_loading_video")), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Loading failed; the error has already been shown
                        if (url == null) {
                            // loadingDialog was created by showDialog in onPreExecute, so it is
                            // set by the time this runs.
                            dismissDialog();
                            return;
                        }
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                videoView.seekTo(1);
                                videoView.start();
                                videoView.requestFocus();
                                dismissDialog();
                            }
                        });
                        // Returning false below leaves the VideoView's own error handling in place
                        // after the dialog is closed.
                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                dismissDialog();
                                return false;
                            }
                        });
                        // Both listeners are registered first, because setting the URI begins
                        // preparation, and onPrepared is what starts playback and closes the
                        // dialog.
                        videoView.setVideoURI(Uri.parse(url));
                    }
                };
                asyncTask.execute();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        omletHelper.disconnect(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        omletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                // The messaging layer is told when this screen resumes and, in onPause, when it
                // pauses.
                omletApi.messaging().onMessagingActivityResumed();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        omletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityPaused();
            }
        });
    }


    public void dismissActivity() {
        finish();
    }

    public void showDialog() {
        // Dismissing any earlier dialog first keeps a repeated onStart from stacking loading
        // dialogs; the new one is indeterminate and cannot be cancelled by the user.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = ProgressDialog.show(this, getString(ResUtil.getString(this, "omp_watchVideoActivity_loading_video")),
                getString(ResUtil.getString(this, "omp_watchVideoActivity_please_wait")), true, false);
    }

    public void dismissDialog() {
        // Requires showDialog to have run first; otherwise loadingDialog is still null.
        loadingDialog.cancel();
    }
}
