/*
 * Keeps the local feed database in step with the messaging service whenever a session is
 * established. On each session it subscribes, retrying with a growing delay, then resets the work
 * queue and queues every stored feed whose syncMask is nonzero. It then pages through the
 * service's dirty-feed list and records its progress on the device row. Four pool threads take
 * feeds from a priority queue, latest expected activity first, and run one sync step per syncMask
 * bit, each step clearing its bit in the database when done. A set of queued identifiers, a
 * session generation counter and a pending count keep the queue free of duplicates and drive the
 * Running/Finished state posted to listeners.
 */
package obverix.omlib.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import obverix.longdan.LDProtocols;
import obverix.longdan.LDProtocols.LDDirtyFeed;
import obverix.longdan.LDProtocols.LDDirtyFeedsResponse;
import obverix.longdan.LDProtocols.LDFeedStateResponse;
import obverix.longdan.LDProtocols.LDGetDirtyFeedsRequest;
import obverix.longdan.LDProtocols.LDGetFeedStateRequest;
import obverix.longdan.LDProtocols.LDGetMessageByIdRequest;
import obverix.longdan.LDProtocols.LDGetMessageResponse;
import obverix.longdan.LDProtocols.LDGetMessagesBeforeRequest;
import obverix.longdan.LDProtocols.LDGetMessagesByTypeRequest;
import obverix.longdan.LDProtocols.LDGetMessagesResponse;
import obverix.longdan.LDProtocols.LDGetMessagesSinceRequest;
import obverix.longdan.LDProtocols.LDGetMessagesWithContinuationResponse;
import obverix.longdan.LDProtocols.LDInboxDeliveryMessagePush;
import obverix.longdan.LDProtocols.LDInboxDeliveryTerminatedPush;
import obverix.longdan.LDProtocols.LDJSONLoggable;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDMessageDeliveryPush;
import obverix.longdan.LDProtocols.LDMessageTerminatedPush;
import obverix.longdan.LDProtocols.LDPublicChatMessageDeliveryPush;
import obverix.longdan.LDProtocols.LDPublicChatMessageTerminatedPush;
import obverix.longdan.LDProtocols.LDRealtimeMessageDeliveryPush;
import obverix.longdan.LDProtocols.LDTypedId;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.longdan.net.WsRpcConnectionHandler.OnPushListener;
import obverix.longdan.net.WsRpcConnectionHandler.SessionListener;
import obverix.omlib.client.ClientFeedUtils.Acceptance;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.interfaces.SyncStateListener.SyncState;
import obverix.omlib.service.LongdanClientHelper;
import obverix.util.OMLog;

public class LongdanMessageConsumer implements SessionListener {
	private static final String TAG = "LongdanMessageConsumer";
	/**
	 * Pool sizes are equal, so the poller pool never grows beyond the threads started in the
	 * constructor; extra submitted tasks would wait in the unbounded queue.
	 */
	final int CORE_POOL_SIZE = 4;
	final int MAX_POOL_SIZE = 4;
	final long THREAD_KEEPALIVE_SEC = 10;
	/**
	 * Messages gathered from successive since-requests before they are written in one database
	 * transaction; fetchFeedMessagesInternal stops collecting once the running total reaches this.
	 */
	private static final int MAX_CHUNK_SIZE = 250;
	/**
	 * Running message total at which fetchOlderFeedMessagesInternal stops requesting and writes
	 * what it has.
	 */
	private static final int OLDER_DESIRED_CHUNK_SIZE = 100;

	private final LongdanClient mClient;
	private ExecutorService mExecutor;//The single global executor for the MessageConsumer
	private ExecutorService mQueuePollerPool;//The pool for executing the syncing of feeds from the queue
	private OMSQLiteHelper mDBAccess;
	/**
	 * Retry multiplier in steps of 2000 ms, raised by one per failure up to MAX_MULTIPLIER, so
	 * delays run 2 s, 4 s and so on up to 60 s. It is shared by the subscribe retry and
	 * fetchDirtyFeeds, which resets it to 0 on entry and exit.
	 */
	private int mBackoff;
	private final PriorityBlockingQueue<FeedQueueEntry> mQueue;
	/**
	 * Identifiers that are queued or being synced. An identifier is removed only after a
	 * current-generation entry finishes, so a feed cannot be queued twice meanwhile; the session
	 * reset clears it.
	 */
	private final Set<String> mQueuedFeeds;
	private volatile boolean mDisposed;
	public static final int MAX_MULTIPLIER = 30;
	/**
	 * Consumer-sourced entries queued but not yet finished; reaching zero or below switches the
	 * state to Finished.
	 */
	private AtomicInteger mFeedsToSyncPendingCount;
	/**
	 * Bumped on each successful session; every FeedQueueEntry captures the value at creation and
	 * is treated as stale once it differs.
	 */
	private final AtomicInteger mSessionGeneration = new AtomicInteger(0);
	/**
	 * Written under mSyncStateLock but read without it in getSyncState.
	 */
	private SyncState mSyncState;
	
	/**mSyncListeners is a set of listeners that are to be notified when sync status is updated**/
	private final Object mSyncStateLock = new Object();
	private final Set<SyncStateListener> mSyncListeners;
	
