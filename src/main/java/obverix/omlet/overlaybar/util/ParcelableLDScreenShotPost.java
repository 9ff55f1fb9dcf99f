/*
 * Turns an LDProtocols.LDScreenShotPost into a Parcelable value that Android can pass between
 * components. The public constructor copies fields from the protocol object and fills in defaults
 * for a missing description, poster name and like state. writeToParcel flattens everything,
 * including the parts of the post id and the tag list, and the private Parcel constructor reads it
 * back field by field in the same order. Adding or reordering a field means changing both of those
 * methods together.
 */
package obverix.omlet.overlaybar.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;

public class ParcelableLDScreenShotPost implements Parcelable {

    // Fields

    private LDProtocols.LDPostId PostId;
    private String Title;
    private String Description;
    private String BlobLink;
    private String PosterName;
    private String PosterId;
    private String PosterPictureBlobLink;
    private long CreationDate;
    private long Likes;
    private long Views;
    private Boolean YouLiked;
    /**
     * Created at declaration so both constructors can append to it; getPostTags returns this same
     * list, so a caller that changes it changes this object.
     */
    private ArrayList<ParcelableLDPostTag> PostTags = new ArrayList<>();

    // Getters

    public LDProtocols.LDPostId getPostId() { return PostId; }
    public String getTitle() { return Title; }
    public String getDescription() { return Description; }
    public String getBlobLink() { return BlobLink; }
    public String getPosterName() { return PosterName; }
    public String getPosterId() { return PosterId; }
    public long getViews() { return Views; }
    public String getPosterPictureBlobLink() { return PosterPictureBlobLink; }
    public long getCreationDate() { return CreationDate; }
    public long getLikes() { return Likes; }
    public Boolean getYouLiked() { return YouLiked; }
    public List<ParcelableLDPostTag> getPostTags() { return PostTags; }

    // Using the Longdan

    public ParcelableLDScreenShotPost(LDProtocols.LDScreenShotPost screenshotPost) {

        // The argument's PostId and PostTags must be non-null, because PostId.Poster is read and
        // the tag loop iterates the list; either null throws NullPointerException. PostId is kept
        // by reference, not copied.
        this.PostId = screenshotPost.PostId;
        this.Title = screenshotPost.Title;
        this.Description = screenshotPost.Description == null ? "" : screenshotPost.Description;
        this.BlobLink = screenshotPost.BlobLinkString;
        // The poster name falls back to the Omlet id's Principal, and to the literal "(empty)"
        // when there is no Omlet id; for example, PosterName null with OmletId null gives
        // "(empty)".
        String omletIdPrincipal = screenshotPost.OmletId == null ? "(empty)" : screenshotPost.OmletId.Principal;
        this.PosterName = screenshotPost.PosterName == null ?  omletIdPrincipal : screenshotPost.PosterName;
        this.PosterId = screenshotPost.PostId.Poster;
        this.PosterPictureBlobLink = screenshotPost.PosterProfilePictureLink;
        this.CreationDate = screenshotPost.CreationDate;
        this.Likes = screenshotPost.Likes;
        this.Views = screenshotPost.Views;
        this.YouLiked = screenshotPost.YouLiked == null ? false : screenshotPost.YouLiked;

        for (LDProtocols.LDPostTag postTag : screenshotPost.PostTags) {
            ParcelableLDPostTag ldPostTag = new ParcelableLDPostTag(postTag);
            PostTags.add(ldPostTag);
        }
    }

    // Parcelable

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The post id is flattened into Poster, PostType, the byte length and the bytes;
        // PostId.PostId must be non-null because its length is read.
        dest.writeString(this.PostId.Poster);
        dest.writeString(this.PostId.PostType);
        // The extra length lets the reader size the array before readByteArray fills it.
        dest.writeInt(this.PostId.PostId.length);
        dest.writeByteArray(this.PostId.PostId);
        dest.writeString(this.Title);
        dest.writeString(this.Description);
        dest.writeString(this.BlobLink);
        dest.writeString(this.PosterName);
        dest.writeString(this.PosterId);
        dest.writeString(this.PosterPictureBlobLink);
        dest.writeLong(this.CreationDate);
        dest.writeLong(this.Likes);
        dest.writeLong(this.Views);
        // A null YouLiked is written as 0, so it comes back as false.
        dest.writeInt(Boolean.TRUE.equals(this.YouLiked) ? 1 : 0);
        // Each tag is written through its own Parcelable implementation; readList in the Parcel
        // constructor needs that class's loader to rebuild them.
        dest.writeList(this.PostTags);
    }

    public static final Parcelable.Creator<ParcelableLDScreenShotPost> CREATOR
            = new Parcelable.Creator<ParcelableLDScreenShotPost>() {
        public ParcelableLDScreenShotPost createFromParcel(Parcel in) {
            return new ParcelableLDScreenShotPost(in);
        }

        public ParcelableLDScreenShotPost[] newArray(int size) {
            return new ParcelableLDScreenShotPost[size];
        }
    };

    private ParcelableLDScreenShotPost(Parcel in) {
        this.PostId = new LDProtocols.LDPostId();
        this.PostId.Poster = in.readString();
        this.PostId.PostType = in.readString();
        // Allocates the array from the length written just before the bytes, so the buffer has the
        // size readByteArray expects.
        this.PostId.PostId = new byte[in.readInt()];
        in.readByteArray(this.PostId.PostId);
        this.Title = in.readString();
        this.Description = in.readString();
        this.BlobLink = in.readString();
        this.PosterName = in.readString();
        this.PosterId = in.readString();
        this.PosterPictureBlobLink = in.readString();
        this.CreationDate = in.readLong();
        this.Likes = in.readLong();
        this.Views = in.readLong();
        this.YouLiked = in.readInt() != 0;
        in.readList(this.PostTags, ParcelableLDPostTag.class.getClassLoader());
    }
}
