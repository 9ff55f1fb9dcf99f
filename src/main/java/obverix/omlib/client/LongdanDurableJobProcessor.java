/*
 * Durable jobs are persisted as database rows that hold each handler's JSON. They are queued in
 * memory per slice and run on a four-thread scheduled pool, with at most one runner active at the
 * head of each slice queue. A new job goes scheduleJob → database thread → scheduleFromDbThread,
 * which stores the row, then executeJob, which queues it and submits a JobRunner if the slice was
 * idle. Each runner first waits for the startup loader that start() submits. It then performs the
 * head job and, back on the database thread, either deletes the row and advances the slice or
 * retries later with backoff. mScheduledJobQueues is shared by all of these and guarded by its own
 * monitor; job state is guarded by each PendingJob's monitor.
 */
package obverix.omlib.client;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.CursorReader;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMDurableJob;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.helper.SafeRunnable;
import obverix.omlib.jobs.AwaitableDurableJobHandler;
import obverix.omlib.jobs.BlobUploadJobHandler;
import obverix.omlib.jobs.ContactProfileRefreshJobHandler;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.DirectBlobUploadJobHandler;
import obverix.omlib.jobs.DirectMessageOverwriteJobHandler;
import obverix.omlib.jobs.GcmRegistrationJobHandler;
import obverix.omlib.jobs.LikeMessageOverwriteJobHandler;
import obverix.omlib.jobs.MessageOverwriteJobHandler;
import obverix.omlib.jobs.PushRegistrationJobHandler;
import obverix.omlib.jobs.RefreshPersonalProfileJobHandler;
import obverix.omlib.jobs.SetUserProfileNameJobHandler;
import obverix.omlib.jobs.StoreItemRefreshJobHandler;
import obverix.omlib.jobs.UploadFeedProfilePictureJob;
import obverix.omlib.jobs.UploadUserProfilePictureJob;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

/**
 * Manages the scheduling and execution of durable jobs.
 *
 * A durable job is represented by a JSON serialization of a {@link DurableJobHandler} object
 * inside an {@link OMDurableJob} object.
 *
 * Each job belongs to a slice.  At the most a single job is running from each slice at any given
 * time. Slices allow for blocking of subsequent jobs in a single feed while still allowing
 * unblocked processing of jobs for the rest of the system.
 */
public class LongdanDurableJobProcessor {
    static final String TAG = "Omlib-jobs";
    private final LongdanClient mClient;
    private final ScheduledExecutorService mExecutor;
    /**
     * Maps slice id to its FIFO of queued jobs. A key is created only by executeJob, which submits
     * a runner at the same moment, so a present key means a runner owns that slice; the key is
     * removed once its queue empties.
     */
    final Map<Long, LinkedList<PendingJob>> mScheduledJobQueues = new HashMap<Long, LinkedList<PendingJob>>();
    /**
     * Set only by mLoadUnfinishedJobs, so runners block until start() has run and the loader has
     * finished; wait/notify use the processor's own monitor.
     */
    private boolean mInitialized;

    public LongdanDurableJobProcessor(LongdanClient client) {
        mClient = client;
        // The startup loader, runners and delayed retries all share these four threads.
        mExecutor = Executors.newScheduledThreadPool(4);
    }

    public synchronized void start() {
        mExecutor.execute(mLoadUnfinishedJobs);
    }

