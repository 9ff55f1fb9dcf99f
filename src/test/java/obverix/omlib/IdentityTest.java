package obverix.omlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletIdentityApi;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.OmletModel;
import standin.PhoneContacts;
import standin.server.Accounts;
import standin.server.Blobs;
import standin.server.Contacts;
import standin.server.Walls;

/** L3: the identity API an outside caller gets. */
public class IdentityTest extends StandinTestBase {
    @Test
    public void nicknamePictureLookupInvitationPinAndAddressBook() throws Exception {
        OmletApi api = connect();
        // Reuses the sign-in in OobTest, which also waits for the own profile request.
        OobTest.signIn(api, "omlet", "player1");
        String me = api.auth().getAccount();
        OmletIdentityApi identity = api.identity();
        Accounts.Account friend = Walls.newAccount("Friend");
        Accounts.Account pal = Contacts.person("email", "pal@example.com", "Pal");
        Accounts.Account mine = Accounts.get(me);

        identity.setUserNickname("Ace");
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 red bitmap encoded as PNG; the server's blob must hold these exact bytes.
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        identity.setUserProfileImage(new ByteArrayInputStream(png.toByteArray()));
        waitFor("the name and picture on the server", () -> "Ace".equals(mine.name) && mine.pictureLink != null);
        assertArrayEquals(png.toByteArray(), Blobs.get(mine.pictureLink).bytes);
        Uri accounts = OmletModel.Accounts.getUri(RuntimeEnvironment.getApplication());
        // Exactly one local accounts row must carry the new name together with the profile version
        // the server now has.
        waitFor("the own profile refreshed", () -> OobTest.count(RuntimeEnvironment.getApplication().getContentResolver(), accounts, "name='Ace' AND profileVersion=" + mine.version) == 1);

        assertEquals("Friend", identity.lookupProfile(friend.id).name);
        // Looking up the account id "system" gives no profile.
        assertNull(identity.lookupProfile("system"));
        Uri link = identity.getInvitationLink();
        // The invitation link names this account in its "a" query parameter.
        assertEquals(me, link.getQueryParameter("a"));

        // The valid PIN is the "t" parameter of the friend's add-me link.
        String pin = Uri.parse(Contacts.addMeLink(friend.id)).getQueryParameter("t");
        try {
            // Appending a digit makes the PIN wrong, and the call must fail with NetworkException.
            identity.addContactWithPin(friend.id, pin + "0");
            fail("a wrong PIN was taken");
        } catch (NetworkException expected) {
        }
        identity.addContactWithPin(friend.id, pin);
        // The friend's contacts then hold only this account.
        assertEquals(Collections.singleton(me), Contacts.contactsOf(friend.id));

        // The phone book holds an e-mail address in different case from the one pal registered,
        // plus a phone number.
        PhoneContacts.install(Email.CONTENT_ITEM_TYPE, "Pal@Example.com", Phone.CONTENT_ITEM_TYPE, "+1 555 0100");
        identity.uploadAddressBook(null);
        // The upload matches pal despite the difference in case.
        assertTrue(Contacts.contactsOf(me).contains(pal.id));
    }
}
