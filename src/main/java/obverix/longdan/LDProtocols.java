/*
 * Declares the JSON message shapes of a request/response protocol as field-only classes nested in
 * one holder, with Gson's @SerializedName fixing each field's short key. A request container
 * carries a sequence number, context, challenge and ping fields from its base, plus one field per
 * operation group; each group class holds one field per operation, so an add-message request sits
 * at key m, then a, inside its container. Response containers mirror this and add error and
 * simple-value fields. Text form, equality and hashing of every message come from one serialized
 * string in LDJSONLoggable.
 */
package obverix.longdan;

import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import obverix.serialization.SerializationUtils;

/**
 * A namespace only: every nested class is static, so an instance is built as new
 * LDProtocols.LDFeed() with no LDProtocols object.
 */
public final class LDProtocols {

    /**
     * Root of the message classes. It declares no fields, so a subclass's JSON keys are its own
     * plus those of any intermediate base. All three overrides rest on one serialized string,
     * which keeps equals and hashCode consistent with each other.
     */
    public static class LDJSONLoggable {
        /**
         * Returns whatever SerializationUtils.toJsonString yields for this object. Nothing is
         * cached, so each call serializes afresh and reflects the current field values, including
         * any reassigned after construction.
         */
        @Override
        public String toString() {
            return SerializationUtils.toJsonString(this);
        }

        /**
         * Hashes the serialized text with String.hashCode, so any two objects that equals accepts
         * hash alike. Because the text is rebuilt on each call, changing a field after storing the
         * object in a HashMap or HashSet changes its hash, and later lookups for that entry miss.
         * For example, a text of "ab" hashes to 97*31+98 = 3105.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        /**
         * The instanceof test accepts any LDJSONLoggable, and the runtime classes are never
         * compared, so instances of two different subclasses are equal whenever their texts match.
         * A null argument fails instanceof and yields false. Both sides are serialized on every
         * call, so the cost grows with message size.
         */
        @Override
        public boolean equals(Object obj) {
            // Equal when both serialize to the same JSON, matching hashCode()
            return obj instanceof LDJSONLoggable && toString().equals(obj.toString());
        }
    }

    /**
     * Top-level request container for Idp traffic. The base adds keys #, @, *, + and -, and this
     * class adds a and A; JSON keys are case-sensitive, so a and A are separate slots.
     */
    public static class LDDeviceToIdpRequestContainer extends LDRequestContainerBase {
        /**
         * Key a means Signup only in this class; the same letter selects AddressBook in
         * LDDeviceToClusterRequestContainer, so a key's meaning depends on the container type the
         * JSON is read into.
         */
        @SerializedName("a") public LDDeviceToIdpSignupRequestProtocol Signup;
        @SerializedName("A") public LDDeviceToIdpAdministrativeRequestProtocol Administrative;
    }
    /**
     * Uses the same two keys, a and A, as the Idp request container, with the matching response
     * group types. Failures and untyped values travel in the base fields !, !! and = instead.
     */
    public static class LDDeviceToIdpResponseContainer extends LDResponseContainerBase {
        @SerializedName("a") public LDDeviceToIdpSignupResponseProtocol Signup;
        @SerializedName("A") public LDDeviceToIdpAdministrativeResponseProtocol Administrative;
    }
    /**
     * Carries 20 operation groups on top of the five base keys. Keys match as whole strings, so
     * oas and o, or pcv and pc, never collide even though one begins with the other.
     */
    public static class LDDeviceToClusterRequestContainer extends LDRequestContainerBase {
        /**
         * An operation is addressed by two keys: this one and the key inside the group. An
         * LDAddMessageRequest, for example, is written under m and then a, next to the base fields
         * such as #.
         */
        @SerializedName("m") public LDDeviceToClusterMessageRequestProtocol Message;
        @SerializedName("i") public LDDeviceToClusterInboxRequestProtocol Inbox;
        /**
         * The blob group type is shared with the response container's b field only by key;
         * requests and responses use separate classes for it.
         */
        @SerializedName("b") public LDClusterOrDeviceToClusterBlobRequestProtocol Blob;
        @SerializedName("c") public LDDeviceToClusterContactRequestProtocol Contact;
        @SerializedName("p") public LDDeviceToClusterProfileRequestProtocol Profile;
        @SerializedName("a") public LDDeviceToClusterAddressBookRequestProtocol AddressBook;
        @SerializedName("oas") public LDDeviceToClusterOmletItemStoreRequestProtocol OmletAppStore;
        @SerializedName("d") public LDDeviceToClusterDeviceRequestProtocol Device;
        @SerializedName("cs") public LDDeviceToClusterCloudSyncRequestProtocol CloudSync;
        @SerializedName("g") public LDDeviceToClusterGameChallengeRequestProtocol GameChallenge;
        @SerializedName("s") public LDDeviceToClusterSubscriptionRequestProtocol Subscription;
        @SerializedName("h") public LDDeviceToClusterHighScoreRequestProtocol HighScore;
        @SerializedName("n") public LDDeviceToClusterNearbyItemRequestProtocol NearbyItem;
        /**
         * Uppercase M, distinct from lowercase m above. Swapping the case would route a payload
         * into the wrong group, because Gson matches keys exactly.
         */
        @SerializedName("M") public LDDeviceToClusterMiscellaneousRequestProtocol Misc;
        /**
         * The field is named Oob but holds the direct-messaging group. Only the key o matters on
         * the wire, so renaming the field does not change the JSON.
         */
        @SerializedName("o") public LDDeviceToClusterDirectMessagingRequestProtocol Oob;
        @SerializedName("w") public LDDeviceToClusterWallPostRequestProtocol WallPost;
        @SerializedName("t") public LDDeviceToClusterIdentityTokenRequestProtocol IdentityToken;
        @SerializedName("pc") public LDDeviceToClusterPublicChatRequestProtocol PublicChat;
        /**
         * The profile-card group class declares no operation fields, so anything under pcv carries
         * nothing beyond its presence.
         */
        @SerializedName("pcv") public LDDeviceToClusterProfileCardRequestProtocol ProfileCardViewed;
        /**
         * The event-summary group, like the blob group, uses a class whose name begins
         * LDClusterOrDevice; the response container pairs it under the same key es.
         */
        @SerializedName("es") public LDClusterOrDeviceToClusterEventSummaryRequestProtocol EventSummary;
    }
    /**
     * Uses the same 20 keys as LDDeviceToClusterRequestContainer, each bound to the matching
     * response group type. The two classes line up field for field, so a new group belongs in both
     * under one key.
     */
    public static class LDDeviceToClusterResponseContainer extends LDResponseContainerBase {
        @SerializedName("m") public LDDeviceToClusterMessageResponseProtocol Message;
        @SerializedName("i") public LDDeviceToClusterInboxResponseProtocol Inbox;
        @SerializedName("b") public LDClusterOrDeviceToClusterBlobResponseProtocol Blob;
        @SerializedName("c") public LDDeviceToClusterContactResponseProtocol Contact;
        @SerializedName("p") public LDDeviceToClusterProfileResponseProtocol Profile;
        @SerializedName("a") public LDDeviceToClusterAddressBookResponseProtocol AddressBook;
        @SerializedName("oas") public LDDeviceToClusterOmletItemStoreResponseProtocol OmletAppStore;
        @SerializedName("d") public LDDeviceToClusterDeviceResponseProtocol Device;
        @SerializedName("cs") public LDDeviceToClusterCloudSyncResponseProtocol CloudSync;
        @SerializedName("g") public LDDeviceToClusterGameChallengeResponseProtocol GameChallenge;
        @SerializedName("s") public LDDeviceToClusterSubscriptionResponseProtocol Subscription;
        @SerializedName("h") public LDDeviceToClusterHighScoreResponseProtocol HighScore;
        @SerializedName("n") public LDDeviceToClusterNearbyItemResponseProtocol NearbyItem;
        @SerializedName("M") public LDDeviceToClusterMiscellaneousResponseProtocol Misc;
        /**
         * Mirrors Oob in the request container: the direct-messaging response group also sits
         * under o.
         */
        @SerializedName("o") public LDDeviceToClusterDirectMessagingResponseProtocol Oob;
        @SerializedName("w") public LDDeviceToClusterWallPostResponseProtocol WallPost;
        @SerializedName("t") public LDDeviceToClusterIdentityTokenResponseProtocol IdentityToken;
        @SerializedName("pc") public LDDeviceToClusterPublicChatResponseProtocol PublicChat;
        /**
         * Like its request counterpart, the profile-card response group declares no fields.
         */
        @SerializedName("pcv") public LDDeviceToClusterProfileCardResponseProtocol ProfileCardViewed;
        @SerializedName("es") public LDClusterOrDeviceToClusterEventSummaryResponseProtocol EventSummary;
    }

    /**
     * Unlike the other classes here, its JSON keys are the full field names, not short codes. A
     * field rename must therefore leave the annotation string unchanged to keep reading existing
     * JSON.
     */
    public static class LDPublicKeys extends LDJSONLoggable {
        /**
         * Each String key maps to a list of URIs. HashMap.get returns null for an absent key, so a
         * lookup by an unknown name gives null rather than an empty list.
         */
        @SerializedName("ClusterEndpoints") public HashMap<String, List<URI>> ClusterEndpoints;
        /**
         * Shares the String key type of ClusterEndpoints only; nothing in this class ties the key
         * sets of the two maps together.
         */
        @SerializedName("ClusterKeys") public HashMap<String, byte[]> ClusterKeys;
        /**
         * A plain String. Using it as a key into either map returns null when that map has no such
         * entry.
         */
        @SerializedName("DefaultCluster") public String DefaultCluster;
        @SerializedName("IdpEndpoints") public List<URI> IdpEndpoints;
        /**
         * Byte arrays are stored by reference, so editing the array after assignment changes what
         * later serialization, equals and hashCode see.
         */
        @SerializedName("IdpKey") public byte[] IdpKey;
        /**
         * Repeats the endpoint-list-plus-key pattern of IdpEndpoints and IdpKey under its own pair
         * of full-name keys.
         */
        @SerializedName("ReadOnlyEndpoints") public List<URI> ReadOnlyEndpoints;
        @SerializedName("ReadOnlyKey") public byte[] ReadOnlyKey;
    }

    public static class LDAcceptanceChange extends LDJSONLoggable {
        /**
         * A free String; this class defines no constant set for its value.
         */
        @SerializedName("a") public String Acceptance;
    }

    /**
     * Every numeric field is boxed, so an absent key reads as null rather than 0. A reader can
     * therefore tell an unstated radius or position from a real zero.
     */
    public static class LDBroadcastSettings extends LDJSONLoggable {
        @SerializedName("p") public String Pin;
        @SerializedName("e") public Long Expiration;
        /**
         * Latitude and longitude use keys a and g, not x and y as in the game-challenge classes,
         * so these values cannot be copied between those types by key.
         */
        @SerializedName("a") public Double Latitude;
        @SerializedName("g") public Double Longitude;
        @SerializedName("r") public Long Radius;
        @SerializedName("c") public String Country;
        /**
         * Lowercase b; no other field in this class uses that key.
         */
        @SerializedName("b") public String BroadcasterAccount;
    }

    /**
     * Keys aa, an and ap are whole keys that share a prefix. They are the same three keys
     * LDJoinFeedInfo uses for its adder's account, name and thumbnail.
     */
    public static class LDAddMeInfo extends LDJSONLoggable {
        @SerializedName("aa") public String Account;
        @SerializedName("an") public String ProfileName;
        @SerializedName("ap") public String ProfileThumbnailLink;
        @SerializedName("l") public String IntentLink;
        @SerializedName("p") public String Pin;
        /**
         * Uppercase U holds the app id as raw bytes, while the nested LDAppRestletDetails under ad
         * carries the app's textual details.
         */
        @SerializedName("U") public byte[] AppId;
        @SerializedName("ad") public LDAppRestletDetails AppDetails;
    }

