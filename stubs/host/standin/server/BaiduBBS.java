// Stand-in for the Baidu game BBS name service at http://bbs.g.baidu.com/api/video/index.php (plain
// stand-in): one HTTP server on loopback that keeps the BBS name of each DuoKu account in memory. The
// app reaches it only in Baidu-flavor runs, whose JVM HTTP proxy setting (standin.BaiduGameRunner)
// points the fixed address at this machine; OkHttp then sends it the whole URL.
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
    private static MockWebServer sServer;

    private BaiduBBS() {}

    static synchronized void start() {
        if (sServer != null) {
            return;
        }
        StandinServer.onReset(NAMES::clear);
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
     * mod=User and type 1 (look up the name of duokuid: 0 access error, 1 registered with username,
     * 2 unregistered), 2 (check username: 0 access error, 1 taken, 2 ok, 3 invalid) or 3 (register
     * username for duokuid, answered as a check).
     */
    private static MockResponse serve(Uri url) {
        if (!"bbs.g.baidu.com".equals(url.getHost()) || !"/api/video/index.php".equals(url.getPath())
                || !"User".equals(url.getQueryParameter("mod"))) {
            return new MockResponse().setResponseCode(404);
        }
        String type = String.valueOf(url.getQueryParameter("type"));
        String id = url.getQueryParameter("duokuid");
        String known = id == null || id.isEmpty() ? null : NAMES.get(id);
        String name = url.getQueryParameter("username");
        try {
            JSONObject a = new JSONObject();
            if (type.equals("1")) {
                a.put("status", id == null || id.isEmpty() ? 0 : known != null ? 1 : 2);
                a.put("message", known != null ? "registered" : "not registered");
                a.put("username", known);
            } else if (type.equals("2") || type.equals("3") && id != null && !id.isEmpty()) {
                int status = name == null || !name.matches("[\\p{L}\\p{N}_]{2,14}") ? 3
                        : NAMES.containsValue(name) && !name.equals(known) ? 1 : 2;
                a.put("status", status);
                a.put("message", status == 3 ? "2 to 14 letters, digits or _" : status == 1 ? "name taken" : "ok");
                if (type.equals("3") && status == 2) {
                    NAMES.put(id, name);
                }
            } else {
                a.put("status", 0);
                a.put("message", "bad request");
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(a.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