    public synchronized void stop() {
        try {
            // shutdownNow interrupts running tasks, and afterwards submissions are rejected and
            // merely logged by executeSafely/scheduleSafely; any failure while waiting up to two
            // seconds is ignored.
            mExecutor.shutdownNow();
            mExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    /**
     * Maps the persisted type string to the class used to rebuild a handler from its JSON; a
     * stored type missing here makes reconstituteRequest throw, and the loader then deletes that
     * row.
     */
    private static class DurableJobHandlers {
        static final HashMap<String, Class<? extends DurableJobHandler>> sProcessors =
            new HashMap<String, Class<? extends DurableJobHandler>>();
        static {
            sProcessors.put("awaitable", AwaitableDurableJobHandler.class);
            sProcessors.put("upload", BlobUploadJobHandler.class);
            sProcessors.put("CONTACT_PROFILE", ContactProfileRefreshJobHandler.class);
            sProcessors.put("CONTROL", ControlMessageJobHandler.class);
            sProcessors.put("direct-upload", DirectBlobUploadJobHandler.class);
            sProcessors.put("msg-direct-overwrite", DirectMessageOverwriteJobHandler.class);
            sProcessors.put("msg-overwrite", MessageOverwriteJobHandler.class);
            sProcessors.put("like-overwrite", LikeMessageOverwriteJobHandler.class);
            sProcessors.put("USER_PROFILE_BLOB", UploadUserProfilePictureJob.class);
            sProcessors.put("gcm-registration", GcmRegistrationJobHandler.class);
            sProcessors.put("push-registration", PushRegistrationJobHandler.class);
            sProcessors.put("USER_PROFILE_DETAILS", RefreshPersonalProfileJobHandler.class);
            sProcessors.put("USER_PROFILE_NAME", SetUserProfileNameJobHandler.class);
            sProcessors.put("FEED_PROFILE_PIC", UploadFeedProfilePictureJob.class);
            sProcessors.put("STORE_ITEM", StoreItemRefreshJobHandler.class);
        }

        /**
         * Returns null for an unknown type.
         */
        public static Class<? extends DurableJobHandler> getHandlerForType(String name) {
            return sProcessors.get(name);
        }
    }

    public void scheduleJob(final DurableJobHandler job) {
        scheduleJob(job, false);
    }

    /**
     * With frontOfSlice the job becomes the slice head, so the next runner for the slice takes it;
     * a job already running is later removed by identity in completeJob, not by position.
     */
    public void scheduleJob(final DurableJobHandler job,final boolean frontOfSlice) {
        mClient.runOnDbThread(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                scheduleFromDbThread(job, frontOfSlice, dbHelper, postCommit);
            }
        });
    }

    /**
     * Runs with the caller's database helper, so it belongs on the database thread. Matching
     * message-overwrite jobs lose their row and queue entry, and the object's messageStatus is set
     * to -1; matching blob-upload jobs are only dropped from the in-memory queue.
     */
    public void cancelSendJobIfExists(OMSQLiteHelper dbHelper, PostCommit postCommit, long objectId) {
        synchronized (mScheduledJobQueues) {
            Iterator<LinkedList<PendingJob>> sliceIterator = mScheduledJobQueues.values().iterator();
            while (sliceIterator.hasNext()) {
                LinkedList<PendingJob> sliceJobs = sliceIterator.next();
                Iterator<PendingJob> iterator = sliceJobs.iterator();
                while(iterator.hasNext()) {
                    PendingJob p = iterator.next();
                    if (p.handler instanceof MessageOverwriteJobHandler) {
                        MessageOverwriteJobHandler messageOverwriteJobHandler = ((MessageOverwriteJobHandler)p.handler);
                        // localObjId is a boxed Long, so the null check must precede the unboxing
                        // comparison.
                        if (messageOverwriteJobHandler.localObjId != null && messageOverwriteJobHandler.localObjId == objectId) {
                            dbHelper.deleteObject(OMDurableJob.class, p.recordId);
                            OMObject obj = dbHelper.getObjectById(OMObject.class, objectId);
                            if (obj != null) {
                                obj.messageStatus = -1;
                                dbHelper.updateObject(obj);
                            }
                            iterator.remove();
                            OMLog.d(TAG, "Send message job cancelled!");
                        }
                    }

                    if (p.handler instanceof BlobUploadJobHandler) {
                        Long blobUploadObjId = ((BlobUploadJobHandler)p.handler).referenceObjId;
                        if (blobUploadObjId != null && blobUploadObjId == objectId) {
                            iterator.remove();
                            OMLog.d(TAG, "blob upload job cancelled!");
                        }
                    }
                }
                // Removing the empty slice key lets the next executeJob for that slice start a
                // fresh runner.
                if (sliceJobs.isEmpty()) {
                    sliceIterator.remove();
                }
            }
        }
    }

    public void scheduleFromDbThread(DurableJobHandler job, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        scheduleFromDbThread(job, false, dbHelper, postCommit);
    }

    /**
     * requestAboutToBeScheduled can refuse the job by throwing, in which case nothing is stored or
     * queued. Otherwise the row is inserted and its id used as the record id, and the job is
     * queued immediately rather than through postCommit.
     */
    public void scheduleFromDbThread(DurableJobHandler job, boolean frontOfSlice, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        try {
            job.requestAboutToBeScheduled(mClient, dbHelper, postCommit);
        } catch (Exception e) {
            OMLog.w(TAG, "Failed to schedule job", e);
            return;
        }

        OMDurableJob durableJob = new OMDurableJob();
        durableJob.type = job.getJobType();
        durableJob.request = SerializationUtils.toJsonString(job);
        dbHelper.insertObject(durableJob);

        executeJob(job, durableJob.id, frontOfSlice);
    }

