// Stand-in for the backend's walls and people (plain stand-in): game, tag, user and following walls, likes, views, follows, profile names and pictures, kept in memory.
package standin.server;

import static standin.server.StandinServer.on;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;

import obverix.longdan.LDProtocols.LDAddViewRequest;
import obverix.longdan.LDProtocols.LDFollowUserRequest;
import obverix.longdan.LDProtocols.LDGetAccountsFollowedRequest;
import obverix.longdan.LDProtocols.LDGetAccountsFollowedResponse;
import obverix.longdan.LDProtocols.LDGetFollowingWallRequest;
import obverix.longdan.LDProtocols.LDGetGameWallRequest;
import obverix.longdan.LDProtocols.LDGetUserWallRequest;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDLikePostRequest;
import obverix.longdan.LDProtocols.LDPost;
import obverix.longdan.LDProtocols.LDPostContainer;
import obverix.longdan.LDProtocols.LDPostId;
import obverix.longdan.LDProtocols.LDPostTag;
import obverix.longdan.LDProtocols.LDSetProfileNameRequest;
import obverix.longdan.LDProtocols.LDSetProfilePictureRequest;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDUser;
import obverix.longdan.LDProtocols.LDWall;
import obverix.longdan.LDProtocols.LDWallResponse;
import obverix.longdan.LDProtocols.LDWallsResponse;
import obverix.serialization.SerializationUtils;
import standin.server.Accounts.Account;
import standin.server.StandinServer.Fault;
import standin.server.StandinServer.Session;

public final class Walls {
    /** Account to the accounts it follows, in the order followed. */
    static final Map<String, Set<String>> FOLLOWS = new ConcurrentHashMap<>();
    /** Post id (its JSON) to the accounts that like it. */
    static final Map<String, Set<String>> LIKES = new ConcurrentHashMap<>();

    private Walls() {}

