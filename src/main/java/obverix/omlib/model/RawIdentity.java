/*
 * Models an identity as a namespace type plus a value, converts it to the wire LDIdentity and to
 * an MD5-based LDIdentityHash, and maps type labels back to enum constants. The constructors are
 * private, so the create overloads are the way in. The IdentityType overload checks or normalises
 * the value for each type (numeric Facebook ids, lower-cased e-mails, phone numbers normalised for
 * the default locale's country), and for Unknown it chooses between e-mail and phone. An identity
 * whose label matches no type keeps that raw label in unknownType, and getWireType and toString
 * use it in place of the enum label.
 */
package obverix.omlib.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import obverix.longdan.LDProtocols;
import obverix.serialization.SerializationUtils;
import obverix.util.PlatformUtils;

/**
 * Represents an identity as a namespace type and a value.
 * This can be used for identifying users given any one of their accounts
 * (e.g. e-mail address, phone number), or the system.
 */
public class RawIdentity {
    /**
     * Each constant's label is its wire string and is what toString returns; Server's label is
     * "ld:system" rather than a bare namespace.
     */
    public static enum IdentityType {
    	Unknown("unknown") {},
        Server("ld:system") {},
    	Email("email") {},
        Facebook("fb") {},
    	PhoneNumber("phone") {},
    	Subscription("sub") {},
    	OmletId("omlet") {},
        Longdan("ld") {},
        Hashed("hashed") {}
        ;
        
        private final String mLabel;
        IdentityType(String label) {
        	this.mLabel = label;
        }
        
        public String toString() {
        	return mLabel;
        }
    };

    /**
     * Exact, case-sensitive match against each label: "email" gives Email, while "EMAIL", any
     * unmatched string or null gives null.
     */
    public static IdentityType typeForString(String type) {
        if(type == null) return null;
        if (IdentityType.Unknown.toString().equals(type)) {
            return IdentityType.Unknown;
        }
        if (IdentityType.Server.toString().equals(type)) {
            return IdentityType.Server;
        }
        if (IdentityType.Email.toString().equals(type)) {
            return IdentityType.Email;
        }
        if (IdentityType.Facebook.toString().equals(type)) {
            return IdentityType.Facebook;
        }
        if (IdentityType.PhoneNumber.toString().equals(type)) {
            return IdentityType.PhoneNumber;
        }
        if (IdentityType.Subscription.toString().equals(type)) {
            return IdentityType.Subscription;
        }
        if (IdentityType.OmletId.toString().equals(type)) {
            return IdentityType.OmletId;
        }
        if (IdentityType.Longdan.toString().equals(type)) {
            return IdentityType.Longdan;
        }
        if (IdentityType.Hashed.toString().equals(type)) {
            return IdentityType.Hashed;
        }
        return null;
    }
    
    /**
     * The family of the namespace (e.g. e-mail, Facebook, phone, or system).
     */
    public final IdentityType type;
    /**
     * Raw type label, set only by the String constructor and paired with type Unknown; it is null
     * for identities built by the typed constructor.
     */
    public final String unknownType;
    /**
     * The value within the namespace (e.g. someone@mail.example,
     * +15550100000).
     */
    public final String value;

    private RawIdentity(IdentityType type, String value) {
        this.type = type;
        this.value = value;
        this.unknownType = null;
    }
    
    /**
     * Tags the identity Unknown whatever label is passed, which is why getWireType and toString
     * fall back to unknownType.
     */
    private RawIdentity(String unknownType, String value) {
        this.unknownType = unknownType;
        this.value = value;
        this.type = IdentityType.Unknown;
    }

    public LDProtocols.LDIdentity asLdIdentity() {
        LDProtocols.LDIdentity id = new LDProtocols.LDIdentity();
        id.Principal = value;
        id.Type = getWireType();
        return id;
    }

    /**
     * Example: a Server identity gives "ld:system", and an Unknown one created with label "x"
     * gives "x".
     */
    public String getWireType() {
        return (type == IdentityType.Unknown ? unknownType : type.toString());
    }

