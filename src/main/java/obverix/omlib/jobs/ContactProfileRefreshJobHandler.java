/*
 * Refreshes cached profile data, as a durable job that schedules itself again, for accounts marked
 * not up to date, twenty at a time. perform loads those accounts, most recently modified first. It
 * fetches the contact profile for other accounts, or the profile details for owned accounts, and
 * returns one result per account. requestComplete writes them to the database: it stores
 * identities, names, thumbnails and versions, marks accounts up to date and regenerates feed
 * names. After a full batch or a transient error it schedules another run; otherwise it clears the
 * static flag, so ensureJobScheduled can start a new chain.
 */
package obverix.omlib.jobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.model.RawIdentity;

public class ContactProfileRefreshJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "CONTACT_PROFILE";
    /**
     * Number of accounts per run; a run that returns exactly this many entries triggers another
     * run.
     */
    static final int BATCH_SIZE = 20;

    /**
     * Result for one account: its row id plus the response that was fetched; when both responses
     * are null the fetch failed permanently, and the account is still marked up to date.
     */
    class BatchEntry {
        public long account;
        public LDProtocols.LDGetOmletContactProfileResponse contactProfile;
        public LDProtocols.LDGetProfileDetailsResponse personalProfile;

        public BatchEntry(long account) {
            this.account = account;
        }

        public BatchEntry(long account, LDProtocols.LDGetOmletContactProfileResponse response) {
            this.account = account;
            this.contactProfile = response;
        }
        public BatchEntry(long account, LDProtocols.LDGetProfileDetailsResponse response) {
            this.account = account;
            this.personalProfile = response;
        }
    }

    /**
     * Guarded by the class lock; together with sClientForJob, records whether a refresh chain is
     * running and for which client.
     */
    private static boolean sJobScheduled = false;
    private static LongdanClient sClientForJob;
    /**
     * Set by perform when a fetch fails transiently, and read by requestComplete on the same
     * instance to force another run.
     */
    private volatile boolean mRetry;

    @Override
    public long getSlice() {
        return TYPE.hashCode();
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {

    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        // Loads up to BATCH_SIZE stale accounts, most recently modified first.
        List<OMAccount> accounts = client.getDbHelper().getObjectsByQuery(OMAccount.class, "upToDate=0 ORDER BY modifiedTimestamp DESC LIMIT " + BATCH_SIZE);
        LongdanException lastException = null;
        List<BatchEntry> profiles = new ArrayList<BatchEntry>(accounts.size());
        for (OMAccount acc : accounts){
            // Other accounts use the contact-profile call for that account; owned accounts use a
            // profile-details request that names no account.
            if(!acc.owned) {
                LDProtocols.LDGetOmletContactProfileRequest req = new LDProtocols.LDGetOmletContactProfileRequest();
                req.RequestedAccount = acc.account;
                try {
                    LDProtocols.LDGetOmletContactProfileResponse resp = client.msgClient().callSynchronous(req, LDProtocols.LDGetOmletContactProfileResponse.class);
                    profiles.add(new BatchEntry(acc.id, resp));
                } catch (LongdanException e) {
                    if (e.isPermanentError()) {
                        // Still update the timestamp of the account to avoid retrying on them, all details unknown
                        profiles.add(new BatchEntry(acc.id));
                    } else {
                        // A transient failure adds no entry, so the account stays stale and is
                        // picked up again by the next run.
                        mRetry = true;
                        lastException = e;
                    }
                }
            } else {
                LDProtocols.LDGetProfileDetailsRequest req = new LDProtocols.LDGetProfileDetailsRequest();
                try {
                    LDProtocols.LDGetProfileDetailsResponse resp = client.msgClient().callSynchronous(req, LDProtocols.LDGetProfileDetailsResponse.class);
                    profiles.add(new BatchEntry(acc.id, resp));
                } catch (LongdanException e) {
                    if (e.isPermanentError()) {
                        // Still update the timestamp of the account to avoid retrying on them, all details unknown
                        profiles.add(new BatchEntry(acc.id));
                    } else {
                        mRetry = true;
                        lastException = e;
                    }
                }
            }
        }
        // Throws only when no account produced an entry. For example, with 19 transient failures
        // and 1 permanent one, the single entry is returned and mRetry schedules another run.
        if (lastException != null && profiles.isEmpty()) {
            throw lastException;
        }
        return profiles;
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if(result == null) return;

        List<BatchEntry> entries = (List<BatchEntry>)result;
        Set<Long> refreshedAccounts = new HashSet<Long>();
        for (BatchEntry e : entries) {
            // Owned accounts with fetched details only have those details applied and skip the
            // rest of this loop, including the up-to-date flag and the feed-name refresh.
            OMAccount acc = dbHelper.getObjectById(OMAccount.class, e.account);
            if(acc.owned && e.personalProfile != null) {
                client.Identity.applyProfileDetails(dbHelper, postCommit, e.personalProfile.ProfileDetails);
                continue;
            }
            // Inserts each identity of the contact profile that has no row yet, keyed by
            // RawIdentity.asKey().
            if (e.contactProfile != null && e.contactProfile.ContactProfile!=null && e.contactProfile.ContactProfile.Identities != null) {
                for (LDProtocols.LDIdentity identity : e.contactProfile.ContactProfile.Identities) {
                    RawIdentity rawIdentity = RawIdentity.create(identity);
                    byte[] identityKey = rawIdentity.asKey();
                    if (dbHelper.getObjectByKey(OMIdentity.class, identityKey)==null) {
                        OMIdentity omIdentity = new OMIdentity();
                        omIdentity.identityHash = identityKey;
                        omIdentity.type = rawIdentity.type.toString();
                        omIdentity.value = rawIdentity.value;
                        dbHelper.insertObject(omIdentity);
                    }
                }
            }

            // Reached both for fetched contact profiles and for permanent failures, so both are
            // marked up to date.
            refreshedAccounts.add(acc.id);
            acc.upToDate = true;
            if (e.contactProfile !=null && e.contactProfile.ContactProfile!=null) {
                LDProtocols.LDContactProfile profile = e.contactProfile.ContactProfile;
                acc.name = profile.Name;
                // The thumbnail hash is parsed from the profile picture link; only when a hash is
                // found is the blob source recorded and the blob fetched.
                acc.thumbnailHash = client.Blob.hashFromLongdanUrl(profile.ProfilePictureLink);
                acc.profileVersion = profile.Version;
                acc.hasAppDate = profile.HasAppTime;
                if(acc.thumbnailHash != null) {
                    client.Blob.ensurePermanentBlobSource(dbHelper, postCommit,
                            profile.ProfilePictureLink, profile.ProfileDecryptedHash, "image/jpeg", null);

                    // load the thumbnail locally to avoid an immediate request from the UI thread
                    client.Blob.getBlobForHash(acc.thumbnailHash, false, null, null);
                }
            }
            dbHelper.updateObject(acc);
        }

        // Feed names are regenerated once, for all refreshed accounts together.
        if (!refreshedAccounts.isEmpty()) {
            client.Feed.generateFeedNamesWithMembers(dbHelper, postCommit, refreshedAccounts);
        }

        // With all fetches succeeding, 45 stale accounts are handled in runs of 20, 20 and 5, and
        // only the last run clears the flag; a rescheduled run leaves sJobScheduled true.
        if (entries.size() == BATCH_SIZE || mRetry) {
            client.getDurableJobProcessor().scheduleFromDbThread(new ContactProfileRefreshJobHandler(), false, dbHelper, postCommit);
        } else {
            // Allow a new job to be scheduled for the next round.
            synchronized (ContactProfileRefreshJobHandler.class) {
                sJobScheduled = false;
                sClientForJob = null;
            }
        }
    }

    /**
     * Starts a refresh chain unless one is recorded for a live client; a recorded client that is
     * null or disposed resets the flag. The decision is made under the class lock, and the job is
     * scheduled after the lock is released.
     */
    public static void ensureJobScheduled(LongdanClient client) {
        boolean scheduleJob = false;
        synchronized (ContactProfileRefreshJobHandler.class) {
            if (sClientForJob == null || sClientForJob.isDisposed()) {
                sJobScheduled = false;
            }
            if (!sJobScheduled) {
                sClientForJob = client;
                sJobScheduled = true;
                scheduleJob = true;
            }
        }

        if (scheduleJob) {
            client.getDurableJobProcessor().scheduleJob(new ContactProfileRefreshJobHandler());
        }
    }

    @Override
    public boolean onReconstitutedRequest() {
        return false;
    }
}
