/*
 * Funnels database work and durable message handling onto one named worker thread, wrapping each
 * job in a SQLite transaction. Callers either submit a DatabaseRunnable, which runs on that thread
 * inside a transaction and a notification batch, or run a ProcessDurableMessagesTask directly
 * inside a transaction they already hold. The task picks a per-type DurableMessageProcessor for
 * each message, skips stale or still-pending copies, and re-queues messages that were deferred on
 * the one just stored. Callbacks gathered through PostCommit go to the client's callback executor
 * once the transaction ends. start() must run before other work, and stop() makes later processing
 * requests log and return.
 */
package obverix.omlib.client;

import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.client.interfaces.RealtimeMessageProcessor;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.helper.SafeRunnable;
import obverix.omlib.processors.AcceptanceChangeProcessor;
import obverix.omlib.processors.AckProcessor;
import obverix.omlib.processors.BlobRefProcessor;
import obverix.omlib.processors.ChatObjectProcessor;
import obverix.omlib.processors.ContactProcessor;
import obverix.omlib.processors.DeleteProcessor;
import obverix.omlib.processors.FeedActivityRealtimeProcessor;
import obverix.omlib.processors.FeedDetailsProcessor;
import obverix.omlib.processors.LastReadProcessor;
import obverix.omlib.processors.LikeProcessor;
import obverix.omlib.processors.MembershipProcessor;
import obverix.omlib.processors.PersonalProfileProcessor;
import obverix.omlib.processors.PictureProcessor;
import obverix.omlib.processors.PublicProfileStateProcessor;
import obverix.omlib.processors.SmsParticipationProcessor;
import obverix.omlib.processors.StoreItemProcessor;
import obverix.util.OMLog;

/**
 * Processes incoming and outgoing omlib messages and
 * dispatches them to type-specific handlers.
 *
 * The processor accepts requests submitted from any thread
 * and will execute them in a managed thread. Database
 * operations will be enclosed in a transaction.
 */
public class LongdanMessageProcessor {
    /**
     * Set once by stop(); volatile so other threads see it, and the request methods check it
     * before queuing or running work.
     */
    private volatile boolean mDiposed;
    public static final String TAG = "Omlib-processor";

    /**
     * Messages waiting for another message to be stored, keyed by that dependency's feedIdTypedId
     * bytes; wrapping in ByteBuffer gives content-based equals and hashCode, which a raw byte[]
     * key would not. Bounded by the LRU cache, so when an entry is evicted its messages are no
     * longer returned for reprocessing.
     */
    final Map<ByteBuffer, ArrayList<LDProtocols.LDMessage>> mDeferredMessages = new LRUCache<ByteBuffer, ArrayList<LDProtocols.LDMessage>>(80);

    /**
     * Message id to the version hashes of local sends still in flight; every access synchronizes
     * on this map itself.
     */
    final Map<Long, List<Long>> mPendingMessageVerions = new HashMap<>();
    private final OMSQLiteHelper mDbHelper;

    /**
     * Static guard set while a task's run() is active, so a second task started inside that run
     * fails fast with IllegalStateException instead of nesting.
     */
    static ProcessDurableMessagesTask sActiveProcessDurableMessagesTask;

    /**
     * Incremented on each task construction to give the task its mJobId.
     */
    static int sJobCount;
    /**
     * LinkedHashMap in access order (third constructor argument true), so get and put move an
     * entry to the newest end and removeEldestEntry drops the least recently used one.
     */
    private class LRUCache<K, V> extends LinkedHashMap<K, V> {
        private int cacheSize;
        public LRUCache(int cacheSize) {
            super(16, 0.75f, true);
            this.cacheSize = cacheSize;
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Evicts once the size after an insert reaches cacheSize, so with 80 the map holds at
            // most 79 entries: the insert that makes the 80th drops the eldest.
            return size() >= cacheSize;
        }
    }

    /**
     * Static registry mapping message Id.Type strings to handlers. Many chat types share one
     * ChatObjectProcessor instance, which matters because batches are tracked per instance: a task
     * holding text and sticker messages calls beginBatch and endBatch on it once.
     */
    private static class DurableMessageProcessors {
        static final HashMap<String, DurableMessageProcessor> sProcessors = new HashMap<String, DurableMessageProcessor>();
        static final DurableMessageProcessor sCustomObjectProcessor = new ChatObjectProcessor();

