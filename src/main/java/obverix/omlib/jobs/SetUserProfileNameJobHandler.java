/*
 * Job that renames the current user. The local account row is updated as soon as the job is
 * scheduled, and then perform sends the name to the server, which answers with a profile version.
 * If that version is ahead of the stored one, a RefreshPersonalProfileJobHandler is scheduled to
 * pull the full details.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;

public class SetUserProfileNameJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "USER_PROFILE_NAME";

    @SerializedName("name")
    public String name;

    public SetUserProfileNameJobHandler() {
    }

    public SetUserProfileNameJobHandler(final String name) {
        this.name = name;
    }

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
        // The local name changes before the server call, so it shows at once; nothing here reverts
        // it if the call later fails.
        OMAccount myAccount = dbHelper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
        if (myAccount != null) {
            myAccount.name = name;
            dbHelper.updateObject(myAccount);
        }
    }

    @Override
    public boolean onReconstitutedRequest() {
        return false;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        LDProtocols.LDSetProfileNameRequest setProfileNameRequest = new LDProtocols.LDSetProfileNameRequest();
        setProfileNameRequest.Name = name;
        LDProtocols.LDSimpleResponse r = client.msgClient().callSynchronous(setProfileNameRequest, LDProtocols.LDSimpleResponse.class, true);
        // Value arrives as a Double and is truncated to a long, e.g. 7.0 becomes 7.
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
        // with the same dbHelper and postCommit; an equal or lower version does nothing.
        if (myAccount.profileVersion < profileVersion) {
            client.getDurableJobProcessor().scheduleFromDbThread(
                    new RefreshPersonalProfileJobHandler(), false, dbHelper, postCommit);
        }
    }
}