    /**
     * A Hashed identity already holds a serialised hash in value, so it is parsed from JSON
     * instead of hashed again. Every other type is MD5 of the value's bytes in the platform
     * default charset, typed with the enum label, so an Unknown identity is hashed under the type
     * "unknown" whatever its unknownType.
     */
    public LDProtocols.LDIdentityHash toHashedIdentity() {
        if(type == IdentityType.Hashed) {
            return SerializationUtils.fromJson(value, LDProtocols.LDIdentityHash.class);
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java SE platform must provide, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // A Server identity has a null value and is hashed by its principal, "system".
        byte[] valueBytes = (type == IdentityType.Server ? "system" : value).getBytes();
        messageDigest.update(valueBytes, 0, valueBytes.length);
        LDProtocols.LDIdentityHash idHash = new LDProtocols.LDIdentityHash();
        idHash.Hash = messageDigest.digest();
        idHash.Type = type.toString();
        return idHash;
    }

    /**
     * The key is the default-charset bytes of the hashed identity's toString, so it follows that
     * string form and the MD5 computed above.
     */
    public byte[] asKey() {
        return toHashedIdentity().toString().getBytes();
    }

    @Override
    public String toString() {
        switch(type) {
            case Email:
                return "email:" + value;
            case Facebook:
                return "fb:" + value;
            case PhoneNumber:
                return "phone:" + value;
            case Subscription:
                return "sub:" +  value;
            case OmletId:
                return "omlet:" + value;
            case Hashed:
                return "hashed:" + value;
            case Longdan:
                return "ld:" + value;
            case Server:
                return "ld:system";
            case Unknown:
                return unknownType + ":" + value;
        }
        return null;
    }

    public static RawIdentity create(LDProtocols.LDIdentity identity) {
        return create(identity.Principal, identity.Type);
    }

    /**
     * Deduces the type from the principal alone, through the Unknown branch of the IdentityType
     * overload.
     */
    public static RawIdentity create(String principal) {
        return create(principal, IdentityType.Unknown);
    }

    public static RawIdentity create(String principal, String type) {
        IdentityType idType = typeForString(type);
        if(idType == null || idType == IdentityType.Unknown) {
            return new RawIdentity(type, principal);
        }
        return new RawIdentity(idType, principal);
    }

    public static RawIdentity create(String principal, IdentityType idType) {
        // In the ld namespace, the principal "system" becomes the Server identity, whose value is
        // null.
        if(idType == IdentityType.Longdan) {
            if("system".equals(principal)) {
                return new RawIdentity(IdentityType.Server, null);
            } else {
                return new RawIdentity(IdentityType.Longdan, principal);
            }
        } else if(idType == IdentityType.Hashed) {
            return new RawIdentity(IdentityType.Hashed, principal);
        } else if(idType == IdentityType.Server) {
            return new RawIdentity(IdentityType.Server, null);
        } else if(idType == IdentityType.Facebook) {
            // The result is discarded; parsing only rejects non-numeric ids, and the
            // NumberFormatException propagates to the caller.
            Long.parseLong(principal);
            return new RawIdentity(IdentityType.Facebook, principal);
        } else if(
                idType == IdentityType.Email ||
                (idType == RawIdentity.IdentityType.Unknown &&
                 (principal.indexOf("@") != -1 && principal.indexOf(".") != -1 &&
                  principal.lastIndexOf(".") != principal.length() - 1))) {
            return new RawIdentity(IdentityType.Email, normalizeEmail(principal));
        } else if(
                idType == IdentityType.PhoneNumber ||
                idType == IdentityType.Unknown) {
            // Runs for an explicit PhoneNumber and for any Unknown principal that did not look
            // like an e-mail. If normalisation throws, the exception is swallowed and control
            // reaches the IllegalArgumentException below.
            try {
                String phone = normalizePhone(principal);
                if(phone == null) {
                    // Fall back to the value as given when it can't be normalized.
                    phone = principal;
                }
                return new RawIdentity(IdentityType.PhoneNumber, phone);
            } catch(Exception e) {
                
            }
        } else if(idType == IdentityType.OmletId) {
            return new RawIdentity(IdentityType.OmletId, principal);
        }

        // Reached when phone normalisation throws or when idType is null, since a null type
        // matches none of the branches above.
        throw new IllegalArgumentException("Could not deduce identity type for " + principal);
    }

    static String normalizeEmail(String email) {
        // Locale.ROOT keeps lower-casing independent of the device language; under a Turkish
        // default locale, for example, "I" would otherwise become a dotless i.
        return email.toLowerCase(Locale.ROOT);
    }

    static String normalizePhone(String phone) {
        // Passes the number together with the default locale's country code; create treats a null
        // result as a signal to keep the raw value.
        return PlatformUtils.normalizePhoneNumber(phone, Locale.getDefault().getCountry());
    }
}
