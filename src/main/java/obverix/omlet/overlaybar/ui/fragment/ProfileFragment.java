/*
 * Shows a profile screen either for the signed-in user, when the fragment has no arguments, or for
 * another account, when arguments supply the account and display name. The header holds the
 * picture, the name and three tabs (uploads, followers, followed accounts), and all three tabs
 * share one RecyclerView. onCreateView picks the mode and builds empty adapters. onStart connects
 * the OmletApiManager and calls getUserAccount, whose background tasks fetch the wall and follow
 * lists and then refresh counts or switch tabs. onResume either uploads a picture captured through
 * onActivityResult or reloads the name, picture and Omlet id, caching the name and picture hash
 * across instance-state saves. In other-user mode, follow buttons call the service and toggle
 * isUserFollow, which SetFollowBtn mirrors on screen.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.adapter.MediaItemAdapter;
import obverix.omlet.overlaybar.ui.adapter.UserItemAdapter;
import obverix.omlet.overlaybar.ui.helper.BitmapLoader;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class ProfileFragment extends Fragment {
    /**
     * Argument keys. Any non-null arguments bundle selects USER mode in onCreateView, even if
     * these keys are absent.
     */
    public static final String EXTRA_USER_ACCOUNT = "extraUserAccount";
    public static final String EXTRA_USER_NAME = "extraUserName";
    /**
     * Instance-state keys written in onSaveInstanceState and read back in onViewStateRestored.
     */
    public static final String EXTRA_CACHED_PROFILE_NAME = "extraCachedProfileName";
    public static final String EXTRA_CACHED_PROFILE_PICTURE_HASH = "extraCachedProfilePictureHash";
    public static final String TAG = "ProfileFragment";

    /**
     * Which list the shared RecyclerView is showing; set by SetProfileTab.
     */
    private enum ProfileTab {
        UPLOAD, FANS, FOLLOW
    }

    /**
     * OWNER is the signed-in user's own profile (no arguments); USER is any other account passed
     * in the arguments.
     */
    private enum ProfileBaseType {
        OWNER, USER
    }

    private OmletApiManager _OmletHelper;

    /**
     * One RecyclerView serves every tab. SetProfileTab swaps the layout manager and adapter
     * instead of swapping views.
     */
    private RecyclerView _ItemsView;
    /**
     * The two-column grid is used for posts and the one-column grid for user lists. Both are
     * created once and reused on every tab switch.
     */
    private RecyclerView.LayoutManager _TwoColumnLayoutManager;
    private RecyclerView.LayoutManager _OneColumnLayoutManager;
    /**
     * Background tasks in getUserAccount replace these lists with the lists returned by the
     * server. The matching adapter is rebuilt at the same moment so it holds the new list.
     */
    List<LDProtocols.LDPostContainer> _Items;
    List<LDProtocols.LDUser> _FansItems;
    List<LDProtocols.LDUser> _FollowItems;
    /**
     * Accounts the signed-in user follows. In USER mode they are scanned to decide whether the
     * shown account is already followed.
     */
    List<LDProtocols.LDUser> _MyFollowItems;
    MediaItemAdapter _ItemsAdapter;
    UserItemAdapter _FansAdapter;
    UserItemAdapter _FollowsAdapter;
    LDProtocols.LDContactProfile _Profile;
    ImageButton _BackImageButton;
    TextView _TitleTextView;

    /**
     * The same header and footer views are handed to every adapter, so each tab shows the profile
     * header above its list and the empty-text footer below it.
     */
    View _HeaderView;
    View _FooterView;
    TextView _EmptyText;
    View _FindUserView;

    ImageView _ProfileImageView;
    EditText  _NameEditText;
    TextView  _OmletIdText;
    View _OmletIdSection;


    ImageButton _NameEditButton;
    View _AddFollow;
    View _CancelFollow;
    View _TutorialNameView;
    View _TutorialPictureView;


    //tab
    View _UploadView;
    View _FansView;
    View _FollowView;
    TextView _UploadText;
    TextView _FansText;
    TextView _FollowText;
    TextView _UploadCount;
    TextView _FansCount;
    TextView _FollowCount;
    View _UploadLine;
    View _FansLine;
    View _FollowLine;

    /**
     * Set by onActivityResult after a photo is taken. Either onResume or the follow-list task
     * consumes it, clearing the flag before it uploads the bitmap.
     */
    private boolean _DoSetProfile = false;
    private Bitmap _ProfileBitmapToSend;
    /**
     * Last known name and picture hash. They are shown right away on reload and compared in
     * getUserProfile, so views change only when the server value differs.
     */
    private String _CachedProfileName;
    private byte[] _CachedProfilePictureHash;
    private final String TagContent = "content";
    private FragmentManager _FragmentManager = null;

    /**
     * Account whose profile is shown. In OWNER mode it can start empty and is filled in by
     * getUserAccount once the signed-in account is known.
     */
    String  _UserAccount;
    private String _MyAccount;
    String  _UserName;
    ProfileBaseType _ProfileBaseType;
    /**
     * Written by the follow and unfollow clicks and by the follow-list scan. SetFollowBtn reads it
     * to choose which button is visible.
     */
    boolean isUserFollow;
    ProfileTab _CurrentTab;

    /**
     * Set in onAttach and cleared in onDetach. The ui helpers check it for null, so callbacks that
     * arrive after detach do nothing.
     */
    private Activity _Activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._Activity = activity;
    }

    /**
     * Builds the whole view tree and its listeners but loads no data; data arrives later through
     * onStart and onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Mode is chosen by whether arguments exist at all. A missing account key still gives USER
        // mode with a null account.
        if(b != null) {
            _UserAccount = getArguments().getString(EXTRA_USER_ACCOUNT);
            _UserName =  getArguments().getString(EXTRA_USER_NAME, "");
            _ProfileBaseType = ProfileBaseType.USER;
        }
        else {
            // Assumes the host is an OmplayActivity. The account may be an empty string here when
            // nobody is signed in yet.
            _UserAccount = ((OmplayActivity)getActivity()).getMyAccount();
            _ProfileBaseType = ProfileBaseType.OWNER;
        }

        _FragmentManager = getActivity().getFragmentManager();
        _OmletHelper = OmletApiManager.getInstance();
        // Layouts, ids, strings and colors are all looked up by name through ResUtil, not through
        // generated resource constants.
        View view = inflater.inflate(ResUtil.getLayout(_Activity, "omp_fragment_profile"), container, false);

        _TitleTextView = (TextView) view.findViewById(ResUtil.getId(_Activity,"title"));
        _BackImageButton = (ImageButton)view.findViewById(ResUtil.getId(_Activity,"image_button_back"));
        _ItemsView = (RecyclerView)view.findViewById(ResUtil.getId(_Activity,"items_container"));
        _TwoColumnLayoutManager = new GridLayoutManager(getActivity(), 2);
        _OneColumnLayoutManager = new GridLayoutManager(getActivity(), 1);
        _ItemsView.setLayoutManager(_TwoColumnLayoutManager);

        // The footer is inflated without a parent because the adapters attach it as a list item.
        _FooterView = inflater.inflate(ResUtil.getLayout(_Activity, "omp_profile_footer"), null);
        _EmptyText = (TextView)_FooterView.findViewById(ResUtil.getId(_Activity,"empty_text"));
        _FindUserView = _FooterView.findViewById(ResUtil.getId(_Activity,"view_group_find_user"));

        // The owner header provides the name-edit, camera and tutorial views. The user header
        // provides the follow buttons. Only the matching set is looked up below.
        if(_ProfileBaseType == ProfileBaseType.OWNER)
            _HeaderView = inflater.inflate(ResUtil.getLayout(_Activity, "omp_profile_header"), null);
        else
            _HeaderView = inflater.inflate(ResUtil.getLayout(_Activity, "omp_profile_user_header"), null);

        _ProfileImageView = (ImageView)_HeaderView.findViewById(ResUtil.getId(_Activity,"user_profile_image"));
        // A placeholder picture, cropped to a circle, is shown until getUserProfile loads the real
        // one.
        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                ResUtil.getDrawable(_Activity, "omp_btn_loadingheadpic_onpost"), null);
        _ProfileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));



        _NameEditText = (EditText)_HeaderView.findViewById(ResUtil.getId(_Activity,"user_profile_name"));
        _OmletIdText = (TextView)_HeaderView.findViewById(ResUtil.getId(_Activity,"user_omlet_id"));
        _OmletIdSection = _HeaderView.findViewById(ResUtil.getId(_Activity,"omlet_id_section"));



        if(_ProfileBaseType == ProfileBaseType.OWNER) {
            _TitleTextView.setText(_Activity.getString(ResUtil.getString(_Activity, "omp_profileFragment_me")));

            _NameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action sends the name. Returning false leaves the event
                    // unconsumed, so the editor's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        setUserName(v.getText().toString());
                    }
                    return false;
                }
            });

            _NameEditButton = (ImageButton)_HeaderView.findViewById(ResUtil.getId(_Activity,"user_profile_name_edit_btn"));
            _NameEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Focus moves first so that the forced soft keyboard opens for the name field.
                    _NameEditText.requestFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(_NameEditText,
                            InputMethodManager.SHOW_FORCED);
                }
            });

            // A tap on the camera area starts the capture. The photo comes back through
            // onActivityResult, not through this listener.
            View camView = _HeaderView.findViewById(ResUtil.getId(_Activity,"cam_view_group"));
            camView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeProfilePicture();
                }
            });

            // The tutorial overlays exist only in OWNER mode. onStart touches them only in that
            // mode.
            _TutorialNameView = _HeaderView.findViewById(ResUtil.getId(_Activity,"view_group_tutorial_profile_name"));
            _TutorialPictureView = _HeaderView.findViewById(ResUtil.getId(_Activity,"view_group_tutorial_profile_picture"));

        }
        else if(_ProfileBaseType == ProfileBaseType.USER) {
            // The title becomes the user name followed by the localized profile suffix, or is
            // empty when the name is null.
            _TitleTextView.setText(_UserName == null ? ""
                    : _UserName + _Activity.getString(ResUtil.getString(_Activity, "omp_profileFragment_profile")));
            _BackImageButton.setVisibility(View.VISIBLE);
            _BackImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });

            _AddFollow = _HeaderView.findViewById(ResUtil.getId(_Activity,"add_follow_btn"));
            _CancelFollow = _HeaderView.findViewById(ResUtil.getId(_Activity,"cancel_follow_btn"));

            // The activity is captured here so the string lookup inside the service callback has a
            // Context.
            final Activity context = getActivity();
            _AddFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow flow. If the host's account is empty, the user is not signed in: a
                    // toast is shown and SigninActivity opens on the UI thread, and nothing is
                    // sent. Otherwise the follow call runs, and only on success is isUserFollow
                    // set and the buttons updated. A LongdanException is printed and the buttons
                    // stay as they were.
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi omletApi) {
                            if(((OmplayActivity)getActivity()).getMyAccount().isEmpty()) {
                                if(getActivity()!= null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(
                                                    getActivity(), context.getString(ResUtil.getString(_Activity, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                            Intent signin = new Intent(getActivity(), SigninActivity.class);
                                            getActivity().startActivity(signin);
                                        }
                                    });
                                }
                                return;
                            }
                            try {
                                ((OmlibService)omletApi).getLdClient().Games.followUser(_UserAccount, true);
                                isUserFollow = true;
                                SetFollowBtn();
                            } catch (LongdanException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                }
            });

            _CancelFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unfollow updates the flag and the buttons at once, before the server call
                    // runs. A failed call is only printed and does not restore the Add button.
                    isUserFollow = false;
                    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                        @Override
                        public void run(OmletApi omletApi) {
                            try {
                                ((OmlibService)omletApi).getLdClient().Games.followUser(_UserAccount, false);
                            } catch (LongdanException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                    SetFollowBtn();
                }
            });
            // isUserFollow starts false, so Add is shown until the follow-list scan in
            // getUserAccount finds this account.
            SetFollowBtn();
        }


        // The tab bar is inflated into the header's tab container. Every tab view below is then
        // looked up inside that container.
        ViewGroup tabViewGroup = (ViewGroup)_HeaderView.findViewById(ResUtil.getId(_Activity,"view_group_tab"));
        View v = inflater.inflate(ResUtil.getLayout(_Activity, "omp_profile_tab"), null);
        tabViewGroup.addView(v);


        _UploadText = (TextView)tabViewGroup.findViewById(ResUtil.getId(_Activity,"upload_text"));
        _FansText = (TextView)tabViewGroup.findViewById(ResUtil.getId(_Activity,"fans_text"));
        _FollowText = (TextView)tabViewGroup.findViewById(ResUtil.getId(_Activity,"follow_text"));
        _UploadCount = (TextView)tabViewGroup.findViewById(ResUtil.getId(_Activity,"upload_count"));
        _FansCount = (TextView)tabViewGroup.findViewById(ResUtil.getId(_Activity,"fans_count"));
        _FollowCount = (TextView)tabViewGroup.findViewById(ResUtil.getId(_Activity,"follow_count"));
        _UploadLine = tabViewGroup.findViewById(ResUtil.getId(_Activity,"upload_line"));
        _FansLine = tabViewGroup.findViewById(ResUtil.getId(_Activity,"fans_line"));
        _FollowLine = tabViewGroup.findViewById(ResUtil.getId(_Activity,"follow_line"));

        _UploadView = tabViewGroup.findViewById(ResUtil.getId(_Activity,"user_profile_upload"));
        _UploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetProfileTab(ProfileTab.UPLOAD);
            }
        });


        _FansView = tabViewGroup.findViewById(ResUtil.getId(_Activity,"user_profile_fans"));
        _FansView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetProfileTab(ProfileTab.FANS);
            }
        });

        _FollowView = tabViewGroup.findViewById(ResUtil.getId(_Activity,"user_profile_follow"));
        _FollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetProfileTab(ProfileTab.FOLLOW);
            }
        });

        // Empty lists and adapters let SetProfileTab run before any server data has arrived.
        _Items = new ArrayList<LDProtocols.LDPostContainer>();
        _ItemsAdapter = new MediaItemAdapter(getActivity(), _Items, true, _OmletHelper, _HeaderView, _FooterView);


        _FansItems = new ArrayList<LDProtocols.LDUser>();
        _FansAdapter = new UserItemAdapter(getActivity(), _FansItems, _OmletHelper, _HeaderView, _FooterView);

        _FollowItems = new ArrayList<LDProtocols.LDUser>();
        _FollowsAdapter = new UserItemAdapter(getActivity(), _FollowItems, _OmletHelper, _HeaderView, _FooterView );


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera request is handled. The "data" extra of an image-capture result
        // is the small bitmap the camera app returns. Nothing is uploaded here; the flag defers
        // the upload to onResume, which runs after this callback when the fragment returns.
        if (requestCode == OmplayActivity.REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            _DoSetProfile = true;
            _ProfileBitmapToSend = (Bitmap) extras.get("data");
        }
    }

    /**
     * Posts the visibility change to the UI thread because the follow click calls it from a
     * service callback. It does nothing once detached. It uses views that exist only in USER mode.
     */
    private void SetFollowBtn( ){
        final Activity activity = _Activity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isUserFollow) {
                    _AddFollow.setVisibility(View.GONE);
                    _CancelFollow.setVisibility(View.VISIBLE);
                }
                else{
                    _AddFollow.setVisibility(View.VISIBLE);
                    _CancelFollow.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Resets all three labels and counts to gray and hides every underline, then highlights the
     * chosen tab. It also swaps the layout manager and adapter and refreshes that tab's count and
     * empty message in the footer. Counts are read from the current list fields, so they reflect
     * the latest server lists.
     */
    private void SetProfileTab(ProfileTab profileTab) {
        _CurrentTab = profileTab;
        _UploadText.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_gray_text_70706f")));
        _FansText.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_gray_text_70706f")));
        _FollowText.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_gray_text_70706f")));
        _UploadCount.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_gray_text_70706f")));
        _FansCount.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_gray_text_70706f")));
        _FollowCount.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_gray_text_70706f")));

        _UploadLine.setVisibility(View.INVISIBLE);
        _FansLine.setVisibility(View.INVISIBLE);
        _FollowLine.setVisibility(View.INVISIBLE);

        switch (profileTab) {
            case UPLOAD:
                _UploadText.setTextColor(getResources().getColor(ResUtil.getColor(_Activity,"omp_omlet_blue")));
                _UploadCount.setTextColor(getResources().getColor(ResUtil.getColor(_Activity,"omp_omlet_blue")));
                _UploadLine.setVisibility(View.VISIBLE);

                _ItemsView.setLayoutManager(_TwoColumnLayoutManager);
                _ItemsView.setAdapter(_ItemsAdapter);
                ((GridLayoutManager)_TwoColumnLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return _ItemsAdapter.isHeader(position) ? ((GridLayoutManager) _TwoColumnLayoutManager).getSpanCount() : 1;
                    }
                });
                // The count is the list size as text; for example, five posts show "5".
                _UploadCount.setText( _Items.size() + "");
                _FindUserView.setVisibility(View.GONE);
                // The empty message lives in the shared footer, so it must be set or hidden on
                // every tab switch.
                if(_Items.size() == 0) {
                    _EmptyText.setVisibility(View.VISIBLE);
                    _EmptyText.setText(_Activity.getString(ResUtil.getString(_Activity, "omp_profileFragment_no_videos_yet")));
                }
                else {
                    _EmptyText.setVisibility(View.GONE);
                }
                break;
            case FANS:  // 팬들
                _FansText.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_omlet_blue")));
                _FansCount.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_omlet_blue")));
                _FansLine.setVisibility(View.VISIBLE);

                _ItemsView.setLayoutManager(_OneColumnLayoutManager);
                _ItemsView.setAdapter(_FansAdapter);
                _FansCount.setText( _FansItems.size() + "");
                _FindUserView.setVisibility(View.GONE);
                if(_FansItems.size() == 0) {
                    _EmptyText.setVisibility(View.VISIBLE);
                    _EmptyText.setText(_Activity.getString(ResUtil.getString(_Activity, "omp_profileFragment_no_followers_yet")));
                }
                else {
                    _EmptyText.setVisibility(View.GONE);
                }
                break;
            // Here the find-user view is hidden only when the list is non-empty. With an empty
            // list its visibility is left as before.
            case FOLLOW: //팔로우
                _FollowText.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_omlet_blue")));
                _FollowCount.setTextColor(getResources().getColor( ResUtil.getColor(_Activity,"omp_omlet_blue")));
                _FollowLine.setVisibility(View.VISIBLE);

                _ItemsView.setLayoutManager(_OneColumnLayoutManager);
                _ItemsView.setAdapter(_FollowsAdapter);
                _FollowCount.setText( _FollowItems.size() + "");
                if(_FollowItems.size() == 0) {
                    _EmptyText.setVisibility(View.VISIBLE);
                    _EmptyText.setText(_Activity.getString(ResUtil.getString(_Activity, "omp_profileFragment_following_no_one_yet")));
                }
                else {
                    _EmptyText.setVisibility(View.GONE);
                    _FindUserView.setVisibility(View.GONE);
                }
                 break;
            default:
                break;
        }
    }



    /**
     * Connects the service before getUserAccount queues work on it. Passing true means a
     * signed-out owner is sent to the sign-in screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Activity context = getActivity();
        _OmletHelper.connect(context);
        getUserAccount(true);

        // The tutorial runs once: the preference is checked here and set at the end of this block.
        // A touch on the list or the end of the animation hides it.
        if(!OmpPreferences.getTutorialNamePref(getActivity()) && _ProfileBaseType == ProfileBaseType.OWNER){
            _ItemsView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    closeTutorialView();
                    return false;
                }
            });
            _TutorialNameView.setVisibility(View.VISIBLE);
            _TutorialPictureView.setVisibility(View.VISIBLE);

            // One Animation object drives both overlays, so its end listener fires once and closes
            // both.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), ResUtil.getAnim(_Activity, "omp_tutorial_right_to_left"));
            _TutorialNameView.startAnimation(animation);
            _TutorialPictureView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    closeTutorialView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            OmpPreferences.setTutorialNamePref(getActivity(), true);
        }
    }

    /**
     * Inside a service callback, this launches up to three AsyncTasks: the shown account's wall,
     * the accounts it follows, and, in USER mode, the accounts the signed-in user follows. Each
     * task checks isResumed in onPostExecute before touching views. doSigninIfNeeded decides
     * whether a signed-out owner is redirected to sign in.
     */
    public void getUserAccount(final boolean doSigninIfNeeded) {
        final Activity context = getActivity();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                // Only OWNER mode stops when signed out; USER mode continues to load the other
                // account's lists.
                if (omletApi.auth().getAccount() == null && _ProfileBaseType == ProfileBaseType.OWNER) {
                    if(getActivity() != null && doSigninIfNeeded) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(
                                        getActivity(), context.getString(ResUtil.getString(_Activity, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                                Intent signin = new Intent(getActivity(), SigninActivity.class);
                                getActivity().startActivity(signin);

                            }
                        });
                    }
                    return;
                }


                // Wall task. It records the signed-in account in the host if it is still empty
                // and, in OWNER mode, adopts it as the shown account. It then fetches and sorts
                // the posts. It returns true only if the fetch succeeded and the fragment is still
                // attached.
                new AsyncTask<Void, Void, Boolean>() {
                    protected Boolean doInBackground(Void... voids) {
                        final OmplayActivity activity = (OmplayActivity) _Activity;
                        if (activity == null) {
                            return false;
                        }
                        if(activity.getMyAccount().isEmpty()) {
                            String account = omletApi.auth().getAccount();
                            activity.setMyAccount(account);
                            if(_ProfileBaseType == ProfileBaseType.OWNER) {
                                _UserAccount = account;
                            }
                        }
                        if(_UserAccount != null) {
                            try {
                                LDProtocols.LDWallResponse wallResponse =
                                        ((OmlibService) omletApi).getLdClient().Games.getUserWall(_UserAccount, null, 100);
                                _Items = wallResponse.Wall.Posts;
                                // Sorts the returned list in place with UIHelper's creation-date
                                // comparator.
                                Collections.sort(_Items, UIHelper.LDPostCreationDateComparator);

                                if (getActivity() != null) {
                                    _ItemsAdapter = new MediaItemAdapter(getActivity(), _Items, true, _OmletHelper, _HeaderView, _FooterView);
                                    return true;
                                }
                            } catch (LongdanException e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean wallResponse) {
                        if (wallResponse) {
                            if (!isResumed()) {
                                return;
                            }

                            // Selecting UPLOAD here means every successful wall load switches the
                            // visible tab back to uploads.
                            _UploadCount.setText(_Items.size() + "");
                            SetProfileTab(ProfileTab.UPLOAD);
                        }
                    }
                }.execute();

                // Follow-list task. It repeats the account fill-in so that it does not depend on
                // the wall task having run first.
                new AsyncTask<Void, Void, Boolean>() {
                    protected Boolean doInBackground(Void... voids) {

                        final OmplayActivity activity = (OmplayActivity)_Activity;
                        if (activity == null) {
                            return false;
                        }
                        if(activity.getMyAccount().isEmpty()) {
                            String account = omletApi.auth().getAccount();
                            activity.setMyAccount(account);
                            if(_ProfileBaseType == ProfileBaseType.OWNER) {
                                _UserAccount = account;
                            }
                        }
                        if(_UserAccount != null) {
                            try {
                                LDProtocols.LDGetAccountsFollowedResponse accountsFollowedResponse =
                                        ((OmlibService) omletApi).getLdClient().Games.getAccountsFolowed(_UserAccount, null, 100);
                                _FollowItems = accountsFollowedResponse.AccountsFollowed;

                                if (getActivity() != null) {

                                    _FollowsAdapter = new UserItemAdapter(getActivity(),
                                            _FollowItems,
                                            _OmletHelper, _HeaderView, _FooterView);

                                    return true;
                                }
                            } catch (LongdanException e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean accountsFollowedResponse) {
                        if (accountsFollowedResponse) {
                            if (!isResumed()) {
                                return;
                            }
                            // This runs only in OWNER mode on the onResume path, where
                            // doSigninIfNeeded is false because the account was still unknown. It
                            // does the work onResume skipped: it uploads a pending picture or
                            // loads the profile.
                            if( _ProfileBaseType == ProfileBaseType.OWNER && doSigninIfNeeded == false) {
                                if(_DoSetProfile){
                                    _DoSetProfile = false;
                                    // A mutable copy is drawn into the circle, which leaves
                                    // _ProfileBitmapToSend itself for the upload.
                                    _ProfileImageView.setImageBitmap(UIHelper.getCircleBitmap(_ProfileBitmapToSend.copy(_ProfileBitmapToSend.getConfig(), true)));
                                    serverSetProfilePicture(_ProfileBitmapToSend);
                                }
                                else {
                                    getUserProfile();
                                }
                            }

                            _FollowCount.setText(_FollowItems.size() + "");
                        }
                    }
                }.execute();

                // USER mode only. This fetches the signed-in user's own follow list to decide
                // whether the shown account is already followed.
                if(_ProfileBaseType==ProfileBaseType.USER) {
                    new AsyncTask<Void, Void, Boolean>() {
                        protected Boolean doInBackground(Void... voids) {
                            String account=omletApi.auth().getAccount();
                            try {
                                LDProtocols.LDGetAccountsFollowedResponse accountsFollowedResponse =
                                        ((OmlibService) omletApi).getLdClient().Games.
                                                getAccountsFolowed(account, null, 100);
                                _MyFollowItems = new
                                        ArrayList<LDProtocols.LDUser>();
                                _MyFollowItems =
                                        accountsFollowedResponse.AccountsFollowed;
                            } catch (LongdanException e) {
                                e.printStackTrace();
                                return false;
                            }

                            return true;
                        }

                                @Override
                                protected void onPostExecute(Boolean accountsFollowedResponse) {
                                    if (accountsFollowedResponse) {
                                        if (!isResumed()) {
                                            return;
                                        }
                                        // Exact string match on the account. A match sets the flag
                                        // to true; no case here sets it back to false.
                                        for (LDProtocols.LDUser user : _MyFollowItems) {
                                            if(user.Account.compareTo(_UserAccount) == 0)
                                            {
                                                isUserFollow = true;
                                                break;
                                            }
                                        }
                                        SetFollowBtn();
                                    }
                                }
                            }.
                                    execute();
                        }
            }

        });
    }

    /**
     * Animations are cleared before hiding so a running animation stops drawing the overlays.
     * Because this can run from both a touch and the animation end, a second call only repeats the
     * same state.
     */
    private void closeTutorialView() {
        _TutorialNameView.clearAnimation();
        _TutorialPictureView.clearAnimation();
        _TutorialNameView.setVisibility(View.GONE);
        _TutorialPictureView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cached name and hash let a recreated fragment show them before the profile lookup
        // finishes.
        outState.putString(EXTRA_CACHED_PROFILE_NAME, _CachedProfileName);
        outState.putByteArray(EXTRA_CACHED_PROFILE_PICTURE_HASH, _CachedProfilePictureHash);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on first creation, in which case the caches stay null.
        if (savedInstanceState != null) {
            _CachedProfileName = savedInstanceState.getString(EXTRA_CACHED_PROFILE_NAME);
            _CachedProfilePictureHash = savedInstanceState.getByteArray(EXTRA_CACHED_PROFILE_PICTURE_HASH);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, SetFollowBtn and the ui helpers return early instead of posting to a gone
        // activity.
        this._Activity = null;
    }

    /**
     * A null name leaves the views untouched. This matters because getUserProfile passes the
     * cached name, which is null on first open.
     */
    private void uiSetName(final String name) {
        // The activity is copied into a local so the runnable keeps using it even if onDetach
        // clears the field meanwhile.
        final Activity activity = _Activity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (name != null) {
                    _NameEditText.setText(name);
                    if(_ProfileBaseType == ProfileBaseType.OWNER) {
                        _TitleTextView.setText(activity.getString(ResUtil.getString(activity, "omp_profileFragment_me")));
                    }
                    else if(_ProfileBaseType == ProfileBaseType.USER) {
                        _TitleTextView.setText(name + activity.getString(ResUtil.getString(activity, "omp_profileFragment_profile")));
                    }
                }
            }
        });
    }

    /**
     * The Omlet id section is revealed only when an id is supplied, so it stays hidden for
     * profiles without an omlet identity.
     */
    private void uiSetOmletId(final String id) {
        if (_Activity == null) {
            return;
        }
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id != null) {
                    _OmletIdText.setText(id);
                    _OmletIdSection.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Puts the circular placeholder back into the profile image on the UI thread; it does nothing
     * when detached.
     */
    private void uiSetThumbnailDefault()
    {
        final Context context = _Activity;
        if (context == null) {
            return;
        }
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                        ResUtil.getDrawable(_Activity, "omp_btn_loadingheadpic_onpost"), null);

                _ProfileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));
            }
        });
    }

    /**
     * Works in two phases. It first shows the cached name and picture at once, then looks up the
     * profile through the service and updates each one only when it differs. For example, cached
     * "Ann" with server "Ann" changes nothing, while server "Bo" updates both the cache and the
     * view.
     */
    private void getUserProfile() {
        uiSetName(_CachedProfileName);
        BitmapLoader.loadProfile(_CachedProfilePictureHash, _ProfileImageView, _Activity, null);

        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi){
                byte[] profilePictureHash = null;
                LDProtocols.LDContactProfile profile = null;
                // A NetworkException is swallowed. profile then stays null and nothing below runs,
                // so the cached display remains.
                try {
                    profile = ((OmlibService)omletApi).getLdClient().Identity.lookupProfileForAccount(_UserAccount);
                    profilePictureHash = ((OmlibService)omletApi).getLdClient().Blob.hashFromLongdanUrl(profile.ProfilePictureLink);
                } catch (NetworkException e) {
                }

                if (profile != null) {
                    // Both branches store and show the new name. The null check only keeps equals
                    // from being called on a null cache.
                    if (_CachedProfileName == null) {
                        _CachedProfileName = profile.Name;
                        uiSetName(profile.Name);
                    } else  if (!_CachedProfileName.equals(profile.Name)) {
                        _CachedProfileName = profile.Name;
                        uiSetName(profile.Name);
                    }
                    // Arrays.equals compares hash contents, so an equal hash in a new array does
                    // not trigger a reload.
                    if (_CachedProfilePictureHash == null) {
                        _CachedProfilePictureHash = profilePictureHash;
                        BitmapLoader.loadProfile(profilePictureHash, _ProfileImageView, _Activity, null);
                    } else if (!Arrays.equals(_CachedProfilePictureHash, profilePictureHash)) {
                        _CachedProfilePictureHash = profilePictureHash;
                        BitmapLoader.loadProfile(profilePictureHash, _ProfileImageView, _Activity, null);
                    }

                    // The first identity whose type matches "omlet", ignoring case, supplies the
                    // shown id. The return ends the callback after that match.
                    for (LDProtocols.LDIdentity ident : profile.Identities) {
                        if ("omlet".equalsIgnoreCase(ident.Type)) {
                            uiSetOmletId(ident.Principal);
                            return;
                        }
                    }
                }
            }
        });

    }

    /**
     * Returns a new list in reverse order, for example [a, b, c] to [c, b, a]. A null input gives
     * an empty list, and the input list is not modified.
     */
    private List<LDProtocols.LDPostContainer> reverseLDPostContainerList(List<LDProtocols.LDPostContainer> posts){
        List<LDProtocols.LDPostContainer>  reversedList= new ArrayList<>();

        if(posts != null) {
            int postCount = posts.size();
            for (int i = 0; i < postCount; i++) {
                reversedList.add(posts.get(postCount - 1 - i));
            }
        }
        return reversedList;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Disconnect pairs with the connect in onStart. The image is cleared while stopped, and
        // onResume loads it again.
        _OmletHelper.disconnect(getActivity());
        _ProfileImageView.setImageBitmap(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the messaging layer the screen is active; onPause sends the matching paused call.
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityResumed();
            }
        });
        // In USER mode with no known signed-in account, this fills the host's account from auth so
        // the follow click's sign-in check can see it.
        if(_ProfileBaseType == ProfileBaseType.USER && ((OmplayActivity)getActivity()).getMyAccount().isEmpty()) {
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omletApi) {
                    String account = omletApi.auth().getAccount();
                    ((OmplayActivity) getActivity()).setMyAccount(account);
                }
            });
        }
        // With a known account, this uploads a pending photo or refreshes the profile. With none,
        // which happens in OWNER mode before sign-in is resolved, getUserAccount(false) runs
        // without redirecting, and its follow-list task does the profile work once the account is
        // known.
        if (_UserAccount != null && !_UserAccount.isEmpty()) {
            if (_DoSetProfile) {
                _DoSetProfile = false;
                // As in the follow-list task, a mutable copy is shown while the original bitmap is
                // uploaded.
                _ProfileImageView.setImageBitmap(UIHelper.getCircleBitmap(_ProfileBitmapToSend.copy(_ProfileBitmapToSend.getConfig(), true)));
                serverSetProfilePicture(_ProfileBitmapToSend);
            } else {
                getUserProfile();
            }
        }
        else {
            getUserAccount(false);
        }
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
     * Click listener that asks the host activity to show its ADDFOLLOWUSER screen.
     */
    private View.OnClickListener openAddFollowUser = new View.OnClickListener() {
        public void onClick(View view) {
            ((OmplayActivity)getActivity()).showScreen(OmplayActivity.ScreenType.ADDFOLLOWUSER);
        }
    };

    /**
     * Shows a dialog with a person-name text field. OK sends the typed text through setUserName,
     * and Cancel just closes the dialog.
     */
    private void promptUserName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(_Activity.getString(ResUtil.getString(_Activity, "omp_profileFragment_enter_profile_name")));
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        builder.setView(input);
        builder.setPositiveButton( _Activity.getString(ResUtil.getString(_Activity, "omp_dialog_ok")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setUserName(input.getText().toString());
            }
        });
        builder.setNegativeButton( _Activity.getString(ResUtil.getString(_Activity, "omp_dialog_cancel")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void takeProfilePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The resolveActivity check means nothing happens when no camera app can handle the
        // intent. Starting from the fragment routes the result to this fragment's
        // onActivityResult.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, OmplayActivity.REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Only sends the nickname to the service. The edit field already shows the typed text, and
     * _CachedProfileName catches up on the next getUserProfile.
     */
    private void setUserName(final String username) {
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                omletApi.identity().setUserNickname(username);
            }
        });
    }

    /**
     * Crops the bitmap to a centered square, compresses it to JPEG at quality 85 and uploads the
     * bytes. For example, a 160x120 image gives minEdge 120 and an x offset of (160-120)/2 = 20,
     * so the 120x120 square starts at x 20. A 120x160 image is cropped at y 20 instead. A square
     * image takes the else branch with offset 0.
     */
    private void serverSetProfilePicture(final Bitmap bitmap) {
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                // The starting value 100 is overwritten in both branches before use.
                int minEdge = 100;
                Bitmap thumbnailBitmap = null;
                if(bitmap.getWidth() > bitmap.getHeight()) {
                    minEdge = bitmap.getHeight();
                    thumbnailBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - bitmap.getHeight()) / 2, 0, minEdge, minEdge);
                }
                else {
                    minEdge = bitmap.getWidth();
                    thumbnailBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - bitmap.getWidth()) / 2, minEdge, minEdge);
                }

                ByteArrayOutputStream thumbnailByteArrayOutputStream = new ByteArrayOutputStream();
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbnailByteArrayOutputStream);
                final byte[] thumbnailByteArray = thumbnailByteArrayOutputStream.toByteArray();

                InputStream thumbnailInput = new ByteArrayInputStream(thumbnailByteArray);
                try {
                    omletApi.identity().setUserProfileImage(thumbnailInput);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared whether or not the upload succeeded, so a later resume never sends
                    // the same picture again.
                    _ProfileBitmapToSend = null;
                }
            }
        });
    }

}