    /**
     * Example: the first job for slice 7 finds no queue, creates it and submits a runner; a second
     * job for slice 7 is only appended and runs when completeJob advances the slice.
     */
    private void executeJob(DurableJobHandler job, long jobRecordId, boolean frontOfSlice) {
        boolean shouldExecuteJob = false;
        PendingJob pendingJob = new PendingJob(job, jobRecordId);
        Long slice;
        synchronized (mScheduledJobQueues) {
            slice = job.getSlice();
            LinkedList<PendingJob> queue = mScheduledJobQueues.get(slice);
            if (queue == null) {
                shouldExecuteJob = true;
                queue = new LinkedList<PendingJob>();
                mScheduledJobQueues.put(slice, queue);
            }
            if(frontOfSlice) {
                queue.addFirst(pendingJob);
            }
            else {
                queue.addLast(pendingJob);
            }
        }
        if (shouldExecuteJob) {
            executeSafely(new JobRunner(slice));
        }
    }

    /**
     * Execute task, or discard it if shutting down.
     */
    private void executeSafely(Runnable r) {
        try {
            mExecutor.submit(new SafeRunnable(r));
        } catch (Exception e) {
            OMLog.w(TAG, "Executor not accepting job", e);
        }
    }

    /**
     * Schedule task, or discard it if shutting down.
     */
    private void scheduleSafely(JobRunner jobRunner, int backoff, TimeUnit seconds) {
        try {
            mExecutor.schedule(new SafeRunnable(jobRunner), backoff, seconds);
        } catch (Exception e) {
            OMLog.w(TAG, "Executor not accepting job", e);
        }
    }

    /**
     * In-memory queue entry linking a handler to its database row; state is read and changed under
     * this object's monitor, and backoff holds the delay for the next retry.
     */
    class PendingJob {
        final DurableJobHandler handler;
        final long recordId;
        JobState state;
        int backoff;

        final static int MIN_BACKOFF_SEC = 2;
        /**
         * Backoff doubles on each temporary failure: 2, 4, 8, …, 256, then capped at 300 seconds.
         */
        final static int MAX_BACKOFF_SEC = 5 * 60;

        public PendingJob(DurableJobHandler handler, long recordId) {
            this.handler = handler;
            this.recordId = recordId;
            this.state = JobState.Pending;
            this.backoff = MIN_BACKOFF_SEC;
        }
    }

    /**
     * Pending → Running → Done on completion, or Running → Waiting on a temporary failure; a
     * Waiting head runs again from its delayed retry or is reset to Pending by
     * restartJobSlice/restartWaitingJobs.
     */
    private enum JobState {
        Pending,
        Waiting,
        Running,
        Done,
    }

    /**
     * Runs the current head of one slice. The same instance is rescheduled for retries, so mJob is
     * re-read from the queue head each time run starts.
     */
    class JobRunner implements Runnable {
        final long mSliceId;
        PendingJob mJob;

        public JobRunner(long sliceId) {
            mSliceId = sliceId;
        }

