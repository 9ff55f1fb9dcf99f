/*
 * Shows one screenshot post with its preview image, title, description, like and view counts, tags
 * and poster, and offers share, like, follow and a more menu. onCreate reads the post and a source
 * flag from the arguments, and it sets ownership by comparing the signed-in account with the
 * poster id. onCreateView binds the views, then UpdateView fills them from the post and attaches
 * the listeners. onStart connects to the Omlet API manager; onApiReady then stores the service,
 * loads the poster picture and preview and, for someone else's post in the PROFILE layout, looks
 * up whether the poster is followed. Share, like and follow requests go through the manager's run
 * method and post their view changes back with runOnUiThread, and onStop cancels the preview load
 * and disconnects.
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
import android.os.CancellationSignal;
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
import obverix.omlet.overlaybar.util.FlowLayout;
import obverix.omlet.overlaybar.util.ParcelableLDPostTag;
import obverix.omlet.overlaybar.util.ParcelableLDScreenShotPost;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/**
 * Implements ApiReadyListener so the manager can report back to this fragment through onApiReady
 * or onApiError after the connect call in onStart.
 */
public class ScreenshotDetailsFragment extends Fragment implements OmletApiManager.ApiReadyListener {

    /**
     * Argument keys: the post parcelable goes under EXTRA_SCREENSHOT_POST, and two booleans choose
     * the header layout in onCreate.
     */
    public static final String EXTRA_SCREENSHOT_POST = "extraScreenshotPost";
    public static final String EXTRA_FROM_PROFILE = "extraFromProfile";
    public static final String EXTRA_FROM_NOTIFICATION = "extraFromNotification";
    public static final String EXTRA_PROFILE_BITMAP = "extraProfileBitmap";
    public static final String TAG = "ScreenshotDetails";

    /**
     * Views bound in onCreateView, each looked up by its resource name through ResUtil rather than
     * by generated id constants.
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

    /**
     * Full-screen backdrop that is visible only while the more menu is open; any touch on it
     * closes the menu.
     */
    View _MoreBackground;

    ImageView _ScreenshotPreview;
    TextView _TitleTextView;
    TextView _DescriptionTextView;
    TextView _LikeCountTextView;
    TextView _ViewCountTextView;
    FlowLayout _TagFlowLayout;
    ScrollView _ScrollView;
    ImageView _ScrollDownHint;
    /**
     * _MoreMenuContainer hosts the menu, while _MoreMenu holds the menu view that is inflated on
     * the first open and reused on every later open.
     */
    ViewGroup _MoreMenuContainer;
    ViewGroup _MoreMenu;

    /**
     * Chooses how the poster header is drawn. GAME and GAME_NOTI show the stub game name and logo
     * with the poster name below it, and GAME_NOTI also turns that name into a link to the
     * poster's profile. PROFILE shows the poster's name, avatar and follow buttons.
     */
    private enum DetailsBaseType {
        PROFILE,
        GAME,
        GAME_NOTI
    }

    /**
     * _OmletHelper is the shared manager instance. _OmlibService stays null until onApiReady casts
     * the connected API to it, and the ResUtil lookups receive whatever value it holds at the
     * moment of each call.
     */
    private OmletApiManager _OmletHelper;
    private OmlibService _OmlibService;
    /**
     * _MyFollowItems is filled by the followed-accounts lookup in onApiReady. _UserYouFollowed
     * drives SetFollowBtn and starts false, so the add button shows until that lookup or a tap
     * changes the flag.
     */
    List<LDProtocols.LDUser> _MyFollowItems;
    Boolean _UserYouFollowed = false;

    /**
     * Created in onApiReady and handed to the preview load so that onStop can cancel that load.
     */
    CancellationSignal mCancellationSignal;

    DetailsBaseType _DetailsBaseType;
    ParcelableLDScreenShotPost _ScreenshotPost;
    String _BlobLink;
    /**
     * _YouLiked and _Likes are copied from the post in UpdateView and afterwards change only after
     * a like request succeeds, so the shown count can move away from the value stored in the post
     * object.
     */
    Boolean _YouLiked;
    long _Likes;
    /**
     * True when the signed-in account equals the poster id. It chooses the owner or member more
     * menu, hides the follow buttons and sends profile taps to the user's own profile screen.
     */
    boolean _IsOwner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The flags are checked in order, so from-profile wins when both are set. From-profile
            // gives GAME, from-notification gives GAME_NOTI, and neither gives PROFILE.
            if (getArguments().getBoolean(EXTRA_FROM_PROFILE)) {
                _DetailsBaseType = DetailsBaseType.GAME;
            } else if(getArguments().getBoolean(EXTRA_FROM_NOTIFICATION)) {
                _DetailsBaseType = DetailsBaseType.GAME_NOTI;
            } else {
                _DetailsBaseType = DetailsBaseType.PROFILE;
            }

