/*
 * Declares fetching blobs by content hash and uploading files with progress reporting, each
 * cancellable through a CancellationSignal.
 */
package obverix.omlib.api;

import android.os.CancellationSignal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.BlobDownloadListener;
import obverix.omlib.interfaces.BlobUploadListener;

public interface OmletBlobApi {
    /**
     * This synchronous variant returns the local file or throws; the overload below reports to a
     * callback instead.
     */
    File getBlobForHash(byte[] blobHash, boolean frontOfQueue, CancellationSignal cancellationSignal) throws FileNotFoundException, NetworkException;
    void getBlobForHash(byte[] blobHash, boolean frontOfQueue, BlobDownloadListener callback, CancellationSignal cancellationSignal);
    BlobUploadListener.BlobUploadRecord uploadBlobWithProgress(File file, BlobUploadListener callback, String contextRef, CancellationSignal cancellationSignal) throws IOException;
}
