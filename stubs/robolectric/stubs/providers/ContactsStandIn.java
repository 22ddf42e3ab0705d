// Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric does not give:
// data rows kept in memory; inserts into data, queries on data[/<id>] and on the phone rows data/phones[/<id>].
package stubs.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends StandInProvider {
  private final List<ContentValues> rows = new ArrayList<>();

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    row.put(ContactsContract.Data._ID, rows.size() + 1L);
    rows.add(row);
    return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rows.size());
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    List<String> path = uri.getPathSegments();
    boolean phones = path.size() > 1 && path.get(1).equals("phones");
    String id = path.get(path.size() - 1).matches("\\d+") ? path.get(path.size() - 1) : null;
    List<ContentValues> found = new ArrayList<>();
    for (ContentValues row : rows) {
      if (phones && !ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) continue;
      if (id != null && !id.equals(row.getAsString(ContactsContract.Data._ID))) continue;
      found.add(row);
    }
    return Rows.select(found, projection, sortOrder);
  }
}
