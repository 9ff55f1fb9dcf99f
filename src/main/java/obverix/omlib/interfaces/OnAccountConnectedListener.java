package obverix.omlib.interfaces;

/**
 * This is also inherited by OnAuthenticationCompleteListener.
 */
public interface OnAccountConnectedListener {
	/**
	 * 
	 * @param jsonString
	 *            the account data returned as a jsonString
	 */
	public void onAccountConnected(String jsonString);
}
