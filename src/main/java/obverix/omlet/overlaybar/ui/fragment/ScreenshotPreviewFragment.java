/*
 * Previews the screenshot file whose path the host ScreenshotEditActivity holds, and offers three
 * actions: save a copy to the public pictures directory, start the upload flow after a sign-in
 * check, or restore the original file with the redo button. _OriginPath keeps the path read at
 * creation, and _Path is the one currently shown. onStart connects to the API manager and onStop
 * disconnects; resume and pause are forwarded to messaging.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/*
 * After the screenshot taken.  User can choose whether upload to the Omlet or save to the gallery
 */
public class ScreenshotPreviewFragment extends Fragment {

  public static final String TAG = "ScreenshotPreviewFragment";
  private OmletApiManager _OmletHelper;
  /**
   * Path of the image currently shown and saved; redo may reset it to _OriginPath.
   */
  private String _Path;
  /**
   * Path the activity reported when this fragment was created, used by redo.
   */
  private String _OriginPath;

  ViewGroup _SaveButtonViewGroup;
  RelativeLayout _TopBarRelativeLayout;
  RelativeLayout _BottomBarRelativeLayout;
  View _RedoBtn;
  ImageView _ScreenshotImageView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _OmletHelper = OmletApiManager.getInstance();

    // Remember the original screenshot path
    _OriginPath = ((ScreenshotEditActivity) getActivity()).getCurrentFilePath();
    _Path = _OriginPath;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_screenshot_preview"), container, false);

    _TopBarRelativeLayout = (RelativeLayout) screen.findViewById(ResUtil.getId(getActivity(),"relative_layout_preview_top_bar"));
    _BottomBarRelativeLayout = (RelativeLayout) screen.findViewById(ResUtil.getId(getActivity(),"relative_layout_preview_bottom_bar"));
    _ScreenshotImageView = (ImageView) screen.findViewById(ResUtil.getId(getActivity(), "screenshot_preview_image"));
    // Decodes the whole file into a bitmap on the UI thread.
    _ScreenshotImageView.setImageBitmap(BitmapFactory.decodeFile(_Path));
    // Tapping the bottom bar starts the upload flow, which may first redirect to sign-in.
    _BottomBarRelativeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        uploadScreenshot();
      }
    });

    _SaveButtonViewGroup = (ViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "linear_layout_save_button"));
    _SaveButtonViewGroup.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Any exception from the copy is turned into the save-failed toast.
          MediaUtil.copyScreenshotToPublicPictureDir(getActivity(), _Path);
          Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_toast_save_succeeded"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_toast_save_failed"), Toast.LENGTH_SHORT).show();
        }
      }
    });

    _RedoBtn = screen.findViewById(ResUtil.getId(getActivity(), "redo_btn"));
    // The redo button starts hidden and hides itself again after a click.
    _RedoBtn.setVisibility(View.GONE);
    _RedoBtn.setOnTouchListener(_RedoButtonOnTouchEvent);
    _RedoBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        _RedoBtn.setVisibility(View.GONE);
        // Sets the activity's path back to the original, reads it back into _Path, and redraws the
        // image from that file.
        if (_Path != _OriginPath) {
          ((ScreenshotEditActivity) getActivity()).setCurrentFilePath(_OriginPath);
          _Path = ((ScreenshotEditActivity) getActivity()).getCurrentFilePath();
          _ScreenshotImageView.setImageBitmap(BitmapFactory.decodeFile(_Path));
        }
      }
    });
    return screen;
  }

  /**
   * Swaps the redo button background on press and release. It returns false so the event is not
   * consumed and the click listener still fires.
   */
  private View.OnTouchListener _RedoButtonOnTouchEvent = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // Press
        _RedoBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_omletblue_fill_round_background"));
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        // release button
        _RedoBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_round_background"));
      }
      return false;
    }
  };

  @Override
  public void onStart() {
    super.onStart();
    _OmletHelper.connect(getActivity());
  }

  @Override
  public void onStop() {
    super.onStop();
    _OmletHelper.disconnect(getActivity());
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
   * Runs inside the service runnable. It stops if the fragment is detached. Except for one
   * configured flavor, it requires an account; without one it shows a toast and launches sign-in
   * on the UI thread. Otherwise it switches the host activity to its Upload screen.
   */
  public void uploadScreenshot() {
    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
      @Override
      public void run(OmletApi omletApi) {
        final Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        // The flavor comes from a string resource; when it equals this value, the account check is
        // skipped.
        if (!activity.getString(ResUtil.getString(activity, "omp_config_flavor")).equals("baidu")) {
          if (omletApi.auth().getAccount() == null) {
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getActivity(),
                          getActivity().getString(ResUtil.getString(getActivity(), "omp_error_not_signed_in")),
                          Toast.LENGTH_SHORT).show();

                  Intent signin = new Intent(getActivity(), SigninActivity.class);
                  getActivity().startActivity(signin);
                }
              });
            }
            return;
          }
        }
        // Checks again because the fragment can detach while the account lookup runs.
        if (getActivity() == null) {
          return;
        }

        ((ScreenshotEditActivity) getActivity()).showScreen(ScreenshotEditActivity.Screen.Upload);
      }
    });
  }
}
