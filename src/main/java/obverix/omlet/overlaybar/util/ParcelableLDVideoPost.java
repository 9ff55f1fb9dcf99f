/*
 * Wraps an LDProtocols.LDVideoPost as a Parcelable so a video post can travel between Android
 * components. It follows the same scheme as the screenshot wrapper and adds a thumbnail link and
 * an HLS url. The public constructor copies and defaults fields from the protocol object,
 * writeToParcel writes them in a fixed sequence, and the private Parcel constructor must read them
 * back in exactly that sequence, so both methods change together.
 */
package obverix.omlet.overlaybar.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;

public class ParcelableLDVideoPost implements Parcelable {

    // Fields

    private LDProtocols.LDPostId PostId;
    private String Title;
    private String Description;
    private String BlobLink;
    /**
     * These two fields exist only in the video form; they are written right after BlobLink and
     * must be read back in that same position.
     */
    private String ThumbnailBlob;
    private String HlsUrl;
    private String PosterName;
    private String PosterId;
    private String PosterPictureBlobLink;
    private long CreationDate;
    private long Likes;
    private long Views;
    private Boolean YouLiked;
    /**
     * Filled by either constructor and returned as is by getPostTags, so edits made through the
     * getter affect this post.
     */
    private ArrayList<ParcelableLDPostTag> PostTags = new ArrayList<>();

    // Getters

    public LDProtocols.LDPostId getPostId() { return PostId; }
    public String getTitle() { return Title; }
    public String getDescription() { return Description; }
    public String getBlobLink() { return BlobLink; }
    public String getThumbnailBlob() { return ThumbnailBlob; }
    public String getHlsUrl() { return HlsUrl; }
    public String getPosterName() { return PosterName; }
    public String getPosterId() { return PosterId; }
    public String getPosterPictureBlobLink() { return PosterPictureBlobLink; }
    public long getCreationDate() { return CreationDate; }
    public long getLikes() { return Likes; }
    public long getViews() { return Views; }
    public Boolean getYouLiked() { return YouLiked; }
    public List<ParcelableLDPostTag> getPostTags() { return PostTags; }

    // Using the Longdan

    public ParcelableLDVideoPost(LDProtocols.LDVideoPost videoPost) {
        this.PostId = videoPost.PostId;
        this.Title = videoPost.Title;
        this.Description = videoPost.Description == null ? "" : videoPost.Description;
        this.BlobLink = videoPost.BlobLinkString;
        this.ThumbnailBlob = videoPost.ThumbnailBlobLinkString;
        this.HlsUrl = videoPost.HlsUrl;
        // Example: with PosterName null and an Omlet id present, its Principal becomes the poster
        // name; with both null the name is the literal "(empty)".
        String omletIdPrincipal = videoPost.OmletId == null ? "(empty)" : videoPost.OmletId.Principal;
        this.PosterName = videoPost.PosterName == null ?  omletIdPrincipal : videoPost.PosterName;
        this.PosterId = videoPost.PostId.Poster;
        this.PosterPictureBlobLink = videoPost.PosterProfilePictureLink;
        this.CreationDate = videoPost.CreationDate;
        this.Likes = videoPost.Likes;
        this.Views = videoPost.Views;
        // A missing like state is stored as false, so getYouLiked never returns null for objects
        // built here.
        this.YouLiked = videoPost.YouLiked == null ? false : videoPost.YouLiked;

        for (LDProtocols.LDPostTag postTag : videoPost.PostTags) {
            ParcelableLDPostTag ldPostTag = new ParcelableLDPostTag(postTag);
            PostTags.add(ldPostTag);
        }
    }

    // Parcelable

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.PostId.Poster);
        dest.writeString(this.PostId.PostType);
        // The byte length goes first so the Parcel constructor can allocate the PostId array
        // before reading the bytes; a null byte array would throw here.
        dest.writeInt(this.PostId.PostId.length);
        dest.writeByteArray(this.PostId.PostId);
        dest.writeString(this.Title);
        dest.writeString(this.Description);
        dest.writeString(this.BlobLink);
        dest.writeString(this.ThumbnailBlob);
        dest.writeString(this.HlsUrl);
        dest.writeString(this.PosterName);
        dest.writeString(this.PosterId);
        dest.writeString(this.PosterPictureBlobLink);
        dest.writeLong(this.CreationDate);
        dest.writeLong(this.Likes);
        dest.writeLong(this.Views);
        // Encodes the Boolean as 1 or 0, which the Parcel constructor turns back into true or
        // false.
        dest.writeInt(Boolean.TRUE.equals(this.YouLiked) ? 1 : 0);
        // The tags go last, each through its own Parcelable code, and are restored by readList
        // with that class's loader.
        dest.writeList(this.PostTags);
    }

    public static final Parcelable.Creator<ParcelableLDVideoPost> CREATOR
            = new Parcelable.Creator<ParcelableLDVideoPost>() {
        public ParcelableLDVideoPost createFromParcel(Parcel in) {
            return new ParcelableLDVideoPost(in);
        }

        public ParcelableLDVideoPost[] newArray(int size) {
            return new ParcelableLDVideoPost[size];
        }
    };

    private ParcelableLDVideoPost(Parcel in) {
        this.PostId = new LDProtocols.LDPostId();
        this.PostId.Poster = in.readString();
        this.PostId.PostType = in.readString();
        // The array is sized from the length written just before the bytes, and readByteArray then
        // fills it.
        this.PostId.PostId = new byte[in.readInt()];
        in.readByteArray(this.PostId.PostId);
        this.Title = in.readString();
        this.Description = in.readString();
        this.BlobLink = in.readString();
        this.ThumbnailBlob = in.readString();
        this.HlsUrl = in.readString();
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
