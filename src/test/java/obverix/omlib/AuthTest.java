/*
 * Signs in through the auth API with an "fb" service token, then checks the connected account, the
 * linked Facebook identity, unlinking and logout. The account arrives through the listener set
 * with setOnAccountConnectedListener, which collects it in a list the test polls. The completion
 * listener only turns an exception into a test failure.
 */
package obverix.omlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletAuthApi;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.model.RawIdentity;

/** L2: the auth API an outside caller gets. */
public class AuthTest extends StandinTestBase {
    @Test
    public void signInWithAServiceTokenUnlinkAndLogOut() throws Exception {
        OmletAuthApi auth = connect().auth();
        assertFalse(auth.isAuthenticated());
        List<String> connected = new ArrayList<>();
        auth.setOnAccountConnectedListener(connected::add);
        auth.authenticateWithServiceToken("fb", "1234", new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
            }

            @Override
            public void onException(LongdanException e) {
                throw new AssertionError(e);
            }
        });
        // Waits for exactly one connected account, which must match getAccount.
        waitFor("the account", () -> connected.size() == 1);
        assertTrue(auth.isAuthenticated());
        assertEquals(connected.get(0), auth.getAccount());
        // The linked identity carries the token's type as Facebook and its value "1234".
        RawIdentity id = auth.getLinkedIdentities().get(0);
        assertEquals(RawIdentity.IdentityType.Facebook, id.type);
        assertEquals("1234", id.value);

        auth.unlinkIdentity(id);
        // Unlinking is waited for, while logout is checked right away.
        waitFor("the identity gone", () -> auth.getLinkedIdentities().isEmpty());
        auth.logout();
        assertFalse(auth.isAuthenticated());
        assertNull(auth.getAccount());
    }
}
