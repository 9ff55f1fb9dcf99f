/*
 * Shows one video post passed in the arguments as a parcelled post. onCreate reads the post and
 * decides ownership and the header mode. onCreateView binds the views, and UpdateView fills them
 * and wires the share, like, follow, tag and more-menu actions, most of which call the server
 * through the shared OmletApiManager and hand UI work back with runOnUiThread. onStart connects to
 * the manager, and its onApiReady callback loads the avatar and thumbnail, starts
 * GetVideoPathAsyncTask to resolve a playable URL, and checks whether the viewer already follows
 * the poster. The task writes _VideoPath, _VideoDownloadUrl and _UsingHlsLink; the completion
 * callback and the save menu item read them afterwards.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.helper.BitmapLoader;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.ui.helper.VideoDownloader;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.FlowLayout;
import obverix.omlet.overlaybar.util.ParcelableLDPostTag;
import obverix.omlet.overlaybar.util.ParcelableLDVideoPost;
import obverix.omlet.overlaybar.util.media.BaseAsyncTask;
import obverix.omlet.overlaybar.util.media.IAsyncTaskResponse;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class VideoDetailsFragment extends Fragment implements OmletApiManager.ApiReadyListener, OmplayActivity.OnBackPressedListener {
    public static final String TAG = "VideoDetails";
    /**
     * Key under which onCreate reads the parcelled post from the fragment arguments.
     */
    public static final String EXTRA_VIDEO_POST = "extraVideoPost";
    /**
     * Boolean argument flags that choose the header mode; when both are set the profile flag wins,
     * because onCreate tests it first.
     */
    public static final String EXTRA_FROM_PROFILE = "extraFromProfile";
    public static final String EXTRA_FROM_NOTIFICATION = "extraFromNotification";
    public static final String EXTRA_PROFILE_BITMAP = "extraProfileBitmap";

    /**
     * View references, each looked up by resource name through ResUtil in onCreateView; they stay
     * null until that has run.
     */
    TextView _TopBarTitleTextView;
    ImageButton _BackImageButton;

    ViewGroup _TopBarViewGroup;
    ViewGroup _ScrollViewContentContainerView;

    ViewGroup _VideoInfoTopViewGroup;
    ViewGroup _VideoInfoBottomViewGroup;
    ImageButton _ShareButton;
    ImageButton _LikeButton;
    ImageButton _MoreButton;
    ImageView _ProfileImageView;
    TextView _NameTextView;
    TextView _UserNameTextView;
    TextView _TimeTextview;
    TextView _DownloadButton;
    TextView _CancelFollow;
    View _AddFollow;
    View _MoreBackground;


    VideoViewGroup _VideoViewGroup;
    TextView _TitleTextView;
    TextView _DescriptionTextView;
    TextView _LikeCountTextView;
    TextView _ViewCountTextView;
    FlowLayout _TagFlowLayout;

    ScrollView _ScrollView;
    ImageView _ScrollDownHint;

    /**
     * Container that holds the more menu while it is open; _MoreMenu is inflated on first open and
     * reused on later opens.
     */
    ViewGroup _MoreMenuContainer;
    ViewGroup _MoreMenu;


    /**
     * _OmletHelper is the shared manager instance taken in onCreate; _OmlibService is only
     * assigned in onApiReady.
     */
    private OmletApiManager _OmletHelper;
    private OmlibService _OmlibService;

    /**
     * Written by the follow-check task on its background thread and read in its onPostExecute.
     */
    List<LDProtocols.LDUser> _MyFollowItems;

    /**
     * Header mode. PROFILE shows the poster's name and avatar with follow buttons; GAME and
     * GAME_NOTI show the stub game name, logo, download button and poster name, and GAME_NOTI also
     * makes that name open the poster's profile.
     */
    private enum DetailsBaseType{
        PROFILE,
        GAME,
        GAME_NOTI;
    }
    DetailsBaseType _DetailsBaseType;

    ParcelableLDVideoPost _VideoPost;

    /**
     * The first three are copied from the post in onCreate; _VideoPath and _VideoDownloadUrl are
     * filled by GetVideoPathAsyncTask and are null until it succeeds.
     */
    String _BlobLink;
    String _ThumbnailBlobLink;
    String _HlsLink;
    String _VideoPath;
    String _VideoDownloadUrl;

    /**
     * _UserYouFollowed starts false and is changed by the follow buttons and the follow check.
     * _YouLiked and _Likes are taken from the post in UpdateView. _UsingHlsLink is set once
     * _VideoPath holds the HLS link.
     */
    Boolean _UserYouFollowed = false;
    Boolean _YouLiked;
    long _Likes;
    boolean _UsingHlsLink = false;

    /**
     * True when the signed-in account equals the poster ID; it selects the owner menu and the
     * profile screen to open, and disables the follow check.
     */
    boolean _IsOwner;

    /**
     * Reads the arguments once per creation. The mode is chosen in a fixed order: with
     * EXTRA_FROM_PROFILE true the mode is GAME even if the notification flag is also set; with
     * only EXTRA_FROM_NOTIFICATION true it is GAME_NOTI; with neither it is PROFILE.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            if(getArguments().getBoolean(EXTRA_FROM_PROFILE)) {
                _DetailsBaseType = DetailsBaseType.GAME;
            }else if(getArguments().getBoolean(EXTRA_FROM_NOTIFICATION)) {
                _DetailsBaseType = DetailsBaseType.GAME_NOTI;
            }else{
                _DetailsBaseType = DetailsBaseType.PROFILE;
            }
            _VideoPost = (ParcelableLDVideoPost) getArguments().getParcelable(EXTRA_VIDEO_POST);

            // The blob link is used to download the video
            _BlobLink = _VideoPost.getBlobLink();

            // The thumbnail blob link is used to download the thumbnail image of the video
            _ThumbnailBlobLink = _VideoPost.getThumbnailBlob();

            //Hls link is used to stream the video
            _HlsLink = _VideoPost.getHlsUrl();
        }
        // Each link is logged only when the post carries it.
        if(_BlobLink != null) Log.d(TAG, "BlobLink " + _BlobLink);
        if(_HlsLink != null) Log.d(TAG, "Hls " + _HlsLink);

        _OmletHelper = OmletApiManager.getInstance();
        // compareTo returns 0 only for identical strings, so ownership needs the account and the
        // poster ID to match exactly, including case.
        _IsOwner = ((OmplayActivity) getActivity()).getMyAccount().compareTo(_VideoPost.getPosterId()) == 0 ? true : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every lookup below goes through ResUtil by name, with _OmlibService as its first
        // argument. All fields must be bound before UpdateView runs, because it dereferences
        // nearly every one of them.
        View screen = inflater.inflate(ResUtil.getLayout(_OmlibService, "omp_fragment_video_details"), container, false);

        _TopBarTitleTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "top_bar_title"));
        _BackImageButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "image_button_back"));

        _TopBarViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "relative_layout_top_bar"));
        _ScrollViewContentContainerView = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_scroll_view_content_container"));

        _MoreBackground = screen.findViewById(ResUtil.getId(_OmlibService, "more_background"));
        _VideoInfoTopViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_video_info"));
        _VideoInfoBottomViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_video_post_info"));

        _ShareButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "share"));
        _LikeButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "like"));
        _MoreButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "more"));

        _ProfileImageView = (ImageView) screen.findViewById(ResUtil.getId(_OmlibService, "image_view_game"));
        _NameTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_game_name"));
        _UserNameTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_user_id"));

        _TimeTextview = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_post_time"));
        _DownloadButton = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_download_button"));
        _CancelFollow = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_followed_button"));
        _AddFollow = screen.findViewById(ResUtil.getId(_OmlibService, "view_group_add_follow"));

        _VideoViewGroup = (VideoViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "video_view_group"));
        // Placeholder until the thumbnail is loaded
        _VideoViewGroup.getThumbnailImageView().setImageResource(ResUtil.getDrawable(_OmlibService, "omp_ic_loadingblankpage"));

        _TitleTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_video_title"));
        _DescriptionTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_video_description"));
        _LikeCountTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_like_count"));
        _ViewCountTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_view_count"));
        _TagFlowLayout = (FlowLayout) screen.findViewById(ResUtil.getId(_OmlibService, "tag_flowlayout"));

        _ScrollView = (ScrollView) screen.findViewById(ResUtil.getId(_OmlibService, "scrollview_content"));
        _ScrollDownHint = (ImageView) screen.findViewById(ResUtil.getId(_OmlibService, "scrolldownhint"));

        _MoreMenuContainer = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_more_menu"));


        // Touching the dimmed background behind the more menu closes the menu; returning true
        // consumes the touch so it does not reach the views underneath.
        _MoreBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissMoreMenu();
                return true;
            }
        });

        // Fills the freshly bound views from _VideoPost and installs their listeners.
        UpdateView();
        return screen;
    }

    /**
     * Copies the post into the views and attaches click handlers. It resets _YouLiked and _Likes
     * from the post, so a second call would discard like changes made on this screen.
     */
    private void UpdateView(){
        _YouLiked = _VideoPost.getYouLiked();
        _Likes = _VideoPost.getLikes();

        _TopBarTitleTextView.setText(_VideoPost.getTitle());
        _BackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Share requires sign-in and fetches the post from the server to read its LinkUrl. A
        // LongdanException is swallowed and leaves url null, which takes the no-network toast
        // branch instead of the share intent.
        _ShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissMoreMenu();
                _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi omletApi) {

                        // When nobody is signed in, show a toast and open the sign-in screen. The
                        // getActivity check skips this UI work if the fragment has already
                        // detached.
                        if (omletApi.auth().getAccount() == null) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(_OmlibService, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(getActivity(), SigninActivity.class);
                                        getActivity().startActivity(intent);
                                    }
                                });
                            }
                            return;
                        }

                        String url = null;
                        try {
                            url = ((OmlibService) omletApi).getLdClient().Games.getPost(_VideoPost.getPostId()).Post.VideoPost.LinkUrl;
                        } catch (LongdanException e) {

                        }

                        final String url1 = url;

                        // Captured once, so the share intent is started from the activity that was
                        // present when the request finished.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (url1 == null) {
                                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(_OmlibService, "omp_upload_warning_msg_no_network_connection")), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // A plain-text ACTION_SEND lets the user pick any app that
                                        // accepts shared text.
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, url1);
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        // The icon starts from the post's liked state; the click handler below keeps it in step
        // with successful requests.
        _LikeButton.setImageResource(_YouLiked ? ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_click") : ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_normal"));
        _LikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMoreMenu();
                // The target state is fixed at click time as the opposite of the current one. For
                // example, with _YouLiked false the request is likePost(id, true).
                final boolean like = !_YouLiked;
                _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi omletApi) {


                        if (omletApi.auth().getAccount() == null) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(_OmlibService, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(getActivity(), SigninActivity.class);
                                        getActivity().startActivity(intent);
                                    }
                                });
                            }
                            return;
                        }

                        // On a failed request the method returns before any UI work, so the icon
                        // and count keep their old values.
                        try {
                            ((OmlibService) omletApi).getLdClient().Games.likePost(_VideoPost.getPostId(), like);
                        } catch (LongdanException e) {
                            e.printStackTrace();
                            return;
                        }

                        // The local liked state and count are set to the sent value once the
                        // request succeeded, so repeated requests for one value move them once.
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: with _YouLiked false and _Likes 10, a successful
                                    // like sets true and 11; a second completion for the same
                                    // value finds the states equal and leaves 11.
                                    if (_YouLiked != like) {
                                        _YouLiked = like;
                                        _Likes = _Likes + (like ? 1 : -1);
                                    }
                                    _LikeButton.setImageResource(_YouLiked ? ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_click") : ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_normal"));
                                    _LikeCountTextView.setText(_Likes + "");
                                }
                            });
                        }
                    }
                });
            }
        });

        // The more button toggles the owner or user menu; see _MoreButtonOnClickListener.
        _MoreButton.setOnClickListener(_MoreButtonOnClickListener);
        _TimeTextview.setText(UIHelper.formatTimestampPretty(_VideoPost.getCreationDate()));
        // Falls back to the poster ID when the post has an empty poster name; the result is also
        // passed to the profile screen.
        final String userName = _VideoPost.getPosterName().isEmpty() ? _VideoPost.getPosterId() : _VideoPost.getPosterName();
        // GAME and GAME_NOTI share this header; onApiReady later replaces the logo in
        // _ProfileImageView with the poster's picture or a placeholder.
        if (_DetailsBaseType == DetailsBaseType.GAME || _DetailsBaseType == DetailsBaseType.GAME_NOTI) {
            _NameTextView.setText(getActivity().getString(ResUtil.getString(_OmlibService, "omp_stub_game_name")));
            _ProfileImageView.setImageResource(ResUtil.getDrawable(_OmlibService, "omp_btn_omplaylogo_reaction"));
            _DownloadButton.setVisibility(View.VISIBLE);
            _UserNameTextView.setText(userName);

            // Only in notification mode does the user name become a blue link to the poster's
            // profile.
            if (_DetailsBaseType == DetailsBaseType.GAME_NOTI) {
                _UserNameTextView.setTextColor(getResources().getColor(ResUtil.getColor(_OmlibService, "omp_omlet_blue")));
                _UserNameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // see other user's profile
                        if (_IsOwner) {
                            ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE);
                        } else {
                            // Another user's profile is opened with the account and display name
                            // under these bundle keys; the owner goes to the plain PROFILE screen.
                            Bundle bundle = new Bundle();
                            bundle.putString("extraUserAccount", _VideoPost.getPosterId());
                            bundle.putString("extraUserName", userName);
                            ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
                        }

                    }
                });
            }

        } else if (_DetailsBaseType == DetailsBaseType.PROFILE) {

            // In profile mode the poster's name goes in the main name view, and a circle-cropped
            // placeholder avatar is shown until onApiReady loads the real picture.
            _NameTextView.setText(userName);


            Bitmap bm = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable(_OmlibService, "omp_btn_loadingheadpic_onpost"), null);
            bm = UIHelper.getCircleBitmap(bm);

            _ProfileImageView.setImageBitmap(bm);
            _ProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // see other user's profile
                    if(_IsOwner) {
                        ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE);
                    }else{
                        Bundle bundle = new Bundle();
                        bundle.putString("extraUserAccount", _VideoPost.getPosterId());
                        bundle.putString("extraUserName", userName);
                        ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
                    }
                }
            });

            // Hidden because _NameTextView already shows the poster's name in this mode.
            _UserNameTextView.setVisibility(View.GONE);

            // Follow is applied to the UI at once: the flag is set and the buttons swapped before
            // the request runs. A failed request is only logged, and the buttons are not reverted.
            _AddFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _UserYouFollowed = true;
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi omletApi) {
                            try {
                                ((OmlibService) omletApi).getLdClient().Games.followUser(_VideoPost.getPosterId(), true);
                            } catch (LongdanException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    SetFollowBtn();
                }
            });


            // Unfollow mirrors follow: the flag is cleared, the buttons are swapped at once, and
            // followUser is sent with false.
            _CancelFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _UserYouFollowed = false;
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi omletApi) {
                            try {
                                ((OmlibService) omletApi).getLdClient().Games.followUser(_VideoPost.getPosterId(), false);
                            } catch (LongdanException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    SetFollowBtn();
                }
            });
            // Shows the add-follow button at first, since _UserYouFollowed starts false; the
            // follow check in onApiReady may switch it.
            SetFollowBtn();
        }

        _TitleTextView.setText(_VideoPost.getTitle());

        // An empty description hides its view instead of leaving a blank line.
        if (!_VideoPost.getDescription().isEmpty()) {
            _DescriptionTextView.setText(_VideoPost.getDescription());
        }else{
            _DescriptionTextView.setVisibility(View.GONE);
        }
        _LikeCountTextView.setText(_Likes + "");
        _ViewCountTextView.setText(_VideoPost.getViews() + "");

        // Tags are rebuilt from scratch. A tag with a null type or the type "Game" is skipped;
        // each other tag becomes a button that opens the tagged-videos screen for its text.
        _TagFlowLayout.removeAllViews();
        for (int i=0; i<_VideoPost.getPostTags().size(); i++) {
            if(_VideoPost.getPostTags().get(i).getTagType() != null && !_VideoPost.getPostTags().get(i).getTagType().equals("Game")) {
                ViewGroup tag = (ViewGroup) getActivity().getLayoutInflater().inflate(ResUtil.getLayout(_OmlibService, "omp_video_item_tag_selected_button"), null);
                TextView tagText = (TextView) tag.findViewById(ResUtil.getId(_OmlibService, "video_tag_text"));
                // Held in a final local so each button's listener opens the screen for its own
                // tag.
                final ParcelableLDPostTag ldPostTag = _VideoPost.getPostTags().get(i);
                tagText.setText(ldPostTag.getTag());

                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("extraTag", ldPostTag.getTag());
                        ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.VIDEOSTAGGED, bundle);
                    }
                });
                //set tag
                _TagFlowLayout.addView(tag);
            }
        }

        // The scroll hint is removed on the first scroll below the top. It stays gone: onStart
        // restarts its animation but does not make it visible again.
        _ScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (_ScrollView.getScrollY() > 0) {
                    _ScrollDownHint.clearAnimation();
                    _ScrollDownHint.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The button's selected state marks whether the menu is open. Each click first empties the
     * container, so it never holds more than one copy of the menu.
     */
    private View.OnClickListener _MoreButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            _MoreMenuContainer.removeAllViews();
            if (_MoreButton.isSelected()) {
                _MoreButton.setSelected(false);
                _MoreBackground.setVisibility(View.GONE);

            } else {

                // The menu is inflated once; the owner or user layout is chosen by _IsOwner at
                // that moment and reused for the life of this fragment.
                if(_MoreMenu == null) {

                    if(_IsOwner){
                        // my post
                        _MoreMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(_OmlibService,"omp_more_menu_owner"), null);
                        // Delete closes the menu and asks for confirmation; OK hands control to
                        // the activity's back handling, and Cancel just closes the dialog.
                        View deleteView = _MoreMenu.findViewById(ResUtil.getId(_OmlibService,"view_group_delete_post"));
                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _MoreMenuContainer.removeAllViews();
                                _MoreButton.setSelected(false);
                                _MoreBackground.setVisibility(View.GONE);

                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setMessage(getActivity().getString(ResUtil.getString(_OmlibService, "omp_prompt_delete_post_msg")));
                                dialog.setPositiveButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_ok")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // handle onBackPressed logic in OmplayActivity
                                        getActivity().onBackPressed();
                                    }
                                });

                                dialog.setNegativeButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_cancel")), null);
                                dialog.show();
                            }
                        });

                        // Save closes the menu and downloads from _VideoDownloadUrl, which stays
                        // null until GetVideoPathAsyncTask has obtained a ticket.
                        View saveView = _MoreMenu.findViewById(ResUtil.getId(_OmlibService,"view_group_save_post"));
                        saveView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _MoreMenuContainer.removeAllViews();
                                _MoreButton.setSelected(false);
                                _MoreBackground.setVisibility(View.GONE);
                                String title = _VideoPost.getTitle();
                                String name = _VideoPost.getPosterName();
                                String date = String.valueOf(_VideoPost.getCreationDate());
                                // Example: title "Clip", poster name "player" and creation date
                                // 123 give "Clip-player-123.mp4".
                                String fileName = title + "-" + name + "-" + date + ".mp4";
                                VideoDownloader.downloadVideo(getActivity(), _VideoDownloadUrl, fileName);
                            }
                        });

                    }else{
                        // Non-owners get a menu with a single report item.
                        _MoreMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(_OmlibService, "omp_more_menu_user"), null);
                        View reportView = _MoreMenu.findViewById(ResUtil.getId(_OmlibService, "view_group_report_post"));
                        reportView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                _MoreMenuContainer.removeAllViews();
                                _MoreButton.setSelected(false);
                                _MoreBackground.setVisibility(View.GONE);

                                // Four report reasons followed by Cancel, so the last item has
                                // index 4.
                                final CharSequence[] items = {
                                        getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_indecent_content")),
                                        getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_spam")),
                                        getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_copyright_infringement")),
                                        getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_other")),
                                        getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_cancel"))};
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getString(ResUtil.getString(_OmlibService, "omp_prompt_report_post_title")));
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Index 4 is Cancel and does nothing; indexes 0 to 3 show
                                        // a confirmation whose OK hands control to the activity's
                                        // back handling.
                                        if (which == 4) {
                                            // Cancel
                                        } else {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                            alertDialog.setMessage(getActivity().getString(ResUtil.getString(_OmlibService, "omp_prompt_report_post_msg")));
                                            alertDialog.setPositiveButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_ok")), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // handle onBackPressed logic in OmplayActivity
                                                    getActivity().onBackPressed();
                                                }
                                            });

                                            alertDialog.setNegativeButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_cancel")), null);
                                            alertDialog.show();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        });


                    }
                }

                // Opens the menu: it is added to the container, the button is marked selected, and
                // the dimmed background is shown to catch outside touches.
                _MoreMenuContainer.addView(_MoreMenu);
                _MoreButton.setSelected(true);
                _MoreBackground.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Puts the menu into the same closed state as the toggle's close branch; it has no further
     * effect when the menu is already closed.
     */
    private void dismissMoreMenu(){
        _MoreBackground.setVisibility(View.GONE);
        _MoreMenuContainer.removeAllViews();
        _MoreButton.setSelected(false);
    }

    /**
     * Shows exactly one of the two follow views, chosen by _UserYouFollowed.
     */
    private void SetFollowBtn() {

        if (_UserYouFollowed) {
            _AddFollow.setVisibility(View.GONE);
            _CancelFollow.setVisibility(View.VISIBLE);
        } else {
            _AddFollow.setVisibility(View.VISIBLE);
            _CancelFollow.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once the manager has connected. It keeps the service for later resource lookups and
     * server calls, loads the images, starts resolving the video URL, and runs the follow check
     * when it applies.
     */
    @Override
    public void onApiReady(final OmletApi api) {
        _OmlibService = (OmlibService) api;
        if(_OmlibService.getLdClient().Auth.getAccount() == null) {

        }
        // load profile image
        if(_VideoPost.getPosterPictureBlobLink() != null) {

            BitmapLoader.loadProfile(_VideoPost.getPosterPictureBlobLink(), _ProfileImageView, getActivity(), null);

        }else{
            Bitmap bm = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable(_OmlibService, "omp_btn_loadingheadpic_onpost"), null);
            bm = UIHelper.getCircleBitmap(bm);
            _ProfileImageView.setImageBitmap(bm);
        }

        // load and set thumbnail image
        BitmapLoader.loadBitmap(_ThumbnailBlobLink, _VideoViewGroup.getThumbnailImageView(), getActivity(), null);

        // The callback reads the fields that the task wrote instead of responseObject.
        new GetVideoPathAsyncTask(new IAsyncTaskResponse() {
            @Override
            public void onProgressUpdate(Object... values) {

            }

            @Override
            public void onTaskComplete(Object responseObject) {

                // A null path means the ticket request did not succeed; a toast is shown and the
                // player is left unconfigured.
                if (_VideoPath == null) {
                    Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(ResUtil.getString(_OmlibService,"omp_videoDetailsFragment_error_loading_video")), Toast.LENGTH_SHORT).show();
                    return;
                } else {

                    // Container and fullscreen changes from the player are routed to the methods
                    // that show or hide this screen's header and info areas.
                    VideoViewGroup.OnVideoViewSizeChangedListener onVideoViewSizeChangedListener =
                            new VideoViewGroup.OnVideoViewSizeChangedListener() {
                                @Override
                                public void OnVideoViewGroupPrepared() {

                                }

                                @Override
                                public void fitVideoToContainer() {
                                    fitVideoViewToContainer();
                                }

                                @Override
                                public void fitVideoToDeviceScreen() {
                                    fitVideoViewToDeviceScreen();
                                }
                            };

                    // The player autoplays and starts inside its container, with the media
                    // controller not forced hidden and the HLS flag passed on so it knows which
                    // kind of source _VideoPath is.
                    VideoViewGroup.Configuration configuration = new VideoViewGroup.Configuration(_VideoPath)
                            .setAlwaysHideMediaController(false)
                            .setAutoplay(true)
                            .setDefaultPlayFullscreen(false)
                            .setUsingHlsLink(_UsingHlsLink)
                            .setOnVideoViewSizeChangeListener(onVideoViewSizeChangedListener);

                    _VideoViewGroup.setConfiguration(configuration);
                }
            }

            @Override
            public void onTaskCancelled(Object responseObject) {

            }
        }).execute();


        // The follow state matters only in profile mode and for someone else's post; in every
        // other case both follow views are hidden.
        if (!_IsOwner && (_DetailsBaseType == DetailsBaseType.PROFILE)) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Without a signed-in account the task returns false and the buttons keep
                    // their initial state.
                    String account = _OmlibService.auth().getAccount();

                    if (account == null) return false;

                    LDProtocols.LDGetAccountsFollowedResponse response;
                    try {
                        // Asks for the viewer's followed accounts with 100 as the limit argument;
                        // a poster who is not in the returned list leaves the add-follow button
                        // shown.
                        response = _OmlibService.getLdClient().Games.getAccountsFolowed(account, null, 100);
                        _MyFollowItems = new ArrayList<LDProtocols.LDUser>();
                        _MyFollowItems = response.AccountsFollowed;
                    } catch (LongdanException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        // Skips the view update when the fragment is not resumed by the time the
                        // result arrives.
                        if (!isResumed()) {
                            return;
                        }
                        // An exact match on the account marks the poster as followed; the scan can
                        // only set the flag to true, never clear it.
                        for (LDProtocols.LDUser user : _MyFollowItems) {
                            if (user.Account.compareTo(_VideoPost.getPosterId()) == 0) {
                                _UserYouFollowed = true;
                                break;
                            }
                        }
                        SetFollowBtn();
                    }
                }
            }.execute();
        }else{
            _AddFollow.setVisibility(View.GONE);
            _CancelFollow.setVisibility(View.GONE);
        }

    }

    public void onApiError(OmletApiManager.Error error) {
    }

    /**
     * Connecting registers this fragment as the listener, so onApiReady follows from here. The
     * scroll hint animation is restarted on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        _OmletHelper.connect(getActivity(), this);

        Animation hintAnim = AnimationUtils.loadAnimation(getActivity(), ResUtil.getAnim(_OmlibService, "omp_hint_fade_out_fade_in"));
        _ScrollDownHint.startAnimation(hintAnim);
    }

    /**
     * Disconnects from the manager and drops the image bitmaps; they are only loaded again in
     * onApiReady.
     */
    @Override
    public void onStop() {
        super.onStop();
        _OmletHelper.disconnect(getActivity());
        _ProfileImageView.setImageBitmap(null);
        _VideoViewGroup.getThumbnailImageView().setImageBitmap(null);
    }

    /**
     * onResume and onPause tell the messaging API that this screen became active or inactive,
     * always in matching pairs.
     */
    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * Restores the top bar and both info areas and returns the overlay to its default size; the
     * activity check skips the overlay call once the fragment has detached.
     */
    public void fitVideoViewToContainer() {
        _TopBarViewGroup.setVisibility(View.VISIBLE);
        _VideoInfoTopViewGroup.setVisibility(View.VISIBLE);
        _VideoInfoBottomViewGroup.setVisibility(View.VISIBLE);
        if(getActivity() != null) {
            ((OmplayActivity) getActivity()).showOverlayDefaultSize();
        }
    }

    /**
     * Hides the top bar and both info areas so the player can take the whole overlay, which the
     * activity switches to full screen.
     */
    public void fitVideoViewToDeviceScreen() {
        _TopBarViewGroup.setVisibility(View.GONE);
        _VideoInfoTopViewGroup.setVisibility(View.GONE);
        _VideoInfoBottomViewGroup.setVisibility(View.GONE);
        if(getActivity() != null) {
            ((OmplayActivity) getActivity()).setOverlayToFullScreen();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Extend OnBackPressedListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // Back presses forwarded from the activity return the player to container size.
        _VideoViewGroup.fitVideoToContainer();
    }



    ///////////////////////////////////////////////////////////////////////////
    // AsyncTasks
    ///////////////////////////////////////////////////////////////////////////


    class GetVideoPathAsyncTask extends BaseAsyncTask<Void, Void, Void> {

        /**
         * Requests a download ticket for _BlobLink and stores the ticket URL. It then picks the
         * HLS link for playback when one exists and the ticket URL otherwise.
         */
        public GetVideoPathAsyncTask(IAsyncTaskResponse asyncTaskResponse) {
            super(asyncTaskResponse);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // send request
                LDProtocols.LDGetDownloadTicketRequest request = new LDProtocols.LDGetDownloadTicketRequest();
                // Asks the server not to prefer an insecure download URL.
                request.PreferInsecure = false;
                request.BlobLinkString = _BlobLink;


                LDProtocols.LDGetDownloadTicketResponse response = (LDProtocols.LDGetDownloadTicketResponse) _OmlibService.getLdClient().msgClient()
                        .callSynchronous(request, LDProtocols.LDGetDownloadTicketResponse.class);

                LDProtocols.LDBlobDownloadTicket ticket = response.BlobDownloadTicket;
                // Set from the ticket even when HLS is used, so the save item always downloads the
                // file behind the blob link.
                _VideoDownloadUrl = ticket.Url;

                // Example: with no HLS link, _VideoPath is the ticket URL and _UsingHlsLink stays
                // false; with one, _VideoPath is the HLS link and the flag becomes true.
                if (_HlsLink == null) {
                    _VideoPath = _VideoDownloadUrl;
                } else {
                    // Use Hls link first
                    _VideoPath = _HlsLink;
                    _UsingHlsLink = true;
                }

            } catch (LongdanException e) {

                // On failure _VideoPath keeps its previous value, which is null on the first run,
                // so the completion callback reports the error as well.
                Log.e(TAG, "Error ", e);

                // Runs on the background thread, so the toast is posted to the UI thread. It is
                // skipped if the fragment has already detached.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), activity.getString(ResUtil.getString(_OmlibService, "omp_videoDetailsFragment_error_loading_video")), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // Results are passed back through the fragment's fields rather than the return value.
            return null;
        }
    }
}