            // The post stays as it was read and is the source of every field that UpdateView
            // shows.
            _ScreenshotPost = getArguments().getParcelable(EXTRA_SCREENSHOT_POST);
            _BlobLink = _ScreenshotPost.getBlobLink();
        }

        if (_BlobLink != null) {
            Log.d(TAG, "BlobLink " + _BlobLink);
        }

        _OmletHelper = OmletApiManager.getInstance();
        // compareTo returns zero only for identical strings, so ownership needs an exact,
        // case-sensitive match between the account and the poster id.
        _IsOwner = ((OmplayActivity)getActivity()).getMyAccount().compareTo(_ScreenshotPost.getPosterId()) == 0;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View screen = inflater.inflate(
                ResUtil.getLayout(_OmlibService, "omp_fragment_screenshot_details"), container, false);

        _TopBarTitleTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "top_bar_title"));
        _BackImageButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "image_button_back"));
        _TopBarViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "relative_layout_top_bar"));
        _ScrollViewContentContainerView = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_scroll_view_content_container"));
        _MoreBackground = screen.findViewById(ResUtil.getId(_OmlibService, "more_background"));
        _VideoInfoTopViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_video_info"));
        _VideoInfoBottomViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_video_post_info"));
        _ShareButton= (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "share"));
        _LikeButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "like"));
        _MoreButton = (ImageButton) screen.findViewById(ResUtil.getId(_OmlibService, "more"));
        _ProfileImageView = (ImageView) screen.findViewById(ResUtil.getId(_OmlibService, "image_view_game"));
        _NameTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_game_name"));
        _UserNameTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_user_id"));
        _TimeTextview = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_post_time"));
        _DownloadButton = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_download_button"));
        _CancelFollow = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_followed_button"));
        _AddFollow = screen.findViewById(ResUtil.getId(_OmlibService, "view_group_add_follow"));
        _ScreenshotPreview = (ImageView) screen.findViewById(ResUtil.getId(_OmlibService, "screenshot_preview"));
        _TitleTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_video_title"));
        _DescriptionTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_video_description"));
        _LikeCountTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_like_count"));
        _ViewCountTextView = (TextView) screen.findViewById(ResUtil.getId(_OmlibService, "text_view_view_count"));
        _TagFlowLayout = (FlowLayout) screen.findViewById(ResUtil.getId(_OmlibService, "tag_flowlayout"));
        _ScrollView = (ScrollView) screen.findViewById(ResUtil.getId(_OmlibService, "scrollview_content"));
        _ScrollDownHint = (ImageView) screen.findViewById(ResUtil.getId(_OmlibService,"scrolldownhint"));
        _MoreMenuContainer = (ViewGroup) screen.findViewById(ResUtil.getId(_OmlibService, "view_group_more_menu"));

        // Returning true consumes the touch, so a tap outside the open menu only closes it and
        // does not also count as a tap on the views under the backdrop.
        _MoreBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissMoreMenu();
                return true;
            }
        });

        // Runs only after every lookup above, because UpdateView writes to most of these fields
        // and attaches listeners to them.
        UpdateView();

        return screen;
    }
    /**
     * Copies the post into the bound views and attaches the listeners for back, share, like, more,
     * the profile links, follow and the tags. The header branch depends on _DetailsBaseType, and
     * the like state is seeded here.
     */
    private void UpdateView() {

        _YouLiked= _ScreenshotPost.getYouLiked();
        _Likes = _ScreenshotPost.getLikes();
        _TopBarTitleTextView.setText(_ScreenshotPost.getTitle());

        _BackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        _ShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action button closes the more menu before it does its own work.
                dismissMoreMenu();
                _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                    @Override
                    public void run(OmletApi api) {
                        // With no signed-in account nothing is sent: the user gets a toast and the
                        // sign-in screen, but only while the fragment still has an activity.
                        if(api.auth().getAccount() == null)
                        {
                            if(getActivity() != null) {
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

                        // The share link is fetched from the server on each tap. A
                        // LongdanException leaves it null, and the UI step below shows the null
                        // case as a no-network toast.
                        String postUrl = null;
                        try {
                            postUrl = ((OmlibService) api).getLdClient().Games.getPost(_ScreenshotPost.getPostId()).Post.ScreenShotPost.LinkUrl;
                        } catch (LongdanException e) {
                        }

                        final String url = postUrl;
                        // The activity is captured once so that the share intent starts on the
                        // same activity that passed the null check.
                        final Activity activity = getActivity();
                        if(activity != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(url == null)
                                    {
                                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(_OmlibService, "omp_upload_warning_msg_no_network_connection")), Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        // A plain-text send intent lets the user choose any app
                                        // that accepts text, and the post URL is its only content.
                                        Intent overflow = new Intent(Intent.ACTION_SEND);
                                        overflow.setType("text/plain");
                                        overflow.putExtra(Intent.EXTRA_TEXT, url);
                                        activity.startActivity(overflow);
                                    }

                                }
                            });
                        }
                    }
                });
            }
        });

        // The icon reflects the like state copied from the post just above: the clicked drawable
        // when liked, the normal one otherwise.
        _LikeButton.setImageResource(_YouLiked ? ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_click") : ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_normal"));
        _LikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMoreMenu();
               // The target value is captured at click time. Two quick taps before the first reply
               // therefore both send the same value, and the equality check below keeps the second
               // success from changing the count a second time.
               final boolean like = !_YouLiked;
               _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                   @Override
                   public void run(OmletApi api) {
                       if(api.auth().getAccount() == null)
                       {
                           if(getActivity() != null) {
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

                       // The request sends the opposite of the like state at the time of the
                       // click. The local state below is set to it only when this request succeeded.
                       try {
                           ((OmlibService) api).getLdClient().Games.likePost(_ScreenshotPost.getPostId(), like);
                       } catch (LongdanException e) {
                           // On failure the flag, icon and count all stay as they were, because
                           // the UI update below is skipped.
                           e.printStackTrace();
                           return;
                       }
                       if(getActivity() != null) {
                           getActivity().runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Sets the state and moves the count by one. Example: 12 likes
                                   // and not liked becomes 13 and liked, and a second tap goes
                                   // back to 12.
                                   if (_YouLiked != like) {
                                       _YouLiked = like;
                                       _Likes += like ? 1 : -1;
                                   }

                                   _LikeButton.setImageResource(_YouLiked? ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_click") : ResUtil.getDrawable(_OmlibService, "omp_btn_like_onepage_normal"));
                                   // The count is written from _Likes rather than the post, so it
                                   // includes likes made on this screen.
                                   _LikeCountTextView.setText(_Likes + "");
                               }
                           });
                       }
                   }
               });
            }
        });


        _MoreButton.setOnClickListener(_MoreButtonOnClickListener);

        // The creation date is shown through UIHelper's relative formatter.
        _TimeTextview.setText(UIHelper.formatTimestampPretty(_ScreenshotPost.getCreationDate()));
        // An empty poster name falls back to the poster id. For example, name "" and id "abc" show
        // "abc", and that same value is passed to the profile screen.
        final String userName = _ScreenshotPost.getPosterName().isEmpty()? _ScreenshotPost.getPosterId() : _ScreenshotPost.getPosterName();

        if (_DetailsBaseType == DetailsBaseType.GAME || _DetailsBaseType == DetailsBaseType.GAME_NOTI)
        {
            // Game layouts show a fixed stub game name and the app logo in place of the poster's
            // avatar, and they reveal the download button.
            _NameTextView.setText(getActivity().getString(ResUtil.getString(_OmlibService, "omp_stub_game_name")));
            _ProfileImageView.setImageResource(ResUtil.getDrawable(_OmlibService, "omp_btn_omplaylogo_reaction"));
            _DownloadButton.setVisibility(View.VISIBLE);
            _UserNameTextView.setText(userName);

            if (_DetailsBaseType == DetailsBaseType.GAME_NOTI) {
                // Only details opened from a notification color the poster name and make it
                // tappable.
                _UserNameTextView.setTextColor(getResources().getColor(ResUtil.getColor(_OmlibService, "omp_omlet_blue")));
                _UserNameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The owner goes to their own profile screen. Anyone else gets the
                        // poster's profile, with the account and display name passed under
                        // extraUserAccount and extraUserName.
                        if (_IsOwner) {
                            ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("extraUserAccount", _ScreenshotPost.getPosterId());
                            bundle.putString("extraUserName", userName);

                            ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
                        }
                    }
                });
            }
        } else if (_DetailsBaseType == DetailsBaseType.PROFILE) {
            _NameTextView.setText(userName);
            // A circle-cropped placeholder avatar shows until onApiReady loads the poster picture
            // or draws the placeholder again.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable(_OmlibService, "omp_btn_loadingheadpic_onpost"), null);
            _ProfileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));
            _ProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (_IsOwner) {
                        ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("extraUserAccount", _ScreenshotPost.getPosterId());
                        bundle.putString("extraUserName", userName);

                        ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
                    }
                }
            });
            // The separate user-name row is hidden because the header name already shows the
            // poster.
            _UserNameTextView.setVisibility(View.GONE);

            _AddFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The follow state flips and the buttons update right away. The server call is
                    // not awaited, and a failure restores the previous state.
                    _UserYouFollowed = true;
                    _OmletHelper.run (new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi api) {
                            try {
                                ((OmlibService) api).getLdClient().Games.followUser(_ScreenshotPost.getPosterId(), true);
                            } catch (LongdanException e) {
                                e.printStackTrace();
                                // The add button is visible only when the user is not following,
                                // so false is the state from before this tap.
                                restoreFollowState(false);
                            }

                        }
                    });

                    SetFollowBtn();
                }
            });

            _CancelFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same pattern as follow: local state first, an unawaited request, and a
                    // failure restores the previous state.
                    _UserYouFollowed = false;
                    _OmletHelper.run (new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi api) {
                            try {
                                ((OmlibService) api).getLdClient().Games.followUser(_ScreenshotPost.getPosterId(), false);
                            } catch (LongdanException e) {
                                e.printStackTrace();
                                // The cancel button is visible only when the user is following, so
                                // true is the state from before this tap.
                                restoreFollowState(true);
                            }
                        }
                    });

                    SetFollowBtn();
                }
            });

            // Starting from false, this shows the add button. onApiReady later either hides both
            // buttons or applies the result of the followed-accounts lookup.
            SetFollowBtn();
        }

        _TitleTextView.setText(_ScreenshotPost.getTitle());

        // An empty description hides the view instead of leaving a blank gap.
        if (!_ScreenshotPost.getDescription().isEmpty()) {
            _DescriptionTextView.setText(_ScreenshotPost.getDescription());
        } else {
            _DescriptionTextView.setVisibility(View.GONE);
        }

        // At this point both counts come straight from the post. Later like taps update only the
        // like count, through _Likes.
        _LikeCountTextView.setText(_ScreenshotPost.getLikes() + "");
        _ViewCountTextView.setText(_ScreenshotPost.getViews() + "");

        // The layout is cleared first so that a repeated call does not stack duplicate tag chips.
        _TagFlowLayout.removeAllViews();
        for (int i=0; i<_ScreenshotPost.getPostTags().size(); i++) {
            // Tags with no type, or with type "Game", get no chip, and every other tag becomes a
            // tappable chip. For example, three tags typed "Game", null and any other type produce
            // one chip, for the third tag.
            if (_ScreenshotPost.getPostTags().get(i).getTagType() != null && !_ScreenshotPost.getPostTags().get(i).getTagType().equals("Game")) {
                ViewGroup item = (ViewGroup) getActivity().getLayoutInflater().inflate(
                        ResUtil.getLayout(_OmlibService, "omp_video_item_tag_selected_button"), null);
                TextView textView = (TextView) item.findViewById(ResUtil.getId(_OmlibService, "video_tag_text"));
                final ParcelableLDPostTag ldPostTag = _ScreenshotPost.getPostTags().get(i);
                textView.setText(ldPostTag.getTag());
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        // Tapping a chip opens the tagged-videos screen with the chip's tag text
                        // under extraTag.
                        bundle.putString("extraTag", ldPostTag.getTag());
                        ((OmplayActivity)getActivity()).showScreen(OmplayActivity.ScreenType.VIDEOSTAGGED, bundle);
                    }
                });

                _TagFlowLayout.addView(item);
            }
        }

        // The hint disappears on the first scroll away from the top, and nothing here shows it
        // again. onStart restarts its animation, but the view stays gone.
        _ScrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener()
                {
                    @Override
                    public void onScrollChanged()
                    {
                        int scrollY = _ScrollView.getScrollY();
                        if (scrollY > 0) {
                            _ScrollDownHint.clearAnimation();
                            _ScrollDownHint.setVisibility(View.GONE);
                        }
                    }
                });

    }

    /**
     * Toggles the more menu, using the more button's selected state as the open flag. Opening adds
     * the owner or member menu, inflating it only the first time, and closing goes through
     * dismissMoreMenu.
     */
    private View.OnClickListener _MoreButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The container is emptied on both paths, so the cached menu is never added while it
            // still has a parent, which addView would reject with an exception.
            _MoreMenuContainer.removeAllViews();
            if (_MoreButton.isSelected()) {
                dismissMoreMenu();
            } else {
                // _IsOwner is set only in onCreate, so one inflation serves every later open of
                // this screen.
                if (_MoreMenu == null) {

                    if (_IsOwner) {
                        // init owner more menu
                        _MoreMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(_OmlibService, "omp_more_menu_owner"), null);

                        View deleteView = _MoreMenu.findViewById(ResUtil.getId(_OmlibService, "view_group_delete_post"));
                        deleteView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each menu action closes the menu by hand, with the same three
                                // steps that dismissMoreMenu performs.
                                _MoreMenuContainer.removeAllViews();
                                _MoreButton.setSelected(false);
                                _MoreBackground.setVisibility(View.GONE);
                                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                dialog.setMessage(getActivity().getString(ResUtil.getString(_OmlibService, "omp_prompt_delete_post_msg")));
                                dialog.setPositiveButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_ok")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                    }
                                });
                                dialog.setNegativeButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_cancel")), null);
                                dialog.show();
                            }
                        });

                        View saveView = _MoreMenu.findViewById(ResUtil.getId(_OmlibService, "view_group_save_post"));
                        saveView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _MoreMenuContainer.removeAllViews();
                                _MoreButton.setSelected(false);
                                _MoreBackground.setVisibility(View.GONE);

                                // The file name joins title, poster name and creation date with
                                // dashes. For example, title "Boss", poster "player" and a
                                // creation date of 1500 give "Boss-player-1500.png".
                                String fileName = _ScreenshotPost.getTitle() + "-" + _ScreenshotPost.getPosterName() + "-" + _ScreenshotPost.getCreationDate() + ".png";
                                // BitmapLoader receives the post's blob link, not the bitmap in
                                // the preview view.
                                BitmapLoader.downloadBitmapAndSaveToDevice(_BlobLink, fileName, getActivity());
                            }
                        });
                    } else {
                        // init member more menu
                        _MoreMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(_OmlibService, "omp_more_menu_user"), null);

                        View reportView = _MoreMenu.findViewById(ResUtil.getId(_OmlibService, "view_group_report_post"));
                        reportView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                _MoreMenuContainer.removeAllViews();
                                _MoreButton.setSelected(false);
                                _MoreBackground.setVisibility(View.GONE);

                                // Four reasons are followed by cancel, which puts cancel at index
                                // 4, the value the click handler tests.
                                CharSequence[] items = {
                                    getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_indecent_content")),
                                    getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_spam")),
                                    getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_copyright_infringement")),
                                    getActivity().getString(ResUtil.getString(_OmlibService, "omp_reportReason_other")),
                                    getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_cancel"))
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getString(ResUtil.getString(_OmlibService, "omp_prompt_report_post_title")));
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // the last item is cancel
                                        if (which != (4))
                                        {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                            alertDialog.setMessage(getActivity().getString(ResUtil.getString(_OmlibService, "omp_prompt_report_post_msg")));
                                            alertDialog.setPositiveButton(getActivity().getString(ResUtil.getString(_OmlibService, "omp_dialog_ok")), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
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
                // The cached or newly inflated menu is attached on each open.
                _MoreMenuContainer.addView(_MoreMenu);

                // The selected state marks the menu as open, so the next tap on the more button
                // takes the dismiss path.
                _MoreButton.setSelected(true);
                _MoreBackground.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Has no visible effect when the menu is already closed, which is why the action buttons call
     * it without checking first.
     */
    private void dismissMoreMenu() {
        _MoreBackground.setVisibility(View.GONE);
        _MoreMenuContainer.removeAllViews();
        _MoreButton.setSelected(false);
    }


    /**
     * Puts the follow state back on the UI thread after a follow request failed.
     */
    private void restoreFollowState(final boolean followed) {
        // Skips the update when the fragment is detached, since there is then no activity to post
        // to.
        final Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the flag and refreshes the buttons together on the UI thread, so the two
                // always agree.
                _UserYouFollowed = followed;
                SetFollowBtn();
            }
        });
    }

    /**
     * Shows exactly one of the two follow buttons: cancel when following, add when not.
     */
    private void SetFollowBtn() {
        if(_UserYouFollowed) {
            _AddFollow.setVisibility(View.GONE);
            _CancelFollow.setVisibility(View.VISIBLE);
        } else {
            _AddFollow.setVisibility(View.VISIBLE);
            _CancelFollow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onApiReady(OmletApi api) {
        // ResUtil lookups made after this point receive the connected service.
        _OmlibService = (OmlibService) api;
        mCancellationSignal = new CancellationSignal();

        // A poster picture link loads the real avatar. Without one, the circle placeholder is
        // drawn again.
        if (_ScreenshotPost.getPosterPictureBlobLink() != null) {
            BitmapLoader.loadProfile(_ScreenshotPost.getPosterPictureBlobLink(), _ProfileImageView, getActivity(), null);
        } else {
            Bitmap headIconBitmap = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable(_OmlibService, "omp_btn_loadingheadpic_onpost"), null);
            _ProfileImageView.setImageBitmap(UIHelper.getCircleBitmap(headIconBitmap));
        }

        // The preview load takes the cancellation signal so that onStop can stop it.
        BitmapLoader.loadBitmap(_ScreenshotPost.getBlobLink(), _ScreenshotPreview, getActivity(), mCancellationSignal);

        // Follow state is looked up only for another user's post in the PROFILE layout. In every
        // other case both follow buttons are hidden.
        if (!_IsOwner && _DetailsBaseType == DetailsBaseType.PROFILE ) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void[] params) {
                    // When not signed in, the task reports false and the buttons stay as
                    // UpdateView left them.
                    String account = ScreenshotDetailsFragment.this._OmlibService.auth().getAccount();
                    if(account == null)
                        return false;

                    try {
                        // The followed accounts of the signed-in user are fetched in
                        // doInBackground, off the UI thread.
                        LDProtocols.LDGetAccountsFollowedResponse response = ScreenshotDetailsFragment.this._OmlibService.getLdClient().Games.getAccountsFolowed(
                                account,
                                null,
                                100);
                        ScreenshotDetailsFragment.this._MyFollowItems = new ArrayList<LDProtocols.LDUser>();
                        ScreenshotDetailsFragment.this._MyFollowItems = response.AccountsFollowed;
                    }
                    catch (LongdanException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        // A result that arrives after the fragment has left the resumed state is
                        // dropped without touching any view.
                        if(!isResumed())
                            return;

                        for (LDProtocols.LDUser user : _MyFollowItems) {
                            // Each followed account is compared exactly with the poster id. The
                            // first match sets the flag and stops the scan, and with no match the
                            // flag stays false.
                            if (user.Account.compareTo(_ScreenshotPost.getPosterId()) == 0) {
                                _UserYouFollowed = true;
                                break;
                            }
                        }

                        SetFollowBtn();
                    }
                }
            }.execute();
        } else {
            _AddFollow.setVisibility(View.GONE);
            _CancelFollow.setVisibility(View.GONE);
        }
    }
    @Override
    public void onApiError(OmletApiManager.Error error) {}

    @Override
    public void onStart() {
        super.onStart();
        // After connecting, the manager reports back through onApiReady on this fragment.
        _OmletHelper.connect(getActivity(), this);

        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                ResUtil.getAnim(_OmlibService, "omp_hint_fade_out_fade_in"));
        // The hint animation starts on every start, and the scroll listener clears it once the
        // user scrolls down.
        _ScrollDownHint.startAnimation(animation);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The signal is null until the first onApiReady, hence the null check.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
        // Pairs with the connect call in onStart.
        _OmletHelper.disconnect(getActivity());

        // The preview bitmap is released while the screen is stopped, and whenever onApiReady runs
        // again it loads the preview anew.
        _ScreenshotPreview.setImageBitmap(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the messaging API that this screen is in the foreground. onPause sends the
        // matching paused call.
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi api) {
                api.messaging().onMessagingActivityResumed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi api) {
                api.messaging().onMessagingActivityPaused();
            }
        });
    }
}
