// Stand-in for the backend's walls and people (plain stand-in): game, tag, user and following walls, likes, views, follows, profile names and pictures, kept in memory.
package standin.server;

public final class Walls {
    private Walls() {}

    static void install() {
    }
}
