/*
 * Job that sets a feed's thumbnail on the server from a blob reference held in blobRefObj from
 * BaseJobWithBlob. It runs on the global slice and does nothing at scheduling or completion.
 * perform sends the blob's link and hash with the feed and returns true when the call does not
 * throw.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

public class UploadFeedProfilePictureJob extends BaseJobWithBlob {
    public static final String TYPE = "FEED_PROFILE_PIC";

    @SerializedName("feed")
    public LDProtocols.LDFeed feed;

    @Override
    public long getSlice() {
        return DurableJobHandler.GLOBAL_SLICE;
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) { }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Boolean perform(LongdanClient client) throws LongdanException {
        LDProtocols.LDSetFeedThumbnailRequest req = new LDProtocols.LDSetFeedThumbnailRequest();
        req.BlobLinkString = blobRefObj.Source;
        req.DecryptedHash = blobRefObj.Hash;
        req.Feed = feed;

        // The response is ignored; failure is signalled only by an exception.
        client.msgClient().callSynchronous(req);

        return true;
    }

    public void requestComplete(LongdanClient client, Object o, OMSQLiteHelper dbHelper,
                                PostCommit postCommit) {
    }
}
