// Stand-in for the backend's contacts and out-of-band (plain stand-in): add-me links, contacts by token, contact profiles, address book, direct feeds and messages, SMS participation, kept in memory.
package standin.server;

import static standin.server.StandinServer.on;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import obverix.longdan.LDProtocols.LDContactProfile;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetAddMeLinkRequest;
import obverix.longdan.LDProtocols.LDGetContactProfileRequest;
import obverix.longdan.LDProtocols.LDGetContactProfileResponse;
import obverix.longdan.LDProtocols.LDGetDirectFeedRequest;
import obverix.longdan.LDProtocols.LDGetDirectFeedResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDIdentityHash;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDMutualAddContactByTokenRequest;
import obverix.longdan.LDProtocols.LDSendDirectMessageRequest;
import obverix.longdan.LDProtocols.LDSendDirectMessageResponse;
import obverix.longdan.LDProtocols.LDSetSmsParticipationRequest;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDUploadAddressBookEntriesRequest;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.StandinServer.Fault;
import standin.server.StandinServer.Session;

public final class Contacts {
    /** Account to its add-me PIN, handed out in its invitation link. */
    private static final Map<String, String> PINS = new ConcurrentHashMap<>();
    /** Account to the accounts it knows (added by PIN, or found in its address book). */
    private static final Map<String, Set<String>> CONTACTS = new ConcurrentHashMap<>();
    private static final Set<String> SMS_OPT_OUT = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The wire kind of SMS feeds (OmletFeedApi.FeedKind.SMS). */
    private static final String SMS = "s";

    private Contacts() {}

    /** Someone else who signed up with this identity, e.g. the peer of a test. */
    public static Account person(String type, String principal, String name) {
        Account a = Feeds.peer(name);
        LDIdentity i = new LDIdentity();
        i.Type = type;
        i.Principal = principal;
        a.identities.add(i);
        return a;
    }

    /** The account's invitation link (with its PIN in "t"), as it asked for it. */
    public static String addMeLink(String account) {
        String pin = PINS.computeIfAbsent(account, k -> String.format("%06d", RANDOM.nextInt(1000000)));
        return StandinServer.BASE_URL + "/addme?a=" + account + "&t=" + pin;
    }

    public static Set<String> contactsOf(String account) {
        return CONTACTS.getOrDefault(account, Collections.emptySet());
    }

