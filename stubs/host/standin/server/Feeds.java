// Stand-in for the backend's feeds and messages (plain stand-in): feeds, members, messages, inbox, realtime, public chat, stories, store items, kept in memory.
package standin.server;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import obverix.longdan.LDObjects.FeedDetailsObj;
import obverix.longdan.LDProtocols.LDAddMemberRequest;
import obverix.longdan.LDProtocols.LDCreateFeedRequest;
import obverix.longdan.LDProtocols.LDDeleteMessageRequest;
import obverix.longdan.LDProtocols.LDDirtyFeed;
import obverix.longdan.LDProtocols.LDDirtyFeedsResponse;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDFeedStateResponse;
import obverix.longdan.LDProtocols.LDGetDirtyFeedsRequest;
import obverix.longdan.LDProtocols.LDGetFeedStateRequest;
import obverix.longdan.LDProtocols.LDGetJoinFeedLinkRequest;
import obverix.longdan.LDProtocols.LDGetJoinFeedLinkResponse;
import obverix.longdan.LDProtocols.LDGetMessageByIdRequest;
import obverix.longdan.LDProtocols.LDGetMessageResponse;
import obverix.longdan.LDProtocols.LDGetMessagesBeforeRequest;
import obverix.longdan.LDProtocols.LDGetMessagesByTypeRequest;
import obverix.longdan.LDProtocols.LDGetMessagesResponse;
import obverix.longdan.LDProtocols.LDGetMessagesSinceRequest;
import obverix.longdan.LDProtocols.LDGetMessagesWithContinuationResponse;
import obverix.longdan.LDProtocols.LDGetPublicChatRequest;
import obverix.longdan.LDProtocols.LDGetPublicChatResponse;
import obverix.longdan.LDProtocols.LDInboxDeliveryMessagePush;
import obverix.longdan.LDProtocols.LDJoinFeedLink;
import obverix.longdan.LDProtocols.LDJoinFeedRequest;
import obverix.longdan.LDProtocols.LDJoinPublicChatRequest;
import obverix.longdan.LDProtocols.LDLeavePublicChatRequest;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDOverwriteMessageRequest;
import obverix.longdan.LDProtocols.LDPublicChatMessageDeliveryPush;
import obverix.longdan.LDProtocols.LDRealtimeMessage;
import obverix.longdan.LDProtocols.LDRealtimeMessageDeliveryPush;
import obverix.longdan.LDProtocols.LDRemoveMemberRequest;
import obverix.longdan.LDProtocols.LDSendRealtimeRequest;
import obverix.longdan.LDProtocols.LDSetFeedAcceptanceRequest;
import obverix.longdan.LDProtocols.LDSetFeedNameRequest;
import obverix.longdan.LDProtocols.LDSetFeedThumbnailRequest;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDSubscribeFeedRealtimeRequest;
import obverix.longdan.LDProtocols.LDSubscribeForAccountInboxRequest;
import obverix.longdan.LDProtocols.LDTypedId;
import obverix.longdan.LDProtocols.LDUrlToStoryRequest;
import obverix.longdan.LDProtocols.LDUrlToStoryResponse;
import obverix.longdan.LDProtocols.LDWriteToPublicChatRequest;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.StandinServer.Fault;
import standin.server.StandinServer.Session;

public final class Feeds {
    /** What a member has accepted; "Removed" once taken out. */
    static final String PUSH = "Push", REMOVED = "Removed";

    /** A feed: its members with their acceptance, and its messages by typed id. */
    public static final class Feed {
        public final LDFeed key;
        /** Each member's acceptance ("Push", "Yes", "Removed", ...). */
        public final Map<String, String> members = new ConcurrentHashMap<>();
        final Map<String, LDMessage> messages = new LinkedHashMap<>();
        /** The latest realtime message of each member (e.g. "typing"). */
        public final Map<String, LDRealtimeMessage> realtime = new ConcurrentHashMap<>();
        final Set<String> listeners = ConcurrentHashMap.newKeySet();
        long lastWrite;
        String pin;
        String name;
        String thumbnailLink;
        byte[] thumbnailHash;

        Feed(LDFeed key) {
            this.key = key;
        }

        /** The message stored under this typed id, or null. */
        public LDMessage get(LDTypedId id) {
            synchronized (FEEDS) {
                return messages.get(id(id));
            }
        }

