/*
 * Keeps local account and identity rows in step with server profiles, and wraps server calls for
 * contact profiles, invitation links and adding contacts. ensureAccountInTransaction and
 * ensureIdentity take the caller's database helper and PostCommit, create or update rows, and
 * queue later work on the PostCommit. An account that is not up to date queues one shared
 * runnable, which schedules a contact profile refresh and then clears the once-per-transaction
 * flag. applyProfileDetails writes the signed-in user's own account row and rebuilds its linked
 * identity rows. Failures from the message client are rethrown as NetworkException, while picture
 * and nickname changes are handed to blob upload and durable jobs.
 */
package obverix.omlib.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMIdentity;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.jobs.ContactProfileRefreshJobHandler;
import obverix.omlib.jobs.SetUserProfileNameJobHandler;
import obverix.omlib.jobs.UploadUserProfilePictureJob;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.util.OMLog;

/**
 * Utilities for identifying users, friends, and other social entities on a service.
 */
public class ClientIdentityUtils {
    private final LongdanClient mClient;

    ClientIdentityUtils(LongdanClient client) {
        mClient = client;
    }

    /**
     * Looks up the account row by name. A new row is marked up to date only when
     * isInterestingAccount rejects the name, so "system" or "legacy" never triggers a refresh.
     * explicitDetails can raise an existing row to ExplicitShow but never lowers it to
     * ImplicitShow.
     */
    public OMAccount ensureAccountInTransaction(String account, OMSQLiteHelper dbHelper, PostCommit pc, boolean explicitDetails) {
        OMAccount a = dbHelper.getObjectByKey(OMAccount.class, account);
        if (a == null) {
            a = new OMAccount();
            a.account = account;
            a.upToDate = !isInterestingAccount(a.account);
            a.display = explicitDetails ? OmletModel.DisplayIdentityType.ExplicitShow.getVal() : OmletModel.DisplayIdentityType.ImplicitShow.getVal();
            dbHelper.insertObject(a);
        } else if (explicitDetails) {
            a.display = OmletModel.DisplayIdentityType.ExplicitShow.getVal();
            dbHelper.updateObject(a);
        }

        // Schedule at most one profile refresh per transaction.
        if (!a.upToDate && !mScheduledRefreshThisTransaction) {
            // The runnable runs only when pc is executed. Until then the flag stays set, so later
            // calls that share the same PostCommit add nothing more.
            pc.add(mScheduleAccountUpdateRunnable);
            mScheduledRefreshThisTransaction = true;
        }
        return a;
    }

    /**
     * The identity row is keyed by systemIdentity.asKey(). An existing row that points at another
     * account is reassigned to associatedAccount and logged; otherwise it is left as is. pc is not
     * used here, and associatedAccount needs a valid id.
     */
    public OMIdentity ensureIdentity(OMSQLiteHelper dbHelper, PostCommit pc, RawIdentity systemIdentity, OMAccount associatedAccount) {
        byte[] identityKey = systemIdentity.asKey();
        OMIdentity appIdentity = dbHelper.getObjectByKey(OMIdentity.class, identityKey);
        if (appIdentity == null) {
            appIdentity = new OMIdentity();
            appIdentity.accountId = associatedAccount.id;
            appIdentity.identityHash = identityKey;
            appIdentity.type = systemIdentity.getWireType();
            appIdentity.value = systemIdentity.value;
            dbHelper.insertObject(appIdentity);
        } else if (appIdentity.accountId != associatedAccount.id) {
            OMLog.w(TAG, "Moving ownership of identity " + systemIdentity.toString());
            appIdentity.accountId = associatedAccount.id;
            dbHelper.updateObject(appIdentity);
        }
        return appIdentity;
    }

    public OMIdentity ensureIdentity(String givenIdentity, OMSQLiteHelper dbHelper, PostCommit pc) { return null; }

