/*
 * Job that sets the current user's profile picture from a blob reference held in blobRefObj from
 * BaseJobWithBlob. The local account's thumbnail hash is updated when the job is scheduled.
 * perform then sends the blob link to the server and returns the new profile version. A version
 * newer than the stored one schedules RefreshPersonalProfileJobHandler.
 */
package obverix.omlib.jobs;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;

public class UploadUserProfilePictureJob extends BaseJobWithBlob {
    public static final String TYPE = "USER_PROFILE_BLOB";

    @Override
    public long getSlice() {
        //slice profile name separate from profile image
        return TYPE.hashCode();
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        OMAccount myAccount = dbHelper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
        if (myAccount != null) {
            // The local thumbnail changes before the server call, so it shows at once; a later
            // failure does not undo it.
            myAccount.thumbnailHash = blobRefObj.Hash;
            dbHelper.updateObject(myAccount);
        }
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        LDProtocols.LDSetProfilePictureRequest setProfilePictureRequest = new LDProtocols.LDSetProfilePictureRequest();
        // Only the link string is sent here, while the feed picture job also sends the decrypted
        // hash.
        setProfilePictureRequest.BlobLinkString = blobRefObj.Source;
        LDProtocols.LDSimpleResponse r = client.msgClient().callSynchronous(setProfilePictureRequest, LDProtocols.LDSimpleResponse.class, true);
        // Value arrives as a Double and is truncated to a long, e.g. 12.0 becomes 12.
        Long profileVersion = (long) ((Double) r.Value).doubleValue();
        return profileVersion;
    }

    @Override
    public void requestComplete(LongdanClient client, Object o, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        Long profileVersion = (Long) o;
        if (profileVersion == null) {
            return;
        }

        OMAccount myAccount = dbHelper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
        if (myAccount == null) {
            return;
        }

        // Only a strictly newer server version schedules the refresh, from the database thread
        // with the same dbHelper and postCommit.
        if (myAccount.profileVersion < profileVersion) {
            client.getDurableJobProcessor().scheduleFromDbThread(
                    new RefreshPersonalProfileJobHandler(), false, dbHelper, postCommit);
        }
    }
}
