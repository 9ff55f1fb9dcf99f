// Stand-in for the game's backend server and sign-in service (plain stand-in): one server on loopback
// that speaks the client's own protocol (WebSocket RPC at the IDP, cluster and read-only endpoints)
// and serves HTTP routes. Its state lives in memory; every answer is computed from what it was sent.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import obverix.crypto.Curve25519;
import obverix.longdan.LDProtocols.LDCompleteChallengeResponse;
import obverix.longdan.LDProtocols.LDDeviceToClusterRequestContainer;
import obverix.longdan.LDProtocols.LDDeviceToClusterResponseContainer;
import obverix.longdan.LDProtocols.LDDeviceToIdpRequestContainer;
import obverix.longdan.LDProtocols.LDDeviceToIdpResponseContainer;
import obverix.longdan.LDProtocols.LDHelloChallengeResponse;
import obverix.longdan.LDProtocols.LDPingResponse;
import obverix.longdan.LDProtocols.LDRequestContainerBase;
import obverix.longdan.LDProtocols.LDRequestProtocolBase;
import obverix.longdan.LDProtocols.LDResponseContainerBase;
import obverix.longdan.LDProtocols.LDResponseProtocolBase;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

/**
 * The server. Areas (Accounts, Games, ...) add requests with {@link #on} and HTTP routes with
 * {@link #route}; a request's handler gets the socket's {@link Session} and the decoded payload and
 * returns the reply payload (placed in the slot of its type) or null for a bare {"#":n}.
 */
public final class StandinServer {
    private static final String TAG = "StandinServer";
    /** res/raw/oml_pk points the client at this port: /idp/device, /cluster/device, /cluster/readonlydevice. */
    public static final int PORT = 48201;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    /** The server's X25519 private key for all three sockets; its public key is in res/raw/oml_pk. */
    private static final byte[] PRIVATE_KEY = hex("08baf88511f94b9971ab5a7ffc49ebc0bb75eb0520a8ee44f542da897fcccb65");
    /** The apps it knows, API key id to secret (obverix.omlet.integration.Config holds this pair). */
    private static final Map<String, byte[]> APPS = Map.of(
            "29e703c88b4ed273", hex("5f49595f545d624b08a3a838580dcdef8e357e11bb0fed32453270b8ae84898f"));

    public interface Handler<T> {
        Object answer(Session s, T request) throws Fault;
    }

    public interface Route {
        MockResponse serve(RecordedRequest r, Map<String, String> query) throws Fault;
    }

    /** Answered as {"!":code,"!!":detail}. */
    public static final class Fault extends Exception {
        final String code;

