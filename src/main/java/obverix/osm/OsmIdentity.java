/*
 * Pairs an identity kind with its principal string, and parcels the two as an int followed by a
 * string.
 */
package obverix.osm;

import android.os.Parcel;
import android.os.Parcelable;

public class OsmIdentity implements Parcelable {
    /**
     * Values for type; the parcel code does not check that type is one of them.
     */
    public static final int IDENTITY_TYPE_EMAIL = 1;
    public static final int IDENTITY_TYPE_PHONE = 2;
    public static final int IDENTITY_TYPE_FACEBOOK = 3;

    public int type;
    public String principal;

    public OsmIdentity() {}

    /**
     * The read order must match writeToParcel: type first, then principal.
     */
    public OsmIdentity(Parcel in) {
        type = in.readInt();
        principal = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(principal);
    }

    public static final Creator<OsmIdentity> CREATOR
            = new Creator<OsmIdentity>() {
        public OsmIdentity createFromParcel(Parcel in) {
            return new OsmIdentity(in);
        }

        public OsmIdentity[] newArray(int size) {
            return new OsmIdentity[size];
        }
    };
}
