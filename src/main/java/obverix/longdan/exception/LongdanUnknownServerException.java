/*
 * Represents a server failure classified as neither a network error nor permanent, built only from
 * a message.
 */
package obverix.longdan.exception;

public class LongdanUnknownServerException extends LongdanException {

    public LongdanUnknownServerException(String message) {
        super(message);
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isPermanentError() {
        return false;
    }
}
