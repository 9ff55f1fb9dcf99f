/*
 * Plain mutable holder for an account's name and profile picture link.
 */
package obverix.omlib.model;

public class AccountProfile {

    public String name;
    public String profilePictureLink;

}
