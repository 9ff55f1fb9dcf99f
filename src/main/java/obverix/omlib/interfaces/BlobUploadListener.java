package obverix.omlib.interfaces;

import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;

/**
 * Interface for monitoring blob uploads
 */
public interface BlobUploadListener {

	/**
	 * Progress is reported after each uploaded part.
	 */
	public void onPartUploaded(float progress);
	public void onPermanentFailure(LongdanException e);

    /**
     * @return true if request should be re-tried immediately, otherwise retry will happen later on.
     */
	boolean onRetryableError(LongdanNetworkException e);

    /**
     * When decryptedHash is non-null, the upload job treats the blob as encrypted.
     */
    class BlobUploadRecord {
        public String blobLinkString;
        public byte[] decryptedHash;
    }
}
