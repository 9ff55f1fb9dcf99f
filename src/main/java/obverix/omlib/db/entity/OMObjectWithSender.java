/*
 * Extends OMObject with the sender's account, name, thumbnail hash and owned flag, under the table
 * name objects_with_sender.
 */
package obverix.omlib.db.entity;

import obverix.omlib.db.util.Column;
import obverix.omlib.db.util.Table;
import obverix.omlib.model.OmletModel;

@Table("objects_with_sender")
public class OMObjectWithSender extends OMObject implements OmletModel.ObjectsWithSender.ObjectWithSenderColumns {
    @Column("senderAccount")
    public String senderAccount;

    @Column("senderName")
    public String senderName;

    @Column("senderThumbnailHash")
    public byte[] senderThumbnailHash;

    @Column("senderOwned")
    public Boolean senderOwned;
}