    static void install() {
        StandinServer.onReset(() -> {
            PINS.clear();
            CONTACTS.clear();
            SMS_OPT_OUT.clear();
        });
        on(LDGetAddMeLinkRequest.class, (s, q) -> {
            LDSimpleResponse r = new LDSimpleResponse();
            r.Value = addMeLink(Accounts.of(s).id);
            return r;
        });
        on(LDMutualAddContactByTokenRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            Account them = Accounts.get(q.Account);
            if (q.Token == null || !q.Token.equals(PINS.get(them.id))) {
                throw new Fault("InvalidToken", "this PIN does not add " + them.id);
            }
            know(me.id, them.id);
            know(them.id, me.id);
            return null;
        });
        on(LDGetContactProfileRequest.class, (s, q) -> {
            Accounts.of(s);
            LDGetContactProfileResponse r = new LDGetContactProfileResponse();
            Account a = q.IdentityHash == null ? null : byHash(q.IdentityHash);
            if (a != null) {
                r.Account = a.id;
                r.ContactProfile = new LDContactProfile();
                r.ContactProfile.Name = a.name;
                r.ContactProfile.ProfilePictureLink = a.pictureLink;
                r.ContactProfile.Version = a.version;
                r.ContactProfile.Identities = new ArrayList<>();
            }
            return r;
        });
        on(LDUploadAddressBookEntriesRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            for (LDIdentityHash h : q.IdentityHashes == null ? Collections.<LDIdentityHash>emptyList() : q.IdentityHashes) {
                Account a = byHash(h);
                if (a != null && a != me) {
                    know(me.id, a.id);
                }
            }
            return null;
        });
        on(LDSetSmsParticipationRequest.class, (s, q) -> {
            String me = Accounts.of(s).id;
            if (q.OptOut) {
                SMS_OPT_OUT.add(me);
            } else {
                SMS_OPT_OUT.remove(me);
            }
            return null;
        });
        // Direct feeds live in the feeds store, so their messages reach the members' inboxes.
        Feeds.as(LDGetDirectFeedRequest.class, (who, s, q) -> {
            LDGetDirectFeedResponse r = new LDGetDirectFeedResponse();
            List<String> accounts = members(who, q.Sender, q.Recipients, q.FeedKind, r);
            if (accounts != null) {
                r.Accounts = accounts;
                r.Feed = direct(who, s, accounts, q.FeedKind).key;
            }
            return r;
        });
        Feeds.as(LDSendDirectMessageRequest.class, (who, s, q) -> {
            LDGetDirectFeedResponse unavailable = new LDGetDirectFeedResponse();
            List<String> accounts = members(who, q.Sender, q.Recipients, q.FeedKind, unavailable);
            if (accounts == null) {
                throw new Fault("RecipientUnavailable", SerializationUtils.toJsonString(unavailable));
            }
            Feeds.Feed f = direct(who, s, accounts, q.FeedKind);
            LDMessage m = Feeds.write(f, who.id, q.Id, q.Body, null);
            Feeds.deliver(s, f.members.keySet(), m);
            LDSendDirectMessageResponse r = new LDSendDirectMessageResponse();
            r.Feed = f.key;
            r.Timestamp = m.Timestamp;
            return r;
        });
    }

    private static void know(String account, String other) {
        CONTACTS.computeIfAbsent(account, k -> ConcurrentHashMap.newKeySet()).add(other);
    }

    /**
     * The sender's account then each recipient's, or null with the identities that are unknown
     * (or, for SMS, have opted out) filled into the reply.
     */
    private static List<String> members(Account me, LDIdentity sender, List<LDIdentity> recipients, String kind,
            LDGetDirectFeedResponse r) throws Fault {
        if (sender == null || byIdentity(sender) != me) {
            throw new Fault("PermissionDenied", "the sender is not this device's account");
        }
        List<String> accounts = new ArrayList<>();
        accounts.add(me.id);
        boolean sms = SMS.equals(kind);
        if (sms && SMS_OPT_OUT.contains(me.id)) {
            r.OptOutIdentities = new ArrayList<>(Collections.singletonList(sender));
        }
        for (LDIdentity i : recipients == null ? Collections.<LDIdentity>emptyList() : recipients) {
            Account a = byIdentity(i);
            if (a == null) {
                r.UnmappedIdentities = r.UnmappedIdentities == null ? new ArrayList<>() : r.UnmappedIdentities;
                r.UnmappedIdentities.add(i);
            } else if (sms && SMS_OPT_OUT.contains(a.id)) {
                r.OptOutIdentities = r.OptOutIdentities == null ? new ArrayList<>() : r.OptOutIdentities;
                r.OptOutIdentities.add(i);
            } else if (!accounts.contains(a.id)) {
                accounts.add(a.id);
            }
        }
        return r.UnmappedIdentities == null && r.OptOutIdentities == null ? accounts : null;
    }

    /** The direct feed of these accounts, made with them as members when first asked for. */
    private static Feeds.Feed direct(Account who, Session s, List<String> accounts, String kind) throws Fault {
        LDFeed key = Feeds.canonical(accounts, kind, s);
        Feeds.Feed f = Feeds.FEEDS.get(Feeds.id(key));
        if (f == null) {
            f = new Feeds.Feed(key);
            Feeds.FEEDS.put(Feeds.id(key), f);
            for (String a : accounts) {
                Feeds.addMember(f, a, who.id, s);
            }
        }
        return f;
    }

    /** The account with this identity; "account" identities name the account itself. */
    private static Account byIdentity(LDIdentity i) {
        if ("account".equals(i.Type)) {
            return Accounts.ACCOUNTS.get(String.valueOf(i.Principal));
        }
        for (Account a : Accounts.ACCOUNTS.values()) {
            for (LDIdentity mine : a.identities) {
                if (mine.Type != null && mine.Type.equals(i.Type) && mine.Principal != null
                        && mine.Principal.equalsIgnoreCase(i.Principal)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The account with an identity of this type whose MD5 is the hash (RawIdentity.toHashedIdentity). */
    private static Account byHash(LDIdentityHash h) {
        for (Account a : Accounts.ACCOUNTS.values()) {
            for (LDIdentity mine : a.identities) {
                if (mine.Type != null && mine.Type.equals(h.Type) && mine.Principal != null
                        && Arrays.equals(StandinServer.digest("MD5", mine.Principal.toLowerCase(Locale.ROOT).getBytes()), h.Hash)) {
                    return a;
                }
            }
        }
        return null;
    }
}
