/*
 * Represents an error the server reported by a reason and a detail, with the message built as
 * "reason: detail". It is never a network error.
 */
package obverix.longdan.exception;

public class LongdanApiException extends LongdanException {
    private final String mReason;
    private final String mDetail;

    public LongdanApiException(String reason, String detail) {
        super(reason + ": " + detail);
        this.mReason = reason;
        this.mDetail = detail;
    }

    @Override
    public boolean isNetworkError() {
        return false;
    }

    @Override
    public boolean isPermanentError() {
        // Permanent unless the reason is exactly "UnknownError", case-sensitive, so "unknownerror"
        // or a null reason counts as permanent.
        return !("UnknownError".equals(mReason));
    }

    public String getReason() {
        return mReason;
    }

    public String getDetail() {
        return mDetail;
    }
}
