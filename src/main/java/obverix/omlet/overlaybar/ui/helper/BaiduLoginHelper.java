/*
 * Signs the user in to the OmletApi service using a stored SSO token and a user id read by
 * reflection from an external game SDK. enableOmletViaBaiduToken runs the blocking auth exchange.
 * BaiduAutoLoginTask wraps that exchange, showing a progress dialog before it and then running a
 * success callback or a toast chosen by the exception caught. The id used for the last sign-in is
 * saved in shared preferences so that needsOmletSignout can tell when the SDK account has changed.
 * The held Context is used for dialogs, toasts and preferences, and must be an Activity for
 * finishActivityAfterDismissProgressDialog.
 */
package obverix.omlet.overlaybar.ui.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import obverix.longdan.LDProtocols;
import obverix.omlet.integration.AccessTokenUtils;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.service.OmlibService;
import obverix.util.OMLog;
import obverix.util.ResUtil;

/**
 * A helper util class to help with Baidu Account Login
 */
public class BaiduLoginHelper {
    static final String TAG = "BaiduLoginHelper";
    /**
     * SSO type sent along with the token in the auth request.
     */
    static String SSO_BDGAME_TYPE = AccessTokenUtils.SSO_BDGAME_TYPE;
    /**
     * Preference key holding the user id saved by the last enableOmletViaBaiduToken call.
     */
    static String PREF_BAIDU_LOGIN_SID = "baidu.login_sid";
    static String PREFERENCES = "baidu_auth";
    /**
     * Redirect passed to getAuthPageBlocking.
     */
    String AUTH_REDIRECT = "embedded://auth";

    ProgressDialog mProgressDialog;
    /**
     * Any Context is accepted, but finishActivityAfterDismissProgressDialog casts it to Activity.
     */
    Context activity;

    public BaiduLoginHelper(Context c){
        activity = c;
    }

    private Context getActivity(){
        return activity;
    }

    private CharSequence getString(int res){
        return activity.getString(res);
    }


    public boolean isSigninOmlet(OmletApi omletApi){
        return omletApi.auth().isAuthenticated();
    }

