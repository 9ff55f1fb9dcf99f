// Stand-in for the Baidu game BBS name service at http://bbs.g.baidu.com/api/video/index.php (plain
// stand-in): one HTTP server on loopback that keeps the BBS name of each DuoKu account, and the posts
// the backend shares there (standin.server.Baidu), in memory. The app reaches it only in Baidu-flavor
// runs, whose JVM HTTP proxy setting (standin.BaiduGameRunner) points the fixed address at this
// machine; OkHttp then sends it the whole URL.
package standin.server;

import android.net.Uri;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BaiduBBS {
    /** standin.BaiduGameRunner sets this as the JVM's HTTP proxy in Baidu-flavor runs. */
    public static final int PORT = 48202;
    /** DuoKu account id to its registered BBS name. */
    public static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /** The page of each post shared here to its title and poster. */
    private static final Map<String, String> SHARED = new ConcurrentHashMap<>();
    private static MockWebServer sServer;

    private BaiduBBS() {}

    static synchronized void start() {
        if (sServer != null) {
            return;
        }
        StandinServer.onReset(() -> {
            NAMES.clear();
            SHARED.clear();
        });
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return serve(Uri.parse(r.getPath()));
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), PORT);
        } catch (IOException e) {
            throw new IllegalStateException("BBS stand-in cannot listen on " + PORT, e);
        }
        sServer = server;
    }

    /**
     * GET /api/video/index.php?mod=User and type 1 (look up the name of duokuid: 0 access error,
     * 1 registered with username, 2 unregistered) or 2 (check username: 0 access error, 1 taken, 2 ok,
     * 3 invalid); GET /video/<post> is the page of a post shared here.
     */
    private static MockResponse serve(Uri url) {
        if (!"bbs.g.baidu.com".equals(url.getHost())) {
            return new MockResponse().setResponseCode(404);
        }
        String path = String.valueOf(url.getPath());
        if (path.startsWith("/video/") && SHARED.containsKey(path)) {
            return StandinServer.html("<html><body><h1>" + SHARED.get(path).replace("<", "&lt;") + "</h1></body></html>");
        }
        if (!path.equals("/api/video/index.php") || !"User".equals(url.getQueryParameter("mod"))) {
            return new MockResponse().setResponseCode(404);
        }
        String type = String.valueOf(url.getQueryParameter("type"));
        String id = url.getQueryParameter("duokuid");
        try {
            JSONObject a = new JSONObject();
            if (type.equals("1") && id != null && !id.isEmpty()) {
                String known = NAMES.get(id);
                a.put("status", known != null ? 1 : 2);
                a.put("message", known != null ? "registered" : "not registered");
                a.put("username", known);
            } else if (type.equals("2")) {
                int status = check(null, url.getQueryParameter("username"));
                a.put("status", status);
                a.put("message", status == 3 ? "2 to 14 letters, digits or _" : status == 1 ? "name taken" : "ok");
            } else {
                a.put("status", 0);
                a.put("message", "bad request");
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 3 invalid, 1 taken by another account than id, 2 ok. */
    static int check(String id, String name) {
        return name == null || !name.matches("[\\p{L}\\p{N}_]{2,14}") ? 3
                : NAMES.containsValue(name) && (id == null || !name.equals(NAMES.get(id))) ? 1 : 2;
    }

    /**
     * The backend's call: registers the DuoKu account's name (kept if it has one) and shares a post
     * under it; returns the post's page here, or null when the name cannot be registered.
     */
    static synchronized String share(String id, String name, String post, String title) {
        if (id == null || id.isEmpty() || !NAMES.containsKey(id) && check(id, name) != 2) {
            return null;
        }
        NAMES.putIfAbsent(id, name);
        SHARED.put("/video/" + post, title + " by " + NAMES.get(id));
        return "http://bbs.g.baidu.com/video/" + post;
    }
}
