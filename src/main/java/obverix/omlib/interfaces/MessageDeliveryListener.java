package obverix.omlib.interfaces;

/**
 * Controls delivery status listener of an object. Events are posted in a thread chosen
 * by the system.
 */
public interface MessageDeliveryListener {
    public static final long ANY_OBJECT = 0;

    public void onDeliveryComplete(long objectLocalId);
    public void onObjectSent(long objectLocalId);
    public void onObjectDeliveryScheduled(long objectLocalId, int attempt);

    /**
     * Each attachment callback gives the attachment's index and the object's total attachment
     * count.
     */
    public void onAttachmentTransferBegin(long objectLocalId, int attachmentIdx, int attachmentCount);
    public void onAttachmentTransferComplete(long objectLocalId, int attachmentIdx, int attachmentCount);
    public void onAttachmentTransferFailed(long objectLocalId, int attachmentIdx, int attachmentCount);
    /**
     * The byte counts and times let the caller compute transfer rate and completion.
     */
    public void onAttachmentProgress(long objectLocalId, int attachmentIdx, int attachmentCount,
                                     long bytesSent, long bytesTotal, long startTime, long time);
}
