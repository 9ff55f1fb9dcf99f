/*
 * Represents a network failure that is always retryable, as a network error that is never
 * permanent. The exception-only constructor supplies a fixed message.
 */
package obverix.longdan.exception;

public class LongdanNetworkException extends LongdanException {

    public LongdanNetworkException(String message, Exception e) {
        super(message, e);
    }

    public LongdanNetworkException(Exception e) {
        super("Network connectivity issue", e);
    }

    public LongdanNetworkException(String msg) {
        super(msg);
    }

    @Override
    public boolean isNetworkError() {
        return true;
    }

    @Override
    public boolean isPermanentError() {
        return false;
    }
}
