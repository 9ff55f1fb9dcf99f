/*
 * Represents a network failure that is also permanent, so callers retrying on isNetworkError must
 * check isPermanentError as well.
 */
package obverix.longdan.exception;

public class LongdanPermanentException extends LongdanException {

    public LongdanPermanentException(String message, Exception e) {
        super(message, e);
    }

    public LongdanPermanentException(Exception e) {
        super("Permanent Network Error", e);
    }

    public LongdanPermanentException(String msg) {
        super(msg);
    }

    @Override
    public boolean isNetworkError() {
        return true;
    }

    @Override
    public boolean isPermanentError() {
        return true;
    }
}
