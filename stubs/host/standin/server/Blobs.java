// Stand-in for the backend's blobs (plain stand-in): upload tickets (single and multipart), HTTP PUT and GET of blobs, download tickets, kept in memory.
package standin.server;

import static standin.server.StandinServer.on;

import com.squareup.okhttp.mockwebserver.MockResponse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obverix.longdan.LDProtocols.LDBlobDownloadTicket;
import obverix.longdan.LDProtocols.LDBlobMetadata;
import obverix.longdan.LDProtocols.LDBlobUploadTicket;
import obverix.longdan.LDProtocols.LDGetDownloadTicketRequest;
import obverix.longdan.LDProtocols.LDGetDownloadTicketResponse;
import obverix.longdan.LDProtocols.LDGetMultipartUploadTicketRequest;
import obverix.longdan.LDProtocols.LDGetMultipartUploadTicketResponse;
import obverix.longdan.LDProtocols.LDGetUploadTicketRequest;
import obverix.longdan.LDProtocols.LDGetUploadTicketResponse;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDVerifyUploadCompletedRequest;
import standin.server.StandinServer.Fault;

public final class Blobs {
    /** A stored blob. */
    public static final class Blob {
        public final byte[] bytes;
        public final String mimeType;

        Blob(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    /** An upload a ticket was given for: the whole blob's metadata and, for multipart, its parts. */
    private static final class Upload {
        final LDBlobMetadata whole;
        final List<LDBlobMetadata> parts;
        final byte[][] received;
        final String[] etags;

        Upload(LDBlobMetadata whole, List<LDBlobMetadata> parts) {
            this.whole = whole;
            this.parts = parts;
            int n = parts == null ? 1 : parts.size();
            received = new byte[n][];
            etags = new String[n];
        }
    }

    /** Blobs by the key of their link (URL-safe base64 of the MD5 of the bytes). */
    private static final Map<String, Blob> BLOBS = new ConcurrentHashMap<>();
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    /** How many coming PUTs the blob store refuses with 503, as while it is down. */
    public static volatile int sUnavailableForPuts;
    /** While set and not counted down, PUTs wait for it, as on a slow link (20 s at most). */
    public static volatile CountDownLatch sSlowPuts;

    private Blobs() {}

    /** The blob a link names, or null. */
    public static Blob get(String link) {
        return link == null ? null : BLOBS.get(key(link));
    }

    static void install() {
        StandinServer.onReset(() -> {
            sUnavailableForPuts = 0;
            sSlowPuts = null;
            BLOBS.clear();
            UPLOADS.clear();
        });
        on(LDGetUploadTicketRequest.class, (s, q) -> {
            Accounts.of(s);
            LDGetUploadTicketResponse r = new LDGetUploadTicketResponse();
            r.BlobUploadTicket = ticket(q.Metadata, null);
            return r;
        });
        on(LDGetMultipartUploadTicketRequest.class, (s, q) -> {
            Accounts.of(s);
            if (q.PartMetadataList == null || q.PartMetadataList.isEmpty()) {
                throw new Fault("InvalidRequest", "no parts");
            }
            LDGetMultipartUploadTicketResponse r = new LDGetMultipartUploadTicketResponse();
            r.BlobUploadTickets = new ArrayList<>();
            LDBlobUploadTicket main = ticket(q.WholeMetadata, q.PartMetadataList);
            r.BlobUploadTickets.add(main);
            for (int i = 0; i < q.PartMetadataList.size(); i++) {
                LDBlobUploadTicket part = new LDBlobUploadTicket();
                part.UploadUrl = main.UploadUrl + "/" + i;
                part.UploadHeaders = new HashMap<>();
                r.BlobUploadTickets.add(part);
            }
            return r;
        });
        on(LDVerifyUploadCompletedRequest.class, (s, q) -> {
            String id = q.BlobUploadTicket == null || q.BlobUploadTicket.UploadUrl == null ? ""
                    : q.BlobUploadTicket.UploadUrl.substring(q.BlobUploadTicket.UploadUrl.lastIndexOf('/') + 1);
            Upload u = UPLOADS.get(id);
            if (u == null) {
                throw new Fault("UploadNotFound", "no upload for this ticket");
            }
            byte[] bytes = u.received[0];
            if (u.parts != null) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 0; i < u.parts.size(); i++) {
                    String etag = q.BlobUploadTicket.UploadHeaders == null ? null
                            : q.BlobUploadTicket.UploadHeaders.get("part" + (i + 1));
                    if (u.received[i] == null || etag == null || !etag.equals(u.etags[i])) {
                        throw new Fault("UploadIncomplete", "part " + (i + 1) + " missing");
                    }
                    all.write(u.received[i], 0, u.received[i].length);
                }
                bytes = all.toByteArray();
            }
            if (bytes == null || bytes.length != u.whole.Size) {
                throw new Fault("UploadIncomplete", "the blob was not uploaded");
            }
            UPLOADS.remove(id);
            String link = link(StandinServer.digest("MD5", bytes));
            BLOBS.put(key(link), new Blob(bytes, u.whole.MimeType));
            LDSimpleResponse r = new LDSimpleResponse();
            r.Value = link;
            return r;
        });
        on(LDGetDownloadTicketRequest.class, (s, q) -> {
            if (get(q.BlobLinkString) == null) {
                throw new Fault("BlobNotFound", String.valueOf(q.BlobLinkString));
            }
            LDGetDownloadTicketResponse r = new LDGetDownloadTicketResponse();
            r.BlobDownloadTicket = new LDBlobDownloadTicket();
            r.BlobDownloadTicket.Url = StandinServer.BASE_URL + "/blobs/get/" + key(q.BlobLinkString);
            r.BlobDownloadTicket.Headers = new HashMap<>();
            return r;
        });
        // A single blob's bytes, or a part's (its SHA-256 and size checked, an ETag in return).
        StandinServer.route("PUT", "/blobs/up/", (r, q) -> {
            String[] path = r.getPath().substring("/blobs/up/".length()).split("/");
            Upload u = UPLOADS.get(path[0]);
            byte[] body = r.getBody().readByteArray();
            if (u == null) {
                return new MockResponse().setResponseCode(404);
            }
            CountDownLatch slow = sSlowPuts;
            if (slow != null) {
                try {
                    slow.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (sUnavailableForPuts > 0) {
                sUnavailableForPuts--;
                return new MockResponse().setResponseCode(503);
            }
            if (u.parts == null) {
                if (path.length != 1 || body.length != u.whole.Size || !Arrays.equals(StandinServer.digest("MD5", body), u.whole.Hash)) {
                    return new MockResponse().setResponseCode(400).setBody("the bytes do not match the ticket");
                }
                u.received[0] = body;
                return new MockResponse();
            }
            int i = path.length == 2 ? Integer.parseInt(path[1]) : -1;
            if (i < 0 || i >= u.parts.size() || body.length != u.parts.get(i).Size
                    || !Arrays.equals(StandinServer.digest("SHA-256", body), u.parts.get(i).Hash)) {
                return new MockResponse().setResponseCode(400).setBody("the part does not match the ticket");
            }
            u.received[i] = body;
            u.etags[i] = StandinServer.hex(StandinServer.digest("MD5", body));
            return new MockResponse().setHeader("ETag", "\"" + u.etags[i] + "\"");
        });
        StandinServer.route("GET", "/blobs/get/", (r, q) -> {
            Blob b = BLOBS.get(r.getPath().substring("/blobs/get/".length()));
            if (b == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", b.mimeType == null ? "application/octet-stream" : b.mimeType)
                    .setBody(new okio.Buffer().write(b.bytes));
        });
    }

    /** A ticket for the whole blob: already uploaded when the server holds its bytes (single part). */
    private static LDBlobUploadTicket ticket(LDBlobMetadata whole, List<LDBlobMetadata> parts) throws Fault {
        if (whole == null || whole.Hash == null || whole.Size < 0) {
            throw new Fault("InvalidRequest", "blob metadata needed");
        }
        LDBlobUploadTicket t = new LDBlobUploadTicket();
        t.UploadHeaders = new HashMap<>();
        String link = link(whole.Hash);
        if (parts == null && BLOBS.containsKey(key(link))) {
            t.AlreadyUploaded = true;
            t.BlobLinkString = link;
            return t;
        }
        String id = StandinServer.randomHex(12);
        UPLOADS.put(id, new Upload(whole, parts));
        t.UploadUrl = StandinServer.BASE_URL + "/blobs/up/" + id;
        return t;
    }

    private static String link(byte[] md5) {
        return "longdan://" + Accounts.CLUSTER + "/" + Base64.getUrlEncoder().encodeToString(md5).replace('=', '.');
    }

    /** The hash part of a link, in its URL-safe form. */
    private static String key(String link) {
        String k = link.substring(Math.max(link.lastIndexOf('/'), link.lastIndexOf('#')) + 1).replace("%3D", ".");
        return k.replace('=', '.').replace('+', '-').replace('/', '_');
    }
}
