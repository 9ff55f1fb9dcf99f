// Stand-in for the backend's sign-in service and account store (plain stand-in): the sign-in page,
// auth codes, OAuth/SSO sign-in, linked identities, devices and profiles, kept in memory.
package standin.server;

import static standin.server.StandinServer.on;

import com.squareup.okhttp.mockwebserver.MockResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obverix.longdan.LDProtocols.LDAccountDetails;
import obverix.longdan.LDProtocols.LDAccountDetailsResponse;
import obverix.longdan.LDProtocols.LDCheckIdentityLinkedRequest;
import obverix.longdan.LDProtocols.LDConfirmAuthCodeRequest;
import obverix.longdan.LDProtocols.LDContactProfile;
import obverix.longdan.LDProtocols.LDDeleteDeviceRequest;
import obverix.longdan.LDProtocols.LDDeviceRegistrationStateChangedPush;
import obverix.longdan.LDProtocols.LDGetAppSigninLinkRequest;
import obverix.longdan.LDProtocols.LDGetAppSigninLinkResponse;
import obverix.longdan.LDProtocols.LDGetOmletContactProfileRequest;
import obverix.longdan.LDProtocols.LDGetOmletContactProfileResponse;
import obverix.longdan.LDProtocols.LDGetProfileDetailsRequest;
import obverix.longdan.LDProtocols.LDGetProfileDetailsResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDProfileDetails;
import obverix.longdan.LDProtocols.LDProfileIdentitySetting;
import obverix.longdan.LDProtocols.LDRegisterWithOAuthRequest;
import obverix.longdan.LDProtocols.LDUnlinkIdentityRequest;
import standin.server.StandinServer.Fault;
import standin.server.StandinServer.Session;

public final class Accounts {
    /** The cluster every account lives on: a key of ClusterEndpoints in res/raw/oml_pk. */
    static final String CLUSTER = "ONE";

    public static final class Account {
        public final String id = "acct" + StandinServer.randomHex(8);
        public final List<LDIdentity> identities = new ArrayList<>();
        public final long created = System.currentTimeMillis();
        public String name;
        public String pictureLink;
        public long version = 1;
    }

    /** A sign-in page opened for a device: its query key, then the code the page hands out. */
    private static final class SignIn {
        final String device;
        final String redirect;
        final List<String> scopes;
        String code;
        LDIdentity identity;

        SignIn(String device, String redirect, List<String> scopes) {
            this.device = device;
            this.redirect = redirect;
            this.scopes = scopes;
        }
    }

    static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    /** Device (public key, base64) to the account it is signed in to. */
    static final Map<String, Account> DEVICES = new ConcurrentHashMap<>();
    static final Map<String, List<String>> SCOPES = new ConcurrentHashMap<>();
    private static final Map<String, SignIn> SIGN_INS = new ConcurrentHashMap<>();

    private Accounts() {}

    /** The account the socket's device is signed in to; refused when signed out. */
    public static Account of(Session s) throws Fault {
        Account a = DEVICES.get(s.device());
        if (a == null) {
            throw new Fault("NotSignedIn", "this device has no account");
        }
        return a;
    }

    public static Account get(String id) throws Fault {
        Account a = id == null ? null : ACCOUNTS.get(id);
        if (a == null) {
            throw new Fault("AccountNotFound", String.valueOf(id));
        }
        return a;
    }

