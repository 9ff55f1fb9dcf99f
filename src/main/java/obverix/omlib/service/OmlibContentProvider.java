/*
 * A read-only ContentProvider over the local Omlib SQLite database that also serves blob files.
 * query maps a URI to a table and an optional id filter, and tags the cursor with that URI.
 * ContentNotificationProvider, handed to the client by LongdanClientHelper, later calls
 * notifyChange on those same URIs, so cursors that observe them see the changes. openFile decodes
 * a blob hash from the URI and may first record a download source for it. It then returns the
 * local file or waits for LongdanClient to fetch it. Insert, update and delete always throw.
 */
package obverix.omlib.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import obverix.util.OMLog;

public class OmlibContentProvider extends ContentProvider {
    /**
     * Default wait for a blob download in openFile; a "timeout" query parameter overrides it.
     */
    public static final int TIMEOUT_SECONDS = 40;

	static final String TAG = "Omlib-CP";

    final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate from the app's package name, so each app embedding the library has its own
     * authority.
     */
    String AUTHORITY;

    private OMSQLiteHelper mDbHelper;

    static final int MATCH_ACCOUNTS = 1;
    static final int MATCH_OBJECTS = 2;
    static final int MATCH_FEED = 3;
    static final int MATCH_FEED_ID = 4;
    static final int MATCH_FEED_MEMBER = 5;
    static final int MATCH_FEED_MEMBER_ID = 6;
    static final int MATCH_OBJECTS_WITH_SENDER = 7;
    static final int MATCH_IDENTITY = 8;
    static final int MATCH_MEMBERS_OF_FEED_ID = 9;
    static final int MATCH_CHAT = 10;
    static final int MATCH_STICKERS = 11;

    public static class Intents {
        public static final String ACTION_OBJECT_PUSHED =
            "obverix.omlib.action.OBJECT_PUSHED";
        public static final String ACTION_OBJECT_RECEIVED =
            "obverix.omlib.action.OBJECT_RECEIVED";

        public static final String EXTRA_OBJECT_ID_ARRAY =
            "obverix.omlib.extra.OBJECT_ID_ARRAY";
        public static final String EXTRA_OBJECT_TYPE_ARRAY =
            "obverix.omlib.extra.OBJECT_TYPE_ARRAY";

        public static final String EXTRA_OBJECT_ID =
            "obverix.omlib.extra.OBJECT_ID";
        public static final String EXTRA_OBJECT_TYPE =
            "obverix.omlib.extra.OBJECT_TYPE";

        public static final String EXTRA_RESULTS =
            "obverix.omlib.extra.RESULTS";
    }

    public static class MimeTypes {
        public static final String ACCOUNT =
            "vnd.android.cursor.item/vnd.obverix.omlib.account";
        public static final String FEED =
            "vnd.android.cursor.item/vnd.obverix.omlib.feed";
    }

	@Override
	public boolean onCreate() {
        AUTHORITY = getAuthority(getContext());
        mDbHelper = OMSQLiteHelper.getInstance(getContext());
        // "#" matches only a numeric segment, so "feeds/abc" gives NO_MATCH and query throws.
        mURIMatcher.addURI(AUTHORITY, "feeds", MATCH_FEED);
        mURIMatcher.addURI(AUTHORITY, "identities", MATCH_IDENTITY);
        mURIMatcher.addURI(AUTHORITY, "feeds/#", MATCH_FEED_ID);
        mURIMatcher.addURI(AUTHORITY, "objects", MATCH_OBJECTS);
        mURIMatcher.addURI(AUTHORITY, "accounts", MATCH_ACCOUNTS);
        mURIMatcher.addURI(AUTHORITY, "feedMembers", MATCH_FEED_MEMBER);
        mURIMatcher.addURI(AUTHORITY, "feedMembers/#", MATCH_FEED_MEMBER_ID);
        mURIMatcher.addURI(AUTHORITY, "objects_with_sender", MATCH_OBJECTS_WITH_SENDER);
        mURIMatcher.addURI(AUTHORITY, "members/#", MATCH_MEMBERS_OF_FEED_ID);
        mURIMatcher.addURI(AUTHORITY, "stickers", MATCH_STICKERS);
        mURIMatcher.addURI(AUTHORITY, "chats", MATCH_CHAT);
		return true;
	}

