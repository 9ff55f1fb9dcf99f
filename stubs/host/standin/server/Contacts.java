// Stand-in for the backend's contacts and out-of-band (plain stand-in): add-me links, contacts by token, contact profiles, address book, direct feeds and messages, SMS participation, kept in memory.
package standin.server;

public final class Contacts {
    private Contacts() {}

    static void install() {
    }
}