    static void install() {
        StandinServer.onReset(() -> {
            FOLLOWS.clear();
            LIKES.clear();
        });
        on(LDGetGameWallRequest.class, (s, q) -> {
            LDWallResponse r = new LDWallResponse();
            r.Wall = page(s, p -> tagged(p, q.GameTag) && (q.SecondTag == null || tagged(p, q.SecondTag.Tag)),
                    q.ContinuationKey, q.PostsToGet);
            return r;
        });
        on(LDGetUserWallRequest.class, (s, q) -> {
            Accounts.get(q.Account);
            LDWallResponse r = new LDWallResponse();
            r.Wall = page(s, p -> q.Account.equals(post(p).PostId.Poster), q.ContinuationKey, q.PostsToGet);
            return r;
        });
        on(LDGetFollowingWallRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            LDWallsResponse r = new LDWallsResponse();
            r.Walls = new ArrayList<>();
            for (String followed : followed(me.id)) {
                r.Walls.add(page(s, p -> followed.equals(post(p).PostId.Poster), null, Integer.MAX_VALUE));
            }
            return r;
        });
        on(LDGetAccountsFollowedRequest.class, (s, q) -> {
            LDGetAccountsFollowedResponse r = new LDGetAccountsFollowedResponse();
            r.AccountsFollowed = new ArrayList<>();
            for (String id : followed(Accounts.get(q.Account).id)) {
                Account a = Accounts.get(id);
                LDUser u = new LDUser();
                u.Account = a.id;
                u.DisplayName = a.name;
                u.ProfilePictureLink = a.pictureLink;
                r.AccountsFollowed.add(u);
            }
            return r;
        });
        on(LDFollowUserRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            Accounts.get(q.AccountToFollow);
            if (me.id.equals(q.AccountToFollow)) {
                throw new Fault("InvalidRequest", "an account cannot follow itself");
            }
            if (q.Follow) {
                followed(me.id).add(q.AccountToFollow);
            } else {
                followed(me.id).remove(q.AccountToFollow);
            }
            return new LDSimpleResponse();
        });
        on(LDLikePostRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            LDPost post = post(found(q.PostId));
            Set<String> likers = LIKES.computeIfAbsent(q.PostId.toString(), k -> new CopyOnWriteArraySet<>());
            synchronized (post) {
                if (q.Like ? likers.add(me.id) : likers.remove(me.id)) {
                    post.Likes += q.Like ? 1 : -1;
                }
            }
            return new LDSimpleResponse();
        });
        on(LDAddViewRequest.class, (s, q) -> {
            LDPost post = post(found(q.PostId));
            synchronized (post) {
                post.Views++;
            }
            return new LDSimpleResponse();
        });
        on(LDSetProfileNameRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            if (q.Name == null || q.Name.trim().isEmpty()) {
                throw new Fault("InvalidName", "a name is needed");
            }
            me.name = q.Name.trim();
            return version(me);
        });
        on(LDSetProfilePictureRequest.class, (s, q) -> {
            Account me = Accounts.of(s);
            me.pictureLink = q.BlobLinkString;
            return version(me);
        });
    }

    /** Makes an account (another person on the service) with a name and an Omlet ID. */
    public static Account newAccount(String name) {
        Account a = new Account();
        a.name = name;
        LDIdentity omletId = new LDIdentity();
        omletId.Type = LDIdentity.IdentityTypeValues.VALUE_OmletId;
        omletId.Principal = name.toLowerCase().replaceAll("\\W", "");
        a.identities.add(omletId);
        Accounts.ACCOUNTS.put(a.id, a);
        return a;
    }

    /** The accounts this account follows. */
    public static Set<String> followed(String account) {
        return FOLLOWS.computeIfAbsent(account, k -> new CopyOnWriteArraySet<>());
    }

    private static LDSimpleResponse version(Account a) {
        a.version++;
        LDSimpleResponse r = new LDSimpleResponse();
        r.Value = a.version;
        return r;
    }

    static LDPost post(LDPostContainer p) {
        return p.VideoPost != null ? p.VideoPost : p.ScreenShotPost != null ? p.ScreenShotPost : p.MessagePost;
    }

    private static LDPostContainer found(LDPostId id) throws Fault {
        LDPostContainer p = id == null ? null : Posts.find(id);
        if (p == null) {
            throw new Fault("PostNotFound", String.valueOf(id));
        }
        return p;
    }

    private static boolean tagged(LDPostContainer p, String tag) {
        List<LDPostTag> tags = post(p).PostTags;
        if (tag == null || tags == null) {
            return tag == null;
        }
        for (LDPostTag t : tags) {
            if (tag.equalsIgnoreCase(t.Tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The matching video and screenshot posts, newest first, from the offset the continuation key
     * holds; the key of the next page comes back only when there is one. Each post is a copy as the
     * asking account sees it (whether it liked it, a score from its likes and views).
     */
    private static LDWall page(Session s, Predicate<LDPostContainer> filter, byte[] key, int count) throws Fault {
        String me = Accounts.DEVICES.containsKey(s.device()) ? Accounts.of(s).id : null;
        int from = key == null ? 0 : Integer.parseInt(new String(key, StandardCharsets.UTF_8));
        List<LDPostContainer> all = new ArrayList<>();
        for (LDPostContainer p : Posts.ALL) {
            if ((p.VideoPost != null || p.ScreenShotPost != null) && filter.test(p)) {
                all.add(p);
            }
        }
        LDWall w = new LDWall();
        w.Posts = new ArrayList<>();
        int to = (int) Math.min(all.size(), (long) from + Math.max(count, 1));
        for (LDPostContainer p : all.subList(Math.min(from, to), to)) {
            LDPostContainer copy;
            synchronized (post(p)) {
                copy = SerializationUtils.fromJson(SerializationUtils.toJsonString(p), LDPostContainer.class);
            }
            LDPost c = post(copy);
            Set<String> likers = LIKES.get(c.PostId.toString());
            c.YouLiked = me != null && likers != null && likers.contains(me);
            c.Score = (double) (c.Likes * 10 + c.Views);
            if (c.PostTags == null) {
                c.PostTags = new ArrayList<>();
            }
            w.Posts.add(copy);
        }
        if (to < all.size()) {
            w.ContinuationKey = Integer.toString(to).getBytes(StandardCharsets.UTF_8);
        }
        return w;
    }
}
