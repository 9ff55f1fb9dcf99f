/*
 * Inflates the settings-page layout, looked up by resource name, and returns it; there is no other
 * behavior.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obverix.util.ResUtil;

/*
 * Settings page
 */
public class SettingsFragment extends Fragment {

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View screen = inflater.inflate(ResUtil.getLayout(getActivity(), "omp_fragment_settings"), container, false);
    return screen;
  }
}