    /**
     * Only the exact string "system" and "legacy" in any letter case are excluded. A null account
     * counts as interesting, because equals on a literal returns false for null.
     */
    boolean isInterestingAccount(String a) {
        return !"system".equals(a) && !"legacy".equalsIgnoreCase(a);
    }

    /**
     * Resolves in two lookups: the identity row by its hashed key, then the account row by its
     * accountId. Returns null if either row is missing.
     */
    public String accountForLdIdentity(LDProtocols.LDIdentity identity) {
        OMSQLiteHelper dbh = mClient.getDbHelper();
        OMIdentity id = dbh.getObjectByKey(OMIdentity.class, RawIdentity.create(identity).asKey());
        if (id != null) {
            OMAccount account = dbh.getObjectById(OMAccount.class, id.accountId);
            if (account != null) {
                return account.account;
            }
        }
        return null;
    }

    /**
     * Wraps the account as a Longdan-type identity, so lookupProfileForIdentity takes its Omlet
     * profile branch. Returns null when no profile came back.
     */
    public LDProtocols.LDContactProfile lookupProfileForAccount(String account) throws NetworkException {
        LDProtocols.LDGetContactProfileResponse p = lookupProfileForIdentity(
                RawIdentity.create(account, RawIdentity.IdentityType.Longdan));
        if (p == null) {
            return null;
        }
        return p.ContactProfile;
    }

