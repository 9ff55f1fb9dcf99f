/*
 * Callback contract for components that handle a back press themselves.
 */
package obverix.omlet.overlaybar.ui.fragment;

public interface OnBackPressedListener {
  void onBackPressed();
}
