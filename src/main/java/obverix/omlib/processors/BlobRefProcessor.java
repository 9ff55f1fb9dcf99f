/*
 * Registers blob sources from blob-reference messages, and after the batch tells the blob
 * downloader which hashes gained a source. http, https and longdan sources are stored as given.
 * hosted sources get the hash appended as a URL-safe Base64 fragment. Any other scheme is dropped
 * without logging, while missing fields or parse errors are logged and the message skipped. mBatch
 * is created in beginBatch and released in endBatch.
 */
package obverix.omlib.processors;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

/**
 * Blob refs register blob sources and may trigger downloads
 */
public class BlobRefProcessor implements DurableMessageProcessor {
    /**
     * Hashes registered in this batch; a hash named by two refs appears twice.
     */
    List<byte[]> mBatch;

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
        mBatch = new ArrayList<byte[]>();
    }

    @Override
    public void processMessage(final LongdanClient client, OMSQLiteHelper dbh,
                               PostCommit postCommit, OMFeed feed, OMAccount sender,
                               LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        try {
            LDObjects.BlobReferenceObj bref = SerializationUtils.fromJson(msg.Body, LDObjects.BlobReferenceObj.class);
            // Throws so that missing fields reach the shared catch and are logged like a parse
            // failure.
            if (bref.Hash == null || bref.Source == null) {
                throw new Exception("Missing fields on blob ref");
            } else if (bref.Source.startsWith("http://") || bref.Source.startsWith("https://")
                    || bref.Source.startsWith("longdan://")) {
                client.Blob.ensureBlobSource(dbh, postCommit, bref.Hash, bref.Source, msg.Timestamp,
                        bref.MimeType, bref.Category, bref.Length, bref.Encrypted, feed.id);
                mBatch.add(bref.Hash);
            } else if (bref.Source.startsWith("hosted://")){
                // URL_SAFE with NO_WRAP gives a single line using - and _ instead of + and /, so
                // it can sit in a URL fragment.
                String b64Hash = Base64.encodeToString(bref.Hash, Base64.URL_SAFE | Base64.NO_WRAP);
                String composedSource = String.format("%s#%s", bref.Source, b64Hash);
                client.Blob.ensureBlobSource(dbh, postCommit, bref.Hash, composedSource,
                        msg.Timestamp, bref.MimeType, bref.Category, bref.Length,
                        bref.Encrypted, feed.id);
                mBatch.add(bref.Hash);
            }
        } catch (Exception e) {
            // Also catches exceptions from ensureBlobSource, so one bad ref never aborts the rest
            // of the batch.
            OMLog.e("Omlib-processor", "Failed to decode blobRef", e);
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit,
                              OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // Do nothing on delete
    }

    @Override
    public void endBatch(final LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
        // Detaches the list so the runnable keeps it after the field is cleared.
        final List<byte[]> batch = mBatch;
        mBatch = null;
        // An empty batch schedules nothing.
        if (!batch.isEmpty()) {
            postCommit.add(new Runnable() {
                public void run() {
                    client.getBlobDownloader().sourcesBecameAvailable(batch);
                }
            });
        }
    }
}