    /**
     * The pin is sent as the request token and the response is ignored. A LongdanException becomes
     * a NetworkException.
     */
    public void addContactWithPin(String account, String pin) throws NetworkException {
        try {
            LDProtocols.LDMutualAddContactByTokenRequest req = new LDProtocols.LDMutualAddContactByTokenRequest();
            req.Account = account;
            req.Token = pin;
            mClient.msgClient().callSynchronous(req);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * Longdan identities use the Omlet profile request, and the reply is repackaged as an
     * LDGetContactProfileResponse carrying the requested account; a null reply or one without a
     * profile gives null. Other identity types send only the hashed identity and return the server
     * response unchanged.
     */
    public LDProtocols.LDGetContactProfileResponse lookupProfileForIdentity(RawIdentity identity) throws NetworkException {
        try {
            LDProtocols.LDGetContactProfileResponse profile;
            if (identity.type == RawIdentity.IdentityType.Longdan) {
                LDProtocols.LDGetOmletContactProfileRequest request = new LDProtocols.LDGetOmletContactProfileRequest();
                request.RequestedAccount = identity.value;
                LDProtocols.LDGetOmletContactProfileResponse profileResponse = mClient.msgClient()
                        .callSynchronous(request, LDProtocols.LDGetOmletContactProfileResponse.class);
                if (profileResponse != null && profileResponse.ContactProfile != null) {
                    profile = new LDProtocols.LDGetContactProfileResponse();
                    profile.Account = request.RequestedAccount;
                    profile.ContactProfile = profileResponse.ContactProfile;
                } else {
                    profile = null;
                }
            } else {
                LDProtocols.LDGetContactProfileRequest request = new LDProtocols.LDGetContactProfileRequest();
                request.IdentityHash = identity.toHashedIdentity();
                profile = mClient.msgClient().callSynchronous(request,
                        LDProtocols.LDGetContactProfileResponse.class);
            }
            return profile;
        } catch (LongdanException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * The server's Value is converted to a string and parsed as a URI. A malformed value throws
     * NetworkException wrapping the URISyntaxException.
     */
    public URI getInvitationLink() throws NetworkException {
        try {
            LDProtocols.LDGetAddMeLinkRequest req = new LDProtocols.LDGetAddMeLinkRequest();
            LDProtocols.LDSimpleResponse resp =
                    (LDProtocols.LDSimpleResponse)mClient.msgClient().callSynchronous(req, LDProtocols.LDSimpleResponse.class);
            return new URI(resp.Value.toString());
        } catch (LongdanException e) {
            throw new NetworkException(e);
        } catch (URISyntaxException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * The stream is hashed and stored locally first and tagged as JPEG. The upload is then handed
     * to the blob layer with an UploadUserProfilePictureJob, and an IOException from reading the
     * stream propagates.
     */
    public void setUserProfileImage(InputStream is) throws IOException {
        LDObjects.BlobReferenceObj obj = mClient.Blob.saveAndHashBlob(is);
        obj.MimeType = "image/jpeg";
        mClient.Blob.ensureBlobSentToFeed(obj, null, new UploadUserProfilePictureJob(), null);
    }

    /**
     * The name goes out through a durable job, so it may not have reached the server when this
     * returns.
     */
    public void setUserNickname(String name) {
        SetUserProfileNameJobHandler job = new SetUserProfileNameJobHandler(name);
        mClient.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Does nothing when profileDetails is null. The picture's blob source is registered before the
     * version check, so it happens even when the incoming profile is older.
     */
    public void applyProfileDetails(OMSQLiteHelper dbHelper, PostCommit pc,
            LDProtocols.LDProfileDetails profileDetails) {
        if (profileDetails != null) {
            if (profileDetails.ProfilePictureLink != null) {
                mClient.Blob.ensurePermanentBlobSource(dbHelper, pc,
                    profileDetails.ProfilePictureLink, profileDetails.ProfileDecryptedHash,
                    "image/jpeg", null);
            }

            OMAccount myAccount = dbHelper.getObjectByKey(OMAccount.class, mClient.Auth.getAccount());
            boolean accountWasInDb = myAccount != null;
            if (!accountWasInDb) {
                myAccount = new OMAccount();
            }

            // Don't overwrite a newer profile with an older one.
            if (myAccount.profileVersion > profileDetails.Version) {
                // With a local version of 5 and an incoming version of 4 the method stops here.
                // Equal versions, such as 5 and 5, still rewrite the row.
                return;
            }
            myAccount.account = mClient.Auth.getAccount();
            // Marking the row up to date stops ensureAccountInTransaction from queueing a refresh
            // for the user's own account.
            myAccount.upToDate = true;
            myAccount.display = OmletModel.DisplayIdentityType.ExplicitShow.getVal();
            myAccount.thumbnailHash = mClient.Blob.hashFromLongdanUrl(profileDetails.ProfilePictureLink);
            myAccount.name = profileDetails.Name;
            myAccount.hasAppDate = profileDetails.HasAppTime;
            myAccount.profileVersion = profileDetails.Version;
            myAccount.owned = true;
            if (!accountWasInDb) {
                dbHelper.insertObject(myAccount);
            } else {
                dbHelper.updateObject(myAccount);
            }

            // Drop the locally linked identities, then re-add the ones listed in the profile.
            List<RawIdentity> linkedIdentities = mClient.Auth.getLinkedIdentities();
            // Deletion follows the identities the auth layer lists, not the profile. An identity
            // missing from the profile therefore stays deleted, while those still listed are
            // recreated in the loop below.
            for (RawIdentity ri : linkedIdentities) {
                OMIdentity omi = dbHelper.getObjectByKey(OMIdentity.class, ri.asKey());
                dbHelper.deleteObject(omi);
            }
            for (LDProtocols.LDProfileIdentitySetting identitySetting : profileDetails.IdentitySettings) {
                LDProtocols.LDIdentity linkedIdentity = identitySetting.Identity;
                RawIdentity ri = RawIdentity.create(linkedIdentity);
                // Each identity is tied to myAccount, which was inserted or updated just above.
                mClient.Identity.ensureIdentity(dbHelper, pc, ri, myAccount);
            }
            return;
        }
    }

    private static final String TAG = "Omlib";

    /**
     * Set when the refresh runnable is queued and cleared only when that runnable runs.
     */
    private boolean mScheduledRefreshThisTransaction;

    /**
     * Schedules the contact profile refresh job, then resets the flag so that a later transaction
     * can queue the refresh again.
     */
    private final Runnable mScheduleAccountUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            ContactProfileRefreshJobHandler.ensureJobScheduled(mClient);
            mScheduledRefreshThisTransaction = false;
        }
    };
}
