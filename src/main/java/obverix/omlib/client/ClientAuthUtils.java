/*
 * Signs this client in to an account through the identity service and keeps local account state in
 * step with the server's answer. Each sign-in path (auth code, email, phone PIN, token confirm,
 * third-party token) sends a request through the identity client. Account-details replies go to
 * AuthenticationCompletionHandler, which sets mAccount, writes device, account and identity rows
 * on the database thread through applyAccountDetails, and after commit calls setAccount and the
 * caller's listener. mAccount is the shared state: null means not signed in, and account-connected
 * listeners stay queued until the first account is set, then are called once. The blocking
 * variants loop: check the link, send a request, wait on a latch opened by a push or a result, and
 * check again.
 */
package obverix.omlib.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obverix.longdan.LDProtocols;
import obverix.longdan.LDProtocols.LDAccountDetails;
import obverix.longdan.LDProtocols.LDAccountDetailsResponse;
import obverix.longdan.LDProtocols.LDCheckIdentityLinkedRequest;
import obverix.longdan.LDProtocols.LDConfirmTokenRequest;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDJSONLoggable;
import obverix.longdan.LDProtocols.LDRegisterWithOAuthRequest;
import obverix.longdan.LDProtocols.LDRegisterWithTokenRequest;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.longdan.net.WsRpcConnection.OnRpcResponse;
import obverix.longdan.net.WsRpcConnectionHandler.OnPushListener;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.OMLog;
import obverix.util.ResUtil;

public class ClientAuthUtils {
    static final String TAG = "Omlib";

    final LongdanClient mClient;
    /**
     * Null until an account is known. The blocking loops, the completion handler and
     * applyAccountDetails all read or write it, and once it is non-null the blocking connect
     * methods return at once.
     */
    String mAccount;

    /**
     * Holds listeners only while no account is known and is null afterward;
     * addAccountConnectedListener uses this to tell the two states apart.
     */
    private LinkedList<OnAccountConnectedListener> mAccountConnectedListeners;
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * In seconds; bounds both the wait for an email-registration push and the wait for the PIN
     * SMS.
     */
    private static final int SMS_WAIT_TIMEOUT = 45;

    /**
     * Values sent as the sign-in link request's Flow; getAuthPageBlocking uses DEFAULT when given
     * null.
     */
    public static class Flow {
        public static final String DEFAULT = "Default";
        public static final String AUTO_CREATE = "AutoCreate";
        public static final String USER_LOGIN = "UserLogin";
    }

    public static class Partner {
        public static final String BAIDU = "BAIDU";
    }

    ClientAuthUtils(LongdanClient client, String account) {
        mClient = client;

        if (OMLog.LOG_LEVEL <= Log.DEBUG) {
            OMLog.d(TAG, "Initializing client for " + account);
        }

        mAccount = account;

        // The queue exists only when starting without an account. With one already known,
        // listeners fire right away and setAccount has nothing to drain.
        if (mAccount == null) {
            mAccountConnectedListeners = new LinkedList<OnAccountConnectedListener>();
        }
    }

