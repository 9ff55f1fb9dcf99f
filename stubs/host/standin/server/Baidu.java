// Stand-in for the backend's Baidu partner part (plain stand-in): a post whose report metadata names a
// DuoKu account and a BBS name registers that name with the Baidu game BBS (BaiduBBS) and is shared
// there; the post's external share link is then its page on the BBS.
package standin.server;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import obverix.longdan.LDProtocols.LDAddPostResponse;
import obverix.longdan.LDProtocols.LDPostScreenShotRequest;
import obverix.longdan.LDProtocols.LDPostVideoRequest;
import standin.server.StandinServer.Handler;

final class Baidu {
    private Baidu() {}

    /** After Posts: wraps its post requests. */
    static void install() {
        BaiduBBS.start();
        share(LDPostVideoRequest.class, q -> q.ReportMeta, q -> q.Title);
        share(LDPostScreenShotRequest.class, q -> q.ReportMeta, q -> q.Title);
    }

    private static <T> void share(Class<T> type, Function<T, Map<String, String>> meta, Function<T, String> title) {
        AtomicReference<Handler<T>> posts = new AtomicReference<>();
        posts.set(StandinServer.on(type, (s, q) -> {
            LDAddPostResponse r = (LDAddPostResponse) posts.get().answer(s, q);
            Map<String, String> m = meta.apply(q);
            String link = m == null ? null : BaiduBBS.share(m.get("duokuid"), m.get("username"),
                    Base64.getUrlEncoder().withoutPadding().encodeToString(r.PostId.PostId), title.apply(q));
            if (link != null) {
                r.ExternalShareLink = link;
            }
            return r;
        }));
    }
}