    /**
     * Bundles a feed reference with its display data and the adder's identity. The nested LDFeed
     * is itself a three-key object, so its JSON nests keys a, t and k under f.
     */
    public static class LDJoinFeedInfo extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("p") public String Pin;
        @SerializedName("n") public String FeedName;
        /**
         * Key td is two letters; the single-letter t is not used in this class.
         */
        @SerializedName("td") public String FeedThumbnailLink;
        @SerializedName("l") public String IntentLink;
        @SerializedName("aa") public String AdderAccount;
        @SerializedName("an") public String AdderName;
        @SerializedName("ap") public String AdderThumbnailLink;
        @SerializedName("ad") public LDAppRestletDetails AppDetails;
    }

    public static class LDFeatureSetting extends LDJSONLoggable {
        /**
         * A primitive long, so an absent t reads as 0. LDProfilePublicState maps String keys to
         * these settings under p.
         */
        @SerializedName("t") public long EnabledTime;
    }

    /*********************************************

        Rpc primitives

     *********************************************/

    public static class LDRequestContainerBase extends LDJSONLoggable {
        /**
         * Shared header of both request containers. Gson rejects a class in which two fields,
         * inherited ones included, map to the same key, so subclass keys must avoid #, @, *, + and
         * -. SequenceNumber is primitive, so a request read without # gets 0.
         */
        @SerializedName("#") public long SequenceNumber;
        /**
         * Context, challenge and ping are references, each null unless set, and this class
         * requires none of them.
         */
        @SerializedName("@") public LDRpcContext Context;
        /**
         * The challenge runs in two parts, * and +, matching the * and + fields of
         * LDResponseContainerBase that carry the counterpart responses.
         */
        @SerializedName("*") public LDHelloChallengeRequest HelloChallenge;
        @SerializedName("+") public LDCompleteChallengeRequest CompleteChallenge;
        /**
         * The ping shares key - with the LDPingResponse field of the response base.
         */
        @SerializedName("-") public LDPingRequest Ping;
    }

    /**
     * Ten operation fields. Lowercase c and uppercase C select different payloads (ConfirmToken
     * and ConfirmAuthCode), as do o and O (OAuth registration and identity linking).
     */
    public static class LDDeviceToIdpSignupRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("r") public LDRegisterWithTokenRequest RegisterWithTokenRequest;
        @SerializedName("c") public LDConfirmTokenRequest ConfirmTokenRequest;
        @SerializedName("o") public LDRegisterWithOAuthRequest RegisterWithOAuthRequest;
        @SerializedName("i") public LDGetLinkedIdentitiesRequest GetLinkedIdentitiesRequest;
        @SerializedName("l") public LDCheckIdentityLinkedRequest CheckLinkedIdentityRequest;
        @SerializedName("u") public LDUnlinkIdentityRequest UnlinkIdentityRequest;
        @SerializedName("O") public LDLinkOmletIdentityRequest LinkOmletIdentityRequest;
        @SerializedName("s") public LDGetAppSigninLinkRequest GetAppSigninLinkRequest;
        @SerializedName("C") public LDConfirmAuthCodeRequest ConfirmAuthCodeRequest;
        /**
         * A push type carried inside the request group under dp. Its class declares no fields, so
         * its JSON holds nothing beyond its presence.
         */
        @SerializedName("dp") public LDDeviceRegistrationStateChangedPush DeviceRegistrationStateChangedPush;
    }

    /**
     * Thirteen administrative operations. Each of their payload classes carries AdminAccount under
     * key a, beside the target account, identity or other parameters.
     */
    public static class LDDeviceToIdpAdministrativeRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("u") public LDUnblockIdentityRequest UnblockIdentity;
        @SerializedName("e") public LDGetEmailLoginLinkRequest GetEmailLoginLink;
        @SerializedName("a") public LDGetAccountDetailsByAccountRequest GetDetailsByAccount;
        @SerializedName("i") public LDGetAccountDetailsByIdentityRequest GetDetailsByIdentity;
        @SerializedName("I") public LDGetIdentityRecordsRequest GetIdentityRecordsRequest;
        @SerializedName("f") public LDListFlaggedUsersRequest ListFlaggedUsers;
        @SerializedName("n") public LDChangeUserNameRequest ChangeUserName;
        @SerializedName("p") public LDChangeUserProfilePictureRequest ChangeUserPicture;
        @SerializedName("g") public LDDisableUserGameChallengeRequest DisableGameChallenge;
        @SerializedName("l") public LDLogUserOutRequest LogUserOut;
        @SerializedName("d") public LDGetDeviceRecordsRequest GetDeviceRecords;
        /**
         * ds and d are distinct keys; d is the device-records query.
         */
        @SerializedName("ds") public LDDeleteScheduledJobRequest DeleteScheduledJobRequest;
        @SerializedName("cf") public LDCreateCountryWideFeedRequest CreateCountryWideFeedRequest;
    }

    public static class LDResponseContainerBase extends LDJSONLoggable {
        /**
         * Primitive, like the request header's field, so a response without # reads as sequence 0.
         * As with the request base, subclass keys must avoid #, !, !!, *, +, = and -.
         */
        @SerializedName("#") public long SequenceNumber;
        /**
         * ErrorCode under ! and ErrorDetail under !! are plain Strings, null unless set. The two
         * keys differ only by one character, and keys match whole, so they stay separate.
         */
        @SerializedName("!") public String ErrorCode;
        @SerializedName("!!") public String ErrorDetail;
        @SerializedName("*") public LDHelloChallengeResponse HelloChallenge;
        @SerializedName("+") public LDCompleteChallengeResponse CompleteChallenge;
        /**
         * Simple carries one untyped value; see LDSimpleResponse for how Gson rebuilds it.
         */
        @SerializedName("=") public LDSimpleResponse Simple;
        @SerializedName("-") public LDPingResponse Ping;
    }

    /**
     * Three result payloads under a, i and s. Key a holds the same LDAccountDetailsResponse type
     * the administrative response uses under a.
     */
    public static class LDDeviceToIdpSignupResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("a") public LDAccountDetailsResponse AccountDetailsResponse;
        @SerializedName("i") public LDGetLinkedIdentitiesResponse GetLinkedIdentitiesResponse;
        @SerializedName("s") public LDGetAppSigninLinkResponse GetAppSigninLinkResponse;
    }

    /**
     * Four result payloads. The flagged-users page under f brings its own continuation key, which
     * has the same byte[] type as the request's.
     */
    public static class LDDeviceToIdpAdministrativeResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("a") public LDAccountDetailsResponse AccountDetailsResponse;
        @SerializedName("I") public LDGetIdentityRecordsResponse GetIdentityRecordsResponse;
        @SerializedName("f") public LDListFlaggedUsersResponse ListFlaggedUsers;
        @SerializedName("d") public LDGetDeviceRecordsResponse GetDeviceRecords;
    }

    /**
     * Twenty-nine fields, so case matters throughout: s/S, u/U, l/L, b/B, j/J, p/P, d/D and t/T
     * each name two different payloads, and gf is the only two-letter key. The three push fields
     * p, P and t sit in the request group beside ordinary operations.
     */
    public static class LDDeviceToClusterMessageRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("c") public LDCreateFeedRequest CreateFeed;
        /**
         * The since and before queries share the feed-plus-long shape. Only the key, s or b, tells
         * them apart.
         */
        @SerializedName("s") public LDGetMessagesSinceRequest GetMessagesSince;
        @SerializedName("b") public LDGetMessagesBeforeRequest GetMessagesBefore;
        /**
         * Uppercase T is the by-type query; lowercase t further down is the terminated push.
         */
        @SerializedName("T") public LDGetMessagesByTypeRequest GetMessagesByType;
        @SerializedName("i") public LDGetMessageByIdRequest GetMessageById;
        @SerializedName("a") public LDAddMessageRequest AddMessage;
        @SerializedName("u") public LDUpdateMessageRequest UpdateMessage;
        @SerializedName("o") public LDOverwriteMessageRequest OverwriteMessage;
        @SerializedName("d") public LDDeleteMessageRequest DeleteMessage;
        /**
         * S and U subscribe and unsubscribe to a feed. The realtime pair uses l and q instead,
         * with payload types of the same single-feed shape.
         */
        @SerializedName("S") public LDSubscribeFeedRequest SubscribeFeed;
        @SerializedName("U") public LDUnsubscribeFeedRequest UnsubscribeFeed;
        @SerializedName("l") public LDSubscribeFeedRealtimeRequest SubscribeFeedRealtime;
        @SerializedName("q") public LDUnsubscribeFeedRealtimeRequest UnsubscribeFeedRealtime;
        @SerializedName("g") public LDAddMemberRequest AddMember;
        @SerializedName("r") public LDRemoveMemberRequest RemoveMember;
        @SerializedName("n") public LDSetFeedNameRequest SetFeedName;
        @SerializedName("h") public LDSetFeedThumbnailRequest SetFeedThumbnail;
        @SerializedName("L") public LDSendRealtimeRequest SendRealtime;
        @SerializedName("f") public LDAddPendingInvitationRequest AddPendingInvitation;
        @SerializedName("e") public LDRemovePendingInvitationRequest RemovePendingInvitation;
        @SerializedName("j") public LDGetJoinFeedLinkRequest GetJoinFeedLink;
        @SerializedName("J") public LDJoinFeedRequest JoinFeed;
        @SerializedName("B") public LDJoinBroadcastRequest JoinBroadcast;
        @SerializedName("x") public LDSetDefaultAccessRequest DefaultAccess;
        @SerializedName("gf") public LDGetPublicFeedDetailsRequest GetFeedDetails;
        /**
         * Uppercase D is the document transform, not lowercase d, which deletes a message.
         */
        @SerializedName("D") public LDApplyDocumentTransformRequest ApplyDocumentRequest;
        @SerializedName("p") public LDMessageDeliveryPush MessageDeliveryPush;
        @SerializedName("P") public LDRealtimeMessageDeliveryPush RealtimeMessageDeliveryPush;
        @SerializedName("t") public LDMessageTerminatedPush TerminatedPush;
    }

    /**
     * Nine fields. Keys m and t carry pushes inside this request group, and S and U use payload
     * classes that declare no fields.
     */
    public static class LDDeviceToClusterInboxRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("s") public LDGetFeedStateRequest GetFeedState;
        @SerializedName("a") public LDSetFeedAcceptanceRequest SetFeedAcceptance;
        @SerializedName("d") public LDGetDirtyFeedsRequest GetDirtyFeeds;
        @SerializedName("S") public LDSubscribeForAccountInboxRequest SubscribeAccount;
        @SerializedName("U") public LDUnsubscribeForAccountInboxRequest UnsubscribeAccount;
        @SerializedName("r") public LDRegisterPushNotificationKeyRequest RegisterPushNotificationKey;
        @SerializedName("m") public LDInboxDeliveryMessagePush MessagePush;
        @SerializedName("t") public LDInboxDeliveryTerminatedPush TerminatedPush;
        /**
         * The payload holds one primitive int, so an absent b inside it reads as 0.
         */
        @SerializedName("b") public LDSetAppleBadgeCountRequest SetAppleBadgeCount;
    }

    /**
     * Five blob operations. ut and mut differ in getting one ticket or a list, as their response
     * fields show, while vc and ve have no dedicated field in the blob response group.
     */
    public static class LDClusterOrDeviceToClusterBlobRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("ut") public LDGetUploadTicketRequest GetUploadTicket;
        @SerializedName("mut") public LDGetMultipartUploadTicketRequest GetMultipartUploadTicket;
        @SerializedName("vc") public LDVerifyUploadCompletedRequest VerifyUploadCompleted;
        @SerializedName("dt") public LDGetDownloadTicketRequest GetDownloadTicket;
        @SerializedName("ve") public LDVerifyExistsAndPermanenceRequest VerifyExistsAndPermanence;
    }

    /**
     * Three of the four operations name the contact by an account String; blocking instead passes
     * a full LDContactDetails under b.
     */
    public static class LDDeviceToClusterContactRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("o") public LDOverwriteContactRequest OverwriteContactsRequest;
        @SerializedName("r") public LDRemoveContactRequest RemoveContactRequest;
        @SerializedName("b") public LDBlockContactRequest BlockContactRequest;
        @SerializedName("u") public LDUnblockContactRequest UnblockContactRequest;
    }

    /**
     * Ten fields with one- to three-letter keys. pps and ppp differ only in the last letter and
     * select public state alone versus profile plus public state.
     */
    public static class LDDeviceToClusterProfileRequestProtocol extends LDRequestProtocolBase {
        /**
         * Its payload class declares no fields, so the request is just the presence of p.
         */
        @SerializedName("p") public LDGetProfileDetailsRequest GetProfileDetailsRequest;
        @SerializedName("n") public LDSetProfileNameRequest SetNameRequest;
        @SerializedName("sp") public LDSetProfilePictureRequest SetProfilePictureRequest;
        @SerializedName("c") public LDGetOmletContactProfileRequest GetContactProfileRequest;
        /**
         * aip/rip and afp/rfp pair adding and removing for items and for features. Only the
         * add-items payload carries purchase data.
         */
        @SerializedName("aip") public LDAddItemsToProfileRequest AddItemsToProfileRequest;
        @SerializedName("rip") public LDRemoveItemsFromProfileRequest RemoveItemsFromProfileRequest;
        @SerializedName("afp") public LDAddFeaturesToProfileRequest AddFeaturesToProfileRequest;
        @SerializedName("rfp") public LDRemoveFeaturesFromProfileRequest RemoveFeaturesFromProfileRequest;
        @SerializedName("pps") public LDGetProfilePublicStateRequest GetProfilePublicStateRequest;
        @SerializedName("ppp") public LDGetContactProfileAndPublicStateRequest GetProfileDetailsAndPublicStateRequest;
    }

    /**
     * Four operations. Here c takes an LDIdentityHash, whereas c in the profile group takes an
     * account String.
     */
    public static class LDDeviceToClusterAddressBookRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("u") public LDUploadAddressBookEntriesRequest UploadEntriesRequest;
        @SerializedName("c") public LDGetContactProfileRequest GetContactProfileRequest;
        @SerializedName("a") public LDGetAddMeLinkRequest GetAddMeLinkRequest;
        @SerializedName("m") public LDMutualAddContactByTokenRequest MutualAddContact;
    }

    /**
     * Eighteen item-store operations under two- to four-letter keys. uu and su split updates
     * between the user-editable and system-editable containers.
     */
    public static class LDDeviceToClusterOmletItemStoreRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("cr") public LDCreateItemInfoRequest CreateItemInfoRequest;
        @SerializedName("uu") public LDUserUpdateItemInfoRequest UserUpdateItemInfoRequest;
        @SerializedName("su") public LDSystemUpdateItemInfoRequest SystemUpdateItemInfoRequest;
        @SerializedName("ga") public LDGetItemInfoRequest GetItemInfoRequest;
        @SerializedName("re") public LDReviewItemRequest ReviewItemRequest;
        @SerializedName("pu") public LDPublishItemRequest PublishItemRequest;
        @SerializedName("un") public LDUnpublishItemRequest UnpublishItemRequest;
        @SerializedName("de") public LDDeleteItemRequest DeleteItemRequest;
        /**
         * lc lists one account's items; la and lp page through all or only published items with a
         * byte[] continuation key.
         */
        @SerializedName("lc") public LDListItemsForAccountRequest ListItemsForAccountRequest;
        @SerializedName("la") public LDListAllItemsRequest ListAllItemsRequest;
        @SerializedName("lp") public LDListPublishedItemsRequest ListPublishedItemsRequest;
        @SerializedName("gg") public LDGenerateGrantForItemRequest GenerateGrantForItemRequest;
        @SerializedName("gig") public LDGetItemUsingGrantRequest GetItemUsingGrantRequest;
        /**
         * dihg and dgfi are whole keys; no shorter key in this class is a match for them.
         */
        @SerializedName("dihg") public LDDoesItemHaveGrantRequest DoesItemHaveGrantRequest;
        @SerializedName("dgfi") public LDDeleteGrantForItemRequest DeleteGrantForItemRequest;
        @SerializedName("gk") public LDGenerateApiKeyRequest GenerateApiKeyRequest;
        @SerializedName("dk") public LDDeactivateApiKeyRequest DeactivateApiKeyRequest;
        @SerializedName("lk") public LDListApiKeysRequest ListApiKeysRequest;
    }

    /**
     * The add and delete operations identify the device by raw public-key bytes under k in their
     * payloads.
     */
    public static class LDDeviceToClusterDeviceRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("d") public LDDeleteDeviceRequest DeleteDeviceRequest;
        @SerializedName("c") public LDAddDeviceRequest AddDeviceRequest;
        /**
         * The timeout payload holds a primitive long, so an absent t reads as 0.
         */
        @SerializedName("t") public LDSetDingTimeoutRequest SetDingTimeoutRequest;
    }

    /**
     * Get and disconnect carry payloads without fields. Set carries an LDCloudConfig, and refresh
     * a single primitive boolean.
     */
    public static class LDDeviceToClusterCloudSyncRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("g") public LDGetCloudConfigRequest GetCloudConfigRequest;
        @SerializedName("s") public LDSetCloudConfigRequest SetCloudConfigRequest;
        @SerializedName("r") public LDRefreshCloudConfigRequest RefreshCloudConfigRequest;
        @SerializedName("d") public LDDisconnectCloudSyncRequest DisconnectCloudSyncRequest;
    }

    /**
     * Eight operations. ogs adds a Game id and an All flag to the opt-in fields, and fgs adds a
     * Tier string to the find fields.
     */
    public static class LDDeviceToClusterGameChallengeRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("o") public LDOptInForAllGamesChallengesRequest OptInForAllGamesChallengesRequest;
        @SerializedName("f") public LDFindGamersRequest FindGamers;
        @SerializedName("u") public LDUpdateChallengeLocationRequest UpdateChallengeLocation;
        @SerializedName("d") public LDGameChallengeCompleteRequest GameChallengeComplete;
        /**
         * The field GameChallenge under c holds an LDExtendChallengeRequest. The game-challenge
         * response group has a field only for f.
         */
        @SerializedName("c") public LDExtendChallengeRequest GameChallenge;
        @SerializedName("co") public LDCheckAccountOptedInRequest CheckAccountOptedIn;
        @SerializedName("ogs") public LDOptInForGSChallengesRequest OptInForGSChallengesRequest;
        @SerializedName("fgs") public LDFindGamersGSRequest FindGamersGSRequest;
    }

    public static class LDDeviceToClusterSubscriptionRequestProtocol extends LDRequestProtocolBase {
        /**
         * The field is named GetSubscriptionUrl but holds an LDCreateSubscriptionRequest; the
         * response group answers under the same key u.
         */
        @SerializedName("u") public LDCreateSubscriptionRequest GetSubscriptionUrl;
    }

    /**
     * hs and rs carry the same five similar-score flags; ts instead names one LocationType and a
     * count.
     */
    public static class LDDeviceToClusterHighScoreRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("hs") public LDGetHighScoreRequest GetHighScoreRequest;
        @SerializedName("rs") public LDReportScoreRequest ReportScoreRequest;
        @SerializedName("ts") public LDGetTopScoresRequest GetTopScoresRequest;
    }

    /**
     * Seven fields. b/ub and s/us pair broadcast and subscribe with their undo, and bp and st are
     * pushes.
     */
    public static class LDDeviceToClusterNearbyItemRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("b") public LDBroadcastItemRequest BroadcastItemRequest;
        @SerializedName("ub") public LDUnbroadcastItemRequest UnbroadcastItemRequest;
        @SerializedName("s") public LDSubscribeForNearbyItemsRequest SubscribeForNearbyItemsRequest;
        @SerializedName("us") public LDUnsubscribeForNearbyItemsRequest UnsubscribeForNearbyItemsRequest;
        @SerializedName("f") public LDFetchNearbyItemsRequest FetchNearbyItemsRequest;
        @SerializedName("bp") public LDItemBroadcastStateChangedPush ItemBroadcastStateChangedPush;
        @SerializedName("st") public LDSubscriptionTerminatedPush SubscriptionTerminatedPush;
    }

    /**
     * Eight operations. f and F are different payloads (failure report and flag user), and gf and
     * e carry payload classes without fields.
     */
    public static class LDDeviceToClusterMiscellaneousRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("wl") public LDUrlToStoryRequest UrlToStoryRequest;
        @SerializedName("is") public LDImageSearchRequest ImageSearchRequest;
        @SerializedName("f") public LDFailureReportRequest FailureReport;
        @SerializedName("R") public LDEventReportRequest EventReport;
        @SerializedName("F") public LDFlagUserRequest FlagUser;
        @SerializedName("p") public LDCreatePlaygroundRequest CreatePlaygroundRequest;
        @SerializedName("gf") public LDGetFeedbackAccountRequest GetFeedbackAccount;
        @SerializedName("e") public LDGetExtraVersionsRequest GetExtraVersions;
    }

    /**
     * Three operations keyed sf, sm and sp. The response group answers the direct-feed query under
     * gs, not sf.
     */
    public static class LDDeviceToClusterDirectMessagingRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("sf") public LDGetDirectFeedRequest GetSmsFeedRequest;
        @SerializedName("sm") public LDSendDirectMessageRequest SendSmsMessageRequest;
        @SerializedName("sp") public LDSetSmsParticipationRequest SetSmsParticipationRequest;
    }

    /**
     * Fifteen operations. pv, pm and ps create the three post kinds, and the rest read walls and
     * posts, follow, like, count views or delete.
     */
    public static class LDDeviceToClusterWallPostRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("pv") public LDPostVideoRequest PostVideo;
        @SerializedName("pm") public LDPostMessageRequest PostMessage;
        @SerializedName("ps") public LDPostScreenShotRequest PostScreenShot;
        @SerializedName("l") public LDLikePostRequest LikePost;
        @SerializedName("v") public LDAddViewRequest AddVideoView;
        @SerializedName("f") public LDFollowUserRequest FollowUser;
        @SerializedName("guw") public LDGetUserWallRequest GetUserWall;
        @SerializedName("ggw") public LDGetGameWallRequest GetGameWall;
        @SerializedName("gfw") public LDGetFollowingWallRequest GetFollowingWall;
        @SerializedName("gp") public LDGetPostRequest GetPost;
        @SerializedName("gspt") public LDGetStandardPostTagsRequest GetStandardPostTags;
        @SerializedName("gf") public LDGetFollowersRequest GetFollowers;
        @SerializedName("gaf") public LDGetAccountsFollowedRequest GetAccountsFollowedRequest;
        @SerializedName("dp") public LDDeletePostRequest DeletePostRequest;
        @SerializedName("ges") public LDGetExternalShareLinkRequest GetExternalShareLink;
    }

    /**
     * A single operation that asks for a token by scope string.
     */
    public static class LDDeviceToClusterIdentityTokenRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("g") public LDGetIdentityTokenRequest GetIdentityTokenRequest;
    }

    /**
     * Nine fields, of which p and t are pushes. gm and gr read members and recent messages for a
     * given feed.
     */
    public static class LDDeviceToClusterPublicChatRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("g") public LDGetPublicChatRequest GetPublicChatRequest;
        @SerializedName("j") public LDJoinPublicChatRequest JoinPublicChatRequest;
        @SerializedName("l") public LDLeavePublicChatRequest LeavePublicChatRequest;
        @SerializedName("w") public LDWriteToPublicChatRequest WriteToPublicChatRequest;
        @SerializedName("gm") public LDGetPublicChatMembersRequest GetPublicChatMembersRequest;
        @SerializedName("gr") public LDGetRecentMessagesRequest GetRecentMessagesRequest;
        @SerializedName("lc") public LDListLiveChatsRequest ListLiveChatsRequest;
        @SerializedName("p") public LDPublicChatMessageDeliveryPush PublicChatMessageDeliveryPush;
        @SerializedName("t") public LDPublicChatMessageTerminatedPush PublicChatTerminatedPush;
    }

    /**
     * Declares no operations, so its JSON object carries nothing beyond its presence.
     */
    public static class LDDeviceToClusterProfileCardRequestProtocol extends LDRequestProtocolBase {

    }

    /**
     * r reports events and ga gathers them. Only ga has a field in the matching response group.
     */
    public static class LDClusterOrDeviceToClusterEventSummaryRequestProtocol extends LDRequestProtocolBase {
        @SerializedName("r") public LDReportSummaryEventsRequest ReportSummaryEventsRequest;
        @SerializedName("ga") public LDGatherEventsByAppRequest GatherEventsByAppRequest;
    }

    /**
     * Five result shapes. M returns a list with a Partial flag, and C returns a list with a
     * continuation key.
     */
    public static class LDDeviceToClusterMessageResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("m") public LDGetMessageResponse GetMessageResponse;
        @SerializedName("M") public LDGetMessagesResponse GetMessagesResponse;
        @SerializedName("C") public LDGetMessagesWithContinuationResponse GetMessagesWithContinuationResponse;
        @SerializedName("l") public LDGetJoinFeedLinkResponse GetJoinFeedLinkResponse;
        @SerializedName("gf") public LDGetPublicFeedDetailsResponse GetFeedDetails;
    }

    /**
     * d returns the dirty-feed list and s a single feed's state.
     */
    public static class LDDeviceToClusterInboxResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("d") public LDDirtyFeedsResponse DirtyFeeds;
        @SerializedName("s") public LDFeedStateResponse FeedState;
    }

    /**
     * ut and mut map to single-ticket and ticket-list responses; dt returns a download ticket.
     */
    public static class LDClusterOrDeviceToClusterBlobResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("ut") public LDGetUploadTicketResponse GetUploadTicketResponse;
        @SerializedName("mut") public LDGetMultipartUploadTicketResponse GetMultipartUploadTicketResponse;
        @SerializedName("dt") public LDGetDownloadTicketResponse GetDownloadTicketResponse;
    }

    /**
     * Contact operations answer only with contact details under c.
     */
    public static class LDDeviceToClusterContactResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("c") public LDGetContactDetailsResponse ContactDetailsResponse;
    }

    /**
     * The keys p, c, pps and ppp match the request keys of the profile group.
     */
    public static class LDDeviceToClusterProfileResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("p") public LDGetProfileDetailsResponse ProfileDetailsResponse;
        @SerializedName("c") public LDGetOmletContactProfileResponse ContactProfileResponse;
        @SerializedName("pps") public LDGetProfilePublicStateResponse GetProfilePublicStateResponse;
        @SerializedName("ppp") public LDGetContactProfileAndPublicStateResponse GetProfileDetailsAndPublicStateResponse;
    }

    /**
     * Answers the identity-hash lookup c with an account String and a contact profile.
     */
    public static class LDDeviceToClusterAddressBookResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("c") public LDGetContactProfileResponse ContactProfileResponse;
    }

    /**
     * Item info and listings come back under g and l, while gg, gk and lk reuse the request keys.
     */
    public static class LDDeviceToClusterOmletItemStoreResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("g") public LDGetItemInfoResponse GetItemInfoResponse;
        @SerializedName("l") public LDListItemsResponse ListItemsResponse;
        @SerializedName("gg") public LDGenerateGrantForItemResponse GenerateGrantForItemResponse;
        @SerializedName("gk") public LDGenerateApiKeyResponse GenerateApiKeyResponse;
        @SerializedName("lk") public LDListApiKeysResponse ListApiKeysResponse;
    }

    /**
     * Declares no result fields.
     */
    public static class LDDeviceToClusterDeviceResponseProtocol extends LDResponseProtocolBase {

    }

    /**
     * Only the get operation has a result field, under g.
     */
    public static class LDDeviceToClusterCloudSyncResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("g") public LDGetCloudConfigResponse GetClientCloudConfigResponse;
    }

    /**
     * Only the find operation returns a payload, under f as in the request group.
     */
    public static class LDDeviceToClusterGameChallengeResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("f") public LDFindGamersResponse FindGamers;
    }

    public static class LDDeviceToClusterSubscriptionResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("u") public LDCreateSubscriptionResponse GetSubscriptionUrl;
    }

    /**
     * s holds one multi-scope score summary and ss a ranked list.
     */
    public static class LDDeviceToClusterHighScoreResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("s") public LDScoreResponse ScoreResponse;
        @SerializedName("ss") public LDScoresResponse ScoresResponse;
    }

    /**
     * b returns the Pin string from a broadcast, and f the nearby items.
     */
    public static class LDDeviceToClusterNearbyItemResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("b") public LDBroadcastItemResponse BroadcastItemResponse;
        @SerializedName("f") public LDFetchNearbyItemsResponse FetchNearbyItemsResponse;
    }

    /**
     * Four result fields. The request keys f, R, F and gf have no counterpart here.
     */
    public static class LDDeviceToClusterMiscellaneousResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("wl") public LDUrlToStoryResponse UrlToStoryResponse;
        @SerializedName("is") public LDImageSearchResponse ImageSearchResponse;
        @SerializedName("p") public LDCreatePlaygroundResponse CreatePlaygroundResponse;
        @SerializedName("e") public LDGetExtraVersionsResponse GetExtraVersions;
    }

    public static class LDDeviceToClusterDirectMessagingResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("gs") public LDGetDirectFeedResponse GetSmsFeedResponse;
        @SerializedName("sm") public LDSendDirectMessageResponse SendSmsMessageResponse;
    }

    public static class LDDeviceToClusterWallPostResponseProtocol extends LDResponseProtocolBase {
        /**
         * w and ws tell one wall from a list of walls with a continuation key. gf returns
         * followers and gaf followed accounts.
         */
        @SerializedName("w") public LDWallResponse WallResponse;
        @SerializedName("ws") public LDWallsResponse WallsResponse;
        @SerializedName("gp") public LDGetPostResponse GetPostResponse;
        @SerializedName("ap") public LDAddPostResponse AddPostResponse;
        @SerializedName("gaf") public LDGetAccountsFollowedResponse GetAccountsFollowedResponse;
        @SerializedName("gspt") public LDGetStandardPostTagsResponse GetStandardPostTagsResponse;
        @SerializedName("gf") public LDGetFollowersResponse GetFollowersResponse;
        /**
         * The external-share-link reply also pages with a continuation key.
         */
        @SerializedName("ges") public LDGetExternalShareLinkResponse GetExternalShareLink;
    }

    public static class LDDeviceToClusterIdentityTokenResponseProtocol extends LDResponseProtocolBase {
        /**
         * Returns the token String under g.
         */
        @SerializedName("g") public LDGetIdentityTokenResponse GetIdentityTokenResponse;
    }

    /**
     * Four results; p and t in the request group are pushes and have no response field here.
     */
    public static class LDDeviceToClusterPublicChatResponseProtocol extends LDResponseProtocolBase {
        @SerializedName("g") public LDGetPublicChatResponse GetPublicChatResponse;
        @SerializedName("gm") public LDGetPublicChatMembersResponse GetPublicChatMembersResponse;
        @SerializedName("gr") public LDGetRecentMessagesResponse GetRecentMessagesResponse;
        @SerializedName("lc") public LDListLiveChatsResponse ListLiveChatsResponse;
    }

    /**
     * Declares no fields, like the request-side profile-card group.
     */
    public static class LDDeviceToClusterProfileCardResponseProtocol extends LDResponseProtocolBase {

    }

    public static class LDClusterOrDeviceToClusterEventSummaryResponseProtocol extends LDResponseProtocolBase {
        /**
         * Only ga has a result; reported events get no payload back.
         */
        @SerializedName("ga") public LDGatherEventsByAppResponse GatherEventsByAppResponse;
    }

    /*********************************************

        Class Primitives

     *********************************************/
    public static class LDURI extends LDJSONLoggable{}
    /**
     * NameTranslations and DescriptionTranslations are single Strings here, unlike the map-typed
     * translations of LDStickerPackInfoUserMutable under the same keys.
     */
    public static class LDAppRestletDetails extends LDJSONLoggable {
        @SerializedName("n") public String Name;
        @SerializedName("nt") public String NameTranslations;
        @SerializedName("d") public String Description;
        @SerializedName("dt") public String DescriptionTranslations;
        @SerializedName("sui") public String IOSStoreUrl;
        @SerializedName("sua") public String AndroidStoreUrl;
        @SerializedName("apn") public String AndroidPackageName;
        @SerializedName("ibls") public String IconBlobLinkString;
        /**
         * A list of plain strings, while LDAppInfoUserMutable keeps screenshots as LDAppScreenshot
         * objects under the same key ssl.
         */
        @SerializedName("ssl") public List<String> ScreenShotLinks;
    }
    /**
     * A three-field feed reference reused by most feed operations. Since equality comes from
     * serialized text, two LDFeed objects with matching texts are equal and hash alike, so they
     * work as map keys as long as they are not modified.
     */
    public static class LDFeed extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("t") public String Kind;
        /**
         * The key bytes are held by reference; changing them alters the serialized text and so the
         * hash of any object holding this feed.
         */
        @SerializedName("k") public byte[] Key;
    }
    /**
     * Per-request context under @ in the request header. ForwardedFromNode is primitive and reads
     * as false when absent, while WriteSecure is boxed and may be null.
     */
    public static class LDRpcContext extends LDJSONLoggable {
        @SerializedName("b") public byte[] DeviceId;
        /**
         * RootRequestId and RequestId are separate byte arrays under r and i, so the two ids can
         * differ.
         */
        @SerializedName("r") public byte[] RootRequestId;
        @SerializedName("i") public byte[] RequestId;
        @SerializedName("a") public String RequestingAccount;
        @SerializedName("c") public String SourceCluster;
        @SerializedName("f") public boolean ForwardedFromNode;
        @SerializedName("s") public Boolean WriteSecure;
        @SerializedName("l") public String RootIpAddress;
        /**
         * AppId and Scopes also appear in LDAccountDetailsResponse, there under i and S.
         */
        @SerializedName("A") public byte[] AppId;
        @SerializedName("S") public List<String> Scopes;
    }

    /**
     * First challenge step, sent under * of the request header. Every field is raw bytes and null
     * unless set.
     */
    public static class LDHelloChallengeRequest extends LDJSONLoggable {
        @SerializedName("e") public byte[] EphmeralKey;
        @SerializedName("k") public byte[] SourceKey;
        @SerializedName("c") public byte[] DestinationChallenge;
        @SerializedName("a") public byte[] ApiKey;
    }

    /**
     * Second step, under +. System, OmlibVersion and PushReceivedSinceLastConnection are boxed and
     * may be null; the rest are Strings or bytes.
     */
    public static class LDCompleteChallengeRequest extends LDJSONLoggable {
        @SerializedName("r") public byte[] SourceResponse;
        @SerializedName("t") public String Type;
        @SerializedName("m") public String Manufacturer;
        @SerializedName("d") public String Model;
        @SerializedName("o") public String OsVersion;
        @SerializedName("v") public String ClientVersion;
        @SerializedName("l") public String Locale;
        @SerializedName("c") public byte[] AppChallengeResponse;
        @SerializedName("s") public Boolean System;
        @SerializedName("p") public String PackageId;
        /**
         * y and z are adjacent single-letter keys with different types: a boxed Integer here, a
         * String below.
         */
        @SerializedName("y") public Integer OmlibVersion;
        @SerializedName("z") public String PackageVersion;
        @SerializedName("pr") public Integer PushReceivedSinceLastConnection;
    }

    /**
     * NextPingDelayMs is primitive and reads as 0 when absent, while LastRtt is boxed and null
     * when no value was given.
     */
    public static class LDPingRequest extends LDJSONLoggable {
        @SerializedName("n") public long NextPingDelayMs;
        @SerializedName("l") public Long LastRtt;
    }

    /**
     * Empty base of every request group. A field added here would share its key space with all of
     * them and, under Gson, must clash with none of their keys.
     */
    public static class LDRequestProtocolBase extends LDJSONLoggable {
    }

    /**
     * Identity plus optional account, locale, IP address and requested cluster, each a nullable
     * reference.
     */
    public static class LDRegisterWithTokenRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String Account;
        @SerializedName("l") public String Locale;
        @SerializedName("p") public String IpAddress;
        @SerializedName("c") public String RequestedCluster;
    }
    /**
     * Pairs an identity with the token String under t.
     */
    public static class LDConfirmTokenRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("t") public String Token;
    }
    /**
     * Uppercase S is the scope list and lowercase s the service type.
     */
    public static class LDRegisterWithOAuthRequest extends LDJSONLoggable {
        @SerializedName("s") public String ServiceType;
        @SerializedName("k") public String Key;
        @SerializedName("a") public String Account;
        @SerializedName("p") public String IpAddress;
        @SerializedName("c") public String RequestedCluster;
        @SerializedName("S") public List<String> Scopes;
    }
    public static class LDGetLinkedIdentitiesRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
    }
    /**
     * Carries only an IP address and a requested cluster; no identity field is declared here.
     */
    public static class LDCheckIdentityLinkedRequest extends LDJSONLoggable {
        @SerializedName("p") public String IpAddress;
        @SerializedName("c") public String RequestedCluster;
    }
    /**
     * The unlink payload and the link-identity payload below share one identity-plus-account shape
     * and the same keys i and a.
     */
    public static class LDUnlinkIdentityRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String Account;
    }
    public static class LDLinkOmletIdentityRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String Account;
    }
    /**
     * Six Strings and a scope list. s/S and p/P are case-distinct pairs: service type and scopes,
     * IP address and partner.
     */
    public static class LDGetAppSigninLinkRequest extends LDJSONLoggable {
        @SerializedName("r") public String RedirectPage;
        @SerializedName("S") public List<String> Scopes;
        @SerializedName("s") public String LoginServiceType;
        @SerializedName("k") public String LoginKey;
        @SerializedName("f") public String Flow;
        @SerializedName("p") public String IpAddress;
        @SerializedName("P") public String Partner;
    }
    /**
     * The auth code, query key and IP address are all Strings and null unless set.
     */
    public static class LDConfirmAuthCodeRequest extends LDJSONLoggable {
        @SerializedName("a") public String AuthCode;
        @SerializedName("k") public String QueryKey;
        @SerializedName("p") public String IpAddress;
    }
    /**
     * Declares no fields.
     */
    public static class LDDeviceRegistrationStateChangedPush extends LDJSONLoggable {
    }
    public static class LDUnblockIdentityRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String AdminAccount;
    }
    public static class LDGetEmailLoginLinkRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String AdminAccount;
    }
    /**
     * Lowercase a is the administrator and uppercase A the account looked up, the same split used
     * by the other admin payloads.
     */
    public static class LDGetAccountDetailsByAccountRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("A") public String AccountToLookup;
    }
    public static class LDGetAccountDetailsByIdentityRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String AdminAccount;
    }
    public static class LDGetIdentityRecordsRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
        @SerializedName("a") public String AdminAccount;
    }
    /**
     * Start and End are primitive longs, so an omitted bound reads as 0. The continuation key is
     * bytes and null unless set.
     */
    public static class LDListFlaggedUsersRequest extends LDJSONLoggable {
        @SerializedName("e") public long End;
        @SerializedName("s") public long Start;
        @SerializedName("k") public byte[] ContinuationKey;
        @SerializedName("a") public String AdminAccount;
    }
    /**
     * a/A separate the administrator from the target account, as in the other admin payloads.
     */
    public static class LDChangeUserNameRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("A") public String Account;
        @SerializedName("n") public String Name;
    }
    /**
     * A picture change passes a blob link String plus DecryptedHash bytes, the same p and d pair
     * used by LDSetProfilePictureRequest and LDSetFeedThumbnailRequest.
     */
    public static class LDChangeUserProfilePictureRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("A") public String Account;
        @SerializedName("p") public String BlobLinkString;
        @SerializedName("d") public byte[] DecryptedHash;
    }
    public static class LDDisableUserGameChallengeRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("A") public String Account;
    }
    public static class LDLogUserOutRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("A") public String Account;
    }
    /**
     * Here the device is named by a String under i, unlike the byte[] public key the device group
     * uses.
     */
    public static class LDGetDeviceRecordsRequest extends LDJSONLoggable {
        @SerializedName("i") public String Device;
        @SerializedName("a") public String AdminAccount;
    }
    /**
     * The job can be named by bytes under id or by a String under s. Both are nullable, and this
     * class does not require either.
     */
    public static class LDDeleteScheduledJobRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("c") public String Cluster;
        @SerializedName("id") public byte[] JobId;
        @SerializedName("s") public String JobIdAsRedisString;
    }
    /**
     * Days is a boxed Integer and may be null.
     */
    public static class LDCreateCountryWideFeedRequest extends LDJSONLoggable {
        @SerializedName("a") public String AdminAccount;
        @SerializedName("c") public String Country;
        @SerializedName("d") public Integer Days;
    }
    /**
     * Reply to the first challenge step: the source challenge and the destination's response, both
     * bytes.
     */
    public static class LDHelloChallengeResponse extends LDJSONLoggable {
        @SerializedName("c") public byte[] SourceChallenge;
        @SerializedName("r") public byte[] DestinationResponse;
    }
    public static class LDCompleteChallengeResponse extends LDJSONLoggable {
        @SerializedName("l") public String LocationIndicator;
    }
    /**
     * Value is typed Object, so under Gson's default settings a JSON number comes back as Double
     * (5 reads as 5.0), an object as a map and an array as a list. Callers must cast to match.
     */
    public static class LDSimpleResponse extends LDJSONLoggable {
        @SerializedName("v") public Object Value;
    }
    /**
     * UtcMillis is primitive and reads as 0 when absent; ObservedIp is a String.
     */
    public static class LDPingResponse extends LDJSONLoggable {
        @SerializedName("i") public String ObservedIp;
        @SerializedName("t") public long UtcMillis;
    }
    /**
     * Empty base of every response group. Like its request counterpart, any field added here
     * shares the key space of all subclasses.
     */
    public static class LDResponseProtocolBase extends LDJSONLoggable {
    }
    /**
     * WasLegacy is boxed, so it has three states: true, false or not given.
     */
    public static class LDAccountDetailsResponse extends LDJSONLoggable {
        @SerializedName("a") public LDAccountDetails AccountDetails;
        @SerializedName("l") public Boolean WasLegacy;
        @SerializedName("i") public byte[] AppId;
        @SerializedName("S") public List<String> Scopes;
    }
    public static class LDGetLinkedIdentitiesResponse extends LDJSONLoggable {
        @SerializedName("I") public List<LDIdentity> Identities;
    }

    /**
     * Status is a String, and StatusValues lists strings for it. Deserialized Strings are new
     * objects, so compare them to the constants with equals, not ==.
     */
    public static class LDGetAppSigninLinkResponse extends LDJSONLoggable {
        @SerializedName("l") public String Link;
        @SerializedName("s") public String Status;
        @SerializedName("r") public String RegisterAuthCode;
        /**
         * Nests a full account-details response, the same type the signup group returns directly
         * under a.
         */
        @SerializedName("a") public LDAccountDetailsResponse AccountDetailsResponse;

        /**
         * Constants only; no code in this class checks Status against them.
         */
        public static class StatusValues {
            public static final String VALUE_CONFIRM_SCOPE_LINK = "CONFIRM_SCOPE_LINK";
            public static final String VALUE_LINK = "LINK";
            public static final String VALUE_SIGNED_IN = "SIGNED_IN";
        }
    }
    public static class LDGetIdentityRecordsResponse extends LDJSONLoggable {
        @SerializedName("r") public List<String> Records;
    }
    /**
     * Returns a page of details and a continuation key under k, the same key the request uses for
     * its key.
     */
    public static class LDListFlaggedUsersResponse extends LDJSONLoggable {
        @SerializedName("d") public List<LDFlaggedDetails> Details;
        @SerializedName("k") public byte[] ContinuationKey;
    }
    public static class LDGetDeviceRecordsResponse extends LDJSONLoggable {
        @SerializedName("r") public List<String> Records;
    }
    public static class LDCreateFeedRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Timestamp is primitive, so an absent t reads as 0; the before query below has the identical
     * shape.
     */
    public static class LDGetMessagesSinceRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("t") public long Timestamp;
    }
    public static class LDGetMessagesBeforeRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("t") public long Timestamp;
    }
    /**
     * Type is a free String; NextResult is bytes under n and null unless set.
     */
    public static class LDGetMessagesByTypeRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("t") public String Type;
        @SerializedName("n") public byte[] NextResult;
    }
    public static class LDGetMessageByIdRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDTypedId Id;
    }
    /**
     * Version is a primitive long and AnyMemberWritable a primitive boolean, so they default to 0
     * and false. FromDevice is boxed and may be null.
     */
    public static class LDAddMessageRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDTypedId Id;
        @SerializedName("b") public byte[] Body;
        @SerializedName("v") public long Version;
        @SerializedName("w") public boolean AnyMemberWritable;
        @SerializedName("d") public Boolean FromDevice;
    }
    /**
     * OldVersion and NewVersion travel under o and n, both primitive longs; the other fields match
     * the add request.
     */
    public static class LDUpdateMessageRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDTypedId Id;
        @SerializedName("b") public byte[] Body;
        @SerializedName("w") public boolean AnyMemberWritable;
        @SerializedName("o") public long OldVersion;
        @SerializedName("n") public long NewVersion;
        @SerializedName("d") public Boolean FromDevice;
    }
    /**
     * Same fields as the add request, plus Metadata bytes under m.
     */
    public static class LDOverwriteMessageRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDTypedId Id;
        @SerializedName("b") public byte[] Body;
        @SerializedName("v") public long Version;
        @SerializedName("w") public boolean AnyMemberWritable;
        @SerializedName("m") public byte[] Metadata;
        @SerializedName("d") public Boolean FromDevice;
    }
    public static class LDDeleteMessageRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDTypedId Id;
    }
    /**
     * This and the next three classes have the identical single-feed shape, and equals does not
     * check the class. Same-feed instances of two of these types therefore compare equal whenever
     * their texts match; only the key in the group separates them on the wire.
     */
    public static class LDSubscribeFeedRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDUnsubscribeFeedRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDSubscribeFeedRealtimeRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDUnsubscribeFeedRealtimeRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Add-member and remove-member share the feed, member and AppId shape and keys.
     */
    public static class LDAddMemberRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("m") public String Member;
        @SerializedName("a") public byte[] AppId;
    }
    public static class LDRemoveMemberRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("m") public String Member;
        @SerializedName("a") public byte[] AppId;
    }
    public static class LDSetFeedNameRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("n") public String Name;
    }
    public static class LDSetFeedThumbnailRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("p") public String BlobLinkString;
        @SerializedName("d") public byte[] DecryptedHash;
    }
    /**
     * Type is a free String and Body raw bytes.
     */
    public static class LDSendRealtimeRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("t") public String Type;
        @SerializedName("b") public byte[] Body;
    }
    /**
     * Carries both a hashed identity under i and a plain identity under I.
     */
    public static class LDAddPendingInvitationRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDIdentityHash IdentityHash;
        @SerializedName("I") public LDIdentity Identity;
    }
    /**
     * Removal names the invitee by hash only.
     */
    public static class LDRemovePendingInvitationRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDIdentityHash IdentityHash;
    }
    public static class LDGetJoinFeedLinkRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Join-feed and the join-broadcast payload below share the same feed-plus-Pin shape.
     */
    public static class LDJoinFeedRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("p") public String Pin;
    }
    public static class LDJoinBroadcastRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("p") public String Pin;
    }
    /**
     * Seven boxed Boolean flags, each true, false or null. A null lets a request leave a flag out
     * rather than send false.
     */
    public static class LDSetDefaultAccessRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("r") public Boolean PubliclyReadable;
        @SerializedName("mr") public Boolean MemberReadable;
        @SerializedName("pw") public Boolean PubliclyWritable;
        @SerializedName("mw") public Boolean MemberWritable;
        @SerializedName("mfs") public Boolean MemberFeedSettingsModifiable;
        @SerializedName("mma") public Boolean MemberMembersAddable;
        @SerializedName("mmr") public Boolean MemberMembersRemovable;
    }
    public static class LDGetPublicFeedDetailsRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Javascript and Parameters are Strings; Id names the message within the feed.
     */
    public static class LDApplyDocumentTransformRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("i") public LDTypedId Id;
        @SerializedName("j") public String Javascript;
        @SerializedName("p") public String Parameters;
    }
    /**
     * Regular and realtime delivery pushes wrap different message types: LDMessage here,
     * LDRealtimeMessage below.
     */
    public static class LDMessageDeliveryPush extends LDJSONLoggable {
        @SerializedName("m") public LDMessage Message;
    }
    public static class LDRealtimeMessageDeliveryPush extends LDJSONLoggable {
        @SerializedName("m") public LDRealtimeMessage Message;
    }
    public static class LDMessageTerminatedPush extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDGetFeedStateRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDSetFeedAcceptanceRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("s") public String Acceptance;
    }
    /**
     * Since is a primitive long, so an absent s reads as 0.
     */
    public static class LDGetDirtyFeedsRequest extends LDJSONLoggable {
        @SerializedName("s") public long Since;
    }
    /**
     * Subscribe, unsubscribe and the inbox terminated push all declare no fields.
     */
    public static class LDSubscribeForAccountInboxRequest extends LDJSONLoggable {
    }
    public static class LDUnsubscribeForAccountInboxRequest extends LDJSONLoggable {
    }
    /**
     * Wraps an LDPushKey whose Type should match a PushTypeValues constant.
     */
    public static class LDRegisterPushNotificationKeyRequest extends LDJSONLoggable {
        @SerializedName("p") public LDPushKey PushKey;
    }
    public static class LDInboxDeliveryMessagePush extends LDJSONLoggable {
        @SerializedName("m") public LDMessage Message;
    }
    public static class LDInboxDeliveryTerminatedPush extends LDJSONLoggable {
    }
    public static class LDSetAppleBadgeCountRequest extends LDJSONLoggable {
        @SerializedName("b") public int BadgeCount;
    }
    /**
     * IsPermanent and PreferInsecure are primitive booleans, so absent means false;
     * PermanenceRefTag is nullable bytes.
     */
    public static class LDGetUploadTicketRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("c") public String Cluster;
        @SerializedName("m") public LDBlobMetadata Metadata;
        @SerializedName("p") public boolean IsPermanent;
        @SerializedName("prt") public byte[] PermanenceRefTag;
        @SerializedName("e") public boolean PreferInsecure;
    }
    /**
     * WholeMetadata under wm describes the whole blob and PartMetadataList under pm lists one
     * metadata entry per part; the response returns a list of tickets.
     */
    public static class LDGetMultipartUploadTicketRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("c") public String Cluster;
        @SerializedName("wm") public LDBlobMetadata WholeMetadata;
        @SerializedName("pm") public List<LDBlobMetadata> PartMetadataList;
        @SerializedName("p") public boolean IsPermanent;
        @SerializedName("prt") public byte[] PermanenceRefTag;
        @SerializedName("e") public boolean PreferInsecure;
    }
    /**
     * Sends an entire upload ticket back rather than a link string.
     */
    public static class LDVerifyUploadCompletedRequest extends LDJSONLoggable {
        @SerializedName("ut") public LDBlobUploadTicket BlobUploadTicket;
    }
    /**
     * PreferInsecure is primitive, so absent means false.
     */
    public static class LDGetDownloadTicketRequest extends LDJSONLoggable {
        @SerializedName("l") public String BlobLinkString;
        @SerializedName("e") public boolean PreferInsecure;
    }
    /**
     * Same permanence fields as the upload request, applied to an existing blob link.
     */
    public static class LDVerifyExistsAndPermanenceRequest extends LDJSONLoggable {
        @SerializedName("l") public String BlobLinkString;
        @SerializedName("p") public boolean IsPermanent;
        @SerializedName("prt") public byte[] PermanenceRefTag;
    }
    public static class LDOverwriteContactRequest extends LDJSONLoggable {
        @SerializedName("c") public String ContactAccount;
    }
    public static class LDRemoveContactRequest extends LDJSONLoggable {
        @SerializedName("c") public String ContactAccount;
    }
    /**
     * Takes full contact details, unlike the other contact operations, which pass only an account
     * String.
     */
    public static class LDBlockContactRequest extends LDJSONLoggable {
        @SerializedName("c") public LDContactDetails ContactDetails;
    }
    public static class LDUnblockContactRequest extends LDJSONLoggable {
        @SerializedName("c") public String ContactAccount;
    }
    /**
     * Declares no fields.
     */
    public static class LDGetProfileDetailsRequest extends LDJSONLoggable {
    }
    public static class LDSetProfileNameRequest extends LDJSONLoggable {
        @SerializedName("n") public String Name;
    }
    public static class LDSetProfilePictureRequest extends LDJSONLoggable {
        @SerializedName("p") public String BlobLinkString;
        @SerializedName("d") public byte[] DecryptedHash;
    }
    /**
     * Names the account to look up under c; the address-book variant under the same key takes an
     * identity hash instead.
     */
    public static class LDGetOmletContactProfileRequest extends LDJSONLoggable {
        @SerializedName("c") public String RequestedAccount;
    }
    /**
     * ItemType String plus a list of LDItemId and optional purchase data.
     */
    public static class LDAddItemsToProfileRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("i") public List<LDItemId> Items;
        @SerializedName("pd") public LDPurchaseData PurchaseData;
    }
    public static class LDRemoveItemsFromProfileRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("i") public List<LDItemId> Items;
    }
    /**
     * Feature names travel as plain Strings; the removal payload below uses the same list under f.
     */
    public static class LDAddFeaturesToProfileRequest extends LDJSONLoggable {
        @SerializedName("f") public List<String> Features;
    }
    public static class LDRemoveFeaturesFromProfileRequest extends LDJSONLoggable {
        @SerializedName("f") public List<String> Features;
    }
    /**
     * The public-state query and the combined query below both name the account under c.
     */
    public static class LDGetProfilePublicStateRequest extends LDJSONLoggable {
        @SerializedName("c") public String RequestedAccount;
    }
    public static class LDGetContactProfileAndPublicStateRequest extends LDJSONLoggable {
        @SerializedName("c") public String RequestedAccount;
    }
    /**
     * A list of identity hashes under i.
     */
    public static class LDUploadAddressBookEntriesRequest extends LDJSONLoggable {
        @SerializedName("i") public List<LDIdentityHash> IdentityHashes;
    }
    public static class LDGetContactProfileRequest extends LDJSONLoggable {
        @SerializedName("i") public LDIdentityHash IdentityHash;
    }
    /**
     * Declares no fields.
     */
    public static class LDGetAddMeLinkRequest extends LDJSONLoggable {
    }
    /**
     * Adds a contact by account String plus token String.
     */
    public static class LDMutualAddContactByTokenRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("t") public String Token;
    }
    /**
     * Item type, account and item id travel as three separate Strings, not as an LDItemId.
     */
    public static class LDCreateItemInfoRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("ac") public String Account;
        @SerializedName("id") public String ItemId;
        @SerializedName("u") public LDItemInfoUserMutableContainer ItemInfoUserMutableContainer;
    }
    public static class LDUserUpdateItemInfoRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("ac") public String Account;
        /**
         * ItemId travels under ai here, while the create, system-update and delete requests use
         * id.
         */
        @SerializedName("ai") public String ItemId;
        @SerializedName("u") public LDItemInfoUserMutableContainer ItemInfoUserMutableContainer;
    }
    public static class LDSystemUpdateItemInfoRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("ac") public String Account;
        @SerializedName("id") public String ItemId;
        /**
         * Takes the system-editable container, whose sticker-pack slot uses key ii rather than si.
         */
        @SerializedName("u") public LDItemInfoSystemMutableContainer ItemInfoSystemMutableContainer;
    }
    /**
     * From here on, most item operations take a structured LDItemId.
     */
    public static class LDGetItemInfoRequest extends LDJSONLoggable {
        @SerializedName("id") public LDItemId ItemId;
    }
    public static class LDReviewItemRequest extends LDJSONLoggable {
        @SerializedName("i") public LDItemId ItemId;
    }
    public static class LDPublishItemRequest extends LDJSONLoggable {
        @SerializedName("i") public LDItemId ItemId;
    }
    public static class LDUnpublishItemRequest extends LDJSONLoggable {
        @SerializedName("i") public LDItemId ItemId;
    }
    /**
     * Deletion, like creation, names the item by three separate Strings.
     */
    public static class LDDeleteItemRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("ac") public String Account;
        @SerializedName("id") public String ItemId;
    }
    public static class LDListItemsForAccountRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("ac") public String Account;
    }
    public static class LDListAllItemsRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    /**
     * LastModified is a boxed Long and may be null.
     */
    public static class LDListPublishedItemsRequest extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("c") public byte[] ContinuationKey;
        @SerializedName("lm") public Long LastModified;
    }
    /**
     * ExpirationTime is primitive, so it reads as 0 if absent. The grant operations key their
     * LDItemId under ii.
     */
    public static class LDGenerateGrantForItemRequest extends LDJSONLoggable {
        @SerializedName("ii") public LDItemId ItemId;
        @SerializedName("e") public long ExpirationTime;
    }
    public static class LDGetItemUsingGrantRequest extends LDJSONLoggable {
        @SerializedName("g") public String Grant;
    }
    public static class LDDoesItemHaveGrantRequest extends LDJSONLoggable {
        @SerializedName("ii") public LDItemId ItemId;
    }
    public static class LDDeleteGrantForItemRequest extends LDJSONLoggable {
        @SerializedName("ii") public LDItemId ItemId;
    }
    /**
     * Key id holds an LDItemId here but raw key-id bytes in LDDeactivateApiKeyRequest.
     */
    public static class LDGenerateApiKeyRequest extends LDJSONLoggable {
        @SerializedName("id") public LDItemId ItemId;
    }
    public static class LDDeactivateApiKeyRequest extends LDJSONLoggable {
        @SerializedName("id") public byte[] ClientApiKeyId;
    }
    public static class LDListApiKeysRequest extends LDJSONLoggable {
        @SerializedName("id") public LDItemId ItemId;
    }
    public static class LDDeleteDeviceRequest extends LDJSONLoggable {
        @SerializedName("k") public byte[] PublicKey;
    }
    public static class LDAddDeviceRequest extends LDJSONLoggable {
        @SerializedName("k") public byte[] PublicKey;
        @SerializedName("v") public String Version;
        @SerializedName("d") public String Description;
    }
    /**
     * Primitive long; an absent t reads as 0.
     */
    public static class LDSetDingTimeoutRequest extends LDJSONLoggable {
        @SerializedName("t") public long DingTimeoutMillis;
    }
    public static class LDGetCloudConfigRequest extends LDJSONLoggable {

    }
    /**
     * Carries the full LDCloudConfig, including its token and secret Strings.
     */
    public static class LDSetCloudConfigRequest extends LDJSONLoggable {
        @SerializedName("c") public LDCloudConfig Config;
    }
    /**
     * Primitive boolean; absent means false.
     */
    public static class LDRefreshCloudConfigRequest extends LDJSONLoggable {
        @SerializedName("t") public boolean DoNotTriggerSync;
    }
    public static class LDDisconnectCloudSyncRequest extends LDJSONLoggable {
    }
    /**
     * OptIn and ServerKicked are primitive, so absent means false for both.
     */
    public static class LDOptInForAllGamesChallengesRequest extends LDJSONLoggable {
        @SerializedName("o") public boolean OptIn;
        @SerializedName("k") public boolean ServerKicked;
        @SerializedName("a") public String Account;
    }
    /**
     * Latitude and Longitude are primitive doubles under x and y. An absent pair reads as 0.0,
     * 0.0, which cannot be told apart from a real position there.
     */
    public static class LDFindGamersRequest extends LDJSONLoggable {
        @SerializedName("g") public LDItemId GameId;
        @SerializedName("x") public double Latitude;
        @SerializedName("y") public double Longitude;
    }
    public static class LDUpdateChallengeLocationRequest extends LDJSONLoggable {
        @SerializedName("x") public double Latitude;
        @SerializedName("y") public double Longitude;
    }
    /**
     * Score and ChallengeRejected are primitive, so they default to 0 and false; the location is
     * nullable.
     */
    public static class LDGameChallengeCompleteRequest extends LDJSONLoggable {
        @SerializedName("i") public LDGameChallengeId Id;
        @SerializedName("s") public long Score;
        @SerializedName("x") public boolean ChallengeRejected;
        @SerializedName("l") public LDGPSLocation ChallengeeLocation;
    }
    /**
     * Score is primitive while GameState is a free String.
     */
    public static class LDExtendChallengeRequest extends LDJSONLoggable {
        @SerializedName("i") public LDGameChallengeId Id;
        @SerializedName("r") public String ReceiverAccount;
        @SerializedName("g") public LDItemId GameId;
        @SerializedName("s") public long Score;
        @SerializedName("t") public String GameState;
        @SerializedName("l") public LDGPSLocation Location;
    }
    public static class LDCheckAccountOptedInRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("g") public LDItemId GameId;
    }
    /**
     * All under l is primitive, so it reads false when absent.
     */
    public static class LDOptInForGSChallengesRequest extends LDJSONLoggable {
        @SerializedName("o") public boolean OptIn;
        @SerializedName("k") public boolean ServerKicked;
        @SerializedName("g") public LDItemId Game;
        @SerializedName("a") public String Account;
        @SerializedName("l") public boolean All;
    }
    /**
     * Tier is a free String; position uses the same x and y keys as the other game payloads.
     */
    public static class LDFindGamersGSRequest extends LDJSONLoggable {
        @SerializedName("x") public double Latitude;
        @SerializedName("y") public double Longitude;
        @SerializedName("g") public LDItemId GameId;
        @SerializedName("t") public String Tier;
    }
    /**
     * CanRead is a primitive boolean; the picture link and decrypted-hash pair follow the usual
     * String-plus-bytes pattern.
     */
    public static class LDCreateSubscriptionRequest extends LDJSONLoggable {
        @SerializedName("n") public String Name;
        @SerializedName("p") public String ProfilePictureLinkString;
        @SerializedName("d") public byte[] ProfileDecryptedHash;
        @SerializedName("t") public String Type;
        @SerializedName("r") public boolean CanRead;
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Five primitive flags, sc, su, st, sg and sl, each false when absent; Latitude and Longitude
     * are boxed Doubles under la and lo.
     */
    public static class LDGetHighScoreRequest extends LDJSONLoggable {
        @SerializedName("id") public LDItemId GameId;
        @SerializedName("sb") public String GameScoreboard;
        @SerializedName("a") public String Account;
        @SerializedName("la") public Double Latitude;
        @SerializedName("lo") public Double Longitude;
        @SerializedName("sc") public boolean SimilarScoresInCity;
        @SerializedName("su") public boolean SimilarScoresInCountry;
        @SerializedName("st") public boolean SimilarScoresInContinent;
        @SerializedName("sg") public boolean SimilarScoresGlobal;
        @SerializedName("sl") public boolean SimilarScoresLocal;
    }
    /**
     * Score is a boxed Double. The flags and location keys match LDGetHighScoreRequest, including
     * Account under a.
     */
    public static class LDReportScoreRequest extends LDJSONLoggable {
        @SerializedName("id") public LDItemId GameId;
        @SerializedName("sb") public String GameScoreboard;
        @SerializedName("s") public Double Score;
        @SerializedName("la") public Double Latitude;
        @SerializedName("lo") public Double Longitude;
        @SerializedName("sc") public boolean SimilarScoresInCity;
        @SerializedName("su") public boolean SimilarScoresInCountry;
        @SerializedName("st") public boolean SimilarScoresInContinent;
        @SerializedName("sg") public boolean SimilarScoresGlobal;
        @SerializedName("sl") public boolean SimilarScoresLocal;
        @SerializedName("a") public String Account;
    }
    /**
     * NumScores is a boxed Integer. LocationType names a single scope instead of the five flags.
     */
    public static class LDGetTopScoresRequest extends LDJSONLoggable {
        @SerializedName("id") public LDItemId GameId;
        @SerializedName("sb") public String GameScoreboard;
        @SerializedName("la") public Double Latitude;
        @SerializedName("lo") public Double Longitude;
        @SerializedName("n") public Integer NumScores;
        @SerializedName("l") public String LocationType;
    }
    /**
     * Pin, Latitude, Longitude, Radius and Country use the same keys as LDBroadcastSettings, but e
     * here is Ttl where the settings class puts Expiration.
     */
    public static class LDBroadcastItemRequest extends LDJSONLoggable {
        @SerializedName("i") public LDNearbyItemContainer Item;
        @SerializedName("p") public String Pin;
        @SerializedName("e") public Long Ttl;
        @SerializedName("a") public Double Latitude;
        @SerializedName("g") public Double Longitude;
        @SerializedName("r") public Long Radius;
        @SerializedName("c") public String Country;
    }
    public static class LDUnbroadcastItemRequest extends LDJSONLoggable {
        @SerializedName("i") public LDNearbyItemContainer Item;
    }
    /**
     * Shares the e, a, g and r keys and boxed types of the broadcast request.
     */
    public static class LDSubscribeForNearbyItemsRequest extends LDJSONLoggable {
        @SerializedName("t") public String ItemType;
        @SerializedName("e") public Long Ttl;
        @SerializedName("a") public Double Latitude;
        @SerializedName("g") public Double Longitude;
        @SerializedName("r") public Long Radius;
    }
    /**
     * Declares no fields; the subscription-terminated push is likewise empty.
     */
    public static class LDUnsubscribeForNearbyItemsRequest extends LDJSONLoggable {
    }
    /**
     * Same boxed position and radius keys as the subscribe request, without a Ttl.
     */
    public static class LDFetchNearbyItemsRequest extends LDJSONLoggable {
        @SerializedName("t") public String ItemType;
        @SerializedName("a") public Double Latitude;
        @SerializedName("g") public Double Longitude;
        @SerializedName("r") public Long Radius;
    }
    public static class LDItemBroadcastStateChangedPush extends LDJSONLoggable {
        @SerializedName("i") public LDNearbyItemContainer Item;
    }
    public static class LDSubscriptionTerminatedPush extends LDJSONLoggable {
    }
    public static class LDUrlToStoryRequest extends LDJSONLoggable {
        @SerializedName("l") public String Url;
    }
    public static class LDImageSearchRequest extends LDJSONLoggable {
        @SerializedName("t") public String Term;
    }
    public static class LDFailureReportRequest extends LDJSONLoggable {
        @SerializedName("t") public String Failure;
    }
    /**
     * A list of client events under e, the same shape LDReportSummaryEventsRequest uses.
     */
    public static class LDEventReportRequest extends LDJSONLoggable {
        @SerializedName("e") public List<LDClientEvent> Events;
    }
    /**
     * Account and Reason are free Strings.
     */
    public static class LDFlagUserRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("r") public String Reason;
    }
    public static class LDCreatePlaygroundRequest extends LDJSONLoggable {
        @SerializedName("t") public String Type;
    }
    /**
     * Declares no fields; the extra-versions request below is empty as well.
     */
    public static class LDGetFeedbackAccountRequest extends LDJSONLoggable {

    }
    public static class LDGetExtraVersionsRequest extends LDJSONLoggable {

    }
    /**
     * Sender is one identity and Recipients a list; FeedKind is a free String.
     */
    public static class LDGetDirectFeedRequest extends LDJSONLoggable {
        @SerializedName("s") public LDIdentity Sender;
        @SerializedName("r") public List<LDIdentity> Recipients;
        @SerializedName("k") public String FeedKind;
    }
    /**
     * The underscore keys _f and _a are distinct from any plain key. The class carries both a
     * feed-and-accounts pair and a sender-and-recipients pair.
     */
    public static class LDSendDirectMessageRequest extends LDJSONLoggable {
        @SerializedName("_f") public LDFeed Feed;
        @SerializedName("_a") public List<String> Accounts;
        @SerializedName("s") public LDIdentity Sender;
        @SerializedName("r") public List<LDIdentity> Recipients;
        @SerializedName("k") public String FeedKind;
        @SerializedName("i") public LDTypedId Id;
        @SerializedName("b") public byte[] Body;
        /**
         * Version and AnyMemberWritable are primitive, so they default to 0 and false.
         */
        @SerializedName("v") public long Version;
        @SerializedName("w") public boolean AnyMemberWritable;
        @SerializedName("d") public String SmsId;
    }
    /**
     * Primitive boolean; absent means false.
     */
    public static class LDSetSmsParticipationRequest extends LDJSONLoggable {
        @SerializedName("o") public boolean OptOut;
    }
    /**
     * Height, Width and Duration are boxed, so each may be null. ReportMeta is a String-to-String
     * map under rm.
     */
    public static class LDPostVideoRequest extends LDJSONLoggable {
        @SerializedName("t") public String Title;
        @SerializedName("d") public String Description;
        @SerializedName("b") public String BlobLinkString;
        @SerializedName("r") public byte[] VideoBlobRefTag;
        @SerializedName("dr") public Double Duration;
        @SerializedName("B") public String ThumbnailBlobLinkString;
        @SerializedName("H") public Integer Height;
        @SerializedName("W") public Integer Width;
        @SerializedName("pt") public LDPostTag PrimaryTag;
        @SerializedName("st") public List<LDPostTag> SecondaryTags;
        @SerializedName("rm") public HashMap<String, String> ReportMeta;
    }
    /**
     * The plainest post: title, text and tags, with no blob fields.
     */
    public static class LDPostMessageRequest extends LDJSONLoggable {
        @SerializedName("t") public String Title;
        @SerializedName("m") public String Message;
        @SerializedName("pt") public LDPostTag PrimaryTag;
        @SerializedName("st") public List<LDPostTag> SecondaryTags;
    }
    /**
     * Same tag, size and ReportMeta fields as the video request, plus a thumbnail link under tn.
     */
    public static class LDPostScreenShotRequest extends LDJSONLoggable {
        @SerializedName("t") public String Title;
        @SerializedName("d") public String Description;
        @SerializedName("b") public String BlobLinkString;
        @SerializedName("tn") public String ThumbnailLinkString;
        @SerializedName("pt") public LDPostTag PrimaryTag;
        @SerializedName("st") public List<LDPostTag> SecondaryTags;
        @SerializedName("H") public Integer Height;
        @SerializedName("W") public Integer Width;
        @SerializedName("rm") public HashMap<String, String> ReportMeta;
    }
    /**
     * The post id sits under ud here but under id in the other post operations. Like is primitive,
     * so an absent l reads as false.
     */
    public static class LDLikePostRequest extends LDJSONLoggable {
        @SerializedName("ud") public LDPostId PostId;
        @SerializedName("l") public boolean Like;
    }
    public static class LDAddViewRequest extends LDJSONLoggable {
        @SerializedName("id") public LDPostId PostId;
    }
    /**
     * Follow is primitive, so an absent f means false.
     */
    public static class LDFollowUserRequest extends LDJSONLoggable {
        @SerializedName("a") public String AccountToFollow;
        @SerializedName("f") public boolean Follow;
    }
    /**
     * PostsToGet is a primitive int, so it reads 0 when absent.
     */
    public static class LDGetUserWallRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("c") public byte[] ContinuationKey;
        @SerializedName("n") public int PostsToGet;
    }
    /**
     * GameTag is a String, while SecondTag is a full LDPostTag.
     */
    public static class LDGetGameWallRequest extends LDJSONLoggable {
        @SerializedName("g") public String GameTag;
        @SerializedName("t") public LDPostTag SecondTag;
        @SerializedName("c") public byte[] ContinuationKey;
        @SerializedName("n") public int PostsToGet;
    }
    public static class LDGetFollowingWallRequest extends LDJSONLoggable {
        @SerializedName("c") public byte[] ContinuationKey;
    }
    public static class LDGetPostRequest extends LDJSONLoggable {
        @SerializedName("id") public LDPostId PostId;
    }
    public static class LDGetStandardPostTagsRequest extends LDJSONLoggable {

    }
    /**
     * NumToGet is a boxed Integer and may be null, unlike the primitive PostsToGet of the wall
     * requests.
     */
    public static class LDGetFollowersRequest extends LDJSONLoggable {
        @SerializedName("n") public Integer NumToGet;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    public static class LDGetAccountsFollowedRequest extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("c") public byte[] ContinuationKey;
        @SerializedName("n") public Integer NumToGet;
    }
    public static class LDDeletePostRequest extends LDJSONLoggable {
        @SerializedName("id") public LDPostId PostId;
    }
    /**
     * Pages its links with a continuation key and a boxed count.
     */
    public static class LDGetExternalShareLinkRequest extends LDJSONLoggable {
        @SerializedName("id") public LDPostId PostId;
        @SerializedName("c") public byte[] ContinuationKey;
        @SerializedName("n") public Integer NumToGet;
    }
    public static class LDGetIdentityTokenRequest extends LDJSONLoggable {
        @SerializedName("s") public String ScopeString;
    }
    /**
     * Stripe is a boxed Integer; the app is named by bytes under id and by a package String under
     * pid.
     */
    public static class LDGetPublicChatRequest extends LDJSONLoggable {
        @SerializedName("id") public byte[] AppId;
        @SerializedName("pid") public String PackageId;
        @SerializedName("n") public String LobbyName;
        @SerializedName("c") public String Cluster;
        @SerializedName("s") public Integer Stripe;
    }
    public static class LDJoinPublicChatRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("n") public String DisplayName;
    }
    public static class LDLeavePublicChatRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * The message id travels under tid here rather than i.
     */
    public static class LDWriteToPublicChatRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("tid") public LDTypedId TypedId;
        @SerializedName("b") public byte[] Body;
    }
    public static class LDGetPublicChatMembersRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Timestamp is a boxed Long, so it may be null, unlike the primitive timestamps of the since
     * and before queries.
     */
    public static class LDGetRecentMessagesRequest extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("t") public Long Timestamp;
    }
    /**
     * Forwarded is primitive and reads false when absent.
     */
    public static class LDListLiveChatsRequest extends LDJSONLoggable {
        @SerializedName("a") public byte[] AppId;
        @SerializedName("p") public String PackageId;
        @SerializedName("f") public boolean Forwarded;
    }
    public static class LDPublicChatMessageDeliveryPush extends LDJSONLoggable {
        @SerializedName("m") public LDMessage Message;
    }
    public static class LDPublicChatMessageTerminatedPush extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDReportSummaryEventsRequest extends LDJSONLoggable {
        @SerializedName("e") public List<LDClientEvent> Events;
    }
    /**
     * Zoom is a primitive int, while Start and End are boxed Longs.
     */
    public static class LDGatherEventsByAppRequest extends LDJSONLoggable {
        @SerializedName("a") public LDItemId ItemId;
        @SerializedName("s") public Long Start;
        @SerializedName("e") public Long End;
        @SerializedName("z") public int Zoom;
    }
    public static class LDGetMessageResponse extends LDJSONLoggable {
        @SerializedName("m") public LDMessage Message;
    }
    /**
     * Partial is primitive here but boxed in LDDirtyFeedsResponse.
     */
    public static class LDGetMessagesResponse extends LDJSONLoggable {
        @SerializedName("m") public List<LDMessage> Messages;
        @SerializedName("p") public boolean Partial;
    }
    /**
     * Pages by continuation key instead of a Partial flag.
     */
    public static class LDGetMessagesWithContinuationResponse extends LDJSONLoggable {
        @SerializedName("m") public List<LDMessage> Messages;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    public static class LDGetJoinFeedLinkResponse extends LDJSONLoggable {
        @SerializedName("l") public LDJoinFeedLink JoinLink;
    }
    public static class LDGetPublicFeedDetailsResponse extends LDJSONLoggable {
        @SerializedName("n") public String Name;
        @SerializedName("td") public String ThumbnailLink;
    }
    /**
     * Partial is a boxed Boolean here, and Window is a primitive long that reads 0 when absent.
     */
    public static class LDDirtyFeedsResponse extends LDJSONLoggable {
        @SerializedName("d") public List<LDDirtyFeed> Dirty;
        @SerializedName("p") public Boolean Partial;
        @SerializedName("w") public long Window;
    }
    /**
     * LastWriteTime is primitive; AcceptanceState is a free String.
     */
    public static class LDFeedStateResponse extends LDJSONLoggable {
        @SerializedName("t") public long LastWriteTime;
        @SerializedName("a") public String AcceptanceState;
    }
    public static class LDGetUploadTicketResponse extends LDJSONLoggable {
        @SerializedName("ut") public LDBlobUploadTicket BlobUploadTicket;
    }
    /**
     * Returns one ticket per part described in the multipart request's part list.
     */
    public static class LDGetMultipartUploadTicketResponse extends LDJSONLoggable {
        @SerializedName("ut") public List<LDBlobUploadTicket> BlobUploadTickets;
    }
    public static class LDGetDownloadTicketResponse extends LDJSONLoggable {
        @SerializedName("dt") public LDBlobDownloadTicket BlobDownloadTicket;
    }
    public static class LDGetContactDetailsResponse extends LDJSONLoggable {
        @SerializedName("c") public LDContactDetails ContactDetails;
    }
    public static class LDGetProfileDetailsResponse extends LDJSONLoggable {
        @SerializedName("p") public LDProfileDetails ProfileDetails;
    }
    public static class LDGetOmletContactProfileResponse extends LDJSONLoggable {
        @SerializedName("p") public LDContactProfile ContactProfile;
    }
    public static class LDGetProfilePublicStateResponse extends LDJSONLoggable {
        @SerializedName("p") public LDProfilePublicState ProfilePublicState;
    }
    /**
     * Combines the two results that pps and ppp otherwise return separately.
     */
    public static class LDGetContactProfileAndPublicStateResponse extends LDJSONLoggable {
        @SerializedName("c") public LDContactProfile ContactProfile;
        @SerializedName("p") public LDProfilePublicState ProfilePublicState;
    }
    /**
     * Returns the resolved account beside the profile, since the request named the contact only by
     * hash.
     */
    public static class LDGetContactProfileResponse extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("p") public LDContactProfile ContactProfile;
    }
    public static class LDGetItemInfoResponse extends LDJSONLoggable {
        @SerializedName("ii") public LDItemInfoContainer ItemInfoContainer;
    }
    public static class LDListItemsResponse extends LDJSONLoggable {
        @SerializedName("l") public LDItemInfoListingContainer ItemInfoListingContainer;
    }
    /**
     * ShareLink is a String and RawKey bytes.
     */
    public static class LDGenerateGrantForItemResponse extends LDJSONLoggable {
        @SerializedName("s") public String ShareLink;
        @SerializedName("r") public byte[] RawKey;
    }
    public static class LDGenerateApiKeyResponse extends LDJSONLoggable {
        @SerializedName("ak") public LDApiKey ApiKey;
    }
    public static class LDListApiKeysResponse extends LDJSONLoggable {
        @SerializedName("ak") public List<LDApiKey> ApiKeys;
    }
    public static class LDGetCloudConfigResponse extends LDJSONLoggable {
        @SerializedName("c") public LDCloudConfig Config;
    }
    /**
     * Candidates are account Strings; LocationType and LocationName describe the area searched.
     */
    public static class LDFindGamersResponse extends LDJSONLoggable {
        @SerializedName("c") public List<String> Candidates;
        @SerializedName("lt") public String LocationType;
        @SerializedName("ln") public String LocationName;
    }
    /**
     * PublishingUrl, Account and DevicePrivateKey are each null unless set.
     */
    public static class LDCreateSubscriptionResponse extends LDJSONLoggable {
        @SerializedName("u") public String PublishingUrl;
        @SerializedName("a") public String Account;
        @SerializedName("k") public byte[] DevicePrivateKey;
    }
    /**
     * Five scopes each repeat score, rank, percentile and similar-scores under a prefix plus s, r,
     * p or ss: city c, country u, continent t, global g and local l. The country rank key, for
     * example, is u plus r, giving ur. City, country and continent add a name under the bare
     * prefix, and local adds ll and ln.
     */
    public static class LDScoreResponse extends LDJSONLoggable {
        @SerializedName("c") public String City;
        @SerializedName("cs") public Double CityScore;
        @SerializedName("cr") public Long CityRank;
        @SerializedName("cp") public Double CityPercentile;
        @SerializedName("css") public List<LDScoreBoardEntry> CitySimilarScores;
        @SerializedName("u") public String Country;
        @SerializedName("us") public Double CountryScore;
        @SerializedName("ur") public Long CountryRank;
        @SerializedName("up") public Double CountryPercentile;
        @SerializedName("uss") public List<LDScoreBoardEntry> CountrySimilarScores;
        @SerializedName("t") public String Continent;
        @SerializedName("ts") public Double ContinentScore;
        @SerializedName("tr") public Long ContinentRank;
        @SerializedName("tp") public Double ContinentPercentile;
        @SerializedName("tss") public List<LDScoreBoardEntry> ContinentSimilarScores;
        @SerializedName("gs") public Double GlobalScore;
        @SerializedName("gr") public Long GlobalRank;
        @SerializedName("gp") public Double GlobalPercentile;
        @SerializedName("gss") public List<LDScoreBoardEntry> GlobalSimilarScores;
        @SerializedName("ll") public String LocalLevel;
        @SerializedName("ln") public String LocalLocationName;
        @SerializedName("ls") public Double LocalScore;
        @SerializedName("lr") public Long LocalRank;
        @SerializedName("lp") public Double LocalPercentile;
        @SerializedName("lss") public List<LDScoreBoardEntry> LocalSimilarScores;
        /**
         * DistanceBestFor is a boxed Integer under dbf.
         */
        @SerializedName("dbf") public Integer DistanceBestFor;
    }
    /**
     * LocationType and LocationName use the same lt and ln keys as LDFindGamersResponse.
     */
    public static class LDScoresResponse extends LDJSONLoggable {
        @SerializedName("lt") public String LocationType;
        @SerializedName("ln") public String LocationName;
        @SerializedName("s") public List<LDScoreBoardEntry> Scores;
    }
    public static class LDBroadcastItemResponse extends LDJSONLoggable {
        @SerializedName("p") public String Pin;
    }
    public static class LDFetchNearbyItemsResponse extends LDJSONLoggable {
        @SerializedName("i") public List<LDNearbyItemContainer> Items;
    }
    /**
     * ResponseType is a String and ResponseData raw bytes.
     */
    public static class LDUrlToStoryResponse extends LDJSONLoggable {
        @SerializedName("t") public String ResponseType;
        @SerializedName("d") public byte[] ResponseData;
    }
    /**
     * ClientSearchVersion is a primitive long and reads 0 when absent.
     */
    public static class LDImageSearchResponse extends LDJSONLoggable {
        @SerializedName("h") public List<LDImageSearchResult> Hits;
        @SerializedName("v") public long ClientSearchVersion;
    }
    /**
     * Returns the created feed, the list of added items and a message String.
     */
    public static class LDCreatePlaygroundResponse extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("ii") public List<LDItemId> AddedItems;
        @SerializedName("m") public String Message;
    }
    /**
     * Maps String keys to boxed Long values, so a value may be null.
     */
    public static class LDGetExtraVersionsResponse extends LDJSONLoggable {
        @SerializedName("h") public HashMap<String, Long> ExtraVersions;

        /**
         * Two one-letter String constants. The map above is typed String to Long, and nothing in
         * this class limits its keys to these values.
         */
        public static class ExtraIdValues {
            public static final String VALUE_SpecialHeart =
                    "h";
            public static final String VALUE_Banners =
                    "b";
        }
    }
    /**
     * The unmapped and opted-out identities come back as separate lists next to the resolved
     * accounts.
     */
    public static class LDGetDirectFeedResponse extends LDJSONLoggable {
        @SerializedName("u") public List<LDIdentity> UnmappedIdentities;
        @SerializedName("o") public List<LDIdentity> OptOutIdentities;
        @SerializedName("a") public List<String> Accounts;
        @SerializedName("f") public LDFeed Feed;
    }
    /**
     * Timestamp is primitive; the identity lists use the same u and o keys as the direct-feed
     * response.
     */
    public static class LDSendDirectMessageResponse extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("t") public long Timestamp;
        @SerializedName("m") public byte[] Metadata;
        @SerializedName("u") public List<LDIdentity> UnmappedIdentities;
        @SerializedName("o") public List<LDIdentity> OptOutIdentities;
    }
    public static class LDWallResponse extends LDJSONLoggable {
        @SerializedName("w") public LDWall Wall;
    }
    /**
     * Each wall in the list has its own continuation key, besides the list's key under c.
     */
    public static class LDWallsResponse extends LDJSONLoggable {
        @SerializedName("w") public List<LDWall> Walls;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    public static class LDGetPostResponse extends LDJSONLoggable {
        @SerializedName("p") public LDPostContainer Post;
    }
    public static class LDAddPostResponse extends LDJSONLoggable {
        @SerializedName("id") public LDPostId PostId;
        @SerializedName("e") public String ExternalShareLink;
    }
    public static class LDGetAccountsFollowedResponse extends LDJSONLoggable {
        @SerializedName("f") public List<LDUser> AccountsFollowed;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    /**
     * MaxVideoLength is a boxed Double and may be null.
     */
    public static class LDGetStandardPostTagsResponse extends LDJSONLoggable {
        @SerializedName("p") public List<LDPostTagWithLocalization> PostTags;
        @SerializedName("l") public Double MaxVideoLength;
    }
    public static class LDGetFollowersResponse extends LDJSONLoggable {
        @SerializedName("f") public List<LDUser> Followers;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    public static class LDGetExternalShareLinkResponse extends LDJSONLoggable {
        @SerializedName("l") public List<String> Links;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    public static class LDGetIdentityTokenResponse extends LDJSONLoggable {
        @SerializedName("t") public String Token;
    }
    public static class LDGetPublicChatResponse extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDGetPublicChatMembersResponse extends LDJSONLoggable {
        /**
         * Maps each String id to a display name String.
         */
        @SerializedName("m") public HashMap<String, String> IdToDisplayName;
    }
    public static class LDGetRecentMessagesResponse extends LDJSONLoggable {
        @SerializedName("m") public List<LDMessage> Messages;
    }
    public static class LDListLiveChatsResponse extends LDJSONLoggable {
        /**
         * Maps String keys to boxed Integer counts.
         */
        @SerializedName("c") public HashMap<String, Integer> Chats;
    }
    public static class LDGatherEventsByAppResponse extends LDJSONLoggable {
        /**
         * Buckets is a primitive long array, and Counts maps each String key to its own long
         * array.
         */
        @SerializedName("b") public long[] Buckets;
        @SerializedName("c") public HashMap<String, long[]> Counts;
    }

    /*********************************************

        Misc Primitives

     *********************************************/
    public static class LDString extends LDJSONLoggable {
    }

    /**
     * Empty base for LDAccessScope and LDFeature, which add no fields of their own.
     */
    public static class LDEnum extends LDJSONLoggable {
    }

    public static class LDAccessScope extends LDEnum {

    }
    /**
     * Type is a String, and IdentityTypeValues lists strings for it. Nothing checks Type against
     * them, and comparisons should use equals.
     */
    public static class LDIdentity extends LDJSONLoggable {
        @SerializedName("t") public String Type;
        @SerializedName("p") public String Principal;

        /**
         * Ten String constants for LDIdentity.Type.
         */
        public static class IdentityTypeValues {
            public static final String VALUE_Unknown =
                    "unknown";
            public static final String VALUE_Email =
                    "email";
            public static final String VALUE_Facebook =
                    "fb";
            public static final String VALUE_Phone =
                    "phone";
            public static final String VALUE_Subscription =
                    "sub";
            public static final String VALUE_OmletId =
                    "omlet";
            public static final String VALUE_Huawei =
                    "huawei";
            public static final String VALUE_Htc =
                    "htc";
            public static final String VALUE_Account =
                    "account";
            public static final String VALUE_Baidu =
                    "baidu";
        }
    }
    /**
     * CreationTime is primitive and reads 0 when absent; the Migrated fields are nullable.
     */
    public static class LDAccountDetails extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("c") public String Cluster;
        @SerializedName("i") public List<LDIdentity> Identities;
        @SerializedName("n") public String MigratedName;
        @SerializedName("p") public String MigratedPictureLink;
        @SerializedName("m") public LDCloudConfig MigratedCloudConfig;
        @SerializedName("s") public long CreationTime;
    }
    public static class LDFlaggedDetails extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("l") public List<LDFlaggedRecord> Records;
    }
    /**
     * A String type plus id bytes, the pair used to identify messages throughout.
     */
    public static class LDTypedId extends LDJSONLoggable {
        @SerializedName("t") public String Type;
        @SerializedName("i") public byte[] Id;

    }
    /**
     * Shares Type under t with LDIdentity but carries Hash bytes where LDIdentity has Principal.
     */
    public static class LDIdentityHash extends LDJSONLoggable {
        @SerializedName("t") public String Type;
        @SerializedName("h") public byte[] Hash;
    }
    /**
     * Version is a boxed Long here but a primitive in the add request; Deleted is boxed and may be
     * null.
     */
    public static class LDMessage extends LDJSONLoggable {
        @SerializedName("i") public LDTypedId Id;
        @SerializedName("t") public long Timestamp;
        @SerializedName("s") public String Owner;
        @SerializedName("b") public byte[] Body;
        @SerializedName("m") public byte[] Metadata;
        @SerializedName("v") public Long Version;
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("d") public Boolean Deleted;
        @SerializedName("di") public byte[] DeviceId;
    }
    /**
     * Uppercase T is the type and lowercase t the primitive timestamp.
     */
    public static class LDRealtimeMessage extends LDJSONLoggable {
        @SerializedName("T") public String Type;
        @SerializedName("t") public long Timestamp;
        @SerializedName("s") public String Sender;
        @SerializedName("b") public byte[] Body;
        @SerializedName("f") public LDFeed Feed;
    }
    public static class LDPushKey extends LDJSONLoggable {
        @SerializedName("t") public String Type;
        @SerializedName("k") public String Key;

        /**
         * Five String constants for LDPushKey.Type.
         */
        public static class PushTypeValues {
            public static final String VALUE_GCM = "GCM";

            public static final String VALUE_APNS =
                    "APNS";
            public static final String VALUE_Baidu = "Baidu";

            public static final String VALUE_Amazon =
                    "Amazon";
            public static final String VALUE_WPNS =
                    "WPNS";
        }
    }
    /**
     * Size is a primitive long; Hash is bytes and MimeType a String.
     */
    public static class LDBlobMetadata extends LDJSONLoggable {
        @SerializedName("h") public byte[] Hash;
        @SerializedName("s") public long Size;
        @SerializedName("m") public String MimeType;
    }
    /**
     * IsPermanent and AlreadyUploaded are primitive booleans, and UploadHeaders is a
     * String-to-String map.
     */
    public static class LDBlobUploadTicket extends LDJSONLoggable {
        @SerializedName("u") public String UploadUrl;
        @SerializedName("h") public HashMap<String, String> UploadHeaders;
        @SerializedName("c") public String Cluster;
        @SerializedName("p") public boolean IsPermanent;
        @SerializedName("prt") public byte[] PermanenceRefTag;
        @SerializedName("a") public boolean AlreadyUploaded;
        @SerializedName("l") public String BlobLinkString;
    }
    /**
     * Uppercase D is ProfileDecryptedHash while lowercase d is Display. Version is primitive;
     * WasContact and HasAppTime are boxed.
     */
    public static class LDContactDetails extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("n") public String Name;
        @SerializedName("p") public String ProfilePictureLink;
        @SerializedName("D") public byte[] ProfileDecryptedHash;
        @SerializedName("v") public long Version;
        @SerializedName("d") public String Display;
        @SerializedName("b") public boolean Blocked;
        @SerializedName("wc") public Boolean WasContact;
        @SerializedName("t") public Long HasAppTime;
        @SerializedName("h") public List<LDIdentityHash> Hashidentities;
        @SerializedName("i") public List<LDIdentity> Identities;
    }
    /**
     * Three Strings identify an item; since equality is text-based, equal triples compare equal
     * across requests.
     */
    public static class LDItemId extends LDJSONLoggable {
        @SerializedName("it") public String ItemType;
        @SerializedName("c") public String Creator;
        @SerializedName("a") public String GivenId;
    }
    public static class LDPurchaseData extends LDJSONLoggable {
        @SerializedName("rc") public LDReceiptContainer ReceiptContainer;
        @SerializedName("bic") public LDBillingInfoContainer BillingInfoContainer;
    }
    public static class LDFeature extends LDEnum {

    }
    /**
     * Holds one slot per item kind, app under ai and sticker pack under si.
     */
    public static class LDItemInfoUserMutableContainer extends LDJSONLoggable {
        @SerializedName("ai") public LDAppInfoUserMutable AppInfoUserMutable;
        @SerializedName("si") public LDStickerPackInfoUserMutable StickerPackInfoUserMutable;
    }
    /**
     * The sticker-pack slot uses key ii here, not si as in the user-mutable and immutable
     * containers.
     */
    public static class LDItemInfoSystemMutableContainer extends LDJSONLoggable {
        @SerializedName("ai") public LDAppInfoSystemMutable AppInfoSystemMutable;
        @SerializedName("ii") public LDStickerPackInfoSystemMutable StickerPackInfoSystemMutable;
    }
    /**
     * Expiration is a boxed Long; all credential fields are Strings.
     */
    public static class LDCloudConfig extends LDJSONLoggable {
        @SerializedName("p") public String Provider;
        @SerializedName("c") public String Certificate;
        @SerializedName("ct") public String ConsumerToken;
        @SerializedName("cs") public String ConsumerSecret;
        @SerializedName("at") public String AccessToken;
        @SerializedName("as") public String AccessSecret;
        @SerializedName("rt") public String RefreshToken;
        @SerializedName("e") public Long Expiration;
        @SerializedName("f") public String BlobsFolder;

        /**
         * Seven String constants for LDCloudConfig.Provider.
         */
        public static class ProviderValues {
            public static final String VALUE_Dropbox = "Dropbox";

            public static final String VALUE_Box =
                    "Box";
            public static final String VALUE_BaiduPCS =
                    "BaiduPCS";
            public static final String VALUE_OneDrive =
                    "OneDrive";
            public static final String VALUE_GoogleDrive =
                    "GoogleDrive";
            public static final String VALUE_OmStore =
                    "OmStore";
            public static final String VALUE_Dummy =
                    "Dummy";
        }
    }
    public static class LDGameChallengeId extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("i") public byte[] Id;
    }
    /**
     * Primitive doubles under x and y, so a missing position reads as 0.0, 0.0.
     */
    public static class LDGPSLocation extends LDJSONLoggable {
        @SerializedName("x") public double Latitude;
        @SerializedName("y") public double Longitude;
    }
    /**
     * Broadcasted and Expiration are boxed and may be null.
     */
    public static class LDNearbyItemContainer extends LDJSONLoggable {
        @SerializedName("b") public Boolean Broadcasted;
        @SerializedName("e") public Long Expiration;
        @SerializedName("t") public String ItemType;
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("fm") public LDNearbyItemFeedMetadata FeedMetadata;
    }
    /**
     * UtcTimestamp is primitive and reads 0 when absent.
     */
    public static class LDClientEvent extends LDJSONLoggable {
        @SerializedName("k") public String Key;
        @SerializedName("t") public long UtcTimestamp;
    }
    public static class LDPostTag extends LDJSONLoggable {
        @SerializedName("tt") public String TagType;
        @SerializedName("t") public String Tag;

        /**
         * Two String constants for LDPostTag.TagType.
         */
        public static class PostTagTypeValues {
            public static final String VALUE_Game =
                    "Game";

            public static final String VALUE_String =
                    "String";
        }
    }
    /**
     * The inner PostId is bytes under id; PostType is a String, with constants in
     * LDPost.PostTypeValues.
     */
    public static class LDPostId extends LDJSONLoggable {
        @SerializedName("a") public String Poster;
        @SerializedName("id") public byte[] PostId;
        @SerializedName("t") public String PostType;

    }

    /**
     * Timestamp is primitive; Pin and Url are Strings.
     */
    public static class LDJoinFeedLink extends LDJSONLoggable {
        @SerializedName("t") public long Timestamp;
        @SerializedName("p") public String Pin;
        @SerializedName("l") public String Url;
    }
    /**
     * LastWriteTime is primitive, while LastRenderableTime is boxed and may be null.
     */
    public static class LDDirtyFeed extends LDJSONLoggable {
        @SerializedName("f") public LDFeed Feed;
        @SerializedName("a") public String Acceptance;
        @SerializedName("t") public long LastWriteTime;
        @SerializedName("r") public Long LastRenderableTime;
    }
    public static class LDBlobDownloadTicket extends LDJSONLoggable {
        @SerializedName("u") public String Url;
        @SerializedName("h") public HashMap<String, String> Headers;
    }
    /**
     * Shares keys n, p, d, v and t with LDContactProfile; they differ at i, identity settings here
     * versus identities there.
     */
    public static class LDProfileDetails extends LDJSONLoggable {
        @SerializedName("n") public String Name;
        @SerializedName("p") public String ProfilePictureLink;
        @SerializedName("d") public byte[] ProfileDecryptedHash;
        @SerializedName("v") public long Version;
        @SerializedName("i") public List<LDProfileIdentitySetting> IdentitySettings;
        @SerializedName("t") public Long HasAppTime;
    }
    public static class LDContactProfile extends LDJSONLoggable {
        @SerializedName("n") public String Name;
        @SerializedName("p") public String ProfilePictureLink;
        @SerializedName("d") public byte[] ProfileDecryptedHash;
        @SerializedName("v") public long Version;
        @SerializedName("i") public List<LDIdentity> Identities;
        @SerializedName("t") public Long HasAppTime;
    }
    /**
     * Features is a list of Strings, and Settings maps String keys to LDFeatureSetting.
     */
    public static class LDProfilePublicState extends LDJSONLoggable {
        @SerializedName("f") public List<String> Features;
        @SerializedName("p") public HashMap<String, LDFeatureSetting> Settings;

        /**
         * Five String constants for feature names.
         */
        public static class FeatureValues {
            public static final String VALUE_GameChallenge =
                    "GameChallenge";
            public static final String VALUE_HuaweiTheme =
                    "HuaweiTheme";
            public static final String VALUE_SMSReplacement =
                    "SMSReplacement";
            public static final String VALUE_Arcade =
                    "Arcade";
            public static final String VALUE_OmletChat =
                    "OmletChat";
        }
    }
    public static class LDItemInfoContainer extends LDJSONLoggable {
        @SerializedName("ai") public LDAppInfo AppInfo;
        @SerializedName("si") public LDStickerPackInfo StickerPackInfo;
    }
    public static class LDItemInfoListingContainer extends LDJSONLoggable {
        @SerializedName("ai") public LDAppInfoListingWrapper AppInfoList;
        @SerializedName("si") public LDStickerPackInfoListingWrapper StickerPackInfoList;
    }
    /**
     * CreationTime and Deactivated are primitive, defaulting to 0 and false.
     */
    public static class LDApiKey extends LDJSONLoggable {
        @SerializedName("k") public byte[] ClientApiKeyId;
        @SerializedName("s") public byte[] ClientApiKeySecret;
        @SerializedName("t") public long CreationTime;
        @SerializedName("d") public boolean Deactivated;
    }
    /**
     * Score and Rank are boxed and may be null.
     */
    public static class LDScoreBoardEntry extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("n") public String ProfileName;
        @SerializedName("p") public String ProfilePictureLink;
        @SerializedName("s") public Double Score;
        @SerializedName("r") public Long Rank;
        @SerializedName("d") public byte[] ProfileDecryptedHash;
    }
    /**
     * Width, Height and FileSize are primitive ints and read 0 when absent.
     */
    public static class LDImageSearchResult extends LDJSONLoggable {
        @SerializedName("t") public String Title;
        @SerializedName("w") public int Width;
        @SerializedName("h") public int Height;
        @SerializedName("s") public String ThumbnailUrl;
        @SerializedName("f") public String FullsizeUrl;
        @SerializedName("S") public int FileSize;
        @SerializedName("c") public String ContentType;
    }
    public static class LDWall extends LDJSONLoggable {
        @SerializedName("p") public List<LDPostContainer> Posts;
        @SerializedName("c") public byte[] ContinuationKey;
    }
    /**
     * One slot per post kind: video under v, message under m and screenshot under s.
     */
    public static class LDPostContainer extends LDJSONLoggable {
        @SerializedName("v") public LDVideoPost VideoPost;
        @SerializedName("m") public LDMessagePost MessagePost;
        @SerializedName("s") public LDScreenShotPost ScreenShotPost;
    }
    public static class LDUser extends LDJSONLoggable {
        @SerializedName("a") public String Account;
        @SerializedName("n") public String DisplayName;
        @SerializedName("p") public String ProfilePictureLink;
    }
    public static class LDPostTagWithLocalization extends LDJSONLoggable {
        @SerializedName("pt") public LDPostTag PostTag;
        @SerializedName("l") public String Localization;
    }
    /**
     * Timestamp is primitive; Flagger and Reason are Strings.
     */
    public static class LDFlaggedRecord extends LDJSONLoggable {
        @SerializedName("w") public String Flagger;
        @SerializedName("r") public String Reason;
        @SerializedName("t") public long Timestamp;
    }
    /**
     * Receipt and billing containers below each hold a single slot under m.
     */
    public static class LDReceiptContainer extends LDJSONLoggable {
        @SerializedName("m") public LDMockReceipt MockReceipt;
    }
    public static class LDBillingInfoContainer extends LDJSONLoggable {
        @SerializedName("m") public LDMockBillingInfo MockBillingInfo;
    }
    /**
     * The Android flags are boxed Booleans, while the IOS and Web drawer, editor and game fields
     * are Strings; the enabled flag of each platform is Boolean. Its base declares no fields, so
     * all keys here are its own.
     */
    public static class LDAppInfoUserMutable extends LDItemInfoUserMutable {
        @SerializedName("ae") public Boolean AndroidEnabled;
        @SerializedName("adr") public Boolean AndroidDrawer;
        @SerializedName("aed") public Boolean AndroidEditor;
        @SerializedName("aga") public Boolean AndroidGame;
        @SerializedName("ie") public Boolean IOSEnabled;
        @SerializedName("idr") public String IOSDrawer;
        @SerializedName("ied") public String IOSEditor;
        @SerializedName("iga") public String IOSGame;
        @SerializedName("we") public Boolean WebEnabled;
        @SerializedName("wdr") public String WebDrawer;
        @SerializedName("wed") public String WebEditor;
        @SerializedName("wga") public String WebGame;
        @SerializedName("sui") public String IOSStoreUrl;
        @SerializedName("sua") public String AndroidStoreUrl;
        @SerializedName("suw") public String WebUrl;
        @SerializedName("icb") public String IOSCallback;
        @SerializedName("apn") public String AndroidPackageName;
        @SerializedName("ibls") public String IconBlobLinkString;
        /**
         * Screenshots are LDAppScreenshot objects here but plain link Strings in
         * LDAppRestletDetails.
         */
        @SerializedName("ssl") public List<LDAppScreenshot> ScreenShotsList;
        @SerializedName("asl") public List<LDAppStore> AppStoresList;
        @SerializedName("lc") public String Languages;
        @SerializedName("n") public String Name;
        @SerializedName("nt") public String NameTranslations;
        @SerializedName("ru") public String RedirectUris;
        @SerializedName("vpru") public String VideoPostReportUri;
        @SerializedName("vpd") public String VideoPostDomain;
        @SerializedName("d") public String Description;
        @SerializedName("dt") public String DescriptionTranslations;
        @SerializedName("ucd") public String UserCardDomain;
        @SerializedName("ucfiai") public String UserCardFullIOSAppId;
        @SerializedName("ucils") public String UserCardIOSLinkScheme;
        @SerializedName("uctpl") public String UserCardTemplate;
        @SerializedName("ucamph") public String UserCardAssetMobilePortraitHeader;
        @SerializedName("ucacbg") public String UserCardAssetCardBackground;
        @SerializedName("ucadp") public String UserCardAssetDefaultProfile;
        @SerializedName("ucapfg") public String UserCardAssetProfileForeground;
        @SerializedName("ucdm") public String UserCardDefaultMessage;
        @SerializedName("ucstt") public String UserCardShareTitleTemplate;
        @SerializedName("ucsdt") public String UserCardShareDescriptionTemplate;
        @SerializedName("uciasi") public String UserCardIOSAppStoreId;
        @SerializedName("apsks") public String AndroidPackageSigningKeySha256s;
    }
    /**
     * Name and description translations are String-to-String maps here, not single Strings as in
     * the app classes.
     */
    public static class LDStickerPackInfoUserMutable extends LDItemInfoUserMutable {
        @SerializedName("lc") public String Languages;
        @SerializedName("tg") public List<String> Tags;
        @SerializedName("n") public String Name;
        @SerializedName("nt") public HashMap<String, String> NameTranslations;
        @SerializedName("d") public String Description;
        @SerializedName("dt") public HashMap<String, String> DescriptionTranslations;
        @SerializedName("p") public String PortraitPreviewPackLink;
        @SerializedName("pl") public String LandscapePreviewPackLink;
        @SerializedName("pdh") public byte[] PortraitEncryptedPreviewHash;
        @SerializedName("pdhl") public byte[] LandscapeEncryptedPreviewHash;
        @SerializedName("s") public List<LDSticker> Stickers;
        @SerializedName("op") public String OriginalPublisher;
    }
    /**
     * This class and the next add nothing to LDItemInfoSystemMutable, so both carry its five
     * fields and constants.
     */
    public static class LDAppInfoSystemMutable extends LDItemInfoSystemMutable {
    }
    public static class LDStickerPackInfoSystemMutable extends LDItemInfoSystemMutable {
    }
    /**
     * RequiresPin, Latitude and Longitude are primitive, defaulting to false and 0.0.
     */
    public static class LDNearbyItemFeedMetadata extends LDJSONLoggable {
        @SerializedName("n") public String FeedName;
        @SerializedName("t") public String ThumbnailLink;
        @SerializedName("d") public byte[] ThumbnailDecryptedHash;
        @SerializedName("p") public boolean RequiresPin;
        @SerializedName("l") public double Latitude;
        @SerializedName("g") public double Longitude;
        @SerializedName("b") public String BroadcasterAccount;
    }
    public static class LDProfileIdentitySetting extends LDJSONLoggable {
        @SerializedName("i") public LDIdentity Identity;
    }
    /**
     * LDAppInfo and LDStickerPackInfo add nothing to LDItemInfo; only the listing wrapper or field
     * that holds them tells them apart.
     */
    public static class LDAppInfo extends LDItemInfo {
    }
    public static class LDStickerPackInfo extends LDItemInfo {
    }
    /**
     * Both listing wrappers page with NextToken bytes under nt.
     */
    public static class LDAppInfoListingWrapper extends LDJSONLoggable {
        @SerializedName("i") public List<LDAppInfo> Items;
        @SerializedName("nt") public byte[] NextToken;
    }
    public static class LDStickerPackInfoListingWrapper extends LDJSONLoggable {
        @SerializedName("i") public List<LDStickerPackInfo> Items;
        @SerializedName("nt") public byte[] NextToken;
    }
    /**
     * Inherits LDPost's twelve keys and adds ten of its own that avoid them; h and H are different
     * keys, HLS url and height.
     */
    public static class LDVideoPost extends LDPost {
        @SerializedName("d") public String Description;
        @SerializedName("b") public String BlobLinkString;
        @SerializedName("r") public byte[] VideoBlobRefTag;
        @SerializedName("B") public String ThumbnailBlobLinkString;
        @SerializedName("h") public String HlsUrl;
        @SerializedName("u") public String LinkUrl;
        @SerializedName("m") public List<LDM3U8Info> M3u8s;
        @SerializedName("H") public Integer Height;
        @SerializedName("W") public Integer Width;
        @SerializedName("D") public Double Duration;
    }
    /**
     * Message sits under d, the key the other two post kinds use for Description.
     */
    public static class LDMessagePost extends LDPost {
        @SerializedName("d") public String Message;
    }
    /**
     * Shares d, b, u, H and W with the video post, plus a thumbnail link under tn.
     */
    public static class LDScreenShotPost extends LDPost {
        @SerializedName("d") public String Description;
        @SerializedName("b") public String BlobLinkString;
        @SerializedName("tn") public String ThumbnailLinkString;
        @SerializedName("u") public String LinkUrl;
        @SerializedName("H") public Integer Height;
        @SerializedName("W") public Integer Width;
    }
    /**
     * The mock receipt and billing classes each carry bytes under j.
     */
    public static class LDMockReceipt extends LDJSONLoggable {
        @SerializedName("j") public byte[] Junk;
    }
    public static class LDMockBillingInfo extends LDJSONLoggable {
        @SerializedName("j") public byte[] Junk;
    }
    /**
     * Empty base of both user-mutable info classes.
     */
    public static class LDItemInfoUserMutable extends LDJSONLoggable {
    }
    public static class LDAppScreenshot extends LDJSONLoggable {
        @SerializedName("tb") public String ThumbnailBlobLinkString;
        @SerializedName("fb") public String FullsizeBlobLinkString;
    }
    /**
     * PackageName is under e and Url under d.
     */
    public static class LDAppStore extends LDJSONLoggable {
        @SerializedName("e") public String PackageName;
        @SerializedName("d") public String Url;
    }
    /**
     * Tags is a HashSet, so duplicate tags collapse when read: ["a","a"] becomes a one-element
     * set.
     */
    public static class LDSticker extends LDJSONLoggable {
        @SerializedName("i") public String Id;
        @SerializedName("w") public int Width;
        @SerializedName("h") public int Height;
        @SerializedName("tb") public String ThumbnailBlobLinkString;
        @SerializedName("tdh") public byte[] ThumbnailDecryptedHash;
        @SerializedName("fb") public String FullsizeBlobLinkString;
        @SerializedName("fdh") public byte[] FullsizeDecryptedHash;
        @SerializedName("n") public String Name;
        @SerializedName("d") public String Description;
        @SerializedName("t") public HashSet<String> Tags;
    }
    /**
     * Price uses the key $. PublishedState is a String with constants below; WasEverPublished and
     * both timestamps are boxed.
     */
    public static class LDItemInfoSystemMutable extends LDJSONLoggable {
        @SerializedName("p") public String PublishedState;
        @SerializedName("ep") public Boolean WasEverPublished;
        @SerializedName("$") public LDPrice Price;
        @SerializedName("c") public Long CreationTimestamp;
        @SerializedName("m") public Long LastModifiedTimestamp;

        /**
         * Four String constants for PublishedState.
         */
        public static class PublishedStateValues {
            public static final String VALUE_NotPublished = "NotPublished";

            public static final String VALUE_Published = "Published";

            public static final String VALUE_InReview = "InReview";

            public static final String VALUE_Deleted = "Deleted";

        }
    }
    /**
     * Three containers under i, s and u, each with an app slot and a sticker-pack slot.
     */
    public static class LDItemInfo extends LDJSONLoggable {
        @SerializedName("i") public LDItemInfoImmutableContainer ImmutableContainer;
        @SerializedName("s") public LDItemInfoSystemMutableContainer SystemMutableContainer;
        @SerializedName("u") public LDItemInfoUserMutableContainer UserMutableContainer;

        /**
         * Two String constants for store item types.
         */
        public static class StoreItemTypeValues {
            public static final String VALUE_App = "App";
            public static final String VALUE_StickerPack = "StickerPack";
        }
    }
    /**
     * Base of the three post kinds, contributing twelve keys that subclasses must not reuse. Views
     * and Likes are primitive, while Score and YouLiked are boxed.
     */
    public static class LDPost extends LDJSONLoggable {
        @SerializedName("id") public LDPostId PostId;
        @SerializedName("ct") public long CreationDate;
        @SerializedName("t") public String Title;
        @SerializedName("v") public long Views;
        @SerializedName("l") public long Likes;
        @SerializedName("c") public List<LDComment> Comments;
        @SerializedName("s") public Double Score;
        @SerializedName("g") public List<LDPostTag> PostTags;
        @SerializedName("un") public String PosterName;
        @SerializedName("up") public String PosterProfilePictureLink;
        @SerializedName("oi") public LDIdentity OmletId;
        @SerializedName("yl") public Boolean YouLiked;

        /**
         * Three String constants for LDPostId.PostType.
         */
        public static class PostTypeValues {
            public static final String VALUE_Video = "Video";
            public static final String VALUE_Message = "Message";
            public static final String VALUE_ScreenShot = "ScreenShot";
        }
    }
    /**
     * Every field is a String or list of Strings, Duration included.
     */
    public static class LDM3U8Info extends LDJSONLoggable {
        @SerializedName("r") public String BitRate;
        @SerializedName("h") public List<String> Headers;
        @SerializedName("t") public List<String> Duration;
        @SerializedName("b") public List<String> File;
    }
    /**
     * Free and Usd are primitive, so absent values read as false and 0.0.
     */
    public static class LDPrice extends LDJSONLoggable {
        @SerializedName("f") public boolean Free;
        @SerializedName("usd") public double Usd;
    }
    /**
     * Uses the same ai and si slot keys as the user-mutable container.
     */
    public static class LDItemInfoImmutableContainer extends LDJSONLoggable {
        @SerializedName("ai") public LDAppInfoImmutable AppInfoImmutable;
        @SerializedName("si") public LDStickerPackInfoImmutable StickerPackInfoImmutable;
    }
    /**
     * The comment body is bytes under c; the commenter is a String under ct.
     */
    public static class LDComment extends LDJSONLoggable {
        @SerializedName("ct") public String Commenter;
        @SerializedName("c") public byte[] Comment;
    }
    public static class LDAppInfoImmutable extends LDItemInfoImmutable {
    }
    public static class LDStickerPackInfoImmutable extends LDItemInfoImmutable {
    }
    /**
     * Base of both immutable info classes, adding an LDItemId under id.
     */
    public static class LDItemInfoImmutable extends LDJSONLoggable {
        @SerializedName("id") public LDItemId ItemId;
    }
}
