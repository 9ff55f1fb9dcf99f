package obverix.omlib.api;

import android.os.CancellationSignal;

import obverix.omlib.sendable.JsonSendable;

import org.json.JSONObject;

/**
 * Out of band API.
 */
public interface OmletOobApi {

    /**
     * Result of isMessagingAvailable. Only Available means both parties can message; every other
     * value gives a reason why not.
     */
    public enum MessagingStatus {
        /**
         * Both parties may send each other messages on the Omlet network.
         */
        Available,
        /**
         * The lookup stopped before reaching an answer, so nothing is known about either party.
         */
        LookupCancelled,
        RequiresNetworkTest,
        //Returned when a NetworkException was thrown during the lookup.
        NetworkException,
        /**
         * The local user is not authenticated.
         */
        LocalUserNotAuthenticated,
        /**
         * The local user has opted out.
         */
        LocalUserOptedOut,
        /**
         * The remote user is not available for Omlet messaging.
         */
        RemoteUserNotAvailable,
        /**
         * The remote user has opted out.
         */
        RemoteUserOptedOut,
    }

    /**
     * Attempt to send a message to another service identity.
     * @param recipientServiceHandle - the identity to which the message should be addressed
     * @param jsonParams - an array used to fill the template
     * @param jsonSendable - the object being sent
     * @param fbBodyTemplate - the format for the body of a Facebook message
     * @param extra - additional parameters
     * @return true if the message may be sent. Note this doesn't guarantee delivery of this message.
     */
    public boolean send(
            String recipientServiceHandle,
            String[] jsonParams,
            JsonSendable jsonSendable,
            String fbBodyTemplate,
            JSONObject extra
            );

    //Enable or disable SMS participation.
    void setSmsParticipation(boolean shouldParticipate);

    /**
     * Reads the SMS participation flag that is controlled through setSmsParticipation.
     */
    boolean getSmsParticipation();

    /**
     * Whether identities of the given type can be used for sending.
     * @param identityType - the identity type to check
     */
    public boolean isIdentityAvailableForSending(String identityType);

    /**
     * Check whether messaging is available between the local and remote identities.
     * @param localServiceHandle - The local service identity
     * @param remoteServiceHandles - Array of the remote service identities we are looking to send to
     * @param forceNetwork - Indicates whether or not to check the network or to look at data that was previously fetched
     * @param cancellationSignal - permits early termination
     * @return MessagingStatus enum indicating whether messaging is available or why not
     */
    public MessagingStatus isMessagingAvailable(String localServiceHandle, String[] remoteServiceHandles, boolean forceNetwork, CancellationSignal cancellationSignal);
}
