/*
 * Network exception built on LongdanNetworkException, with three constructors that pass a message,
 * a cause, or both straight to the superclass.
 */
package obverix.omlib.exception;

import obverix.longdan.exception.LongdanNetworkException;

public class NetworkException extends LongdanNetworkException {
    public NetworkException(Exception e) {
        super(e);
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Exception ex) {
        super(message, ex);
    }
}
