/*
 * Holds a group's identifier, name, member count and optional thumbnail hash, and moves them
 * through an Android Parcel. The constructor reads fields in exactly the order writeToParcel
 * writes them, and subclasses append their own fields after these.
 */
package obverix.osm;

import android.os.Parcel;
import android.os.Parcelable;

public class OsmGroup implements Parcelable {
    public String identifier;
    public String name;
    public int memberCount;
    public byte[] thumbnailHash;

    public OsmGroup() {}

    public OsmGroup(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        memberCount = in.readInt();
        // The hash is length-prefixed: a 3-byte hash is read as int 3, then three bytes. A zero
        // length leaves thumbnailHash null, so an empty array written earlier comes back as null.
        int thumblen = in.readInt();
        if (thumblen > 0) {
            thumbnailHash = new byte[thumblen];
            in.readByteArray(thumbnailHash);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(identifier);
        out.writeString(name);
        out.writeInt(memberCount);
        if (thumbnailHash == null || thumbnailHash.length == 0) {
            // A null or empty hash is written as length 0 with no bytes following.
            out.writeInt(0);
        } else {
            out.writeInt(thumbnailHash.length);
            out.writeByteArray(thumbnailHash);
        }
    }

    /**
     * Parcelable requires this static CREATOR to rebuild the object through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<OsmGroup> CREATOR
            = new Parcelable.Creator<OsmGroup>() {
        public OsmGroup createFromParcel(Parcel in) {
            return new OsmGroup(in);
        }

        public OsmGroup[] newArray(int size) {
            return new OsmGroup[size];
        }
    };
}