        static {
            DurableMessageProcessor dbp = sCustomObjectProcessor;
            sProcessors.put("picture", new PictureProcessor());
            sProcessors.put("text", dbp);
            sProcessors.put("comment", dbp);
            sProcessors.put("ilbc", dbp);
            sProcessors.put("location", dbp);
            sProcessors.put("animated_gif", dbp);
            sProcessors.put("canvas", dbp);
            sProcessors.put("app", dbp);
            sProcessors.put("rdl", dbp);
            sProcessors.put("sticker", dbp);
            sProcessors.put("audio", dbp);
            sProcessors.put("video", dbp);
            sProcessors.put("file", dbp);

            sProcessors.put("!contact", new ContactProcessor());
            sProcessors.put("lastRead", new LastReadProcessor());
            sProcessors.put("ack", new AckProcessor());
            sProcessors.put("like", new LikeProcessor());
            sProcessors.put("delete", new DeleteProcessor());
            sProcessors.put("!feed_details", new FeedDetailsProcessor());
            sProcessors.put("!profile", new PersonalProfileProcessor());
            sProcessors.put("!profilePublicState", new PublicProfileStateProcessor());
            sProcessors.put("!itemId", new StoreItemProcessor());
            sProcessors.put("!oobsms", new SmsParticipationProcessor());

            sProcessors.put(LongdanObjTypes.BLOB_REFERENCE, new BlobRefProcessor());
            // A separate instance from the one above, so each reference type gets its own
            // beginBatch/endBatch pair in a task.
            sProcessors.put(LongdanObjTypes.EBLOB_REFERENCE, new BlobRefProcessor());
            sProcessors.put(LongdanObjTypes.MEMBERSHIP, new MembershipProcessor());
            sProcessors.put(LongdanObjTypes.ACCEPTANCE_CHANGE, new AcceptanceChangeProcessor());
        }

        /**
         * Exact lookup first; any unregistered type starting with "+" falls back to the shared
         * chat object processor, so "+x" resolves to it while an unregistered "x" yields null and
         * the message is logged and skipped. The type must be non-null, since startsWith runs
         * after a map miss.
         */
        public static DurableMessageProcessor getProcessorForType(String type) {
            DurableMessageProcessor proc = sProcessors.get(type);
            if (proc != null) return proc;
            if (type.startsWith("+")) return sCustomObjectProcessor;
            return null;
        }
    }

    /**
     * Realtime types have no fallback: only "feedActivity" is registered and anything else returns
     * null.
     */
    private static class RealtimeMessageProcessors {
        static final HashMap<String, RealtimeMessageProcessor> sProcessors = new HashMap<String, RealtimeMessageProcessor>();
        static {
            sProcessors.put("feedActivity", new FeedActivityRealtimeProcessor());
        }

        public static RealtimeMessageProcessor getProcessorForType(String type) {
            return sProcessors.get(type);
        }
    }

