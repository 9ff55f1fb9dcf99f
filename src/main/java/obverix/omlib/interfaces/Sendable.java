package obverix.omlib.interfaces;

import java.util.List;

import obverix.longdan.LDObjects;

/**
 * Describes a message object for sending over the network.
 */
public interface Sendable {
    /**
     * The body is raw bytes. Blob attachments are listed separately.
     */
    public String getType();
    public byte[] getId();
    public byte[] getBody();
    public List<LDObjects.BlobReferenceObj> getAttachments();
}
