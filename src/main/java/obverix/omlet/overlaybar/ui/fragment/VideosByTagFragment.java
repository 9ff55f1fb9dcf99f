/*
 * Shows the wall posts for one tag in a two-column grid, with a filter button that toggles an
 * inline tag menu for moving to other screens. onCreateView turns the arguments into the tag
 * filter and wires the views. onStart connects the API manager and, through its run callback,
 * fetches the wall on a background thread, then installs the adapter on the main thread. _Tag and
 * _Items are shared between these steps, and the Fragment lifecycle guarantees that onCreateView
 * sets _Tag before onStart reads it. Resume and pause are forwarded to the messaging component,
 * and onStop disconnects what onStart connected.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.adapter.MediaItemAdapter;
import obverix.omlet.overlaybar.ui.adapter.TagItemAdapter;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class VideosByTagFragment extends Fragment {
    static final String TAG = "Latest";
    public static final String EXTRA_TAG = "extraTag";

    /**
     * Optional argument key: when present, its value replaces the app's own package name as the
     * game whose wall is fetched.
     */
    private static final String ARGUMENT_PACKAGE_ID = "package_id";

    private OmletApiManager _OmletHelper;
    ViewGroup _FilterMenuContainer;
    ViewGroup _FilterMenu;
    ImageButton _FilterButton;
    ListView _FilterListView;
    TextView _FilterClearText;
    private RecyclerView _ItemsView;
    private GridLayoutManager _ItemsLayoutManager;
    List<LDProtocols.LDPostContainer> _Items;
    MediaItemAdapter _ItemsAdapter;
    TextView _Title;
    ImageButton _BackImageButton;
    /**
     * Null when the fragment has no arguments; it is then passed to getGameWall as null.
     */
    LDProtocols.LDPostTag _Tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays empty without arguments, so the title shows only its prefix; if the bundle exists
        // but lacks EXTRA_TAG, getString returns null and _Tag.Tag is null.
        String tag = "";
        if(getArguments() != null) {
            tag = getArguments().getString(EXTRA_TAG);
            _Tag = new LDProtocols.LDPostTag();
            // Same TagType as the tags the filter menu builds, so tags from either source are
            // alike.
            _Tag.TagType = "String";
            _Tag.Tag = tag;
        } else {
            _Tag = null;
        }
        _OmletHelper = OmletApiManager.getInstance();

        // Layouts and ids are looked up by resource name through ResUtil rather than generated R
        // constants.
        final View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_videos_by_tag"), container, false);

        _FilterMenuContainer = (ViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "filter_menu"));
        _FilterButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "filter"));
        _FilterButton.setOnClickListener(_FilterMenuOnClickListener);

        _BackImageButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "image_button_back"));
        _BackImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        _Title = (TextView)screen.findViewById(ResUtil.getId(getActivity(), "title"));
        // The title is the localized prefix followed by the raw tag text, e.g. the prefix plus
        // "speedrun".
        _Title.setText(getActivity().getString(ResUtil.getString(getActivity(), "omp_videosByTagFragment_videos_tagged")) + tag);

        //show items recyclerview
        _ItemsView = (RecyclerView) screen.findViewById(ResUtil.getId(getActivity(), "items_container"));
        // Two columns; rows the adapter reports as headers span both columns through the lookup
        // set in onStart.
        _ItemsLayoutManager = new GridLayoutManager(getActivity(), 2);
        _ItemsView.setLayoutManager(_ItemsLayoutManager);

        new LoadVideosTask().execute();
        return screen;
    }

    /**
     * The selected state of the filter button records whether the menu is currently in the
     * container.
     */
    private View.OnClickListener _FilterMenuOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing first means closing leaves the container empty and opening adds the single
            // cached menu without duplicating it.
            _FilterMenuContainer.removeAllViews();

            if (_FilterButton.isSelected()) {//menu is open
                _FilterButton.setSelected(false);
            } else {                                            //menu is closed

                // The menu is inflated once and cached, so the tag list from
                // RecorderConfigUtil.getTags is read only on the first open.
                if (_FilterMenu == null || _FilterListView == null || _FilterClearText == null) {
                    // Inflated with no parent, so the menu's layout params come from the addView
                    // call below.
                    _FilterMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "omp_filter_menu"), null);
                    _FilterListView = (ListView)_FilterMenu.findViewById(ResUtil.getId(getActivity(), "filter_listview"));
                    _FilterClearText = (TextView)_FilterMenu.findViewById(ResUtil.getId(getActivity(), "filter_clean_text"));

                    ArrayList<LDProtocols.LDPostTag> postTags = new ArrayList<LDProtocols.LDPostTag>();
                    String[] tags = RecorderConfigUtil.getTags(getActivity());
                    for(int i = 0; i < tags.length; i++) {
                        LDProtocols.LDPostTag tag = new LDProtocols.LDPostTag();
                        tag.Tag = tags[i];
                        tag.TagType = "String";
                        postTags.add(tag);
                    }
                    TagItemAdapter adapter = new TagItemAdapter(getActivity(), postTags);
                    _FilterListView.setAdapter(adapter);

                    _FilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A click on row 0 is ignored; only later rows navigate.
                            if(position == 0) {
                                return;
                            }
                            LDProtocols.LDPostTag tag = (LDProtocols.LDPostTag) _FilterListView.getItemAtPosition(position);
                            Bundle data = new Bundle();
                            data.putString(VideosByTagFragment.EXTRA_TAG, tag.Tag);
                            ((OmplayActivity)getActivity()).showScreen(OmplayActivity.ScreenType.VIDEOSTAGGED, data);
                            // After the activity switches to the tagged screen, the menu is
                            // removed and the button deselected so both agree on the closed state.
                            _FilterMenuContainer.removeAllViews();
                            _FilterButton.setSelected(false);
                        }
                    });

                    // Tapping this text switches the activity to the LATEST screen type instead of
                    // a tagged one.
                    _FilterClearText.setVisibility(View.VISIBLE);
                    _FilterClearText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((OmplayActivity)getActivity()).showScreen(OmplayActivity.ScreenType.LATEST);
                        }
                    });
                }
                _FilterMenuContainer.addView(_FilterMenu);
                _FilterButton.setSelected(true);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The resume is forwarded to the service's messaging component through the manager's run
        // callback.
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

    @Override
    public void onStart() {
        super.onStart();

        getActivity();
        // Paired with the disconnect in onStop.
        _OmletHelper.connect(getActivity());

        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(final OmletApi omletApi) {
                // getGameWall is a blocking network call, so it runs in doInBackground, and only
                // onPostExecute, on the main thread, touches the views.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            String packageName = _OmletHelper.getApplicationContext().getPackageName();
                            // The package id argument overrides the application's own package
                            // name.
                            if(getArguments() != null && getArguments().containsKey(ARGUMENT_PACKAGE_ID)) {
                                packageName = getArguments().getString(ARGUMENT_PACKAGE_ID);
                            }
                            // The service is cast to OmlibService to reach its client; _Tag is
                            // passed along, null when the fragment had no arguments.
                            LDProtocols.LDWallResponse wallResponse = ((OmlibService)omletApi).getLdClient().Games.getGameWall(packageName, _Tag, null, 40);
                            // Written on the background thread and read in onPostExecute once this
                            // returns true.
                            _Items = wallResponse.Wall.Posts;
                            return true;
                        } catch (LongdanException e) {
                            // On failure the result is false, and the grid keeps whatever adapter
                            // it had.
                            e.printStackTrace();
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean wallFetchedSuccess) {
                        if(wallFetchedSuccess) {
                            _ItemsAdapter = new MediaItemAdapter(getActivity(), _Items, _OmletHelper, null, null);
                            _ItemsView.setAdapter(_ItemsAdapter);
                            // Header rows return the full span count (2) and fill a whole row;
                            // other items take 1 span, so two sit side by side.
                            _ItemsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    return _ItemsAdapter.isHeader(position) ? _ItemsLayoutManager.getSpanCount() : 1;
                                }
                            });
                        }
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Balances the connect made in onStart.
        _OmletHelper.disconnect(getActivity());
    }

    private class LoadVideosTask extends AsyncTask<Void,Void, MediaItemAdapter> {
        @Override
        protected MediaItemAdapter doInBackground(Void... voids) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
            return new MediaItemAdapter(getActivity(), new ArrayList<LDProtocols.LDPostContainer>(), _OmletHelper, null, null);
        }

        @Override
        protected void onPostExecute(MediaItemAdapter mediaItemAdapter) {
        }
    }
}