        /** The messages in the order they were last written. */
        public List<LDMessage> messages() {
            synchronized (FEEDS) {
                List<LDMessage> list = new ArrayList<>(messages.values());
                list.sort((a, b) -> Long.compare(a.Timestamp, b.Timestamp));
                return list;
            }
        }

        public boolean isMember(String account) {
            String a = members.get(account);
            return a != null && !REMOVED.equals(a) && !"Blocked".equals(a);
        }
    }

    /** A request's handler as the given account, from a device's session or (session null) from the server side. */
    interface Action<T> {
        Object answer(Account who, Session s, T q) throws Fault;
    }

    static final Map<String, Feed> FEEDS = new ConcurrentHashMap<>();
    private static final Set<String> INBOX = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, Action<Object>> ACTIONS = new ConcurrentHashMap<>();
    private static long sLastTime;

    private Feeds() {}

    static void install() {
        StandinServer.onReset(() -> {
            FEEDS.clear();
            INBOX.clear();
        });
        as(LDCreateFeedRequest.class, (who, s, q) -> {
            if (q.Feed == null || !who.id.equals(q.Feed.Account)) {
                throw new Fault("PermissionDenied", "a feed is created under the creator's account");
            }
            Feed f = FEEDS.get(id(q.Feed));
            if (f == null) {
                f = new Feed(q.Feed);
                FEEDS.put(id(q.Feed), f);
                addMember(f, who.id, who.id, s);
            }
            return null;
        });
        as(LDAddMemberRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            Accounts.get(q.Member);
            if ("d".equals(f.key.Kind) || "s".equals(f.key.Kind)) {
                throw new Fault("PermissionDenied", "fixed membership");
            }
            if (!f.isMember(q.Member)) {
                addMember(f, q.Member, who.id, s);
            }
            return null;
        });
        as(LDRemoveMemberRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            if (!f.isMember(q.Member)) {
                throw new Fault("NotMember", q.Member);
            }
            if (q.Member.equals(f.key.Account) && !q.Member.equals(who.id)) {
                throw new Fault("PermissionDenied", "the creator can only leave");
            }
            List<String> told = new ArrayList<>(f.members.keySet());
            LDMessage m = write(f, who.id, typedId("!member", q.Member.getBytes(StandardCharsets.UTF_8)), null, true);
            f.members.put(q.Member, REMOVED);
            deliver(s, told, m);
            return null;
        });
        as(LDSetFeedNameRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            f.name = q.Name;
            writeDetails(who, s, f);
            return null;
        });
        as(LDSetFeedThumbnailRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            f.thumbnailLink = q.BlobLinkString;
            f.thumbnailHash = q.DecryptedHash;
            writeDetails(who, s, f);
            return null;
        });
        as(LDGetJoinFeedLinkRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            if (f.pin == null) {
                f.pin = StandinServer.randomHex(6);
            }
            LDGetJoinFeedLinkResponse r = new LDGetJoinFeedLinkResponse();
            r.JoinLink = new LDJoinFeedLink();
            r.JoinLink.Pin = f.pin;
            r.JoinLink.Timestamp = f.lastWrite;
            r.JoinLink.Url = StandinServer.BASE_URL + "/joinfeed?feed="
                    + URLEncoder.encode(f.key.toString(), StandardCharsets.UTF_8) + "&pin=" + f.pin;
            return r;
        });
        as(LDJoinFeedRequest.class, (who, s, q) -> {
            Feed f = q.Feed == null ? null : FEEDS.get(id(q.Feed));
            if (f == null || f.pin == null || !f.pin.equals(q.Pin)) {
                throw new Fault("InvalidPin", "no feed with this invitation");
            }
            if (!f.isMember(who.id)) {
                addMember(f, who.id, who.id, s);
            }
            return new LDSimpleResponse();
        });
        as(LDSetFeedAcceptanceRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            f.members.put(who.id, q.Acceptance);
            return null;
        });
        as(LDOverwriteMessageRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            LDMessage m = write(f, who.id, q.Id, q.Body, null);
            deliver(s, f.members.keySet(), m);
            return value(m.Timestamp);
        });
        as(LDDeleteMessageRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            LDMessage old = q.Id == null ? null : f.messages.get(id(q.Id));
            if (old == null || !who.id.equals(old.Owner)) {
                throw new Fault("PermissionDenied", "only the sender deletes a message");
            }
            LDMessage m = write(f, who.id, q.Id, old.Body, true);
            deliver(s, f.members.keySet(), m);
            return null;
        });
        as(LDGetMessagesSinceRequest.class, (who, s, q) -> {
            LDGetMessagesResponse r = new LDGetMessagesResponse();
            r.Messages = new ArrayList<>();
            for (LDMessage m : readable(who, q.Feed).messages.values()) {
                if (m.Timestamp > q.Timestamp) {
                    r.Messages.add(m);
                }
            }
            r.Messages.sort((a, b) -> Long.compare(a.Timestamp, b.Timestamp));
            return r;
        });
        as(LDGetMessagesBeforeRequest.class, (who, s, q) -> {
            LDGetMessagesResponse r = new LDGetMessagesResponse();
            r.Messages = new ArrayList<>();
            for (LDMessage m : readable(who, q.Feed).messages.values()) {
                if (m.Timestamp < q.Timestamp) {
                    r.Messages.add(m);
                }
            }
            r.Messages.sort((a, b) -> Long.compare(b.Timestamp, a.Timestamp));
            return r;
        });
        as(LDGetMessagesByTypeRequest.class, (who, s, q) -> {
            LDGetMessagesWithContinuationResponse r = new LDGetMessagesWithContinuationResponse();
            r.Messages = new ArrayList<>();
            for (LDMessage m : readable(who, q.Feed).messages.values()) {
                if (m.Id.Type.equals(q.Type)) {
                    r.Messages.add(m);
                }
            }
            return r;
        });
        as(LDGetMessageByIdRequest.class, (who, s, q) -> {
            LDGetMessageResponse r = new LDGetMessageResponse();
            r.Message = q.Id == null ? null : readable(who, q.Feed).messages.get(id(q.Id));
            return r;
        });
        as(LDSubscribeForAccountInboxRequest.class, (who, s, q) -> {
            INBOX.add(s.device());
            return null;
        });
        as(LDGetDirtyFeedsRequest.class, (who, s, q) -> {
            LDDirtyFeedsResponse r = new LDDirtyFeedsResponse();
            r.Dirty = new ArrayList<>();
            r.Partial = false;
            for (Feed f : FEEDS.values()) {
                if (f.members.containsKey(who.id) && f.lastWrite > q.Since) {
                    LDDirtyFeed d = new LDDirtyFeed();
                    d.Feed = f.key;
                    d.Acceptance = f.members.get(who.id);
                    d.LastWriteTime = f.lastWrite;
                    r.Dirty.add(d);
                }
            }
            r.Dirty.sort((a, b) -> Long.compare(a.LastWriteTime, b.LastWriteTime));
            return r;
        });
        as(LDGetFeedStateRequest.class, (who, s, q) -> {
            Feed f = q.Feed == null ? null : FEEDS.get(id(q.Feed));
            if (f == null || !f.members.containsKey(who.id)) {
                throw new Fault("NotMember", "no such feed for this account");
            }
            LDFeedStateResponse r = new LDFeedStateResponse();
            r.LastWriteTime = f.lastWrite;
            r.AcceptanceState = f.members.get(who.id);
            return r;
        });
        as(LDSubscribeFeedRealtimeRequest.class, (who, s, q) -> {
            member(who, q.Feed).listeners.add(s.device());
            return null;
        });
        as(LDSendRealtimeRequest.class, (who, s, q) -> {
            Feed f = member(who, q.Feed);
            LDRealtimeMessageDeliveryPush push = new LDRealtimeMessageDeliveryPush();
            push.Message = new LDRealtimeMessage();
            push.Message.Type = q.Type;
            push.Message.Timestamp = now();
            push.Message.Sender = who.id;
            push.Message.Body = q.Body;
            push.Message.Feed = f.key;
            f.realtime.put(who.id, push.Message);
            List<String> devices = new ArrayList<>(f.listeners);
            later(s, () -> {
                for (String d : devices) {
                    Account a = Accounts.DEVICES.get(d);
                    if (a != null && f.isMember(a.id)) {
                        StandinServer.push(d, push);
                    }
                }
            });
            return new LDSimpleResponse();
        });
        as(LDGetPublicChatRequest.class, (who, s, q) -> {
            if (q.LobbyName == null || q.LobbyName.isEmpty()) {
                throw new Fault("InvalidLobby", "a public chat needs a name");
            }
            LDFeed key = new LDFeed();
            key.Account = "public";
            key.Kind = "p";
            key.Key = StandinServer.digest("MD5", (q.AppId == null ? new byte[0] : q.AppId), q.LobbyName.getBytes(StandardCharsets.UTF_8));
            FEEDS.computeIfAbsent(id(key), k -> new Feed(key));
            LDGetPublicChatResponse r = new LDGetPublicChatResponse();
            r.Feed = key;
            return r;
        });
        as(LDJoinPublicChatRequest.class, (who, s, q) -> {
            publicChat(q.Feed).listeners.add(s.device());
            return new LDSimpleResponse();
        });
        as(LDLeavePublicChatRequest.class, (who, s, q) -> {
            publicChat(q.Feed).listeners.remove(s.device());
            return new LDSimpleResponse();
        });
        as(LDWriteToPublicChatRequest.class, (who, s, q) -> {
            Feed f = publicChat(q.Feed);
            if (s != null && !f.listeners.contains(s.device())) {
                throw new Fault("NotJoined", "join the public chat first");
            }
            LDMessage m = write(f, who.id, q.TypedId, q.Body, null);
            LDPublicChatMessageDeliveryPush push = new LDPublicChatMessageDeliveryPush();
            push.Message = m;
            List<String> devices = new ArrayList<>(f.listeners);
            later(s, () -> devices.forEach(d -> StandinServer.push(d, push)));
            return value(m.Timestamp);
        });
        as(LDUrlToStoryRequest.class, (who, s, q) -> story(q.Url));
        StoreItems.install();
    }

    /** A request as the account sends it from the server side (a peer with no device of its own). */
    public static Object act(Account who, Object request) {
        synchronized (FEEDS) {
            try {
                return ACTIONS.get(request.getClass()).answer(who, null, request);
            } catch (Fault f) {
                throw new IllegalStateException(f.code + ": " + f.getMessage());
            }
        }
    }

    /** A second account that tests drive from the server side. */
    public static Account peer(String name) {
        Account a = new Account();
        a.name = name;
        Accounts.ACCOUNTS.put(a.id, a);
        return a;
    }

    /** The account with this id (e.g. the one a device signed in to). */
    public static Account account(String id) {
        return Accounts.ACCOUNTS.get(id);
    }

    /** The feed with this key, or null. */
    public static Feed find(LDFeed key) {
        return FEEDS.get(id(key));
    }

    /** Every feed the account is a member of. */
    public static List<Feed> of(Account a) {
        List<Feed> list = new ArrayList<>();
        for (Feed f : FEEDS.values()) {
            if (f.isMember(a.id)) {
                list.add(f);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> void as(Class<T> type, Action<T> action) {
        ACTIONS.put(type, (Action<Object>) action);
        StandinServer.on(type, (s, q) -> {
            Account who = Accounts.of(s);
            synchronized (FEEDS) {
                return action.answer(who, s, q);
            }
        });
    }

    private static void later(Session s, Runnable r) {
        if (s == null) {
            r.run();
        } else {
            s.afterReply(r);
        }
    }

    static String id(LDFeed f) {
        return f.Account + "/" + f.Kind + "/" + (f.Key == null ? "" : Base64.getEncoder().encodeToString(f.Key));
    }

    private static String id(LDTypedId i) {
        return i.Type + "/" + (i.Id == null ? "" : Base64.getEncoder().encodeToString(i.Id));
    }

    static LDTypedId typedId(String type, byte[] id) {
        LDTypedId i = new LDTypedId();
        i.Type = type;
        i.Id = id;
        return i;
    }

    /** The server's clock in µs; each message gets its own millisecond, as the client orders objects by ms. */
    private static synchronized long now() {
        sLastTime = Math.max(sLastTime + 1000, System.currentTimeMillis() * 1000);
        return sLastTime;
    }

    private static LDSimpleResponse value(long v) {
        LDSimpleResponse r = new LDSimpleResponse();
        r.Value = v;
        return r;
    }

    private static Feed member(Account who, LDFeed key) throws Fault {
        Feed f = key == null ? null : FEEDS.get(id(key));
        if (f == null || !f.isMember(who.id)) {
            throw new Fault("NotMember", "no such feed for this account");
        }
        return f;
    }

    private static Feed readable(Account who, LDFeed key) throws Fault {
        Feed f = key == null ? null : FEEDS.get(id(key));
        if (f != null && "p".equals(f.key.Kind)) {
            return f;
        }
        return member(who, key);
    }

    private static Feed publicChat(LDFeed key) throws Fault {
        Feed f = key == null ? null : FEEDS.get(id(key));
        if (f == null || !"p".equals(f.key.Kind)) {
            throw new Fault("NotFound", "no such public chat");
        }
        return f;
    }

    /** Stores a message (a new version replaces the old one under its typed id). */
    static LDMessage write(Feed f, String owner, LDTypedId id, byte[] body, Boolean deleted) throws Fault {
        if (id == null || id.Type == null) {
            throw new Fault("InvalidMessage", "a message needs a typed id");
        }
        LDMessage m = new LDMessage();
        m.Feed = f.key;
        m.Id = id;
        m.Owner = owner;
        m.Body = body;
        m.Deleted = deleted;
        m.Timestamp = now();
        f.messages.remove(id(id));
        f.messages.put(id(id), m);
        f.lastWrite = m.Timestamp;
        return m;
    }

    /** Pushes the message, once the reply is out, to the subscribed devices of these accounts. */
    static void deliver(Session s, Iterable<String> accounts, LDMessage m) {
        LDInboxDeliveryMessagePush push = new LDInboxDeliveryMessagePush();
        push.Message = m;
        List<String> devices = new ArrayList<>();
        for (String account : accounts) {
            for (Map.Entry<String, Account> d : Accounts.DEVICES.entrySet()) {
                if (d.getValue().id.equals(account) && INBOX.contains(d.getKey())) {
                    devices.add(d.getKey());
                }
            }
        }
        later(s, () -> devices.forEach(d -> StandinServer.push(d, push)));
    }

    static void addMember(Feed f, String account, String adder, Session s) throws Fault {
        f.members.put(account, PUSH);
        MembershipBody body = new MembershipBody();
        body.adderAccount = adder;
        LDMessage m = write(f, adder, typedId("!member", account.getBytes(StandardCharsets.UTF_8)),
                SerializationUtils.toJson(body), null);
        deliver(s, f.members.keySet(), m);
    }

    private static final class MembershipBody {
        @com.google.gson.annotations.SerializedName("adderAccount")
        String adderAccount;
    }

    private static void writeDetails(Account who, Session s, Feed f) throws Fault {
        FeedDetailsObj details = new FeedDetailsObj();
        details.Name = f.name;
        details.ThumbnailLink = f.thumbnailLink;
        details.DeHash = f.thumbnailHash;
        LDMessage m = write(f, who.id, typedId("!feed_details", new byte[0]), SerializationUtils.toJson(details), null);
        deliver(s, f.members.keySet(), m);
    }

    /**
     * The key a fixed-membership feed gets from its members, as the client makes it: MD5 of a prefix
     * ("sms" for SMS feeds, the app id for apps without the chat scope) and the sorted accounts.
     */
    static LDFeed canonical(List<String> accounts, String kind, Session s) {
        List<String> sorted = new ArrayList<>(accounts);
        Collections.sort(sorted);
        byte[] prefix = new byte[0];
        if ("s".equals(kind)) {
            prefix = "sms".getBytes(StandardCharsets.UTF_8);
        } else if (s != null && !hasChatScope(s)) {
            prefix = s.apiKey();
        }
        byte[][] parts = new byte[sorted.size() + 1][];
        parts[0] = prefix;
        for (int i = 0; i < sorted.size(); i++) {
            parts[i + 1] = sorted.get(i).getBytes(StandardCharsets.UTF_8);
        }
        LDFeed key = new LDFeed();
        key.Account = sorted.get(0);
        key.Kind = kind;
        key.Key = StandinServer.digest("MD5", parts);
        return key;
    }

    private static boolean hasChatScope(Session s) {
        List<String> scopes = Accounts.SCOPES.get(s.device());
        if (scopes != null) {
            for (String scope : scopes) {
                if ("OmletChat".equalsIgnoreCase(scope)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A link's story: an "rdl" object titled with the page's host, leading back to the link. */
    private static LDUrlToStoryResponse story(String url) throws Fault {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw new Fault("InvalidUrl", String.valueOf(url));
        }
        if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            throw new Fault("InvalidUrl", url);
        }
        Map<String, String> story = new LinkedHashMap<>();
        story.put("noun", "link");
        story.put("displayTitle", uri.getHost());
        story.put("displayText", uri.getPath() == null || uri.getPath().isEmpty() ? url : uri.getPath());
        story.put("webCallback", url);
        LDUrlToStoryResponse r = new LDUrlToStoryResponse();
        r.ResponseType = "obj/rdl";
        r.ResponseData = SerializationUtils.toJson(story);
        return r;
    }
}
