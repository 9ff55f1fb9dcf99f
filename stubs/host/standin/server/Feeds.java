// Stand-in for the backend's feeds and messages (plain stand-in): feeds, members, messages, inbox, realtime, public chat, stories, store items, kept in memory.
package standin.server;

public final class Feeds {
    private Feeds() {}

    static void install() {
    }
}
