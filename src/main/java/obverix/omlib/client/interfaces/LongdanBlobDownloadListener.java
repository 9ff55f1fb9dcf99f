/*
 * Declares callbacks for a blob download keyed by its hash: the File on success, or the
 * LongdanException on failure.
 */
package obverix.omlib.client.interfaces;

import java.io.File;

import obverix.longdan.exception.LongdanException;

public interface LongdanBlobDownloadListener {
	public void onBlobDownloaded(byte[] hash, File f);
	public void onBlobFailed(byte[] hash, LongdanException e);
}
