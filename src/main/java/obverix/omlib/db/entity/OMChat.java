/*
 * Describes a chat row: it inherits every feed column from OMFeed and adds the last renderable
 * item and the last sender, under the table name chats.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("chats")
public class OMChat extends OMFeed implements OmletModel.Chats.ChatsColumns {
    @Column("lastRenderableType")
    public String lastRenderableType;
    @Column("lastRenderableText")
    public String lastRenderableText;
    /**
     * A primitive long, so it reads 0 rather than null when unset.
     */
    @Column("lastSenderId")
    public long lastSenderId;
    @Column("lastSenderOwned")
    public boolean lastSenderOwned;
    @Column("lastSenderName")
    public String lastSenderName;
    @Column("lastSenderThumbnailHash")
    public byte[] lastSenderThumbnailHash;
}
