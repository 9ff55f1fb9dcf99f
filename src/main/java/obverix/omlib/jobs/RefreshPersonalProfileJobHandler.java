/*
 * Job that fetches the current account's profile details from the server and applies them to the
 * local database. It runs on the global slice and does nothing at scheduling time. The name and
 * picture jobs schedule it when the server reports a profile version ahead of the stored one.
 */
package obverix.omlib.jobs;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

/**
 * Get any details we didn't already know about our personal profile.
 */
public class RefreshPersonalProfileJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "USER_PROFILE_DETAILS";

    @Override
    public long getSlice() {
        return DurableJobHandler.GLOBAL_SLICE;
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        return false;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        LDProtocols.LDGetProfileDetailsRequest r = new LDProtocols.LDGetProfileDetailsRequest();
        return client.msgClient().callSynchronous(r, LDProtocols.LDGetProfileDetailsResponse.class);
    }

    @Override
    public void requestComplete(LongdanClient client, Object o, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        LDProtocols.LDGetProfileDetailsResponse response = (LDProtocols.LDGetProfileDetailsResponse) o;
        // The cast relies on perform's response type; a response without details leaves local data
        // unchanged.
        if (response.ProfileDetails == null) {
            return;
        }
        client.Identity.applyProfileDetails(dbHelper, postCommit, response.ProfileDetails);
    }
}
