/*
 * Shows the notification list through its adapter. When the fragment starts, it connects to the
 * API manager and checks for a signed-in account. If there is none, it shows a toast and opens the
 * sign-in activity on the UI thread. Resume and pause are forwarded to the messaging service, and
 * onStop disconnects.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.adapter.NotificationItemAdapter;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/*
 * Presents the notifications
 */
public class NotificationFragment extends Fragment {

  private OmletApiManager _OmletHelper;

  View _EmptyView;
  ListView _ListView;

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The manager is taken here because onStart relies on it, and onCreateView runs before
    // onStart.
    _OmletHelper = OmletApiManager.getInstance();

    View view = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_notification"), container, false);

    _EmptyView = view.findViewById(ResUtil.getId(getActivity(), "empty_notification"));
    _ListView = (ListView) view.findViewById(ResUtil.getId(getActivity(), "notification_listview"));
    _ListView.setAdapter(new NotificationItemAdapter(getActivity()));

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The activity is captured so the UI runnable can build the toast and intent with it. The
    // runnable is posted only if the fragment is still attached when the check completes.
    final Activity context = getActivity();
    _OmletHelper.connect(context);
    _OmletHelper.run(new ServiceRunnable<OmletApi>() {
      @Override
      public void run(OmletApi omletApi) {
        // A null account means no one is signed in; sign-in is then requested instead of anything
        // else.
        if (omletApi.auth().getAccount() == null) {
          if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(context, context.getString(ResUtil.getString(context, "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();
                Intent signin = new Intent(context, SigninActivity.class);
                context.startActivity(signin);
              }
            });
          }
          return;
        }
      }
    });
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
}
