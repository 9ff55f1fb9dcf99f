// Stand-in for the backend's posts (plain stand-in): video and screenshot posts, get post, kept in memory.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import obverix.longdan.LDProtocols.LDPostContainer;
import obverix.longdan.LDProtocols.LDPostId;

public final class Posts {
    /** Every post, newest first. */
    public static final List<LDPostContainer> ALL = new CopyOnWriteArrayList<>();

    private Posts() {}

    static void install() {
        StandinServer.onReset(ALL::clear);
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
}
