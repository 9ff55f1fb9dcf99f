/*
 * Shows a full-screen sign-in fragment in a layout with a close button. The activity closes itself
 * when the fragment reports success or an error, or when onCloseButtonClicked runs. On a first
 * creation it builds the fragment's arguments from the stored SSO values, the build flavor and an
 * optional "flow" extra. It then adds the fragment under a tag so that later lookups can find it.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import obverix.omlet.integration.AccessTokenUtils;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.ui.signin.SignInFragment;
import obverix.util.ResUtil;

/**
 * Simply wraps the SigninFragment in a dialog sort of view w/ a close button
 */
public class SigninActivity extends Activity implements SignInFragment.SignInActivityCallbacks {
    /**
     * Tag under which the fragment is added and looked up; despite its value, it does not name
     * this class.
     */
    private static final String TAG = "SignInFragment";

    SignInFragment signInFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(ResUtil.getLayout(this, "omp_activity_signin"));

        // When savedInstanceState is null, the tag lookup below overwrites this value; after a
        // restore, it is the only value kept.
        signInFragment = (SignInFragment) getFragmentManager().findFragmentById(ResUtil.getId(this, "webview_fragment"));

        if (savedInstanceState == null) {
            signInFragment = (SignInFragment) getFragmentManager().findFragmentByTag(TAG);
            if (signInFragment == null) {
                signInFragment = new SignInFragment();

                Bundle args = new Bundle();

                args.putString("sso_type", AccessTokenUtils.getSsoType(SigninActivity.this));

                args.putString("sso_token", AccessTokenUtils.getSsoToken(SigninActivity.this));


                Bundle extras = getIntent().getExtras();
                // The flavor string is mapped before use: one value is sent in upper case, "none"
                // becomes null so no partner is passed, and any other value is sent unchanged.
                String partner = getString(ResUtil.getString(this, "omp_config_flavor"));
                if ("baidu".equals(partner)) {
                    partner = "BAIDU";
                } else if ("none".equals(partner)) {
                    partner = null;
                }
                args.putString("partner", partner);

                if (extras != null) {
                    String flow = extras.getString("flow");
                    args.putString("flow", flow);
                }

                signInFragment.setArguments(args);

                getFragmentManager().beginTransaction().add(ResUtil.getId(this, "webview_fragment"), signInFragment, TAG).commit();
            }
        }

    }

    public void onCloseButtonClicked(View view) {
        finish();
    }

    @Override
    public void onError(OmletApiManager.Error why) {
        // The detail in why is not shown; the user sees a generic auth error message before the
        // activity closes.
        Toast.makeText(this, getString(ResUtil.getString(this, "oml_auth_error")), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onAuthFinished() {
        finish();
    }
}