    public static final String PROCESSOR_THREAD_NAME = TAG;
    private final LongdanClient mClient;
    /**
     * A single worker thread, so queued jobs run one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public LongdanMessageProcessor(LongdanClient client) {
        mClient = client;
        mDbHelper = client.getDbHelper();
    }

    /**
     * Queues the first job, which renames the worker thread and tells the helper that writes must
     * happen on it; jobs submitted before start() would run on the unnamed thread and fail
     * isProcessorThread().
     */
    public synchronized void start() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDbHelper.setRequiredDbWriteThread(PROCESSOR_THREAD_NAME);
                Thread.currentThread().setName(PROCESSOR_THREAD_NAME);
            }
        });
    }

    /**
     * After stop() the executor rejects submissions by throwing; this catches and logs it,
     * dropping the job. The job is wrapped in SafeRunnable before it is queued.
     */
    private void executeSafely(Runnable r) {
        // Executor may be shutdown during use.
        try {
            mExecutor.submit(new SafeRunnable(r));
        } catch (Exception e) {
            OMLog.w(TAG, "Executor not accepting job", e);
        }
    }

    /**
     * Order matters: the flag goes up first so new requests are refused, then the write-thread
     * requirement is cleared, then shutdownNow interrupts the running job and discards queued
     * ones, waiting up to two seconds; any exception here is ignored.
     */
    public synchronized void stop() {
        mDiposed = true;
        mDbHelper.setRequiredDbWriteThread(null);
        try {
            mExecutor.shutdownNow();
            mExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (Exception e) {}
    }

    /**
     * On the worker thread the action runs inline at once, rather than being queued behind the job
     * that is currently running it, and exceptions are logged; from any other thread it is queued.
     */
    private void processAction(final Runnable r) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }

        if (isProcessorThread()) {
            try {
                r.run();
            } catch (Exception e) {
                OMLog.e(TAG, "Error processing database action", e);
            }
        } else {
            executeSafely(r);
        }
    }

    /**
     * Unlike processAction this always queues, even from the worker thread; when stopped it
     * returns a CancelledFuture whose get() yields null at once.
     */
    private <V> Future<V> processActionAsync(final Callable<V> callable) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return new CancelledFuture<V>();
        } else {
            return mExecutor.submit(callable);
        }
    }

    /**
     * Holds runnables during one transaction and hands them to the client's callback executor when
     * commit() is called; each processDatabaseAction job creates its own instance.
     */
    private class PostCommitRunner implements PostCommit {
        private final List<Runnable> mRunnables = new ArrayList<Runnable>();
        private boolean mCommitted;
        
        /**
         * Once committed, later additions go straight to the callback executor, without the
         * SafeRunnable wrapper.
         */
        public void add(Runnable runnable) {
            if (mCommitted) {
                mClient.getCallbackExecutor().execute(runnable);
            } else {
                mRunnables.add(runnable);
            }
        }

        /**
         * Each held runnable is wrapped in SafeRunnable and passed to the callback executor in the
         * order it was added; the list itself is not cleared.
         */
        public void commit() {
            mCommitted = true;
            final Executor cbe = mClient.getCallbackExecutor();
            for (final Runnable r : mRunnables) {
                cbe.execute(new SafeRunnable(r));
            }
        }
    }
    
    /**
     * Runs a DatabaseRunnable on the worker thread inside one write transaction, with
     * notifications batched around it and PostCommit callbacks released afterwards.
     */
    public void processDatabaseAction(final DatabaseRunnable action) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }

        processAction(new Runnable() {
            PostCommitRunner postCommit = new PostCommitRunner();

            @Override
            public void run() {
                NotificationProvider np = mClient.getNotificationProvider();
                np.beginNotificationBatch();
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    action.run(mDbHelper, postCommit);
                    // Reached only if action.run returns normally; if it throws, the exception is
                    // logged and endTransaction rolls the work back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    OMLog.e(TAG, "Transaction execution failed ", e);
                } finally {
                    db.endTransaction();
                }
                // Notifications are released and post-commit runnables dispatched after
                // endTransaction, whether the action succeeded or rolled back.
                np.releaseNotifications();
                postCommit.commit();
            }
        });
    }

    /**
     * Returns the action's value through a Future. There is no notification batch or PostCommit
     * here and exceptions are not caught: the transaction rolls back in finally and the exception
     * surfaces from Future.get() as an ExecutionException.
     */
    public <V> Future<V> processDatabaseActionAsync(final DatabaseCallable<V> action) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return new CancelledFuture<V>();
        }

        return processActionAsync(new Callable<V>() {
            @Override
            public V call() throws Exception {
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    V r = action.call(mDbHelper);
                    db.setTransactionSuccessful();
                    return r;
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Identifies the worker by the name start() gives it; any thread carrying that name counts.
     */
    public boolean isProcessorThread() {
        return PROCESSOR_THREAD_NAME.equals(Thread.currentThread().getName());
    }

    /**
     * Runs in the caller's transaction on the caller's thread, passing the caller's receipt so
     * shouldProcessMessage sees its hashForSend and treats the message as an outgoing copy.
     */
    public void processDurableMessageForSending(LDProtocols.LDMessage msg, DurableMessageProcessor.ProcessedMessageReceipt receipt, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        processDurableMessageInTransaction(msg, receipt, dbHelper, postCommit);
    }    
    
    public void processDurableMessageFromPush(LDProtocols.LDMessage msg) {
        processDurableMessageFromPush(msg, null);
    }

    /**
     * Marks the receipt as pushed and queues one task through processDatabaseAction. When stopped
     * or no account exists yet, the completion runs at once on the calling thread; otherwise the
     * task adds it to PostCommit, so it runs on the callback executor after the transaction ends.
     */
    public void processDurableMessageFromPush(LDProtocols.LDMessage msg, final Runnable completionRunnable) {
        if (mDiposed || mClient.Auth.getAccount() == null) {
            // getAccount==null means we have yet to setup the account.
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            if (completionRunnable != null) {
                completionRunnable.run();
            }
            return;
        }
        DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
        receipt.pushed = true;
        processDatabaseAction(new ProcessDurableMessagesTask(Collections.singletonList(msg),
                Collections.singletonList(receipt), completionRunnable));
    }

    //also adds a std receipt
    public void processDurableMessageInTransaction(LDProtocols.LDMessage msg, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }

        // Without receipts the task reuses one fresh receipt for every message, so no hashForSend
        // is set and each message is handled as received.
        ProcessDurableMessagesTask task = new ProcessDurableMessagesTask(
                Collections.singletonList(msg));
        task.run(dbHelper, postCommit);
    }


    public void processDurableMessageInTransaction(LDProtocols.LDMessage msg,
            DurableMessageProcessor.ProcessedMessageReceipt receipt,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }

        ProcessDurableMessagesTask task = new ProcessDurableMessagesTask(
                Collections.singletonList(msg),
                Collections.singletonList(receipt));
        task.run(dbHelper, postCommit);
    }

    public void processDurableMessagesInTransaction(List<LDProtocols.LDMessage> msg, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }

        // Runs synchronously in the caller's transaction with one shared default receipt; must not
        // be called while another task's run() is active.
        ProcessDurableMessagesTask task = new ProcessDurableMessagesTask(msg);
        task.run(dbHelper, postCommit);
    }

    /**
     * One batch of durable messages processed inside a transaction owned by whoever calls run();
     * receipts, when given, pair with messages by index.
     */
    class ProcessDurableMessagesTask implements DatabaseRunnable {
        final List<LDProtocols.LDMessage> mMessages;
        final List<DurableMessageProcessor.ProcessedMessageReceipt> mReceipts;
        /**
         * Processors whose beginBatch has been called in this run; a set of instances, so a shared
         * processor appears once.
         */
        final Set<DurableMessageProcessor> mActiveProcessors = new HashSet<DurableMessageProcessor>();
        final Runnable mCompletionRunnable;
        final int mJobId;

        public ProcessDurableMessagesTask(List<LDProtocols.LDMessage> msgs) {
            mMessages = msgs;
            mReceipts = null;
            mCompletionRunnable = null;
            mJobId = sJobCount++;
        }

        public ProcessDurableMessagesTask(List<LDProtocols.LDMessage> msgs, List<DurableMessageProcessor.ProcessedMessageReceipt> receipts) {
            mMessages = msgs;
            mReceipts = receipts;
            mCompletionRunnable = null;
            mJobId = sJobCount++;
        }

        public ProcessDurableMessagesTask(List<LDProtocols.LDMessage> msgs, List<DurableMessageProcessor.ProcessedMessageReceipt> receipts, final Runnable completionRunnable) {
            mMessages = msgs;
            mReceipts = receipts;
            mCompletionRunnable = completionRunnable;
            mJobId = sJobCount++;
        }

        @Override
        public void run(final OMSQLiteHelper dbHelper, PostCommit postCommit) {
            // Once stopped, returns before touching the database.
            if (mDiposed) {
                OMLog.w(TAG, "Message processor has been stopped, voiding request.");
                return;
            }

            // Checked before the guard is set, so a nested task throws here without clearing the
            // outer task's guard.
            if (sActiveProcessDurableMessagesTask != null) {
                throw new IllegalStateException("Cannot stack multiple durable message requests in a single transaction");
            }

            ArrayList<LDProtocols.LDMessage> toReprocess = null;
            sActiveProcessDurableMessagesTask = this;
            try {
                int i = 0;
                // Shared default used for every message when mReceipts is null. With receipts, i
                // advances before any skip, so message k always pairs with receipt k, and the
                // receipt list must be at least as long as the message list.
                DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
                for (LDProtocols.LDMessage msg : mMessages) {
                    if (mReceipts != null) {
                        receipt = mReceipts.get(i++);
                    }
                    // The feed row is ensured first because shouldProcessMessage stores feed.id on
                    // a newly created record.
                    OMFeed feed = mClient.Feed.getOrCreateFeed(dbHelper, postCommit, msg.Feed);
                    // A null result means the message is stale or a pending local send and is
                    // skipped.
                    OMMessage record = shouldProcessMessage(dbHelper, msg, receipt.hashForSend, feed);
                    if (record == null) {
                        if (OMLog.LOG_LEVEL <= 3)
                            OMLog.d(TAG, "Not processing message of type " + msg.Id.Type);
                        continue;
                    }
                    receipt.databaseRecord = record;

                    // Messages deferred until this record existed are removed from the deferred
                    // cache and gathered for a rerun after commit; the first list found serves as
                    // the accumulator for later ones.
                    ArrayList<LDProtocols.LDMessage> deferred =
                            mClient.getMessageProcessor().getMessagesRequiringDependency(record.feedIdTypedId);
                    if (deferred != null) {
                        if (toReprocess == null) {
                            toReprocess = deferred;
                        } else {
                            toReprocess.addAll(deferred);
                        }
                    }

                    if (OMLog.LOG_LEVEL <= 2)
                        OMLog.v(TAG, "got message of type: " + msg.Id.Type);
                    DurableMessageProcessor proc = DurableMessageProcessors.getProcessorForType(msg.Id.Type);
                    // beginBatch is called at most once per processor instance per run, and the
                    // processor is marked active even if beginBatch throws, so endBatch still runs
                    // for it.
                    if (proc != null && !mActiveProcessors.contains(proc)) {
                        try {
                            proc.beginBatch(mClient, dbHelper);
                        } catch (Exception e) {
                            OMLog.e(TAG, "Processor exception in beginBatch for " + msg.Id.Type, e);
                        }
                        mActiveProcessors.add(proc);
                    }
                    if (proc != null) {
                        // Non-deleted messages need an owner to resolve a sender account; deleted
                        // ones may lack one. A skipped message still leaves the row inserted or
                        // updated by shouldProcessMessage.
                        if (msg.Owner == null && !Boolean.TRUE.equals(msg.Deleted)) {
                            if (OMLog.LOG_LEVEL <= 5)
                                OMLog.w(TAG, "Missing owner for msg " + msg.Id);
                            continue;
                        }
                        try {
                            // Deleted is a nullable Boolean, so null counts as not deleted.
                            if (msg.Deleted != null && msg.Deleted) {
                                proc.processDelete(mClient, dbHelper, postCommit, feed, msg, receipt);
                            } else {
                                // Ensures an account row for the owner in the same transaction
                                // before the processor receives it.
                                OMAccount sender = mClient.Identity.ensureAccountInTransaction(msg.Owner, dbHelper, postCommit, false);
                                proc.processMessage(mClient, dbHelper, postCommit, feed, sender, msg, receipt);
                            }
                        } catch (Exception e) {
                            // TODO: should we discard this message to avoid
                            // constantly failing to process it?
                            OMLog.e(TAG, "Processor exception in processing message for " + msg.Id.Type, e);
                        }
                    } else {
                        //no registered processor
                        if (OMLog.LOG_LEVEL <= 3)
                            OMLog.d(TAG, "Not handling msg of type " + msg.Id.Type);
                    }
                }

                // endBatch runs once for each processor activated in the loop, after every
                // message, and a failure is logged without stopping the others.
                for (DurableMessageProcessor p : mActiveProcessors) {
                    try {
                        p.endBatch(mClient, dbHelper, postCommit);
                    } catch (Exception e) {
                        OMLog.e(TAG, "Processor exception in endBatch", e);
                    }
                }
                mActiveProcessors.clear();

                // Goes through PostCommit so the completion runs only after the caller's
                // transaction ends.
                if (mCompletionRunnable != null) {
                    postCommit.add(mCompletionRunnable);
                }

                // Posted after commit, the rerun starts a new task through processDatabaseAction,
                // so it gets its own transaction and does not meet the nesting guard.
                if (toReprocess != null) {
                    final ArrayList<LDProtocols.LDMessage> reprocess = toReprocess;
                    postCommit.add(new Runnable() {
                        @Override
                        public void run() {
                            processDatabaseAction(new ProcessDurableMessagesTask(reprocess, null, null));
                        }
                    });
                }
            } finally {
                // Cleared in finally so an exception from a lookup or processor does not leave the
                // guard set and block every later task.
                sActiveProcessDurableMessagesTask = null;
            }
        }
        
        /**
         * Returns the message's OMMessage row, creating or updating it, or null to skip; a message
         * not yet stored is always inserted and processed.
         */
        OMMessage shouldProcessMessage(OMSQLiteHelper dbh, LDProtocols.LDMessage msg, Long hashForSend, OMFeed linkedFeed) {
            byte[] key = mClient.Feed.makeFeedIdTypedId(msg.Feed, msg.Id);

            OMMessage omMsg = dbh.getObjectByKey(OMMessage.class, key);
            if (omMsg == null) {
                omMsg = new OMMessage();
                omMsg.feedIdTypedId = key;
                omMsg.feedId = linkedFeed.id;
                omMsg.timestamp = msg.Timestamp;
                omMsg.lastHashForSend = hashForSend;
                dbh.insertObject(omMsg);
                return omMsg;
            } else {
                // Known message: received ones are processed only if newer and
                // not a pending local send; sent ones record their send hash
                if (hashForSend == null) {
                    // Received copies must be strictly newer: with 100 stored, an incoming 100 is
                    // skipped, while an incoming 120 is processed and stored as 120.
                    if (omMsg.timestamp >= msg.Timestamp) {
                        return null;
                    }
                    omMsg.timestamp = msg.Timestamp;
                    dbh.updateObject(omMsg);
                    // An echo of a local send still in flight is skipped even though its newer
                    // timestamp was already saved above.
                    if (omMsg.lastHashForSend != null &&
                            isMessagePending(omMsg.id, mClient.Messaging.getHashForSend(msg))) return null;
                } else {
                    // Outgoing copies are processed regardless of timestamp; only the send hash is
                    // recorded.
                    omMsg.lastHashForSend = hashForSend;
                    dbh.updateObject(omMsg);
                }
                return omMsg;
            }
        }
    }


    /**
     * Realtime messages skip the worker thread and transactions: the handler runs on the caller's
     * thread, and unknown types are logged and dropped.
     */
    public void processRealtimeMessage(LDProtocols.LDRealtimeMessage msg) {
        if (mDiposed) {
            OMLog.w(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        RealtimeMessageProcessor proc = RealtimeMessageProcessors.getProcessorForType(msg.Type);
        if (proc == null) {
            OMLog.d(TAG, "Ignoring realtime msg of type " + msg.Type);
        } else {
            proc.processMessage(mClient, msg);
        }
    }

    /**
     * Records one version of a local send as in flight; adding the same hash twice keeps a single
     * entry.
     */
    public void addPendingMessage(long msgId, long msgVersionHash) {
        synchronized (mPendingMessageVerions) {
            List<Long> pending = mPendingMessageVerions.get(msgId);
            if (pending == null) {
                pending = new ArrayList<>();
                mPendingMessageVerions.put(msgId, pending);
            }
            if (!pending.contains(msgVersionHash)) {
                pending.add(msgVersionHash);
            }
        }
    }

    /**
     * True only if this exact hash was added for msgId and not yet removed.
     */
    public boolean isMessagePending(long msgId, long hashToSend) {
        synchronized (mPendingMessageVerions) {
            List<Long> pending = mPendingMessageVerions.get(msgId);
            if (pending == null) {
                return false;
            } else {
                return pending.contains(hashToSend);
            }
        }
    }

    /**
     * Returns true when msgId has no pending versions left, either because none were tracked or
     * the last was just removed: with [a, b], removing a returns false, then removing b returns
     * true and drops the entry.
     */
    synchronized public boolean removePendingMessage(long msgId, long hashToSend) {
        synchronized (mPendingMessageVerions) {
            List<Long> pending = mPendingMessageVerions.get(msgId);
            if (pending == null) {
                return true;
            } else {
                // Boxing selects List.remove(Object), so the matching hash is removed rather than
                // an element by index.
                pending.remove(Long.valueOf(hashToSend));
                if (pending.isEmpty()) {
                    mPendingMessageVerions.remove(msgId);
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Parks a message until the message with the given feedIdTypedId is stored;
     * ProcessDurableMessagesTask.run collects the list when that record is processed.
     */
    public void deferMessageForDependency(LDProtocols.LDMessage message, final byte[] dependencyFeedIdTypedId) {
        ByteBuffer key = ByteBuffer.wrap(dependencyFeedIdTypedId);
        ArrayList<LDProtocols.LDMessage> deferred;
        if (mDeferredMessages.containsKey(key)) {
            deferred = mDeferredMessages.get(key);
        } else {
            deferred = new ArrayList<LDProtocols.LDMessage>();
            mDeferredMessages.put(key, deferred);
        }
        deferred.add(message);
    }

    /**
     * Removes and returns the list, so each deferred group is handed out once; null when nothing
     * waits on that key or its entry was evicted.
     */
    public ArrayList<LDProtocols.LDMessage> getMessagesRequiringDependency(final byte[] dependencyFeedIdTypedId) {
        return mDeferredMessages.remove(ByteBuffer.wrap(dependencyFeedIdTypedId));
    }

    /**
     * Returned instead of a queued Future when the processor is stopped: already done and
     * cancelled, cancel() reports false, and both get() overloads return null immediately rather
     * than throwing.
     */
    private class CancelledFuture<V> implements Future<V> {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return true;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }
    }
}
