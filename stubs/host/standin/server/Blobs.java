// Stand-in for the backend's blobs (plain stand-in): upload tickets (single and multipart), HTTP PUT and GET of blobs, download tickets, kept in memory.
package standin.server;

public final class Blobs {
    private Blobs() {}

    static void install() {
    }
}
