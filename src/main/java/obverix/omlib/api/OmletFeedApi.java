/*
 * Declares feed operations, with each feed identified by a Uri. These cover creating feeds or
 * finding them by member accounts, invitation links, membership changes, read and active state,
 * status indicators, realtime subscription, and feed name, image and push settings.
 */
package obverix.omlib.api;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.RealtimeCallback;

public interface OmletFeedApi {

    public enum FeedKind {
        /**
         * Chat has a null representation, so it is the kind that matches a missing code.
         */
        Chat(null), Control("c"), Direct("d"), SMS("s"), Public("p");

        String representation;

        FeedKind(String representation) {
            this.representation = representation;
        }

        /**
         * Returns the short code, so Chat prints as null.
         */
        public String toString() {
            return representation;
        }

        public String getValue() {
            return representation;
        }

        /**
         * This overloads rather than overrides Object.equals. A null value matches only Chat, and
         * equals("d") is true only for Direct.
         */
        public boolean equals(String value) {
            return ((value == null) && (representation == null))
                    || (value != null && value.equals(representation));
        }
    }

    Uri createFeed(FeedKind feedKind);

    void addAccountsToFeed(Uri feedUri, String... mutuallyFollowingAccessIdentities);

    Uri getOrCreateFeedWithAccounts(List<String> accounts);

    Uri getFixedMembershipFeed(List<String> accounts);

    Uri getFeedInvitationLink(Uri feedUri) throws NetworkException;

    Uri acceptInvitationForFeed(String feedInviteSubject, String invitationKey)
            throws NetworkException;

    public enum StatusIndicator {
        /**
         * NOTHING has a null action, so its toString returns null.
         */
        NOTHING(null),
        TYPING("typing"),
        PICTURE("taking a picture"),
        AUDIO("recording audio");

        StatusIndicator(String action) {
            this.action = action;
        }

        String action;

        @Override
        public String toString() {
            return action;
        }
    }

    public void sendActiveStatusIndicator(Uri feedUri, OmletFeedApi.StatusIndicator action);

    public void markFeedRead(Uri feedUri);

    void markFeedActive(Uri feedUri);

    void markFeedInactive(Uri feedUri);

    public void removeMemberFromFeed(Uri feedUri, String identity);


    public void subscribeForRealtime(Uri feedUri, RealtimeCallback callback);



    public Uri setFeedImage(Uri feedUri, InputStream inputStream) throws IOException;

    void setFeedName(Uri feedUri, String s);

    void enablePushNotifications(Uri feedUri, boolean yes);


}