    /**
     * True only while authenticated, when the saved id is absent or differs from the current one;
     * e.g. saved "A" and current "B" gives true, and saved "A" with no SDK id (null) also gives
     * true.
     */
    public boolean needsOmletSignout(OmletApi omletApi) {
        if(omletApi.auth().isAuthenticated()) {
            String prevLogin = getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PREF_BAIDU_LOGIN_SID, null);
            String currentLogin = getBaiduLoginUid();
            return (prevLogin == null || !prevLogin.equals(currentLogin));
        }
        return false;
    }

    //region Loading Dialog && Toasts
    public void showProgressDialog(){
        // The dialog is created once and then reused; it is indeterminate and not cancelable by
        // the user.
        if(mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(ResUtil.getString(activity,"omp_please_wait")), true, false);
        } else {
            mProgressDialog.show();
        }
    }

    public void showNeedBaiduLoginToast(){
        Toast.makeText(getActivity(), getString(ResUtil.getString(activity,"omp_login_baidu_first")), Toast.LENGTH_LONG).show();
    }

    public void showNeedBaiduLoginAgainToast(){
        Toast.makeText(getActivity(), getString(ResUtil.getString(activity,"omp_login_baidu_again")), Toast.LENGTH_LONG).show();
    }

    public void showRegisterFailedToast(){
        Toast.makeText(getActivity(), getString(ResUtil.getString(activity,"omp_register_failed")), Toast.LENGTH_LONG).show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // The cancel listener is cleared first so one left by
            // finishActivityAfterDismissProgressDialog does not fire and back out of the activity.
            mProgressDialog.setOnCancelListener(null);
            mProgressDialog.cancel();
        }
    }

    public void finishActivityAfterDismissProgressDialog() {
        if (mProgressDialog != null) {
            // Cancelling fires this listener, which backs out of the activity; with no dialog ever
            // shown, nothing happens and the activity stays.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ((Activity) activity).onBackPressed();
                }
            });
            mProgressDialog.cancel();
        }
    }
    //endregion

    public boolean isSigninBaidu(){
        // Counts as signed in whenever getSsoToken returns a non-null token.
        return  AccessTokenUtils.getSsoToken(activity) != null;
    }

    public void webSigninForBaidu(){
        webSigninForBaidu(getActivity());
    }

    public static void webSigninForBaidu(Context context){
        Intent signin = new Intent(context, SigninActivity.class);
        // Starts SigninActivity with the extra flow set to "UserLogin".
        signin.putExtra("flow", "UserLogin");
        context.startActivity(signin);
    }

    private String getBaiduLoginUid() {
        try {
            // The SDK is reached by reflection, so each failure is logged and null is returned,
            // which enableOmletViaBaiduToken treats as not logged in.
            Class<?> bdGameSdkClass = Class.forName("com.baidu.gamesdk.BDGameSDK");
            Method getLoginUid = bdGameSdkClass.getMethod("getLoginUid");
            // A null receiver works because getLoginUid is invoked as a static method.
            Object uid = getLoginUid.invoke(null);
            return (String) uid;
        }
        catch (ClassNotFoundException e) {
            OMLog.e(TAG, "Baidu SDK not available", e);
        }
        catch (NoSuchMethodException e) {
            OMLog.e(TAG, "Baidu SDK not compatible", e);
        }
        catch (IllegalAccessException e) {
            OMLog.e(TAG, "Baidu SDK not valid", e);
        }
        catch (InvocationTargetException e) {
            OMLog.e(TAG, "Baidu SDK fail", e);
        }
        catch (ClassCastException e) {
            OMLog.e(TAG, "Baidu SDK invalid result", e);
        }
        return null;
    }

    /**
     * Blocking, so it must run off the main thread; returns true at once if already authenticated.
     */
    public boolean enableOmletViaBaiduToken(OmletApi omletApi)  throws NotYetLoginBaiduException, BadOAuthTokenException {
        if(isSigninOmlet(omletApi)){
            return true;
        }

        String token = AccessTokenUtils.getSsoToken(activity);
        String uid = getBaiduLoginUid();
        if(token == null || uid == null){
            throw new NotYetLoginBaiduException();
        }

        // The id is saved before the network exchange, so it is recorded even when the exchange
        // fails.
        getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PREF_BAIDU_LOGIN_SID, uid).apply();

        final OmlibService omletNetworkService = (OmlibService) omletApi;
        try {
            ArrayList<String> scopes = new ArrayList<>();
            scopes.add("Arcade");
            String ssoType = SSO_BDGAME_TYPE;
            String ssoToken = token;
            LDProtocols.LDGetAppSigninLinkResponse resp = omletNetworkService.getLdClient().Auth.getAuthPageBlocking(AUTH_REDIRECT, scopes, "BAIDU", ssoType, ssoToken, "AutoCreate");
            String mQueryKey, mAuthCode;
            // SIGNED_IN accepts the returned account details; CONFIRM_SCOPE_LINK opens the sign-in
            // screen and returns true before sign-in finishes; any other status registers, using
            // the link's "k" query parameter and the register auth code.
            if (resp.Status.equals("SIGNED_IN")) {
                omletNetworkService.getLdClient().Auth.acceptAuthDetails(resp.AccountDetailsResponse);
                return true;
            } else if (resp.Status.equals("CONFIRM_SCOPE_LINK")){
                webSigninForBaidu(getActivity());
                return true;
            }
            else {//Need Register
                Uri uri = Uri.parse(resp.Link);
                mQueryKey = uri.getQueryParameter("k");
                mAuthCode = resp.RegisterAuthCode;
            }

            omletNetworkService.getLdClient().Auth.confirmAuthCodeBlocking(getActivity(), mAuthCode, mQueryKey, "");
            return true;
        } catch (AuthenticationException ae) {
            Log.e(TAG, "Error authenticating", ae);
            if(ae.isBadOAuthTokenException()){
                throw new BadOAuthTokenException();
            }
        }

        return false;
    }

    private static boolean isValidSSO(String sso_type, String sso_token) {
        if (sso_type == null || sso_token == null) {
            return false;
        }

        boolean result = false;
        String [] valid_sso_types = new String[] {
                SSO_BDGAME_TYPE,
        };
        for (String type : valid_sso_types) {
            if (type.equals(sso_type)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * An inner class, so it uses this helper's dialog and toasts; get one from createLoginTask.
     */
    public class BaiduAutoLoginTask extends AsyncTask<Void, Void, Boolean>{
        final OmletApiManager mOmletHelper;
        final Runnable mSuccessCallback;
        final Runnable mRenewSuccessCallback;
        boolean mIsAuthenticated;
        Exception mException;
        BaiduAutoLoginTask(OmletApiManager omletApiManager, Runnable sucessCallback, Runnable renewSuccessCallback){
            mOmletHelper = omletApiManager;
            mSuccessCallback = sucessCallback;
            mRenewSuccessCallback = renewSuccessCallback;
        }

        @Override
        protected void onPreExecute() {
            // If the service is not connected, mIsAuthenticated stays false, doInBackground
            // returns false, and onPostExecute shows the register-failed toast if the service has
            // connected by then, or nothing if it is still absent.
            OmletApi omletApi = mOmletHelper.getConnectedService();
            if(omletApi == null) return;

            mIsAuthenticated = omletApi.auth().isAuthenticated();
            if (!mIsAuthenticated){
                showProgressDialog();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            OmletApi omletApi = mOmletHelper.getConnectedService();
            // Already authenticated yields true with no network call.
            if(mIsAuthenticated || omletApi == null){
                return mIsAuthenticated;
            }

            try {
                boolean isEnable = enableOmletViaBaiduToken(omletApi);
                if (isEnable) { // short delay before reporting success
                    try {
                        // Success is reported after a one-second pause.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                    return true;
                }
            } catch (NotYetLoginBaiduException e1) {
                mException = e1;
            } catch (BadOAuthTokenException e2) {
                mException = e2;
            }
            // Reached on either exception, or when enableOmletViaBaiduToken returned false with
            // mException still null, which onPostExecute reports as a failed registration.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            OmletApi omletApi = mOmletHelper.getConnectedService();
            if(omletApi == null) return;

            // Also clears any cancel listener, so dismissal here never backs out of the activity.
            dismissProgressDialog();

            if (result) {
                if (mSuccessCallback != null) mSuccessCallback.run();
            } else {
                if (mException instanceof NotYetLoginBaiduException) {
                    showNeedBaiduLoginToast();
                }
                else if(mException instanceof BadOAuthTokenException){
                    showNeedBaiduLoginAgainToast();
                    // After telling the user to log in again, a token renewal is started, with
                    // mRenewSuccessCallback passed to it.
                    AccessTokenUtils.renewToken(mRenewSuccessCallback);
                }
                else {
                    showRegisterFailedToast();
                }
            }
        }
    }

    /**
     * Thrown by enableOmletViaBaiduToken when either the token or the user id is missing; as an
     * inner class it needs a helper instance to create.
     */
    public class NotYetLoginBaiduException extends Exception{

        public NotYetLoginBaiduException() {
            this("Need to login Baidu first!");
        }

        public NotYetLoginBaiduException(String detailMessage) {
            super(detailMessage);
        }

        public NotYetLoginBaiduException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public NotYetLoginBaiduException(Throwable throwable) {
            super(throwable);
        }

    }

    /**
     * Thrown when the auth exchange reports a bad OAuth token; BaiduAutoLoginTask answers it with
     * a toast and a token renewal.
     */
    public class BadOAuthTokenException extends Exception {
        public BadOAuthTokenException() {
            this("Bad Baidu OAuth Token!");
        }

        public BadOAuthTokenException(String detailMessage) {
            super(detailMessage);
        }

        public BadOAuthTokenException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BadOAuthTokenException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * The task's constructor is package-private, so outside callers create it here and call
     * execute themselves; the callbacks may be null.
     */
    public BaiduAutoLoginTask createLoginTask(OmletApiManager apiManager, Runnable successCallback, Runnable renewSuccessCallback){
        return new BaiduAutoLoginTask(apiManager,successCallback,renewSuccessCallback);
    }
}
