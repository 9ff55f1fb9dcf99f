/*
 * Declares callbacks for a blob upload: success delivers a BlobUploadRecord, and failure delivers
 * a LongdanException.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.exception.LongdanException;
import obverix.omlib.interfaces.BlobUploadListener;

public interface LongdanBlobUploadListener {
	public void onBlobUploadComplete(BlobUploadListener.BlobUploadRecord rec);
	public void onBlobUploadFailed(LongdanException e);
}
