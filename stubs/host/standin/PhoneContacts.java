// Stand-in for the device's contacts provider (ContactsContract, a device: plain stand-in): the data rows
// (MIME type and value) of the people in the phone's address book, read through the content resolver.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public final class PhoneContacts extends ContentProvider {
    private static final List<String[]> ROWS = new ArrayList<>();

    /** Puts the provider on the device with these data rows: MIME type, value, MIME type, value... */
    public static void install(String... typeValuePairs) {
        ROWS.clear();
        for (int i = 0; i + 1 < typeValuePairs.length; i += 2) {
            ROWS.add(new String[] {typeValuePairs[i], typeValuePairs[i + 1]});
        }
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Data rows, filtered by "mimetype IN (?, ...)" when the selection asks for it. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection
                : new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
        MatrixCursor c = new MatrixCursor(columns);
        for (String[] row : ROWS) {
            if (selection != null && selection.startsWith(ContactsContract.Data.MIMETYPE) && args != null
                    && !Arrays.asList(args).contains(row[0])) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = ContactsContract.Data.MIMETYPE.equals(columns[i]) ? row[0]
                        : ContactsContract.Data.DATA1.equals(columns[i]) ? row[1] : null;
            }
            c.addRow(values);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.Data.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
