package obverix.omlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.Collections;

import org.junit.Test;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletIdentityApi;
import obverix.omlib.exception.NetworkException;
import standin.PhoneContacts;
import standin.server.Accounts;
import standin.server.Contacts;

/** L3: the identity API an outside caller gets. */
public class IdentityTest extends StandinTestBase {
    @Test
    public void lookUpInviteAddByPinAndUploadTheAddressBook() throws Exception {
        OmletApi api = connect();
        OobTest.signIn(api, "omlet", "player1");
        String me = api.auth().getAccount();
        OmletIdentityApi identity = api.identity();
        Accounts.Account friend = Contacts.person("omlet", "friend1", "Friend");
        Accounts.Account pal = Contacts.person("email", "pal@example.com", "Pal");

        assertEquals("Friend", identity.lookupProfile(friend.id).name);
        Uri link = identity.getInvitationLink();
        assertEquals(me, link.getQueryParameter("a"));

        String pin = Uri.parse(Contacts.addMeLink(friend.id)).getQueryParameter("t");
        try {
            identity.addContactWithPin(friend.id, pin + "0");
            fail("a wrong PIN was taken");
        } catch (NetworkException expected) {
        }
        identity.addContactWithPin(friend.id, pin);
        assertEquals(Collections.singleton(me), Contacts.contactsOf(friend.id));

        PhoneContacts.install(Email.CONTENT_ITEM_TYPE, "Pal@Example.com", Phone.CONTENT_ITEM_TYPE, "+1 555 0100");
        identity.uploadAddressBook(null);
        assertTrue(Contacts.contactsOf(me).contains(pal.id));
    }
}
