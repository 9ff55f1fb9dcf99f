/*
 * Represents a client-side failure that is never a network error. The three constructors without a
 * flag mark it permanent, while the two taking a boolean let the caller mark it retryable.
 */
package obverix.longdan.exception;

public class LongdanClientException extends LongdanException {
    private final boolean mPermanent;

    public LongdanClientException(String message) {
        super(message);
        mPermanent = true;
    }

    public LongdanClientException(Exception e) {
        super(e);
        mPermanent = true;
    }

    public LongdanClientException(String msg, Exception e) {
        super(msg, e);
        mPermanent = true;
    }

    public LongdanClientException(Exception e, boolean permanent) {
        super(e);
        mPermanent = permanent;
    }

    public LongdanClientException(String message, boolean permanent) {
        super(message);
        mPermanent = permanent;
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isPermanentError() {
        return mPermanent;
    }
}
