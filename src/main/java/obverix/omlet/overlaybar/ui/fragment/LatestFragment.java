/*
 * Loads the game-wall posts tagged with this app's package name (or the package ID passed in the
 * arguments) one page at a time, and shows them in a two-column grid with back and next buttons.
 * Fetches go through the API manager's service runnable, and results are posted back to the UI
 * thread. Each response's continuation key is stored as the key for the following page, and that
 * stored key decides whether the next button shows. Pages already fetched are cached by number and
 * shown again without a request. The two maps are touched under a lock on the fragment. onStart
 * connects and loads the current page; onStop disconnects.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.adapter.MediaItemAdapter;
import obverix.omlet.overlaybar.ui.adapter.TagItemAdapter;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/*
 * Presents the latest videos, one page at a time
 */
public class LatestFragment extends Fragment {
  static final String TAG = "Latest";

  /**
   * Fragment argument key; when it is present, its string replaces the package name as the post
   * tag sent to the wall request.
   */
  public static final String ARGUMENT_PACKAGE_ID = "package_id";

  private OmletApiManager _OmletHelper;

  ViewGroup _FilterMenuContainer;
  ViewGroup _FilterMenu;
  ImageButton _FilterButton;
  ListView _FilterListView;
  private RecyclerView _ItemsView;
  private GridLayoutManager _ItemsLayoutManager;
  List<LDProtocols.LDPostContainer> _Items;
  MediaItemAdapter _ItemsAdapter;
  TextView _PageNumberText;

  ImageButton _BackImageButton;
  ImageButton _NextImageButton;

  private int _PageNumber;
  /**
   * Page size passed as the count to every getGameWall call.
   */
  private int _ResultsPerPage = 40;
  /**
   * Page number to the continuation key needed to fetch that page. Page 1 never has an entry
   * because it is fetched with a null key; the entry for page n+1 is written only when page n's
   * response carries a key.
   */
  private HashMap<Integer, byte[]> _PageKeys;
  /**
   * Page number to the posts already fetched for it. The list is sorted in place after it is
   * stored, so the cache holds the sorted order.
   */
  private HashMap<Integer, List<LDProtocols.LDPostContainer>> _CachedPages;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _OmletHelper = OmletApiManager.getInstance();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_latest"), container, false);

