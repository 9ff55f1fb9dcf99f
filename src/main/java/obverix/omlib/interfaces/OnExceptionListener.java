package obverix.omlib.interfaces;

import obverix.longdan.exception.LongdanException;

/**
 * OnAuthenticationCompleteListener extends this interface.
 */
public interface OnExceptionListener {

	/**
	 * Notify a listener there has been an exception
	 * 
	 * @param e
	 *            the exception that was thrown
	 */
	public void onException(LongdanException e);
}
