/*
 * Groups JSON data classes that all extend LDProtocols.LDJSONLoggable, each mapping public fields
 * to short wire keys through @SerializedName. Boxed fields (Long, Boolean, Integer) can be null
 * when a key is absent. Primitive fields (long, boolean) cannot record absence and read as 0 or
 * false instead. Several wrappers here hold LDProtocols types rather than the same-named classes
 * in this file.
 */
package obverix.longdan;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public final class LDObjects {

    /**
     * Every field is boxed, so any of them may be null when the JSON omits it.
     */
    public static class BlobReferenceObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("Timestamp")
        public Long Timestamp;

        @SerializedName("Hash")
        public byte[] Hash;

        // MIME type, ie "image/jpeg".
        @SerializedName("MimeType")
        public String MimeType;

        @SerializedName("Encrypted")
        public Boolean Encrypted;

        @SerializedName("Source")
        public String Source;

        @SerializedName("Category")
        public String Category;

        @SerializedName("SpecifiedName")
        public String SpecifiedName;

        @SerializedName("NoBackup")
        public Boolean NoBackup;

        @SerializedName("Length")
        public Long Length;

        @SerializedName("PushType")
        public String PushType;
    }

    /**
     * Unlike BlobReferenceObj, these keys start lowercase, and the time is a primitive that reads
     * as 0 when absent.
     */
    public static class LastReadObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("lastReadTime")
        public long LastReadTime;
    }

    public static class AckObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("ackTime")
        public long AckTime;
    }

    /**
     * Wraps LDProtocols.LDContactDetails under key "c", not the ContactDetails class declared
     * below.
     */
    public static class ContactObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("c")
        public LDProtocols.LDContactDetails Details;
    }

    public static class FeedDetailsObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("name")
        public String Name;

        @SerializedName("deHash")
        public byte[] DeHash;

        @SerializedName("thumbnailLink")
        public String ThumbnailLink;
    }

    public static class ProfileObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("p")
        public LDProtocols.LDProfileDetails ProfileDetails;
    }

    public static class ProfilePublicStateObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("ps")
        public LDProtocols.LDProfilePublicState ProfilePublicState;
    }

    public static class LikeObj extends LDProtocols.LDJSONLoggable {
        @SerializedName("Tally")
        public Integer Tally;

        @SerializedName("Aggregate")
        public Integer Aggregate;
    }

    public static class PublicChatMessageMetadata extends LDProtocols.LDJSONLoggable {
        @SerializedName("n")
        public String DisplayName;
    }

    /**
     * Keys are single letters and case-sensitive: "D" maps to ProfileDecryptedHash while "d" maps
     * to Display.
     */
    public static class ContactDetails extends LDProtocols.LDJSONLoggable {
        @SerializedName("v")
        public long Version;

        @SerializedName("a")
        public String Account;

        @SerializedName("i")
        public List<Identity> Identities;

        @SerializedName("h")
        public List<IdentityHash> Hashidentities;

        @SerializedName("n")
        public String Name;

        @SerializedName("p")
        public String ProfilePictureLink;

        @SerializedName("D")
        public byte[] ProfileDecryptedHash;

        @SerializedName("t")
        public Long HasAppTime;

        @SerializedName("d")
        public String Display;

        /**
         * Blocked is primitive, so a missing "b" reads as false, whereas a missing "wc" leaves
         * WasContact null.
         */
        @SerializedName("b")
        public boolean Blocked;

        @SerializedName("wc")
        public Boolean WasContact;
    }

    public static class ProfileDetails extends LDProtocols.LDJSONLoggable {
        @SerializedName("v")
        public long Version;

        @SerializedName("n")
        public String Name;

        @SerializedName("p")
        public String ProfilePictureLink;

        /**
         * In this class "d" holds the decrypted hash, whereas in ContactDetails it holds Display,
         * because keys are only meaningful within their own class.
         */
        @SerializedName("d")
        public byte[] ProfileDecryptedHash;

        @SerializedName("i")
        public List<ProfileIdentitySetting> IdentitySettings;

        @SerializedName("t")
        public Long HasAppTime;
    }

    public static class ProfilePublicState extends LDProtocols.LDJSONLoggable {
        /**
         * Features is a plain string list, so its entries are not checked against the
         * FeatureValues constants during deserialization.
         */
        @SerializedName("p")
        public HashMap<String, LDProtocols.LDFeatureSetting> Settings;

        @SerializedName("f")
        public List<String> Features;

        public static class FeatureValues {
            public static final String VALUE_Arcade = "Arcade";
            public static final String VALUE_GameChallenge = "GameChallenge";
            public static final String VALUE_HuaweiTheme = "HuaweiTheme";
            public static final String VALUE_OmletChat = "OmletChat";
            public static final String VALUE_SMSReplacement = "SMSReplacement";
        }
    }

    public static class IdentityHash extends LDProtocols.LDJSONLoggable {
        @SerializedName("t")
        public String Type;

        @SerializedName("h")
        public byte[] Hash;
    }

    public static class Identity extends LDProtocols.LDJSONLoggable {
        @SerializedName("p")
        public String Principal;

        @SerializedName("t")
        public String Type;

        /**
         * Type is a plain String, so these constants are conventions only and any other value
         * deserializes unchanged.
         */
        public static class IdentityTypeValues {
            public static final String VALUE_Email = "email";

            public static final String VALUE_Phone = "phone";

            public static final String VALUE_Facebook = "fb";

            public static final String VALUE_Subscription = "sub";

            public static final String VALUE_OmletId = "omlet";

            public static final String VALUE_Unknown = "unknown";

            public static final String VALUE_Huawei = "huawei";

            public static final String VALUE_Baidu = "baidu";

            public static final String VALUE_Htc = "htc";

            public static final String VALUE_Account = "account";
        }
    }

    /**
     * Enum and Feature declare no fields of their own.
     */
    public static class Enum extends LDProtocols.LDJSONLoggable {

    }

    public static class Feature extends Enum {

    }

    /**
     * Holds LDProtocols.LDIdentity, not the Identity class in this file.
     */
    public static class ProfileIdentitySetting extends LDProtocols.LDJSONLoggable {
        @SerializedName("i")
        public LDProtocols.LDIdentity Identity;
    }

}