    // Filter menu
    _FilterMenuContainer = (ViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "filter_menu"));
    _FilterButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "filter"));
    _FilterButton.setOnClickListener(_FilterMenuOnClickListener);

    // Back
    _BackImageButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "image_button_back"));
    _BackImageButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        loadPreviousPage();
      }
    });

    // Next
    _NextImageButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "image_button_next"));
    _NextImageButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        loadNextPage();
      }
    });

    // Page number
    _PageNumber = 1;
    _PageNumberText = (TextView) screen.findViewById(ResUtil.getId(getActivity(), "text_page_number"));

    _ItemsView = (RecyclerView) screen.findViewById(ResUtil.getId(getActivity(), "items_container"));
    _ItemsAdapter = new MediaItemAdapter(getActivity(), new ArrayList<LDProtocols.LDPostContainer>(), _OmletHelper, null, null);
    _ItemsView.setAdapter(_ItemsAdapter);
    // Two columns; the span lookup below makes header positions from the adapter take the full row
    // width.
    _ItemsLayoutManager = new GridLayoutManager(getActivity(), 2);
    _ItemsView.setLayoutManager(_ItemsLayoutManager);
    _ItemsLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (_ItemsAdapter.isHeader(position)) {
          return _ItemsLayoutManager.getSpanCount();
        } else {
          return 1;
        }
      }
    });

    _PageKeys = new HashMap<>();
    _CachedPages = new HashMap<>();
    return screen;
  }

  /**
   * Toggles the tag filter menu. The container is cleared first in both branches, so the menu view
   * is never added twice. The menu and its list are built lazily once, from the configured tags,
   * and reused on later taps.
   */
  private View.OnClickListener _FilterMenuOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Clearing here hides the menu when deselecting, and detaches the reused menu before it is
      // added again.
      _FilterMenuContainer.removeAllViews();
      if (_FilterButton.isSelected()) {
        _FilterButton.setSelected(false);
      } else {
        if (_FilterMenu == null || _FilterListView == null) {
          _FilterMenu = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResUtil.getLayout(getActivity(), "omp_filter_menu"), null);
          _FilterListView = (ListView) _FilterMenu.findViewById(ResUtil.getId(getActivity(), "filter_listview"));

          ArrayList<LDProtocols.LDPostTag> postTags = new ArrayList<>();
          String[] tags = RecorderConfigUtil.getTags(getActivity());
          for (int i = 0; i < tags.length; i++) {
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
              // Ignore the first item
              if (position == 0) {
                return;
              }

              LDProtocols.LDPostTag tag = (LDProtocols.LDPostTag) _FilterListView.getItemAtPosition(position);
              Bundle bundle = new Bundle();
              bundle.putString("extraTag", tag.Tag);
              ((OmplayActivity) getActivity()).showScreen(OmplayActivity.ScreenType.VIDEOSTAGGED, bundle);
              // close tag menu
              _FilterMenuContainer.removeAllViews();
              _FilterButton.setSelected(false);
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
    // Tells the messaging service that the activity resumed; onPause sends the matching pause.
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
    // Connects before the first fetch, because getVideosForPage runs its request through the same
    // manager.
    _OmletHelper.connect(getActivity());
    getVideosForPage(_PageNumber);
  }

  /**
   * A cache hit updates the list and page number at once. A miss runs the request through the
   * service, and the UI changes only after it succeeds. On failure, or on a missing key,
   * _PageNumber and the shown list stay as they were. For example, on page 2 with no key stored
   * for 3, asking for page 3 does nothing.
   */
  private void getVideosForPage(final int pageNumber) {
    // get from cache
    synchronized (this) {
      // Cache path: uiSetPageNumber posts its work to the view, so the label updates after this
      // returns.
      if (_CachedPages.containsKey(pageNumber)) {
        _Items = _CachedPages.get(pageNumber);

        // show UI and list
        uiSetPageNumber(pageNumber);
        updateVideos(_Items);
        _PageNumber = pageNumber;
        return;
      }
    }
    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
      @Override
      public void run(OmletApi omletApi) {
        final List<LDProtocols.LDPostContainer> posts;
        try {
          LDProtocols.LDWallResponse wallResponse;

          // Remember the account if it is not known yet
          if (((OmplayActivity) getActivity()).getMyAccount().isEmpty()) {
            String account = omletApi.auth().getAccount();
            ((OmplayActivity) getActivity()).setMyAccount(account);
          }

          /**
           * The post tag defaults to the application package ID, unless
           * a package ID is passed in the arguments.
           */
          String postTag = _OmletHelper.getApplicationContext().getPackageName();
          if (getArguments() != null && getArguments().containsKey(ARGUMENT_PACKAGE_ID)) {
            postTag = getArguments().getString(ARGUMENT_PACKAGE_ID);
          }
          // Any page after the first needs the continuation key stored when the previous page
          // loaded. Without it the request is skipped silently.
          if (pageNumber != 1) {
            if (_PageKeys.get(pageNumber) == null) {
              return;
            }
            wallResponse = ((OmlibService) omletApi).getLdClient().Games.getGameWall(postTag, null, _PageKeys.get(pageNumber), _ResultsPerPage);
          } else {
            wallResponse = ((OmlibService) omletApi).getLdClient().Games.getGameWall(postTag, null, null, _ResultsPerPage);
          }
          posts = wallResponse.Wall.Posts;
          synchronized (LatestFragment.this) {
            // Caching continuation key
            if (wallResponse.Wall.ContinuationKey != null) {
              // For example, if page 1 returns key K, then _PageKeys[2] = K. A null key marks the
              // last page, so no next entry is made and the next button stays hidden.
              _PageKeys.put(pageNumber + 1, wallResponse.Wall.ContinuationKey);
            }

            // Caching items
            _CachedPages.put(pageNumber, posts);

            // The sort runs after put, but the cache holds this same list object, so the cached
            // page is sorted too.
            Collections.sort(posts, UIHelper.LDPostScoreComparator);
          }
        } catch (LongdanException le) {
          le.printStackTrace();
          return;
        } catch (Exception ex) {
          ex.printStackTrace();
          return;
        }
        // The fragment may have detached while the request ran; in that case the result is
        // dropped.
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              _Items = posts;
              uiSetPageNumber(pageNumber);
              updateVideos(_Items);
              _PageNumber = pageNumber;
            }
          });
        }
      }
    });
  }

  private void updateVideos(List<LDProtocols.LDPostContainer> videos) {
    _ItemsAdapter.setPostItems(videos);
  }

  @Override
  public void onStop() {
    super.onStop();
    _OmletHelper.disconnect(getActivity());
  }

  private void loadNextPage() {
    getVideosForPage(_PageNumber + 1);
  }

  private void loadPreviousPage() {
    // Page 1 is the lowest; there is no page 0 to request.
    if (_PageNumber != 1) {
      getVideosForPage(_PageNumber - 1);
    }
  }

  /**
   * Posts to the page label's queue, so it can be called from either load path and still changes
   * views on the view's thread. The back button is hidden only on page 1. Next is shown only if a
   * key for pageNumber+1 is stored; for example, page 3 with a stored key for page 4 shows both
   * buttons.
   */
  private void uiSetPageNumber(final int pageNumber) {
    _PageNumberText.post(new Runnable() {
      @Override
      public void run() {
        _PageNumberText.setText(Integer.toString(pageNumber));

        if (pageNumber == 1) {
          _BackImageButton.setVisibility(View.INVISIBLE);
        } else {
          _BackImageButton.setVisibility(View.VISIBLE);
        }

        boolean hasNext;
        synchronized (LatestFragment.this) {
          hasNext = _PageKeys.containsKey(pageNumber + 1);
        }
        if (hasNext) {
          _NextImageButton.setVisibility(View.VISIBLE);
        } else {
          _NextImageButton.setVisibility(View.INVISIBLE);
        }
      }
    });
  }
}