        @Override
        public void run() {
            // The unsynchronized read is only a fast path; the loop re-checks under the lock, and
            // an interrupt is logged and waiting continues.
            if (!mInitialized) {
                synchronized (LongdanDurableJobProcessor.this) {
                    while (!mInitialized) {
                        try {
                            LongdanDurableJobProcessor.this.wait();
                        } catch (InterruptedException e) {
                            OMLog.w(TAG, "Job loading interrupted", e);
                        }
                    }
                }
            }

            synchronized (mScheduledJobQueues) {
                LinkedList<PendingJob> queue = mScheduledJobQueues.get(mSliceId);
                if (queue == null || queue.isEmpty()) {
                    OMLog.d(TAG, "Scheduled a worker slice that has no jobs.");
                    return;
                }
                mJob = queue.peek();
            }

            // Several runners can target the same head, such as a delayed retry plus one from
            // restartJobSlice; this check under the job's lock lets only one move it to Running,
            // while Waiting and Pending heads may proceed.
            synchronized (mJob) {
                if (mJob.state == JobState.Running || mJob.state == JobState.Done) {
                    OMLog.d(TAG, "Job handled by another runner.");
                    return;
                }
                mJob.state = JobState.Running;
            }

            OMLog.i(TAG, "Running job " + mJob.handler.getJobType() + " on slice " + mJob.handler.getSlice());

            Object result = null;
            Exception error = null;
            try {
                // perform runs on the pool thread with no locks held, so a slow job blocks only
                // its slice and one thread.
                result = mJob.handler.perform(mClient);
            } catch (Exception e) {
                error = e;
            }

            final Object fResult = result;
            final Exception fErr = error;
            // The outcome is applied on the database thread and this runner waits for it. A
            // non-LongdanException or a permanent LongdanException deletes the row and advances
            // without calling requestComplete; other LongdanExceptions keep the row and retry.
            mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                    if (fErr != null) {
                        if (!(fErr instanceof LongdanException) || ((LongdanException)fErr).isPermanentError()) {
                            // permanent error; no reason to retry
                            dbHelper.deleteObject(OMDurableJob.class, mJob.recordId);
                            OMLog.w(TAG, "Permanent job failure for " + mJob.handler.getJobType(), fErr);
                            completeJob();
                        }
                        else {
                            OMLog.w(TAG, "Temporary job failure for " + mJob.handler.getJobType(), fErr);
                            rescheduleJob();
                        }
                    } else {
                        dbHelper.deleteObject(OMDurableJob.class, mJob.recordId);
                        mJob.handler.requestComplete(mClient, fResult, dbHelper, postCommit);
                        completeJob();
                    }
                }
            });
        }

        /**
         * Marks the job Done, removes it by identity, discards Done entries at the front, drops
         * the slice key if the queue is now empty, and otherwise submits a new runner for the next
         * head. An empty or missing queue here throws IllegalStateException.
         */
        void completeJob() {
            synchronized (mJob) {
                mJob.state = JobState.Done;
            }

            PendingJob nextJob = null;
            synchronized (mScheduledJobQueues) {
                Long slice = mJob.handler.getSlice();
                LinkedList<PendingJob> pending = mScheduledJobQueues.get(slice);
                if (pending == null || pending.size() == 0) {
                    throw new IllegalStateException("Slice queue was voided while executing job");
                }
                pending.removeFirstOccurrence(mJob);
                while (pending.size() > 0) {
                    nextJob = pending.peek();
                    if (nextJob.state == JobState.Done) {
                        nextJob = null;
                        pending.remove();
                    } else {
                        break;
                    }
                }
                if (pending.size() == 0) {
                    mScheduledJobQueues.remove(slice);
                }
            }
            if (nextJob != null) {
                executeSafely(new JobRunner(mSliceId));
            }
        }

        /**
         * Example: the first failure retries after 2 s and stores 4; after a 256 s wait the next
         * is min(512, 300) = 300.
         */
        void rescheduleJob() {
            synchronized (mJob) {
                mJob.state = JobState.Waiting;
            }

            int backoff = mJob.backoff;
            mJob.backoff = Math.min(backoff * 2, PendingJob.MAX_BACKOFF_SEC);
            // Reuses this runner so the retry re-peeks the slice head when it fires.
            scheduleSafely(this, backoff, TimeUnit.SECONDS);
        }
    }

    /**
     * Affects only a head in Waiting: it is reset to Pending with minimum backoff and run at once.
     * Its delayed retry still fires later and, by the state check in run, returns if the job is by
     * then Running or Done.
     */
    public void restartJobSlice(long slice) {
        PendingJob jobToRestart = null;
        synchronized (mScheduledJobQueues) {
            LinkedList<PendingJob> pending = mScheduledJobQueues.get(slice);
            if (pending == null || pending.size() == 0) {
                return;
            }
            PendingJob j = pending.peek();
            // Queue lock then job lock, the same nesting as restartWaitingJobs.
            synchronized (j) {
                if (j.state == JobState.Waiting) {
                    j.state = JobState.Pending;
                    j.backoff = PendingJob.MIN_BACKOFF_SEC;
                    jobToRestart = j;
                }
            }
        }
        if (jobToRestart != null) {
            executeSafely(new JobRunner(slice));
        }
    }

    /**
     * Applies the restartJobSlice reset to every slice whose head is Waiting; runners are
     * submitted only after the locks are released.
     */
    public void restartWaitingJobs() {
        Set<Long> jobsToRestart = new HashSet<Long>();
        synchronized (mScheduledJobQueues) {
            for (long slice : mScheduledJobQueues.keySet()) {
                LinkedList<PendingJob> pending = mScheduledJobQueues.get(slice);
                if (pending == null || pending.size() == 0) {
                    continue;
                }
                PendingJob j = pending.peek();
                synchronized (j) {
                    if (j.state == JobState.Waiting) {
                        j.state = JobState.Pending;
                        j.backoff = PendingJob.MIN_BACKOFF_SEC;
                        jobsToRestart.add(slice);
                    }
                }
            }
        }

        for (long j : jobsToRestart) {
            executeSafely(new JobRunner(j));
        }
    }

    /**
     * Reads every durableJob row in ascending id order, so jobs re-enter their slices in insertion
     * order. Rows that fail to rebuild are deleted; rows whose handler returns false from
     * onReconstitutedRequest stay in the table but are not queued. The finally block sets
     * mInitialized and wakes waiting runners even if loading throws.
     */
    Runnable mLoadUnfinishedJobs = new Runnable() {
        public void run() {
            try {
                OMSQLiteHelper dbh = mClient.getDbHelper();
                String orderBy = "_id asc";
                Cursor c = dbh.getReadableDatabase().query(
                        "durableJob", null, null, null, null, null, orderBy);
                CursorReader<OMDurableJob> cr = dbh.getCursorReader(OMDurableJob.class, c);

                int count = c.getCount();
                List<Long> jobs = new ArrayList<Long>(count);
                List<DurableJobHandler> handlers = new ArrayList<DurableJobHandler>(count);

                // One entity is reused for every row; each id is copied into the list as a value,
                // and each handler is a new object.
                OMDurableJob job = new OMDurableJob();
                while (c.moveToNext()) {
                    cr.readObject(c, job);
                    try {
                        DurableJobHandler h = reconstituteRequest(job);
                        if (h.onReconstitutedRequest()) {
                            jobs.add(job.id);
                            handlers.add(h);
                        }
                    } catch (Exception e) {
                        OMLog.e(TAG, "Failed to reconstitute job", e);
                        dbh.deleteObject(job);
                    }
                }
                c.close();

                // Delivery progress is registered before any restored job is queued to run.
                reconstituteSendingProgress(handlers);

                for (int i = 0; i < jobs.size(); i++) {
                    long jid = jobs.get(i);
                    DurableJobHandler h = handlers.get(i);
                    executeJob(h, jid, false);
                }
            } finally {
                synchronized (LongdanDurableJobProcessor.this) {
                    mInitialized = true;
                    LongdanDurableJobProcessor.this.notifyAll();
                }
            }
        }
    };

    /**
     * Groups upload blob hashes by the object they reference and registers each object for
     * delivery. Example: a message job for object 5 plus two uploads referencing 5 give 5 →
     * [hashA, hashB]; a message job with no uploads registers an empty list.
     */
    private void reconstituteSendingProgress(List<DurableJobHandler> handlers) {
        Map<Long,List<byte[]>> objectAttachmentMap
            = new HashMap<Long, List<byte[]>>();
        for (DurableJobHandler h : handlers) {
            if (h instanceof MessageOverwriteJobHandler) {
                MessageOverwriteJobHandler o = (MessageOverwriteJobHandler)h;
                if (o.localObjId != null && !objectAttachmentMap.containsKey(o.localObjId)) {
                    objectAttachmentMap.put(o.localObjId, new ArrayList<byte[]>());
                }
            }

            if (h instanceof BlobUploadJobHandler) {
                BlobUploadJobHandler b = (BlobUploadJobHandler)h;
                if (b.referenceObjId != null) {
                    List<byte[]> attachments = objectAttachmentMap.get(b.referenceObjId);
                    if (attachments == null) {
                        attachments = new ArrayList<byte[]>();
                        objectAttachmentMap.put(b.referenceObjId, attachments);
                    }
                    attachments.add(b.request.blobHash);
                }
            }
        }

        for (Map.Entry<Long,List<byte[]>> outbound : objectAttachmentMap.entrySet()) {
            mClient.Messaging.notification.registerObjectForDelivery(
                    outbound.getKey(), outbound.getValue());
        }
    }

    /**
     * Unknown types throw IllegalArgumentException, which the loader catches, logs and answers by
     * deleting the row.
     */
    DurableJobHandler reconstituteRequest(OMDurableJob job) {
        Class<? extends DurableJobHandler> clazz =
                DurableJobHandlers.getHandlerForType(job.type);
        if (clazz != null) {
            return SerializationUtils.fromJson(job.request, clazz);
        }
        throw new IllegalArgumentException("Job not found " + job.type);
    }
}