        public Fault(String code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private static final Map<Class<?>, Handler<Object>> RPC = new ConcurrentHashMap<>();
    private static final Map<String, Route> ROUTES = new ConcurrentHashMap<>();
    private static final List<Runnable> RESETS = new CopyOnWriteArrayList<>();
    private static final List<Session> SESSIONS = new CopyOnWriteArrayList<>();
    private static final List<Object> RECEIVED = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static MockWebServer sServer;

    private StandinServer() {}

    /** Starts the server once per process; call before the client boots (AndroidHost.start). */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        Accounts.install();
        Games.install();
        Blobs.install();
        Posts.install();
        Walls.install();
        Contacts.install();
        Feeds.install();
        Baidu.install();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return serve(r);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), PORT);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen on " + PORT, e);
        }
        sServer = server;
    }

    /** Closes every socket and forgets all state (accounts, sign-ins, what was received). */
    public static synchronized void reset() {
        dropConnections();
        RECEIVED.clear();
        for (Runnable r : RESETS) {
            r.run();
        }
    }

    /** Closes every open socket from the server's side, as a server going away does. */
    public static void dropConnections() {
        for (Session s : SESSIONS) {
            s.close();
        }
    }

    /** Every request payload received so far (handshake and pings included) of the given type. */
    public static <T> List<T> received(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : RECEIVED) {
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    /** Returns the handler it replaces, if any. */
    @SuppressWarnings("unchecked")
    public static <T> Handler<T> on(Class<T> request, Handler<T> handler) {
        return (Handler<T>) RPC.put(request, (Handler<Object>) handler);
    }

    /** A route for "METHOD /path"; a path ending in "/" also serves everything below it. */
    public static void route(String method, String path, Route route) {
        ROUTES.put(method + " " + path, route);
    }

    static void onReset(Runnable r) {
        RESETS.add(r);
    }

    /** Sends a push to every authenticated socket of the device that carries its type. */
    public static void push(String device, Object payload) {
        for (Session s : SESSIONS) {
            if (s.authenticated && device.equals(s.device()) && s.slot(s.requestType(), payload) != null) {
                s.send("q", s.wrap(s.requestType(), payload));
            }
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static MockResponse serve(RecordedRequest r) {
        String[] parts = r.getPath().split("\\?", 2);
        String path = parts[0];
        if ("websocket".equalsIgnoreCase(r.getHeader("Upgrade"))) {
            if (path.equals("/idp/device") || path.equals("/cluster/device") || path.equals("/cluster/readonlydevice")) {
                return new MockResponse().withWebSocketUpgrade(new Session(path.startsWith("/idp")));
            }
            return new MockResponse().setResponseCode(404);
        }
        Route route = ROUTES.get(r.getMethod() + " " + path);
        for (String p = path; route == null && p.lastIndexOf('/') > 0; ) {
            p = p.substring(0, p.lastIndexOf('/', p.length() - 2) + 1);
            route = ROUTES.get(r.getMethod() + " " + p);
        }
        if (route == null) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            Map<String, String> query = new HashMap<>();
            for (String kv : parts.length > 1 ? parts[1].split("&") : new String[0]) {
                String[] p = kv.split("=", 2);
                query.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            return route.serve(r, query);
        } catch (Fault f) {
            return new MockResponse().setResponseCode(400).setBody(f.code + ": " + f.getMessage());
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] p : parts) {
                digest.update(p);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One client socket: the handshake, then requests answered by the table. */
    public static final class Session implements WebSocketListener {
        final boolean idp;
        private WebSocket socket;
        private byte[] shared;
        private byte[] serverChallenge;
        private byte[] appSecret;
        private byte[] deviceKey;
        private byte[] apiKey;
        volatile boolean authenticated;
        private final List<Runnable> afterReply = new ArrayList<>();

        Session(boolean idp) {
            this.idp = idp;
        }

        /** The device's public key (base64), the server's name for the device. */
        public String device() {
            return deviceKey == null ? null : Base64.getEncoder().encodeToString(deviceKey);
        }

        public byte[] deviceKey() {
            return deviceKey;
        }

        public byte[] apiKey() {
            return apiKey;
        }

        /** Runs once the reply to the request being answered has gone out (e.g. a push it causes). */
        public void afterReply(Runnable r) {
            afterReply.add(r);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            SESSIONS.add(this);
        }

        @Override
        public void onMessage(ResponseBody body) throws IOException {
            JsonObject frame = JsonParser.parseString(body.string()).getAsJsonObject();
            body.close();
            if (!frame.has("q")) {
                return;
            }
            LDRequestContainerBase q = SerializationUtils.fromJson(frame.get("q").toString(), requestType());
            LDResponseContainerBase r = idp ? new LDDeviceToIdpResponseContainer() : new LDDeviceToClusterResponseContainer();
            r.SequenceNumber = q.SequenceNumber;
            afterReply.clear();
            try {
                answer(q, r);
            } catch (Fault f) {
                r.ErrorCode = f.code;
                r.ErrorDetail = f.getMessage();
            } catch (RuntimeException e) {
                OMLog.e(TAG, "handler failed", e);
                r.ErrorCode = "UnknownError";
                r.ErrorDetail = String.valueOf(e);
            }
            send("r", r);
            for (Runnable later : afterReply) {
                later.run();
            }
        }

        private void answer(LDRequestContainerBase q, LDResponseContainerBase r) throws Fault {
            if (q.HelloChallenge != null) {
                RECEIVED.add(q.HelloChallenge);
                apiKey = q.HelloChallenge.ApiKey;
                appSecret = apiKey == null ? null : APPS.get(hex(apiKey));
                if (appSecret == null || q.HelloChallenge.SourceKey == null) {
                    throw new Fault("InvalidApiKey", "unknown app key");
                }
                deviceKey = q.HelloChallenge.SourceKey;
                shared = new byte[32];
                Curve25519.curve(shared, PRIVATE_KEY, deviceKey);
                serverChallenge = new byte[32];
                RANDOM.nextBytes(serverChallenge);
                r.HelloChallenge = new LDHelloChallengeResponse();
                r.HelloChallenge.SourceChallenge = serverChallenge;
                r.HelloChallenge.DestinationResponse = digest("SHA-256", new byte[] {1}, shared, q.HelloChallenge.DestinationChallenge);
            } else if (q.CompleteChallenge != null) {
                RECEIVED.add(q.CompleteChallenge);
                if (shared == null
                        || !Arrays.equals(q.CompleteChallenge.SourceResponse, digest("SHA-256", new byte[] {2}, shared, serverChallenge))
                        || !Arrays.equals(q.CompleteChallenge.AppChallengeResponse, digest("SHA-256", appSecret, serverChallenge))) {
                    throw new Fault("BadAuthentication", "challenge answers do not match");
                }
                authenticated = true;
                r.CompleteChallenge = new LDCompleteChallengeResponse();
                r.CompleteChallenge.LocationIndicator = Accounts.CLUSTER;
            } else if (q.Ping != null) {
                RECEIVED.add(q.Ping);
                r.Ping = new LDPingResponse();
                r.Ping.UtcMillis = System.currentTimeMillis();
                r.Ping.ObservedIp = "127.0.0.1";
            } else if (!authenticated) {
                throw new Fault("NotAuthenticated", "complete the challenge first");
            } else {
                Object payload = payload(q);
                if (payload == null) {
                    throw new Fault("EmptyRequest", "no request in the frame");
                }
                RECEIVED.add(payload);
                Handler<Object> handler = RPC.get(payload.getClass());
                if (handler == null) {
                    throw new Fault("UnknownRequest", payload.getClass().getSimpleName());
                }
                Object answer = handler.answer(this, payload);
                if (answer != null) {
                    place(r, answer);
                }
            }
        }

        Class<? extends LDRequestContainerBase> requestType() {
            return idp ? LDDeviceToIdpRequestContainer.class : LDDeviceToClusterRequestContainer.class;
        }

        /** The first non-null payload of the first set protocol slot, as the client reads pushes. */
        private static Object payload(LDRequestContainerBase q) {
            try {
                for (Field f : q.getClass().getFields()) {
                    Object p = f.get(q);
                    if (p instanceof LDRequestProtocolBase) {
                        for (Field g : p.getClass().getFields()) {
                            if (g.get(p) != null) {
                                return g.get(p);
                            }
                        }
                    }
                }
                return null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The (protocol field, payload field) pair of a container that holds this type, or null. */
        Field[] slot(Class<?> container, Object payload) {
            for (Field f : container.getFields()) {
                if (f.getType() == payload.getClass()) {
                    return new Field[] {f};
                }
                if (LDRequestProtocolBase.class.isAssignableFrom(f.getType())
                        || LDResponseProtocolBase.class.isAssignableFrom(f.getType())) {
                    for (Field g : f.getType().getFields()) {
                        if (g.getType() == payload.getClass()) {
                            return new Field[] {f, g};
                        }
                    }
                }
            }
            return null;
        }

        private void place(Object container, Object payload) {
            Field[] slot = slot(container.getClass(), payload);
            if (slot == null) {
                throw new IllegalStateException("no reply slot for " + payload.getClass().getSimpleName());
            }
            try {
                if (slot.length == 1) {
                    slot[0].set(container, payload);
                } else {
                    Object protocol = slot[0].getType().getDeclaredConstructor().newInstance();
                    slot[1].set(protocol, payload);
                    slot[0].set(container, protocol);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        Object wrap(Class<?> containerType, Object payload) {
            try {
                Object container = containerType.getDeclaredConstructor().newInstance();
                place(container, payload);
                return container;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void send(String key, Object container) {
            try {
                socket.sendMessage(RequestBody.create(WebSocket.TEXT,
                        "{\"" + key + "\":" + SerializationUtils.toJsonString(container) + "}"));
            } catch (IOException | IllegalStateException e) {
                OMLog.w(TAG, "send failed: " + e);
            }
        }

        void close() {
            try {
                socket.close(1001, "server going away");
            } catch (IOException | IllegalStateException e) {
                OMLog.w(TAG, "close failed: " + e);
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            SESSIONS.remove(this);
        }

        @Override
        public void onPong(okio.Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            SESSIONS.remove(this);
        }
    }
}