    /**
     * Synchronized with setAccount, so a listener is either queued before the queue is drained or
     * called directly, and never added to a list that was already handed off. Direct calls go
     * through the callback executor, not the caller's thread.
     */
    public synchronized void addAccountConnectedListener(final OnAccountConnectedListener listener) {
        if (mAccountConnectedListeners != null) {
            mAccountConnectedListeners.add(listener);
        } else {
            mClient.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    listener.onAccountConnected(mAccount);
                }
            });
        }
    }

    /**
     * Has an effect only while listeners are queued; once an account is set there is no list to
     * remove from.
     */
    public synchronized void removeAccountConnectedListener(final OnAccountConnectedListener listener) {
        if (mAccountConnectedListeners != null) {
            mAccountConnectedListeners.remove(listener);
        }
    }

    public String getAccount() {
        return mAccount;
    }

    /**
     * Converts the stored identity rows to RawIdentity values, keeping value and type. Returns an
     * empty list when the account row is missing.
     */
    public List<RawIdentity> getLinkedIdentities() {
        List<OMIdentity> ids = getLinkedOMIdentities();
        List<RawIdentity> results = new ArrayList<RawIdentity>(ids.size());
        for (OMIdentity id : ids) {
            results.add(RawIdentity.create(id.value, id.type));
        }
        return results;
    }

    /**
     * Looks up the account row by the current account key, then selects its identities by the
     * row's numeric id. For example, an account row with id 7 gives the query accountid=7.
     */
    private List<OMIdentity> getLinkedOMIdentities() {
        OMAccount account = mClient.getDbHelper().getObjectByKey(OMAccount.class, getAccount());
        List<OMIdentity> ids;
        if (account == null) {
            ids = Collections.emptyList();
        } else {
            ids = mClient.getDbHelper().getObjectsByQuery(OMIdentity.class, "accountid=" + account.id);
        }
        return ids;
    }

    /**
     * The server call is synchronous and its errors propagate. The database update is only queued,
     * so the method can return before the local identity list shows the unlink.
     */
    public void unlinkIdentity(RawIdentity id) throws LongdanException {
        LDProtocols.LDUnlinkIdentityRequest req = new LDProtocols.LDUnlinkIdentityRequest();
        req.Identity = id.asLdIdentity();
        req.Account = getAccount();

        LDProtocols.LDAccountDetailsResponse resp =
                mClient.idpClient().callSynchronous(req, LDProtocols.LDAccountDetailsResponse.class);
        mClient.runOnDbThread(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                if (OMLog.LOG_LEVEL <= Log.DEBUG) OMLog.d(TAG, "Unlinking identity " + id +
                        ", account details " + resp);
                applyAccountDetails(dbHelper, postCommit, resp);
            }
        });
    }

    /**
     * Builds a sign-in link request from the redirect page, scopes, partner and the optional
     * single-sign-on type and key, and returns the server's response unchanged. Any
     * LongdanException is rethrown as AuthenticationException.
     */
    public LDProtocols.LDGetAppSigninLinkResponse getAuthPageBlocking(final String redirectUrl,
                                        List<String> scopes,
                                        String partner,
                                        String ssoType,
                                        String ssoToken,
                                        String flow
    ) throws AuthenticationException {
        try {
            LDProtocols.LDGetAppSigninLinkRequest req = new LDProtocols.LDGetAppSigninLinkRequest();
            req.RedirectPage = redirectUrl;
            req.LoginKey = ssoToken;
            req.LoginServiceType = ssoType;
            if(flow == null) {
                flow = Flow.DEFAULT;
            }
            req.Flow = flow;
            req.Scopes = scopes;
            req.Partner = partner;
            LDProtocols.LDGetAppSigninLinkResponse response =
                    mClient.idpClient().callSynchronous(req, LDProtocols.LDGetAppSigninLinkResponse.class);
            return response;

        } catch (LongdanException e) {
            throw new AuthenticationException(e);
        }

    }

    /**
     * Returns at once if an account is already set. Otherwise each pass checks whether this
     * device's identity is linked. If it is, the returned details are applied and the method
     * returns. If not, the auth code is confirmed and the pass waits for a registration-state push
     * or the confirm result, then loops to check again.
     */
    public void confirmAuthCodeBlocking(
            Context c, String authCode, String queryKey,
            String ipAddress)
            throws AuthenticationException {
        if (mAccount != null) {
            return;
        }

        // Check the current identity status before confirming the auth code.
        while (mAccount == null) {
            // A new latch for each pass; the push receiver or the confirm callbacks open it,
            // whichever comes first.
            final CountDownLatch pushWaiter = new CountDownLatch(1);
            mClient.idpClient().addPushReceiver(LDProtocols.LDDeviceRegistrationStateChangedPush.class,
                    new OnPushListener() {
                        @Override
                        public void onPushReceived(LDJSONLoggable request) {
                            pushWaiter.countDown();
                        }
                    });
            LDProtocols.LDCheckIdentityLinkedRequest req =
                    new LDProtocols.LDCheckIdentityLinkedRequest();

            try {
                LDProtocols.LDAccountDetailsResponse response =
                        mClient.idpClient().callSynchronous(req, LDProtocols.LDAccountDetailsResponse.class);

                // If user is already linked, just refresh with info provided.
                if (response == null || response.AccountDetails == null) {

                    LDProtocols.LDConfirmAuthCodeRequest confirmAuthCodeRequest =
                            new LDProtocols.LDConfirmAuthCodeRequest();
                    confirmAuthCodeRequest.AuthCode = authCode;
                    confirmAuthCodeRequest.QueryKey = queryKey;
                    confirmAuthCodeRequest.IpAddress = ipAddress;
                    // One-element array so the callback, which runs on another thread, can pass a
                    // failure back to this waiting thread.
                    final LongdanException[] exceptions = new LongdanException[1];
                    mClient.idpClient().call(confirmAuthCodeRequest,
                            LDProtocols.LDAccountDetailsResponse.class,
                            new AuthenticationCompletionHandler(new OnAuthenticationCompleteListener() {
                                @Override
                                public void onAccountConnected(String account) {
                                    pushWaiter.countDown();
                                }

                                @Override
                                public void onException(LongdanException ex) {
                                    exceptions[0] = ex;
                                    pushWaiter.countDown();
                                }
                            }));
                    try {
                        // No timeout: the pass ends only on a push, a connected account or an
                        // error. On success the handler has already set mAccount, so the while
                        // test ends the loop.
                        pushWaiter.await();
                        if (exceptions[0] != null) {
                            // A failed confirm, including the handler's verification failure, ends
                            // the loop and reaches the caller wrapped by the outer catch.
                            throw exceptions[0];
                        }
                    } catch (InterruptedException ex) {
                        throw new LongdanClientException(ex, false);
                    }
                } else {
                    // A handler with no listener applies the details along the same path as a
                    // fresh sign-in, but makes no callback.
                    new AuthenticationCompletionHandler(null).onResponse(response);
                    return;
                }
            } catch (LongdanException e) {
                throw new AuthenticationException(e);
            }
        }
    }

    /**
     * Sends the registration without waiting; the result is only logged and nothing reaches the
     * caller.
     */
    public void connectIdentity(LDIdentity id) {
        LDRegisterWithTokenRequest req = new LDRegisterWithTokenRequest();
        req.Identity = id;
        mClient.idpClient().call(req, LDProtocols.LDSimpleResponse.class,
                new OnRpcResponse<LDProtocols.LDSimpleResponse>() {
                    @Override
                    public void onResponse(LDProtocols.LDSimpleResponse response) {
                        OMLog.d(TAG, "Successfully posted identity!");
                    }

                    @Override
                    public void onException(LongdanException ex) {
                        OMLog.e(TAG, "Identity registration failed", ex);
                    }
                });
    }

    /**
     * Reads pairs of hex digits into one byte each, high digit first, so the length is taken to be
     * even. For example, "a1" gives 10 shifted left by 4 (160) plus 1, which is 161, and the byte
     * cast stores it as -95.
     */
    public byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Collects a PIN from incoming SMS broadcasts and opens the latch once a broadcast has been
     * scanned.
     */
    class PinReceiver extends BroadcastReceiver {
        CountDownLatch mLatch;
        String pin;
        /**
         * Matches the first four consecutive digits in a message; for example, "Omlet code 4821"
         * yields 4821.
         */
        public static final String PIN_REGEX = "(\\d{4})";

        public PinReceiver(CountDownLatch latch) {
            mLatch = latch;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            OMLog.d(TAG, "got broadcast");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                OMLog.d(TAG, "bundle not null");
                // The platform delivers an SMS as raw PDUs under the pdus extra. A broadcast
                // without them is ignored and the latch stays closed.
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj == null) {
                    return;
                }
                Pattern regex;

                regex = Pattern.compile(PIN_REGEX);
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String message = currentMessage.getDisplayMessageBody();
                    if (OMLog.LOG_LEVEL <= Log.INFO) OMLog.i(TAG, "message received");
                    // A message without "Omlet", or with "http", ends the scan of the whole
                    // broadcast before the latch is counted down. The waiter then keeps waiting
                    // for a later broadcast or the timeout.
                    if (!message.contains("Omlet") || message.contains("http")) {
                        return;
                    }
                    Matcher m = regex.matcher(message);
                    if (m.find()) {
                        // A later matching PDU overwrites an earlier PIN. A broadcast that passes
                        // the filter but has no match still opens the latch and leaves pin as it
                        // was, which is null if nothing matched before.
                        pin = m.group(1);
                    }
                }
                // Reached only when no PDU was filtered out; an empty PDU array also reaches it.
                mLatch.countDown();
            }
        }

        public String getPin() {
            return pin;
        }
    }

    /**
     * Uses the same check, register and wait loop as the auth-code flow, but the register call has
     * no completion callback. Each pass waits up to SMS_WAIT_TIMEOUT seconds for a
     * registration-state push and then checks the link again. It returns only when the check finds
     * an account or an error occurs.
     */
    public void connectEmailBlocking(Context c, String emailTxt) throws AuthenticationException {
        if (mAccount != null) {
            return;
        }
        while (mAccount == null) {
            final CountDownLatch pushWaiter = new CountDownLatch(1);
            mClient.idpClient().addPushReceiver(LDProtocols.LDDeviceRegistrationStateChangedPush.class,
                    new OnPushListener() {
                        @Override
                        public void onPushReceived(LDJSONLoggable request) {
                            pushWaiter.countDown();
                        }
                    });

            LDCheckIdentityLinkedRequest req =
                    new LDProtocols.LDCheckIdentityLinkedRequest();

            try {
                LDProtocols.LDAccountDetailsResponse response =
                        mClient.idpClient().callSynchronous(req, LDProtocols.LDAccountDetailsResponse.class);

                if (response == null || response.AccountDetails == null) {
                    LDRegisterWithTokenRequest registerWithTokenRequest = new LDRegisterWithTokenRequest();
                    LDIdentity identity = new LDIdentity();
                    // The email is sent as an identity of type email, together with the device
                    // locale string, such as en_US.
                    identity.Type = "email";
                    identity.Principal = emailTxt;
                    registerWithTokenRequest.Identity = identity;
                    registerWithTokenRequest.Locale = Locale.getDefault().toString();
                    mClient.idpClient().callSynchronous(registerWithTokenRequest);

                    try {
                        // The await result is ignored; a timeout simply starts another pass.
                        pushWaiter.await(SMS_WAIT_TIMEOUT, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AuthenticationException(e);
                    }
                } else {
                    new AuthenticationCompletionHandler(null).onResponse(response);
                    return;
                }

            } catch (LongdanException e) {
                throw new AuthenticationException(e);
            }
        }
    }

    /**
     * Reads the SIM's line number, registers it as the identity, then waits for the PIN SMS and
     * confirms it. It throws when no number is available, and once the SMS receiver is registered,
     * every exit unregisters it.
     */
    public void connectPhoneBlocking(Context c) throws AuthenticationException {
        if (mAccount != null) {
            return;
        }
        LDRegisterWithTokenRequest req = new LDRegisterWithTokenRequest();
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        LDIdentity identity = RawIdentity.create(number).asLdIdentity();
        if (identity.Principal == null || identity.Principal.isEmpty()) {
            throw new AuthenticationException("No phone number phone, do you have a valid sim card inserted?");
        }
        req.Identity = identity;

        // The receiver is registered before the register request is sent, so an SMS that arrives
        // quickly is not missed.
        CountDownLatch pinReceiverWaiter = new CountDownLatch(1);
        final PinReceiver receiver = new PinReceiver(pinReceiverWaiter);
        c.registerReceiver(receiver, new IntentFilter(SMS_RECEIVED_ACTION),
                android.Manifest.permission.BROADCAST_SMS, null);

        req.Identity = identity;
        req.Locale =  Locale.getDefault().toString();
        try {
            mClient.idpClient().callSynchronous(req);
        } catch (LongdanException e) {
            // The finally below does not cover this path, so the receiver is released here
            // explicitly.
            c.unregisterReceiver(receiver);
            throw new AuthenticationException(e);
        }

        try {
            // The await result is ignored: after a timeout the confirm still runs with whatever
            // PIN was seen, possibly null, and a rejected PIN fails the sign-in.
            pinReceiverWaiter.await(SMS_WAIT_TIMEOUT, TimeUnit.SECONDS);
            confirmPinForIdentityBlocking(identity, receiver.getPin());
        } catch (InterruptedException e) {
            // An interrupt during either the SMS wait or the confirm wait is reported with this
            // fixed message.
            throw new AuthenticationException("Fragment Paused");
        } finally {
            c.unregisterReceiver(receiver);
        }
    }

    /**
     * Blocks without a timeout until the confirm call ends either way. A failure is thrown as an
     * AuthenticationException. On success the latch opens only after the account is committed
     * and setAccount has run.
     */
    private void confirmPinForIdentityBlocking(LDIdentity identity, String pin) throws InterruptedException, AuthenticationException {
        final CountDownLatch latch = new CountDownLatch(1);
        final LongdanException[] exceptions = new LongdanException[1];
        LDConfirmTokenRequest req = new LDConfirmTokenRequest();
        req.Identity = identity;
        req.Token = pin;
        mClient.idpClient().call(req, LDProtocols.LDAccountDetailsResponse.class,
                new AuthenticationCompletionHandler(new OnAuthenticationCompleteListener() {
                    @Override
                    public void onAccountConnected(String account) {
                        latch.countDown();
                    }

                    @Override
                    public void onException(LongdanException ex) {
                        exceptions[0] = ex;
                        latch.countDown();
                    }
                }));
        latch.await();
        if (exceptions[0] != null) {
            throw new AuthenticationException(exceptions[0]);
        }
    }

    /**
     * Asynchronous form: the handler hears of a connected account after the details are committed,
     * or hears of a failure.
     */
    public void confirmPinForIdentity(LDIdentity identity, String pin,
                                      OnAuthenticationCompleteListener handler) {
        LDConfirmTokenRequest req = new LDConfirmTokenRequest();
        req.Identity = identity;
        req.Token = pin;
        mClient.idpClient().call(req, LDProtocols.LDAccountDetailsResponse.class,
                new AuthenticationCompletionHandler(handler));
    }

    /**
     * Registers with a third-party sign-in token of the named service type; the outcome goes
     * through the same completion handler as the other flows.
     */
    public void confirmAuthentication(String serviceType, String token, OnAuthenticationCompleteListener handler) {
        LDRegisterWithOAuthRequest req = new LDRegisterWithOAuthRequest();
        req.ServiceType = serviceType;
        req.Key = token;
        if (OMLog.LOG_LEVEL <= Log.DEBUG) OMLog.d(TAG, "Authenticating with service " + serviceType);
        mClient.idpClient().call(req, LDProtocols.LDAccountDetailsResponse.class,
                new AuthenticationCompletionHandler(handler));
    }

    /**
     * Asks the server for the current link state. If it returns an account, the details are
     * applied; otherwise the result is dropped, since no listener is attached.
     */
    void refreshAccountDetails() {
        LDCheckIdentityLinkedRequest req = new LDCheckIdentityLinkedRequest();
        mClient.idpClient().call(req, LDProtocols.LDAccountDetailsResponse.class,
                new AuthenticationCompletionHandler(null));
    }

    /**
     * Turns an account-details response into local state and a listener callback; a null listener
     * is allowed at every point.
     */
    class AuthenticationCompletionHandler implements WsRpcConnection.OnRpcResponse<LDAccountDetailsResponse> {

        final OnAuthenticationCompleteListener mAuthenicationCompleteListener;

        public AuthenticationCompletionHandler(OnAuthenticationCompleteListener handler) {
            mAuthenicationCompleteListener = handler;
        }

        @Override
        public void onResponse(final LDAccountDetailsResponse responseContainer) {
            final LDAccountDetails response = responseContainer.AccountDetails;
            OMLog.d(TAG, "Setting account details " + response);
            if (response != null && response.Account != null) {
                // Same account as the one already held: nothing is written and the listener is
                // told at once.
                if (response.Account.equals(mAccount)) {
                    OMLog.w(TAG, "Duplicate account info received");
                    if (mAuthenicationCompleteListener != null) {
                        mAuthenicationCompleteListener.onAccountConnected(response.Account);
                    }
                }
                else {
                    // Set before the database work, so blocking loops that test mAccount see the
                    // new account at once; setAccount sets it again later and drains queued
                    // listeners.
                    mAccount = response.Account;
                    mClient.runOnDbThread(new DatabaseRunnable() {
                        @Override
                        public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                            final OMDevice device = applyAccountDetails(dbHelper, postCommit, responseContainer);
                            // Runs after the transaction commits, so listeners and the device-info
                            // update see only committed rows.
                            postCommit.add(new Runnable() {
                                @Override
                                public void run() {
                                    setAccount(response.Account);
                                    mClient.updateDeviceInfo(device);
                                    if (mAuthenicationCompleteListener != null) {
                                        mAuthenicationCompleteListener.onAccountConnected(response.Account);
                                    }
                                }
                            });
                        }
                    });
                }

            } else {
                OMLog.d(TAG, "Authentication verification failed.");
                if (mAuthenicationCompleteListener != null) {
                    // Missing details or a missing account count as a failed sign-in, and the
                    // listener gets an AuthenticationException.
                    mAuthenicationCompleteListener.onException(new AuthenticationException("Verification failed"));
                }
            }
        }

        @Override
        public void onException(LongdanException ex) {
            if (mAuthenicationCompleteListener != null) {
                mAuthenicationCompleteListener.onException(ex);
            }
        }
    }

    /**
     * Runs under this object's lock. The first non-null account takes the queued listeners and nulls
     * the list so later adds fire immediately. Each queued listener is called once, on the
     * callback executor. Setting null leaves the list alone.
     */
    private void setAccount(final String account) {
        synchronized (this) {
            mAccount = account;
            if (mAccount != null) {
                // The field is detached before the listeners run on the executor, so later add and
                // remove calls no longer touch this list.
                final LinkedList<OnAccountConnectedListener> listeners =
                        mAccountConnectedListeners;
                mAccountConnectedListeners = null;
                if (listeners != null && !listeners.isEmpty()) {
                    mClient.getCallbackExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            for (OnAccountConnectedListener l : listeners) {
                                l.onAccountConnected(account);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies details received elsewhere and blocks the caller until the database work and its
     * post-commit step have run. If the response has no account, nothing is written and setAccount
     * is skipped, but the latch still opens.
     */
    public void acceptAuthDetails(final LDProtocols.LDAccountDetailsResponse response) {
        final CountDownLatch[] latch = { new CountDownLatch(1) };
        // The database call runs and waits on its own thread; the caller waits only on the latch.
        new Thread() {
            @Override
            public void run() {
                mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                    @Override
                    public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                        final OMDevice device = applyAccountDetails(dbHelper, postCommit, response);
                        postCommit.add(new Runnable() {
                            @Override
                            public void run() {
                                if (device != null) {
                                    setAccount(response.AccountDetails.Account);
                                    mClient.updateDeviceInfo(device);
                                }
                                latch[0].countDown();
                            }
                        });
                    }
                });
            }
        }.start();
        try {
            latch[0].await();
        } catch (InterruptedException ex) {
            // An interrupt is logged and the method returns without waiting for the database work.
            OMLog.e(TAG, "Interrupted while authenticating", ex);
        }
    }

    /**
     * Runs inside a database transaction. With no account in the response it changes nothing and
     * returns null. Otherwise it updates the device row, makes sure the account row exists and is
     * marked owned, replaces the account's identities, and returns the updated device.
     */
    private OMDevice applyAccountDetails(OMSQLiteHelper help, PostCommit commit, LDAccountDetailsResponse rsp) {
        LDAccountDetails response = rsp.AccountDetails;
        if (OMLog.LOG_LEVEL <= Log.DEBUG) {
            OMLog.d(TAG, "Applying account details " + response);
        }
        OMDevice device = null;
        if (response != null && response.Account != null) {
            // Set first so that getLinkedOMIdentities below looks up identities under the new
            // account.
            mAccount = response.Account;
            long initialTime = mClient.idpClient().getLastServerTimestamp();
            // Zero means no server timestamp has been seen yet, so local time is used as the
            // install time.
            if (initialTime == 0) {
                initialTime = System.currentTimeMillis();
            }
            device = help.getObjectById(OMDevice.class, OMDevice.DEVICE_ROW_ID);
            if (device == null) {
                // The device row must already exist; without it the exception propagates out of
                // the database runnable and no account is applied.
                throw new IllegalStateException("Device credentials not found");
            }
            device.appId = rsp.AppId;
            if (rsp.Scopes != null) {
                // Stored as one comma-separated string; null scopes leave the stored value
                // unchanged.
                device.scopes = join(rsp.Scopes, ",");
            }
            device.account = response.Account;
            device.cluster = response.Cluster;
            device.initialInstallTime = initialTime;
            help.updateObject(device);
            OMAccount account = mClient.Identity.ensureAccountInTransaction(
                    response.Account, help, commit, true);
            if (!account.owned) {
                account.owned = true;
                help.updateObject(account);
            }

            // Null identities leave the existing rows untouched; an empty list deletes them all
            // and adds none.
            if (response.Identities != null) {
                // Get rid of all the old identities and build them up from scratch
                List<OMIdentity> oms = getLinkedOMIdentities();
                for(OMIdentity ident : oms) {
                    help.deleteObject(ident);
                }

                for (LDIdentity id : response.Identities) {
                    RawIdentity raw = RawIdentity.create(id);
                    mClient.Identity.ensureIdentity(help, commit, raw, account);
                }
            } else {
                OMLog.w("Omlib", "Missing identities from account details update");
            }
        }
        return device;
    }

    /**
     * Puts the separator only between items. For example, [read, write] with "," gives
     * "read,write", and an empty list gives an empty string.
     */
    private String join(List<String> strings, String split) {
        StringBuilder b = new StringBuilder();
        final int len = strings.size();
        for (int i = 0; i < len; i++) {
            String s = strings.get(i);
            b.append(s);
            if (i != len -1) {
                b.append(split);
            }
        }
        return b.toString();
    }

    /**
     * Asks for confirmation only if an account is signed in; otherwise it returns without showing
     * a dialog.
     */
    public static void promptLogout(final OmletApiManager apiManager, final Activity activity, final Runnable onLoggedOut) {
        apiManager.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                if (omletApi.auth().getAccount() == null) {
                    return;
                }

                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                apiManager.run(new ServiceRunnable<OmletApi>() {
                                    @Override
                                    public void run(OmletApi omletApi) {
                                        try {
                                            // A logout failure is only logged; onLoggedOut still
                                            // runs on the UI thread afterward.
                                            omletApi.auth().logout();
                                        } catch (Exception e) {
                                            Log.e("omlib", "Logout failed", e);
                                        }
                                        if (onLoggedOut != null) {
                                            activity.runOnUiThread(onLoggedOut);
                                        }
                                    }
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                // The dialog is built and shown on the UI thread, because this code runs inside
                // the service callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(ResUtil.getString(activity, "oml_logout_confirm" )).setPositiveButton(
                                android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).show();
                    }
                });
            }
        });
    }

}
