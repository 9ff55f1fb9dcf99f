/*
 * Declares operations on the local user's identity: profile image and nickname, invitation link,
 * address-book upload, profile lookup by account id, and adding a contact with a pin.
 */
package obverix.omlib.api;

import android.net.Uri;
import android.os.CancellationSignal;

import java.io.IOException;
import java.io.InputStream;

import obverix.omlib.exception.NetworkException;
import obverix.omlib.model.AccountProfile;

public interface OmletIdentityApi {

    public void setUserProfileImage(InputStream in) throws IOException;

    public void setUserNickname(String nickname);

    public Uri getInvitationLink() throws NetworkException;


    /**
     * Upload the user's address book.
     * @param cancellationSignal permits early termination
     */
    public void uploadAddressBook(CancellationSignal cancellationSignal);

    AccountProfile lookupProfile(String accountId) throws NetworkException;

    void addContactWithPin(String account, String pin) throws NetworkException;
}
