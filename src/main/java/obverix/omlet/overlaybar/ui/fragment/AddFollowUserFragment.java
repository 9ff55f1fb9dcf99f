/*
 * Shows a screen where the user types an id to look up and gets a result card with follow
 * controls. onCreate reads the user's own account from OmplayActivity and connects the shared
 * OmletApiManager, which onDestroy disconnects. onCreateView wires up the controls and queues a
 * background lookup of the user's own profile so that their omlet id can be added to a label. A
 * search starts from the keyboard's search action, or again on resume, and fills the card with the
 * typed text. The follow buttons shown here only change isUserFollow and which button is visible.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import obverix.longdan.LDProtocols;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class AddFollowUserFragment extends Fragment {

    public static final String TAG = "AddFollowUser";

    ImageButton _BackImageButton;
    ImageButton _SearchButton;
    ImageButton _CleanButton;
    EditText _SearchEditText;
    TextView _MyIdText;
    View _SearchResultView;
    TextView _NameText;
    View _AddFollow;
    View _CancelFollow;

    /**
     * Set in onCreate and compared with the typed text to tell when the user has searched for
     * themselves. The compareTo calls require it to be non-null.
     */
    String myAccount;
    /**
     * Filled in by the background lookup from the first identity whose type is "omlet", ignoring
     * case. It stays null if there is no such identity.
     */
    String myOmletId;
    /**
     * A local flag only. Every search result resets it to false.
     */
    boolean isUserFollow;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myAccount = ((OmplayActivity)getActivity()).getMyAccount();

        // Connecting here, in onCreate, comes before the run call queued in onCreateView.
        _OmletHelper = OmletApiManager.getInstance();
        _OmletHelper.connect(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_add_follow_user"), container, false);

        _BackImageButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "image_button_back"));
        _BackImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });


        _SearchButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "search_btn"));
        _SearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only focuses the field and opens the keyboard; the search itself starts
                // from the keyboard's search action.
                _SearchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(_SearchEditText, InputMethodManager.SHOW_FORCED);
            }
        });

        _CleanButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "cleantext_btn"));
        _CleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the box and hides the result card. searchUser shows this button again on
                // the next non-empty search.
                _CleanButton.setVisibility(View.INVISIBLE);
                _SearchEditText.setText("");
                _SearchEditText.clearFocus();
                _SearchResultView.setVisibility(View.GONE);
            }

        });

        _SearchEditText = (EditText) screen.findViewById(ResUtil.getId(getActivity(), "search_text"));
        _SearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns false in every case, so the event is never reported as consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // show search result while user click search button on software keyboard
                    searchUser();
                }
                return false;
            }
        });

        _MyIdText = (TextView) screen.findViewById(ResUtil.getId(getActivity(), "my_id_text"));
        // The label starts without an id. The background lookup later either appends the id or
        // hides the label.
        _MyIdText.setText(getText(ResUtil.getString(getActivity(), "omp_followUserFragment_your_id")));

        _SearchResultView = screen.findViewById(ResUtil.getId(getActivity(), "search_result"));

        ImageView profileImageView = (ImageView) screen.findViewById(ResUtil.getId(getActivity(), "user_profile_image"));
        Bitmap bm = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawable(getActivity(), "omp_btn_loadingheadpic_onpost"), null);
        profileImageView.setImageBitmap(UIHelper.getCircleBitmap(bm));
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is an exact, case-sensitive match with the user's own account. A match
                // opens the user's own profile with no bundle; any other text is passed on as the
                // account to show.
                if(_SearchEditText.getText().toString().compareTo(myAccount) == 0){
                    ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE);
                }
                else{
                    Bundle bundle = new Bundle();
                    bundle.putString("extraUserAccount", _SearchEditText.getText().toString());
                    ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
                }
            }
        });

        _NameText = (TextView) screen.findViewById(ResUtil.getId(getActivity(), "user_profile_name"));
        _AddFollow = screen.findViewById(ResUtil.getId(getActivity(), "add_follow_btn"));
        _CancelFollow = screen.findViewById(ResUtil.getId(getActivity(), "cancel_follow_btn"));
        _AddFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the local flag and the button visibility change here.
                isUserFollow = true;
                SetFollowBtn();
            }
        });
        _CancelFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserFollow = false;
                SetFollowBtn();
            }
        });

        // find out my omlet id.
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                // A NetworkException from the profile lookup leaves account null, and then nothing
                // is shown. If only the hash call fails, account is already set, so the id is
                // still looked for.
                LDProtocols.LDContactProfile account = null;
                byte[] hash = null;
                try {
                    account = ((OmlibService)omletApi).getLdClient().Identity.lookupProfileForAccount(myAccount);
                    hash = ((OmlibService)omletApi).getLdClient().Blob.hashFromLongdanUrl(account.ProfilePictureLink);
                } catch (NetworkException e) {}

                if( account != null)
                {
                    for (LDProtocols.LDIdentity ident : account.Identities) {
                        if ("omlet".equalsIgnoreCase(ident.Type)) {
                            myOmletId = ident.Principal;
                            break;
                        }
                    }

                    // getActivity returns null if the fragment was detached before the lookup
                    // finished, and then the label is not updated. Views are changed on the UI
                    // thread through runOnUiThread.
                    Activity activity = getActivity();
                    if(activity != null){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no omlet identity found, the label is hidden rather than
                                // left without an id.
                                if(myOmletId != null){
                                    _MyIdText.setText(getText(ResUtil.getString(getActivity(), "omp_followUserFragment_your_id")) + myOmletId);
                                }
                                else{
                                    _MyIdText.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        });

        return screen;
    }

    private void searchUser()
    {
        // Empty text does nothing, so a resume with an empty box leaves the card hidden.
        if(_SearchEditText.getText().length() > 0){
            _CleanButton.setVisibility(View.VISIBLE);

            // Always passes true, so the card is filled from the typed text alone.
            showSearchResult(true);
        }
    }

    private void showSearchResult(boolean success)
    {
        if(success){
            _SearchResultView.setVisibility(View.VISIBLE);
            _NameText.setText(getText(ResUtil.getString(getActivity(), "omp_followUserFragment_omlet_id")) + _SearchEditText.getText().toString());

            // For the user's own id, both follow controls are hidden.
            if(_SearchEditText.getText().toString().compareTo(myAccount) == 0){
                _AddFollow.setVisibility(View.GONE);
                _CancelFollow.setVisibility(View.GONE);
            }
            else{
                // For anyone else, the card starts in the not-followed state, so the add-follow
                // button is shown.
                isUserFollow = false;
                SetFollowBtn();
            }
        }
    }

    private void SetFollowBtn()
    {
        // Exactly one of the two buttons is visible, chosen by isUserFollow.
        if(isUserFollow)
        {
            _AddFollow.setVisibility(View.GONE);
            _CancelFollow.setVisibility(View.VISIBLE);
        }
        else{
            _AddFollow.setVisibility(View.VISIBLE);
            _CancelFollow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // initial controls
        searchUser();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the connect call in onCreate, and is made before the superclass teardown.
        _OmletHelper.disconnect(getActivity());
        super.onDestroy();
    }


    /**
     * Assigned in onCreate before any other use.
     */
    private OmletApiManager _OmletHelper;
}
