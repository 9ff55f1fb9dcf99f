/*
 * Plays one video post inside a fragment. onCreate decodes a Base32 post id from the fragment
 * arguments. onStart connects the shared OmletApiManager and calls getVideoPost, whose service
 * callback fetches the post and picks a playable URL. It then schedules showVideo on the UI
 * thread, which configures the VideoViewGroup with that URL, the like count, the title and the
 * like, share and close handlers. _Post, _VideoUrl and _UsingHlsLink are written in that callback
 * and read later, so showVideo only has data once getVideoPost's callback has filled them.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.nio.ByteBuffer;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.view.video.OmMediaController;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

import org.emergent.android.weave.client.Base32;

public class EmbeddedVideoViewFragment extends Fragment {
    /**
     * Argument key whose value is the post id as Base32 text; onCreate decodes it into _PostId.
     */
    public static final String EXTRA_EMBEDDED_POST_ID = "extra_embedded_post_id";

    /**
     * Stays null when the argument is absent or cannot be turned into a post id; getVideoPost then
     * only shows the error toast.
     */
    private LDProtocols.LDPostId _PostId;
    /**
     * Set by getVideoPost's callback and read by showVideo and by the like and share handlers.
     */
    private LDProtocols.LDPostContainer _Post;

    private OmletApiManager _OmletHelper;

    /**
     * Either the post's HLS URL or a download-ticket URL; _UsingHlsLink records which one and is
     * passed into the player configuration.
     */
    private String _VideoUrl;
    private VideoViewGroup _VideoViewGroup;
    private boolean _UsingHlsLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments show the toast at once, but arguments without the key show nothing
        // here: _PostId stays null and getVideoPost shows the toast in onStart.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String postIdBase32 = arguments.getString(EXTRA_EMBEDDED_POST_ID, null);
            if (postIdBase32 != null) {
                // The decoded bytes are wrapped and turned into a post id; any exception from that
                // step shows the toast and leaves _PostId null.
                byte[] postIdBytes = Base32.decode(postIdBase32);
                try {
                    this._PostId = Misc.createLDPostIdFromBytes(ByteBuffer.wrap(postIdBytes));
                } catch (Exception e) {
                    showErrorLoadingToast();
                }
            }
        } else {
            showErrorLoadingToast();
        }

        // Shared instance; onStart connects it and onStop disconnects it.
        _OmletHelper = OmletApiManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_om_video_player"), container, false);
        // Kept so showVideo and onConfigurationChanged can reach the player later.
        _VideoViewGroup = (VideoViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "video_view_group"));
        return screen;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The null check covers a configuration change that arrives before onCreateView has set
        // the view group.
        if (_VideoViewGroup != null) _VideoViewGroup.fitVideoToContainer(newConfig);
    }

    /**
     * Posts the toast through runOnUiThread so callers in the service callback and in lifecycle
     * methods can both use it; once the fragment is detached getActivity is null and nothing is
     * shown.
     */
    void showErrorLoadingToast() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getActivity().getString(ResUtil.getString(getActivity(), "omp_videoDetailsFragment_error_loading_video")),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    void getVideoPost() {
        if (_PostId != null) {
            // The body runs inside an OmletApiManager run callback, so the UI work at its end goes
            // through runOnUiThread.
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omletApi) {
                    try {
                        // The response is used directly, so the next lines run only after the post
                        // has been returned.
                        LDProtocols.LDGetPostResponse response = ((OmlibService) omletApi).getLdClient().Games.getPost(_PostId);

                        _Post = response.Post;

                        // HLS is preferred: a post with both HlsUrl and BlobLinkString plays
                        // HlsUrl with the flag true. With only a blob link, a second request gets
                        // a download ticket whose Url is played with the flag false. With neither,
                        // the toast shows and showVideo is not scheduled.
                        if (_Post != null && _Post.VideoPost != null) {
                            if (_Post.VideoPost.HlsUrl != null) {
                                _VideoUrl = _Post.VideoPost.HlsUrl;
                                _UsingHlsLink = true;
                            } else if (_Post.VideoPost.BlobLinkString != null) {
                                LDProtocols.LDGetDownloadTicketResponse downloadTicketResponse = ((OmlibService) omletApi).getLdClient().Games.getDownloadTicket(false, _Post.VideoPost.BlobLinkString);
                                _VideoUrl = downloadTicketResponse.BlobDownloadTicket.Url;
                                _UsingHlsLink = false;
                            } else {
                                showErrorLoadingToast();
                                return;
                            }
                        }
                        // Runs even when _Post or its VideoPost is null; showVideo then skips the
                        // parts whose data is missing.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showVideo();
                                }
                            });
                        }
                    } catch (LongdanException e) {
                        e.printStackTrace();
                        showErrorLoadingToast();
                    }
                }
            });
        } else {
            showErrorLoadingToast();
        }
    }

    /**
     * All three callbacks are empty, so size changes and the prepared event cause no action in
     * this fragment.
     */
    private VideoViewGroup.OnVideoViewSizeChangedListener _VideoViewSizeChangeListner = new VideoViewGroup.OnVideoViewSizeChangedListener() {
        @Override
        public void fitVideoToContainer() {
        }

        @Override
        public void fitVideoToDeviceScreen() {
        }

        @Override
        public void OnVideoViewGroupPrepared() {
        }
    };

    /**
     * Handlers for the player's like, share and close controls, passed to the player through
     * showVideo's configuration.
     */
    private OmMediaController.OmMediaControlListener _OmMediaControlListener = new OmMediaController.OmMediaControlListener() {

        @Override
        public void onLikedListener(final boolean like_it) {
            // When the manager is not connected the tap is ignored.
            if (_OmletHelper.isConnected()) {
                _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi omletApi) {
                        // A signed-out user gets the video paused (if it can pause), a toast and
                        // SigninActivity, and no like request is sent.
                        if (omletApi.auth().getAccount() == null) {
                            if (getActivity() != null) {
                                if (_VideoViewGroup.canPause()) _VideoViewGroup.pause();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(),
                                                getActivity().getString(ResUtil.getString(getActivity(),
                                                        "omp_error_not_signed_in")),
                                                Toast.LENGTH_SHORT).show();
                                        Intent signin = new Intent(getActivity(), SigninActivity.class);
                                        getActivity().startActivity(signin);
                                    }
                                });
                            }
                            return;
                        }
                        // The like request sends like_it for this post; a failure is only printed
                        // and the liked state shown by the player is not changed here.
                        try {
                            ((OmlibService) omletApi).getLdClient().Games.likePost(_Post.VideoPost.PostId, like_it);
                        } catch (LongdanException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void onSharedListener() {
            // The link comes from the video post, else from the screenshot post; with neither it
            // is null and the toast below shows instead of the share sheet.
            final String share_link;
            if (_Post.VideoPost != null) {
                share_link = _Post.VideoPost.LinkUrl;
            } else if (_Post.ScreenShotPost != null) {
                share_link = _Post.ScreenShotPost.LinkUrl;
            } else share_link = null;

            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (share_link == null) {
                            Toast.makeText(activity,
                                    activity.getString(ResUtil.getString(getActivity(), "omp_upload_warning_msg_no_network_connection")),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Plain-text ACTION_SEND carrying the link as EXTRA_TEXT, started directly
                        // without a chooser.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, share_link);
                        activity.startActivity(sharingIntent);
                    }
                });
            }
        }

        @Override
        public void onCloseListener() {
            // Closing the player finishes the whole hosting activity.
            if (getActivity() != null) getActivity().finish();
        }
    };


    /**
     * Runs on the UI thread, scheduled by getVideoPost; without a URL the player is not
     * configured, but post data can still set like count and title.
     */
    void showVideo() {
        if (_VideoUrl != null) {
            // Autoplays in the container rather than fullscreen, keeps the OmMediaController
            // visible and tells the player whether the URL is HLS.
            VideoViewGroup.Configuration config = new VideoViewGroup.Configuration(_VideoUrl)
                    .setAlwaysHideMediaController(false)
                    .setAutoplay(true)
                    .setDefaultPlayFullscreen(false)
                    .setUsingHlsLink(_UsingHlsLink)
                    .setOnVideoViewSizeChangeListener(_VideoViewSizeChangeListner)
                    .setUseOmMediaController(true)
                    .setOmMediaControlListener(_OmMediaControlListener);
            _VideoViewGroup.setConfiguration(config);
        }

        if (_Post != null && _Post.VideoPost != null) {
            _VideoViewGroup.setLikeCount(_Post.VideoPost.Likes);
            // Boolean.TRUE.equals treats both null and false as not liked.
            _VideoViewGroup.setYouLiked(Boolean.TRUE.equals(_Post.VideoPost.YouLiked));
            _VideoViewGroup.setMediaTitle(_Post.VideoPost.Title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting first lets getVideoPost's run callback reach the API; each start fetches the
        // post again.
        _OmletHelper.connect(getActivity());

        getVideoPost();
    }

    @Override
    public void onStop() {
        super.onStop();
        _OmletHelper.disconnect(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the messaging API the screen is in the foreground; onPause sends the matching
        // pause call.
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityResumed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityPaused();
            }
        });
    }
}
