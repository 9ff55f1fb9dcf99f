package obverix.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.provider.ContactsContract;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.model.RawIdentity;

/**
 * Android-specific helpers used across the library.
 */
public class PlatformUtils {
    /** Key under which WakefulBroadcastReceiver.startWakefulService stores its wake lock id. */
    private static final String EXTRA_WAKEFUL_ID = "android.support.content.wakelockid";

    /** Returns t itself if it is unchecked, otherwise t wrapped in a RuntimeException. */
    public static RuntimeException makeUncheckedForThrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }

    public static boolean includesCancelledException(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof OperationCanceledException) return true;
        }
        return false;
    }

    /** True if a certificate was rejected somewhere in the cause chain, e.g. by a wrong clock. */
    public static boolean includesCertException(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof CertificateException) return true;
        }
        return false;
    }

    public static boolean includesNetworkOrSocketTimeoutException(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) return true;
            if (t instanceof LongdanException && ((LongdanException) t).isNetworkError()) return true;
        }
        return false;
    }

    /**
     * Releases a wake lock handed over by WakefulBroadcastReceiver.startWakefulService.
     */
    public static void releaseWakeLock(int id) {
        WakefulBroadcastReceiver.completeWakefulIntent(new Intent().putExtra(EXTRA_WAKEFUL_ID, id));
    }

    /** Runs r now when called on the main thread, otherwise posts it there. */
    public static void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** The number in E.164 form, or null if it cannot be formatted for that country. */
    public static String normalizePhoneNumber(String phone, String countryIso) {
        return PhoneNumberUtils.formatNumberToE164(phone, countryIso);
    }

    /** Opens http(s) URIs over the network and everything else through the content resolver. */
    public static InputStream openInputStream(Context context, URI uri) throws IOException {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return uri.toURL().openStream();
        }
        return context.getContentResolver().openInputStream(Uri.parse(uri.toString()));
    }

    /**
     * Sends the hashes of the phone numbers and e-mail addresses in the device's contacts to the
     * server, which matches them against known accounts.
     */
    public static void uploadAddressBook(Context context, LongdanClient client, CancellationSignal cancellation) {
        Set<LDProtocols.LDIdentityHash> hashes = new LinkedHashSet<LDProtocols.LDIdentityHash>();
        Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                null, cancellation);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String value = c.getString(1);
                    if (value == null) continue;
                    RawIdentity.IdentityType type =
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(0))
                            ? RawIdentity.IdentityType.PhoneNumber : RawIdentity.IdentityType.Email;
                    try {
                        hashes.add(RawIdentity.create(value, type).toHashedIdentity());
                    } catch (IllegalArgumentException e) {
                        // Not a usable phone number or address.
                    }
                }
            } finally {
                c.close();
            }
        }
        if (cancellation != null) cancellation.throwIfCanceled();
        if (hashes.isEmpty()) return;

        LDProtocols.LDUploadAddressBookEntriesRequest request = new LDProtocols.LDUploadAddressBookEntriesRequest();
        request.IdentityHashes = new ArrayList<LDProtocols.LDIdentityHash>(hashes);
        try {
            client.msgClient().callSynchronous(request);
        } catch (LongdanException e) {
            throw makeUncheckedForThrow(e);
        }
    }
}
