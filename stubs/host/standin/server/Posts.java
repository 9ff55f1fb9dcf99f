// Stand-in for the backend's posts (plain stand-in): video and screenshot posts, get post, kept in memory.
package standin.server;

import static standin.server.StandinServer.on;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obverix.longdan.LDProtocols.LDAddPostResponse;
import obverix.longdan.LDProtocols.LDGetPostRequest;
import obverix.longdan.LDProtocols.LDGetPostResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDPost;
import obverix.longdan.LDProtocols.LDPostContainer;
import obverix.longdan.LDProtocols.LDPostId;
import obverix.longdan.LDProtocols.LDPostScreenShotRequest;
import obverix.longdan.LDProtocols.LDPostTag;
import obverix.longdan.LDProtocols.LDPostVideoRequest;
import obverix.longdan.LDProtocols.LDScreenShotPost;
import obverix.longdan.LDProtocols.LDVideoPost;
import standin.server.StandinServer.Fault;
import standin.server.StandinServer.Session;

public final class Posts {
    /** Every post, newest first. */
    public static final List<LDPostContainer> ALL = new CopyOnWriteArrayList<>();

    private Posts() {}

    static void install() {
        StandinServer.onReset(ALL::clear);
        on(LDPostVideoRequest.class, (s, q) -> {
            LDVideoPost p = new LDVideoPost();
            String link = fill(s, p, LDPost.PostTypeValues.VALUE_Video, q.Title, q.PrimaryTag, q.SecondaryTags,
                    q.BlobLinkString, q.ThumbnailBlobLinkString);
            p.Description = q.Description;
            p.BlobLinkString = q.BlobLinkString;
            p.ThumbnailBlobLinkString = q.ThumbnailBlobLinkString;
            p.Width = q.Width;
            p.Height = q.Height;
            p.Duration = q.Duration;
            p.LinkUrl = link;
            LDPostContainer c = new LDPostContainer();
            c.VideoPost = p;
            return add(c, p, link);
        });
        on(LDPostScreenShotRequest.class, (s, q) -> {
            LDScreenShotPost p = new LDScreenShotPost();
            String link = fill(s, p, LDPost.PostTypeValues.VALUE_ScreenShot, q.Title, q.PrimaryTag, q.SecondaryTags,
                    q.BlobLinkString, q.ThumbnailLinkString);
            p.Description = q.Description;
            p.BlobLinkString = q.BlobLinkString;
            p.ThumbnailLinkString = q.ThumbnailLinkString;
            p.Width = q.Width;
            p.Height = q.Height;
            p.LinkUrl = link;
            LDPostContainer c = new LDPostContainer();
            c.ScreenShotPost = p;
            return add(c, p, link);
        });
        on(LDGetPostRequest.class, (s, q) -> {
            LDPostContainer c = q.PostId == null ? null : find(q.PostId);
            if (c == null) {
                throw new Fault("PostNotFound", String.valueOf(q.PostId));
            }
            LDGetPostResponse r = new LDGetPostResponse();
            r.Post = c;
            return r;
        });
        // The page a share link opens: the post's title and its media.
        StandinServer.route("GET", "/posts/", (r, q) -> {
            for (LDPostContainer c : ALL) {
                LDVideoPost v = c.VideoPost;
                LDScreenShotPost sp = c.ScreenShotPost;
                String link = v != null ? v.LinkUrl : sp != null ? sp.LinkUrl : null;
                if (link != null && link.endsWith(r.getPath())) {
                    String blob = StandinServer.BASE_URL + "/blobs/get/" + (v != null ? v.BlobLinkString : sp.BlobLinkString)
                            .replaceAll(".*/", "");
                    return StandinServer.html("<html><body><h1>" + (v != null ? v.Title : sp.Title).replace("<", "&lt;")
                            + "</h1>" + (v != null ? "<video src=\"" + blob + "\" controls></video>" : "<img src=\"" + blob + "\">")
                            + "</body></html>");
                }
            }
            throw new Fault("PostNotFound", r.getPath());
        });
    }

    /** The post with this id, or null. */
    public static LDPostContainer find(LDPostId id) {
        for (LDPostContainer p : ALL) {
            LDPostId pid = p.VideoPost != null ? p.VideoPost.PostId
                    : p.ScreenShotPost != null ? p.ScreenShotPost.PostId : p.MessagePost.PostId;
            if (id.equals(pid)) {
                return p;
            }
        }
        return null;
    }

    /** Fills what every post has from the poster's account and the request; returns its share link. */
    private static String fill(Session s, LDPost p, String type, String title, LDPostTag primary, List<LDPostTag> secondary,
            String blob, String thumbnail) throws Fault {
        Accounts.Account a = Accounts.of(s);
        if (title == null || title.trim().isEmpty()) {
            throw new Fault("InvalidRequest", "a title is needed");
        }
        if (Blobs.get(blob) == null || Blobs.get(thumbnail) == null) {
            throw new Fault("BlobNotFound", "the media and its thumbnail must be uploaded first");
        }
        p.PostId = new LDPostId();
        p.PostId.Poster = a.id;
        p.PostId.PostType = type;
        p.PostId.PostId = StandinServer.randomHex(8).getBytes();
        p.CreationDate = System.currentTimeMillis();
        p.Title = title;
        p.PostTags = new ArrayList<>();
        if (primary != null) {
            p.PostTags.add(primary);
        }
        if (secondary != null) {
            p.PostTags.addAll(secondary);
        }
        p.PosterName = a.name;
        p.PosterProfilePictureLink = a.pictureLink;
        for (LDIdentity i : a.identities) {
            if (LDIdentity.IdentityTypeValues.VALUE_OmletId.equals(i.Type)) {
                p.OmletId = i;
            }
        }
        p.Score = 0.0;
        p.YouLiked = false;
        return StandinServer.BASE_URL + "/posts/" + Base64.getUrlEncoder().withoutPadding().encodeToString(p.PostId.PostId);
    }

    private static LDAddPostResponse add(LDPostContainer c, LDPost p, String link) {
        ALL.add(0, c);
        LDAddPostResponse r = new LDAddPostResponse();
        r.PostId = p.PostId;
        r.ExternalShareLink = link;
        return r;
    }
}
