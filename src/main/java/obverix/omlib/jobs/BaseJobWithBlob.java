/*
 * Base for durable jobs that take a blob reference before they are scheduled; the reference is
 * stored in a field serialised as blobRefObj, and reconstituted requests are kept.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDObjects;
import obverix.omlib.client.interfaces.DurableJobHandler;

public abstract class BaseJobWithBlob implements DurableJobHandler {
    @SerializedName("blobRefObj")
    public LDObjects.BlobReferenceObj blobRefObj;

    public final void setBlobRecord(LDObjects.BlobReferenceObj blobRecord) {
        blobRefObj = blobRecord;
    }

    public boolean onReconstitutedRequest() {
        return true;
    }
}
