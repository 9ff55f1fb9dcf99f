/*
 * Shows a two-column grid of posts from the walls the signed-in user follows, or an empty-state
 * hint that leads to the add-follow-user screen. onStart connects OmletApiManager and calls
 * getUserAccount(true), which either sends a signed-out user to SigninActivity or starts an
 * AsyncTask. That task stores the account on the hosting OmplayActivity, fetches the following
 * walls, merges and sorts their posts and builds a new MediaItemAdapter. onResume calls loadItems
 * when _UserAccount is known, otherwise getUserAccount(false), whose task calls loadItems itself.
 * The background task replaces _Items and _ItemsAdapter, which loadItems then reads on the UI
 * thread.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.adapter.MediaItemAdapter;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class FollowingFragment extends Fragment {

    private OmletApiManager _OmletHelper;
    private RecyclerView _ItemsView;
    private GridLayoutManager _ItemsLayoutManager;
    /**
     * Starts empty in onCreateView and is replaced by the background task; loadItems uses its size
     * to choose between the empty view and the grid.
     */
    ArrayList<LDProtocols.LDPostContainer> _Items;
    MediaItemAdapter _ItemsAdapter;
    /**
     * Set only by the background task, and only when the hosting activity's stored account was
     * empty; onResume uses it to skip the account lookup.
     */
    String _UserAccount;
    ScrollView _EmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _OmletHelper = OmletApiManager.getInstance();
        _Items = new ArrayList<>();
        View view = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_following"), container, false);
        _ItemsView = (RecyclerView) view.findViewById(ResUtil.getId(getActivity(), "items_container"));
        // Two columns; loadItems adds a span lookup so header rows fill both.
        _ItemsLayoutManager = new GridLayoutManager(getActivity(), 2);
        _ItemsView.setLayoutManager(_ItemsLayoutManager);
        _EmptyView = (ScrollView) view.findViewById(ResUtil.getId(getActivity(), "empty_following"));
        // Hidden until loadItems finds no items.
        _EmptyView.setVisibility(View.GONE);
        ImageButton addFollowUserBtn = (ImageButton) view.findViewById(ResUtil.getId(getActivity(), "add_follow_user_btn"));
        addFollowUserBtn.setOnClickListener(openAddFollowUser);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityResumed();
            }
        });

        // With a known account the current items are shown at once; otherwise the account is
        // looked up without forcing sign-in, and loadItems runs when that finishes.
        if (_UserAccount != null && !_UserAccount.isEmpty())
            loadItems();
        else
            getUserAccount(false);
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


    @Override
    public void onStart() {
        super.onStart();
        _OmletHelper.connect(getActivity());

        // With true, a signed-out user is sent to sign in, and a successful fetch does not call
        // loadItems; the grid is shown from onResume instead.
        getUserAccount(true);
    }

    /**
     * Looks up the account and refreshes the followed posts; doSigninIfNeeded decides whether a
     * signed-out user is sent to sign in and whether loadItems runs after the fetch.
     */
    public void getUserAccount(final boolean doSigninIfNeeded) {
        final Activity context = getActivity();
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                // A signed-out user with doSigninIfNeeded false still reaches the fetch below.
                if (omletApi.auth().getAccount() == null && doSigninIfNeeded) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),
                                        context.getString(ResUtil.getString(getActivity(),
                                                "omp_error_not_signed_in")),
                                        Toast.LENGTH_SHORT).show();
                                Intent signin = new Intent(getActivity(), SigninActivity.class);
                                getActivity().startActivity(signin);
                            }
                        });
                    }
                } else {
                    // The wall requests run in doInBackground, off the UI thread, and
                    // onPostExecute runs back on the UI thread.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // A detached fragment returns false, so nothing is loaded.
                                if (getActivity() == null)
                                    return false;
                                // Casts the host to OmplayActivity, so this fragment only works
                                // inside that activity.
                                if (((OmplayActivity) getActivity()).getMyAccount().isEmpty()) {
                                    String account = omletApi.auth().getAccount();
                                    ((OmplayActivity) getActivity()).setMyAccount(account);
                                    _UserAccount = account;
                                }

                                // Posts from every followed wall go into one list; for example
                                // walls with 3 and 2 posts give 5 items before sorting.
                                LDProtocols.LDWallsResponse wallResponse = ((OmlibService) omletApi).getLdClient().Games.getFollowingWalls(null);
                                ArrayList<LDProtocols.LDPostContainer> items = new ArrayList<>();
                                for (int i = 0; i < wallResponse.Walls.size(); i++) {
                                    items.addAll(wallResponse.Walls.get(i).Posts);
                                }
                                // Sorted with UIHelper.LDPostCreationDateComparator, then wrapped
                                // in a new adapter that is only attached to the RecyclerView in
                                // loadItems.
                                Collections.sort(items, UIHelper.LDPostCreationDateComparator);
                                _ItemsAdapter = new MediaItemAdapter(context, items,
                                        _OmletHelper, null, null);
                                _Items = items;
                            } catch (LongdanException longdanException) {
                                longdanException.printStackTrace();
                                return false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Only loads when the fragment is still added and resumed, and only
                            // for the call that did not prompt sign-in.
                            if (success && isAdded()) {
                                if (!isResumed()) return;
                                if (!doSigninIfNeeded)
                                    loadItems();
                            }
                        }

                    }.execute();
                }
            }
        });
    }

    public void loadItems() {
        final Activity context = getActivity();

        // With no items the empty view shows a hint whose text also opens the add-follow-user
        // screen.
        if (_Items.size() == 0) {
            _EmptyView.setVisibility(View.VISIBLE);
            TextView hintText = (TextView) _EmptyView.findViewById(ResUtil.getId(getActivity(), "text_hint"));
            hintText.setText(UIHelper.fixSpanColor(getText(ResUtil.getString(getActivity(), "omp_followingFragment_follow_people_hint"))));
            hintText.setOnClickListener(openAddFollowUser);
            boolean isRecommend = false;
            if (isRecommend) {
                View findUserView = _EmptyView.findViewById(ResUtil.getId(getActivity(), "view_group_find_user"));
                ViewGroup recommendUserView = (ViewGroup) _EmptyView.findViewById(ResUtil.getId(getActivity(), "view_group_recommend_user"));
                findUserView.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < 4; i++) {
                    View user = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_recommend_user"), null);
                    ImageView userImage = (ImageView) user.findViewById(ResUtil.getId(getActivity(), "image_user"));
                    TextView userName = (TextView) user.findViewById(ResUtil.getId(getActivity(), "text_name"));
                    Bitmap bm = BitmapFactory.decodeResource(getResources(),
                            ResUtil.getDrawable(getActivity(), "omp_btn_loadingheadpic_onpost"), null);
                    userImage.setImageBitmap(UIHelper.getCircleBitmap(bm));
                    userName.setText(context.getString(ResUtil.getString(getActivity(), "omp_followingFragment_superplayer")) + i);
                    recommendUserView.addView(user);
                }
            }
        } else {
            _EmptyView.setVisibility(View.GONE);
            // Attaches the latest adapter; header positions span the full row (2 columns) and
            // every other item takes one column.
            _ItemsView.setAdapter(_ItemsAdapter);
            _ItemsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return _ItemsAdapter.isHeader(position) ? _ItemsLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the connect call in onStart.
        _OmletHelper.disconnect(getActivity());
    }

    /**
     * Shared by the add button and the empty-state hint; it casts the host to OmplayActivity to
     * switch to the add-follow-user screen.
     */
    private View.OnClickListener openAddFollowUser = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.ADDFOLLOWUSER);
        }
    };
}
