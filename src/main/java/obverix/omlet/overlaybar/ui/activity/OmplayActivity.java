/*
 * Hosts a full-screen, tabbed browser of Omlet content. onCreate wires four tab buttons and a
 * sign-in button, and every navigation then goes through showScreen, which builds the fragment for
 * a ScreenType and puts it into the content frame. Tab screens replace the fragment tagged content
 * and clear the back stack, while detail screens hide the current fragment and are pushed onto the
 * back stack, which onBackPressed unwinds one step at a time. The API manager is connected in
 * onStart and disconnected in onStop, and fragments can resize the content frame through
 * setOverlayToFullScreen and showOverlayDefaultSize.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import obverix.omlet.overlaybar.ui.fragment.AddFollowUserFragment;
import obverix.omlet.overlaybar.ui.fragment.FollowingFragment;
import obverix.omlet.overlaybar.ui.fragment.LatestFragment;
import obverix.omlet.overlaybar.ui.fragment.NotificationFragment;
import obverix.omlet.overlaybar.ui.fragment.ProfileFragment;
import obverix.omlet.overlaybar.ui.fragment.ScreenshotDetailsFragment;
import obverix.omlet.overlaybar.ui.fragment.ShareToPeopleFragment;
import obverix.omlet.overlaybar.ui.fragment.VideoDetailsFragment;
import obverix.omlet.overlaybar.ui.fragment.VideosByTagFragment;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.client.ClientAuthUtils;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class OmplayActivity extends Activity {

    /**
     * When the launching intent carries this extra, showScreen copies it as package_id into the
     * arguments of the Latest and videos-by-tag fragments.
     */
    public static final String EXTRA_PACKAGE_ID = "extra_package_id";

    /**
     * Tab buttons and their active overlays; a tab screen hides all the overlays and then shows
     * only its own, so only that tab looks selected.
     */
    View _SignInButton, _LatestTab, _FollowingTab, _ProfileTab, _NotificationsTab, _LatestTabOverlay, _FollowingTabOverlay, _ProfileTabOverlay, _NotificationsTabOverlay;
    View _CloseFrame;
    View _TutorialView;
    View _TutorialProfileView;
    TextView _NotiCount;
    RelativeLayout _ContentFrame;
    /**
     * Layout params of the content frame as inflated, kept so showOverlayDefaultSize can put them
     * back after setOverlayToFullScreen has replaced them.
     */
    ViewGroup.LayoutParams _ContentContainerLayoutParams;
    OmletApiManager apiManager = OmletApiManager.getInstance();
    public static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * LATEST, FOLLOWING, NOTIFICATION and PROFILE without arguments act as tabs in showScreen; the
     * detail types are pushed over the current screen.
     */
    public enum ScreenType {
        LATEST, POPULAR, FOLLOWING, PROFILE, NOTIFICATION, VIDEODETAILS, VIDEOSTAGGED, SCREENSHOT_DETAILS, ADDFOLLOWUSER, SHARE_PEOPLE
    }

    /**
     * A tab fragment placed under the content tag can implement this to be told before
     * onBackPressed pops the back stack.
     */
    public interface  OnBackPressedListener{
        void onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because showScreen, called later in onCreate, relies on it.
        _FragmentManager = getFragmentManager();

        // requestWindowFeature has to run before setContentView or Android throws; the full-screen
        // flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResUtil.getLayout(this, "omp_omplay_frame"));

        // Clicks on the close frame finish the activity; setOverlayToFullScreen hides this view,
        // which puts the handler out of reach until showOverlayDefaultSize.
        _CloseFrame = findViewById(ResUtil.getId(this, "close_frame"));
        _CloseFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissActivity();
            }
        });

        _TutorialView = findViewById(ResUtil.getId(this, "view_group_tutorial"));
        _TutorialProfileView = findViewById(ResUtil.getId(this, "view_group_tutorial_profile"));
        _ContentFrame = (RelativeLayout) findViewById(ResUtil.getId(this, "content_frame"));
        // Captured before anything changes the frame's layout, so it holds the inflated size.
        _ContentContainerLayoutParams = _ContentFrame.getLayoutParams();

        _SignInButton = findViewById(ResUtil.getId(this, "button0"));
        _LatestTab = findViewById(ResUtil.getId(this, "button1"));
        _FollowingTab = findViewById(ResUtil.getId(this, "button3"));
        _ProfileTab = findViewById(ResUtil.getId(this, "button4"));
        _NotificationsTab = findViewById(ResUtil.getId(this, "button5"));

        _LatestTabOverlay = findViewById(ResUtil.getId(this, "button1_active_overlay"));
        _FollowingTabOverlay = findViewById(ResUtil.getId(this, "button3_active_overlay"));
        _ProfileTabOverlay = findViewById(ResUtil.getId(this, "button4_active_overlay"));
        _NotificationsTabOverlay = findViewById(ResUtil.getId(this, "button5_active_overlay"));


        _SignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account check runs inside apiManager.run, which hands the callback an
                // OmletApi; with no account the sign-in activity is started, otherwise a toast
                // says the user is already signed in.
                apiManager.run(new ServiceRunnable<OmletApi>() {
                    public void run(OmletApi api) {
                        if (api.auth().getAccount() == null) {
                            Intent intent = new Intent(getApplicationContext(), SigninActivity.class);
                            startActivity(intent);
                        } else {
                            // The toast is posted through runOnUiThread so it is shown on the UI
                            // thread, whatever thread the callback arrives on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ResUtil.getString yields a resource id here, which
                                    // Activity.getString turns into the text.
                                    Toast.makeText(OmplayActivity.this,
                                            getString(ResUtil.getString(OmplayActivity.this, "omp_already_signed_in")), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        });

        _SignInButton.setLongClickable(true);
        _SignInButton.setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {

                // promptLogout is given a callback that finishes this activity.
                ClientAuthUtils.promptLogout(apiManager,OmplayActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        OmplayActivity.this.finish();
                    }
                });

                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });

        _LatestTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(ScreenType.LATEST);
            }
        });
        _FollowingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(ScreenType.FOLLOWING);
            }
        });
        _ProfileTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(ScreenType.PROFILE);
            }
        });
        _NotificationsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the notifications tab hides the unread badge.
                _NotiCount.setVisibility(View.GONE);
                showScreen(ScreenType.NOTIFICATION);
            }
        });

        // The starting screen; the LATEST branch never touches _NotiCount, so showing it before
        // the badge is looked up causes no null access.
        showScreen(ScreenType.LATEST);

        _NotiCount = (TextView)findViewById(ResUtil.getId(this, "noti_count"));
        int notiCount = 7;
        _NotiCount.setText(notiCount + "");
        _NotiCount.setVisibility(notiCount > 0 ? View.VISIBLE : View.GONE);

        apiManager = OmletApiManager.getInstance();

    }

    public void dismissActivity() {
        finish();
    }


    /**
     * Builds the fragment for screenType and commits a transaction that shows it. Only the first
     * bundle in b is read, and a type with no case leaves fragment null, so nothing changes.
     * Example: from LATEST, showScreen(VIDEODETAILS, args) hides the Latest fragment, adds the
     * details fragment and pushes one back stack entry; pressing back pops it and Latest shows
     * again.
     */
    public void showScreen(ScreenType screenType, Bundle... b) {
        Fragment fragment = null;
        switch (screenType) {
            case LATEST:
                cleanButtonOverlay();
                _LatestTabOverlay.setVisibility(View.VISIBLE);
                fragment = new LatestFragment();

                // Without the extra the Latest fragment gets no arguments at all.
                if(getIntent().hasExtra(EXTRA_PACKAGE_ID)){
                    final Bundle args=new Bundle();
                    args.putString("package_id",getIntent().getStringExtra(EXTRA_PACKAGE_ID));
                    fragment.setArguments(args);
                }

                break;
            case FOLLOWING:
                cleanButtonOverlay();
                _FollowingTabOverlay.setVisibility(View.VISIBLE);
                fragment = new FollowingFragment();
                break;
            case PROFILE:
                fragment = new ProfileFragment();
                // With a bundle the profile opens as a pushed screen and the tab highlight stays
                // as it is; without one it acts as the Profile tab.
                if (b.length > 0) {
                    fragment.setArguments(b[0]);
                } else {
                    cleanButtonOverlay();
                    _ProfileTabOverlay.setVisibility(View.VISIBLE);
                }
                break;
            case NOTIFICATION:
                cleanButtonOverlay();
                _NotificationsTabOverlay.setVisibility(View.VISIBLE);
                fragment = new NotificationFragment();
                break;
            case VIDEODETAILS:
                fragment = new VideoDetailsFragment();
                if (b.length > 0) {
                    fragment.setArguments(b[0]);
                }
                break;
            case SCREENSHOT_DETAILS:
                fragment = new ScreenshotDetailsFragment();
                if (b.length > 0) {
                    fragment.setArguments(b[0]);
                }
                break;
            case VIDEOSTAGGED:
                fragment = new VideosByTagFragment();
                final Bundle args2;

                if (b.length > 0){
                    // The caller's bundle is copied, so adding package_id below leaves it
                    // unchanged.
                    args2=new Bundle(b[0]);
                }
                else {
                    args2=new Bundle();
                }

                if ( getIntent().hasExtra(EXTRA_PACKAGE_ID)){
                    args2.putString("package_id",getIntent().getStringExtra(EXTRA_PACKAGE_ID));
                }

                fragment.setArguments(args2);

                break;
            case ADDFOLLOWUSER:
                fragment = new AddFollowUserFragment();
                break;
            case SHARE_PEOPLE:
                fragment = new ShareToPeopleFragment();
                break;
        }
        if(fragment != null) {
            Fragment currentFragment = _FragmentManager.findFragmentById(_ContentFrame.getId());
            FragmentTransaction ft = _FragmentManager.beginTransaction();

            // The order is enter, exit, pop enter, pop exit, so these two screens slide in when
            // pushed and slide down when popped.
            if(fragment instanceof AddFollowUserFragment || fragment instanceof ShareToPeopleFragment){
                ft.setCustomAnimations(ResUtil.getAnim(this, "omp_slide_in"),ResUtil.getAnim(this, "omp_fade_out"),
                                       ResUtil.getAnim(this, "omp_fade_in"),ResUtil.getAnim(this,"omp_slide_down"));

            }

            // Pushed screens hide the current fragment rather than remove it, so it keeps its
            // state and comes back when the entry is popped.
            if(fragment instanceof VideoDetailsFragment || fragment instanceof ScreenshotDetailsFragment || fragment instanceof VideosByTagFragment || fragment instanceof AddFollowUserFragment || fragment instanceof ShareToPeopleFragment) {
                ft.hide(currentFragment);
                ft.add(_ContentFrame.getId(), fragment);
                ft.addToBackStack(null);
            }
            else if(fragment instanceof ProfileFragment && b.length > 0) {
                ft.hide(currentFragment);
                ft.add(_ContentFrame.getId(), fragment);
                ft.addToBackStack(null);
            } else {
                // Tab screens are placed under the content tag, which onBackPressed looks up. The
                // pop is queued before this commit, so all pushed screens are discarded and the
                // stack is empty once the new tab shows.
                ft.replace(_ContentFrame.getId(), fragment, "content");
                _FragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            ft.commit();
        }

    }

    private void cleanButtonOverlay() {
        _LatestTabOverlay.setVisibility(View.GONE);
        _FollowingTabOverlay.setVisibility(View.GONE);
        _ProfileTabOverlay.setVisibility(View.GONE);
        _NotificationsTabOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With nothing pushed, back closes the activity.
        if(_FragmentManager.getBackStackEntryCount()==0) {
            finish();
        }else{
            // The content-tagged fragment is the tab screen beneath the pushed ones; it is told
            // about the back press before one entry is popped.
            if(_FragmentManager.findFragmentByTag("content") instanceof OnBackPressedListener){
                ((OnBackPressedListener)_FragmentManager.findFragmentByTag("content")).onBackPressed();
            }
            _FragmentManager.popBackStack();
        }
    }

    public void setOverlayToFullScreen() {
        DisplayMetrics dm =  new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes the frame to the whole display and centres it; -1 is RelativeLayout.TRUE for
        // addRule.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        _ContentFrame.setLayoutParams(params);
        // The close frame stays hidden while the content fills the screen; showOverlayDefaultSize
        // restores both.
        _CloseFrame.setVisibility(View.GONE);
    }

    public void showOverlayDefaultSize() {
        _ContentFrame.setLayoutParams(_ContentContainerLayoutParams);
        _CloseFrame.setVisibility(View.VISIBLE);
    }

    private final String TagContent = "content";
    private FragmentManager _FragmentManager = null;
    private String _MyAccount = "";
    public void setMyAccount(String account) {
        // null is stored as an empty string, so getMyAccount never returns null.
        if(account==null){
            account="";
        }

        _MyAccount = account;
    }

    public String getMyAccount() {
        return _MyAccount;
    } 


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so the connection lasts only while the activity is
        // started.
        apiManager.connect(this);
        // The tutorial runs on the first start only: the preference is set to true right after the
        // animation starts, so later starts skip it even if this one is cut short.
        if (!OmpPreferences.getTutorialProfilePref(this)) {
            _TutorialView.setVisibility(View.VISIBLE);
            _TutorialView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    _TutorialView.setVisibility(View.GONE);
                    // Returning false leaves the touch unconsumed, so the tutorial overlay does
                    // not swallow it.
                    return false;
                }
            });
            Animation animation = AnimationUtils.loadAnimation(this, ResUtil.getAnim(this, "omp_tutorial_right_to_left"));
            _TutorialProfileView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the slide ends, the overlay is hidden even if it was never touched.
                    _TutorialProfileView.clearAnimation();
                    _TutorialView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            OmpPreferences.setTutorialProfilePref(this, true);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        apiManager.disconnect(this);
    }
}
