/*
 * Client exception for authentication failures; isBadOAuthTokenException checks for the text
 * BadOAuthToken in the string form of the cause.
 */
package obverix.omlib.exception;

import obverix.longdan.exception.LongdanClientException;

public class AuthenticationException extends LongdanClientException {
    public AuthenticationException(Exception e) {
        super(e);
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Exception e) {
        super(message, e);
    }

    public boolean isBadOAuthTokenException() {
        // Returns false when there is no cause; the exception's own message is not inspected.
        if (getCause() != null
                && getCause().toString().contains("BadOAuthToken"))
            return true;
        return false;
    }

}