	/**
	 * Pollers start here, before start is called, and block in take until entries are queued.
	 */
	public LongdanMessageConsumer(LongdanClient client) {
		mClient = client;
		mSyncListeners = new HashSet<SyncStateListener>();
		mFeedsToSyncPendingCount = new AtomicInteger(0);
		mSyncState = SyncState.Finished;
		mQueue = new PriorityBlockingQueue<FeedQueueEntry>();
		mQueuedFeeds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		mDBAccess = mClient.getDbHelper();
		ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, THREAD_KEEPALIVE_SEC, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		poolExecutor.allowCoreThreadTimeOut(true);
		mQueuePollerPool = poolExecutor;
		// Each core thread runs feedPoller until stop, so the pool has exactly CORE_POOL_SIZE
		// pollers. An exception that escapes feedPoller's catches ends that poller.
		for(int i = 0; i < CORE_POOL_SIZE; i++){
			mQueuePollerPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						feedPoller();
					} catch (Exception e) {
						OMLog.w(TAG, "FeedPoller quit", e);
					}
				}
			});
		}
	}

	/**
	 * Must run before any session callback, since executeSafely submits to the executor created
	 * here. Push receivers and this session listener are registered only once an account connects.
	 */
	public synchronized void start() {
		mExecutor = Executors.newSingleThreadExecutor();
		mClient.Auth.addAccountConnectedListener(new OnAccountConnectedListener() {
			@Override
			public void onAccountConnected(String accountId) {
				OMLog.d(TAG, "got account async");
				registerPushReceivers();
				mClient.msgClient().addSessionListener(LongdanMessageConsumer.this);
			}
		});
	}

	private void registerPushReceivers() {
		mClient.msgClient().addPushReceiver(LDMessageDeliveryPush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG,"Push received: " + "LDMessageDeliveryPush");
				// Durable pushes go straight to the message processor on the push thread, outside
				// the feed queue.
				mClient.getMessageProcessor().processDurableMessageFromPush(((LDMessageDeliveryPush)request).Message);
			}
		});
		mClient.msgClient().addPushReceiver(LDInboxDeliveryMessagePush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG,"Push received: " + "LDInboxDeliveryMessagePush");
				mClient.getMessageProcessor().processDurableMessageFromPush(((LDInboxDeliveryMessagePush)request).Message);
			}
		});
		mClient.msgClient().addPushReceiver(LDPublicChatMessageDeliveryPush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG,"Push received: " + "LDPublicChatMessageDeliveryPush");
				mClient.getMessageProcessor().processDurableMessageFromPush(((LDPublicChatMessageDeliveryPush)request).Message);
			}
		});
		
		mClient.msgClient().addPushReceiver(LDRealtimeMessageDeliveryPush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG, "Push received: " + "LDRealtimeMessageDeliveryPush");
				// Realtime messages take a separate processor path from the durable ones above.
				mClient.getMessageProcessor().processRealtimeMessage(((LDRealtimeMessageDeliveryPush)request).Message);
			}
		});
		
		mClient.msgClient().addPushReceiver(LDInboxDeliveryTerminatedPush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG,"Push received: " + "LDInboxDeliveryTerminatedPush");
				triggerResync();
			}
		});
		mClient.msgClient().addPushReceiver(LDMessageTerminatedPush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG,"Push received: " + "LDMessageTerminatedPush");
				notifySubscriptionFail();
			}
		});
		mClient.msgClient().addPushReceiver(LDPublicChatMessageTerminatedPush.class, new OnPushListener() {
			@Override
			public void onPushReceived(LDJSONLoggable request) {
				OMLog.d(TAG,"Push received: " + "LDPublicChatMessageTerminatedPush");
				notifySubscriptionFail();
			}
		});
	}

	private void triggerResync() {
	}

	private void notifySubscriptionFail() {
	}

	/**
	 * Returns false instead of throwing so onSessionEstablished can schedule a retry.
	 */
	private boolean doSubscribe() {
		try {
			mClient.msgClient().callForSubscribe(new LDProtocols.LDSubscribeForAccountInboxRequest());
			return true;
		} catch (LongdanException e) {
			OMLog.e(TAG, "error subscribing", e);
		}
		return false;
	}

	public synchronized void stop() {
		// Pollers check this between entries; shutting down the pool wakes one blocked in take.
		mDisposed = true;
		mQueuePollerPool.shutdownNow();
		try {
			mExecutor.shutdownNow();
			mExecutor.awaitTermination(2, TimeUnit.SECONDS);
		} catch (Exception e){
		}
	}

	/**
	 * Submission failures, such as after stop has shut the executor down, are logged and the job
	 * dropped.
	 */
	private void executeSafely(Runnable r) {
		try {
			mExecutor.submit(r);
		} catch (Exception e) {
			OMLog.w(TAG, "Executor not accepting job", e);
		}
	}
	
	/**
	 * Listeners run later on the client's callback executor, not on the caller's thread.
	 */
	public void postSyncStateChanged(final SyncState state) {
		try{
			mClient.getCallbackExecutor().execute(new Runnable() {
				@Override
				public void run() {
					final Set<SyncStateListener> currentListeners;
					synchronized (mSyncStateLock) {
						// Copying under the lock lets listeners add or remove listeners without
						// modifying the set being iterated.
						currentListeners = new HashSet<SyncStateListener>(mSyncListeners);
					}
					for(SyncStateListener l : currentListeners) {
						l.onSyncStateChanged(state);
					}
				}
			});
		} catch (Exception e){
			OMLog.e(TAG, "Could not post sync callback");
		}
	}
	
	public void addSyncStateListener(SyncStateListener listener) {
		synchronized (mSyncStateLock) {
			mSyncListeners.add(listener);
			// Posts the current state to every registered listener, the new one included, so it
			// learns the state without waiting for a change.
			postSyncStateChanged(mSyncState);
		}
	}
	
	public void removeSyncStateListener(SyncStateListener listener) {
		synchronized (mSyncStateLock) {
			mSyncListeners.remove(listener);
		}
	}

	/**
	 * Unsynchronised read of the last state set by setSyncState.
	 */
	public SyncState getSyncState() {
		return mSyncState;
	}

	/**
	 * Setting the state and queuing its notification under one lock keeps notifications in the
	 * same order as the updates.
	 */
	private void setSyncState(SyncState state) {
		synchronized (mSyncStateLock) {
			mSyncState = state;
			postSyncStateChanged(state);
		}
	}
	
	@Override
	public void onSessionEstablished(final WsRpcConnectionHandler conn) {
		// Runs on the single-thread executor, so session setups, retries and dirty-feed catch-ups
		// never overlap with each other.
		executeSafely(new Runnable() {
			@Override
			public void run() {
				OMLog.d(TAG, "Session established to message client");
				boolean subscribeSuccess = doSubscribe();
				if(!subscribeSuccess) {
					if(OMLog.LOG_LEVEL <= 5) {
						OMLog.w(TAG,"subscribe failed, sleeping for: "+(mBackoff*2)+" seconds then trying again.");
					}
					if(mBackoff < MAX_MULTIPLIER){
						mBackoff++;
					}
					// Example: first failure raises mBackoff from 0 to 1 and retries after 2000
					// ms; after 30 failures each retry waits 60000 ms. The retry resubmits the
					// whole setup through onSessionEstablished.
					mClient.getTimer().schedule(new TimerTask() {
						public void run() {
							//retry
							onSessionEstablished(conn);
						}
					}, 2000 * mBackoff);
				} else {
					mClient.msgClient().incrementInterest();
					try {
						// The generation is bumped before the queue and set are cleared, so
						// entries pollers are still working on become stale and will not touch the
						// new counts or set.
						mSessionGeneration.incrementAndGet();
						mFeedsToSyncPendingCount.set(0);
						mQueue.clear();
						mQueuedFeeds.clear();
						// Every feed with unfinished sync bits is requeued before the dirty-feed
						// query, whose results are then skipped by the duplicate check if already
						// queued.
						List<OMFeed> currentDBFeeds = mDBAccess.getObjectsByQuery(OMFeed.class, "syncMask != 0");
						enqueueFeedsForFetch(currentDBFeeds, true/*from consumer*/);
						fetchDirtyFeeds();
					} finally {
						// The interest count taken above is released in finally, so it is dropped
						// even when the reset or catch-up throws.
						mClient.msgClient().decrementInterest();
					}
				}
			}
		});
	}
	
	/**
	 * Fetch dirty feeds and enqueue for sync
	 */
	private void fetchDirtyFeeds() {
		// Progress lives on the device row: phase one reads forward from feedSyncEnd until a
		// response is not Partial; phase two reads from feedSyncStart and repeats until
		// feedSyncStart reaches feedSyncSplit.
		mBackoff = 0;
		boolean caughtUp = false;
		boolean needsBackoff = false;
		// Exits on a permanent error, on interruption during backoff, or once phase two has
		// nothing left below the split.
		while(true) {
			if(needsBackoff) {
				if(OMLog.LOG_LEVEL <= 3) {
					OMLog.d(TAG,"needs backoff, sleeping for: "+(mBackoff*2)+" seconds");
				}
				if(mBackoff < MAX_MULTIPLIER){
					mBackoff++;
				}
				try {
					Thread.sleep(2000 * mBackoff);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				needsBackoff = false;
			}
			OMDevice device = mDBAccess.getObjectById(OMDevice.class, OMDevice.DEVICE_ROW_ID);
			
			// A one-element array so the anonymous DatabaseRunnable below can raise the value it
			// carries.
			final long lastSyncedTime[] = new long[1];
			if(OMLog.LOG_LEVEL <= 3) {
				OMLog.d(TAG,"caughtup: " + caughtUp + " feedSyncStart: " + device.feedSyncStart + " feedSyncSplit: " + device.feedSyncSplit);
			}
			// Example: feedSyncStart 100 and feedSyncSplit 500 after catch-up sends Since = 100; a
			// start of 500 or more ends the loop.
			if(!caughtUp) {
				lastSyncedTime[0] = device.feedSyncEnd;
			} else {
				if(device.feedSyncStart < device.feedSyncSplit) {
					lastSyncedTime[0] = device.feedSyncStart;
				} else {
					break;
				}
			}
			
			LDGetDirtyFeedsRequest dirtyFeedsRequest = new LDGetDirtyFeedsRequest();
			dirtyFeedsRequest.Since = lastSyncedTime[0];
			
			// Snapshot of the phase, since the runnable needs an effectively final value.
			final boolean amCaughtUp = caughtUp;
			
			try {
	  			final LDDirtyFeedsResponse response = (LDDirtyFeedsResponse) mClient.msgClient().callSynchronous(dirtyFeedsRequest, LDDirtyFeedsResponse.class, true);
	  				
	  			if(OMLog.LOG_LEVEL <= 3) {
	  				OMLog.d(TAG,"got dirty feeds resp: "+response);
	  			}
	  			
	  			// Filled by prepending, so enqueueFeedsForFetch, which walks backwards, queues
	  			// feeds in response order: Dirty A, B, C gives list C, B, A and queue order A, B,
	  			// C.
	  			List<OMFeed> feedsToFetch = new LinkedList<OMFeed>();
	  			
	  			mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
					@Override
					public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
						for(LDDirtyFeed dirtyFeed : response.Dirty) {
	  						lastSyncedTime[0] = Math.max(lastSyncedTime[0], dirtyFeed.LastWriteTime);
	  						// In phase two, entries written after the split were already covered
	  						// by phase one, so processing of this response stops at the first one
	  						// past it; lastSyncedTime has already been raised to its time.
	  						if(amCaughtUp && dirtyFeed.LastWriteTime > device.feedSyncSplit) break;
	  						OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, dirtyFeed.Feed);
							boolean wasInDb = feed != null;
	  						if(feed == null) {
	  							feed = new OMFeed();
								// 31 sets bits 1, 2, 4, 8 and 0x10, so feedPoller runs every step
								// except older-message paging for a feed seen for the first time;
								// shouldFullSync can add 0x20 for that.
								feed.syncMask = 31;
								feed.identifier = dirtyFeed.Feed.toString();
								feed.kind = dirtyFeed.Feed.Kind;
								feed.expired = true;
	              				// Timestamps are milliseconds times 1000, the same scale as the
	              				// check in fetchFeedMessagesInternal. The start is 14 days back
	              				// (SYNC_WINDOW_MS).
	              				feed.newestFromService = 1000*(System.currentTimeMillis() - LongdanClientHelper.SYNC_WINDOW_MS);
	              				feed.oldestFromService = feed.newestFromService;
								if (mClient.Feed.shouldFullSync(feed)) {
									feed.syncMask |= 0x20;
								}
	  						}
							Acceptance acceptance = mClient.Feed.getAcceptanceFromString(dirtyFeed.Acceptance);
	  						feed.acceptance = acceptance.ordinal();
	  						feed.hasWriteAccess = true; //assume write access until a request says otherwise
	  						// Used both as the queue priority and in fetchFeedMessagesInternal to
	  						// decide whether bit 1 may be cleared.
	  						feed.approximateDirtyTime = dirtyFeed.LastWriteTime + response.Window;
	  						feed.syncMask |= 1;
	  						// Bit 1 is set and bit 2 cleared because the dirty entry already
	  						// supplied the acceptance that fetchFeedState would fetch.
	  						feed.syncMask &= ~2;
	              			// A blocked feed loses its message fetch bit; if no other bit remains,
	              			// the row is neither stored nor queued.
	              			if(acceptance == Acceptance.Blocked) {
	              				feed.syncMask &= (~1);
	              				if(feed.syncMask == 0) continue; //don't bother storing this feed
	              			}
	              			// Removed feeds are deleted and not queued.
	              			if(acceptance == Acceptance.Removed) {
	              				dbHelper.deleteObject(feed);
	              			} else {
	          					feedsToFetch.add(0, feed);
	              				if(wasInDb) {
	              					dbHelper.updateObject(feed);
	              				} else {
	              					dbHelper.insertObject(feed);
	              				}
	              			}
	  					}
					}
	  			});
	  			
	  			// Queued with fromConsumer true, so each one not already queued counts toward the
	  			// pending total and keeps the state Running.
	  			enqueueFeedsForFetch(feedsToFetch, true/*from consumer*/);
		
	  			final boolean wasCaughtUp = caughtUp;
	  			final long deviceLastSyncTime = lastSyncedTime[0];
	  			// Progress is saved after the feeds are queued, so a failure before this point
	  			// repeats the same range on the next pass.
	  			mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
					@Override
					public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
						OMDevice device = dbHelper.getObjectById(OMDevice.class, OMDevice.DEVICE_ROW_ID);
						// Phase one moves feedSyncEnd only past the split; phase two sets
						// feedSyncStart to the split when complete, or to the highest write time
						// read when Partial.
						if(!wasCaughtUp) {
							if(deviceLastSyncTime > device.feedSyncSplit) {
								device.feedSyncEnd = deviceLastSyncTime;
							}
						} else {
							if(!Boolean.TRUE.equals(response.Partial)) {
								device.feedSyncStart = device.feedSyncSplit;
							} else {
								device.feedSyncStart = deviceLastSyncTime;
							}
						}
						dbHelper.updateObject(device);
					}
	  			});
				// A complete response moves phase one to phase two; a Partial one repeats the
				// current phase from the saved point.
				if(!Boolean.TRUE.equals(response.Partial)) {
					caughtUp = true;
				}
			} catch(LongdanException e) {
				// Permanent errors end catch-up and report Finished; temporary ones sleep with
				// backoff and repeat the same request.
				if(e.isPermanentError()) {
					setSyncState(SyncState.Finished);
					OMLog.e(TAG, "catchup failed permanently", e);
					mBackoff = 0;
					break;
				}
				OMLog.e(TAG, "catchup failed temporarily", e);
				needsBackoff = true;
			}

			OMLog.d(TAG,"putting sync time: " + lastSyncedTime);
		}
		mBackoff = 0;
	}

	/**
	 * Walks backwards; see the note where feedsToFetch is filled for the resulting order.
	 */
	public void enqueueFeedsForFetch(List<OMFeed> feeds, boolean fromConsumer){
		for(int i=feeds.size()-1;i>=0;i--) {
			enqueueFeedForFetch(feeds.get(i), fromConsumer);
		}
	}
	
	/**
	 * A feed already queued or in progress is ignored, so its priority and source flag stay as
	 * first queued.
	 */
	public void enqueueFeedForFetch(OMFeed feed, boolean isFromConsumer) {
		// Set.add is atomic on the concurrent set, so when several threads enqueue the same
		// identifier only one succeeds.
		if(!mQueuedFeeds.add(feed.identifier)) {
			if(OMLog.LOG_LEVEL <= 3) {
				OMLog.d(TAG,"feed: " + feed.id + " already in queue");
			}
			return;
		}
		FeedQueueEntry entry = new FeedQueueEntry(feed.identifier, feed.approximateDirtyTime, isFromConsumer);
		// Only consumer-sourced entries affect the pending count and the Running/Finished state.
		if(isFromConsumer) {
			synchronized(mSyncStateLock) {
				if(mSyncState != SyncState.Running) {
					setSyncState(SyncState.Running);
				}
			}
			mFeedsToSyncPendingCount.incrementAndGet();
		}
		mQueue.put(entry);
	}
	
	/**
	 * Clears bit 2 on success or permanent failure; on a temporary failure the bit stays set and
	 * feedPoller requeues the feed.
	 */
	private void fetchFeedState(OMFeed feed) {
		if(feed == null) return;
		OMLog.d(TAG, "fetching feed state");
		
		LDGetFeedStateRequest request = new LDGetFeedStateRequest();
		request.Feed = feed.getLdFeed();
		
		final String feedIdentifier = feed.identifier;
		try{
			final LDFeedStateResponse feedstate = (LDFeedStateResponse) mClient.msgClient().callSynchronous(request, LDFeedStateResponse.class, true);
			// The row is re-read by identifier on the database thread so fields changed since the
			// poller read it are kept.
			mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
				@Override
				public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
					OMFeed dbfeed = dbHelper.getObjectByKey(OMFeed.class, feedIdentifier);
					if(dbfeed != null) {
						dbfeed.acceptance = mClient.Feed.getAcceptanceFromString(feedstate.AcceptanceState).ordinal();
						dbfeed.syncMask &= ~2;
						dbfeed.hasWriteAccess = true;
						dbHelper.updateObject(dbfeed);
						OMLog.d(TAG, "updated state");
					}
				}
			});
		} catch(LongdanException e) {
			OMLog.w(TAG, "Failed to get feed state ", e);
			// A permanent failure is recorded as no write access, so the bit is cleared and not
			// retried.
			if(e.isPermanentError()) {
				mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
					@Override
					public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
						OMFeed dbfeed = dbHelper.getObjectByKey(OMFeed.class, feedIdentifier);
						if(dbfeed != null) {
							dbfeed.syncMask &= ~2;
							dbfeed.hasWriteAccess = false;
							dbHelper.updateObject(dbfeed);
							OMLog.d(TAG, "updated state");
						}
					}
				});
			}
		}
	}
	
	/**
	 * Fetches one message by typed id and clears maskToRemove only when the call succeeded or
	 * failed permanently; a returned message is stored in the same transaction as the bit change.
	 */
	private void syncMessages(OMFeed feed, LDTypedId id, int maskToRemove) {
		if(feed == null) {
			return;
		}
		
		if(OMLog.LOG_LEVEL <= 3) {
			OMLog.d(TAG,"syncing messages for " + feed.identifier + " - mask: " + maskToRemove);
		}
		
		LDGetMessageByIdRequest request = new LDGetMessageByIdRequest();
		request.Feed = feed.getLdFeed();
		request.Id = id;

		boolean requestComplete = false;
		LDGetMessageResponse getMessagesResponse = null;
		
		try {
			getMessagesResponse = (LDGetMessageResponse) mClient.msgClient().callSynchronous(request, LDGetMessageResponse.class, true);
			requestComplete = true;
		} catch(LongdanException e){
			OMLog.d(TAG, "Failed to sync messages", e);
			requestComplete = e.isPermanentError();
		}
		
		final LDGetMessageResponse finalGetMessagesResponse = getMessagesResponse;
		final boolean finalRequestComplete = requestComplete;
		mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
			@Override
			public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
				OMFeed dbfeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
				// A temporary failure leaves the bit set, so feedPoller requeues the feed and
				// retries.
				if(dbfeed != null && finalRequestComplete) {
					dbfeed.syncMask &= ~maskToRemove;
					dbHelper.updateObject(dbfeed);
				}
				if(finalGetMessagesResponse != null && finalGetMessagesResponse.Message != null) {
					mClient.getMessageProcessor().processDurableMessageInTransaction(finalGetMessagesResponse.Message, dbHelper, postCommit);
				}
			}
		});
	}

	/**
	 * Collects every membership page before writing, so a failure on a later page writes nothing
	 * from earlier pages.
	 */
	private void fetchFeedMembers(OMFeed feed) {
    	  if(feed == null) return;
		
          LDGetMessagesByTypeRequest request = new LDGetMessagesByTypeRequest();
          request.Feed = feed.getLdFeed();
          request.Type = "!member";
          
          byte[] last = null;

  		  final List<LDMessage> returnedMessages = new ArrayList<LDMessage>();
          boolean success = false;
          boolean requestComplete = false;
          
          try{
              // Pages until the service returns no continuation key; each request carries the key
              // from the previous response.
              do {
              	request.NextResult = last;
              	final LDGetMessagesWithContinuationResponse response = (LDGetMessagesWithContinuationResponse) mClient.msgClient().callSynchronous(request, LDGetMessagesWithContinuationResponse.class, true);
              	returnedMessages.addAll(response.Messages);
              	last = response.ContinuationKey;
              } while(last != null);
              requestComplete = true;
              success = true;
          } catch(LongdanException e) {
      		OMLog.d(TAG, "Error getting membership", e);
      		// Only a permanent error marks the request complete; then bit 0x10 is cleared without
      		// storing messages or granting write access.
      		requestComplete = e.isPermanentError();
      	  }
          
          final boolean finalSuccess = success;
		// A temporary error leaves bit 0x10 set so the feed is requeued.
		if(requestComplete) {
			mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
				@Override
				public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
					if(finalSuccess) {
						mClient.getMessageProcessor().processDurableMessagesInTransaction(returnedMessages, dbHelper, postCommit);
					}
					OMFeed dbFeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
					if(dbFeed != null) {
						if(finalSuccess) {
							dbFeed.hasWriteAccess = true;
							dbFeed.expired = false;
						}
						dbFeed.syncMask &= ~0x10;
						dbHelper.updateObject(dbFeed);
					}
				}
			});
    	  }
	}
	
	/**
	 * Pages backwards from oldestFromService. With a null oldest it writes one batch; otherwise it
	 * repeats until no older messages remain, the row is gone, or the stored cutoff is at or below
	 * oldest. feedPoller passes 0L, so it pages to the end.
	 */
	private void fetchOlderFeedMessagesInternal(final OMFeed feed, Long oldest) {
		if(feed == null) {
			return;
		}

      	// Declared outside the outer loop, so each round continues from the oldest timestamp
      	// reached by the previous one.
      	long last = feed.oldestFromService;
		while(true) {
			//fetch messages smaller than last
     	  
			if(OMLog.LOG_LEVEL <= 3) {
				OMLog.d(TAG, "fetching messages older for feed: " + feed.identifier);
			}
			final List<LDGetMessagesResponse> chunks = new ArrayList<LDGetMessagesResponse>();
			int total = 0;
			// Starts true so a batch cut short at OLDER_DESIRED_CHUNK_SIZE counts as incomplete
			// and bit 0x20 stays set.
			boolean partial = true;
			
			while(true) {
				LDGetMessagesBeforeRequest request = new LDGetMessagesBeforeRequest();
				request.Timestamp = last;
				request.Feed = feed.getLdFeed();
				try{
					final LDGetMessagesResponse response = (LDGetMessagesResponse) mClient.msgClient().callSynchronous(request, LDGetMessagesResponse.class, true);
					chunks.add(response);
					total+= response.Messages.size();
					if(!response.Partial) {
						partial = false;
						break;
					}
					// Example: responses of 60 and 50 messages give a total of 110, which reaches
					// 100 and ends the batch.
					if(total >= OLDER_DESIRED_CHUNK_SIZE) break;
					// The next request starts from the timestamp of the response's last message.
					last = response.Messages.get(response.Messages.size() - 1).Timestamp;
				} catch(LongdanException e) {
					if(e.isPermanentError()) {
						mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
							@Override
							public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
								OMFeed dbFeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
								if(dbFeed != null) {
									dbFeed.syncMask &= ~0x20;
									dbHelper.updateObject(dbFeed);
								}
							}
						});
					}
					OMLog.w(TAG,"Error while syncing older messages", e);
					return;
				}
			}
			
			// The cutoff becomes the smallest timestamp in the batch, which the next round and
			// oldestFromService both use.
			for(LDGetMessagesResponse response : chunks) {
				for(LDMessage message : response.Messages) {
					last = Math.min(last, message.Timestamp);
				}
			}
			
			//now write these to db
			final boolean finalPartial = partial;
			// Copied into final locals for use inside the DatabaseRunnable.
			final long finalLast = last;
			mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
				@Override
				public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
					OMFeed dbFeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
					if(dbFeed != null) {
						processMessageChunksInTransaction(chunks, dbHelper, postCommit);
						//possible concurrent update, let's get a new instance
						dbFeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
						// The cutoff is stored even for a partial batch, so a later run resumes
						// from it.
						dbFeed.oldestFromService = finalLast;
						// The in-memory feed is also zeroed so the loop checks below end the
						// paging.
						if(!finalPartial) {
							feed.oldestFromService = 0;
							dbFeed.oldestFromService = 0;
							dbFeed.syncMask &= ~0x20;
						}
						dbFeed.hasWriteAccess = true;
						dbFeed.expired = false;
						dbHelper.updateObject(dbFeed);
					} else {
						// The feed row is gone, so the loop below stops.
						feed.oldestFromService = 0;
					}
				}
			});
			// The outer loop stops on a null bound, when older paging has finished, or once the
			// in-memory cutoff is at or below the bound.
			if(oldest == null) return;
			if(feed.oldestFromService == 0) return;
			if(feed.oldestFromService <= oldest) return;
		}
	}
	
	/**
	 * Pages forward from newestFromService in batches of up to MAX_CHUNK_SIZE messages, writing
	 * each batch and repeating while the service reports more.
	 */
	private void fetchFeedMessagesInternal(final OMFeed feed) {
		if(feed == null) {
			return;
		}
		// Raised to the newest timestamp seen, so each request asks only for messages after those
		// already read.
		long last = feed.newestFromService;
		while(true) {
			final List<LDGetMessagesResponse> chunks = new ArrayList<LDGetMessagesResponse>();
			int total = 0;
			boolean partial = false;
			while(true){
	        	  LDGetMessagesSinceRequest request = new LDGetMessagesSinceRequest();
	              request.Timestamp = last;
	              request.Feed = feed.getLdFeed();
	              try{
	            	  final LDGetMessagesResponse response = (LDGetMessagesResponse) mClient.msgClient().callSynchronous(request, LDGetMessagesResponse.class, true);
	            	  chunks.add(response);
	            	  total += response.Messages.size();
	            	  
	            	  for(LDMessage message : response.Messages) {
	            		  last = Math.max(last, message.Timestamp);
	            	  }
	            	  
	            	  if(OMLog.LOG_LEVEL <= 3) {
	            		  OMLog.d(TAG,"fetched " + response.Messages.size() + " messages newer than "+last+" for " + feed.identifier.hashCode());
	            	  }
	            	  partial = response.Partial;
	            	  // Example: three partial responses of 100 messages reach 300, at least 250,
	            	  // so the batch is written and the outer loop fetches the rest.
	            	  if(!partial || total >= MAX_CHUNK_SIZE) break;
	            	  
	              } catch(LongdanException e) {
	            	  if(e.isPermanentError()) {
	            		  mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
							@Override
							public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
								OMFeed dbFeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
								if(dbFeed != null) {
									dbFeed.syncMask &= ~1;
									dbHelper.updateObject(dbFeed);
								}
							}
	            		  });
	            	  }
	            	  
	            	  OMLog.e(TAG, "error syncing messages for feed: " + feed.name, e);
	            	  return;
	              }
			}
	        
    		final boolean finalPartial = partial;
    		final long finalLast = last;
            //store the fetched messages
            mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
				@Override
				public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
					processMessageChunksInTransaction(chunks, dbHelper, postCommit);
					OMFeed dbFeed = dbHelper.getObjectByKey(OMFeed.class, feed.identifier);
					if(dbFeed != null) {
						dbFeed.newestFromService = finalLast;
						// Server-adjusted current time is scaled by 1000 to match
						// approximateDirtyTime. Bit 1 is cleared only when the fetch was complete
						// and that time has passed; otherwise it stays set for a later pass.
						if(!finalPartial && (System.currentTimeMillis()+mClient.msgClient().getServerTimeDelta())*1000 > dbFeed.approximateDirtyTime) {
							if(OMLog.LOG_LEVEL <= 3) {
								OMLog.d(TAG,"removing newer flag from: " + dbFeed.identifier);
							}
							dbFeed.syncMask &= ~1;
						} else {
							if(OMLog.LOG_LEVEL <= 3) {
								OMLog.d(TAG,"not removing newer flag from: " + dbFeed.identifier + " because " + (finalPartial ? "was partial sync" : " feed dirty time is in the future"));
							}
						}
						dbFeed.hasWriteAccess = true;
						dbFeed.expired = false;
						dbHelper.updateObject(dbFeed);
					}
				}
            });
            // Only a partial batch leads to another round; a permanent error already returned
            // above and cleared bit 1.
            if(!finalPartial) return;
		}
	}
	
	/**
	 * Merges all chunks into one list and processes it in one call; the merged list is the first
	 * chunk's own Messages list, extended in place. Empty input processes nothing.
	 */
	private void processMessageChunksInTransaction(List<LDGetMessagesResponse> chunks, OMSQLiteHelper dbHelper, PostCommit postCommit) {
		List<LDMessage> messages = null;
		for(LDGetMessagesResponse response: chunks) {
			if(messages == null) {
				messages = response.Messages;
			} else {
				messages.addAll(response.Messages);
			}
		}
		//process the messages
		if(messages != null && !messages.isEmpty()) {
			mClient.getMessageProcessor().processDurableMessagesInTransaction(messages, dbHelper, postCommit);
		}
	}
	
	/**
	 * Runs on each pool thread until stop. Steps run in fixed order, each gated on the syncMask
	 * read when the entry is taken, so bits a step clears do not stop later steps in the same
	 * pass.
	 */
	public void feedPoller() {
		while(!mDisposed) {
			String feedIdentifier = null;
			FeedQueueEntry entry = null;
			try {
				entry = mQueue.take();
				feedIdentifier = entry.getIdentifier();
				OMFeed feed = null;
				try {
					feed = mDBAccess.getObjectByKey(OMFeed.class, entry.getIdentifier());
					if(feed == null) {
						throw new IllegalStateException();
					}
					if(OMLog.LOG_LEVEL <= 3) {
						OMLog.v(TAG, "Thread: " + Thread.currentThread().getId() + " fetching for: " + feed.identifier + " with mask: " + feed.syncMask);
					}
					// The bits map to steps: 2 state, 4 feed details, 8 last-read marker, 0x10
					// members, 1 newer messages, 0x20 older messages.
					if((feed.syncMask & 2) != 0) {
						//chug through sync flags, one by one
						fetchFeedState(feed);
					}
					if((feed.syncMask & 4) != 0) {
						LDTypedId detailsId = new LDTypedId();
						detailsId.Type = "!feed_details";
						detailsId.Id = new byte[0];
						syncMessages(feed, detailsId, 4);
					}
					if((feed.syncMask & 8) != 0) {
						LDTypedId detailsId = new LDTypedId();
						detailsId.Type = "lastRead";
						detailsId.Id = mClient.Auth.getAccount().getBytes();
						syncMessages(feed, detailsId, 8);
					}
					if((feed.syncMask & 0x10) != 0) {
						fetchFeedMembers(feed);
					}
					if((feed.syncMask & 1) != 0) {
						fetchFeedMessagesInternal(feed);
					}
					if((feed.syncMask & 0x20) != 0) {
						fetchOlderFeedMessagesInternal(feed, 0L);
					}
				} catch(IllegalStateException e) {
					OMLog.w(TAG, "Wanted to fetch for: " + entry.getIdentifier() + " but it isn't in db (probably manually deleted)");
				} catch(RuntimeException e) {
					OMLog.w(TAG, "Error syncing feed: " + entry.getIdentifier(), e);
				}
			} catch (InterruptedException e) {
				OMLog.e(TAG, "consumer sync interrupted", e);
			}
			// Entries taken before the last session reset were replaced by that reset.
			boolean current = entry != null && entry.mGeneration == mSessionGeneration.get();
			// Stale entries skip this cleanup, since the reset already cleared the set and
			// requeued the feed.
			if(feedIdentifier != null && current){
				mQueuedFeeds.remove(feedIdentifier);
				OMFeed feed = mDBAccess.getObjectByKey(OMFeed.class, feedIdentifier);
				// A feed with bits left after its pass is requeued with the same source flag,
				// except when only bit 1 remains.
				if(feed != null && feed.syncMask != 0 && feed.syncMask != 1){
					enqueueFeedForFetch(feed, /*is from consumer*/entry != null && entry.isFromConsumer());
				}
			}
			if(current) handleFeedSynced(entry);
		}
	}
	
	/**
	 * Each consumer entry is counted down once per pass; a requeue above increments first, so the
	 * count reaches zero only when no consumer work remains.
	 */
	private void handleFeedSynced(FeedQueueEntry entry) {
		if(entry != null && entry.isFromConsumer()) {
			if(mFeedsToSyncPendingCount.decrementAndGet() <= 0) {
				setSyncState(SyncState.Finished);
			}
		}
	}
	
	@Override
	public void onSessionDisconnected(WsRpcConnectionHandler msgClient) {
	}

	/**
	 * Ordering comes only from compareTo, so entries with equal times may be taken in any order.
	 */
	private class FeedQueueEntry implements Comparable<FeedQueueEntry>{
		
		private long mExpectedNewMessageTime;
		private String mIdentifier;
		private boolean mFromConsumer;
		/**
		 * Captured at construction, so an entry created before a session reset compares unequal to
		 * the current generation.
		 */
		private final int mGeneration = mSessionGeneration.get();
		
		public FeedQueueEntry(String identifier,
				long expectedNewMessageTime, boolean fromConsumer) {
			mFromConsumer = fromConsumer;
			mExpectedNewMessageTime = expectedNewMessageTime;
			mIdentifier = identifier;
		}

		public String getIdentifier() {
			return mIdentifier;
		}
		
		public boolean isFromConsumer() {
			return mFromConsumer;
		}
		
		/**
		 * PriorityBlockingQueue takes the least element first, so the larger time sorts first: for
		 * times 500 and 300, 500 compares as -1 and is taken first.
		 */
		@Override
		public int compareTo(FeedQueueEntry another) {
			//reverse this, since greater goes before smallers when put into queue
			long anotherTime = another.mExpectedNewMessageTime;
			if(mExpectedNewMessageTime < anotherTime) {
				return 1;
			} else if (mExpectedNewMessageTime > anotherTime) {
				return -1;
			} else {
				return 0;
			}
		}
		
		/**
		 * Two entries are equal when their identifiers match, whatever their times or sources.
		 */
		@Override
		public boolean equals(Object o) {
			if(this == o)
				return true;
			if(o == null || getClass() != o.getClass())
				return false;
			
			if(o instanceof OMFeed){
				return mIdentifier.equals(((OMFeed)o).identifier);
			} else {
				FeedQueueEntry that = (FeedQueueEntry) o;
				return mIdentifier.equals(that.mIdentifier);
			}
		}
		
		/**
		 * Matches equals by hashing the identifier alone.
		 */
		@Override
		public int hashCode() {
			return mIdentifier != null ? mIdentifier.hashCode() : 0;
		}
	}
}