    static void install() {
        StandinServer.onReset(() -> {
            ACCOUNTS.clear();
            DEVICES.clear();
            SCOPES.clear();
            SIGN_INS.clear();
        });
        on(LDGetAppSigninLinkRequest.class, (s, q) -> {
            LDGetAppSigninLinkResponse a = new LDGetAppSigninLinkResponse();
            if ("bdgamesdk".equals(q.LoginServiceType) && q.LoginKey != null && "AutoCreate".equals(q.Flow)) {
                a.Status = LDGetAppSigninLinkResponse.StatusValues.VALUE_SIGNED_IN;
                a.AccountDetailsResponse = signIn(s, identity("baidu", q.LoginKey), q.Scopes);
                return a;
            }
            String key = StandinServer.randomHex(12);
            SIGN_INS.put(key, new SignIn(s.device(), q.RedirectPage, q.Scopes));
            a.Status = LDGetAppSigninLinkResponse.StatusValues.VALUE_LINK;
            a.Link = StandinServer.BASE_URL + "/signin?k=" + key;
            return a;
        });
        on(LDCheckIdentityLinkedRequest.class, (s, q) -> details(s, DEVICES.get(s.device())));
        on(LDConfirmAuthCodeRequest.class, (s, q) -> {
            SignIn in = q.QueryKey == null ? null : SIGN_INS.get(q.QueryKey);
            if (in == null || in.code == null || !in.code.equals(q.AuthCode) || !in.device.equals(s.device())) {
                throw new Fault("InvalidAuthCode", "no such sign-in code for this device");
            }
            SIGN_INS.remove(q.QueryKey);
            LDAccountDetailsResponse details = signIn(s, in.identity, in.scopes);
            s.afterReply(() -> StandinServer.push(in.device, new LDDeviceRegistrationStateChangedPush()));
            return details;
        });
        on(LDRegisterWithOAuthRequest.class, (s, q) -> {
            if (q.ServiceType == null || q.Key == null || q.Key.isEmpty()) {
                throw new Fault("InvalidToken", "a service type and token are needed");
            }
            return signIn(s, identity(q.ServiceType, q.Key), q.Scopes);
        });
        on(LDUnlinkIdentityRequest.class, (s, q) -> {
            Account a = of(s);
            if (q.Account != null && !q.Account.equals(a.id)) {
                throw new Fault("PermissionDenied", "not this device's account");
            }
            if (q.Identity == null || !a.identities.removeIf(i -> same(i, q.Identity))) {
                throw new Fault("IdentityNotLinked", String.valueOf(q.Identity));
            }
            return details(s, a);
        });
        on(LDDeleteDeviceRequest.class, (s, q) -> {
            if (!Arrays.equals(q.PublicKey, s.deviceKey())) {
                throw new Fault("PermissionDenied", "a device can only remove itself");
            }
            DEVICES.remove(s.device());
            return null;
        });
        on(LDGetProfileDetailsRequest.class, (s, q) -> {
            Account a = of(s);
            LDGetProfileDetailsResponse r = new LDGetProfileDetailsResponse();
            r.ProfileDetails = new LDProfileDetails();
            r.ProfileDetails.Name = a.name;
            r.ProfileDetails.ProfilePictureLink = a.pictureLink;
            r.ProfileDetails.Version = a.version;
            r.ProfileDetails.IdentitySettings = new ArrayList<>();
            for (LDIdentity i : a.identities) {
                LDProfileIdentitySetting setting = new LDProfileIdentitySetting();
                setting.Identity = i;
                r.ProfileDetails.IdentitySettings.add(setting);
            }
            return r;
        });
        on(LDGetOmletContactProfileRequest.class, (s, q) -> {
            Account a = get(q.RequestedAccount);
            LDGetOmletContactProfileResponse r = new LDGetOmletContactProfileResponse();
            r.ContactProfile = new LDContactProfile();
            r.ContactProfile.Name = a.name;
            r.ContactProfile.ProfilePictureLink = a.pictureLink;
            r.ContactProfile.Version = a.version;
            r.ContactProfile.Identities = new ArrayList<>();
            for (LDIdentity i : a.identities) {
                if (LDIdentity.IdentityTypeValues.VALUE_OmletId.equals(i.Type)) {
                    r.ContactProfile.Identities.add(i);
                }
            }
            return r;
        });
        // The sign-in page: the person enters an email address and is sent on to the app's
        // redirect page with a one-time code.
        StandinServer.route("GET", "/signin", (r, q) -> {
            if (!SIGN_INS.containsKey(q.getOrDefault("k", ""))) {
                throw new Fault("UnknownSignIn", "this sign-in link has expired");
            }
            return StandinServer.html("<html><body><h1>Sign in</h1>"
                    + "<form method=\"get\" action=\"/signin/approve\">"
                    + "<input type=\"hidden\" name=\"k\" value=\"" + q.get("k") + "\">"
                    + "<input type=\"email\" name=\"email\" placeholder=\"Email\">"
                    + "<button type=\"submit\">Sign in</button></form></body></html>");
        });
        StandinServer.route("GET", "/signin/approve", (r, q) -> {
            SignIn in = SIGN_INS.get(q.getOrDefault("k", ""));
            String email = q.getOrDefault("email", "").trim();
            if (in == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
                throw new Fault("InvalidSignIn", "an email address is needed");
            }
            in.identity = identity(LDIdentity.IdentityTypeValues.VALUE_Email, email);
            in.code = StandinServer.randomHex(16);
            return new MockResponse().setResponseCode(302).setHeader("Location", in.redirect + "?code=" + in.code);
        });
    }

    /** Finds the identity's account (or links it to the device's, or makes one) and signs the device in. */
    private static LDAccountDetailsResponse signIn(Session s, LDIdentity identity, List<String> scopes) {
        Account a = null;
        for (Account each : ACCOUNTS.values()) {
            for (LDIdentity i : each.identities) {
                if (same(i, identity)) {
                    a = each;
                }
            }
        }
        if (a == null) {
            a = DEVICES.get(s.device());
            if (a == null) {
                a = new Account();
                a.name = identity.Principal.replaceAll("@.*", "");
                ACCOUNTS.put(a.id, a);
            }
            a.identities.add(identity);
        }
        DEVICES.put(s.device(), a);
        if (scopes != null) {
            SCOPES.put(s.device(), scopes);
        }
        return details(s, a);
    }

    /** The account's details as the client applies them; an empty answer when signed out. */
    private static LDAccountDetailsResponse details(Session s, Account a) {
        LDAccountDetailsResponse r = new LDAccountDetailsResponse();
        if (a != null) {
            r.AccountDetails = new LDAccountDetails();
            r.AccountDetails.Account = a.id;
            r.AccountDetails.Cluster = CLUSTER;
            r.AccountDetails.Identities = new ArrayList<>(a.identities);
            r.AccountDetails.CreationTime = a.created;
            r.AppId = s.apiKey();
            r.Scopes = SCOPES.get(s.device());
        }
        return r;
    }

    private static LDIdentity identity(String type, String principal) {
        LDIdentity i = new LDIdentity();
        i.Type = type;
        i.Principal = principal;
        return i;
    }

    private static boolean same(LDIdentity a, LDIdentity b) {
        return a.Type != null && a.Type.equals(b.Type) && a.Principal != null && a.Principal.equalsIgnoreCase(b.Principal);
    }
}
