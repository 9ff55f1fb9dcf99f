/*
 * Describes one row of the objects table and also serves as a JSON shape. @Column names the
 * database column and Gson's @SerializedName names the JSON key. Most content fields carry both.
 * The like, comment, parent, status and id-hash fields carry only @Column, and profileVersion and
 * referenceId carry only @SerializedName. Boxed types let every column except none hold null, so
 * absent values stay null rather than 0.
 */
package obverix.omlib.db.entity;

import com.google.gson.annotations.SerializedName;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("objects")
public class OMObject extends OMBase implements OmletModel.Objects.ObjectColumns {
    @Column(name = "_id", primaryKey = true)
    public Long id;

    @Column(name = "messageId", secondaryKey = true)
    public Long messageId;

    @Column("type")
    @SerializedName("type")
    public String type;

    @Column("SenderId")
    public Long senderId;

    @Column("feedId")
    public Long feedId;

    @Column("serverTimestamp")
    @SerializedName("serverTimestamp")
    public Long serverTimestamp;

    @Column(name = "modifiedTimestamp", modificationTimestamp = true)
    public Long modifiedTimestamp;

    @Column("deleted")
    public Boolean deleted;

    @Column("text")
    @SerializedName("text")
    public String text;
    
    /**
     * The field is jsonString, while both the column and the JSON key are json.
     */
    @Column("json")
    @SerializedName("json")
    public String jsonString;
    
    @Column("mimeType")
    @SerializedName("mimeType")
    public String mimeType;

    @Column("thumbnailHash")
    @SerializedName("thumbnailHash")
    public byte[] thumbnailHash;

    @Column("thumbnailWidth")
    @SerializedName("thumbnailWidth")
    public Integer thumbnailWidth;

    @Column("thumbnailHeight")
    @SerializedName("thumbnailHeight")
    public Integer thumbnailHeight;

    /**
     * The JSON keys spell fullSize with a capital S, unlike the fullsize column names, so the two
     * spellings are not interchangeable. The same holds for the width and height below.
     */
    @Column("fullsizeHash")
    @SerializedName("fullSizeHash")
    public byte[] fullsizeHash;

    @Column("fullsizeWidth")
    @SerializedName("fullSizeWidth")
    public Integer fullsizeWidth;

    @Column("fullsizeHeight")
    @SerializedName("fullSizeHeight")
    public Integer fullsizeHeight;

    @Column("gifHash")
    @SerializedName("gifHash")
    public byte[] gifHash;

    @Column("fileHash")
    @SerializedName("fileHash")
    public byte[] fileHash;

    @Column("audioHash")
    @SerializedName("audioHash")
    public byte[] audioHash;

    @Column("noun")
    @SerializedName("noun")
    public String noun;

    @Column("displayTitle")
    @SerializedName("displayTitle")
    public String displayTitle;

    @Column("displayText")
    @SerializedName("displayText")
    public String displayText;

    @Column("displayCaption")
    @SerializedName("displayCaption")
    public String displayCaption;

    @Column("displayThumbnailHash")
    @SerializedName("displayThumbnailHash")
    public byte[] displayThumbnailHash;

    @Column("callback")
    @SerializedName("callback")
    public String callback;

    @Column("webCallback")
    @SerializedName("webCallback")
    public String webCallback;

    @Column("latitude")
    @SerializedName("latitude")
    public Double latitude;

    @Column("longitude")
    @SerializedName("longitude")
    public Double longitude;

    @Column("customName")
    @SerializedName("customName")
    public String customName;

    @Column("payload")
    @SerializedName("payload")
    public byte[] payload;

    @Column("filename")
    @SerializedName("filename")
    public String filename;
    
    @Column("likeCount")
    public Long likeCount;
    
    @Column("encodedLikes")
    public byte[] encodedLikes;
    
    @Column("aggregateLikeCount")
    public Long aggregateLikeCount;
    
    @Column("encodedAggregateLikes")
    public byte[] encodedAggregateLikes;
    
    @Column("commentCount")
    public Long commentCount;
    
    @Column("parentId")
    public Long parentId;

    @Column("serverMetadata")
    public byte[] serverMetadata;

    /**
     * Nullable. See statuses below.
     */
    @Column("messageStatus")
    public Integer messageStatus;

    @Column("outgoingId")
    public Long outgoingId;

    @Column("idHash")
    public Long idHash;

    @SerializedName("profileVersion")
    public Long profileVersion;

    @SerializedName("referenceId")
    public byte[] referenceId;

    /**
     * Statuses for messageStatus: received 0, outbound 1, sent 2, and undeliverable -1. A null
     * messageStatus matches none of them.
     */
    public static final int STATUS_RECEIVED = 0;

    public static final int STATUS_OUTBOUND = 1;

    public static final int STATUS_SENT = 2;

    /**
     * Status value for messages that could not be sent.
     */
    public static final int STATUS_UNDELIVERABLE = -1;

}
