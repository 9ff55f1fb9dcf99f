/*
 * Serves as the abstract base that lets callers classify failures through isNetworkError and
 * isPermanentError without checking concrete types. isUserError defaults to false.
 */
package obverix.longdan.exception;

public abstract class LongdanException extends Exception {

    public LongdanException() {
        super();
    }

    public LongdanException(Exception base) {
        super(base);
    }

    public LongdanException(String msg) {
        super(msg);
    }

    public LongdanException(String msg, Exception base) {
        super(msg, base);
    }

    public abstract boolean isNetworkError();
    public abstract boolean isPermanentError();

    public boolean isUserError() {
        return false;
    }
    
    /**
     * Inspects only the direct cause's toString text for the substring, so a matching exception
     * nested deeper in the cause chain returns false.
     */
    public boolean isExtCertPathValidatorException() {
        if (getCause() != null && getCause().toString().contains("ExtCertPathValidatorException")) {
            return true;
        }
        return false;
    }
}
