/*
 * Prefetches thumbnails for picture objects that ChatObjectProcessor hands to processObject. When
 * the object's serverTimestamp is within THREE_DAYS of the current clock, the thumbnail blob is
 * requested by hash. The request uses a shared listener that only logs. processObject returns true
 * whether or not a download was started.
 */
package obverix.omlib.processors;

import android.util.Log;

import java.io.File;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.util.OMLog;

/**
 * Retrieves thumbnail images if appropriate.
 *
 */
public class PictureProcessor extends ChatObjectProcessor {
    // Thumbnails are prefetched only for recent images.
	final long THREE_DAYS = 259200000;

    @Override
    protected boolean processObject(LongdanClient client, OMSQLiteHelper dbh, OMObject obj, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg) {
    	// Example: an object 1,000 ms old is prefetched, while one 259,200,000 ms old or older is
    	// not.
    	if (System.currentTimeMillis() - obj.serverTimestamp < THREE_DAYS) {
    		OMLog.v("Omlib-processor", "Downloading thumbnail...");
    		client.Blob.getBlobForHash(obj.thumbnailHash, false,
    				mBlobDownloadListener, null);
    	}
        return true;
    }

    /**
     * One listener serves every download, and neither callback touches the database or the object.
     */
    final LongdanBlobDownloadListener mBlobDownloadListener = new LongdanBlobDownloadListener() {
    	public void onBlobDownloaded(byte[] blobHash, File image) {
    		OMLog.v("Omlib-processor", "Downloaded thumbnail to " + image);
    	}

		public void onBlobFailed(byte[] blobHash, LongdanException exception) {
			if (OMLog.LOG_LEVEL <= Log.DEBUG) {
				OMLog.d("Omlib-processor", "Blob download failed: " + blobHash);
			}
		}
    };
}
