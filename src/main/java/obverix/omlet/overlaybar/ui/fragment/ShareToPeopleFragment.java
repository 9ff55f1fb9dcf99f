/*
 * Lets the user pick people to share with. A list with two titled sections of account names feeds
 * a horizontal row of chips for the chosen accounts, and a search box swaps the list for results.
 * `_SelectedUsers` is the shared state: it is handed to every `UserGroupAdapter` built here, and
 * `AddSharePeople` and `RemoveSharePeople` keep it in step with the chip row in
 * `_SelectedUserContainer`. Because the list outlives the views, `onResume` rebuilds the chips
 * from it and re-runs the search so the list matches the current query. Tapping a chip opens that
 * account's profile through the host `OmplayActivity`.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.adapter.UserGroupAdapter;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.util.ResUtil;

public class ShareToPeopleFragment extends Fragment {
    public static final String TAG = "ShareToPeople";

    ImageButton _BackImageButton;
    TextView _FinishText;
    ImageButton _SearchButton;
    ImageButton _CleanButton;
    EditText _SearchEditText;
    HorizontalScrollView _SelectedUserScrollView;
    ViewGroup _SelectedUserContainer;
    TextView _EmptyText;
    TextView _SearchNoResultText;
    ListView _ListView;
    List<String> _FansUsers;
    List<String> _FollowUsers;

    /**
     * Selected account names in the order they were added. The list is created once per fragment
     * instance, so it survives view recreation, and duplicates are not filtered on add.
     */
    private ArrayList<String> _SelectedUsers = new ArrayList<>();

    String myAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an `OmplayActivity`, or this cast throws. The account is kept so
        // `OpenProfile` can tell the user's own chip apart from others.
        myAccount = ((OmplayActivity)getActivity()).getMyAccount();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_share_to_people"), container, false);

        _BackImageButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "image_button_back"));
        _FinishText = (TextView) screen.findViewById(ResUtil.getId(getActivity(), "text_finish"));

        // back
        View.OnClickListener backOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        };
        _BackImageButton.setOnClickListener(backOnClickListener);

        // share
        View.OnClickListener shareOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing does the same as back: it only leaves the screen, and the chosen names
                // stay in `_SelectedUsers`.
                getActivity().onBackPressed();
            }
        };
        _FinishText.setOnClickListener(shareOnClickListener);

        _SearchButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "search_btn"));
        _CleanButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "cleantext_btn"));
        _CleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text and re-running the search hides this button and restores the
                // full sectioned list.
                _SearchEditText.setText("");
                searchUser();
            }
        });

        _SearchEditText = (EditText) screen.findViewById(ResUtil.getId(getActivity(), "search_text"));
        _SearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchUser();
                }

                // Returning false leaves the action unconsumed, so the keyboard's own handling of
                // the search key still runs.
                return false;
            }
        });

        _SelectedUserScrollView = (HorizontalScrollView) screen.findViewById(ResUtil.getId(getActivity(), "selected_user_scrollview"));
        _SelectedUserContainer = (ViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "selected_user_container"));

        _EmptyText = (TextView) screen.findViewById(ResUtil.getId(getActivity(), "text_empty_hint"));
        _SearchNoResultText = (TextView) screen.findViewById(ResUtil.getId(getActivity(), "text_search_no_result"));

        _ListView = (ListView) screen.findViewById(ResUtil.getId(getActivity(), "share_to_people_listview"));

        // Fixed sample data: seven generated names here and three below, rebuilt on every view
        // creation.
        _FansUsers = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            String user = "James00" + (i+1);
            _FansUsers.add("James00" + (i+1));
        }

        _FollowUsers = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            String user = "Soudelor00" + (i+1);
            _FollowUsers.add(user);
        }

        setListViewAdapter();

        return screen;
    }

    private void setListViewAdapter() {
        // A fresh adapter is built on each call, so the list is replaced rather than appended to.
        // The adapter receives this fragment and the shared selection list.
        UserGroupAdapter adapter = new UserGroupAdapter(getActivity(), this, _SelectedUsers);
        adapter.addSectionHeaderItem(
                getActivity().getString(ResUtil.getString(getActivity(), "omp_shareToPeopleFragment_following")));

        for (int i = 0; i < _FansUsers.size(); i++) {
            String user = _FansUsers.get(i);
            adapter.addItem(user);
        }

        adapter.addSectionHeaderItem(
                getActivity().getString(ResUtil.getString(getActivity(), "omp_shareToPeopleFragment_follower")));

        for (int i = 0; i < _FollowUsers.size(); i++) {
            String user = _FollowUsers.get(i);
            adapter.addItem(user);
        }

        _ListView.setAdapter(adapter);
    }

    /**
     * Non-empty text shows the clear button and the result list; empty text hides the clear button
     * and restores both sections. It is called from the clear button, the keyboard search action
     * and `onResume`.
     */
    private void searchUser() {
        // check if search text is empty
        if (_SearchEditText.getText().length() > 0) {
            _CleanButton.setVisibility(View.VISIBLE);
            showSearchResult(true);
        }
        else {
            _CleanButton.setVisibility(View.INVISIBLE);
            setListViewAdapter();
        }
    }

    // Search Complete
    private void showSearchResult(boolean success) {
        if (success) {
            _SearchNoResultText.setVisibility(View.GONE);

            // example code
            UserGroupAdapter adapter = new UserGroupAdapter(getActivity(), this, _SelectedUsers);
            // The typed text itself is listed as the only entry, so the no-result text stays
            // hidden on this path.
            adapter.addItem(_SearchEditText.getText().toString());

            _ListView.setAdapter(adapter);
        }
        else {
            _SearchNoResultText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same name twice gives two chips and
     * two list entries.
     */
    public void AddSharePeople(String item) {
        _SelectedUsers.add(item);
        AddItemToTop(item);
    }

    private void AddItemToTop(String item) {
        // The search button stays hidden while any chip exists; `RemoveSharePeople` shows it again
        // once `_SelectedUsers` is empty.
        _SearchButton.setVisibility(View.GONE);

        View user = getActivity().getLayoutInflater().inflate(ResUtil.getLayout(getActivity(), "omp_selected_user_item"), null);

        ImageView userImage = (ImageView) user.findViewById(ResUtil.getId(getActivity(), "profile_icon"));
        Bitmap bm = BitmapFactory.decodeResource(getResources(),
                ResUtil.getDrawable(getActivity(), "omp_btn_loadingheadpic_onpost"), null);

        // Every chip gets the same default avatar, cropped to a circle.
        userImage.setImageBitmap(UIHelper.getCircleBitmap(bm));

        TextView testText = (TextView) user.findViewById(ResUtil.getId(getActivity(), "text_test"));
        testText.setText(item);

        user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = (String) v.getTag();
                OpenProfile(user);
            }
        });

        // The tag holds the account name, which the click listener above reads and
        // `RemoveSharePeople` matches against.
        user.setTag(item);
        _SelectedUserContainer.addView(user);

        // Posted so the scroll runs after the new child is laid out; scrolling at once would stop
        // short of the chip just added.
        _SelectedUserScrollView.post(new Runnable() {
            @Override
            public void run() {
                _SelectedUserScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    public void RemoveSharePeople(String item) {
        View removeTag = null;
        // Finds the first chip whose tag equals `item`. With duplicate names, only that chip is
        // removed, together with one matching list entry.
        for (int i = 0; i < _SelectedUserContainer.getChildCount(); i++) {
            View tagView = _SelectedUserContainer.getChildAt(i);
            if (tagView.getTag() != null) {
                if (((String) tagView.getTag()).compareTo(item) == 0) {
                    removeTag = tagView;
                    break;
                }
            }
        }

        // Nothing changes when no chip matches, so a name without a chip stays in
        // `_SelectedUsers`.
        if (removeTag != null) {
            _SelectedUserContainer.removeView(removeTag);
            _SelectedUsers.remove(item);
        }

        if (_SelectedUsers.size() == 0) {
            _SearchButton.setVisibility(View.VISIBLE);
        }
    }

    public void OpenProfile(String item) {
        // The user's own account opens the profile screen without arguments; any other account is
        // passed under `extraUserAccount`.
        if (item.compareTo(myAccount) == 0) {
            ((OmplayActivity)getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE);
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("extraUserAccount", item);
            ((OmplayActivity)getActivity()).showScreen(OmplayActivity.ScreenType.PROFILE, bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // update selected users
        _SelectedUserContainer.removeAllViews();
        // After the clear above, chips are rebuilt from `_SelectedUsers`. This avoids duplicates
        // when the view survived and fills a freshly inflated container; each `AddItemToTop` call
        // hides the search button.
        for (int i = 0; i < _SelectedUsers.size(); i++) {
            String user = _SelectedUsers.get(i);
            AddItemToTop(user);
        }

        // Re-applies whatever query is in the box so the list matches it on return.
        searchUser();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