    /**
     * For example, a package "com.example.app" yields "com.example.app.omlib.provider".
     */
    public static String getAuthority(Context c) {
        return String.format("%s.omlib.provider", c.getPackageName());
    }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        int match = mURIMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The first path segment is used directly as the table name, so "feeds/5" queries "feeds"
        // and "members/5" queries "members"; each registered path must name a real table.
        String table = uri.getPathSegments().get(0);

        // Restrict the selection to the numeric id in the path.
        if (match == MATCH_FEED_ID) {
            // For "feeds/5" this adds "_id=5"; the matcher has already ensured the segment is
            // numeric.
            selection = appendClause(selection, "_id=" + uri.getLastPathSegment());
        } else if (match == MATCH_FEED_MEMBER_ID) {
            // A feedMembers id selects by feedId, not by _id, so it returns all members of that
            // feed.
            selection = appendClause(selection, "feedId=" + uri.getLastPathSegment());
        } else if (match == MATCH_MEMBERS_OF_FEED_ID) {
            selection = appendClause(selection, "feedId=" + uri.getLastPathSegment());
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c;
        c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI so that notifyChange calls from
        // ContentNotificationProvider make observers reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}
    /**
     * Joins with AND, so the caller's selection "read=0" plus "_id=5" gives "read=0 AND _id=5"; a
     * null or empty selection returns the clause alone. The extra 5 in the capacity covers " AND
     * ".
     */
    private String appendClause(String selection, String clause) {
        if (selection == null || selection.isEmpty()) {
            return clause;
        } else {
            StringBuilder sb = new StringBuilder(selection.length() + clause.length() + 5);
            sb.append(selection).append(" AND ").append(clause);
            return sb.toString();
        }
    }

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not allowed");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not allowed");
	}

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Delegates with no cancellation signal, so the download wait can only end on completion
        // or timeout.
        return openFile(uri, mode, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        try {
            final LongdanClient client = LongdanClientHelper.getInstance(getContext());
            // Decoded before any lookup, so a malformed hash fails early and reaches the outer
            // catch as FileNotFoundException.
            final byte[] blobHash = blobHashForUri(uri);

            if (uri.getQueryParameter("blobLink") != null) {
                // Records the link as a source for this blob on the database thread and waits for
                // it. The fetch below can then find a source even when none was stored.
                client.runOnDbThreadAndWait(new DatabaseRunnable() {
                    public void run(final OMSQLiteHelper dbHelper, PostCommit postCommit) {
                        client.Blob.ensureBlobSource(dbHelper, postCommit, blobHash, uri.getQueryParameter("blobLink"), 0L, null, null, null, null, null);
                    }
                });
            }

            File localBlob = client.Blob.getStoragePathForBlobWithHash(blobHash);
            // A blob already on disk is returned at once, read-only, without network work or
            // timeout handling.
            if (localBlob.isFile()) {
                return ParcelFileDescriptor.open(localBlob, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            if ("true".equalsIgnoreCase(uri.getQueryParameter("localOnly"))) {
                throw new FileNotFoundException("Blob not available locally and localOnly requested.");
            }

            String timeoutParam = uri.getQueryParameter("timeout");
            int timeout = TIMEOUT_SECONDS;
            if (timeoutParam != null && !timeoutParam.isEmpty()) {
                // A non-numeric value throws NumberFormatException, which the outer catch turns
                // into FileNotFoundException.
                timeout = Integer.parseInt(timeoutParam);
            }

            // Blocks for up to the timeout in seconds, or until the signal cancels; any failure is
            // caught below.
            File file = client.Blob.getBlobForHashAndWait(blobHash, true, timeout, signal);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException fnfe) {
            // Rethrown as is, so the localOnly message reaches the caller unchanged and is not
            // logged as a failure.
            throw fnfe;
        } catch (Exception ex) {
            OMLog.w(TAG, "Failed to fetch blob", ex);
            // ContentResolver callers only expect FileNotFoundException from openFile, so other
            // errors are wrapped after logging.
            throw new FileNotFoundException(ex.getMessage());
        }
    }

    /**
     * Decodes the last path segment as hex, two characters per byte: "0aFF" gives {0x0a, (byte)
     * 0xff}, and either case is accepted. An odd length throws when reading the missing last
     * character.
     */
    static byte[] blobHashForUri(Uri uri) {
        String s = uri.getLastPathSegment();
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Gathers change events into sets, so repeats within a batch collapse, and turns them into
     * content notifications and broadcasts when flushed. Outside a batch, each queue call flushes
     * at once; after beginNotificationBatch, events build up until releaseNotifications.
     */
    public static class ContentNotificationProvider implements NotificationProvider {
        final Context mContext;
        boolean mObjectsChanged = false;
        Set<Long> mFeeds;
        Set<Long> mFeedMemberFeeds;
        Set<Long> mAccounts;
        Set<OMObject> mPushedObjects;

        /**
         * Cleared by releaseNotifications, so each batch must be started again.
         */
        boolean mBatching;

        public ContentNotificationProvider(Context ctx) {
            mContext = ctx;
            mFeeds = new HashSet<Long>();
            mFeedMemberFeeds = new HashSet<Long>();
            mAccounts = new HashSet<Long>();
            mPushedObjects = new HashSet<OMObject>();
        }

        @Override
        public void beginNotificationBatch() {
            // Not synchronized, unlike the queue methods; it only sets the flag that stops the
            // automatic flush.
            mBatching = true;
        }

        @Override
        public synchronized void queueFeedChangedEvent(OMFeed feed) {
            mFeeds.add(feed.id);
            if (!mBatching) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueObjectPushedEvent(OMObject object) {
            mPushedObjects.add(object);
            if (!mBatching) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueObjectChangedEvent() {
            mObjectsChanged = true;
            if (!mBatching) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueFeedMemberChangedEvent(OMFeedMember member) {
            mFeedMemberFeeds.add(member.feedId);
            if (!mBatching) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void queueAccountChangedEvent(OMAccount account) {
            mAccounts.add(account.id);
            if (!mBatching) {
                releaseNotifications();
            }
        }

        @Override
        public synchronized void releaseNotifications() {
            final Context ctx = mContext;
            final ContentResolver cr = ctx.getContentResolver();

            for (long feedId : mFeeds) {
                cr.notifyChange(OmletModel.Feeds.uriForFeed(ctx, feedId), null);
            }
            if (!mFeeds.isEmpty()) {
                // The chats URI is notified once per flush, however many feeds changed. A batch
                // that queues feed 3 twice and feed 7 once sends two feed notifications and one
                // chats notification.
                cr.notifyChange(OmletModel.Chats.getUri(mContext), null);
            }

            // Members are notified per feed, on the URI for that feed's member list rather than
            // per member.
            for (long fm : mFeedMemberFeeds) {
                cr.notifyChange(OmletModel.FeedMembers.uriForFeed(ctx, fm), null);
            }

            for (long id : mAccounts) {
                cr.notifyChange(OmletModel.Accounts.uriForAccount(ctx, id), null);
            }

            if (!mPushedObjects.isEmpty()) {
                // Ids and types are parallel arrays: index i of each describes the same object, in
                // the set's iteration order.
                long[] objectIds = new long[mPushedObjects.size()];
                String[] objectTypes = new String[mPushedObjects.size()];
                int i = 0;
                for (OMObject o : mPushedObjects) {
                    objectIds[i] = o.id;
                    objectTypes[i] = o.type;
                    i++;
                }
                Intent push = new Intent(Intents.ACTION_OBJECT_PUSHED);
                push.putExtra(Intents.EXTRA_OBJECT_ID_ARRAY, objectIds);
                push.putExtra(Intents.EXTRA_OBJECT_TYPE_ARRAY, objectTypes);
                // Limited to this app's package, so only its own receivers get the ids.
                push.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(push);
            }

            // One flag stands for any object change, so both object URIs and a single
            // ACTION_OBJECT_RECEIVED broadcast go out however many changes were queued.
            if (mObjectsChanged) {
                ctx.getContentResolver().notifyChange(OmletModel.Objects.getUri(mContext), null);
                ctx.getContentResolver().notifyChange(OmletModel.ObjectsWithSender.getUri(mContext), null);
                Intent objectChanged = new Intent(Intents.ACTION_OBJECT_RECEIVED);
                objectChanged.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(objectChanged);
            }

            // All pending state is reset only after every notification above is sent; batching
            // also ends here, so later events flush at once again.
            mFeeds.clear();
            mFeedMemberFeeds.clear();
            mAccounts.clear();
            mPushedObjects.clear();
            mObjectsChanged = false;
            mBatching = false;
        }
    }
}
