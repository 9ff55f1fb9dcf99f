/*
 * Extends OsmGroup with join, PIN and location data, and parcels them after the parent's fields.
 * Both the constructor and writeToParcel call the parent first, so the parent's fields lead and
 * the five extra fields follow in a fixed order.
 */
package obverix.osm;

import android.os.Parcel;
import android.os.Parcelable;

public class OsmHotSpot extends OsmGroup {
    public boolean alreadyJoined;
    public boolean requiresPin;
    public boolean hasCoordinates;
    public double latitude;
    public double longitude;

    public OsmHotSpot() {}

    public OsmHotSpot(Parcel in) {
        super(in);
        // Booleans are stored as one byte each, 1 for true and 0 for false; any non-zero byte
        // reads back as true.
        alreadyJoined = in.readByte() != 0;
        requiresPin = in.readByte() != 0;
        hasCoordinates = in.readByte() != 0;
        // Latitude and longitude are always written, even when hasCoordinates is false.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte)(alreadyJoined ? 1 : 0));
        out.writeByte((byte)(requiresPin ? 1 : 0));
        out.writeByte((byte)(hasCoordinates ? 1 : 0));
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    /**
     * This CREATOR hides the parent's, so parcels read through it come back as OsmHotSpot, not
     * plain OsmGroup.
     */
    public static final Parcelable.Creator<OsmHotSpot> CREATOR
            = new Parcelable.Creator<OsmHotSpot>() {
        public OsmHotSpot createFromParcel(Parcel in) {
            return new OsmHotSpot(in);
        }

        public OsmHotSpot[] newArray(int size) {
            return new OsmHotSpot[size];
        }
    };
}
