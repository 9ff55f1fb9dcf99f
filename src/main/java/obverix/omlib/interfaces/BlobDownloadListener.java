package obverix.omlib.interfaces;

import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;

/**
 * Interface for monitoring blob downloads
 */
public interface BlobDownloadListener extends LongdanBlobDownloadListener { }
