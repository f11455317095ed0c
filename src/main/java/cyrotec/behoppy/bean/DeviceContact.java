/*
 * Reads the device address book through the contacts provider and turns it into a sorted list of
 * parcelable contacts. load queries raw-contact entity rows of three MIME types, ordered by
 * contact id and then data id. It groups the rows by contact id in a SparseArray, filling in the
 * name, emails and phones, and builds the photo and view-intent uris the first time each id
 * appears. Contacts without a name, or with neither an email nor a phone, are dropped, and the
 * rest are sorted by name ignoring case. DeviceContact and its nested Labeled write and read their
 * fields in a fixed order so they can pass through a Parcel.
 */
package cyrotec.behoppy.bean;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceContact implements Parcelable {

    private static final String         CONTACTID_COL       = "contact_id";
    private static final String         DATAID_COL          = "data_id";

    /**
     * The name, phone and email value columns all name the same generic "data1" column. What a row
     * holds there depends on its mimetype, so a value is only read after the switch on
     * MIMETYPE_COL.
     */
    private static final String         DISPLAYNAME_COL     = "data1";
    private static final String         MIMETYPE_COL        = "mimetype";
    private static final String         NAME_MIMETYPE       = "vnd.android.cursor.item/name";

    private static final String         PHONE_COL           = "data1";
    /**
     * Type and label share "data2" and "data3" with the email columns. getTypeLabel uses the label
     * text only for custom types.
     */
    private static final String         PHONETYPE_COL       = "data2";
    private static final String         PHONELABEL_COL      = "data3";
    private static final String         PHONE_MIMETYPE      = "vnd.android.cursor.item/phone_v2";

    private static final String         EMAIL_COL           = "data1";
    private static final String         EMAILTYPE_COL       = "data2";
    private static final String         EMAILLABEL_COL      = "data3";
    private static final String         EMAIL_MIMETYPE      = "vnd.android.cursor.item/email_v2";

    public int                              id;
    public Uri                              imageUri;
    public Uri                              intentUri;
    public String                           name;
    public List<Labeled>                    emails;
    public List<Labeled>                    phones;

    public static List<DeviceContact> load(ContentResolver cr, Resources res) {

        // The projection repeats the shared column names. CursorHelper looks each one up by name,
        // so every alias reads the same underlying value.
        final String[] fcols = new String[] { CONTACTID_COL,
                DATAID_COL,
                DISPLAYNAME_COL,
                EMAIL_COL,
                EMAILLABEL_COL,
                EMAILTYPE_COL,
                MIMETYPE_COL,
                PHONE_COL,
                PHONELABEL_COL,
                PHONETYPE_COL
        };
        // The three placeholders are bound to the email, name and phone mimetypes. Ordering by
        // contact id and then data id keeps each contact's rows together and adds emails and
        // phones in data id order.
        final Cursor cur = cr.query(ContactsContract.RawContactsEntity.CONTENT_URI,
                fcols,
                String.format("%1$s = ? OR %1$s = ? OR %1$s = ?", MIMETYPE_COL),
                new String[] { EMAIL_MIMETYPE, NAME_MIMETYPE, PHONE_MIMETYPE },
                String.format("%1$s ASC, %2$s ASC", CONTACTID_COL, DATAID_COL));

        final CursorHelper curh = new CursorHelper(cur);
        final SparseArray<DeviceContact> contacts = new SparseArray<>();
        while (cur.moveToNext()) {
            final int id = curh.getInt(CONTACTID_COL);
            DeviceContact c = contacts.get(id);
            // Only the first row seen for an id creates the contact, so the photo probe and intent
            // uri are built once per contact and not once per row.
            if (c == null) {
                contacts.put(id, c = new DeviceContact());
                c.id = id;
                c.imageUri = getPhotoUri(cr, id);
                c.intentUri = getIntentUri(id);
                c.emails = new ArrayList<>();
                c.phones = new ArrayList<>();
            }
            switch (curh.getString(MIMETYPE_COL)) {
                case EMAIL_MIMETYPE:
                    c.emails.add(new Labeled(ContactsContract.CommonDataKinds.Email.getTypeLabel(res, curh.getInt(EMAILTYPE_COL), curh.getString(EMAILLABEL_COL)), curh.getString(EMAIL_COL)));
                    break;
                case NAME_MIMETYPE:
                    // When a contact has several name rows, the last one read overwrites the
                    // earlier ones.
                    c.name = curh.getString(DISPLAYNAME_COL);
                    break;
                case PHONE_MIMETYPE:
                    c.phones.add(new Labeled(ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, curh.getInt(PHONETYPE_COL), curh.getString(PHONELABEL_COL)), curh.getString(PHONE_COL)));
                    break;
                default:
                    break;
            }
        }
        cur.close();

        // SparseArray keeps its keys sorted, so this list is in ascending contact id order before
        // the name sort below.
        List<DeviceContact> l = asList(contacts);
        final List<DeviceContact> finalList = new ArrayList<>();
        for (DeviceContact c : l) {
            // A contact needs at least one phone or email and a non-empty name to be kept. For
            // example, a named contact with no phone and no email is skipped.
            if (c.phones.size() <= 0 && c.emails.size() <= 0) continue;
            if (c.name == null || c.name.equals("")) continue;
            finalList.add(c);
        }
        // Every name left is non-null, which byName depends on because it calls
        // compareToIgnoreCase on it.
        Collections.sort(finalList, byName);
        return finalList;
    }

    /**
     * Logs each contact's id, name, photo uri, counts, and first email and phone as label/value
     * pairs, between START and END markers.
     */
    private static void debugLog(List<DeviceContact> l) {
        logd("START");
        for (DeviceContact c : l) {
            logd(String.format("%d { %s; %s; email(%d)=%s; phone(%d)=%s }",
                    c.id, c.name, c.imageUri,
                    c.emails.size(), c.emails.size() > 0 ? c.emails.get(0).label.toString() + "/" + c.emails.get(0).value : "",
                    c.phones.size(), c.phones.size() > 0 ? c.phones.get(0).label.toString() + "/" + c.phones.get(0).value : ""));
        }
        logd("END");
    }

    private static void logd(String v) {
        Log.d(DeviceContact.class.getSimpleName(), v);
    }

    /**
     * Wraps the cursor and resolves the column index by name on every get call.
     */
    private static class CursorHelper {

        private final Cursor        cur;

        public CursorHelper(Cursor cur) {
            this.cur = cur;
        }

        public int getInt(String col) {
            return cur.getInt(cur.getColumnIndex(col));
        }

        public String getString(String col) {
            return cur.getString(cur.getColumnIndex(col));
        }
    }

    // Returns the contact's photo uri, or null when the contact has no photo
    private static Uri getPhotoUri(ContentResolver cr, int contactId) {
        // The photo uri is the contact's uri with the photo directory appended, for example
        // contacts/7/photo for id 7.
        final Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        InputStream in = null;
        try {
            in = cr.openInputStream(photoUri);
        } catch (FileNotFoundException e) {
            // Only a FileNotFoundException clears the uri. Otherwise the photo directory uri
            // itself is returned, not the image data.
            photoUri = null;
        } finally {
            // The probe stream is closed in finally whether or not it opened. A close error is
            // ignored because the result is already decided.
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return photoUri;
    }

    /**
     * Turns a view intent for this contact's uri into a uri string and parses it back, so the
     * whole intent travels as one Uri.
     */
    private static Uri getIntentUri(int contactId) {
        // The data uri is the contacts uri with the id appended as a path segment, and toUri(0)
        // writes the whole ACTION_VIEW intent as one string.
        final String uri = new Intent(Intent.ACTION_VIEW).setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId))).toUri(0);
        return Uri.parse(uri);
    }

    /**
     * Orders by ascending id using explicit comparisons and returns -1, 0 or 1.
     */
    private static final Comparator<DeviceContact> byId = new Comparator<DeviceContact>() {

        @Override
        public int compare(DeviceContact lhs, DeviceContact rhs) {
            return lhs.id < rhs.id ? -1 : lhs.id == rhs.id ? 0 : 1;
        }

    };

    /**
     * Compares names ignoring case, so "ana" and "Ana" count as equal. The left name must be
     * non-null.
     */
    private static final Comparator<DeviceContact> byName = new Comparator<DeviceContact>() {
        @Override
        public int compare(DeviceContact lhs, DeviceContact rhs) {
            return lhs.name.compareToIgnoreCase(rhs.name);
        }

    };

    /**
     * Returns null for null input. Otherwise values are copied in index order, which for a
     * SparseArray is ascending key order.
     */
    private static <C> List<C> asList(SparseArray<C> sparseArray) {
        if (sparseArray == null) return null;
        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            arrayList.add(sparseArray.valueAt(i));
        }
        return arrayList;
    }

    /**
     * Pairs a display label, such as a phone type name, with the address or number it describes.
     */
    public static class Labeled implements Parcelable {

        Labeled(CharSequence label, String value) {
            this.label = label;
            this.value = value;
        }

        public CharSequence label;
        public String value;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The label is flattened to a String, so a styled CharSequence comes back as plain
            // text. The label must be non-null here.
            dest.writeString(this.label.toString());
            dest.writeString(this.value);
        }

        public static final Creator<Labeled> CREATOR = new Creator<Labeled>() {
            public Labeled createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so the label is read before the value,
                // matching the order writeToParcel uses.
                return new Labeled(source.readString(), source.readString());
            }

            public Labeled[] newArray(int size) {
                return new Labeled[size];
            }
        };

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly, field by field. Each list is
        // written with Labeled.writeToParcel.
        dest.writeInt(this.id);
        dest.writeParcelable(this.imageUri, flags);
        dest.writeParcelable(this.intentUri, flags);
        dest.writeString(this.name);
        dest.writeTypedList(this.emails);
        dest.writeTypedList(this.phones);
    }

    public static final Creator<DeviceContact> CREATOR = new Creator<DeviceContact>() {
        public DeviceContact createFromParcel(Parcel source) {
            DeviceContact d = new DeviceContact();
            d.id = source.readInt();
            // Uris are read back with the Uri class loader. A null uri, such as a missing photo,
            // survives the round trip as null.
            d.imageUri = source.readParcelable(Uri.class.getClassLoader());
            d.intentUri = source.readParcelable(Uri.class.getClassLoader());
            d.name = source.readString();
            d.emails = source.createTypedArrayList(Labeled.CREATOR);
            d.phones = source.createTypedArrayList(Labeled.CREATOR);
            return d;
        }

        public DeviceContact[] newArray(int size) {
            return new DeviceContact[size];
        }
    };

}
