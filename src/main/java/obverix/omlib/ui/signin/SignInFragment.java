/*
 * Runs the embedded sign-in flow inside a WebView and reports the outcome to the host activity
 * through SignInActivityCallbacks. onCreate connects to the service and, on a service callback,
 * either finishes at once (account already present or server answers SIGNED_IN) or asks for a
 * sign-in link and loads it into the WebView. The WebViewClient catches the redirect to
 * AUTH_REDIRECT, takes its code, and confirmAuthCode checks that code together with the link's "k"
 * key on a background task. onResume and onPause raise and lower interest in the Idp connection,
 * and onDestroy undoes the connect made in onCreate.
 */
package obverix.omlib.ui.signin;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

import obverix.longdan.LDProtocols;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class SignInFragment extends Fragment {

	/**
	 * Set in onAttach and invoked only on the UI thread, either through runOnUiThread or from
	 * AsyncTask UI callbacks.
	 */
	private SignInActivityCallbacks mCallbackHandler;
	private static final String TAG = "SignInFragment";
	
	public static final String CHAT_SCOPE_KEY = "chatscope";

    private WebView mWebView;
    
    private OmletApiManager mOmletHelper;
    private String mAuthCode;

    private AsyncTask<Void,Void,Void> mConfirmTask;

    /**
     * Sent as the redirect target in getAuthPageBlocking and matched as a URL prefix in
     * shouldOverrideUrlLoading, so both uses must keep the same value.
     */
    static final String AUTH_REDIRECT = "embedded://auth";

    public static final String EXTRA_SSO_TYPE = "sso_type";
    public static final String EXTRA_SSO_TOKEN = "sso_token";
    public static final String EXTRA_PARTNER = "partner";
    public static final String EXTRA_FLOW = "flow";

    private String mSSO_Type;
    private String mSSO_Token;
    private String mPartner;
    private String mFlow;
    /**
     * Holds the "k" query parameter of the sign-in link; confirmAuthCode sends it along with
     * mAuthCode.
     */
    private String mQueryKey;
	
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
        	
        	// A host that does not implement the interface fails here, at attach time, rather than
        	// at the first callback.
        	mCallbackHandler = (SignInActivityCallbacks) activity;
        
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SignInActivityCallbacks");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        
    	mOmletHelper = OmletApiManager.getInstance();
        mOmletHelper.connect(getActivity());

        // The body runs once the service is available and makes blocking calls, so every UI step
        // is posted back with runOnUiThread.
        mOmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApiBlocking) {
                OmlibService ol = (OmlibService)omletApiBlocking;
                // With an existing account no link is requested; the user sees a toast and the
                // flow ends as a success.
                if(ol.getLdClient().Auth.getAccount() != null){
                    //Already signed in, early out.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), ResUtil.getString(getActivity(),"oml_already_have_account"), Toast.LENGTH_SHORT).show();
                            mCallbackHandler.onAuthFinished();
                        }
                    });
                    return;
                }
                try{

                    // "Arcade" is always requested, and "OmletChat" is added only when the
                    // CHAT_SCOPE_KEY argument is true.
                    ArrayList<String> appScopes = new ArrayList<String>();
                    appScopes.add("Arcade");
                    Bundle args = getArguments();
                    if (args != null && args.getBoolean(CHAT_SCOPE_KEY, false)) {
                        appScopes.add("OmletChat");
                    }


                    LDProtocols.LDGetAppSigninLinkResponse resp;
                    // SSO values go to the server only when IsValidSSO accepts the pair; otherwise
                    // both are sent as null, while partner and flow are always passed.
                    if (IsValidSSO(mSSO_Type, mSSO_Token)) {
                        // Pass in SSO parameters
                        resp = ol.getLdClient().Auth.getAuthPageBlocking(AUTH_REDIRECT, appScopes, mPartner, mSSO_Type, mSSO_Token, mFlow);
                    } else {
                        resp = ol.getLdClient().Auth.getAuthPageBlocking(AUTH_REDIRECT, appScopes, mPartner, null, null, mFlow);
                    }
                    // A SIGNED_IN answer means the server finished sign-in itself, so its account
                    // details are stored and the WebView is never loaded.
                    if(resp.Status.equals("SIGNED_IN")){
                        ol.getLdClient().Auth.acceptAuthDetails(resp.AccountDetailsResponse);
                        // The blocking call may return after the fragment is detached; in that
                        // case the result is dropped without any callback.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCallbackHandler.onAuthFinished();
                            }
                        });
                        return;
                    }

                    final LDProtocols.LDGetAppSigninLinkResponse finalResp = resp;

                    // For a link ending in "?k=abc", mQueryKey becomes "abc"; it is null when the
                    // link has no k parameter.
                    Uri uri = Uri.parse(resp.Link);
                    mQueryKey = uri.getQueryParameter("k");
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    //Go to the URL.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(finalResp.Link);
                        }
                    });

                }catch(AuthenticationException e){
                    // An authentication failure while fetching the link is reported as
                    // Error.UNKNOWN, unlike a bad code, which gives ACCESS_CODE_INVALID.
                    Log.e(TAG, "Error authenticating", e);
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallbackHandler.onError(OmletApiManager.Error.UNKNOWN);

                        }
                    });
                }

            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments are optional; without them the SSO, partner and flow fields stay null and the
        // plain, non-SSO request is used.
        if (getArguments() != null) {
            mSSO_Type = getArguments().getString(EXTRA_SSO_TYPE);
            mSSO_Token = getArguments().getString(EXTRA_SSO_TOKEN);
            mPartner = getArguments().getString(EXTRA_PARTNER);
            mFlow = getArguments().getString(EXTRA_FLOW);
        }

        View v = inflater.inflate(ResUtil.getLayout(getActivity(),"oml_sign_in_fragment_layout"), container, false);
        mWebView = (WebView) v.findViewById(ResUtil.getId(getActivity(), "webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(AUTH_REDIRECT)) {
                    Uri uri = Uri.parse(url);
                    mAuthCode = uri.getQueryParameter("code");
                    confirmAuthCode();
                    return true;
                }
                return false;
            }

        };
        mWebView.setWebViewClient(client);

        return v;
    }
    

    @Override
    public void onPause() {
        super.onPause();
        mOmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                OmlibService service = (OmlibService)omletApi;
                // Pairs with the increment in onResume so the Idp connection interest stays
                // balanced over the fragment's visible lifetime.
                service.getLdClient().decrementInterestForConnection(LongdanClient.ConnectionType.Idp);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mOmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                OmlibService service = (OmlibService)omletApi;
                service.getLdClient().incrementInterestForConnection(LongdanClient.ConnectionType.Idp);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect in onCreate.
        mOmletHelper.disconnect(getActivity());
    }
    
    /**
     * Returns true only when both values are non-null and the type matches an entry in the allow
     * list, for example ("bdgamesdk", "t") gives true, while ("other", "t") or a null token gives
     * false.
     */
    private Boolean IsValidSSO(String sso_type, String sso_token) {
        if(sso_type != null && sso_token != null){
            String[] valid_sso_types = {"bdgamesdk"}; // List of allowed SSO type
            boolean isType = false;
            for (String t : valid_sso_types) {
                if (t.equals(sso_type)) {
                    isType = true;
                    break;
                }
            }
            return isType;
        }else{
            return false;
        }
    }

    public void confirmAuthCode() {
        // A newer redirect replaces any running check; cancelling the old task makes its
        // onCancelled close its own dialog instead of reporting success.
        if (mConfirmTask != null) {
            mConfirmTask.cancel(true);
        }
		mConfirmTask = new AsyncTask<Void, Void, Void>() {
			ProgressDialog p;
			// Written on the background thread and read in onPostExecute to skip onAuthFinished
			// after an error.
			boolean failed;
			
			@Override
			protected void onPreExecute() {
				// Indeterminate and not cancelable by the user; it is closed in onPostExecute,
				// onCancelled or on error.
				p = ProgressDialog.show(getActivity(), getString(ResUtil.getString(getActivity(),"oml_logging_in")), 
						getString(ResUtil.getString(getActivity(),"oml_please_wait")), true, false);
			}
			
			@Override
			protected Void doInBackground(Void... arg0) {
				try{
                    OmlibService ol = (OmlibService) mOmletHelper.getOmletApiBlocking();
                    ol.getLdClient().Auth.confirmAuthCodeBlocking(getActivity(), mAuthCode, mQueryKey, "");
                }catch(AuthenticationException e){
                    Log.e(TAG, "Error authenticating", e);
					// The error path closes the dialog and reports ACCESS_CODE_INVALID here, so
					// onPostExecute only closes the dialog again.
					failed = true;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							p.cancel();
							mCallbackHandler.onError(OmletApiManager.Error.ACCESS_CODE_INVALID);
                            Toast.makeText(getActivity(), ResUtil.getString(getActivity(),"oml_auth_error"), Toast.LENGTH_SHORT).show();
						}
					});
					
				}
				return null;
			}

			@Override
			protected void onCancelled() {
				p.cancel();
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				p.cancel();
				if (!failed) {
					mCallbackHandler.onAuthFinished();
				}
			}
			
		};
		// The thread pool executor lets the check start at once instead of waiting behind other
		// AsyncTasks on the default serial executor.
		mConfirmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    	
    /**
     * Implemented by the host activity: onAuthFinished on success, including the already-signed-in
     * and SIGNED_IN cases, and onError with an Error code on failure.
     */
    public interface SignInActivityCallbacks {
		public void onError(OmletApiManager.Error error);
		public void onAuthFinished();
	}

}
