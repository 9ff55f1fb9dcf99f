/*
 * Carries a post tag's type and value across Android parcels. One constructor copies both from an
 * LDProtocols.LDPostTag, and writeToParcel and the private Parcel constructor write and read the
 * two strings in the same order.
 */
package obverix.omlet.overlaybar.util;

import android.os.Parcel;
import android.os.Parcelable;

import obverix.longdan.LDProtocols;

public class ParcelableLDPostTag implements Parcelable {

    // Fields

    String TagType;
    String Tag;

    // Getters

    public String getTagType() { return TagType; }
    public String getTag() { return Tag; }

    // Using the longdan

    public ParcelableLDPostTag(LDProtocols.LDPostTag postTag) {
        this.TagType = postTag.TagType;
        this.Tag = postTag.Tag;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // TagType must be written before Tag because the Parcel constructor reads them back in
        // that order; either may be null.
        dest.writeString(this.TagType);
        dest.writeString(this.Tag);
    }

    public static final Parcelable.Creator<ParcelableLDPostTag> CREATOR
            = new Parcelable.Creator<ParcelableLDPostTag>() {
        public ParcelableLDPostTag createFromParcel(Parcel in) {
            return new ParcelableLDPostTag(in);
        }

        public ParcelableLDPostTag[] newArray(int size) {
            return new ParcelableLDPostTag[size];
        }
    };

    private ParcelableLDPostTag(Parcel in) {
        this.TagType = in.readString();
        this.Tag = in.readString();
    }
}
