/*
 * Declares account sign-in with a service token, queries for the signed-in account and its linked
 * identities, unlinking and logout.
 */
package obverix.omlib.api;

import java.util.List;

import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.RawIdentity;

public interface OmletAuthApi {

    /**
     * The outcome arrives through onCompleteListener rather than a return value, so this call
     * returns before authentication finishes.
     */
    public void authenticateWithServiceToken(String subject, String userIdentityHint, OnAuthenticationCompleteListener onCompleteListener);

    public boolean isAuthenticated();

    public String getAccount();

    public List<RawIdentity> getLinkedIdentities();

    public void unlinkIdentity(RawIdentity identity) throws AuthenticationException, NetworkException;

    public void logout() throws AuthenticationException;

    public void setOnAccountConnectedListener(OnAccountConnectedListener onAccountConnectedListener);
}
